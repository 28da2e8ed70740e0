package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

/**
 * Game canvas: object hit tests, level data loading and level initialisation.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    char[] textBuffer;
    boolean paused;
    byte animMode;
    byte[] itemSlots;
    byte currentMode;
    byte comboMul;
    byte dir;
    byte sectionStep;
    byte[] ammo;
    byte auxCounter;
    byte subState;
    byte auxValue;
    byte animFrame2;
    byte phase;
    byte actorState;
    byte actorFrame;
    byte counter2;
    byte levelNumber;
    byte[] activeObjects;
    byte[] nearObjects;
    byte[] triggerSlots;
    byte facing;
    short[][] spriteTable;
    char[] nameChars;
    byte cursor;
    int objectOffset;
    int scrollX;
    int scrollY;
    int frameCount;
    byte[] linkedObjects;
    int facingDir;
    byte collisionPass;
    // four bytes per hitbox: x offset, y offset, width, height
    byte[] hitboxes;
    // eight bytes per level object
    byte[] objectData;
    short[] objectX;
    short[] objectY;
    byte actionMode;
    byte[][] tunes;
    int tuneCount;
    int currentTune;
    int[] playerPos;
    Sound sound;
    short[] anchorTable;
    short[] enemyStates;
    byte[] doorStates;
    byte[] slotStates;
    int animTimer;
    int cameraX2;
    int cameraY;
    byte[] levelRecords;
    byte playerFlags;
    byte secondMode;
    byte idleTimer;
    byte armor;
    byte activeFlag;
    byte stateFlags;
    byte bitIndex;
    byte bitFlags;
    byte startX;
    byte startY;
    byte readIndex;
    int anchorX;
    int anchorY;
    byte colSize;
    short objectCount;
    byte eventCounter;
    short dataCount;

    private byte resolveHit(int oldX, int oldY, byte width, byte height, byte tileX, byte tileY, byte side) {
        // tileX is used as the object index (eight bytes in objectData plus objectX and objectY)
        // and tileY as the hitbox index (four bytes each). objectOffset, cameraX2, cameraY, cursor
        // and auxValue are fields overwritten as scratch, so after the call cameraX2 and cameraY
        // hold this object's box, not camera values.
        objectOffset = tileX * 8;
        cameraX2 = objectX[tileX];
        cameraY = objectY[tileX];
        cameraX2 += hitboxes[(tileY << 2) + 0];
        // Only type 27 adds its byte 0 to x; every type adds byte 5 to y.
        if (objectData[objectOffset + 2] == 27) {
            cameraX2 += objectData[objectOffset + 0];
            cameraY += hitboxes[(tileY << 2) + 1] + objectData[objectOffset + 5];
        } else {
            cameraY += hitboxes[(tileY << 2) + 1] + objectData[objectOffset + 5];
        }
        // Side 1 moves the top down 3 and uses a band up to animTimer, which is 2 after initLevel.
        // Other sides move it up 1 and use 4, so the two sides accept different bands.
        if (side == 1) {
            cameraY += 3;
        } else {
            cameraY--;
        }
        // Types 10 and 33, and non-27 types whose byte 0 plus type equals 10 or 16, skip the
        // per-hitbox tests and use the fixed box in the else branch.
        if (objectData[objectOffset + 2] != 10
                && (objectData[objectOffset + 2] + objectData[objectOffset + 0] != 10 || objectData[objectOffset + 2] == 27)
                && objectData[objectOffset + 2] != 33
                && (objectData[objectOffset + 2] + objectData[objectOffset + 0] != 16 || objectData[objectOffset + 2] == 27)) {
            if (oldX >= cameraX2 && oldX <= cameraX2 + hitboxes[(tileY << 2) + 2]
                    || oldX + width >= cameraX2 && oldX + width <= cameraX2 + hitboxes[(tileY << 2) + 2]
                    || oldX < cameraX2 && oldX + width >= cameraX2 + hitboxes[(tileY << 2) + 2]) {
                // The landing band below reads this as how far oldY lies below the shifted top.
                // With side 0 and a box top of 100, cameraY is 99, and oldY from 96 to 103 lands.
                auxValue = (byte) (oldY - cameraY);

                // threshold: side 1 uses animTimer, everything else uses 4
                if (side == 1) {
                    cursor = (byte) animTimer;
                } else {
                    cursor = 4;
                }

                if (auxValue <= cursor && auxValue > -4) {
                    if (side != 1) {
                        if (objectData[objectOffset + 2] == 4 && objectData[objectOffset + 0] == 0) {
                            return 15;
                        }
                        if (objectData[objectOffset + 2] == 2) {
                            playerPos[3] = cameraY;
                            return 10;
                        }
                        if (objectData[objectOffset + 2] == 27) {
                            playerPos[3] = cameraY;
                            objectData[objectOffset + 1] = 1;
                            // After initLevel both linkedObjects entries are -1, so contact with
                            // type 27 returns 2 until one of them equals this object's index. Byte
                            // 1 is set to 1 either way, and initLevel clears it back to 0.
                            if (linkedObjects[0] != tileX && linkedObjects[1] != tileX) {
                                return 2;
                            }
                            return 22;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 14 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 15 && objectData[objectOffset + 2] != 27) {
                            // More than 17 pixels below the shifted top counts as no contact;
                            // otherwise the body lands on the top.
                            if (oldY > cameraY + 17) {
                                return 0;
                            }
                            playerPos[3] = cameraY;
                            return 2;
                        }
                    }

                    // horizontal alignment check
                    int playerLeft;
                    // This test uses playerPos[0] minus 2 and half the width, not oldX. A body can
                    // pass the overlap test above, fail here, and end at return 0.
                    if ((playerLeft = playerPos[0] - 2) + (width >> 1) >= cameraX2
                            && playerLeft + (width >> 1) <= cameraX2 + hitboxes[(tileY << 2) + 2]
                            || playerLeft < cameraX2 && playerLeft + (width >> 1) >= cameraX2 + hitboxes[(tileY << 2) + 2]
                            || playerLeft >= cameraX2 && playerLeft <= cameraX2 + hitboxes[(tileY << 2) + 2]
                            || playerLeft >= cameraX2 && playerLeft + (width >> 1) <= cameraX2 + hitboxes[(tileY << 2) + 2]) {

                        // snap to top of object
                        if (objectData[objectOffset + 2] != 25 && objectData[objectOffset + 2] != 28) {
                            // The snap runs before the type checks, so every later return leaves
                            // playerPos already adjusted. Bit 0 of playerFlags suppresses it.
                            if ((playerFlags & 1) == 0) {
                                if (side == 1) {
                                    playerPos[1] = cameraY;
                                } else {
                                    playerPos[3] = cameraY;
                                }
                            }
                        } else {
                            if (objectData[objectOffset + 2] == 25) {
                                return 20;
                            }
                            if (objectData[objectOffset + 2] == 28) {
                                return 21;
                            }
                        }

                        // type-specific outcomes
                        if (objectData[objectOffset + 2] == 0) {
                            return 8;
                        }
                        if (objectData[objectOffset + 2] == 35) {
                            return 24;
                        }
                        if (objectData[objectOffset + 2] == 34) {
                            return 25;
                        }
                        if (objectData[objectOffset + 2] == 27) {
                            if (side == 1) {
                                playerPos[1] = cameraY;
                                return 22;
                            }
                            playerPos[3] = cameraY;
                            objectData[objectOffset + 1] = 1;
                            if (linkedObjects[0] != tileX && linkedObjects[1] != tileX) {
                                return 2;
                            }
                            return 22;
                        }
                        if (objectData[objectOffset + 2] == 1) {
                            return 9;
                        }
                        if (objectData[objectOffset + 2] == 2) {
                            return 10;
                        }
                        if (objectData[objectOffset + 2] == 11) {
                            if (side == 1) {
                                return 1;
                            }
                            return 2;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 14 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 15 && objectData[objectOffset + 2] != 27) {
                            if (side == 1) {
                                return 1;
                            }
                            if (oldY > cameraY + 17) {
                                return 0;
                            }
                            playerPos[3] = cameraY;
                            return 2;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 12 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 13 && objectData[objectOffset + 2] != 27) {
                            return 12;
                        }
                        if (objectData[objectOffset + 2] == 3) {
                            return 13;
                        }
                        if (objectData[objectOffset + 2] == 6) {
                            return 14;
                        }
                        if (objectData[objectOffset + 2] == 4) {
                            return 15;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 24 && objectData[objectOffset + 2] != 27) {
                            return 18;
                        }
                        if (objectData[objectOffset + 2] == 26) {
                            return 19;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 36 && objectData[objectOffset + 2] != 27) {
                            return 0;
                        }
                        if (side == 1) {
                            return 1;
                        }
                        return 2;
                    }
                } else if ((cameraY < oldY || cameraY < oldY - height)
                        && (cameraY + hitboxes[(tileY << 2) + 3] > oldY || cameraY + hitboxes[(tileY << 2) + 3] > oldY - height)) {
                    // vertical overlap outside the landing threshold
                    if (side != 1) {
                        if (objectData[objectOffset + 2] == 2) {
                            playerPos[3] = cameraY;
                            return 10;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 14 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 15 && objectData[objectOffset + 2] != 27) {
                            if (oldY > cameraY + 17) {
                                return 0;
                            }
                            playerPos[3] = cameraY;
                            return 2;
                        }
                    }

                    if (objectData[objectOffset + 2] == 28) {
                        return 21;
                    }
                    if (objectData[objectOffset + 2] == 25 && side == 1) {
                        return 20;
                    }
                    if (objectData[objectOffset + 2] == 26) {
                        return 19;
                    }
                    if (objectData[objectOffset + 2] == 6) {
                        return 14;
                    }
                    if (objectData[objectOffset + 2] == 3) {
                        return 13;
                    }
                    if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 24 && objectData[objectOffset + 2] != 27) {
                        return 18;
                    }
                    if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 36 && objectData[objectOffset + 2] != 27) {
                        return 0;
                    }
                    if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 14 && objectData[objectOffset + 2] != 27
                            || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 15 && objectData[objectOffset + 2] != 27) {
                        if (side == 1) {
                            return 0;
                        }
                        if (oldY > cameraY + 17) {
                            return 0;
                        }
                        playerPos[3] = cameraY;
                        return 2;
                    }
                    if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 12 && objectData[objectOffset + 2] != 27
                            || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 13 && objectData[objectOffset + 2] != 27) {
                        return 0;
                    }

                    // Side hits on types other than 27 go to classifyTile, with 5 when oldX is
                    // left of the box and 6 otherwise.
                    if (objectData[objectOffset + 2] != 27) {
                        if (oldX < cameraX2) {
                            return (byte) classifyTile(5, objectOffset, side, tileY);
                        }
                        return (byte) classifyTile(6, objectOffset, side, tileY);
                    }

                    // type 27 side collision
                    if (side != 1) {
                        // Type 27 side contact shifts the box 2 pixels right, tests half the
                        // width, then behaves like a landing on it.
                        cameraX2 += 2;
                        if (oldX + (width >> 1) >= cameraX2 && oldX + (width >> 1) <= cameraX2 + hitboxes[(tileY << 2) + 2]
                                || oldX < cameraX2 && oldX + (width >> 1) >= cameraX2 + hitboxes[(tileY << 2) + 2]
                                || oldX >= cameraX2 && oldX <= cameraX2 + hitboxes[(tileY << 2) + 2]
                                || oldX >= cameraX2 && oldX + (width >> 1) <= cameraX2 + hitboxes[(tileY << 2) + 2]) {
                            playerPos[3] = cameraY;
                            objectData[objectOffset + 1] = 1;
                            if (linkedObjects[0] != tileX && linkedObjects[1] != tileX) {
                                return 2;
                            }
                            return 22;
                        }
                    }
                }
            }
        } else {
            // these types use the fixed hitbox at index 2, types summing to 16 are 4 pixels larger
            cursor = 0;
            // cameraX2 still includes hitbox tileY's x offset. Example: if hitbox 2 is 16 wide and
            // 8 high, a type summing to 16 is tested as 20 by 12.
            if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 16) {
                cursor = 4;
            }
            // Here the vertical test needs the box top or bottom strictly between oldY minus
            // height and oldY.
            if ((oldX >= cameraX2 && oldX <= cameraX2 + hitboxes[10] + cursor
                    || oldX + width >= cameraX2 && oldX + width <= cameraX2 + hitboxes[10] + cursor
                    || oldX < cameraX2 && oldX + width >= cameraX2 + hitboxes[10] + cursor)
                    && (cameraY < oldY && cameraY > oldY - height
                    || cameraY + (hitboxes[11] + cursor) < oldY && cameraY + (hitboxes[11] + cursor) > oldY - height)) {
                return (byte) collideSprite(objectOffset);
            }
        }
        return 0;
    }

    /**
     * Box placement matches resolveHit, with these differences. There is no 1-pixel raise when
     * side is not 1, and the band is 1 to animTimer. Only types 10 and sum 10 use the fixed box.
     * Snaps always write playerPos[1]. Type 28 is not snapped and ends at the final return 1. The
     * fixed box has neither the spanning clause nor the 4-pixel growth.
     */
    private byte resolveHitRising(int oldX, int oldY, byte width, byte height, byte tileX, byte tileY, byte side) {
        objectOffset = tileX * 8;
        cameraX2 = objectX[tileX];
        cameraY = objectY[tileX];
        cameraX2 += hitboxes[(tileY << 2) + 0];
        if (objectData[objectOffset + 2] == 27) {
            cameraX2 += objectData[objectOffset + 0];
            cameraY += hitboxes[(tileY << 2) + 1] + objectData[objectOffset + 5];
        } else {
            cameraY += hitboxes[(tileY << 2) + 1] + objectData[objectOffset + 5];
        }
        if (side == 1) {
            cameraY += 3;
        }
        cursor = (byte) animTimer;
        auxValue = (byte) (oldY - cameraY);
        if (objectData[objectOffset + 2] != 10
                && (objectData[objectOffset + 2] + objectData[objectOffset + 0] != 10 || objectData[objectOffset + 2] == 27)) {
            if (oldX >= cameraX2 && oldX <= cameraX2 + hitboxes[(tileY << 2) + 2]
                    || oldX + width >= cameraX2 && oldX + width <= cameraX2 + hitboxes[(tileY << 2) + 2]
                    || oldX < cameraX2 && oldX + width >= cameraX2 + hitboxes[(tileY << 2) + 2]) {
                if (auxValue <= animTimer && auxValue > 0) {
                    int playerLeft;
                    if ((playerLeft = playerPos[0] - 2) + (width >> 1) >= cameraX2
                            && playerLeft + (width >> 1) <= cameraX2 + hitboxes[(tileY << 2) + 2]
                            || playerLeft < cameraX2 && playerLeft + (width >> 1) >= cameraX2 + hitboxes[(tileY << 2) + 2]
                            || playerLeft >= cameraX2 && playerLeft <= cameraX2 + hitboxes[(tileY << 2) + 2]
                            || playerLeft >= cameraX2 && playerLeft + (width >> 1) <= cameraX2 + hitboxes[(tileY << 2) + 2]) {
                        if (objectData[objectOffset + 2] != 25 && objectData[objectOffset + 2] != 28) {
                            if ((playerFlags & 1) == 0) {
                                playerPos[1] = cameraY;
                            }
                        } else if (objectData[objectOffset + 2] == 25) {
                            return 20;
                        }
                        if (objectData[objectOffset + 2] == 0) {
                            return 8;
                        }
                        if (objectData[objectOffset + 2] == 35) {
                            return 24;
                        }
                        if (objectData[objectOffset + 2] == 34) {
                            return 25;
                        }
                        if (objectData[objectOffset + 2] == 27) {
                            return 1;
                        }
                        if (objectData[objectOffset + 2] == 1) {
                            return 9;
                        }
                        if (objectData[objectOffset + 2] == 2) {
                            return 10;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 14 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 15 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] == 11) {
                            return 1;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 12 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 13 && objectData[objectOffset + 2] != 27) {
                            return 12;
                        }
                        if (objectData[objectOffset + 2] == 3) {
                            return 13;
                        }
                        if (objectData[objectOffset + 2] == 6) {
                            return 14;
                        }
                        if (objectData[objectOffset + 2] == 4) {
                            return 15;
                        }
                        return 1;
                    }
                } else if ((cameraY < oldY || cameraY < oldY - height)
                        && (cameraY + hitboxes[(tileY << 2) + 3] > oldY || cameraY + hitboxes[(tileY << 2) + 3] > oldY - height)) {
                    // side collision
                    if (objectData[objectOffset + 2] == 6) {
                        return 14;
                    }
                    if (objectData[objectOffset + 2] == 3) {
                        return 13;
                    }
                    if (oldX < cameraX2) {
                        // Side hits here always pass side 1 to classifyTile, whatever side the
                        // caller gave.
                        return (byte) classifyTile(5, objectOffset, 1, tileY);
                    }
                    return (byte) classifyTile(6, objectOffset, 1, tileY);
                }
            }
        } else if ((oldX >= cameraX2 && oldX <= cameraX2 + hitboxes[10]
                || oldX + width >= cameraX2 && oldX + width <= cameraX2 + hitboxes[10])
                && (cameraY < oldY && cameraY > oldY - height
                || cameraY + hitboxes[11] < oldY && cameraY + hitboxes[11] > oldY - height)) {
            return (byte) collideSprite(objectOffset);
        }
        return 0;
    }

    /**
     * Nothing happens when count or tuneCount is zero or their signs differ.
     */
    private void initSound(int count, int tuneCount) {
        if (count * tuneCount <= 0) {
            return;
        }
        // The Sound object and the tunes array are created only on the first effective call. A
        // later call with a larger tuneCount keeps the shorter array, so tuneCount must not exceed
        // its first value.
        if (sound == null) {
            sound = new Sound(100, 100L);
        }
        if (tunes == null) {
            tunes = new byte[tuneCount][];
        }
        this.tuneCount = tuneCount;
        currentTune = -1;
    }

    /**
     * Levels 1 to 6 map to their own resource; any other number loads level 1's data.
     */
    private void loadLevel() {
        InputStream stream;
        if (levelNumber == 1) {
            stream = openResource("D2");
        } else if (levelNumber == 2) {
            stream = openResource("D5");
        } else if (levelNumber == 3) {
            stream = openResource("D7");
        } else if (levelNumber == 4) {
            stream = openResource("D10");
        } else if (levelNumber == 5) {
            stream = openResource("D13");
        } else if (levelNumber == 6) {
            stream = openResource("D15");
        } else {
            stream = openResource("D2");
        }

        // Layout: a short object count, then per object an x short, a y short and eight data
        // bytes. After that comes a short record count and eight bytes per record.
        objectCount = readShort(stream);
        objectData = new byte[8 * objectCount];
        objectX = new short[objectCount];
        objectY = new short[objectCount];
        // readIndex is a byte, so this loop handles at most 127 objects.
        readIndex = 0;
        while (readIndex < objectCount) {
            objectX[readIndex] = readShort(stream);
            objectY[readIndex] = readShort(stream);
            objectData[readIndex * 8 + 0] = readByte(stream);
            objectData[readIndex * 8 + 1] = readByte(stream);
            objectData[readIndex * 8 + 2] = readByte(stream);
            objectData[readIndex * 8 + 3] = readByte(stream);
            objectData[readIndex * 8 + 4] = readByte(stream);
            objectData[readIndex * 8 + 5] = readByte(stream);
            objectData[readIndex * 8 + 6] = readByte(stream);
            objectData[readIndex * 8 + 7] = readByte(stream);
            readIndex++;
        }

        dataCount = readShort(stream);
        levelRecords = new byte[8 * dataCount];
        readBytes(stream, levelRecords, 0, 8 * dataCount);
        // first record holds a little-endian x and y
        cameraX2 = unsignedByte(levelRecords[0]);
        cameraX2 += unsignedByte(levelRecords[1]) << 8;
        cameraY = unsignedByte(levelRecords[2]);
        cameraY += unsignedByte(levelRecords[3]) << 8;
        closeStream(stream);
    }

    /**
     * This relies on loadLevel having filled objectCount, objectData, objectX, objectY, dataCount
     * and levelRecords.
     */
    private void initLevel() {
        // animTimer is the side 1 landing band in resolveHit and the band in resolveHitRising.
        animTimer = 2;
        playerPos = new int[6];
        ammo = new byte[11];
        triggerSlots = new byte[3];
        doorStates = new byte[3];
        itemSlots = new byte[2];
        linkedObjects = new byte[2];
        slotStates = new byte[2];
        // Both tables hold six entries of three shorts: object index, x and a flag. At most six
        // type 25 objects fit.
        enemyStates = new short[18];
        anchorTable = new short[18];
        animFrame2 = 0;
        collisionPass = 0;
        actionMode = 0;

        if (levelNumber == 1) {
            releaseStringBanks();
            findStringBank(3);
        }

        // At most 30 objects may be found near the player; auxCounter counts them.
        nearObjects = new byte[30];
        activeObjects = new byte[30];

        for (int i = 0; i < 6; i++) {
            anchorTable[3 * i + 0] = -1;
            anchorTable[3 * i + 1] = -1;
            anchorTable[3 * i + 2] = 0;
            enemyStates[3 * i + 0] = -1;
            enemyStates[3 * i + 1] = -1;
            enemyStates[3 * i + 2] = 0;
        }

        for (int i = 0; i < 3; i++) {
            doorStates[i] = -1;
            triggerSlots[i] = -1;
        }

        for (int i = 0; i < 2; i++) {
            itemSlots[i] = -1;
            slotStates[i] = -1;
        }

        playerPos[4] = 0;
        playerPos[5] = 0;
        stateFlags = 0;
        secondMode = 0;
        colSize = startX;
        eventCounter = startY;
        playerFlags = 0;
        armor = 0;
        actorFrame = 0;
        phase = 1;
        actorState = 0;
        counter2 = 0;
        activeFlag = 1;
        comboMul = 0;
        dir = 0;
        sectionStep = 0;
        idleTimer = 0;
        auxCounter = 0;
        // linkedObjects[0] counts type 25 objects here and sizes the sort below; it is set to -1
        // afterwards.
        linkedObjects[0] = 0;
        linkedObjects[1] = -1;
        facingDir = 1;
        for (int i = 0; i < objectCount; i++) {
            // Bits 8 and 0x40 of byte 3 are cleared on every object each time the level is
            // initialised.
            objectData[i * 8 + 3] &= ~8;
            objectData[i * 8 + 3] &= ~0x40;
            if (objectData[i * 8 + 2] == 25) {
                enemyStates[3 * linkedObjects[0] + 0] = (short) i;
                enemyStates[3 * linkedObjects[0] + 1] = objectX[i];
                // The flag is 1 when byte 5 is nonzero.
                if (objectData[i * 8 + 5] != 0) {
                    enemyStates[3 * linkedObjects[0] + 2] = 1;
                }
                linkedObjects[0]++;
            }
            if (objectData[i * 8 + 2] == 27) {
                objectData[i * 8 + 1] = 0;
            }
            if (isNearPlayer(objectX[i], 100) != 0) {
                nearObjects[auxCounter] = (byte) i;
                auxCounter++;
            }
            // Type 33 gets bit 1 of byte 3 when bit bitIndex of bitFlags is set.
            if (objectData[i * 8 + 2] == 33 && (bitFlags & 1 << bitIndex) != 0) {
                objectData[i * 8 + 3] |= 1;
            }
        }

        // selection sort of the type 25 objects by x into anchorTable
        short smallest = 10000;
        // Each pass takes the smallest remaining x and copies its entry into slot triggerSlots[0].
        // It then marks the source with x 10000 so later passes skip it, so every x must be below
        // 10000. Equal x keep their original order because the test is strict. Example: x 300, 120
        // and 500 sort as 120, 300, 500.
        triggerSlots[0] = 0;
        while (triggerSlots[0] < linkedObjects[0]) {
            for (int i = 0; i < linkedObjects[0]; i++) {
                if (enemyStates[3 * i + 1] < smallest) {
                    smallest = enemyStates[3 * i + 1];
                    anchorTable[3 * triggerSlots[0] + 0] = enemyStates[3 * i + 0];
                    anchorTable[3 * triggerSlots[0] + 1] = enemyStates[3 * i + 1];
                    anchorTable[3 * triggerSlots[0] + 2] = enemyStates[3 * i + 2];
                    comboMul = (byte) i;
                }
            }
            enemyStates[3 * comboMul + 0] = -1;
            enemyStates[3 * comboMul + 1] = 10000;
            enemyStates[3 * comboMul + 2] = 0;
            smallest = 10000;
            triggerSlots[0]++;
        }

        // comboMul and triggerSlots[0] served as scratch for the sort and are reset here. This
        // also leaves both linkedObjects entries at -1.
        comboMul = 0;
        sectionStep = 0;
        triggerSlots[0] = -1;
        linkedObjects[0] = -1;
        // Byte 6 of a record picks its loader. When dir plus sectionStep is 0, value 0 goes to
        // loadLowStats and 1 to loadHighStats. Otherwise comboMul and comboMul plus 1 are matched.
        // Byte 7 is cleared unless byte 6 is 14.
        for (int i = 0; i < dataCount; i++) {
            if (levelRecords[i * 8 + 6] != 14) {
                levelRecords[i * 8 + 7] = 0;
            }
            if (dir + sectionStep > 0) {
                if (levelRecords[i * 8 + 6] == comboMul) {
                    loadLowStats(i);
                }
                if (levelRecords[i * 8 + 6] == comboMul + 1) {
                    loadHighStats(i);
                }
            } else {
                if (levelRecords[i * 8 + 6] == 0) {
                    loadLowStats(i);
                }
                if (levelRecords[i * 8 + 6] == 1) {
                    loadHighStats(i);
                }
            }
        }
        // playerPos starts zeroed from its new array, so the view centres on whatever the record
        // loop left in entries 0 and 1.
        anchorX = playerPos[0];
        anchorY = playerPos[1];
        centerOn(anchorX, anchorY);
        drawRows();
    }
}
