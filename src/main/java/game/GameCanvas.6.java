package game;

import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

public final class GameCanvas extends FullCanvas implements Runnable {
    char[] board;
    byte animMode;
    byte[] bonusSlots;
    byte state;
    byte comboMultiplier;
    byte counter;
    byte dir;
    byte[] eventTypes;
    byte cursorFlags;
    byte auxCounter;
    byte auxValue;
    byte animFrame2;
    byte phase;
    byte actorState;
    byte counter2;
    byte actorFrame;
    public int offsetX;
    public int blockStride;
    byte[] contactSprites;
    byte[] dropIndices;
    byte[] activeIndices;
    int assetsLoaded;
    int lastEvent;
    char[] nameChars;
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
    int animFrame;
    int dirty;
    int baseY;
    int menuCount;
    int tickCount;
    int stepCount;
    byte[] exitIndices;
    int maxUnlocked;
    int charIndex;
    byte collisionPass;
    byte[] objectData;
    public short[] mapTiles;
    public int loadedBank;
    public byte[] tileMap;
    public short[] mapHeights;
    public int mapOffsetX;
    public int mapOffsetY;
    public int cameraX;
    public int levelWidth;
    public int mapTileCount;
    int frameDelay;
    public byte[] collisionMap;
    public short[] paletteEntries;
    public int viewX;
    public int viewY;
    public byte[] paletteData;
    public byte[] bgCache;
    public int blockPixelHeight;
    public int blockPixelWidth;
    public int blockRows;
    public int blockCols;
    byte actionMode;
    byte deathStage;
    byte[][] animData;
    int[] playerPos;
    short[] anchorTable;
    byte[] doorStates;
    byte[] slotStates;
    int animTimer;
    int deltaX;
    int lastActiveSprite;
    byte[] mapData;
    byte flagBits;
    byte idleTimer;
    byte armor;
    byte ammo;
    byte dieTimer;
    int countdown;
    byte bitIndex;
    byte gravity;
    byte bitFlags;
    int currentSlot;
    byte countA;
    byte startX;
    byte startY;
    byte loopIndex;
    int anchorX;
    int anchorY;
    short objectCount;
    byte eventCounter;
    short dataCount;

    // Loads level data one stage per call; the returned value is the next stage.
    private int advanceLoad(StringBuffer paletteFile, StringBuffer mapFile,
            int mapSkip, StringBuffer collisionFile, int collisionSkip) {
        if (frameDelay == 100) {
            paletteData = new byte[4096];
            mapTiles = new short[64];
            // -1 matches no bank, so the first blit always decodes into the freshly allocated
            // mapTiles.
            loadedBank = -1;
            paletteEntries = new short[256];
            InputStream stream = openResource(paletteFile.toString());

            for (int i = 0; i < 256; i++) {
                paletteEntries[i] = readShort(stream);
            }

            byte bankTotal;
            // Each tile takes 32 bytes (64 pixels at 4 bits). The 4096-byte buffer therefore fits
            // 128 tiles.
            int size = (bankTotal = readByte(stream)) * 32;

            for (int i = 0; i < size; i++) {
                paletteData[i] = readByte(stream);
            }

            closeStream(stream);
            frameDelay = 20;
            return 20;
        } else if (frameDelay == 20) {
            InputStream stream;
            skipBytes(stream = openResource(collisionFile.toString()),
                    collisionSkip);
            byte count = readByte(stream);
            // Each entry is a 4x4 block of tile numbers, 16 bytes.
            collisionMap = new byte[count * 4 * 4];

            for (int i = 0; i < count; i++) {
                readBytes(stream, collisionMap, i * 4 * 4, 16);
            }

            int total = unsignedByte(readByte(stream));
            bgCache = new byte[total];
            readBytes(stream, bgCache, 0, total);
            closeStream(stream);
            frameDelay = 40;
            return 40;
        } else if (frameDelay == 40) {
            InputStream stream;
            skipBytes(stream = openResource(mapFile.toString()), mapSkip);
            // The first byte is the width in 4x4-tile blocks and serves as the row stride of
            // tileMap; the second is the height.
            mapOffsetY = readByte(stream);
            mapOffsetX = readByte(stream);
            mapTileCount = mapOffsetY * mapOffsetX;
            tileMap = new byte[mapTileCount];
            readBytes(stream, tileMap, 0, mapTileCount);
            closeStream(stream);
            // One block is 4 tiles of 8 pixels, i.e. 32 pixels. A map 10 blocks wide is 320 pixels
            // wide; cameraX is the height in pixels.
            levelWidth = (mapOffsetY * 4) * 8;
            cameraX = (mapOffsetX * 4) * 8;
            viewX = viewY = 0;
            frameDelay = 60;
            return 60;
        } else {
            if (frameDelay == 60) {
                // 17 tiles of 8 pixels give 136, which covers the 128-pixel view plus the tile
                // partly scrolled in.
                blockCols = 17;
                blockPixelWidth = blockCols * 8;
                blockRows = 17;
                blockPixelHeight = blockRows * 8;
                // 136 * 136 = 18496 pixels, one colour entry each.
                mapHeights = new short[(blockCols * 8) * (blockRows * 8)];
                // 17 << 6 = 1088 = 8 pixel rows of 136 pixels, i.e. one tile row of the buffer.
                offsetX = blockCols << 6;
                blockStride = blockCols << 3;
                frameDelay = 80;
                return 80;
            }
            frameDelay = 100;
            return 100;
        }
    }

