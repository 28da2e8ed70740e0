package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen game canvas.
public final class GameCanvas extends FullCanvas implements Runnable {
    char[] board;
    boolean paused;
    byte gameMode;
    byte[] bonusSlots;
    byte menuIndex;
    byte menuCount;
    byte subState;
    byte actorDir;
    byte animFrame2;
    byte actorState;
    byte actorFrame;
    byte actorAnim;
    byte actorSpeed;
    StringBuffer topText = null;
    int[][] tileMap;
    byte dir;
    int cacheIndex;
    byte[] bankSlots;
    Image[] sprites;
    short[][] bodyFrames;
    short[][] headFrames;
    short[][] animTable;
    short[][] hitboxes;
    short[][] ctrlEntries;
    short[][] bulletFrames;
    StringBuffer[][] pageTexts;
    byte[] stageFlags;
    public static StringBuffer[] menuItems;
    byte pageIndex;
    int lastEvent;
    char[] nameChars;
    StringBuffer bottomText = null;
    byte pageCount;
    int eventHead;
    int keyMask;
    int[] historyCounts;
    int[] comboHistory;
    int bitMask;
    int combo;
    byte cooldown;
    int[] hudPos;
    int[] palette;
    int[] positions;
    int frameCounter;
    int[] itemShifts;
    Image[] itemImages;
    int tickCount;
    int[] itemPositions;
    int[] itemWidths;
    byte state;
    int targetX;
    int targetY;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int charIndex;
    byte blinkTimer;
    DirectGraphics directGraphics;
    byte[] hitBoxes;
    private GameMidlet midlet;
    public int viewX;
    Random random;
    int soundLoops;
    int enemyKills;
    int[] playerPos;
    Sound sound;
    int progress;
    int bonus;
    long lastTick;
    int scoreBonus;
    int cameraX2;
    int cameraY;
    byte[] mapData;
    byte flagBits;
    byte deathFlag;
    Graphics graphics;
    int flags;
    int animOffset;
    byte bitIndex;
    byte bitFlags;
    byte countA;
    byte startX;
    byte startY;
    byte loopIndex;
    short dataCount;
    byte resCount;
    byte[] keyStates;
    byte brakeFlag;
    short[] resOffsets;
    StringBuffer[] labelTexts;
    byte launched;
    byte[] loadBuffer;

    // Writes the 7-byte save record; falls back to a 4-byte record if the write fails.
    private void saveGame() {
        byte[] data = new byte[7];
        // The values are cast to byte, so progress or bonus above 127 wraps.
        data[5] = (byte) this.bonus;
        data[4] = (byte) this.progress;
        data[6] = this.state;
        writeInt(7, data, 0);
        int len;
        // If the 7-byte write does not report 7 bytes, the first four bytes are rewritten as 0 and
        // only those four are stored.
        if ((len = writeRecord("S0", 0, 7, data)) != 7) {
            writeInt(0, data, 0);
            writeRecord("S0", 0, 4, data);
        }
    }

    private void setScreen(int screen) {
        // This only acts when the screen changes. Old banks are cleared before dir changes, so the
        // clear applies to the old screen; the preload then uses the new one.
        if (this.dir != screen) {
            this.clearStringBanks();
            this.dir = (byte) screen;
            this.preloadStringBanks();
            this.setMessages(null, null);
        }
    }

    private void setMessages(StringBuffer bottom, StringBuffer top) {
        this.findStringBank(0);
        this.bottomText = bottom;
        this.topText = top;
    }

    private void playSound(int volume) {
        if (this.sound != null) {
            // Volume 0 stops playback. Otherwise gain scales by 255, e.g. volume 1 gives 255.
            if (volume == 0) {
                this.sound.stop();
                return;
            }
            this.sound.setGain(volume * 255);
            this.sound.play(this.soundLoops);
        }
    }

    private void resetTimers() {
        // flagBits bit value 8 selects a starting animFrame2 of 0 instead of 1.
        if ((this.flagBits & 8) != 0) {
            this.actorFrame = 0;
            this.animFrame2 = 0;
            return;
        }
        this.animFrame2 = 1;
        this.actorFrame = 0;
    }

