package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that drives a game over banked resources. Tile data and strings are loaded into a few
 * numbered slots on demand, and per-bank tables record which slot holds each bank, with -1 meaning
 * not loaded.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    char[] board;
    byte animMode;
    byte[] bonusSlots;
    byte state;
    byte dir;
    byte counter;
    byte[] actionKeys;
    byte animFrame2;
    public int offsetX;
    public int blockStride;
    byte[] contactSprites;
    byte[] dropIndices;
    StringBuffer topText = null;
    int[][] glyphWidths;
    public static int maxLineWidth;
    byte bonusCount2;
    public static Font font;
    byte[] bankSlots;
    int clipHeight;
    int clipWidth;
    int clipLeft;
    int clipTop;
    Image[] sprites;
    short[][] bodyFrames;
    short[][] headFrames;
    short[][] palette;
    short[][] tiles;
    int bankCursor;
    short[][] animCtrl;
    short[][] contact;
    StringBuffer[][] texts;
    byte[] stageFlags;
    int phase2;
    public static StringBuffer[] menuItems;
    byte idleFlag2;
    byte cursor;
    byte flip;
    int bestScore;
    int pressedKeys;
    int hint;
    int jumpVelY;
    int delayTicks;
    byte cooldown;
    int airTime;
    int[] fileIndex;
    int cursorPos;
    int animFrame;
    int dirty;
    int[] itemShifts;
    Image[] itemImages;
    int baseY;
    int[] itemPositions;
    int[] itemWidths;
    int scrollOffset;
    int bonusCount;
    byte layoutMode;
    byte inputActive;
    int tickCount;
    int spawnTimer;
    DirectGraphics directGraphics;
    public byte[] collisionMap;
    public byte[] bgCache;
    public int mapOffsetY;
    public byte[] tileMap;
    int pendingSpawns;
    int blockY;
    int blockX;
    int menuColor;
    int menuLeft;

    // Draws text wrapped at maxWidth; '|' breaks a line and "&n" inserts menuItems[n - 1].
    // Flag 1 draws an outline first, flag 2 centres the whole block vertically on y.
    private static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int anchor, int face, int style,
            int size, int lineHeight, int maxWidth, int color, int flags, int outlineColor) {
        String s = text.toString();
        font = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(font);
        }
        int pos = 0;
        StringBuffer line = new StringBuffer();
        maxLineWidth = 0;
        int startY = y;
        // With flag 2 the first pass only measures: nothing is drawn, and y counts the total
        // height from 0.
        if ((flags & 2) != 0) {
            y = 0;
        }
        int amp;
        // Each pass re-scans from the start, so a substituted menu item that itself contains '&'
        // is expanded again. The digits after '&' must form a number of 1 or more, since index
        // number - 1 is used.
        while ((amp = s.indexOf('&')) != -1) {
            int number = 0;
            int start = amp;
            char ch;
            for (++amp; amp < s.length() && (ch = s.charAt(amp)) >= '0' && ch <= '9'; ++amp) {
                number = number * 10 + (ch - '0');
            }
            s = s.substring(0, start) + menuItems[number - 1].toString() + s.substring(amp);
        }
        int length = s.length();
        while (pos < length) {
            char ch = s.charAt(pos++);
            // A line is flushed on '|', when adding this character would exceed maxWidth, or at
            // the last character. On overflow the character that did not fit starts the next line.
            if (ch == '|' || font.stringWidth(line.toString() + ch) > maxWidth || pos >= length) {
                if (pos == length) {
                    line.append(ch);
                }
                if ((flags & 2) == 0) {
                    if (g != null) {
                        int shift = 0;
                        if ((anchor & 1) != 0) {
                            shift = line.length() * 0 >> 1;
                        }
                        if ((flags & 1) != 0) {
                            g.setColor(outlineColor);
                            drawTextOutline(line.toString(), g, x - shift, y, anchor);
                        }
                        g.setColor(color);
                        g.drawString(line.toString(), x - shift, y, anchor);
                    }
                    int width = font.stringWidth(line.toString()) + line.length() * 0;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
                line.setLength(0);
                y += lineHeight;
            }
            if (ch != '|') {
                line.append(ch);
            }
        }
        if ((flags & 2) != 0) {
            // Second pass starts half the measured height above the requested y, so the block is
            // centred on it. For example, 3 lines of 11 px give startY - 16.
            return drawWrappedText(text, g, x, startY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth,
                    color, flags & ~2, outlineColor);
        }
        // Returns the y just below the last line, so callers can stack further text under it.
        return y;
    }

    private static void closeStream(InputStream s) {
        try { s.close(); } catch (Exception e) {}
    }

    private InputStream openResource(String name) {
        return this.getClass().getResourceAsStream(name);
    }

    private static byte readByte(InputStream s) {
        try { return (byte) s.read(); }
        catch (Exception e) { return -1; }
    }

    private static void readBytes(InputStream s, byte[] buf, int off, int len) {
        try {
            for (int i = 0; i < len; i++)
                buf[off++] = readByte(s);
        } catch (Exception e) {}
    }

    /**
     * Little-endian: low byte first. At end of stream both reads give -1, and the result is -1.
     */
    private static short readShort(InputStream s) {
        short val = 0;
        try {
            val = (short) s.read();
            val |= (short) (s.read() << 8);
        } catch (Exception e) {}
        return val;
    }

    private static int skipBytes(InputStream s, int n2) {
        try { return (int) s.skip(n2); }
        catch (Exception e) { return -1; }
    }

    // key: bank number in the high 16 bits, entry index in the low 16 bits
    private int getTileValueA(int key) {
        int bank = key >> 16;
        int idx = key & 0xFFFF;
        int slot = this.bankSlots[bank];
        if (slot < 0)
            slot = this.loadTileBank(bank, 0);
        return this.palette[slot][idx] & 0x7FFF;
    }

    private int getTileValueB(int key) {
        int bank = key >> 16;
        int idx = key & 0xFFFF;
        int slot = this.bankSlots[bank];
        if (slot < 0)
            slot = this.loadTileBank(bank, 0);
        return this.tiles[slot][idx] & 0x7FFF;
    }

    private static void drawBar(int x, int y, int barWidth, int barHeight, int percent, int max, int edgeColor, int fillColor, Graphics g) {
        int innerWidth = barWidth - 4;
        g.setColor(16777215);
        g.fillRect(x, y, barWidth, barHeight);
        g.setColor(edgeColor);
        g.drawRect(x, y, barWidth - 1, barHeight - 1);
        // max must not be zero. For example, barWidth 54, percent 30, max 100 gives an inner width
        // of 50 and a fill of 15 px.
        int fill = (int) (innerWidth * percent / max);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fill, barHeight - 4);
    }

    /**
     * Tables are read from D16 once and then cached. Each 16-bit entry keeps its low 10 bits and
     * moves the top 6 bits up by 6. For example, 0x0C05 becomes 0x30005.
     */
    private int[] getWidthTable(int i) {
        if (this.glyphWidths == null) {
            this.glyphWidths = new int[13][];
            InputStream in = null;
            try {
                in = this.getClass().getResourceAsStream("D16");
                in.skip(1636L);
                for (int j = 0; j < 13; ++j) {
                    int n4 = in.read() | in.read() << 8;
                    this.glyphWidths[j] = new int[n4];
                    for (int k = 0; k < n4; ++k) {
                        int n = in.read() | in.read() << 8;
                        this.glyphWidths[j][k] = (n & 64512) << 6 | (n & 1023);
                    }
                }
                in.close();
            } catch (IOException ex) {
            }
        }
        return this.glyphWidths[i];
    }

    private int initMenu() {
        this.loadStringBank(-2, (byte) 0);
        return 5;
    }

    /**
     * Loads bank n into slot n2, evicting whatever bank was bound to that slot. The old arrays and
     * image are dropped and collected before the new ones are allocated, which keeps peak memory
     * lower.
     */
    private int loadTileBank(final int n, final int n2) {
        for (int i = 0; i < bankCount(); ++i) {
            if (this.bankSlots[i] == n2) {
                this.bankSlots[i] = -1;
            }
        }
        this.sprites[n2] = null;
        final short[][] animCtrl = this.animCtrl;
        final short[][] contact = this.contact;
        final short[][] tiles = this.tiles;
        final short[][] palette = this.palette;
        final short[][] bodyFrames = this.bodyFrames;
        final short[][] headFrames = this.headFrames;
        bodyFrames[n2] = (headFrames[n2] = null);
        palette[n2] = (tiles[n2] = (contact[n2] = null));
        animCtrl[n2] = null;
        System.gc();
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream("D0");
            // D0 header: one 16-bit little-endian entry count per bank. Summing the counts of
            // banks before n gives this bank's first entry.
            in.skip(656L);
            int n3 = 0;
            for (int j = 0; j < n; ++j) {
                n3 += (in.read() | in.read() << 8);
            }
            final int n4 = in.read() | in.read() << 8;
            // Skip the counts of the remaining banks to reach the entry data.
            for (int k = 0; k < (bankCount() - n - 1) * 2; ++k) {
                in.read();
            }
            // Each entry is six 16-bit fields, 12 bytes, read in the order below.
            in.skip(n3 * 12);
            animCtrl[n2] = new short[n4];
            contact[n2] = new short[n4];
            tiles[n2] = new short[n4];
            palette[n2] = new short[n4];
            bodyFrames[n2] = new short[n4];
            headFrames[n2] = new short[n4];
            for (int l = 0; l < n4; ++l) {
                this.animCtrl[n2][l] = (short) in.read();
                short[] array = this.animCtrl[n2];
                int n5 = l;
                array[n5] |= (short) (in.read() << 8);
                this.contact[n2][l] = (short) in.read();
                short[] array2 = this.contact[n2];
                int n6 = l;
                array2[n6] |= (short) (in.read() << 8);
                this.tiles[n2][l] = (short) in.read();
                short[] array3 = this.tiles[n2];
                int n7 = l;
                array3[n7] |= (short) (in.read() << 8);
                this.palette[n2][l] = (short) in.read();
                short[] array4 = this.palette[n2];
                int n8 = l;
                array4[n8] |= (short) (in.read() << 8);
                this.bodyFrames[n2][l] = (short) in.read();
                short[] array5 = this.bodyFrames[n2];
                int n9 = l;
                array5[n9] |= (short) (in.read() << 8);
                this.headFrames[n2][l] = (short) in.read();
                short[] array6 = this.headFrames[n2];
                int n10 = l;
                array6[n10] |= (short) (in.read() << 8);
            }
            in.close();
            this.sprites[n2] = Image.createImage("/Z/BS" + n + ".png");
        } catch (IOException ex) {
        }
        // The binding is recorded even if reading failed, leaving the slot with whatever arrays
        // were allocated.
        this.bankSlots[n] = (byte) n2;
        return n2;
    }

    private int findTileBank(final int n) {
        // Only slots 1 and above count as a hit. A bank in slot 0 is reloaded, because slot 0 is
        // the fallback that other lookups overwrite.
        if (this.bankSlots[n] > 0) {
            return this.bankSlots[n];
        }
        for (int i = 1; i < bankCount(); ++i) {
            if (this.sprites[i] == null) {
                return this.loadTileBank(n, i);
            }
        }
        return this.loadTileBank(n, 0);
    }

    // Bank -2 loads the default set of 5 strings at offset 499.
    private int loadStringBank(final int n, final int n2) {
        if (this.texts == null) {
            this.texts = new StringBuffer[stringBankCount()][];
        }
        for (int i = 0; i < stringBankCount(); ++i) {
            if (this.stageFlags[i] == n2) {
                this.stageFlags[i] = -1;
            }
        }
        if (this.texts[n2] != null) {
            for (int j = 0; j < this.texts[n2].length; ++j) {
                this.texts[n2][j] = null;
            }
            this.texts[n2] = null;
            System.gc();
        }
        try {
            InputStream in = null;
            DataInputStream dataInputStream = null;
            int n3 = 499;
            int n4 = 5;
            in = this.getClass().getResourceAsStream("D16");
            in.skip(1624L);
            if (n != -2) {
                // D16 header at 1624 has 3 bytes per bank: a string count, then a big-endian
                // 16-bit file offset. Reading through entry n leaves that bank's values.
                for (int k = 0; k <= n; ++k) {
                    n4 = in.read();
                    n3 = (in.read() << 8 | in.read());
                }
            }
            in.close();
            in = this.getClass().getResourceAsStream("D" + Integer.toString(16));
            (dataInputStream = new DataInputStream(in)).skip(n3);
            this.texts[n2] = new StringBuffer[n4];
            for (int l = 0; l < n4; ++l) {
                this.texts[n2][l] = new StringBuffer();
                // Each string is a length byte followed by that many big-endian UTF-16 chars. A
                // zero length gives an empty string.
                for (int n5 = dataInputStream.read(); n5 > 0; --n5) {
                    this.texts[n2][l].append(dataInputStream.readChar());
                }
            }
            in.close();
        } catch (IOException ex) {
        }
        // Bank -2 is never recorded in stageFlags, so it is not found by later lookups.
        if (n >= 0) {
            this.stageFlags[n] = (byte) n2;
        }
        return n2;
    }

    private int findStringBank(final int n) {
        if (this.stageFlags[n] > 0) {
            return this.stageFlags[n];
        }
        for (int i = 1; i < 4; ++i) {
            if (this.texts == null || this.texts[i] == null) {
                return this.loadStringBank(n, i);
            }
        }
        return this.loadStringBank(n, 0);
    }

    private static byte[] readRecord(final String s, int n) {
        byte[] record = null;
        // Record store ids start at 1, so slot n maps to record n + 1.
        ++n;
        try {
            final RecordStore open = RecordStore.openRecordStore(s, false);
            final int numRecords = open.getNumRecords();
            if (numRecords < n) {
                open.closeRecordStore();
                return null;
            }
            record = open.getRecord(n);
            if (open != null) {
                open.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            return null;
        }
        return record;
    }

    private static int writeRecord(final String s, int recordId, final int n, final byte[] array) {
        int n2 = -1;
        ++recordId;
        try {
            final RecordStore open = RecordStore.openRecordStore(s, true);
            // pad the store with empty records until recordId exists
            for (int numRecords = open.getNumRecords(); numRecords < recordId; ++numRecords) {
                open.addRecord(null, 0, 0);
            }
            // The record's current size is counted as available, since setRecord replaces it.
            if (open.getSizeAvailable() + open.getRecordSize(recordId) < n) {
                open.closeRecordStore();
                return -1;
            }
            open.setRecord(recordId, array, 0, n);
            n2 = n;
            if (open != null) {
                open.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return -1;
        }
        return n2;
    }

    private void releaseStringBanks() {
        for (int i = 0; i < stringBankCount(); ++i) {
            this.stageFlags[i] = -1;
            if (this.texts[i] != null) {
                for (int j = 0; j < this.texts[i].length; ++j) {
                    this.texts[i][j] = null;
                }
                this.texts[i] = null;
            }
        }
        this.texts = null;
        System.gc();
    }

    private void releaseStringBank(final int n) {
        final byte b = this.stageFlags[n];
        if (b != -1) {
            for (int i = 0; i < this.texts[b].length; ++i) {
                this.texts[b][i] = null;
            }
            this.texts[b] = null;
            this.stageFlags[n] = -1;
        }
        System.gc();
    }

    private static int unsignedByte(byte n) {
        // Parsed as (n + 256) & 0xFF. For example, -1 gives 255.
        return n + 256 & 0xFF;
    }

    private void setViewport(final int n, final int n2, final int n3, final int n4) {
        this.clipLeft = n;
        this.clipTop = n2;
        this.clipWidth = n3;
        this.clipHeight = n4;
    }

    private static int bankCount() {
        return 4;
    }

    /**
     * Reloads one bank per call so the work spreads over frames. Returns true after the last bank.
     */
    private boolean advanceTileBank() {
        if (this.bankSlots[this.bankCursor] >= 0) {
            this.loadTileBank(this.bankCursor, this.bankSlots[this.bankCursor]);
        }
        return ++this.bankCursor == bankCount();
    }

    // stringID: bank number in the high 16 bits, string index in the low 16 bits
    private StringBuffer getString(int stringID) {
        int bank = stringID >> 16;
        int slot = this.stageFlags[bank];
        if (slot < 0) {
            slot = this.loadStringBank(bank, 0);
        }
        return this.texts[slot][stringID & 0xFFFF];
    }

    private static int stringBankCount() {
        return 4;
    }

    private void clearStringBanks() {
        if (this.texts == null) {
            return;
        }
        for (int i = 0; i < stringBankCount(); ++i) {
            if (this.texts[i] != null) {
                for (int j = 0; j < this.texts[i].length; ++j) {
                    this.texts[i][j] = null;
                }
                this.texts[i] = null;
            }
        }
        this.texts = null;
        System.gc();
    }

    /**
     * Reloads one string bank per call. Returns true once every bank has been visited.
     */
    private boolean advanceStringBank() {
        if (this.stageFlags[this.phase2] != -1) {
            this.loadStringBank(this.phase2, this.stageFlags[this.phase2]);
        }
        if (this.phase2 == 0 && this.stageFlags[0] == -2) {
            this.initMenu();
        }
        return ++this.phase2 == stringBankCount();
    }

    private void preloadStringBanks() {
        for (int i = 0; i < stringBankCount(); ++i) {
            if (this.stageFlags[i] != -1) {
                this.loadStringBank(i, this.stageFlags[i]);
            }
        }
        if (this.stageFlags[0] == -2) {
            this.initMenu();
        }
    }

    private void releaseLabelImages() {
        for (int i = 0; i < 15; ++i) {
            this.itemImages[i] = null;
        }
        System.gc();
    }

    // Builds one item per call until all are built (returns 128 meanwhile), then handles input.
    private int updateScrollMenu(Graphics g, int[] array, int n, int n2, int n3, boolean b, boolean b2) {
        if (this.inputActive == 0) {
            if (this.airTime == 0) {
                for (int i = 0; i < 15; ++i) {
                    this.itemImages[i] = null;
                }
                this.animFrame = 0;
            }
            System.gc();
            int n4 = this.baseY;
            if (this.animFrame != 0) {
                // Odd entries of itemPositions/itemWidths hold the vertical values. The next item
                // starts 4 px below the previous one's end.
                n4 = this.itemPositions[1 + (this.animFrame - 1 << 1)] + this.itemWidths[1 + (this.animFrame - 1 << 1)] + 4;
            }
            this.buildMenuItem(array[this.animFrame + n], this.animFrame, n4, n3, 124 - 6);
            if (++this.animFrame != n2) {
                return 128;
            }
            this.inputActive = 1;
            if (b2) {
                int n5 = 0;
                // When all items end above 108, everything shifts down by half the free space to
                // centre the list.
                if (this.itemPositions[1 + (this.animFrame - 1 << 1)] + this.itemWidths[1 + (this.animFrame - 1 << 1)] < 108) {
                    final int n6 = 108 - this.baseY;
                    n5 = n6 - (this.itemPositions[1 + (this.animFrame - 1 << 1)] + this.itemWidths[1 + (this.animFrame - 1 << 1)] - this.itemPositions[1]);
                    for (int j = 0; j < this.animFrame; ++j) {
                        final int[] itemPositions = this.itemPositions;
                        final int n7 = 1 + (j << 1);
                        itemPositions[n7] += n5 >> 1;
                        if (this.dirty == 2 || this.dirty == 3) {
                            final int[] itemShifts = this.itemShifts;
                            final int n8 = 1 + (j << 1);
                            itemShifts[n8] += n5 >> 1;
                        }
                    }
                }
            }
            this.airTime = 0;
            this.cursorPos = this.fileIndex[this.cooldown];
            this.scrollOffset = 0;
            this.bonusCount = 0;
        }
        if (this.layoutMode == 1) {
            if (this.cursorPos != -1) {
                this.bonusCount = 0;
                if (this.itemPositions[(this.cursorPos << 1) + 1] + this.itemWidths[(this.cursorPos << 1) + 1] > 108) {
                    this.bonusCount = 108 - (this.itemPositions[(this.cursorPos << 1) + 1] + this.itemWidths[(this.cursorPos << 1) + 1]);
                }
            }
            if (this.scrollOffset - this.bonusCount != 0) {
                // The scroll eases toward its target, closing half the gap each frame. For
                // example, a gap of 20 moves by 10, then 5, then 2.
                this.scrollOffset -= this.scrollOffset - this.bonusCount >> 1;
            }
        }
        for (int k = 0; k < this.animFrame; ++k) {
            this.drawItem(k, false, b);
        }
        if (this.cursorPos != -1) {
            if ((this.pressedKeys & 0x80) != 0x0) {
                return -1;
            }
            if ((this.pressedKeys & 0x8) != 0x0) {
                ++this.cursorPos;
            } else if ((this.pressedKeys & 0x4) != 0x0) {
                --this.cursorPos;
            } else if ((this.pressedKeys & 0x10) != 0x0) {
                return this.cursorPos;
            }
            // Cursor wraps at both ends.
            if (this.cursorPos < 0) {
                this.cursorPos = n2 - 1;
            } else if (this.cursorPos == n2) {
                this.cursorPos = 0;
            }
            return this.cursorPos | 0x80;
        }
        // With no cursor, pressed keys scroll 8 px and keys held in bestScore scroll 2 px. Any
        // other key leaves.
        if ((this.pressedKeys & 0x4) != 0x0) {
            this.bonusCount += 8;
        } else if ((this.pressedKeys & 0x8) != 0x0) {
            this.bonusCount -= 8;
        } else if ((this.bestScore & 0x4) != 0x0) {
            this.bonusCount += 2;
        } else if ((this.bestScore & 0x8) != 0x0) {
            this.bonusCount -= 2;
        } else if (this.pressedKeys != 0) {
            return -1;
        }
        // Scrolling applies only when the first item is taller than the visible area. The offset
        // stays at or below 0, and the item's bottom is kept from rising past the limit.
        if (this.itemWidths[1] > 124 - 11 - this.baseY) {
            if (this.bonusCount + this.itemPositions[1] + this.itemWidths[1] + 5 < 124 - 11) {
                this.bonusCount = 108 - this.itemPositions[1] - this.itemWidths[1];
            }
            if (this.bonusCount > 0) {
                this.bonusCount = 0;
            }
        } else {
            this.bonusCount = 0;
        }
        return 0;
    }

    private int drawMenu(Graphics g, int[] array) {
        final int length = array.length;
        // The box is centred on y 64, with 15 px per row plus 4 px padding. For example, 3 items
        // give a height of 49 and a top of 40.
        final int n = 64 - (length * 15 + 4) / 2;
        final int[] array2 = new int[length];
        int n2 = 0;
        if (this.airTime == 0) {
            font = Font.getFont(0, 0, 8);
            if (g != null) {
                g.setFont(font);
            }
        }
        for (int i = 0; i < length; ++i) {
            array2[i] = n + 4 + i * 15;
            if (font.stringWidth(this.getString(array[i]).toString()) > n2) {
                n2 = font.stringWidth(this.getString(array[i]).toString()) + (0 * this.getString(array[i]).length() >> 0);
            }
        }
        // Width is the widest label plus 14 px on each side, centred on x 64.
        final int n3 = n2 + 14 + 14;
        final int n4 = length * 15 + 4;
        if (this.airTime == 0) {
            this.menuLeft = 64 - (n3 >> 1) - 1;
            g.setColor(0);
            g.drawRect(64 - (n3 >> 1) - 1, n - 1, n3 + 1, n4 + 1);
        }
        g.setColor(this.menuColor);
        // The first frame paints the whole box. Later frames repaint only the 14 px cursor column,
        // and only when there is more than one item.
        if (this.airTime == 0) {
            g.fillRect(64 - (n3 >> 1), n, n3, n4);
        } else if (length > 1) {
            g.fillRect(this.menuLeft + 1, n, 14, n4);
        }
        for (int j = 0; j < length; ++j) {
            if (j == this.cursorPos && length > 1) {
                this.drawSprite(this.menuLeft + 1, array2[j] + 5 - 6, 65549, g, this.directGraphics);
            }
            if (this.airTime == 0) {
                drawWrappedText(this.getString(array[j]), g, 64, array2[j], 17, 0, 0, 8, 11, 128, 16777215, 0, 0);
            }
        }
        if (this.cursorPos != -1) {
            if ((this.pressedKeys & 0x80) != 0x0) {
                return -1;
            }
            if ((this.pressedKeys & 0x8) != 0x0) {
                ++this.cursorPos;
            } else if ((this.pressedKeys & 0x4) != 0x0) {
                --this.cursorPos;
            } else if ((this.pressedKeys & 0x10) != 0x0) {
                return this.cursorPos;
            }
            if (this.cursorPos < 0) {
                this.cursorPos = length - 1;
            } else if (this.cursorPos == length) {
                this.cursorPos = 0;
            }
        }
        // Returns 128 while no choice is made, including after cursor moves.
        return 128;
    }

    // Looks up the 4-bit tile attribute at pixel (n, n2) and stores the tile's pixel origin in blockX/blockY.
    private byte lookupTile(final int n, final int n2) {
        // Pixel coordinates split into 8 px cells, grouped 4x4 into 32 px blocks. For n = 45: cell
        // 5, sub-cell 1, block 1.
        this.delayTicks = n >> 3;
        this.jumpVelY = n2 >> 3;
        this.spawnTimer = (this.delayTicks & 0x3);
        this.tickCount = (this.jumpVelY & 0x3);
        this.delayTicks >>= 2;
        this.jumpVelY >>= 2;
        // mapOffsetY is used as the row width of tileMap, in blocks.
        this.hint = this.delayTicks + this.jumpVelY * this.mapOffsetY;
        // Each block id owns 16 consecutive collisionMap entries, one per sub-cell, indexed column
        // + row * 4.
        pendingSpawns = this.tileMap[this.hint] << 4;
        pendingSpawns += (this.spawnTimer + (this.tickCount << 2));
        pendingSpawns = this.collisionMap[pendingSpawns];
        pendingSpawns = (this.bgCache[pendingSpawns] & 0xF);
        // "<< 3 + 2" is "<< 5", because + binds tighter than <<. So this is block * 32 + sub-cell
        // * 8, the cell's pixel origin. blockX is built from the n2 (y) coordinate and blockY from
        // n (x); for n = 45, blockY is 40.
        this.blockX = (this.jumpVelY << 3 + 2) + (this.tickCount << 3);
        this.blockY = (this.delayTicks << 3 + 2) + (this.spawnTimer << 3);
        return (byte)pendingSpawns;
    }
}