    private void scrollTo(int x, int y) {
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // 128 is the view size, so the view never shows past the right or bottom edge.
        if (x > (levelWidth - 128)) {
            x = levelWidth - 128;
        }

        if (y > (cameraX - 128)) {
            y = cameraX - 128;
        }

        // The view moves at most 8 pixels per axis per call.
        int rowX;
        if (viewX <= x) {
            if ((viewX + 8) < x) {
                x = viewX + 8;
            }

            // Moving right exposes the strip at the right edge, x + 128; moving left exposes the
            // one at x. The 8-pixel limit above means one tile strip per axis is enough.
            rowX = x + 128;
        } else {
            if ((viewX - 8) > x) {
                x = viewX - 8;
            }

            rowX = x;
        }

        viewX = x;
        int colY;
        if (viewY <= y) {
            if ((viewY + 8) < y) {
                y = viewY + 8;
            }

            colY = y + 128;
        } else {
            if ((viewY - 8) > y) {
                y = viewY - 8;
            }

            colY = y;
        }

        viewY = y;
        // drawRow fills the tile column at pixel x = rowX down the view, and drawColumn fills the
        // tile row at pixel y = colY across it.
        drawRow(rowX, viewY);
        drawColumn(viewX, colY);
    }

    private void centerOn(int x, int y) {
        // Setting viewX/viewY first lets scrollTo jump there without the 8-pixel limit; 64 is half
        // the view.
        viewX = (x - 64) - 0;
        viewY = (y - 64) - 0;
        scrollTo(viewX, viewY);
    }