    private void drawHud(int x, int y, int w, int h, int s, int t) {
        this.drawSprite(x + 2, y + w, 65556, this.graphics, this.directGraphics);
        this.drawSprite(x + 2, y + 113 - 22, 65549, this.graphics, this.directGraphics);
        this.drawSprite(x + 128 - 2 - 10 - 18 - 4, y + w, 65555, this.graphics, this.directGraphics);
        this.drawSprite(x + 2 + 12 + 2, y + w + 3, 65536 + this.startX, this.graphics, this.directGraphics);
        // startY is drawn as two digits, tens then units.
        this.drawSprite(x + 2 + 10 + 2, y + h, 65536 + this.startY / 10, this.graphics, this.directGraphics);
        this.drawSprite(x + 20, y + h, 65536 + this.startY % 10, this.graphics, this.directGraphics);
        this.drawSprite(x + s - 6, y + t, 65536 + this.countA, this.graphics, this.directGraphics);
        this.drawSprite(x + s, y + t, 65547, this.graphics, this.directGraphics);
        this.drawSprite(x + s + 6, y + t, 65541, this.graphics, this.directGraphics);
    }

    private int getSoundCount() {
        if (this.brakeFlag == -1) {
            return 0;
        }
        // The two bytes at 2*res, low byte first, give the offset of that resource's record: a
        // count, then that many sound indices.
        int n = this.keyStates[this.brakeFlag << 1] + (this.keyStates[(this.brakeFlag << 1) + 1] << 8);
        return this.keyStates[n];
    }

    private boolean loadSoundStep() {
        if (this.brakeFlag == -1) {
            return true;
        }
        int n = this.keyStates[this.brakeFlag << 1] + (this.keyStates[(this.brakeFlag << 1) + 1] << 8);
        int soundBase = 0;
        // enemyKills is the load cursor. On an exception it is not advanced, so the next call
        // retries the same sound.
        byte sound = this.keyStates[n + 1 + this.enemyKills];
        try {
            InputStream resourceAsStream;
            (resourceAsStream = this.getClass().getResourceAsStream("S0")).skip(this.resOffsets[sound << 1]);
            loadSoundData(sound, resourceAsStream, this.resOffsets[1 + (sound << 1)]);
            ++this.enemyKills;
        } catch (Exception ex) {
        }
        if (this.enemyKills == this.getSoundCount()) {
            return true;
        }
        return false;
    }

    private void loadResource(int res) {
        if (this.brakeFlag == res) {
            return;
        }
        if (res >= this.resCount) {
            return;
        }
        // The previous resource's caches are released before the new one is loaded.
        if (this.brakeFlag != -1) {
            this.unloadResource(false);
        }
        int n = this.keyStates[res << 1] + (this.keyStates[(res << 1) + 1] << 8);
        try {
            int soundBase = 0;
            for (int j = this.keyStates[n++]; j > 0; --j) {
                byte sound = this.keyStates[n++];
                InputStream resourceAsStream;
                (resourceAsStream = this.getClass().getResourceAsStream("S0")).skip(this.resOffsets[sound << 1]);
                loadSoundData(sound, resourceAsStream, this.resOffsets[1 + (sound << 1)]);
            }
        } catch (Exception ex) {
        }
        // brakeFlag is set even if a load threw partway, so it marks the resource as selected, not
        // as fully loaded.
        this.brakeFlag = (byte) res;
    }

    private void unloadResource(boolean keepLoaded) {
        if (this.brakeFlag == -1) {
            return;
        }
        this.playSound(0);
        this.playSound(0);
        this.stopSound();
        this.stopSound();
        int n = this.keyStates[this.brakeFlag << 1] + (this.keyStates[(this.brakeFlag << 1) + 1] << 8);
        int i;
        for (i = this.keyStates[n++]; i != 0; --i) {
            this.releaseCache(this.keyStates[n++]);
        }
        // With keepLoaded, the resource stays selected and the cursor restarts at 0, so
        // loadSoundStep reloads its sounds from the first.
        if (!keepLoaded) {
            this.brakeFlag = -1;
            return;
        }
        this.enemyKills = 0;
    }

