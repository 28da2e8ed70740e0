package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    char[] nameChars;

    boolean paused;

    byte animMode;

    byte[] bonusSlots;

    byte selectedIndex;

    byte comboMultiplier;

    byte dir;

    byte counter;

    byte[] actionKeys;

    byte cursorFlags;

    byte auxCounter;

    byte menuState;

    byte menuSelection;

    byte phase;

    byte stage;

    byte playerDir;

    byte actorFrame;

    byte count;

    public int viewY;

    public int levelWidth;

    byte[] contactSprites;

    byte[] dropIndices;

    StringBuffer textBuffer = null;

    byte[] activeIndices;

    int[][] cellData;

    public static int maxLineWidth;

    byte actionMode;

    int currentLevel;

    int lastTileY;

    int assetsLoaded;

    public static Font font;

    byte[] stageFlags;

    int clipHeight;

    int clipWidth;

    int clipTop;

    int clipLeft;

    Image[] sprites;

    short[][] bodyFrames;

    short[][] headFrames;

    short[][] animTable;

    short[][] ctrlEntries;

    int bankCursor;

    short[][] bulletFrames;

    short[][] hitboxes;

    StringBuffer[][] dialogLines;

    byte[] bankSlots;

    int leftIcon;

    public static StringBuffer[] menuItems;

    byte colorMode;

    int scrollPhase;

    char[] board;

    StringBuffer inputBuffer = null;

    byte cursor;

    byte flip;

    int score;

    int bestScore;

    int bitCount;

    int eventHead;

    int prevKeys;

    int keyMask;

    int lastKeyMask;

    int[] historyCounts;

    int[] comboHistory;

    int pressedKeys;

    int bitMask;

    int hint;

    int jumpVelY;

    int delayTicks;

    byte cooldown;

    int airTime;

    int[] hudPos;

    int cursorPos;

    int[] palette;

    int animFrame;

    int[] positions;

    int dirty;

    int[] itemShifts;

    Image[] itemImages;

    int baseY;

    int[] itemPositions;

    int[] itemWidths;

    byte choice;

    int menuCount;

    byte introStep;

    byte musicOn;

    int scrollOffset;

    int bonusCount;

    byte layoutMode;

    int animTicks;

    int cacheIndex;

    int bonus;

    int combo;

    StringBuffer editText;

    int messageTimer;

    byte inputActive;

    int tickCount;

    int spawnTimer;

    byte[] exitIndices;

    int maxUnlocked;

    byte fallCount;

    int charIndex;

    byte collisionPass;

    byte blinkTimer;

    DirectGraphics directGraphics;

    byte[] hitBoxes;

    // Object records, 8 bytes per object
    byte[] objectData;

    short[] objectX;

    short[] objectY;

    byte currentScreen;

    int lastCursor;

    private GameMidlet midlet;

    public short[] mapTiles;

    public int rowCount;

    public byte[] tileMap;

    public short[] mapHeights;

    public int mapOffsetX;

    public int mapOffsetY;

    public int mapTileCount;

    public int blockPixelHeight;

    public int blockPixelWidth;

    int frameDelay;

    public byte[] collisionMap;

    public short[] paletteEntries;

    public int blockCols;

    public int blockRows;

    public byte[] paletteData;

    public byte[] bgCache;

    public int blockStride;

    public int offsetX;

    public int cameraX;

    public int viewX;

    byte gravity;

    byte startX;

    byte startY;

    Random random;

    byte[][] animData;

    int lastEvent;

    int soundHandle;

    int currentSound;

    int flags;

    public long frameStart;

    public long frameElapsed;

    int[] playerPos;

    Sound sound;

    int enemyKills;

    int comboLevel;

    short[] anchorTable;

    short[] enemyStates;

    int score2;

    byte[] doorStates;

    byte[] slotStates;

    long lastTickTime;

    int animOffset;

    int animTimer;

    int cameraX2;

    int deltaX;

    int lastActiveSprite;

    int anchorX;

    int cameraY;

    int anchorY;

    int bitIndex;

    int fireDelay;

    byte[] mapData;

    byte flagBits;

    byte countA;

    byte climbing;

    int hitCount;

    byte introMode;

    int scoreBonus;

    byte secondMode;

    byte noHitTimer;

    int bossPhase;

    byte ammo;

    byte armor;

    int countdown;

    Graphics graphics;

    int lastTickX;

    int lastTickY;

    byte bonusMode;

    byte dieTimer;

    int flashTimer;

    byte collisionMax;

    int menuColor;

    int bounceY;

    int currentSlot;

    byte bounceTimer2;

    byte dieCounter;

    int blockX;

    byte deathStage;

    int blockY;

    int enemyCount;

    byte popupState;

    byte loopIndex;

    byte slotIndex;

    int introTimer;

    int spawnX;

    int spawnY;

    byte bonusCount2;

    short objectCount;

    byte eventCounter;

    short dataCount;

    byte bossState;

    byte[] keyStates;

    byte tutorialStep;

    short[] resOffsets;

    StringBuffer[] labelTexts;

    byte pauseState;

    byte[] levelFlags;

    public long frameTime;

    GameCanvas(GameMidlet midlet) {
        scrollPhase = 0;
        lastTickX = 0;
        lastTickY = 0;
        comboLevel = 1;
        flags = 0;
        lastEvent = 0;
        soundHandle = 1;
        enemyKills = 0;
        animOffset = 0;
        frameDelay = 100;
        maxUnlocked = 1;
        // Hit box data in groups of four bytes.
        hitBoxes = new byte[]{2, 6, 12, 8, 8, 10, 16, 10, 0, 0, 10, 10, 1, 0, 16, 36, 3, 6, 16, 40, 4, 8, 7, 8, 2, 8, 9, 8,
                6, 7, 13, 6, -5, 13, 12, 10, 8, 7, 14, 10};
        selectedIndex = -1;
        flip = -1;
        fallCount = -1;
        gravity = 0;
        startY = 0;
        introTimer = 0;
        spawnX = 64;
        spawnY = 150;
        count = 1;
        bankCursor = 0;
        leftIcon = 0;
        animTicks = 0;
        introStep = 0;
        int[] codes = {131072, 131073, 131074};
        messageTimer = 0;
        bonusMode = 0;
        bounceTimer2 = 0;
        popupState = 0;
        deathStage = 0;
        bossPhase = 0;
        hitCount = 0;
        cooldown = 1;
        currentScreen = 0;
        blinkTimer = 1;
        layoutMode = 0;
        inputActive = 0;
        choice = 0;
        airTime = 0;
        menuCount = 0;
        cursorPos = 1;
        lastCursor = 1;
        baseY = 0;
        animFrame = 0;
        // 2 makes menu items slide in from the left edge.
        dirty = 2;
        scoreBonus = 0;
        assetsLoaded = -1;
        currentLevel = -1;
        lastTileY = 0;
        paused = false;
        this.midlet = midlet;
    }

    /**
     * i is an object index, and byte 1 of its record is the index of the linked object it acts on.
     * The effect depends on the linked object's type in byte 2.
     */
    private void activateSprite(int i) {
        if (objectData[objectData[i * 8 + 1] * 8 + 2] == 26) {
            // Lifts the linked object 4 px per call, and stops once its y offset is at -32 or
            // lower.
            if (objectData[objectData[i * 8 + 1] * 8 + 5] > -32) {
                objectData[objectData[i * 8 + 1] * 8 + 5] -= 4;
                return;
            }
        } else if (objectData[objectData[i * 8 + 1] * 8 + 2] == 24) {
            objectData[objectData[i * 8 + 1] * 8 + 0] = 12;
            lastActiveSprite = objectData[i * 8 + 1];
            // Marks the whole run of consecutive type-24 objects after the linked one, so one
            // trigger opens a group. lastActiveSprite ends on the last object in the run.
            if (lastActiveSprite + 1 < objectCount)
                while (objectData[(lastActiveSprite + 1) * 8 + 2] == 24) {
                    objectData[(lastActiveSprite + 1) * 8 + 0] = 12;
                    lastActiveSprite++;
                }
        } else if (objectData[objectData[i * 8 + 1] * 8 + 2] == 27) {
            // Claims the first free slot of the two. Flag 0x10 on the trigger makes it fire only
            // once, and clearing byte 1 of the target starts it in the outward direction.
            slotIndex = 0;
            while (slotIndex < 2) {
                if (exitIndices[slotIndex] == -1 && (objectData[i * 8 + 3] & 0x10) == 0) {
                    exitIndices[slotIndex] = objectData[i * 8 + 1];
                    objectData[exitIndices[slotIndex] * 8 + 1] = 0;
                    objectData[i * 8 + 3] |= 0x10;
                    return;
                }
                slotIndex++;
            }
        }
    }

    private void collectGarbage() {
        System.gc();
    }

    /**
     * Advances every object held in the two exitIndices slots by one step of maxUnlocked, chosen
     * by the mode in byte 4. While an object moves back, the player position in playerPos[2]/[3]
     * is shifted by the same amount so the player rides along.
     */
    private void updateMovers() {
        int i = maxUnlocked;
        int j = 0;
        for (byte byte0 = 0; byte0 < 2; byte0++)
            if (exitIndices[byte0] != -1) {
                if (objectData[exitIndices[byte0] * 8 + 4] == 1) {
                    if (objectData[exitIndices[byte0] * 8 + 5] > -objectData[exitIndices[byte0] * 8 + 7] * 8) {
                        objectData[exitIndices[byte0] * 8 + 5] += i;
                        actorFrame = 3;
                        playerPos[2] += maxUnlocked;
                    } else {
                        exitIndices[byte0] = -1;
                    }
                } else if (objectData[exitIndices[byte0] * 8 + 4] == 2) {
                    if (objectData[exitIndices[byte0] * 8 + 5] < objectData[exitIndices[byte0] * 8 + 7] * 8) {
                        objectData[exitIndices[byte0] * 8 + 5] += i;
                        actorFrame = 3;
                        playerPos[2] += maxUnlocked;
                    } else {
                        exitIndices[byte0] = -1;
                    }
                } else if (objectData[exitIndices[byte0] * 8 + 4] == 3) {
                    if (objectData[exitIndices[byte0] * 8 + 1] == 1) {
                        if (objectData[exitIndices[byte0] * 8 + 0] <= 0) {
                            objectData[exitIndices[byte0] * 8 + 0] += i;
                            actorFrame = 3;
                            playerPos[2] += maxUnlocked;
                        } else {
                            objectData[exitIndices[byte0] * 8 + 1] = 0;
                            exitIndices[byte0] = -1;
                        }
                    } else if (objectData[exitIndices[byte0] * 8 + 0] > -objectData[exitIndices[byte0] * 8 + 7] * 8) {
                        objectData[exitIndices[byte0] * 8 + 0] -= i << 1;
                    }
                } else if (objectData[exitIndices[byte0] * 8 + 4] == 4) {
                    if (objectData[exitIndices[byte0] * 8 + 1] == 1) {
                        if (objectData[exitIndices[byte0] * 8 + 0] >= 0) {
                            objectData[exitIndices[byte0] * 8 + 0] -= i;
                            actorFrame = 3;
                            playerPos[2] += maxUnlocked;
                        } else {
                            objectData[exitIndices[byte0] * 8 + 1] = 0;
                            exitIndices[byte0] = -1;
                        }
                    } else if (objectData[exitIndices[byte0] * 8 + 0] < objectData[exitIndices[byte0] * 8 + 7] * 8) {
                        objectData[exitIndices[byte0] * 8 + 0] += i << 1;
                    }
                } else if (objectData[exitIndices[byte0] * 8 + 4] == 8) {
                    // Mode 8 packs two extents into byte 7: the tens digit is the vertical travel
                    // and the units digit the horizontal, both in 8-pixel steps. For 23, deltaX is
                    // 20, giving 3*8 = 24 px sideways and 2*8 = 16 px down.
                    deltaX = objectData[exitIndices[byte0] * 8 + 7] / 10;
                    deltaX *= 10;
                    // Returning (byte 1 == 1) undoes the outward path in reverse order: first the
                    // vertical offset back to 0, then the horizontal, and only then is the slot
                    // freed.
                    if (objectData[exitIndices[byte0] * 8 + 1] == 1) {
                        if (objectData[exitIndices[byte0] * 8 + 5] > 0) {
                            objectData[exitIndices[byte0] * 8 + 5] -= i;
                            playerPos[3] -= maxUnlocked;
                            actorFrame = 3;
                        } else if (objectData[exitIndices[byte0] * 8 + 0] < 0) {
                            objectData[exitIndices[byte0] * 8 + 0] += i;
                            playerPos[2] += maxUnlocked;
                            actorFrame = 3;
                        } else {
                            objectData[exitIndices[byte0] * 8 + 1] = 0;
                            exitIndices[byte0] = -1;
                        }
                    } else if (objectData[exitIndices[byte0] * 8 + 0] > -((objectData[exitIndices[byte0] * 8 + 7] - deltaX) * 8)) {
                        objectData[exitIndices[byte0] * 8 + 0] -= i << 1;
                    } else if (objectData[exitIndices[byte0] * 8 + 5] < objectData[exitIndices[byte0] * 8 + 7] / 10 * 8) {
                        objectData[exitIndices[byte0] * 8 + 5] += i << 1;
                    }
                }
            }
    }

    /**
     * Unlike its neighbours, i is already a byte offset (index * 8), not an object index.
     */
    private int collideSprite(int i) {
        if (objectData[i + 2] == 10)
            return 7;
        if (objectData[i + 2] == 35) {
            eventCounter += 9;
            return 7;
        }
        if (objectData[i + 2] == 33)
            return 23;
        // Any other type is consumed: bit 1 hides it from later scans, its type is cleared, and it
        // counts toward bonusCount2.
        objectData[i + 3] |= 1;
        objectData[i + 2] = 0;
        bonusCount2++;
        return 0;
    }

    /**
     * eventHead is bumped and then masked, so the history is a ring of 16 entries. historyCounts
     * must hold at least 16.
     */
    private void pushInputBit(int i) {
        keyMask |= i;
        int[] ai = historyCounts;
        int j = eventHead;
        eventHead = j + 1;
        ai[j] |= i;
        eventHead &= 0xf;
    }

    /**
     * Rebuilds two lists from scratch each call. dropIndices holds objects with flag bit 2 clear,
     * tested against playerPos[0]. contactSprites holds those with it set, tested against
     * playerPos[2]. Each list keeps only objects strictly between 64 px left and 16 px right of
     * its player x.
     */
    private void collectVisibleSprites() {
        auxCounter = 0;
        cursorFlags = 0;
        loopIndex = 0;
        while (loopIndex < objectCount) {
            // Objects starting 32 px or more past both player x values are skipped outright,
            // except object 26 while count is 6.
            if ((objectX[loopIndex] >= playerPos[0] + 32 && objectX[loopIndex] >= playerPos[2] + 32) && (count != 6 || loopIndex != 26)) {
                loopIndex++;
                continue;
            }
            deltaX = loopIndex * 8;
            cameraX2 = objectX[loopIndex];
            cameraY = objectY[loopIndex];
            if ((objectData[deltaX + 3] & 1) == 0) {
                // Type 27 is drawn at its moving offsets. Types 34 and 35 use the offsets only in
                // states -25 and -18, taking x from byte 1. Everything else moves only vertically.
                if (objectData[deltaX + 2] == 27) {
                    cameraX2 += objectData[deltaX + 0];
                    cameraY += objectData[deltaX + 5];
                } else if (objectData[deltaX + 2] == 35 || objectData[deltaX + 2] == 34) {
                    if (objectData[deltaX + 0] == -25 || objectData[deltaX + 0] == -18) {
                        cameraX2 += objectData[deltaX + 1];
                        cameraY += objectData[deltaX + 5];
                    }
                } else {
                    cameraY += objectData[deltaX + 5];
                }
                if (cameraX2 > playerPos[0] - 64 && cameraX2 < playerPos[0] + 16 && (objectData[deltaX + 3] & 2) == 0) {
                    dropIndices[cursorFlags] = loopIndex;
                    cursorFlags++;
                }
                if (cameraX2 > playerPos[2] - 64 && cameraX2 < playerPos[2] + 16 && (objectData[deltaX + 3] & 2) != 0) {
                    contactSprites[auxCounter] = loopIndex;
                    auxCounter++;
                }
            }
            loopIndex++;
        }
    }

    /**
     * Fires only while the trigger's own state is 0. It is set to 1 at the end unconditionally, so
     * later calls do nothing.
     */
    private void triggerSprite(int i) {
        if (objectData[i * 8 + 0] == 0 && (objectData[objectData[i * 8 + 1] * 8 + 2] == 3 || objectData[objectData[i * 8 + 1] * 8 + 2] == 6)) {
            // All three slots hold the same linked index.
            activeIndices[0] = objectData[i * 8 + 1];
            activeIndices[1] = activeIndices[0];
            activeIndices[2] = activeIndices[0];
            loopIndex = 0;
            while (loopIndex < 3) {
                if (objectData[activeIndices[loopIndex] * 8 + 2] == 3 && objectData[activeIndices[loopIndex] * 8 + 0] != 18)
                    objectData[activeIndices[loopIndex] * 8 + 0] = 18;
                loopIndex++;
            }
            if (objectData[activeIndices[0] * 8 + 2] == 6 && objectData[activeIndices[0] * 8 + 0] == 0)
                objectData[activeIndices[0] * 8 + 7] = 1;
        }
        objectData[i * 8 + 0] = 1;
    }

    /**
     * i == 1 counts into dir, anything else into counter. The multiplier changes only when the
     * combined count reaches 2, 4, 6 or 8; odd totals keep the previous value.
     */
    private void countHits(int i, int j) {
        if (i == 1) {
            dir++;
        } else {
            counter++;
        }
        if (dir == counter)
            playSound(2, comboLevel, 1);
        if (dir + counter == 2) {
            comboMultiplier = 2;
        } else if (dir + counter == 4) {
            comboMultiplier = 4;
        } else if (dir + counter == 6) {
            comboMultiplier = 6;
        } else if (dir + counter == 8) {
            comboMultiplier = 8;
        }
        // anchorTable holds three entries per j. A third entry of 1 jumps the matching count
        // straight to 5.
        if (anchorTable[3 * j + 2] == 1)
            if (i == 1) {
                dir = 5;
            } else {
                counter = 5;
            }
    }

    /**
     * Drops the level arrays so the garbage collector can reclaim them before the next level
     * loads. String bank 3 is freed only when count is 1.
     */
    private void releaseResources2() {
        playerPos = null;
        actionKeys = null;
        activeIndices = null;
        doorStates = null;
        dropIndices = null;
        contactSprites = null;
        mapData = null;
        objectData = null;
        bonusSlots = null;
        exitIndices = null;
        slotStates = null;
        anchorTable = null;
        enemyStates = null;
        objectX = null;
        objectY = null;
        if (count == 1)
            releaseStringBank(3);
        releaseResources();
        collectGarbage();
        countdown = 0;
        System.gc();
    }

    /**
     * Probes the tile 3 px to each side, one pixel above playerPos[1]. Tile 6 pushes the player 3
     * px away, so walls on both sides cancel out. wakeEnemies sees the x before the push.
     */
    private void updatePlayerX() {
        actionKeys[3] = lookupTile(playerPos[0] - 3, playerPos[1] - 1);
        actionKeys[4] = lookupTile(playerPos[0] + 3, playerPos[1] - 1);
        wakeEnemies(playerPos[0], 1);
        if (actionKeys[3] == 6)
            playerPos[0] += 3;
        if (actionKeys[4] == 6)
            playerPos[0] -= 3;
        if (actionKeys[0] == 2)
            actionKeys[0] = 0;
    }

    /**
     * actionKeys[6] records a floor hit and actionKeys[7] a side hit. Phase 5 uses a 15-px-wide
     * box starting 5 px left of the player instead of 10 px starting 4 px left.
     */
    private void checkSpriteContacts() {
        loopIndex = 0;
        while (loopIndex < cursorFlags) {
            if ((objectData[dropIndices[loopIndex] * 8 + 3] & 2) == 0) {
                if (actionKeys[6] == 0) {
                    if (phase == 5) {
                        actionKeys[6] = resolveHit(playerPos[0] - 5, playerPos[1] + animTimer, (byte) 15, (byte) 20, dropIndices[loopIndex], objectData[dropIndices[loopIndex] * 8 + 6], (byte) 1);
                    } else {
                        actionKeys[6] = resolveHit(playerPos[0] - 4, playerPos[1] + animTimer, (byte) 10, (byte) 20, dropIndices[loopIndex], objectData[dropIndices[loopIndex] * 8 + 6], (byte) 1);
                    }
                    handleEvent(loopIndex, 1, 6);
                    if (actionKeys[6] != 0) {
                        // After a floor hit the scan restarts, from 1 once the increment below
                        // runs, so side hits are tested against the rest. animMode excludes the
                        // floor-hit entry from that test.
                        animMode = loopIndex;
                        loopIndex = 0;
                    }
                } else {
                    if (actionKeys[7] == 0 && animMode != loopIndex)
                        if (phase == 5) {
                            actionKeys[7] = resolveSideHit(playerPos[0] - 5, playerPos[1] - 1, (byte) 15, (byte) 20, dropIndices[loopIndex], objectData[dropIndices[loopIndex] * 8 + 6], (byte) 1);
                        } else {
                            actionKeys[7] = resolveSideHit(playerPos[0] - 4, playerPos[1] - 1, (byte) 10, (byte) 20, dropIndices[loopIndex], objectData[dropIndices[loopIndex] * 8 + 6], (byte) 1);
                        }
                    if (actionKeys[7] == 15)
                        handleEvent(loopIndex, 1, 7);
                }
                if (actionKeys[6] != 0 && actionKeys[7] != 0)
                    return;
            }
            loopIndex++;
        }
    }

    /**
     * cameraX2 is a byte offset into objectData. Non-27 objects whose type plus state is 12 to 15
     * never collide. Without flagBits bit 2, every other object is solid.
     */
    private int classifyTile(int i, int cameraX2, int k, int l) {
        if (objectData[cameraX2 + 2] != 27 && (objectData[cameraX2 + 2] + objectData[cameraX2 + 0] == 12 || objectData[cameraX2 + 2] + objectData[cameraX2 + 0] == 13 || objectData[cameraX2 + 2] + objectData[cameraX2 + 0] == 14 || objectData[cameraX2 + 2] + objectData[cameraX2 + 0] == 15))
            return 0;
        if ((flagBits & 2) != 0) {
            if (objectData[cameraX2 + 2] == 0)
                return 8;
            if (objectData[cameraX2 + 2] == 35)
                return 24;
            if (objectData[cameraX2 + 2] == 34)
                return 25;
            if (objectData[cameraX2 + 2] == 1)
                return i;
            if (objectData[cameraX2 + 2] == 11)
                return i;
            if (objectData[cameraX2 + 2] == 2) {
                if (objectData[cameraX2 + 7] == 0)
                    return 10;
                if (k == 1)
                    return computeHitBox(i, l);
                return 2;
            }
            if (objectData[cameraX2 + 2] == 4) {
                if (objectData[cameraX2 + 0] == 0)
                    return 15;
                if (k == 1)
                    return computeHitBox(i, l);
                return 2;
            }
            return 0;
        }
        if (k == 1)
            return computeHitBox(i, l);
        return 2;
    }

    private int buildMenuItem(int i, int j, int k, int l, int i1) {
        // The call without Graphics only measures. The item height is then rounded up to a
        // multiple of 8; for example, j1 = 13 gives 16, leaving (16 - 15) >> 1 = 0 px of top
        // padding.
        int j1 = drawWrappedText(getString(i), null, 64, 0, 17, 0, 0, 8, 11, i1, -1, 0, 0) + 1;
        int k1 = j1 + 2;
        int l1 = j1 + 7 >> 3 << 3;
        int i2 = l1 - k1 >> 1;
        // The width is the widest line plus 6, rounded up to 8; a line of 40 gives 48.
        int j2 = maxLineWidth + 6 + 7 >> 3 << 3;
        if (l == 0) {
            itemPositions[j << 1] = 15;
        } else if (l == 2) {
            itemPositions[j << 1] = 118 - j2 - 5;
        } else {
            itemPositions[j << 1] = 5 + (i1 - j2 >> 1);
        }
        itemPositions[(j << 1) + 1] = k;
        itemImages[j] = Image.createImage(j2, l1);
        Graphics g1 = itemImages[j].getGraphics();
        g1.setColor(menuColor);
        g1.fillRect(0, 0, itemImages[j].getWidth(), itemImages[j].getHeight());
        g1.setColor(menuColor);
        g1.drawRect(0, 0, itemImages[j].getWidth() - 1, itemImages[j].getHeight() - 1);
        drawWrappedText(getString(i), g1, itemImages[j].getWidth() >> 1, i2 + 1, 17, 0, 0, 8, 11, i1, -1, 1, 0);
        // itemPositions is the resting place and itemShifts the current one. dirty picks where the
        // slide-in starts: off the left, the right, the top or the bottom.
        itemShifts[j << 1] = itemPositions[j << 1];
        itemShifts[(j << 1) + 1] = itemPositions[(j << 1) + 1];
        if (dirty == 3) {
            itemShifts[j << 1] = 10 + i1;
        } else if (dirty == 2) {
            itemShifts[j << 1] = -j2;
        } else if (dirty == 0) {
            itemShifts[(j << 1) + 1] = -l1;
        } else if (dirty == 1) {
            itemShifts[(j << 1) + 1] = 113;
        }
        itemWidths[j << 1] = j2;
        itemWidths[(j << 1) + 1] = l1;
        // Returns the height so the caller can stack items.
        return l1;
    }
}