    // Decodes the 4-bit tile 'bank' into the 8x8 cache (if not cached yet)
    // and copies it into the wrapped background buffer.
    private void blitTile(int x, int y, int bank) {
        // collisionMap holds signed bytes, so tile numbers 128..255 arrive negative and are mapped
        // back here.
        if (bank < 0) {
            bank += 256;
        }

        // Decoding is skipped when the same tile is blitted again in a row; mapTiles still holds
        // its pixels.
        if (loadedBank != bank) {
            int src = bank << 5;
            // The high nibble of this tile's bgCache entry picks one 16-colour row of
            // paletteEntries, and the pixel nibble picks the colour in it. bgCache must therefore
            // hold at least bank + 1 entries.
            int high = unsignedByte(bgCache[bank]) & 0xF0;

            // Each pass decodes one 8-pixel row: the for header plus seven inner increments
            // advance i by 8, and src by 4 bytes. So 8 passes turn 32 bytes into 64 pixels.
            for (int i = 0; i < 64; i++) {
                int v0 = high | paletteData[src] & 0xF;
                mapTiles[i] = paletteEntries[v0];
                i++;
                // The shift runs before the mask, so sign bits from a byte of 0x80 or more are
                // dropped and the value stays 0..15.
                int v1 = high | paletteData[src] >> 4 & 0xF;
                mapTiles[i] = paletteEntries[v1];
                src++;
                i++;
                int v2 = high | paletteData[src] & 0xF;
                mapTiles[i] = paletteEntries[v2];
                i++;
                int v3 = high | paletteData[src] >> 4 & 0xF;
                mapTiles[i] = paletteEntries[v3];
                src++;
                i++;
                int v4 = high | paletteData[src] & 0xF;
                mapTiles[i] = paletteEntries[v4];
                i++;
                int v5 = high | paletteData[src] >> 4 & 0xF;
                mapTiles[i] = paletteEntries[v5];
                src++;
                i++;
                int v6 = high | paletteData[src] & 0xF;
                mapTiles[i] = paletteEntries[v6];
                i++;
                int v7 = high | paletteData[src] >> 4 & 0xF;
                mapTiles[i] = paletteEntries[v7];
                src++;
            }

            loadedBank = bank;
        }

        // Ring-buffer offset: 8 pixels per tile column and offsetX (1088) per tile row. For
        // example x=2, y=1 gives 16 + 1088 = 1104. The 8 pixel rows follow blockStride (136)
        // apart.
        int dst = (x << 3) + y * offsetX;
        System.arraycopy(mapTiles, 0, mapHeights, dst, 8);
        int d1 = dst + blockStride;
        System.arraycopy(mapTiles, 8, mapHeights, d1, 8);
        int d2 = d1 + blockStride;
        System.arraycopy(mapTiles, 16, mapHeights, d2, 8);
        int d3 = d2 + blockStride;
        System.arraycopy(mapTiles, 24, mapHeights, d3, 8);
        int d4 = d3 + blockStride;
        System.arraycopy(mapTiles, 32, mapHeights, d4, 8);
        int d5 = d4 + blockStride;
        System.arraycopy(mapTiles, 40, mapHeights, d5, 8);
        int d6 = d5 + blockStride;
        System.arraycopy(mapTiles, 48, mapHeights, d6, 8);
        int d7 = d6 + blockStride;
        System.arraycopy(mapTiles, 56, mapHeights, d7, 8);
    }

    private void drawRows() {
        for (int row = 0; row < blockRows; row++) {
            // scrollTo redraws only edge strips, so after a jump every tile row is filled here.
            drawColumn(viewX, viewY + (row << 3));
        }
    }

    private void drawColumn(int x, int y) {
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // y + 128 equals the level height at the bottom edge; clamping keeps it on the last pixel
        // row.
        if (y >= cameraX) {
            y = cameraX - 1;
        }

        int tx = x >> 3;
        int tx0 = tx;
        int tx1 = tx;
        int col = tx % blockCols;
        int ty = y >> 3;
        int ty0 = ty;
        int ty1 = ty;
        int row = ty % blockRows;
        int sx = tx0 & 3;
        int sy = ty0 & 3;
        // Index of the 4x4 block holding tile (tx, ty); mapOffsetY is the block row stride.
        int tileIdx = (tx0 >> 2) + (ty0 >> 2) * mapOffsetY;
        byte tileVal;
        // Block number * 16 plus the tile's position in its 4x4 block. tileMap entries are read
        // signed, so only 0..127 give a non-negative index.
        int collIdx = ((tileVal = tileMap[tileIdx]) << 4) + sx + (sy << 2);
        int count;
        // Stops at the map edge. For example levelWidth 320 and x 200 give (119 >> 3) = 14 tiles.
        if ((count = levelWidth - 1 - x >> 3) >= blockCols) {
            count = blockCols;
        }

        for (int n = 0; n < count; n++) {
            blitTile(col, row, collisionMap[collIdx]);
            col++;
            if (col == blockCols) {
                col = 0;
            }

            // After the fourth tile the next block along the row is read; inside a block the next
            // tile is one entry on.
            if (++sx == 4) {
                tileIdx++;
                sx = 0;
                byte tileVal2;
                collIdx = ((tileVal2 = tileMap[tileIdx]) << 4) + 0 + (sy << 2);
            } else {
                collIdx++;
            }
        }
    }