    public final void loadGameData() {
        int n6 = 0;
        this.brakeFlag = -1;
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("SB");
            // The "SB" layout is: 1 byte resource count, a short length and that many bytes of
            // records, 1 byte sound count and that many bytes, two shorts per sound, then 1 byte
            // label count followed by zero-terminated labels.
            this.resCount = (byte) resourceAsStream.read();
            this.keyStates = new byte[readShort(resourceAsStream)];
            for (n6 = 0; n6 < this.keyStates.length; ++n6) {
                this.keyStates[n6] = (byte) resourceAsStream.read();
            }
            this.launched = (byte) resourceAsStream.read();
            this.loadBuffer = new byte[this.launched];
            for (n6 = 0; n6 < this.loadBuffer.length; ++n6) {
                this.loadBuffer[n6] = (byte) resourceAsStream.read();
            }
            this.resOffsets = new short[this.launched << 1];
            for (n6 = 0; n6 < this.resOffsets.length; ++n6) {
                this.resOffsets[n6] = readShort(resourceAsStream);
            }
            int read = resourceAsStream.read();
            this.labelTexts = new StringBuffer[read];
            for (n6 = 0; n6 < this.labelTexts.length; ++n6) {
                this.labelTexts[n6] = new StringBuffer();
                int read2;
                for (read2 = resourceAsStream.read(); read2 != 0; read2 = resourceAsStream.read()) {
                    this.labelTexts[n6].append((char) read2);
                }
            }
            // An IOException skips the rest of the read, and setup below still runs on whatever
            // was filled.
            resourceAsStream.close();
        } catch (IOException ex) {
        }
        this.allocTracks(2, this.launched);
        this.historyCounts = new int[16];
        this.comboHistory = new int[16];
        this.resetState();
        this.setViewport(0, 0, 128, 128);
        int n7 = 4;
        this.bankSlots = new byte[n7];
        this.ctrlEntries = new short[n7][];
        this.bulletFrames = new short[n7][];
        this.hitboxes = new short[n7][];
        this.animTable = new short[n7][];
        this.bodyFrames = new short[n7][];
        this.headFrames = new short[n7][];
        this.sprites = new Image[n7];
        // -1 marks an empty bank slot, and the same convention applies to stageFlags.
        for (n6 = 0; n6 < 4; ++n6) {
            this.bankSlots[n6] = -1;
        }
        this.stageFlags = new byte[4];
        this.dir = 0;
        for (n6 = 0; n6 < 4; ++n6) {
            this.stageFlags[n6] = -1;
        }
        int n8 = 20;
        menuItems = new StringBuffer[n8];
        this.hudPos = new int[22];
        this.itemPositions = new int[30];
        this.itemShifts = new int[30];
        this.positions = new int[30];
        this.itemWidths = new int[30];
        this.itemImages = new Image[15];
        this.palette = new int[9];
        this.nameChars = new char[3];
        this.board = new char[9];
        this.findTileBank(1);
        this.palette[0] = 16384103;
        this.palette[1] = 14221399;
        this.palette[2] = 8454256;
        this.palette[3] = 24961;
        this.palette[4] = 23747;
        this.palette[5] = 1671424;
        this.palette[6] = 33111;
        this.palette[7] = 14265344;
        this.palette[8] = 7697781;
        this.loadStartInfo();
        this.random = new Random();
        new Random();
        this.midlet.canvasCreated = 0;
    }

    private void stopSound() {
        if (this.sound != null) {
            this.sound.stop();
        }
    }

    private void stopVibra() {
        try {
            DeviceControl.stopVibra();
        } catch (IllegalStateException ex) {
        }
        // The flag is cleared even when stopVibra throws.
        this.scoreBonus = 0;
    }

    private void checkObjectCollisions(int n) {
        for (this.loopIndex = 0; this.loopIndex < this.dataCount; ++this.loopIndex) {
            this.cameraX2 = unsignedByte(this.mapData[this.loopIndex * 8 + 0]);
            this.cameraX2 += unsignedByte(this.mapData[this.loopIndex * 8 + 0 + 1]) << 8;
            this.cameraY = unsignedByte(this.mapData[this.loopIndex * 8 + 2]);
            this.cameraY += unsignedByte(this.mapData[this.loopIndex * 8 + 2 + 1]) << 8;
            // Each map record is 8 bytes: 0-1 x and 2-3 y (low byte first, read unsigned), 4
            // width, 6 type, 7 id or -1 once consumed. An object is hit only if it is still live,
            // near the view, n lies strictly inside x..x+width, its type is 14, and bit bitIndex
            // of bitFlags is clear or its id is not 5. For example, bytes 44 and 1 give x = 44 +
            // (1 << 8) = 300.
            if (this.mapData[this.loopIndex * 8 + 7] != -1 && this.isNearPlayer(this.cameraX2, 100) != 0 && n > this.cameraX2 && n < this.cameraX2 + this.mapData[this.loopIndex * 8 + 4] && this.mapData[this.loopIndex * 8 + 6] == 14 && ((this.bitFlags & 1 << this.bitIndex) == 0 || this.mapData[this.loopIndex * 8 + 7] != 5)) {
                this.deathFlag = this.mapData[this.loopIndex * 8 + 7];
                // Marking the record -1 makes each object trigger only once.
                this.mapData[this.loopIndex * 8 + 7] = -1;
                this.cooldown = 18;
                this.blinkTimer = 18;
            }
        }
    }

    // Clears the key from the held mask and records its release in a 16-entry ring buffer.
    private void queueKey(int n) {
        // Clears the bits of n from the held mask. For example, mask 21 with n = 5 leaves 16.
        this.keyMask &= 255 - n;
        this.comboHistory[this.eventHead++] |= n;
        // The mask keeps the head in 0..15, matching the 16-entry comboHistory.
        this.eventHead &= 15;
    }

    private void checkVibraTimeout() {
        // scoreBonus 1 means vibration is running until the deadline in lastTick.
        if (this.scoreBonus == 1 && System.currentTimeMillis() > this.lastTick) {
            this.stopVibra();
        }
    }

    private int computeHitBox(int n, int n2) {
        if (n == 6) {
            // hitBoxes holds 4 bytes per entry, and offset 2 is added as a width to place the
            // player past the right edge.
            this.playerPos[0] = this.cameraX2 + this.hitBoxes[(n2 << 2) + 2] + 4;
            return 6;
        }
        this.playerPos[0] = this.cameraX2 - 4;
        return 5;
    }

    protected final void hideNotify() {
        this.resetAll();
        // Clears bit value 4 of flags.
        this.flags &= -5;
        this.clearStringBanks();
        this.animOffset = 0;
        this.stopVibra();
        this.paused = true;
        this.resetState();
        this.lastEvent = -1;
    }

    private int isNearPlayer(int x, int n2) {
        if (n2 == 0) {
            // With n2 0, the window is relative to the player: 64 behind to 16 ahead.
            return (x < this.playerPos[0] - 64 || x > this.playerPos[0] + 16) ? 0 : 1;
        }
        // The window is 64 pixels left of viewX through 128 to its right, i.e. one 128-pixel
        // screen. For example, viewX 200 accepts x from 136 to 328.
        return (x < this.viewX - 64 || x > this.viewX + 128) ? 0 : 1;
    }

    protected final void keyPressed(int n) {
        // charIndex counts consecutive presses of the same key and resets on any other key.
        if (this.bitMask == n) {
            ++this.charIndex;
        } else {
            this.charIndex = 0;
        }
        this.bitMask = n;
        // Bits: 1 left, 2 right, 4 up, 8 down, 16 fire. Keys 1, 3, 7 and 9 set two direction bits
        // for diagonals, e.g. '1' = 5 = left and up.
        if (n == 49) {
            this.pushInputBit(5);
        } else if (n == 50) {
            this.pushInputBit(4);
        } else if (n == 51) {
            this.pushInputBit(6);
        } else if (n == 52) {
            this.pushInputBit(1);
        } else if (n == 53) {
            this.pushInputBit(16);
        } else if (n == 54) {
            this.pushInputBit(2);
        } else if (n == 55) {
            this.pushInputBit(9);
        } else if (n == 56) {
            this.pushInputBit(8);
        } else if (n == 57) {
            this.pushInputBit(10);
        } else if (n == 48) {
            this.pushInputBit(32);
        } else if (n == -3) {
            this.pushInputBit(1);
        } else if (n == -4) {
            this.pushInputBit(2);
        } else if (n == -1) {
            this.pushInputBit(4);
        } else if (n == -2) {
            this.pushInputBit(8);
        } else if (n == -6 && this.cooldown != 0) {
            this.pushInputBit(16);
        } else if (n == -6 && this.cooldown == 0) {
            this.pushInputBit(128);
        } else if (n == -7) {
            this.pushInputBit(128);
        } else if (n == -5) {
            this.pushInputBit(80);
        } else if (n == -10) {
            this.pushInputBit(16);
        } else if (n == 35) {
            this.pushInputBit(128);
        } else if (n == 42) {
            this.pushInputBit(48);
        } else {
            // Keys with no fixed mapping fall back to MIDP game actions: UP 1, LEFT 2, RIGHT 5,
            // DOWN 6, FIRE 8, GAME_A..GAME_D 9-12.
            final int gameAction;
            if ((gameAction = this.getGameAction(n)) == 1) {
                this.pushInputBit(4);
            } else if (gameAction == 6) {
                this.pushInputBit(8);
            } else if (gameAction == 2) {
                this.pushInputBit(1);
            } else if (gameAction == 5) {
                this.pushInputBit(2);
            } else if (gameAction == 8) {
                this.pushInputBit(80);
            } else if (gameAction == 9) {
                this.pushInputBit(16);
            } else if (gameAction == 10) {
                this.pushInputBit(16);
            } else if (gameAction == 11) {
                this.pushInputBit(16);
            } else if (gameAction == 12) {
                this.pushInputBit(16);
            }
        }
    }

    /**
     * This must mirror the mapping in keyPressed, or a bit stays set in keyMask after release.
     */
    protected final void keyReleased(final int n) {
        if (n == 49) {
            this.queueKey(5);
        } else if (n == 50) {
            this.queueKey(4);
        } else if (n == 51) {
            this.queueKey(6);
        } else if (n == 52) {
            this.queueKey(1);
        } else if (n == 53) {
            this.queueKey(16);
        } else if (n == 54) {
            this.queueKey(2);
        } else if (n == 55) {
            this.queueKey(9);
        } else if (n == 56) {
            this.queueKey(8);
        } else if (n == 57) {
            this.queueKey(10);
        } else if (n == 48) {
            this.queueKey(32);
        } else if (n == -3) {
            this.queueKey(1);
        } else if (n == -4) {
            this.queueKey(2);
        } else if (n == -1) {
            this.queueKey(4);
        } else if (n == -2) {
            this.queueKey(8);
        } else if (n == -6 && this.cooldown != 0) {
            this.queueKey(16);
        } else if (n == -6 && this.cooldown == 0) {
            this.queueKey(128);
        } else if (n == -7) {
            this.queueKey(128);
        } else if (n == -5) {
            this.queueKey(80);
        } else if (n == -10) {
            this.queueKey(16);
        } else if (n == 35) {
            this.queueKey(128);
        } else if (n == 42) {
            this.queueKey(48);
        } else {
            final int gameAction;
            if ((gameAction = this.getGameAction(n)) == 1) {
                this.queueKey(4);
            } else if (gameAction == 6) {
                this.queueKey(8);
            } else if (gameAction == 2) {
                this.queueKey(1);
            } else if (gameAction == 5) {
                this.queueKey(2);
            } else if (gameAction == 8) {
                this.queueKey(80);
            } else if (gameAction == 9) {
                this.queueKey(16);
            } else if (gameAction == 10) {
                this.queueKey(16);
            } else if (gameAction == 11) {
                this.queueKey(16);
            } else if (gameAction == 12) {
                this.queueKey(16);
            }
        }
    }

    private static void drawLogo(final Graphics graphics, final int n) {
        try {
            // Only logo 2 clears the screen to black first.
            if (n == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the 128x128 screen. A
            // missing image draws nothing.
            graphics.drawImage(Image.createImage(new StringBuffer().append("/Z/L").append(n).append(".png").toString()), 64, 64, 3);
        } catch (IOException ignored) {
        }
    }
}