    private void drawRow(int x, int y) {
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // x + 128 equals levelWidth at the right edge; clamping keeps it on the last pixel column.
        if (x >= levelWidth) {
            x = levelWidth - 1;
        }

        int tx = x >> 3;
        int tx0 = tx;
        int tx1 = tx;
        int col = tx % blockCols;
        int ty = y >> 3;
        int ty0 = ty;
        int ty1 = ty;
        int row = ty % blockRows;
        int sx = tx0 & 3;
        int sy = ty0 & 3;
        int tileIdx = (tx0 >> 2) + (ty0 >> 2) * mapOffsetY;
        byte tileVal;
        int collIdx = ((tileVal = tileMap[tileIdx]) << 4) + sx + (sy << 2);
        int count;
        // Stops at the bottom edge, at most blockRows tiles.
        if ((count = cameraX - 1 - y >> 3) >= blockRows) {
            count = blockRows;
        }

        for (int n = 0; n < count; n++) {
            blitTile(col, row, collisionMap[collIdx]);
            row++;
            if (row == blockRows) {
                row = 0;
            }

            // After the fourth tile the block one block row down is read; inside a block one tile
            // down is 4 entries on.
            if (++sy == 4) {
                tileIdx += mapOffsetY;
                sy = 0;
                byte tileVal2;
                collIdx = ((tileVal2 = tileMap[tileIdx]) << 4) + sx + 0;
            } else {
                collIdx += 4;
            }
        }
    }

    private void applyItem(int index) {
        if (state == -1) {
            // Field 7 marks the object as used, so a second call on it does nothing.
            if (objectData[(index * 8) + 7] == 0) {
                objectData[(index * 8) + 7] = 1;
                objectData[(index * 8) + 0] = 29;
                state = objectData[(index * 8) + 1];
            }
        }
    }

    private void loadLowStats(int index) {
        // Little-endian 16-bit values: bytes 0x10, 0x01 give 272. Byte 4 is added to the second
        // value.
        playerPos[0] = unsignedByte(mapData[(index * 8) + 0]);
        playerPos[0] += unsignedByte(mapData[(index * 8) + 0 + 1]) << 8;
        playerPos[1] = unsignedByte(mapData[(index * 8) + 2]);
        playerPos[1] += unsignedByte(mapData[(index * 8) + 2 + 1]) << 8;
        playerPos[1] += unsignedByte(mapData[(index * 8) + 4]);
    }

    private void loadHighStats(int index) {
        playerPos[2] = unsignedByte(mapData[(index * 8) + 0]);
        playerPos[2] += unsignedByte(mapData[(index * 8) + 0 + 1]) << 8;
        playerPos[3] = unsignedByte(mapData[(index * 8) + 2]);
        playerPos[3] += unsignedByte(mapData[(index * 8) + 2 + 1]) << 8;
        playerPos[3] += unsignedByte(mapData[(index * 8) + 4]);
    }

    private void processRecord(int index) {
        if (objectData[(index * 8) + 2] == 28
                && objectData[(index * 8) + 1] > -1) {
            objectData[(index * 8) + 0] = 0;
            // The target's field 5 rises by 4 only once per call, so it can stay negative.
            if (objectData[(objectData[(index * 8) + 1] * 8) + 5] < 0) {
                objectData[(objectData[(index * 8) + 1] * 8) + 5] += 4;
            }

            if (objectData[(objectData[(index * 8) + 1] * 8) + 2] == 24) {
                objectData[(objectData[(index * 8) + 1] * 8) + 0] = 0;
                lastActiveSprite = objectData[(index * 8) + 1];
                if (lastActiveSprite + 1 < objectCount) {
                    // Clears the whole run of consecutive type-24 records after the target;
                    // lastActiveSprite ends on the last of the run.
                    while (objectData[((lastActiveSprite + 1) * 8) + 2] == 24) {
                        objectData[((lastActiveSprite + 1) * 8) + 0] = 0;
                        lastActiveSprite++;
                    }
                }
            }

            if (objectData[(objectData[(index * 8) + 1] * 8) + 2] == 27) {
                // A type-27 target keeps this object active only while bit 16 of its field 3 is
                // set.
                if ((objectData[(index * 8) + 3] & 16) == 0) {
                    objectData[(index * 8) + 0] = 0;
                    return;
                }

                objectData[(index * 8) + 0] = 1;
            }
        }
    }

    private void resetState() {
        lastEvent = 0;

        while (lastEvent < 16) {
            int[] counts = historyCounts;
            int index = lastEvent;
            comboHistory[lastEvent] = 0;
            counts[index] = 0;
            lastEvent++;
        }

        charIndex = 0;
        bitMask = 0;
        pressedKeys = 0;
        prevKeys = 0;
        bestScore = 0;
        lastKeyMask = 0;
        keyMask = 0;
        eventHead = 0;
        // Both 16-entry histories are cleared above; bitCount restarts at 15.
        bitCount = 15;
    }

    private void handleEvent(int index, int type, int slot) {
        if (type == 1) {
            if (eventTypes[slot] == 7 || eventTypes[slot] == 23) {
                objectData[(dropIndices[index] * 8) + 3] |= 1;
                if (eventTypes[slot] == 7) {
                    eventCounter++;
                    return;
                }

                bitFlags |= 1 << bitIndex;
                countA++;
                idleTimer = 1;
                return;
            }

            if (eventTypes[slot] != 24 && eventTypes[slot] != 25
                    && eventTypes[slot] != 8) {
                if (eventTypes[slot] != 9) {
                    if (eventTypes[slot] == 21) {
                        animFrame2 = 1;
                        objectData[(dropIndices[index] * 8) + 0] = 1;
                        eventTypes[slot] = 0;
                        if (objectData[(objectData[(dropIndices[index] * 8)
                                + 1] * 8) + 2] == 26
                                || objectData[(objectData[(dropIndices[index]
                                        * 8) + 1] * 8) + 2] == 24) {
                            // The anchor moves to the second position, 20 pixels higher, only when
                            // the two x values are under 50 apart.
                            deltaX = playerPos[2] - playerPos[0];
                            if (deltaX < 0) {
                                deltaX = -deltaX;
                            }

                            if (deltaX < 50) {
                                anchorX = playerPos[2];
                                anchorY = playerPos[3] - 20;
                            }
                        }

                        activateSprite(dropIndices[index]);
                        return;
                    }

                    if (eventTypes[slot] == 15) {
                        triggerSprite(dropIndices[index]);
                        eventTypes[slot] = 1;
                        return;
                    }

                    if (eventTypes[slot] == 10) {
                        applyItem(dropIndices[index]);
                        eventTypes[slot] = 1;
                        return;
                    }

                    if (eventTypes[slot] == 13
                            || eventTypes[slot] == 14) {
                        activeIndices[0] = dropIndices[index];
                        eventTypes[slot] = 0;
                        eventTypes[0] = 16;
                        return;
                    }

                    if (eventTypes[slot] == 22) {
                        return;
                    }

                    if (eventTypes[slot] == 18
                            || eventTypes[slot] == 19) {
                        eventTypes[slot] = 0;
                        eventTypes[0] = 16;
                        return;
                    }

                    if (objectData[(dropIndices[index] * 8) + 2] == 28) {
                        animFrame2 = 0;
                    }

                    if (objectData[(dropIndices[index] * 8) + 2] == 25) {
                        objectData[(dropIndices[index] * 8) + 0] = 0;
                    }
                    return;
                }

                if ((flagBits & 4) != 0) {
                    flagBits &= -5;
                }

                // -5 clears bit 4 and -3 clears bit 2 of flagBits.
                flagBits |= 1;
                flagBits &= -5;
                deathStage = 1;
                countdown = 0;
                animTimer = -9;
                eventTypes[0] = 0;
                eventTypes[slot] = 1;
                counter2 = 0;
                actionMode = 0;
                flagBits &= -3;
                dieTimer = 0;
                if ((flagBits & 8) != 0) {
                    phase = 2;
                } else {
                    phase = 3;
                }
            } else {
                // The death setup runs only while bit 2 of flagBits is clear; the object changes
                // below always apply.
                if ((flagBits & 2) == 0) {
                    flagBits |= 1;
                    flagBits &= -5;
                    deathStage = 1;
                    countdown = 0;
                    animTimer = -5;
                    actionMode = 0;
                    if ((flagBits & 8) != 0) {
                        phase = 2;
                    } else {
                        phase = 3;
                    }

                    counter2 = 0;
                    eventTypes[0] = 0;
                }

                if (eventTypes[slot] == 24) {
                    objectData[(dropIndices[index] * 8)
                            + 0] = -3;
                    objectData[(dropIndices[index] * 8)
                            + 1] = 6;
                    objectData[(dropIndices[index] * 8)
                            + 5] = 4;
                } else if (eventTypes[slot] == 25) {
                    objectData[(dropIndices[index] * 8)
                            + 1] = 6;
                    objectData[(dropIndices[index] * 8)
                            + 5] = 4;
                    objectData[(dropIndices[index] * 8)
                            + 0] = -2;
                } else {
                    objectData[(dropIndices[index] * 8)
                            + 0] = 32;
                }

                // Put the object into the first free bonus slot.
                loopIndex = 0;

                // Only two bonus slots exist; when both are taken the object is not recorded.
                while (loopIndex < 2) {
                    if (bonusSlots[loopIndex] == -1) {
                        bonusSlots[loopIndex] = dropIndices[index];
                        slotStates[loopIndex] = 0;
                        break;
                    }

                    loopIndex++;
                }
            }
        } else {
            // The contact path always reads event slot 10, and its results go to slots 10 and 8
            // instead of slot 0.
            if (eventTypes[10] == 21) {
                collisionPass = 1;
                objectData[(contactSprites[index] * 8)
                        + 0] = 1;
                eventTypes[10] = 0;
                activateSprite(contactSprites[index]);
                return;
            }

            if (eventTypes[10] == 15) {
                triggerSprite(contactSprites[index]);
                eventTypes[10] = 2;
                return;
            }

            if (eventTypes[10] == 12) {
                eventTypes[10] = 0;
                return;
            }

            if (eventTypes[10] == 13 || eventTypes[10] == 14) {
                eventTypes[10] = 0;
                eventTypes[8] = 17;
                activeIndices[0] = contactSprites[index];
                return;
            }

            if (eventTypes[10] == 10) {
                applyItem(contactSprites[index]);
                eventTypes[10] = 2;
                return;
            }

            if (eventTypes[10] == 18 || eventTypes[10] == 19) {
                eventTypes[8] = 17;
                return;
            }

            if (eventTypes[10] == 22) {
                return;
            }

            if (objectData[(contactSprites[index] * 8) + 2] == 28) {
                collisionPass = 0;
            }
        }
    }

    private void releaseCache(int index) {
        animData[index] = null;
        // The reference is dropped first so the collection request can reclaim the data.
        System.gc();
    }

    private void resetAll() {
        playSound(0);
        playSound(0);
        stopSound();
        stopSound();
    }

    private void initState() {
        int unused = 0;
        animFrame2 = 0;
        collisionPass = 0;
        armor = 0;
        actionMode = 0;

        for (int i = 0; i < 3; i++) {
            doorStates[i] = -1;
            activeIndices[i] = -1;
        }

        for (int i = 0; i < 2; i++) {
            bonusSlots[i] = -1;
            slotStates[i] = -1;
            exitIndices[i] = -1;
        }

        maxUnlocked = 1;

        for (int i = 0; i < 11; i++) {
            eventTypes[i] = 0;
        }

        for (int i = 0; i < objectCount; i++) {
            objectData[(i * 8) + 3] &= -2;
            objectData[(i * 8) + 3] &= -17;
            objectData[(i * 8)
                    + 0] = 0;
            if (objectData[(i * 8) + 2] != 27) {
                objectData[(i * 8)
                        + 7] = 0;
            }

            objectData[(i * 8)
                    + 5] = 0;
            if (objectData[(i * 8) + 2] == 27) {
                objectData[(i * 8) + 1] = 0;
            }

            // comboMultiplier still holds the value from the previous call here; it is recomputed
            // below.
            if (comboMultiplier == 0) {
                objectData[(i * 8) + 3] &= -9;
            }

            if (objectData[(i * 8) + 2] == 33
                    && (bitFlags & 1 << bitIndex) != 0) {
                objectData[(i * 8) + 3] |= 1;
            }
        }

        // Both become the smaller of the two, so dir + counter is always even below.
        if (dir > counter) {
            dir = counter;
        } else {
            counter = dir;
        }

        loopIndex = 0;
        while (loopIndex < 6) {
            if (anchorTable[(3 * loopIndex) + 1] != -1) {
                objectData[(anchorTable[(3 * loopIndex) + 0] * 8) + 3] &= -9;
                objectData[(anchorTable[(3 * loopIndex) + 0] * 8) + 3] &= -65;
            }
            loopIndex++;
        }

        loopIndex = 0;

        // Bits 8 and 64 are set only on the first 'counter' anchor entries in use; the loop above
        // cleared them on all.
        while (loopIndex < 6) {
            if (anchorTable[(3 * loopIndex) + 1] != -1 && counter - 1 >= 0
                    && loopIndex <= counter - 1) {
                objectData[(anchorTable[(3 * loopIndex) + 0] * 8) + 3] |= 8;
                objectData[(anchorTable[(3 * loopIndex)
                        + 0] * 8) + 3] |= 64;
            }

            loopIndex++;
        }

        // With dir == counter this is 2 * counter. Counter 1..4 gives 2..8; 0 or above 4 gives 0.
        if (dir + counter == 2) {
            comboMultiplier = 2;
        } else if (dir + counter == 4) {
            comboMultiplier = 4;
        } else if (dir + counter == 6) {
            comboMultiplier = 6;
        } else if (dir + counter == 8) {
            comboMultiplier = 8;
        } else {
            comboMultiplier = 0;
        }

        // Record field 6 selects the spawn pair. If several records match, the last one wins; if
        // none match, playerPos keeps its old values.
        for (int i = 0; i < dataCount; i++) {
            if (dir + counter > 0) {
                if (mapData[(i * 8) + 6] == comboMultiplier) {
                    loadLowStats(i);
                }
                if (mapData[(i * 8) + 6] == comboMultiplier + 1) {
                    loadHighStats(i);
                }
            } else {
                if (mapData[(i * 8) + 6] == 0) {
                    loadLowStats(i);
                }
                if (mapData[(i * 8) + 6] == 1) {
                    loadHighStats(i);
                }
            }
        }

        anchorX = playerPos[0];
        anchorY = playerPos[1];
        flagBits = 0;
        counter2 = 0;
        phase = 1;
        actorFrame = 0;
        actorState = 0;
        countdown = 0;
        ammo = 1;

        // phase and actorState were just set, so these tests always pass. With comboMultiplier 0
        // the view centres on x 68 (136 / 2), giving viewX 4 before clamping.
        if (comboMultiplier == 0) {
            if (phase == 1 && actorState == 0) {
                centerOn(blockPixelWidth >> 1, anchorY);
                drawRows();
                return;
            }
        } else if (phase == 1 && actorState == 0) {
            centerOn(anchorX, anchorY);
            drawRows();
        }
    }

    private void saveState() {
        // Layout: bytes 0..3 header, 4..6 name characters cut to their low 8 bits, 7..12 position,
        // flags, count, gravity and a zero.
        byte[] bs = new byte[13];

        for (int i = 0; i < 3; i++) {
            bs[4 + i] = (byte) nameChars[i];
        }

        bs[7] = startX;
        bs[8] = startY;
        bs[9] = bitFlags;
        bs[10] = countA;
        bs[11] = gravity;
        bs[12] = 0;
        writeInt(13, bs, 0);
        StringBuffer buffer;
        int size;
        // If the full record cannot be written, store only the header.
        if ((size = writeRecord(
                (buffer = new StringBuffer().append("S").append(currentSlot + 1))
                        .toString(), 0, 13, bs)) != 13) {
            writeInt(0, bs, 0);
            writeRecord(buffer.toString(), 0, 4, bs);
        }
    }
}
