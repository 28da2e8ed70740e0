/*
 * Runs a two-character side-scrolling game on a 128x128 full-screen canvas. run() repaints and
 * then waits out the rest of each frameTime slot. Each paint() applies one buffered key event from
 * the rings that keyPressed and keyReleased fill, then acts on the screen number: logos and asset
 * loading, scrolling menus, save slots, name entry, staged level loading, play, pause and banners.
 * A play frame gathers nearby objects and moves player one from the keys and player two on its
 * own. It then resolves tile hits through lookupTile and object hits through resolveHit,
 * resolveSideHit and handleContact, and draws the ring-buffered map, objects, players and HUD.
 * Level objects are 8-byte records in objectData with positions in objectX and objectY, many int
 * and byte fields are scratch shared by several methods, and loadGameData must run before the
 * first paint.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Three characters of the current slot's name. loadSlotName fills it from record bytes 4 to 6,
     * or with character code 65 three times, and saveSlot writes it back.
     */
    char[] nameChars;

    /**
     * Set by hideNotify; the next play frame sees it and opens the pause screen 8 instead of
     * running the game.
     */
    boolean paused;

    /**
     * Entry in backgroundObjects that gave the floor hit during checkSpriteContacts; the side-hit
     * pass skips that entry.
     */
    byte floorHitIndex;

    /**
     * Two object indexes bumped by player one, -1 when free; updateObjects changes each one's
     * state two updates after handleContact queues it.
     */
    byte[] bonusSlots;

    /**
     * Object index of the chain that updateObjects walks one object per update, or -1 when no
     * chain runs; startChain sets it.
     */
    byte chainIndex;

    /**
     * Combined post count (0, 2, 4, 6 or 8) that selects start records by their byte 6; initLevel
     * also borrows it as an index while sorting posts.
     */
    byte checkpoint;

    /**
     * Posts passed by player one; the level ends when this and player2Posts are both 5.
     */
    byte player1Posts;

    /**
     * Posts passed by player two, counted through passPosts with event type 0.
     */
    byte player2Posts;

    /**
     * Per-update contact results: [0] tile under player one, [3] and [4] tiles to its left and
     * right, [6] and [7] object floor and side codes, [8] tile under player two and [10] its
     * object code. A 16 in [0] or a 17 in [8] costs a life.
     */
    byte[] contacts;

    /**
     * Number of valid entries at the front of backgroundObjects.
     */
    byte backgroundCount;

    /**
     * Number of valid entries at the front of foregroundObjects.
     */
    byte foregroundCount;

    byte menuState;

    byte menuSelection;

    /**
     * Pose of player one: 0 and 1 walk facing left and right, 2 and 3 are the matching airborne
     * poses, 5 spins and 6 is dying. drawPlayer1 adds player1Frame to a sprite base chosen by this
     * value.
     */
    byte player1State;

    byte stage;

    byte playerDir;

    /**
     * Frame offset added to player two's sprite base; 3 is used as a fixed pose while a mover
     * carries it or while it falls.
     */
    byte player2Frame;

    /**
     * Current level, 1 to 6; picks the level files and gives bitIndex as level - 1.
     */
    byte level;

    /**
     * Top edge of the 128-pixel view, in level pixels.
     */
    public int viewY;

    /**
     * Level width in pixels, 32 per block column.
     */
    public int levelWidth;

    /**
     * Indexes of objects with flag bit 2 set, the ones player two collides with.
     */
    byte[] foregroundObjects;

    /**
     * Indexes of objects with flag bit 2 clear, the ones player one collides with.
     */
    byte[] backgroundObjects;

    /**
     * Top text stored by setMessages.
     */
    StringBuffer textBuffer = null;

    /**
     * Three object indexes whose state updateObjects steps, -1 when empty. Slot 0 continues to
     * lower indexes, slot 1 to higher ones and slot 2 to the object just above.
     */
    byte[] animatedObjects;

    /**
     * Thirteen lists of packed string keys, read once from resource D16 by getMenuList.
     */
    int[][] menuLists;

    /**
     * Width in pixels of the widest line from the last drawWrappedText pass that measured lines.
     */
    public static int maxLineWidth;

    /**
     * Direction of the last up-diagonal input: 1 with left, 3 with right. It becomes 0 four
     * updates after up is released in the air, and on landing.
     */
    byte jumpDirection;

    /**
     * Slot whose record loadSlot read last, or -1 so that the next call reads again.
     */
    int summarySlot;

    /**
     * Slot names read during this visit to the slot screen; loadSlotName stops at 3.
     */
    int namesRead;

    /**
     * loadOptions reads the options record only while this is not 1.
     */
    int assetsLoaded;

    /**
     * Font last chosen by drawWrappedText or drawMenu; drawMenu measures its labels with it.
     */
    public static Font font;

    /**
     * For each string bank, the dialogLines slot holding it, or -1 when the bank is not loaded.
     */
    byte[] stringBankSlots;

    /**
     * Viewport that drawSprite clips sprites to, set by setViewport to the 128x128 screen.
     */
    int clipHeight;

    int clipWidth;

    int clipTop;

    int clipLeft;

    /**
     * Sprite sheet image bound to each of the bankCount() slots.
     */
    Image[] sprites;

    /**
     * Per slot and entry, the x of the tile inside its sheet image.
     */
    short[][] tileSheetX;

    /**
     * Per slot and entry, the y of the tile inside its sheet image.
     */
    short[][] tileSheetY;

    /**
     * Per slot and entry, the tile width; bit 15 asks drawSprite for a horizontally flipped draw.
     */
    short[][] tileWidths;

    /**
     * Per slot and entry, the x distance subtracted from the draw position so the tile's anchor
     * lands on the given point.
     */
    short[][] tileAnchorX;

    /**
     * Next tile bank that advanceTileBank reloads, one bank per call.
     */
    int tileBankCursor;

    /**
     * Per slot and entry, the y distance subtracted from the draw position.
     */
    short[][] tileAnchorY;

    /**
     * Per slot and entry, the tile height; bit 15 is masked off when read.
     */
    short[][] tileHeights;

    /**
     * Strings of each loaded bank, indexed by slot and then string number.
     */
    StringBuffer[][] dialogLines;

    /**
     * For each tile bank, the slot holding its sheet and tables, or -1.
     */
    byte[] tileBankSlots;

    /**
     * Next string bank that advanceStringBank reloads; showNotify and screen 1 restart it at 0.
     */
    int stringBankCursor;

    /**
     * Texts that drawWrappedText substitutes for &1, &2 and so on; screen 5 fills the first three
     * with slot names.
     */
    public static StringBuffer[] menuItems;

    byte colorMode;

    int scrollPhase;

    char[] board;

    /**
     * Bottom text stored by setMessages.
     */
    StringBuffer inputBuffer = null;

    /**
     * Landing band used by resolveHit, overwritten on every call.
     */
    byte threshold;

    /**
     * Updates spent without support since the fall pose was last cleared, -1 after reset; above 2
     * it sets flagBits bit 16.
     */
    byte airTime;

    int score;

    /**
     * Keys down this frame as a bitmask: 1 left, 2 right, 4 up, 8 down, 16 action, 32 key 0 or
     * star, 128 back or pause.
     */
    int heldKeys;

    /**
     * Ring entry that popKey applies next.
     */
    int eventTail;

    /**
     * Ring entry that the next key event is written to.
     */
    int eventHead;

    /**
     * heldKeys of the previous frame, kept for edge detection.
     */
    int prevKeys;

    /**
     * Bits held according to the key callbacks, before any buffering.
     */
    int keyMask;

    /**
     * Held bits rebuilt by popKey, one buffered event per frame.
     */
    int lastKeyMask;

    /**
     * Sixteen ring entries of pressed bits, one event per entry.
     */
    int[] pressHistory;

    /**
     * Sixteen ring entries of released bits, sharing eventHead with pressHistory.
     */
    int[] releaseHistory;

    /**
     * Bits newly down this frame: set in heldKeys and clear in prevKeys.
     */
    int pressedKeys;

    /**
     * Raw code of the last pressed key, read by handleTextInput.
     */
    int lastKey;

    /**
     * Index into blockMap from the last lookupTile call.
     */
    int blockIndex;

    int cellY;

    int cellX;

    /**
     * Number of the screen paint draws; a change resets screenTime, menuReady and slideMode at the
     * end of the frame.
     */
    byte screen;

    /**
     * Frames since the current screen started. Setting it to -1 makes the next frame count as
     * frame 0 again, which rebuilds a menu.
     */
    int screenTime;

    /**
     * Cursor position remembered for each screen and restored when its menu is rebuilt; -1 gives a
     * page without a cursor.
     */
    int[] screenCursors;

    /**
     * Selected menu row, or -1 on a page without a cursor.
     */
    int cursorPos;

    /**
     * Nine packed RGB colours set in loadGameData for backgrounds, bars and menus.
     */
    int[] palette;

    /**
     * Menu items built so far; updateScrollMenu builds one per frame.
     */
    int builtItems;

    /**
     * Where each menu item was last drawn, x and y interleaved.
     */
    int[] positions;

    /**
     * Side the menu items slide in from: 0 top, 1 bottom, 2 left, 3 right.
     */
    int slideFrom;

    /**
     * Start of each item's slide, x and y interleaved.
     */
    int[] itemShifts;

    /**
     * Rendered image of each menu item, at most 15.
     */
    Image[] itemImages;

    /**
     * Y of the first menu item.
     */
    int baseY;

    /**
     * Resting x and y of each menu item, interleaved.
     */
    int[] itemPositions;

    /**
     * Width and height of each menu item image, interleaved.
     */
    int[] itemSizes;

    /**
     * Value kept in byte 6 of the options record.
     */
    byte choice;

    int menuCount;

    byte introStep;

    /**
     * Updates in the air since up was released; at 4 jumpDirection is cleared.
     */
    byte jumpKeyUpTime;

    /**
     * Vertical offset added to every menu item when drawn; it eases toward scrollTarget.
     */
    int scrollOffset;

    /**
     * Offset that scrollOffset moves toward, kept at or below 0.
     */
    int scrollTarget;

    /**
     * 0 while items slide in, 1 once settled and scrolling is allowed, 2 slides them back toward
     * their start.
     */
    byte slideMode;

    int animTicks;

    /**
     * Character position being edited in editText.
     */
    int editCursor;

    /**
     * screenTime at which the current multi-tap key started, used to time the cursor advance.
     */
    int tapTime;

    /**
     * Digit key of the current multi-tap, 0 when none.
     */
    int tapKey;

    /**
     * Text being edited on the name entry screen.
     */
    StringBuffer editText;

    int messageTimer;

    /**
     * 1 once every menu item is built and the positions are final.
     */
    byte menuReady;

    int subY;

    int subX;

    /**
     * Two type 27 object indexes that updateMovers advances, -1 when free; initLevel uses entry 0
     * as a counter first.
     */
    byte[] moverSlots;

    /**
     * Pixels per update for movers and for player two's automatic walk.
     */
    int moveStep;

    /**
     * Updates player two has fallen, -1 on ground; above 2 it sets player2Flags bit 16.
     */
    byte fallCount;

    /**
     * Consecutive presses of the same key; handleTextInput uses it to cycle through a key's
     * letters.
     */
    int tapCount;

    /**
     * 1 while player two stands on a type 28 switch, which stops drawObjects from releasing it.
     */
    byte player2OnSwitch;

    byte blinkTimer;

    /**
     * DirectGraphics for the Graphics of the current paint, used for pixel blits and flipped
     * sprites.
     */
    DirectGraphics directGraphics;

    /**
     * Ten hit boxes of four bytes each: x offset, y offset, width, height. Byte 6 of an object
     * record picks its box.
     */
    byte[] hitBoxes;

    // Object records, 8 bytes per object
    byte[] objectData;

    /**
     * X of each object in level pixels.
     */
    short[] objectX;

    /**
     * Y of each object in level pixels; byte 5 of the record adds an offset.
     */
    short[] objectY;

    /**
     * Screen whose string banks are loaded; setScreen compares against it.
     */
    byte currentScreen;

    int lastCursor;

    /**
     * Owning MIDlet, whose state ends the run loop.
     */
    private GameMidlet midlet;

    /**
     * Decoded 8x8 pixels of the tile that blitTile decoded last.
     */
    public short[] tilePixels;

    /**
     * Tile number whose pixels tilePixels holds.
     */
    public int cachedTile;

    /**
     * Block number for each 32x32 block of the level, row by row.
     */
    public byte[] blockMap;

    /**
     * 136x136 ring buffer of map pixels, indexed by level pixel modulo the buffer size.
     */
    public short[] mapBuffer;

    /**
     * Level height in blocks.
     */
    public int blocksHigh;

    /**
     * Level width in blocks, the row stride of blockMap.
     */
    public int blocksWide;

    /**
     * Number of entries in blockMap.
     */
    public int blockCount;

    /**
     * Ring buffer height in pixels, 136.
     */
    public int bufferHeight;

    /**
     * Ring buffer width in pixels, 136.
     */
    public int bufferWidth;

    /**
     * Next stage of advanceLoad: 100 starts a load, then 20, 40, 60 and 80 follow.
     */
    int loadStage;

    /**
     * Tile numbers of each block, 16 per block, row by row within the block.
     */
    public byte[] blockTiles;

    /**
     * 256 map colours in 16 rows of 16, as 4-4-4 shorts.
     */
    public short[] mapColors;

    /**
     * Ring buffer width in tiles, 17.
     */
    public int bufferCols;

    /**
     * Ring buffer height in tiles, 17.
     */
    public int bufferRows;

    /**
     * Tile pixels at 4 bits each, 32 bytes per tile.
     */
    public byte[] tileData;

    /**
     * Per tile: the low nibble is the collision kind that lookupTile returns, the high nibble the
     * colour row.
     */
    public byte[] tileAttributes;

    /**
     * Distance between pixel rows in mapBuffer.
     */
    public int pixelRowStride;

    /**
     * Distance between tile rows in mapBuffer, eight pixel rows.
     */
    public int tileRowStride;

    /**
     * Level height in pixels.
     */
    public int levelHeight;

    /**
     * Left edge of the view in level pixels.
     */
    public int viewX;

    /**
     * Level to start from, kept in the slot; 0 starts the first.
     */
    byte savedLevel;

    /**
     * Lives stored in the slot; initLevel copies them into lives.
     */
    byte savedLives;

    /**
     * Coins stored in the slot; initLevel copies them into coins.
     */
    byte savedCoins;

    Random random;

    /**
     * Raw sound data per sound index, loaded by group.
     */
    byte[][] soundData;

    /**
     * Loop counter of resetKeys, left at 16 there or set to -1 by showNotify and hideNotify.
     */
    int lastEvent;

    /**
     * Loop count of the last playSound, reused when play resumes.
     */
    int soundLoops;

    /**
     * Sound index last passed to Sound.init, -1 when none.
     */
    int currentSound;

    /**
     * Bit 4 is set once the string banks have been reloaded after start-up or showNotify.
     */
    int flags;

    /**
     * Start time of the current frame in ms.
     */
    public long frameStart;

    /**
     * Milliseconds the current frame took, including the wait.
     */
    public long frameElapsed;

    /**
     * [0] and [1] hold player one's x and foot y, [2] and [3] player two's, [4] and [5] their
     * minimap offsets.
     */
    int[] playerPos;

    /**
     * Sound player created by initSound.
     */
    Sound sound;

    /**
     * Sounds of the current group loaded by loadSoundStep so far.
     */
    int soundsLoaded;

    /**
     * 0 for silence or 1 for full gain; saved in the options record.
     */
    int soundVolume;

    /**
     * Up to six type 25 objects sorted by x, three shorts each: object index, x, and a third entry
     * of 1 that makes passPost jump the count to 5.
     */
    short[] posts;

    /**
     * The same entries in level order, consumed while sorting.
     */
    short[] unsortedPosts;

    /**
     * Second score value.
     */
    int score2;

    /**
     * Step counter per animatedObjects slot, -1 when idle.
     */
    byte[] animationTimers;

    /**
     * Update counter per bonusSlots slot, -1 when idle.
     */
    byte[] bonusTimers;

    /**
     * Time in ms at which the running vibration is stopped.
     */
    long vibraUntil;

    int animOffset;

    /**
     * Vertical speed of player one in pixels per update, negative upward, at most 4 downward.
     */
    int speedY;

    /**
     * Scratch x of an object; resolveHit leaves the hit box's left edge here for pushBeside.
     */
    int objX;

    /**
     * Scratch shared by several methods: an object offset, a distance or a mover range.
     */
    int deltaX;

    /**
     * Scratch object index or x.
     */
    int lastActiveSprite;

    /**
     * Point the camera pans toward each frame, set by drawHud and handleContact.
     */
    int focusX;

    int objY;

    int focusY;

    int workY;

    int workDelta;

    /**
     * Map records of 8 bytes each: x and y, byte 4 added to the start y, byte 6 the type, byte 7
     * the message id.
     */
    byte[] levelRecords;

    /**
     * Player one flags: 1 airborne, 2 spinning, 4 second jump used, 8 facing left, 16 falling
     * pose, 32 start countdown over.
     */
    byte flagBits;

    /**
     * Items collected, kept in the slot.
     */
    byte itemCount;

    /**
     * 1 when the slot record was missing, so choosing the slot asks for a name.
     */
    byte slotEmpty;

    /**
     * Value kept in byte 4 of the options record.
     */
    int hitCount;

    byte introMode;

    /**
     * 1 while a vibration started by paint is running.
     */
    int vibraOn;

    /**
     * 1 when player one touched ground this update.
     */
    byte onGround;

    byte noHitTimer;

    /**
     * Highest sound index that playSound accepts.
     */
    int soundLimit;

    /**
     * 1 while player two is alive and updated.
     */
    byte player2Active;

    /**
     * Bit 16 marks player two falling, which pauses its walk animation.
     */
    byte player2Flags;

    /**
     * Frame counter of the start countdown in drawHud; it is also held at 1 while a dying player
     * rises, which keeps focusY.
     */
    int countdown;

    /**
     * Graphics of the current paint.
     */
    Graphics graphics;

    int lastTickX;

    int lastTickY;

    byte bonusMode;

    /**
     * Updates since a spin started; the spin ends at 2.
     */
    byte spinTimer;

    int flashTimer;

    byte collisionMax;

    /**
     * Fill colour of menu items and banners.
     */
    int menuColor;

    int bounceY;

    /**
     * Save slot chosen on the slot screen.
     */
    int currentSlot;

    byte bounceTimer2;

    byte dieCounter;

    /**
     * Top pixel of the tile found by the last lookupTile.
     */
    int tileTop;

    /**
     * Jump phase: 0 grounded, 1 first jump with up held, 2 up released, 3 second jump.
     */
    byte jumpStage;

    /**
     * Left pixel of the tile found by the last lookupTile.
     */
    int tileLeft;

    int enemyCount;

    byte popupState;

    /**
     * Loop index shared by many methods, so its value does not survive calls to them.
     */
    byte loopIndex;

    /**
     * Loop index of pressSwitch and passPosts.
     */
    byte slotIndex;

    int introTimer;

    int spawnX;

    int spawnY;

    /**
     * Lives left, capped at 9 by drawHud.
     */
    byte lives;

    /**
     * Number of objects in the loaded level.
     */
    short objectCount;

    /**
     * Coins; every 50 become a life.
     */
    byte coins;

    /**
     * Number of map records.
     */
    short levelRecordCount;

    /**
     * Number of sound groups in the SB table.
     */
    byte groupCount;

    /**
     * Sound group table from SB: two bytes per group give an offset, and at that offset a count
     * byte is followed by that many sound indexes.
     */
    byte[] soundGroups;

    /**
     * Loaded sound group, -1 when none.
     */
    byte soundGroup;

    /**
     * Per sound, a skip offset into S0 and a length.
     */
    short[] resOffsets;

    /**
     * Zero-terminated label strings read from SB.
     */
    StringBuffer[] labelTexts;

    /**
     * Number of sounds listed in SB.
     */
    byte soundCount;

    /**
     * One byte per sound read from SB.
     */
    byte[] levelFlags;

    /**
     * Target frame length in ms.
     */
    public long frameTime;

    /**
     * 0 while player two is alive, 1 while it is dying.
     */
    byte player2State;

    /**
     * 1 while player one stands on a type 28 switch.
     */
    byte player1OnSwitch;

    /**
     * How far probeY lies below the hit box top, set by resolveHit.
     */
    byte depth;

    /**
     * Frame offset added to player one's sprite base.
     */
    byte player1Frame;

    /**
     * Message shown by screen 18: a map record id, or 1 for game over.
     */
    byte message;

    /**
     * One bit per level, set when that level's type 33 item is taken.
     */
    byte itemFlags;

    /**
     * Bit of itemFlags that belongs to the current level.
     */
    byte bitIndex;

    /**
     * Sprite key of the arrow drawn left of the selected item.
     */
    int leftArrowSprite;

    /**
     * Sprite key of the arrow drawn right of the selected item.
     */
    int rightArrowSprite;

    /**
     * Left edge of the pause box, kept from its first frame.
     */
    int menuLeft;

    /**
     * Byte offset in objectData of the object resolveHit is testing.
     */
    int objectOffset;

    /**
     * Scratch of lookupTile.
     */
    int attribute;

    /**
     * Sets start values only; arrays, assets and options are created later by loadGameData.
     */
    GameCanvas(GameMidlet midlet) {
        scrollPhase = 0;
        lastTickX = 0;
        lastTickY = 0;
        soundVolume = 1;
        flags = 0;
        lastEvent = 0;
        soundLoops = 1;
        soundsLoaded = 0;
        animOffset = 0;
        loadStage = 100;
        frameTime = 80;
        moveStep = 1;
        // Ten hit boxes of x offset, y offset, width and height. Box 2, at indexes 8 to 11, is the
        // 10 by 10 box used for pickups.
        hitBoxes = new byte[]{2, 6, 12, 8, 8, 10, 16, 10, 0, 0, 10, 10, 1, 0, 16, 36, 3, 6, 16, 40, 4, 8, 7, 8, 2, 8, 9, 8,
                6, 7, 13, 6, -5, 13, 12, 10, 8, 7, 14, 10};
        chainIndex = -1;
        airTime = -1;
        fallCount = -1;
        savedLevel = 0;
        savedCoins = 0;
        introTimer = 0;
        spawnX = 64;
        spawnY = 150;
        level = 1;
        tileBankCursor = 0;
        stringBankCursor = 0;
        animTicks = 0;
        introStep = 0;
        int[] codes = {131072, 131073, 131074};
        messageTimer = 0;
        bonusMode = 0;
        bounceTimer2 = 0;
        popupState = 0;
        jumpStage = 0;
        soundLimit = 0;
        hitCount = 0;
        // Screen 1 shows the logos and loads assets before anything else.
        screen = 1;
        currentScreen = 0;
        blinkTimer = 1;
        slideMode = 0;
        menuReady = 0;
        choice = 0;
        screenTime = 0;
        menuCount = 0;
        cursorPos = 1;
        lastCursor = 1;
        baseY = 0;
        builtItems = 0;
        slideFrom = 2;
        vibraOn = 0;
        assetsLoaded = -1;
        summarySlot = -1;
        namesRead = 0;
        paused = false;
        this.midlet = midlet;
    }

    /**
     * Acts on the object that switch i links to through its byte 1. A type 26 target rises 4 px
     * per call by lowering its byte 5 offset while that is above -32. A type 24 target and each
     * type 24 object right after it in index order get state 12. A type 27 target is claimed into
     * a free moverSlots entry with its byte 1 cleared, and bit 16 on the switch stops it being
     * claimed twice.
     */
    private void pressSwitch(int i) {
        if (objectData[objectData[i * 8 + 1] * 8 + 2] == 26) {
            if (objectData[objectData[i * 8 + 1] * 8 + 5] > -32) {
                objectData[objectData[i * 8 + 1] * 8 + 5] -= 4;
                return;
            }
        } else if (objectData[objectData[i * 8 + 1] * 8 + 2] == 24) {
            objectData[objectData[i * 8 + 1] * 8 + 0] = 12;
            lastActiveSprite = objectData[i * 8 + 1];
            if (lastActiveSprite + 1 < objectCount)
                while (lastActiveSprite + 1 < objectCount && objectData[(lastActiveSprite + 1) * 8 + 2] == 24) {
                    objectData[(lastActiveSprite + 1) * 8 + 0] = 12;
                    lastActiveSprite++;
                }
        } else if (objectData[objectData[i * 8 + 1] * 8 + 2] == 27) {
            slotIndex = 0;
            while (slotIndex < 2) {
                if (moverSlots[slotIndex] == -1 && (objectData[i * 8 + 3] & 0x10) == 0) {
                    moverSlots[slotIndex] = objectData[i * 8 + 1];
                    objectData[moverSlots[slotIndex] * 8 + 1] = 0;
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
     * Advances every object held in the two moverSlots slots by one step of moveStep, chosen
     * by the mode in byte 4. While an object moves back, the player position in playerPos[2]/[3]
     * is shifted by the same amount so the player rides along.
     */
    private void updateMovers() {
        for (byte slot = 0; slot < 2; slot++)
            if (moverSlots[slot] != -1) {
                // Mode 1 lifts the object: byte 5 falls to -(byte 7 * 8), so byte 7 = 3 stops at
                // -24, while player two's x advances by the same step.
                if (objectData[moverSlots[slot] * 8 + 4] == 1) {
                    if (objectData[moverSlots[slot] * 8 + 5] > -objectData[moverSlots[slot] * 8 + 7] * 8) {
                        objectData[moverSlots[slot] * 8 + 5] -= moveStep;
                        player2Frame = 3;
                        playerPos[2] += moveStep;
                    } else {
                        moverSlots[slot] = -1;
                    }
                } else if (objectData[moverSlots[slot] * 8 + 4] == 2) {
                    // Mode 2 lowers the object the same distance and likewise advances player
                    // two's x.
                    if (objectData[moverSlots[slot] * 8 + 5] < objectData[moverSlots[slot] * 8 + 7] * 8) {
                        objectData[moverSlots[slot] * 8 + 5] += moveStep;
                        player2Frame = 3;
                        playerPos[2] += moveStep;
                    } else {
                        moverSlots[slot] = -1;
                    }
                } else if (objectData[moverSlots[slot] * 8 + 4] == 3) {
                    // Modes 3 and 4 slide sideways. While byte 1 is 1, which resolveHit sets when
                    // player two stands on it, byte 0 returns toward 0 and carries player two;
                    // otherwise it moves away at twice the step, up to byte 7 * 8 px.
                    if (objectData[moverSlots[slot] * 8 + 1] == 1) {
                        if (objectData[moverSlots[slot] * 8 + 0] <= 0) {
                            objectData[moverSlots[slot] * 8 + 0] += moveStep;
                            player2Frame = 3;
                            playerPos[2] += moveStep;
                        } else {
                            objectData[moverSlots[slot] * 8 + 1] = 0;
                            moverSlots[slot] = -1;
                        }
                    } else if (objectData[moverSlots[slot] * 8 + 0] > -objectData[moverSlots[slot] * 8 + 7] * 8) {
                        objectData[moverSlots[slot] * 8 + 0] -= moveStep << 1;
                    }
                } else if (objectData[moverSlots[slot] * 8 + 4] == 4) {
                    if (objectData[moverSlots[slot] * 8 + 1] == 1) {
                        if (objectData[moverSlots[slot] * 8 + 0] >= 0) {
                            objectData[moverSlots[slot] * 8 + 0] -= moveStep;
                            player2Frame = 3;
                            playerPos[2] -= moveStep;
                        } else {
                            objectData[moverSlots[slot] * 8 + 1] = 0;
                            moverSlots[slot] = -1;
                        }
                    } else if (objectData[moverSlots[slot] * 8 + 0] < objectData[moverSlots[slot] * 8 + 7] * 8) {
                        objectData[moverSlots[slot] * 8 + 0] += moveStep << 1;
                    }
                } else if (objectData[moverSlots[slot] * 8 + 4] == 8) {
                    // Mode 8 splits byte 7 into tens for the vertical range and units for the
                    // horizontal one, so 23 gives 16 px down and 24 px left. Unridden it goes left
                    // and then down; ridden it climbs and then comes right, carrying player two.
                    deltaX = objectData[moverSlots[slot] * 8 + 7] / 10;
                    deltaX *= 10;
                    if (objectData[moverSlots[slot] * 8 + 1] == 1) {
                        if (objectData[moverSlots[slot] * 8 + 5] > 0) {
                            objectData[moverSlots[slot] * 8 + 5] -= moveStep;
                            playerPos[3] -= moveStep;
                            player2Frame = 3;
                        } else if (objectData[moverSlots[slot] * 8 + 0] < 0) {
                            objectData[moverSlots[slot] * 8 + 0] += moveStep;
                            playerPos[2] += moveStep;
                            player2Frame = 3;
                        } else {
                            objectData[moverSlots[slot] * 8 + 1] = 0;
                            moverSlots[slot] = -1;
                        }
                    } else if (objectData[moverSlots[slot] * 8 + 0] > -((objectData[moverSlots[slot] * 8 + 7] - deltaX) * 8)) {
                        objectData[moverSlots[slot] * 8 + 0] -= moveStep << 1;
                    } else if (objectData[moverSlots[slot] * 8 + 5] < objectData[moverSlots[slot] * 8 + 7] / 10 * 8) {
                        objectData[moverSlots[slot] * 8 + 5] += moveStep << 1;
                    }
                }
            }
    }

    /**
     * i is a byte offset into objectData. The result is the contact code handleContact acts on: 7
     * adds one coin and hides the object, 23 records the level item. Type 35 adds 9 here, so with
     * the coin from handleContact it is worth 10.
     */
    private int collectPickup(int i) {
        if (objectData[i + 2] == 10)
            return 7;
        if (objectData[i + 2] == 35) {
            coins += 9;
            return 7;
        }
        if (objectData[i + 2] == 33)
            return 23;
        // Any other type is consumed: bit 1 hides it from later scans, its type is cleared, and it
        // counts toward lives.
        objectData[i + 3] |= 1;
        objectData[i + 2] = 0;
        lives++;
        return 0;
    }

    /**
     * eventHead is bumped and then masked, so the history is a ring of 16 entries. pressHistory
     * must hold at least 16.
     */
    private void pushInputBit(int bits) {
        keyMask |= bits;
        pressHistory[eventHead++] |= bits;
        eventHead &= 0xf;
    }

    /**
     * Rebuilds two lists from scratch each call. backgroundObjects holds objects with flag bit 2 clear,
     * tested against playerPos[0]. foregroundObjects holds those with it set, tested against
     * playerPos[2]. Each list keeps only objects strictly between 64 px left and 16 px right of
     * its player x.
     */
    private void collectVisibleSprites() {
        // Called at the start of each play frame; drawObjects later rebuilds both lists around the
        // view instead of around the players.
        foregroundCount = 0;
        backgroundCount = 0;
        loopIndex = 0;
        while (loopIndex < objectCount) {
            // Objects starting 32 px or more past both player x values are skipped outright,
            // except object 26 while level is 6.
            if ((objectX[loopIndex] >= playerPos[0] + 32 && objectX[loopIndex] >= playerPos[2] + 32) && (level != 6 || loopIndex != 26)) {
                loopIndex++;
                continue;
            }
            deltaX = loopIndex * 8;
            objX = objectX[loopIndex];
            objY = objectY[loopIndex];
            // Bit 1 of byte 3 hides an object. Types 34 and 35 take their x offset from byte 1
            // only in states -25 and -18, which updateObjects sets after a bump.
            if ((objectData[deltaX + 3] & 1) == 0) {
                if (objectData[deltaX + 2] == 27) {
                    objX += objectData[deltaX + 0];
                    objY += objectData[deltaX + 5];
                } else if (objectData[deltaX + 2] == 35 || objectData[deltaX + 2] == 34) {
                    if (objectData[deltaX + 0] == -25 || objectData[deltaX + 0] == -18) {
                        objX += objectData[deltaX + 1];
                        objY += objectData[deltaX + 5];
                    }
                } else {
                    objY += objectData[deltaX + 5];
                }
                if (objX > playerPos[0] - 64 && objX < playerPos[0] + 16 && (objectData[deltaX + 3] & 2) == 0) {
                    backgroundObjects[backgroundCount] = loopIndex;
                    backgroundCount++;
                }
                if (objX > playerPos[2] - 64 && objX < playerPos[2] + 16 && (objectData[deltaX + 3] & 2) != 0) {
                    foregroundObjects[foregroundCount] = loopIndex;
                    foregroundCount++;
                }
            }
            loopIndex++;
        }
    }

    /**
     * i is an object whose byte 1 links to a type 3 or 6 target. On the first call, while its byte
     * 0 is 0, the target goes into all three animatedObjects slots; a type 3 target jumps to state
     * 18 and an idle type 6 target gets byte 7 = 1, which starts its count in updateObjects. Byte
     * 0 then becomes 1, so later calls only repeat that write.
     */
    private void triggerSprite(int i) {
        if (objectData[i * 8 + 0] == 0 && (objectData[objectData[i * 8 + 1] * 8 + 2] == 3 || objectData[objectData[i * 8 + 1] * 8 + 2] == 6)) {
            animatedObjects[0] = objectData[i * 8 + 1];
            animatedObjects[1] = animatedObjects[0];
            animatedObjects[2] = animatedObjects[0];
            loopIndex = 0;
            while (loopIndex < 3) {
                if (objectData[animatedObjects[loopIndex] * 8 + 2] == 3 && objectData[animatedObjects[loopIndex] * 8 + 0] != 18)
                    objectData[animatedObjects[loopIndex] * 8 + 0] = 18;
                loopIndex++;
            }
            if (objectData[animatedObjects[0] * 8 + 2] == 6 && objectData[animatedObjects[0] * 8 + 0] == 0)
                objectData[animatedObjects[0] * 8 + 7] = 1;
        }
        objectData[i * 8 + 0] = 1;
    }

    /**
     * Player 1 counts into player1Posts, anything else into player2Posts. The checkpoint changes
     * only when the combined count reaches 2, 4, 6 or 8; odd totals keep the previous value.
     */
    private void passPost(int player, int post) {
        if (player == 1) {
            player1Posts++;
        } else {
            player2Posts++;
        }
        // Sound 2 plays whenever the two counts become equal.
        if (player1Posts == player2Posts)
            playSound(2, soundVolume, 1);
        if (player1Posts + player2Posts == 2) {
            checkpoint = 2;
        } else if (player1Posts + player2Posts == 4) {
            checkpoint = 4;
        } else if (player1Posts + player2Posts == 6) {
            checkpoint = 6;
        } else if (player1Posts + player2Posts == 8) {
            checkpoint = 8;
        }
        // posts holds three entries per post. A third entry of 1 jumps the matching count
        // straight to 5.
        if (posts[3 * post + 2] == 1)
            if (player == 1) {
                player1Posts = 5;
            } else {
                player2Posts = 5;
            }
    }

    /**
     * Drops the level arrays so the garbage collector can reclaim them before the next level
     * loads. String bank 3 is freed only when level is 1.
     */
    private void releaseLevel() {
        playerPos = null;
        contacts = null;
        animatedObjects = null;
        animationTimers = null;
        backgroundObjects = null;
        foregroundObjects = null;
        levelRecords = null;
        objectData = null;
        bonusSlots = null;
        moverSlots = null;
        bonusTimers = null;
        posts = null;
        unsortedPosts = null;
        objectX = null;
        objectY = null;
        if (level == 1)
            releaseStringBank(3);
        releaseMap();
        collectGarbage();
        countdown = 0;
        System.gc();
    }

    /**
     * Probes the tile 3 px to each side, one pixel above playerPos[1]. Tile 6 pushes the player 3
     * px away, so walls on both sides cancel out. passPosts sees the x before the push.
     */
    private void updatePlayerX() {
        contacts[3] = lookupTile(playerPos[0] - 3, playerPos[1] - 1);
        contacts[4] = lookupTile(playerPos[0] + 3, playerPos[1] - 1);
        passPosts(playerPos[0], 1);
        if (contacts[3] == 6)
            playerPos[0] += 3;
        if (contacts[4] == 6)
            playerPos[0] -= 3;
        // A 2 in contacts[0] is ground only for player two, which reads it as contacts[8] in
        // updatePlayer; for player one it is cleared here.
        if (contacts[0] == 2)
            contacts[0] = 0;
    }

    /**
     * contacts[6] records a floor hit and contacts[7] a side hit. Phase 5 uses a 15-px-wide
     * box starting 5 px left of the player instead of 10 px starting 4 px left.
     */
    private void checkSpriteContacts() {
        loopIndex = 0;
        while (loopIndex < backgroundCount) {
            if ((objectData[backgroundObjects[loopIndex] * 8 + 3] & 2) == 0) {
                if (contacts[6] == 0) {
                    if (player1State == 5) {
                        contacts[6] = resolveHit(playerPos[0] - 5, playerPos[1] + speedY, (byte) 15, (byte) 20, backgroundObjects[loopIndex], objectData[backgroundObjects[loopIndex] * 8 + 6], (byte) 1);
                    } else {
                        contacts[6] = resolveHit(playerPos[0] - 4, playerPos[1] + speedY, (byte) 10, (byte) 20, backgroundObjects[loopIndex], objectData[backgroundObjects[loopIndex] * 8 + 6], (byte) 1);
                    }
                    // handleContact acts on the code at once, before the scan goes on, and can
                    // change the object's state and contacts[6].
                    handleContact(loopIndex, 1, 6);
                    if (contacts[6] != 0) {
                        // After a floor hit the scan restarts, from 1 once the increment below
                        // runs, so side hits are tested against the rest. floorHitIndex excludes the
                        // floor-hit entry from that test.
                        floorHitIndex = loopIndex;
                        loopIndex = 0;
                    }
                } else {
                    if (contacts[7] == 0 && floorHitIndex != loopIndex)
                        if (player1State == 5) {
                            contacts[7] = resolveSideHit(playerPos[0] - 5, playerPos[1] - 1, (byte) 15, (byte) 20, backgroundObjects[loopIndex], objectData[backgroundObjects[loopIndex] * 8 + 6], (byte) 1);
                        } else {
                            contacts[7] = resolveSideHit(playerPos[0] - 4, playerPos[1] - 1, (byte) 10, (byte) 20, backgroundObjects[loopIndex], objectData[backgroundObjects[loopIndex] * 8 + 6], (byte) 1);
                        }
                    if (contacts[7] == 15)
                        handleContact(loopIndex, 1, 7);
                }
                if (contacts[6] != 0 && contacts[7] != 0)
                    return;
            }
            loopIndex++;
        }
    }

    /**
     * offset is a byte offset into objectData. Non-27 objects whose type plus state is 12 to 15
     * never collide. Without flagBits bit 2, every other object is solid.
     */
    private int classifySideHit(int hit, int offset, int side, int box) {
        if (objectData[offset + 2] != 27 && (objectData[offset + 2] + objectData[offset + 0] == 12 || objectData[offset + 2] + objectData[offset + 0] == 13 || objectData[offset + 2] + objectData[offset + 0] == 14 || objectData[offset + 2] + objectData[offset + 0] == 15))
            return 0;
        // Flag bit 2 is set while player one spins. Then only the types below block or give codes,
        // and every other type lets the player pass.
        if ((flagBits & 2) != 0) {
            if (objectData[offset + 2] == 0)
                return 8;
            if (objectData[offset + 2] == 35)
                return 24;
            if (objectData[offset + 2] == 34)
                return 25;
            if (objectData[offset + 2] == 1)
                return hit;
            if (objectData[offset + 2] == 11)
                return hit;
            // Type 2 with byte 7 at 0 gives 10, which starts a chain in handleContact; once
            // startChain has set byte 7 it blocks like a wall.
            if (objectData[offset + 2] == 2) {
                if (objectData[offset + 7] == 0)
                    return 10;
                if (side == 1)
                    return pushBeside(hit, box);
                return 2;
            }
            // Type 4 in state 0 gives 15, which triggers its target; once triggerSprite sets its
            // state to 1 it blocks.
            if (objectData[offset + 2] == 4) {
                if (objectData[offset + 0] == 0)
                    return 15;
                if (side == 1)
                    return pushBeside(hit, box);
                return 2;
            }
            return 0;
        }
        // Without a spin every remaining object blocks: with side 1 the player is pushed beside
        // it, otherwise only 2 is returned.
        if (side == 1)
            return pushBeside(hit, box);
        return 2;
    }

    /**
     * Renders the string into its own image, places it and sets where its slide starts, returning
     * the image height. The width is the widest line plus 6, rounded up to 8, so a 50-px line
     * gives 56. Alignment 0 puts it at x 15, 2 right-aligns it to 113, and anything else centres
     * it in maxWidth, so width 56 with maxWidth 118 sits at x 36.
     */
    private int buildMenuItem(int stringId, int index, int y, int align, int maxWidth) {
        // The call without Graphics only measures. The item height is then rounded up to a
        // multiple of 8; for example, textHeight = 13 gives 16, leaving (16 - 15) >> 1 = 0 px of top
        // padding.
        int textHeight = drawWrappedText(getString(stringId), null, 64, 0, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, maxWidth, -1, 0, 0) + 1;
        int boxHeight = textHeight + 2;
        int height = textHeight + 7 >> 3 << 3;
        int padding = height - boxHeight >> 1;
        int width = maxLineWidth + 6 + 7 >> 3 << 3;
        if (align == 0) {
            itemPositions[index << 1] = 15;
        } else if (align == 2) {
            itemPositions[index << 1] = 118 - width - 5;
        } else {
            itemPositions[index << 1] = 5 + (maxWidth - width >> 1);
        }
        itemPositions[(index << 1) + 1] = y;
        // A new image is made per build; releaseItemImages drops them when the screen changes.
        itemImages[index] = Image.createImage(width, height);
        Graphics g = itemImages[index].getGraphics();
        g.setColor(menuColor);
        g.fillRect(0, 0, itemImages[index].getWidth(), itemImages[index].getHeight());
        g.setColor(menuColor);
        g.drawRect(0, 0, itemImages[index].getWidth() - 1, itemImages[index].getHeight() - 1);
        drawWrappedText(getString(stringId), g, itemImages[index].getWidth() >> 1, padding + 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, maxWidth, -1, 1, 0);
        // itemPositions is the resting place and itemShifts the current one. slideFrom picks where the
        // slide-in starts: off the left, the right, the top or the bottom.
        itemShifts[index << 1] = itemPositions[index << 1];
        itemShifts[(index << 1) + 1] = itemPositions[(index << 1) + 1];
        if (slideFrom == 3) {
            itemShifts[index << 1] = 10 + maxWidth;
        } else if (slideFrom == 2) {
            itemShifts[index << 1] = -width;
        } else if (slideFrom == 0) {
            itemShifts[(index << 1) + 1] = -height;
        } else if (slideFrom == 1) {
            itemShifts[(index << 1) + 1] = 113;
        }
        itemSizes[index << 1] = width;
        itemSizes[(index << 1) + 1] = height;
        return height;
    }

    /* 绘制玩家一并推进其动画帧 */
    private void drawPlayer1() {
        // The state picks the sprite base: 18 walking left, 10 walking right, 36 and 26 airborne,
        // 46 spinning and 67 dying.
        if (player1State == 0) {
            drawSprite(playerPos[0] - viewX, playerPos[1] - 5 - viewY, 18 + player1Frame, graphics, directGraphics);
            return;
        }
        if (player1State == 1) {
            drawSprite(playerPos[0] - viewX, playerPos[1] - 5 - viewY, 10 + player1Frame, graphics, directGraphics);
            return;
        }
        if (player1State != 2 && player1State != 3) {
            if (player1State == 5) {
                drawSprite(playerPos[0] - viewX, playerPos[1] - 5 - viewY, 46 + player1Frame, graphics, directGraphics);
                return;
            }
            // Dying: the sprite rises 2 px a frame while the focus is in view, alternating frames
            // 0 and 1, until its y reaches the view top. Then a remaining life calls respawn, and
            // with none left screen 18 shows message 1.
            if (player1State == 6) {
                if (playerPos[1] > viewY) {
                    countdown = 1;
                    drawSprite(playerPos[0] - viewX, playerPos[1] - 5 - viewY, 67 + player1Frame, graphics, directGraphics);
                    if (viewX < focusX && focusX < viewX + bufferWidth) {
                        playerPos[1] -= 2;
                    }
                    if (player1Frame < 1) {
                        player1Frame++;
                        return;
                    }
                    player1Frame = 0;
                    return;
                }
                if (lives > 0) {
                    respawn();
                    return;
                }
                message = 1;
                coins = 0;
                checkpoint = 0;
                blinkTimer = 18;
                screen = 18;
            }
        } else {
            if ((flagBits & 1) != 0) {
                // While bit 1 of flagBits is set, the frame climbs to at most 5 when moving
                // left and at most 7 when moving right.
                if (speedY < 0 && player1Frame < 5) {
                    player1Frame++;
                }
                if (speedY > 0 && player1Frame < 7) {
                    player1Frame++;
                }
                // Under jumpStage 3 the frame goes to 8, then 9, then back to 3 with jumpStage
                // cleared. The 9 check comes first so each call moves just one step.
                if (jumpStage == 3) {
                    if (player1Frame == 9) {
                        player1Frame = 3;
                        jumpStage = 0;
                    }
                    if (player1Frame == 8) {
                        player1Frame = 9;
                    }
                    if (jumpStage != 0 && player1Frame < 9) {
                        player1Frame = 8;
                    }
                }
            } else if (onGround == 1) {
                // On the ground the frame winds back toward 0, and anything still above 4 after
                // the step is cut to 1.
                if (player1Frame > 0) {
                    player1Frame--;
                }
                if (player1Frame > 4) {
                    player1Frame = 1;
                }
            }
            if (player1State == 2) {
                drawSprite(playerPos[0] - viewX, playerPos[1] - 5 - viewY, 36 + player1Frame, graphics, directGraphics);
            }
            if (player1State == 3) {
                drawSprite(playerPos[0] - viewX, playerPos[1] - 5 - viewY, 26 + player1Frame, graphics, directGraphics);
                return;
            }
        }
    }

    /* 按层次绘制整个游戏场景 */
    private void renderScene() {
        // The camera moves first so every layer shares one view. drawObjects must run before
        // drawForegroundObjects because it fills foregroundObjects, and drawHud sets the focus for
        // the next frame's camera.
        panTo(focusX, focusY);
        drawScrollingMap();
        drawObjects();
        drawPlayer1();
        drawForegroundObjects();
        drawPlayer2();
        drawHud();
    }

    private void drawMenuItem(int index, boolean shake, boolean selected) {
        int x = itemPositions[index << 1];
        int y = itemPositions[(index << 1) + 1];
        if (slideMode == 0) {
            // Mode 0 moves from the start position to the target as screenTime goes from 0 to
            // 10; start 0, target 100 and step 3 give 30.
            x = itemShifts[index << 1] + screenTime * (x - itemShifts[index << 1]) / 10;
            y = itemShifts[(index << 1) + 1] + screenTime * (y - itemShifts[(index << 1) + 1]) / 10;
        } else if (slideMode == 2) {
            // Mode 2 moves from the rest position back toward the start, covering it in 5 frames.
            x += screenTime * (itemShifts[index << 1] - x) / 5;
            y += screenTime * (itemShifts[(index << 1) + 1] - y) / 5;
        }
        graphics.setColor(menuColor);
        graphics.fillRect(0, y + scrollOffset, 128, itemImages[index].getHeight());
        graphics.setColor(-1);
        graphics.drawLine(0, y + scrollOffset - 1, 128, y + scrollOffset - 1);
        graphics.drawLine(0, y + scrollOffset + itemImages[index].getHeight(), 128, y + scrollOffset + itemImages[index].getHeight());
        // random.nextInt() % 2 can be -1, 0 or 1, so a shake moves the item by at most one pixel
        // on each axis.
        if (shake) {
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }
        if (index == cursorPos && selected) {
            // The arrows bob by animTicks & 3, that is 0 to 3 pixels toward the item.
            drawSprite(x - tileWidth(leftArrowSprite) + (animTicks & 3), y + itemImages[index].getHeight() / 2 + scrollOffset - 3 * (tileHeight(leftArrowSprite) / 4), leftArrowSprite, graphics, directGraphics);
            drawSprite(x + itemImages[index].getWidth() + tileWidth(rightArrowSprite) - (animTicks & 3), y + itemImages[index].getHeight() / 2 + scrollOffset - 3 * (tileHeight(leftArrowSprite) / 4), rightArrowSprite, graphics,
                    directGraphics);
        }
        graphics.drawImage(itemImages[index], x, y + scrollOffset, 0);
        // The stored position includes the shake but not scrollOffset.
        positions[index << 1] = x;
        positions[(index << 1) + 1] = y;
    }

    /* 绘制玩家二并推进其动画帧 */
    private void drawPlayer2() {
        // Player two's walk frames use base 2; until the countdown ends (flagBits bit 32) it
        // stands at frame 3.
        if (player2State == 0) {
            drawSprite(playerPos[2] - viewX, playerPos[3] - 5 - viewY, 2 + player2Frame, graphics, directGraphics);
            if ((flagBits & 0x20) == 0) {
                player2Frame = 3;
                return;
            }
            // Frames loop 0..7 and pause while contacts[10] is 22 or bit 0x10 of player2Flags
            // is set.
            if (contacts[10] != 22 && (player2Flags & 0x10) == 0) {
                if (player2Frame < 7) {
                    player2Frame++;
                    return;
                }
                player2Frame = 0;
                return;
            }
        } else if (player2State == 1) {
            // Dying uses base 69 and follows drawPlayer1's state 6: rise to the view top, then
            // respawn or game over.
            if (playerPos[3] > viewY) {
                countdown = 1;
                drawSprite(playerPos[2] - viewX, playerPos[3] - 5 - viewY, 69 + player2Frame, graphics, directGraphics);
                if (viewX < focusX && focusX < viewX + bufferWidth) {
                    playerPos[3] -= 2;
                }
                if (player2Frame < 1) {
                    player2Frame++;
                    return;
                }
                player2Frame = 0;
                return;
            }
            if (lives > 0) {
                respawn();
                return;
            }
            message = 1;
            coins = 0;
            checkpoint = 0;
            blinkTimer = 18;
            screen = 18;
        }
    }

    /* 绘制 drawObjects 收集到的前景对象 */
    private void drawForegroundObjects() {
        // Only the y offset applies here, plus the x offset for type 27.
        loopIndex = 0;
        while (loopIndex < foregroundCount) {
            if ((objectData[foregroundObjects[loopIndex] * 8 + 3] & 2) != 0) {
                objX = objectX[foregroundObjects[loopIndex]];
                objY = objectY[foregroundObjects[loopIndex]];
                objY += objectData[foregroundObjects[loopIndex] * 8 + 5];
                if (objectData[foregroundObjects[loopIndex] * 8 + 2] == 27) {
                    objX += objectData[foregroundObjects[loopIndex] * 8 + 0];
                }
                if (objectData[foregroundObjects[loopIndex] * 8 + 2] == 27) {
                    // Type 27 always draws sprite 77 (50 + 27); other types add byte 0 to pick a
                    // frame.
                    drawSprite(objX - viewX, objY - viewY, 50 + objectData[foregroundObjects[loopIndex] * 8 + 2], graphics, directGraphics);
                } else {
                    drawSprite(objX - viewX, objY - viewY, 50 + objectData[foregroundObjects[loopIndex] * 8 + 2] + objectData[foregroundObjects[loopIndex] * 8 + 0], graphics, directGraphics);
                }
            }
            loopIndex++;
        }
    }

    /* 绘制视野内的普通对象，收集前景对象并检测碰撞 */
    private void drawObjects() {
        foregroundCount = 0;
        backgroundCount = 0;
        loopIndex = 0;
        while (loopIndex < objectCount) {
            // A coarse 256-px test around viewX skips far objects before their offsets are added.
            // The finer test below keeps x between viewX - 64 and viewX + 128 and drops hidden
            // objects.
            if (objectX[loopIndex] < viewX + 256 && objectX[loopIndex] > viewX - 256) {
                objX = objectX[loopIndex];
                objY = objectY[loopIndex];
                deltaX = loopIndex * 8;
                if (objectData[deltaX + 2] == 27) {
                    objX += objectData[deltaX + 0];
                    objY += objectData[deltaX + 5];
                } else if (objectData[deltaX + 2] != 35 && objectData[deltaX + 2] != 34) {
                    objY += objectData[deltaX + 5];
                } else if (objectData[deltaX + 0] == -25 || objectData[deltaX + 0] == -18) {
                    objX += objectData[deltaX + 1];
                    objY += objectData[deltaX + 5];
                }
                if (objX > viewX - 64 && objX < viewX + 128 && (objectData[deltaX + 3] & 1) == 0) {
                    if ((objectData[deltaX + 3] & 2) == 0) {
                        if (objectData[deltaX + 2] == 27) {
                            drawSprite(objX - viewX, objY - viewY, 50 + objectData[deltaX + 2], graphics, directGraphics);
                        } else {
                            drawSprite(objX - viewX, objY - viewY, 50 + objectData[deltaX + 2] + objectData[deltaX + 0], graphics, directGraphics);
                        }
                        // Posts (type 25) get markers: sprite 80 once player one has passed (bit
                        // 8) and sprite 87 once player two has (bit 64).
                        if (objectData[deltaX + 2] == 25) {
                            if ((objectData[deltaX + 3] & 8) != 0) {
                                drawSprite(objX - viewX, objY - viewY, 80, graphics, directGraphics);
                            }
                            if ((objectData[deltaX + 3] & 0x40) != 0) {
                                drawSprite(objX - viewX, objY - viewY, 87, graphics, directGraphics);
                            }
                        }
                        // backgroundObjects and foregroundObjects must be able to hold every object
                        // that passes these tests in one frame.
                        backgroundObjects[backgroundCount] = loopIndex;
                        // Type 28 collides only while player1OnSwitch is 0, player2State is not 1 and
                        // player1State is not 6; the focus is moved to player one first.
                        if (player1OnSwitch == 0 && player2State != 1 && player1State != 6 && objectData[backgroundObjects[backgroundCount] * 8 + 2] == 28) {
                            focusX = playerPos[0];
                            focusY = playerPos[1];
                            releaseSwitch(backgroundObjects[backgroundCount]);
                        }
                        backgroundCount++;
                    } else {
                        foregroundObjects[foregroundCount] = loopIndex;
                        // Foreground collisions are gated by player2OnSwitch instead and leave the
                        // focus unchanged.
                        if (player2OnSwitch == 0 && player2State != 1 && player1State != 6 && objectData[foregroundObjects[foregroundCount] * 8 + 2] == 28) {
                            releaseSwitch(foregroundObjects[foregroundCount]);
                        }
                        foregroundCount++;
                    }
                }
            }
            loopIndex++;
        }
    }

    /* 绘制状态栏：小地图、生命、金币和开场倒计时 */
    private void drawHud() {
        // The focus follows a dying player, but while countdown is nonzero its y stays put, so the
        // camera does not chase the rising sprite.
        if (player2State == 1) {
            focusX = playerPos[2];
            if (countdown == 0) {
                focusY = playerPos[3];
            }
        } else if (player1State == 6) {
            focusX = playerPos[0];
            if (countdown == 0) {
                focusY = playerPos[1];
            }
        } else {
            focusX = playerPos[0];
            focusY = playerPos[1];
        }
        drawSprite(38, 2, 1, graphics, directGraphics);
        drawSprite(116, 2, 1, graphics, directGraphics);
        // 每 50 枚金币换一条命
        if (coins >= 50) {
            coins -= 50;
            lives++;
        }
        graphics.setColor(0);
        graphics.fillRect(45, 4, 73, 5);
        graphics.setColor(16777215);
        graphics.fillRect(45, 5, 73, 3);
        // Minimap: x is scaled to 77 px, so x 1024 in a 2048-px level gives 38.
        playerPos[4] = playerPos[0] * 77 / levelWidth;
        playerPos[5] = playerPos[2] * 77 / levelWidth;
        drawSprite(38 + playerPos[5], -2, 0, graphics, directGraphics);
        drawSprite(38 + playerPos[4], -2, 65556, graphics, directGraphics);
        drawSprite(0, 0, 66, graphics, directGraphics);
        if (lives > 9) {
            lives = 9;
        }
        // Key 65536 + n draws entry n of bank 1, used here and below as the digit n.
        drawSprite(16, 4, 65536 + lives, graphics, directGraphics);
        drawSprite(0, 109, 65549, graphics, directGraphics);
        int tens = coins / 10;
        drawSprite(12, 112, 65536 + tens, graphics, directGraphics);
        drawSprite(18, 112, 65536 + (coins - tens * 10), graphics, directGraphics);
        // The start countdown shows three sprites for five frames each. At 15, flagBits bit 32 is
        // set, which starts player two walking, and player one's pose is settled.
        if (player2State != 1 && player1State != 6 && (flagBits & 0x20) == 0) {
            if (countdown >= 0 && countdown < 5) {
                drawSprite(64, 64, 65539, graphics, directGraphics);
            } else if (countdown >= 5 && countdown < 10) {
                drawSprite(64, 64, 65538, graphics, directGraphics);
            } else if (countdown >= 10 && countdown < 15) {
                drawSprite(64, 64, 65537, graphics, directGraphics);
            } else {
                flagBits |= 0x20;
                if (player1State == 1 || player1State == 0) {
                    player1Frame = 0;
                }
                if (player1State == 2 || player1State == 3) {
                    if ((flagBits & 0x10) != 0 && player1Frame == 1) {
                        flagBits &= ~0x10;
                        airTime = -1;
                    }
                    if (player1Frame == 0) {
                        jumpStage = 0;
                        flagBits &= ~0x10;
                        standPlayer1();
                    }
                }
            }
            countdown++;
        }
    }

    /* 推进对象动画、连锁触发和延时切换 */
    private void updateObjects() {
        // Each slot whose object has byte 7 = 0 runs a timed fall. At timer 0 or below the state
        // jumps to 18 (type 3) or 15 (type 6), at 1 and 2 it steps toward 20 or 17, and at 3 the
        // object is hidden and the slot moves on to a neighbour.
        for (byte slot = 0; slot < 3; slot++) {
            if (animatedObjects[slot] != -1) {
                if (objectData[animatedObjects[slot] * 8 + 7] == 0) {
                    if (animationTimers[slot] > 0) {
                        if (animationTimers[slot] < 3) {
                            if (animationTimers[slot] == 1 && objectData[animatedObjects[slot] * 8 + 2] == 3 && objectData[animatedObjects[slot] * 8 + 0] != 18) {
                                objectData[animatedObjects[slot] * 8 + 0] = 18;
                            }
                            if (objectData[animatedObjects[slot] * 8 + 2] == 3 && objectData[animatedObjects[slot] * 8 + 0] < 20) {
                                objectData[animatedObjects[slot] * 8 + 0]++;
                            }
                            if (objectData[animatedObjects[slot] * 8 + 2] == 6 && objectData[animatedObjects[slot] * 8 + 0] < 17) {
                                objectData[animatedObjects[slot] * 8 + 0]++;
                            }
                        } else {
                            objectData[animatedObjects[slot] * 8 + 3] |= 1;
                            // Slot 2 follows the column upward: it takes the next type 3 or 6
                            // object with the same x lying 1 to 15 px above, stops at a type 4,
                            // and empties when none is found.
                            if (slot != 0 && slot != 1) {
                                deltaX = objectX[animatedObjects[2]];
                                workY = objectY[animatedObjects[2]];
                                byte previous = animatedObjects[2];
                                // 寻找正上方 16 像素内的下一个同类对象
                                for (byte other = 0; other < objectCount; other++) {
                                    lastActiveSprite = objectX[other];
                                    workDelta = objectY[other];
                                    workDelta += objectData[other * 8 + 5];
                                    if (animatedObjects[2] != other && deltaX == lastActiveSprite && workY - workDelta > 0 && workY - workDelta < 16) {
                                        if (objectData[other * 8 + 2] == 6 || objectData[other * 8 + 2] == 3) {
                                            animatedObjects[2] = other;
                                            animationTimers[slot] = 0;
                                            break;
                                        }
                                        if (objectData[other * 8 + 2] == 4) {
                                            break;
                                        }
                                    }
                                }
                                if (previous == animatedObjects[2]) {
                                    animationTimers[slot] = -1;
                                    animatedObjects[2] = -1;
                                }
                            } else {
                                deltaX = objectX[animatedObjects[slot]];
                                workY = objectY[animatedObjects[slot]];
                                // Slot 0 steps to the previous index and slot 1 to the next. The
                                // slot carries on only if that object is type 3 or 6 within 15 px
                                // in x, and its timer restarts at -1 so the increment below makes
                                // it 0.
                                if (slot == 0) {
                                    if (animatedObjects[slot] > 0) {
                                        animatedObjects[slot]--;
                                    }
                                } else if (animatedObjects[slot] < objectCount - 1) {
                                    animatedObjects[slot]++;
                                }
                                if (objectData[animatedObjects[slot] * 8 + 2] != 6 && objectData[animatedObjects[slot] * 8 + 2] != 3) {
                                    animatedObjects[slot] = -1;
                                    animationTimers[slot] = -1;
                                } else {
                                    lastActiveSprite = objectX[animatedObjects[slot]];
                                    workDelta = objectY[animatedObjects[slot]];
                                    workDelta = deltaX - lastActiveSprite;
                                    if (workDelta < 0) {
                                        workDelta = -workDelta;
                                    }
                                    if (workDelta < 16) {
                                        animationTimers[slot] = -1;
                                    } else {
                                        animatedObjects[slot] = -1;
                                        animationTimers[slot] = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        if (objectData[animatedObjects[slot] * 8 + 2] == 3) {
                            objectData[animatedObjects[slot] * 8 + 0] = 18;
                        }
                        if (objectData[animatedObjects[slot] * 8 + 2] == 6) {
                            objectData[animatedObjects[slot] * 8 + 0] = 15;
                        }
                    }
                    animationTimers[slot]++;
                } else if ((objectData[animatedObjects[slot] * 8 + 2] == 3 || objectData[animatedObjects[slot] * 8 + 2] == 6)
                        && (slot == 1 && animatedObjects[1] != animatedObjects[0] || slot == 0 || slot == 2 && animatedObjects[2] != animatedObjects[0])) {
                    // With byte 7 set, as triggerSprite does for type 6, the state counts 0 to 3
                    // and then hands over to the timed fall by clearing byte 7. The slot test
                    // above stops an object shared with slot 0 from stepping more than once per
                    // update.
                    if (objectData[animatedObjects[slot] * 8 + 0] < 3) {
                        objectData[animatedObjects[slot] * 8 + 0]++;
                    } else {
                        objectData[animatedObjects[slot] * 8 + 7] = 0;
                        objectData[animatedObjects[slot] * 8 + 0] = 15;
                    }
                }
            }
        }
        // Chain: each type 12 object gets state 2 and the walk moves to the next index; a type 13
        // object gets state 2 and ends it, and any other type ends it without change.
        if (chainIndex != -1) {
            if (objectData[chainIndex * 8 + 2] != 13 && objectData[chainIndex * 8 + 2] != 12) {
                chainIndex = -1;
            } else if (objectData[chainIndex * 8 + 2] != 13 && objectData[chainIndex * 8 + 2] == 12) {
                objectData[chainIndex * 8 + 0] = 2;
                chainIndex++;
            } else {
                objectData[chainIndex * 8 + 0] = 2;
                chainIndex = -1;
            }
        }
        // Two updates after a bump, type 34 gets state -18, type 35 gets state -25 and type 0 is
        // hidden; the slot is then freed.
        for (byte slot = 0; slot < 2; slot++) {
            if (bonusSlots[slot] != -1) {
                bonusTimers[slot]++;
                if (bonusTimers[slot] == 2) {
                    if (objectData[bonusSlots[slot] * 8 + 2] == 34) {
                        objectData[bonusSlots[slot] * 8 + 0] = -18;
                        bonusSlots[slot] = -1;
                        bonusTimers[slot] = -1;
                    } else if (objectData[bonusSlots[slot] * 8 + 2] == 35) {
                        objectData[bonusSlots[slot] * 8 + 0] = -25;
                        bonusSlots[slot] = -1;
                        bonusTimers[slot] = -1;
                    } else if (objectData[bonusSlots[slot] * 8 + 2] == 0) {
                        objectData[bonusSlots[slot] * 8 + 3] |= 1;
                        bonusSlots[slot] = -1;
                        bonusTimers[slot] = -1;
                    }
                }
            }
        }
    }

    /* 以小端序读取 32 位整数 */
    private static int readInt(byte[] data, int offset) {
        // Bytes 13, 0, 0, 0 give 13. The top byte is not masked, so its sign carries into the
        // result.
        int val = data[offset++];
        if (val < 0) val += 256;
        int val2 = data[offset++];
        if (val2 < 0) val2 += 256;
        
        val |= (val2 << 8);
        
        val2 = data[offset++];
        if (val2 < 0) val2 += 256;
        
        val |= (val2 << 16);
        val |= (data[offset] << 24);
        
        return val;
    }

    /* 以小端序写入 32 位整数，返回写入后的偏移 */
    private static int writeInt(int data,byte[] array,int off) {
        array[off++] = (byte) (data & 0xff);
        array[off++] = (byte) (data >> 8 & 0xff);
        array[off++] = (byte) (data >> 16 & 0xff);
        array[off++] = (byte) (data >> 24 & 0xff);
        return off;
    }

    /**
     * Draws txt at all nine offsets within one pixel, leaving a one-pixel border in the current
     * colour once the caller draws the text on top in another colour.
     */
    private static void drawOutlinedString(String txt, Graphics g, int x, int y, int anchor) {
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                g.drawString(txt, x + i, y + j, anchor);
            }
        }
    }

    /* packed 高 16 位为图块库，低 16 位为图块序号 */
    private void drawSprite(int screenX, int screenY, int packed, Graphics g, DirectGraphics dg) {
        // A bank that is not loaded yet is loaded into slot 0, evicting the bank held there.
        int bankIdx = packed >> 16;
        int tileIdx = packed & 0xFFFF;
        
        int imgIdx = tileBankSlots[bankIdx];
        if (imgIdx < 0) {
            imgIdx = loadTileBank(bankIdx, 0);
        }
        
        int transform = 0;
        
        // 宽度最高位表示水平翻转
        if ((tileWidths[imgIdx][tileIdx] & 0x8000) != 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        
        int drawX = screenX - tileAnchorX[imgIdx][tileIdx];
        int drawY = screenY - tileAnchorY[imgIdx][tileIdx];
        
        // 按可视区域裁剪
        int maskX = drawX;
        int maskY = drawY;
        int maskW = tileWidths[imgIdx][tileIdx] & 0x7FFF;
        int maskH = tileHeights[imgIdx][tileIdx] & 0x7FFF;
        
        // The tile rectangle is cut to the viewport and nothing is drawn when it is empty; the
        // caller's clip is put back afterwards.
        if (maskX + maskW > clipLeft + clipWidth) {
            maskW = clipLeft + clipWidth - maskX;
        }
        if (maskY + maskH > clipTop + clipHeight) {
            maskH = clipTop + clipHeight - maskY;
        }
        if (maskX < clipLeft) {
            maskW -= (clipLeft - maskX);
            maskX = clipLeft;
        }
        if (maskY < clipTop) {
            maskH -= (clipTop - maskY);
            maskY = clipTop;
        }
        
        if (maskW <= 0 || maskH <= 0)
            return;
        
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        
        g.setClip(maskX, maskY, maskW, maskH);
        
        int spriteY = drawY - tileSheetY[imgIdx][tileIdx];
        
        // The flipped sheet mirrors the tile's position: in a 100-px sheet, a tile at x 10 that is
        // 20 wide starts at 70.
        if (transform != 0) {
            // 镜像偏移
            int spriteX = drawX - (sprites[imgIdx].getWidth() -
                    tileSheetX[imgIdx][tileIdx] - (tileWidths[imgIdx][tileIdx] & 0x7FFF));
            dg.drawImage(sprites[imgIdx], spriteX, spriteY, 0, transform);
        } else {
            int spriteX = drawX - tileSheetX[imgIdx][tileIdx];
            g.drawImage(sprites[imgIdx], spriteX, spriteY, 0);
        }
        
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Draws text wrapped at maxWidth; '|' breaks a line and "&n" inserts menuItems[n - 1].
    // Flag 1 draws an outline first, flag 2 centres the whole block vertically on y.
    private static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int anchor, int face, int style,
            int size, int lineHeight, int maxWidth, int color, int flags, int outlineColor) {
        // The result is y after the last line, so its height is the result minus the start y. A
        // null g only measures.
        String s = text.toString();
        font = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(font);
        }
        int pos = 0;
        StringBuffer line = new StringBuffer();
        maxLineWidth = 0;
        int startY = y;
        if ((flags & 2) != 0) {
            y = 0;
        }
        int amp;
        // Replacement repeats until no '&' is left, so an inserted text must not contain '&' and
        // every '&' needs a number from 1 up after it.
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
            // A line ends at '|', when the next character would pass maxWidth, or at the last
            // character. On overflow the character that did not fit starts the next line.
            if (ch == '|' || font.stringWidth(line.toString() + ch) > maxWidth || pos >= length) {
                if (pos == length) {
                    line.append(ch);
                }
                if ((flags & 2) == 0) {
                    if (g != null) {
                        if ((flags & 1) != 0) {
                            g.setColor(outlineColor);
                            drawOutlinedString(line.toString(), g, x, y, anchor);
                        }
                        g.setColor(color);
                        g.drawString(line.toString(), x, y, anchor);
                    }
                    int width = font.stringWidth(line.toString());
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
        // With flag 2 the first pass only counts height from y 0, and the second draws centred;
        // three lines of 11 px give 33, so text centred on 64 starts at 48.
        if ((flags & 2) != 0) {
            return drawWrappedText(text, g, x, startY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth,
                    color, flags & ~2, outlineColor);
        }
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
     * Little-endian 16-bit read: bytes 4 and 1 give 260.
     */
    private static short readShort(InputStream s) {
        short val = 0;
        try {
            val = (short) s.read();
            val |= s.read() << 8;
        } catch (Exception e) {}
        return val;
    }

    private static int skipBytes(InputStream s, int n) {
        try { return (int) s.skip(n); }
        catch (Exception e) { return -1; }
    }

    // key: bank number in the high 16 bits, entry index in the low 16 bits
    private int tileWidth(int key) {
        // An unloaded bank is loaded into slot 0 first, and the flip bit 15 is masked off.
        int bank = key >> 16;
        int idx = key & 0xFFFF;
        int slot = this.tileBankSlots[bank];
        if (slot < 0)
            slot = this.loadTileBank(bank, 0);
        return this.tileWidths[slot][idx] & 0x7FFF;
    }

    private int tileHeight(int key) {
        int bank = key >> 16;
        int idx = key & 0xFFFF;
        int slot = this.tileBankSlots[bank];
        if (slot < 0)
            slot = this.loadTileBank(bank, 0);
        return this.tileHeights[slot][idx] & 0x7FFF;
    }

    /**
     * Draws a white box with a frame in edgeColor and a fill of percent / max of the inner width;
     * 2 of 4 in an 80-px bar fills 38 px.
     */
    private static void drawBar(int x, int y, int barWidth, int barHeight, int percent, int max, int edgeColor, int fillColor, Graphics g) {
        int innerWidth = barWidth - 4;
        g.setColor(16777215);
        g.fillRect(x, y, barWidth, barHeight);
        g.setColor(edgeColor);
        g.drawRect(x, y, barWidth - 1, barHeight - 1);
        int fill = innerWidth * percent / max;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fill, barHeight - 4);
    }

    /**
     * Lists start 1636 bytes into D16. Each has a 16-bit little-endian count and 16-bit entries;
     * the top 6 bits of an entry become the string bank and the low 10 the index, so entry 1029
     * becomes key 65541, string 5 of bank 1.
     */
    private int[] getMenuList(int menu) {
        if (this.menuLists == null) {
            this.menuLists = new int[13][];
            InputStream in = null;
            try {
                in = this.getClass().getResourceAsStream("D16");
                in.skip(1636L);
                for (int j = 0; j < 13; ++j) {
                    int length = in.read() | in.read() << 8;
                    this.menuLists[j] = new int[length];
                    for (int k = 0; k < length; ++k) {
                        int entry = in.read() | in.read() << 8;
                        this.menuLists[j][k] = (entry & 64512) << 6 | (entry & 1023);
                    }
                }
                in.close();
            } catch (IOException ex) {
            }
        }
        // menuLists is built on the first call only; if reading fails, the lists not yet read stay
        // null.
        return this.menuLists[menu];
    }

    /**
     * Loads the default strings into slot 0 and returns 5, the number of strings bank -2 holds.
     */
    private int initMenu() {
        this.loadStringBank(-2, (byte) 0);
        return 5;
    }

    /**
     * Loads bank into slot, evicting whatever bank was bound to that slot. The old arrays and
     * image are dropped and collected before the new ones are allocated, which keeps peak memory
     * lower.
     */
    private int loadTileBank(final int bank, final int slot) {
        // Any bank bound to slot is unbound first, so afterwards only bank maps to it.
        for (int i = 0; i < bankCount(); ++i) {
            if (this.tileBankSlots[i] == slot) {
                this.tileBankSlots[i] = -1;
            }
        }
        this.sprites[slot] = null;
        this.tileSheetX[slot] = this.tileSheetY[slot] = null;
        this.tileWidths[slot] = this.tileHeights[slot] = this.tileAnchorY[slot] = null;
        this.tileAnchorX[slot] = null;
        System.gc();
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream("D0");
            // D0 header: one 16-bit little-endian entry count per bank. Summing the counts of
            // the banks before this one gives its first entry.
            in.skip(656L);
            int firstEntry = 0;
            for (int j = 0; j < bank; ++j) {
                firstEntry += (in.read() | in.read() << 8);
            }
            final int entryCount = in.read() | in.read() << 8;
            // Skips the counts of the banks after this one, two bytes each, so the stream reaches
            // the entry table.
            for (int k = 0; k < (bankCount() - bank - 1) * 2; ++k) {
                in.read();
            }
            // Each entry is six 16-bit little-endian values, 12 bytes; with earlier banks of 10
            // and 20 entries, 360 bytes are skipped.
            in.skip(firstEntry * 12);
            this.tileAnchorX[slot] = new short[entryCount];
            this.tileAnchorY[slot] = new short[entryCount];
            this.tileHeights[slot] = new short[entryCount];
            this.tileWidths[slot] = new short[entryCount];
            this.tileSheetX[slot] = new short[entryCount];
            this.tileSheetY[slot] = new short[entryCount];
            for (int l = 0; l < entryCount; ++l) {
                this.tileAnchorX[slot][l] = (short) in.read();
                this.tileAnchorX[slot][l] |= in.read() << 8;
                this.tileAnchorY[slot][l] = (short) in.read();
                this.tileAnchorY[slot][l] |= in.read() << 8;
                this.tileHeights[slot][l] = (short) in.read();
                this.tileHeights[slot][l] |= in.read() << 8;
                this.tileWidths[slot][l] = (short) in.read();
                this.tileWidths[slot][l] |= in.read() << 8;
                this.tileSheetX[slot][l] = (short) in.read();
                this.tileSheetX[slot][l] |= in.read() << 8;
                this.tileSheetY[slot][l] = (short) in.read();
                this.tileSheetY[slot][l] |= in.read() << 8;
            }
            in.close();
            // The sheet image for bank n is /Z/BS<n>.png.
            this.sprites[slot] = Image.createImage("/Z/BS" + bank + ".png");
        } catch (IOException ex) {
        }
        // The binding is recorded even when reading failed.
        this.tileBankSlots[bank] = (byte) slot;
        return slot;
    }

    /**
     * Returns the slot of a loaded bank, or else loads it into the first slot from 1 without an
     * image, or else into slot 0. A bank bound to slot 0 fails the first test and is loaded again.
     */
    private int findTileBank(final int bank) {
        if (this.tileBankSlots[bank] > 0) {
            return this.tileBankSlots[bank];
        }
        for (int i = 1; i < bankCount(); ++i) {
            if (this.sprites[i] == null) {
                return this.loadTileBank(bank, i);
            }
        }
        return this.loadTileBank(bank, 0);
    }

    // Bank -2 loads the default set of 5 strings at offset 499.
    private int loadStringBank(final int bank, final int slot) {
        if (this.dialogLines == null) {
            this.dialogLines = new StringBuffer[stringBankCount()][];
        }
        for (int i = 0; i < stringBankCount(); ++i) {
            if (this.stringBankSlots[i] == slot) {
                this.stringBankSlots[i] = -1;
            }
        }
        // The slot's old strings are dropped and collected before the new ones are read, which
        // keeps peak memory lower.
        if (this.dialogLines[slot] != null) {
            for (int j = 0; j < this.dialogLines[slot].length; ++j) {
                this.dialogLines[slot][j] = null;
            }
            this.dialogLines[slot] = null;
            System.gc();
        }
        try {
            InputStream in = null;
            DataInputStream dataInputStream = null;
            int offset = 499;
            int stringCount = 5;
            in = this.getClass().getResourceAsStream("D16");
            in.skip(1624L);
            if (bank != -2) {
                // D16 header at 1624 has 3 bytes per bank: a string count, then a big-endian
                // 16-bit file offset. Reading through entry bank leaves its values.
                for (int k = 0; k <= bank; ++k) {
                    stringCount = in.read();
                    offset = (in.read() << 8 | in.read());
                }
            }
            in.close();
            in = this.getClass().getResourceAsStream("D" + Integer.toString(16));
            (dataInputStream = new DataInputStream(in)).skip(offset);
            this.dialogLines[slot] = new StringBuffer[stringCount];
            // Each string is a length byte followed by that many 16-bit big-endian chars, as
            // DataInputStream.readChar reads them.
            for (int l = 0; l < stringCount; ++l) {
                this.dialogLines[slot][l] = new StringBuffer();
                for (int length = dataInputStream.read(); length > 0; --length) {
                    this.dialogLines[slot][l].append(dataInputStream.readChar());
                }
            }
            in.close();
        } catch (IOException ex) {
        }
        // Bank -2 is never recorded in stringBankSlots, so it is not found by later lookups.
        if (bank >= 0) {
            this.stringBankSlots[bank] = (byte) slot;
        }
        return slot;
    }

    /**
     * Same search as findTileBank: a bound slot above 0, else the first empty slot from 1, else
     * slot 0.
     */
    private int findStringBank(final int bank) {
        if (this.stringBankSlots[bank] > 0) {
            return this.stringBankSlots[bank];
        }
        for (int i = 1; i < stringBankCount(); ++i) {
            if (this.dialogLines == null || this.dialogLines[i] == null) {
                return this.loadStringBank(bank, i);
            }
        }
        return this.loadStringBank(bank, 0);
    }

    private static byte[] readRecord(final String name, int id) {
        byte[] record = null;
        // Record store ids start at 1, so slot id maps to record id + 1.
        ++id;
        try {
            // Opening without create fails for a missing store, and that gives null.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final int numRecords = store.getNumRecords();
            if (numRecords < id) {
                store.closeRecordStore();
                return null;
            }
            record = store.getRecord(id);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            return null;
        }
        return record;
    }

    /**
     * Writes length bytes of data as record recordId + 1 of the named store, creating the store
     * when needed. Returns length, or -1 when space is short or the store fails.
     */
    private static int writeRecord(final String name, int recordId, final int length, final byte[] data) {
        int written = -1;
        ++recordId;
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            // pad the store with empty records until recordId exists
            for (int numRecords = store.getNumRecords(); numRecords < recordId; ++numRecords) {
                store.addRecord(null, 0, 0);
            }
            // The record's current size counts as free, since setRecord replaces it.
            if (store.getSizeAvailable() + store.getRecordSize(recordId) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(recordId, data, 0, length);
            written = length;
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return -1;
        }
        return written;
    }

    /**
     * Drops every bank together with its slot binding; dialogLines must exist. Unlike
     * clearStringBanks, nothing marks the banks for a later reload.
     */
    private void releaseStringBanks() {
        for (int i = 0; i < stringBankCount(); ++i) {
            this.stringBankSlots[i] = -1;
            if (this.dialogLines[i] != null) {
                for (int j = 0; j < this.dialogLines[i].length; ++j) {
                    this.dialogLines[i][j] = null;
                }
                this.dialogLines[i] = null;
            }
        }
        this.dialogLines = null;
        System.gc();
    }

    /**
     * Frees one bank if it is bound; its slot must be present in dialogLines.
     */
    private void releaseStringBank(final int bank) {
        final byte slot = this.stringBankSlots[bank];
        if (slot != -1) {
            for (int i = 0; i < this.dialogLines[slot].length; ++i) {
                this.dialogLines[slot][i] = null;
            }
            this.dialogLines[slot] = null;
            this.stringBankSlots[bank] = -1;
        }
        System.gc();
    }

    /**
     * Maps a signed byte to 0..255, so -1 gives 255.
     */
    private static int unsignedByte(byte n) {
        return n + 256 & 0xFF;
    }

    private void setViewport(final int x, final int y, final int width, final int height) {
        this.clipLeft = x;
        this.clipTop = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    private static int bankCount() {
        return 4;
    }

    /**
     * Loads the bank at the cursor into its recorded slot, one per call, and skips unbound banks;
     * returns true once bank 3 has been visited.
     */
    private boolean advanceTileBank() {
        if (this.tileBankSlots[this.tileBankCursor] >= 0) {
            this.loadTileBank(this.tileBankCursor, this.tileBankSlots[this.tileBankCursor]);
        }
        return ++this.tileBankCursor == bankCount();
    }

    // stringID: bank number in the high 16 bits, string index in the low 16 bits
    private StringBuffer getString(int stringID) {
        // An unbound bank is loaded into slot 0, replacing whatever bank slot 0 held; 65553 is
        // bank 1, string 17.
        int bank = stringID >> 16;
        int slot = this.stringBankSlots[bank];
        if (slot < 0) {
            slot = this.loadStringBank(bank, 0);
        }
        return this.dialogLines[slot][stringID & 0xFFFF];
    }

    private static int stringBankCount() {
        return 4;
    }

    /**
     * Drops the strings but keeps stringBankSlots, so preloadStringBanks or advanceStringBank can
     * load the same banks again.
     */
    private void clearStringBanks() {
        if (this.dialogLines == null) {
            return;
        }
        for (int i = 0; i < stringBankCount(); ++i) {
            if (this.dialogLines[i] != null) {
                for (int j = 0; j < this.dialogLines[i].length; ++j) {
                    this.dialogLines[i][j] = null;
                }
                this.dialogLines[i] = null;
            }
        }
        this.dialogLines = null;
        System.gc();
    }

    /**
     * Reloads one bound bank per call so paint can show progress; returns true once all four banks
     * were visited.
     */
    private boolean advanceStringBank() {
        if (this.stringBankSlots[this.stringBankCursor] >= 0) {
            this.loadStringBank(this.stringBankCursor, this.stringBankSlots[this.stringBankCursor]);
        }
        if (this.stringBankCursor == 0 && this.stringBankSlots[0] == -2) {
            this.initMenu();
        }
        return ++this.stringBankCursor == stringBankCount();
    }

    /**
     * Reloads every bound bank in one call.
     */
    private void preloadStringBanks() {
        for (int i = 0; i < stringBankCount(); ++i) {
            if (this.stringBankSlots[i] >= 0) {
                this.loadStringBank(i, this.stringBankSlots[i]);
            }
        }
        if (this.stringBankSlots[0] == -2) {
            this.initMenu();
        }
    }

    private void releaseItemImages() {
        for (int i = 0; i < 15; ++i) {
            this.itemImages[i] = null;
        }
        System.gc();
    }

    // Builds one item per call until all are built (returns 128 meanwhile), then handles input.
    private int updateScrollMenu(Graphics g, int[] ids, int first, int total, int align, boolean selectable, boolean centre) {
        // Returns 128 while building, cursor | 0x80 while browsing, the row when action (16) is
        // pressed, -1 on back (128), and 0 on a page without a cursor.
        if (this.menuReady == 0) {
            if (this.screenTime == 0) {
                for (int i = 0; i < 15; ++i) {
                    this.itemImages[i] = null;
                }
                this.builtItems = 0;
            }
            System.gc();
            int y = this.baseY;
            if (this.builtItems != 0) {
                // Odd entries of itemPositions/itemSizes hold the vertical values. The next item
                // starts 4 px below the previous one's end.
                y = this.itemPositions[1 + (this.builtItems - 1 << 1)] + this.itemSizes[1 + (this.builtItems - 1 << 1)] + 4;
            }
            this.buildMenuItem(ids[this.builtItems + first], this.builtItems, y, align, 124 - 6);
            if (++this.builtItems != total) {
                return 128;
            }
            this.menuReady = 1;
            // Centring moves items down by half the space left above 108: items from y 0 to 60
            // with baseY 0 leave 48, so each moves 24. Start y is shifted too only for left and
            // right slides, whose start y equals the rest y.
            if (centre) {
                int shift = 0;
                if (this.itemPositions[1 + (this.builtItems - 1 << 1)] + this.itemSizes[1 + (this.builtItems - 1 << 1)] < 108) {
                    final int space = 108 - this.baseY;
                    shift = space - (this.itemPositions[1 + (this.builtItems - 1 << 1)] + this.itemSizes[1 + (this.builtItems - 1 << 1)] - this.itemPositions[1]);
                    for (int j = 0; j < this.builtItems; ++j) {
                        this.itemPositions[1 + (j << 1)] += shift >> 1;
                        if (this.slideFrom == 2 || this.slideFrom == 3) {
                            this.itemShifts[1 + (j << 1)] += shift >> 1;
                        }
                    }
                }
            }
            this.screenTime = 0;
            this.cursorPos = this.screenCursors[this.screen];
            this.scrollOffset = 0;
            this.scrollTarget = 0;
        }
        // Once settled, a selected item whose bottom passes 108 scrolls up into view. scrollOffset
        // covers half the remaining distance each frame, so 0 toward -20 goes to -10 and then -15.
        if (this.slideMode == 1) {
            if (this.cursorPos != -1) {
                this.scrollTarget = 0;
                if (this.itemPositions[(this.cursorPos << 1) + 1] + this.itemSizes[(this.cursorPos << 1) + 1] > 108) {
                    this.scrollTarget = 108 - (this.itemPositions[(this.cursorPos << 1) + 1] + this.itemSizes[(this.cursorPos << 1) + 1]);
                }
            }
            if (this.scrollOffset - this.scrollTarget != 0) {
                this.scrollOffset -= this.scrollOffset - this.scrollTarget >> 1;
            }
        }
        for (int k = 0; k < this.builtItems; ++k) {
            this.drawMenuItem(k, false, selectable);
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
            // Moving past either end wraps: down from the last of 4 rows goes to row 0.
            if (this.cursorPos < 0) {
                this.cursorPos = total - 1;
            } else if (this.cursorPos == total) {
                this.cursorPos = 0;
            }
            return this.cursorPos | 0x80;
        }
        // With no cursor, pressed keys scroll 8 px and keys held in heldKeys scroll 2 px. Any
        // other key leaves.
        if ((this.pressedKeys & 0x4) != 0x0) {
            this.scrollTarget += 8;
        } else if ((this.pressedKeys & 0x8) != 0x0) {
            this.scrollTarget -= 8;
        } else if ((this.heldKeys & 0x4) != 0x0) {
            this.scrollTarget += 2;
        } else if ((this.heldKeys & 0x8) != 0x0) {
            this.scrollTarget -= 2;
        } else if (this.pressedKeys != 0) {
            return -1;
        }
        if (this.itemSizes[1] > 124 - 11 - this.baseY) {
            if (this.scrollTarget + this.itemPositions[1] + this.itemSizes[1] + 5 < 124 - 11) {
                this.scrollTarget = 108 - this.itemPositions[1] - this.itemSizes[1];
            }
            if (this.scrollTarget > 0) {
                this.scrollTarget = 0;
            }
        } else {
            this.scrollTarget = 0;
        }
        return 0;
    }

    /**
     * Draws the boxed pause menu centred on the screen, 15 px per row. Frame 0 draws the border,
     * box and texts, and later frames only refill the 14-px arrow column and redraw the arrow.
     * Returns the row on action (16), -1 on back (128), and 128 otherwise.
     */
    private int drawMenu(Graphics g, int[] ids) {
        final int length = ids.length;
        // Four rows give a 64-px box, so its top is 64 - 32 = 32.
        final int top = 64 - (length * 15 + 4) / 2;
        final int[] rowY = new int[length];
        int labelWidth = 0;
        if (this.screenTime == 0) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            if (g != null) {
                g.setFont(font);
            }
        }
        for (int i = 0; i < length; ++i) {
            rowY[i] = top + 4 + i * 15;
            if (font.stringWidth(this.getString(ids[i]).toString()) > labelWidth) {
                labelWidth = font.stringWidth(this.getString(ids[i]).toString());
            }
        }
        // The width is the widest label plus 14 px on each side, one side holding the arrow
        // column.
        final int width = labelWidth + 14 + 14;
        final int height = length * 15 + 4;
        if (this.screenTime == 0) {
            this.menuLeft = 64 - (width >> 1) - 1;
            g.setColor(0);
            g.drawRect(64 - (width >> 1) - 1, top - 1, width + 1, height + 1);
        }
        g.setColor(this.menuColor);
        if (this.screenTime == 0) {
            g.fillRect(64 - (width >> 1), top, width, height);
        } else if (length > 1) {
            g.fillRect(this.menuLeft + 1, top, 14, height);
        }
        for (int j = 0; j < length; ++j) {
            if (j == this.cursorPos && length > 1) {
                this.drawSprite(this.menuLeft + 1, rowY[j] + 5 - 6, 65549, g, this.directGraphics);
            }
            if (this.screenTime == 0) {
                drawWrappedText(this.getString(ids[j]), g, 64, rowY[j], Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 128, 16777215, 0, 0);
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
        return 128;
    }

    // Looks up the 4-bit tile attribute at pixel (x, y) and stores the tile's pixel origin in tileTop/tileLeft.
    private byte lookupTile(final int x, final int y) {
        // Pixel coordinates split into 8 px cells, grouped 4x4 into 32 px blocks. For x = 45: cell
        // 5, sub-cell 1, block 1.
        this.cellX = x >> 3;
        this.cellY = y >> 3;
        this.subX = (this.cellX & 0x3);
        this.subY = (this.cellY & 0x3);
        this.cellX >>= 2;
        this.cellY >>= 2;
        // blocksWide is used as the row width of blockMap, in blocks.
        this.blockIndex = this.cellX + this.cellY * this.blocksWide;
        // Each block id owns 16 consecutive blockTiles entries, one per sub-cell, indexed column
        // + row * 4.
        attribute = this.blockMap[this.blockIndex] << 4;
        attribute += (this.subX + (this.subY << 2));
        attribute = this.blockTiles[attribute];
        attribute = (this.tileAttributes[attribute] & 0xF);
        // "<< 3 + 2" is "<< 5", because + binds tighter than <<. So this is block * 32 + sub-cell
        // * 8, the cell's pixel origin. tileTop is built from y and tileLeft from x; for
        // x = 45, tileLeft is 40.
        this.tileTop = (this.cellY << 3 + 2) + (this.subY << 3);
        this.tileLeft = (this.cellX << 3 + 2) + (this.subX << 3);
        return (byte)attribute;
    }

    /**
     * Tests one object's hit box against a probe box whose bottom is probeY. Side 1 is player one
     * and other sides are player two. Returns a contact code for handleContact, 0 for none, and
     * may snap a player's y to the box top or push player one aside. Types 10 and 33 and state
     * sums 10 and 16 skip the body tests and use the fixed pickup box.
     */
    private byte resolveHit(int probeX, int probeY, byte width, byte height, byte object, byte box, byte side) {
        // object is the object index (eight bytes in objectData plus objectX and objectY) and box
        // the hitbox index (four bytes each). objectOffset, objX, objY, threshold and depth are
        // fields overwritten as scratch, so after the call objX and objY hold this object's box.
        objectOffset = object * 8;
        objX = objectX[object];
        objY = objectY[object];
        objX += hitBoxes[(box << 2) + 0];
        if (objectData[objectOffset + 2] == 27) {
            objX += objectData[objectOffset + 0];
            objY += hitBoxes[(box << 2) + 1] + objectData[objectOffset + 5];
        } else {
            objY += hitBoxes[(box << 2) + 1] + objectData[objectOffset + 5];
        }
        // Side 1 moves the top down 3 and uses a band up to speedY, which is 2 after initLevel.
        // Other sides move it up 1 and use 4, so the two sides accept different bands.
        if (side == 1) {
            objY += 3;
        } else {
            objY--;
        }
        if (objectData[objectOffset + 2] != 10
                && (objectData[objectOffset + 2] + objectData[objectOffset + 0] != 10 || objectData[objectOffset + 2] == 27)
                && objectData[objectOffset + 2] != 33
                && (objectData[objectOffset + 2] + objectData[objectOffset + 0] != 16 || objectData[objectOffset + 2] == 27)) {
            // The probe overlaps horizontally when its left or right edge lies inside the box or
            // it spans the box; a 10-wide probe at x 95 meets a box from 100 to 116 by its right
            // edge.
            if (probeX >= objX && probeX <= objX + hitBoxes[(box << 2) + 2]
                    || probeX + width >= objX && probeX + width <= objX + hitBoxes[(box << 2) + 2]
                    || probeX < objX && probeX + width >= objX + hitBoxes[(box << 2) + 2]) {
                // The landing band below reads this as how far probeY lies below the shifted top.
                // With side 0 and a box top of 100, objY is 99, and probeY from 96 to 103 lands.
                depth = (byte) (probeY - objY);

                // threshold: side 1 uses speedY, everything else uses 4
                if (side == 1) {
                    threshold = (byte) speedY;
                } else {
                    threshold = 4;
                }

                if (depth <= threshold && depth > -4) {
                    // Player two reacts before the alignment test: a type 4 in state 0 triggers,
                    // types 2 and 27 give footing, and state sums 14 and 15 give footing unless
                    // probeY is more than 17 px below the top.
                    if (side != 1) {
                        if (objectData[objectOffset + 2] == 4 && objectData[objectOffset + 0] == 0) {
                            return 15;
                        }
                        if (objectData[objectOffset + 2] == 2) {
                            playerPos[3] = objY;
                            return 10;
                        }
                        if (objectData[objectOffset + 2] == 27) {
                            playerPos[3] = objY;
                            objectData[objectOffset + 1] = 1;
                            // After initLevel both moverSlots entries are -1, so contact with
                            // type 27 returns 2 until one of them equals this object's index. Byte
                            // 1 is set to 1 either way, and initLevel clears it back to 0.
                            if (moverSlots[0] != object && moverSlots[1] != object) {
                                return 2;
                            }
                            return 22;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 14 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 15 && objectData[objectOffset + 2] != 27) {
                            if (probeY > objY + 17) {
                                return 0;
                            }
                            playerPos[3] = objY;
                            return 2;
                        }
                    }

                    // horizontal alignment check
                    int playerLeft;
                    // This test uses playerPos[0] minus 2 and half the width, not probeX. A body can
                    // pass the overlap test above, fail here, and end at return 0.
                    if ((playerLeft = playerPos[0] - 2) + (width >> 1) >= objX
                            && playerLeft + (width >> 1) <= objX + hitBoxes[(box << 2) + 2]
                            || playerLeft < objX && playerLeft + (width >> 1) >= objX + hitBoxes[(box << 2) + 2]
                            || playerLeft >= objX && playerLeft <= objX + hitBoxes[(box << 2) + 2]
                            || playerLeft >= objX && playerLeft + (width >> 1) <= objX + hitBoxes[(box << 2) + 2]) {

                        // snap to top of object
                        if (objectData[objectOffset + 2] != 25 && objectData[objectOffset + 2] != 28) {
                            // The snap runs before the type checks, so every later return leaves
                            // playerPos already adjusted. Bit 0 of flagBits suppresses it.
                            if ((flagBits & 1) == 0) {
                                if (side == 1) {
                                    playerPos[1] = objY;
                                } else {
                                    playerPos[3] = objY;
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
                                playerPos[1] = objY;
                                return 22;
                            }
                            playerPos[3] = objY;
                            objectData[objectOffset + 1] = 1;
                            if (moverSlots[0] != object && moverSlots[1] != object) {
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
                            if (probeY > objY + 17) {
                                return 0;
                            }
                            playerPos[3] = objY;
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
                        // Objects with no case of their own are stood on: 1 for player one, 2 for
                        // player two.
                        if (side == 1) {
                            return 1;
                        }
                        return 2;
                    }
                } else if ((objY < probeY || objY < probeY - height)
                        && (objY + hitBoxes[(box << 2) + 3] > probeY || objY + hitBoxes[(box << 2) + 3] > probeY - height)) {
                    // vertical overlap outside the landing threshold
                    if (side != 1) {
                        if (objectData[objectOffset + 2] == 2) {
                            playerPos[3] = objY;
                            return 10;
                        }
                        if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 14 && objectData[objectOffset + 2] != 27
                                || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 15 && objectData[objectOffset + 2] != 27) {
                            if (probeY > objY + 17) {
                                return 0;
                            }
                            playerPos[3] = objY;
                            return 2;
                        }
                    }

                    // Below the landing band but still overlapping vertically, the probe meets the
                    // object from the side or from below, and types 28, 26, 6 and 3 and sums 24
                    // and 36 still give their codes.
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
                        if (probeY > objY + 17) {
                            return 0;
                        }
                        playerPos[3] = objY;
                        return 2;
                    }
                    if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 12 && objectData[objectOffset + 2] != 27
                            || objectData[objectOffset + 2] + objectData[objectOffset + 0] == 13 && objectData[objectOffset + 2] != 27) {
                        return 0;
                    }

                    // Side hits on types other than 27 go to classifySideHit, with 5 when probeX is
                    // left of the box and 6 otherwise.
                    if (objectData[objectOffset + 2] != 27) {
                        if (probeX < objX) {
                            return (byte) classifySideHit(5, objectOffset, side, box);
                        }
                        return (byte) classifySideHit(6, objectOffset, side, box);
                    }

                    // type 27 side collision
                    if (side != 1) {
                        objX += 2;
                        if (probeX + (width >> 1) >= objX && probeX + (width >> 1) <= objX + hitBoxes[(box << 2) + 2]
                                || probeX < objX && probeX + (width >> 1) >= objX + hitBoxes[(box << 2) + 2]
                                || probeX >= objX && probeX <= objX + hitBoxes[(box << 2) + 2]
                                || probeX >= objX && probeX + (width >> 1) <= objX + hitBoxes[(box << 2) + 2]) {
                            playerPos[3] = objY;
                            objectData[objectOffset + 1] = 1;
                            if (moverSlots[0] != object && moverSlots[1] != object) {
                                return 2;
                            }
                            return 22;
                        }
                    }
                }
            }
        } else {
            // these types use the fixed hitbox at index 2, types summing to 16 are 4 pixels larger
            threshold = 0;
            // objX still includes the hitbox's x offset. Example: if hitbox 2 is 16 wide and
            // 8 high, a type summing to 16 is tested as 20 by 12.
            if (objectData[objectOffset + 2] + objectData[objectOffset + 0] == 16) {
                threshold = 4;
            }
            // Here the vertical test needs the box top or bottom strictly between probeY minus
            // height and probeY.
            if ((probeX >= objX && probeX <= objX + hitBoxes[10] + threshold
                    || probeX + width >= objX && probeX + width <= objX + hitBoxes[10] + threshold
                    || probeX < objX && probeX + width >= objX + hitBoxes[10] + threshold)
                    && (objY < probeY && objY > probeY - height
                    || objY + (hitBoxes[11] + threshold) < probeY && objY + (hitBoxes[11] + threshold) > probeY - height)) {
                return (byte) collectPickup(objectOffset);
            }
        }
        return 0;
    }

    /**
     * Box placement matches resolveHit, with these differences. There is no 1-pixel raise when
     * side is not 1, and the band is 1 to speedY. Only types 10 and sum 10 use the fixed box.
     * Snaps always write playerPos[1]. Type 28 is not snapped and ends at the final return 1. The
     * fixed box has neither the spanning clause nor the 4-pixel growth.
     */
    private byte resolveSideHit(int probeX, int probeY, byte width, byte height, byte object, byte box, byte side) {
        objectOffset = object * 8;
        objX = objectX[object];
        objY = objectY[object];
        objX += hitBoxes[(box << 2) + 0];
        if (objectData[objectOffset + 2] == 27) {
            objX += objectData[objectOffset + 0];
            objY += hitBoxes[(box << 2) + 1] + objectData[objectOffset + 5];
        } else {
            objY += hitBoxes[(box << 2) + 1] + objectData[objectOffset + 5];
        }
        if (side == 1) {
            objY += 3;
        }
        threshold = (byte) speedY;
        depth = (byte) (probeY - objY);
        if (objectData[objectOffset + 2] != 10
                && (objectData[objectOffset + 2] + objectData[objectOffset + 0] != 10 || objectData[objectOffset + 2] == 27)) {
            if (probeX >= objX && probeX <= objX + hitBoxes[(box << 2) + 2]
                    || probeX + width >= objX && probeX + width <= objX + hitBoxes[(box << 2) + 2]
                    || probeX < objX && probeX + width >= objX + hitBoxes[(box << 2) + 2]) {
                if (depth <= speedY && depth > 0) {
                    int playerLeft;
                    if ((playerLeft = playerPos[0] - 2) + (width >> 1) >= objX
                            && playerLeft + (width >> 1) <= objX + hitBoxes[(box << 2) + 2]
                            || playerLeft < objX && playerLeft + (width >> 1) >= objX + hitBoxes[(box << 2) + 2]
                            || playerLeft >= objX && playerLeft <= objX + hitBoxes[(box << 2) + 2]
                            || playerLeft >= objX && playerLeft + (width >> 1) <= objX + hitBoxes[(box << 2) + 2]) {
                        if (objectData[objectOffset + 2] != 25 && objectData[objectOffset + 2] != 28) {
                            if ((flagBits & 1) == 0) {
                                playerPos[1] = objY;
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
                } else if ((objY < probeY || objY < probeY - height)
                        && (objY + hitBoxes[(box << 2) + 3] > probeY || objY + hitBoxes[(box << 2) + 3] > probeY - height)) {
                    // side collision
                    if (objectData[objectOffset + 2] == 6) {
                        return 14;
                    }
                    if (objectData[objectOffset + 2] == 3) {
                        return 13;
                    }
                    if (probeX < objX) {
                        // Side hits here always pass side 1 to classifySideHit, whatever side the
                        // caller gave.
                        return (byte) classifySideHit(5, objectOffset, 1, box);
                    }
                    return (byte) classifySideHit(6, objectOffset, 1, box);
                }
            }
        } else if ((probeX >= objX && probeX <= objX + hitBoxes[10]
                || probeX + width >= objX && probeX + width <= objX + hitBoxes[10])
                && (objY < probeY && objY > probeY - height
                || objY + hitBoxes[11] < probeY && objY + hitBoxes[11] > probeY - height)) {
            return (byte) collectPickup(objectOffset);
        }
        return 0;
    }

    private void initSound(int count, int tuneCount) {
        if (count * tuneCount <= 0) {
            return;
        }
        // The Sound object and the soundData array are created only on the first effective call. A
        // later call with a larger tuneCount keeps the shorter array, so tuneCount must not exceed
        // its first value.
        if (sound == null) {
            sound = new Sound(100, 100L);
        }
        if (soundData == null) {
            soundData = new byte[tuneCount][];
        }
        this.soundLimit = tuneCount;
        currentSound = -1;
    }

    private void loadLevel() {
        InputStream stream;
        if (level == 1) {
            stream = openResource("D2");
        } else if (level == 2) {
            stream = openResource("D5");
        } else if (level == 3) {
            stream = openResource("D7");
        } else if (level == 4) {
            stream = openResource("D10");
        } else if (level == 5) {
            stream = openResource("D13");
        } else if (level == 6) {
            stream = openResource("D15");
        } else {
            stream = openResource("D2");
        }

        // Each object is x and y as 16-bit little-endian values followed by its 8 record bytes.
        objectCount = readShort(stream);
        objectData = new byte[8 * objectCount];
        objectX = new short[objectCount];
        objectY = new short[objectCount];
        // loopIndex is a byte, so this loop handles at most 127 objects.
        loopIndex = 0;
        while (loopIndex < objectCount) {
            objectX[loopIndex] = readShort(stream);
            objectY[loopIndex] = readShort(stream);
            objectData[loopIndex * 8 + 0] = readByte(stream);
            objectData[loopIndex * 8 + 1] = readByte(stream);
            objectData[loopIndex * 8 + 2] = readByte(stream);
            objectData[loopIndex * 8 + 3] = readByte(stream);
            objectData[loopIndex * 8 + 4] = readByte(stream);
            objectData[loopIndex * 8 + 5] = readByte(stream);
            objectData[loopIndex * 8 + 6] = readByte(stream);
            objectData[loopIndex * 8 + 7] = readByte(stream);
            loopIndex++;
        }

        levelRecordCount = readShort(stream);
        levelRecords = new byte[8 * levelRecordCount];
        readBytes(stream, levelRecords, 0, 8 * levelRecordCount);
        // first record holds a little-endian x and y
        objX = unsignedByte(levelRecords[0]);
        objX += unsignedByte(levelRecords[1]) << 8;
        objY = unsignedByte(levelRecords[2]);
        objY += unsignedByte(levelRecords[3]) << 8;
        closeStream(stream);
    }

    /**
     * This relies on loadLevel having filled objectCount, objectData, objectX, objectY, levelRecordCount
     * and levelRecords.
     */
    private void initLevel() {
        // speedY is the side 1 landing band in resolveHit and the band in resolveSideHit.
        speedY = 2;
        playerPos = new int[6];
        contacts = new byte[11];
        animatedObjects = new byte[3];
        animationTimers = new byte[3];
        bonusSlots = new byte[2];
        moverSlots = new byte[2];
        bonusTimers = new byte[2];
        unsortedPosts = new short[18];
        posts = new short[18];
        player1OnSwitch = 0;
        player2OnSwitch = 0;
        jumpDirection = 0;

        // Level 1 drops the other string banks and loads bank 3, which holds the messages screen
        // 18 shows.
        if (level == 1) {
            releaseStringBanks();
            findStringBank(3);
        }

        // At most 30 objects may be found near the player; backgroundCount counts them.
        backgroundObjects = new byte[30];
        foregroundObjects = new byte[30];

        // All six post entries start empty.
        for (int i = 0; i < 6; i++) {
            posts[3 * i + 0] = -1;
            posts[3 * i + 1] = -1;
            posts[3 * i + 2] = 0;
            unsortedPosts[3 * i + 0] = -1;
            unsortedPosts[3 * i + 1] = -1;
            unsortedPosts[3 * i + 2] = 0;
        }

        for (int i = 0; i < 3; i++) {
            animationTimers[i] = -1;
            animatedObjects[i] = -1;
        }

        for (int i = 0; i < 2; i++) {
            bonusSlots[i] = -1;
            bonusTimers[i] = -1;
        }

        playerPos[4] = 0;
        playerPos[5] = 0;
        spinTimer = 0;
        onGround = 0;
        lives = savedLives;
        coins = savedCoins;
        flagBits = 0;
        player2Flags = 0;
        player2Frame = 0;
        player1State = 1;
        player2State = 0;
        player1Frame = 0;
        player2Active = 1;
        checkpoint = 0;
        player1Posts = 0;
        player2Posts = 0;
        message = 0;
        backgroundCount = 0;
        // moverSlots[0] counts type 25 objects here and sizes the sort below; it is set to -1
        // afterwards.
        moverSlots[0] = 0;
        moverSlots[1] = -1;
        moveStep = 1;
        for (int i = 0; i < objectCount; i++) {
            // Clears the post marks of both players.
            objectData[i * 8 + 3] &= ~8;
            objectData[i * 8 + 3] &= ~0x40;
            if (objectData[i * 8 + 2] == 25) {
                unsortedPosts[3 * moverSlots[0] + 0] = (short) i;
                unsortedPosts[3 * moverSlots[0] + 1] = objectX[i];
                if (objectData[i * 8 + 5] != 0) {
                    unsortedPosts[3 * moverSlots[0] + 2] = 1;
                }
                moverSlots[0]++;
            }
            if (objectData[i * 8 + 2] == 27) {
                // Type 27 objects start unridden.
                objectData[i * 8 + 1] = 0;
            }
            if (isNearPlayer(objectX[i], 100) != 0) {
                backgroundObjects[backgroundCount] = (byte) i;
                backgroundCount++;
            }
            // Type 33 gets bit 1 of byte 3 when bit bitIndex of itemFlags is set.
            if (objectData[i * 8 + 2] == 33 && (itemFlags & 1 << bitIndex) != 0) {
                objectData[i * 8 + 3] |= 1;
            }
        }

        // selection sort of the type 25 objects by x into posts
        short smallest = 10000;
        // Each pass takes the smallest remaining x and copies its entry into slot animatedObjects[0].
        // It then marks the source with x 10000 so later passes skip it, so every x must be below
        // 10000. Equal x keep their original order because the test is strict. Example: x 300, 120
        // and 500 sort as 120, 300, 500.
        animatedObjects[0] = 0;
        while (animatedObjects[0] < moverSlots[0]) {
            for (int i = 0; i < moverSlots[0]; i++) {
                if (unsortedPosts[3 * i + 1] < smallest) {
                    smallest = unsortedPosts[3 * i + 1];
                    posts[3 * animatedObjects[0] + 0] = unsortedPosts[3 * i + 0];
                    posts[3 * animatedObjects[0] + 1] = unsortedPosts[3 * i + 1];
                    posts[3 * animatedObjects[0] + 2] = unsortedPosts[3 * i + 2];
                    checkpoint = (byte) i;
                }
            }
            unsortedPosts[3 * checkpoint + 0] = -1;
            unsortedPosts[3 * checkpoint + 1] = 10000;
            unsortedPosts[3 * checkpoint + 2] = 0;
            smallest = 10000;
            animatedObjects[0]++;
        }

        // checkpoint and animatedObjects[0] served as scratch for the sort and are reset here. This
        // also leaves both moverSlots entries at -1.
        checkpoint = 0;
        player2Posts = 0;
        animatedObjects[0] = -1;
        moverSlots[0] = -1;
        // Byte 6 of a record picks its loader. When player1Posts plus player2Posts is 0, value 0 goes to
        // loadPlayer1Start and 1 to loadPlayer2Start. Otherwise checkpoint and checkpoint plus 1 are matched.
        // Byte 7 is cleared unless byte 6 is 14.
        for (int i = 0; i < levelRecordCount; i++) {
            if (levelRecords[i * 8 + 6] != 14) {
                levelRecords[i * 8 + 7] = 0;
            }
            if (player1Posts + player2Posts > 0) {
                if (levelRecords[i * 8 + 6] == checkpoint) {
                    loadPlayer1Start(i);
                }
                if (levelRecords[i * 8 + 6] == checkpoint + 1) {
                    loadPlayer2Start(i);
                }
            } else {
                if (levelRecords[i * 8 + 6] == 0) {
                    loadPlayer1Start(i);
                }
                if (levelRecords[i * 8 + 6] == 1) {
                    loadPlayer2Start(i);
                }
            }
        }
        focusX = playerPos[0];
        focusY = playerPos[1];
        centerOn(focusX, focusY);
        drawRows();
    }

	/**
	 * heldKeys is the current key bitmask. Bit 2 moves right, bit 1 moves left, bit 4 jumps and
	 * bit 16 starts player1State 5. Flag 8 is set when facing left and selects state 2 over 3.
	 */
	private void updatePlayerState() {
		// Up released in the air: a first jump becomes ready for a second, and the release is
		// counted.
		if ((this.heldKeys & 4) == 0 && (this.flagBits & 1) != 0) {
			if (this.jumpStage == 1) {
				this.jumpStage = 2;
			}
			jumpKeyUpTime += 1;
		}

		// Up with right (also key 3) faces right, remembers the right diagonal and ends a spin in
		// the airborne pose for the facing.
		if ((this.heldKeys & 4) != 0 && (this.heldKeys & 2) != 0) {
			this.flagBits &= -9;
			this.jumpDirection = 3;
			this.jumpKeyUpTime = 0;
			if ((this.flagBits & 2) != 0) {
				this.flagBits &= -3;
				if ((this.flagBits & 8) != 0) {
					this.player1State = 2;
				} else {
					this.player1State = 3;
				}

				this.spinTimer = 0;
			}
		} else if ((this.heldKeys & 4) != 0 && (this.heldKeys & 1) != 0) {
			this.flagBits |= 8;
			this.jumpDirection = 1;
			this.jumpKeyUpTime = 0;
			if ((this.flagBits & 2) != 0) {
				this.flagBits &= -3;
				if ((this.flagBits & 8) != 0) {
					this.player1State = 2;
				} else {
					this.player1State = 3;
				}

				this.spinTimer = 0;
			}
		}

		if (this.jumpKeyUpTime == 4) {
			this.jumpDirection = 0;
		}

		// Right movement needs left not held and no remembered left diagonal, and then either
		// right held or a remembered right diagonal, which keeps a diagonal jump drifting.
		// Otherwise the left branch runs, which also happens with no key while jumpDirection is 1.
		if ((this.heldKeys & 1) == 0 && this.jumpDirection != 1) {
			if ((this.heldKeys & 2) != 0 || this.jumpDirection == 3) {
				this.flagBits &= -9;
				if (this.jumpDirection == 1) {
					this.jumpDirection = 0;
				}

				// Walking right on slope tile 4 drops 3 px to follow it down.
				if (this.playerPos[0] + 3 < this.levelWidth - 3
						&& (this.contacts[4] == 4 || this.contacts[0] == 4)) {
					this.playerPos[1] += 3;
				}

				if (this.playerPos[0] + 3 < this.levelWidth - 3) {
					if (this.player1State == 1 || this.player1State == 0) {
						this.player1State = 1;
						if (this.player1Frame < 7) {
							// player1Frame is the walk frame and cycles 0 to 7.
							player1Frame++;
						} else {
							this.player1Frame = 0;
						}

						if ((flagBits & 16) != 0) {
							this.flagBits &= -17;
						}

						// The step is blocked by wall tile 6 on the right or an object hit with
						// code 5, unless the tile under the player is 6.
						if (this.contacts[4] != 6 && this.contacts[6] != 5 && this.contacts[7] != 5
								|| this.contacts[0] == 6) {
							playerPos[0] += 3;
						}
					}

					if (player1State == 2 || player1State == 3) {
						if ((flagBits & 16) != 0 && player1Frame == 1) {
							this.flagBits &= -17;
							airTime = -1;
						}
						if (player1Frame == 0 && (flagBits & 1) == 0) {
							this.player1State = 1;
						} else {
							this.player1State = 3;
							if (this.contacts[6] != 5 && this.contacts[4] != 6 && this.contacts[7] != 5
									|| this.contacts[0] == 6) {
								playerPos[0] += 3;
							}
						}
					}

					if (player1State == 5) {
						this.spinTimer = -1;
						if (this.contacts[6] != 5 && this.contacts[4] != 6 && this.contacts[7] != 5) {
							playerPos[0] += 3;
						}
					}
				} else {
					// x is kept within 3 and levelWidth - 3, and player1Frame is reset so the walk
					// frame stops.
					this.playerPos[0] = this.levelWidth - 3;

					if (this.player1State != 5 && (this.flagBits & 1) == 0) {
						this.player1Frame = 0;
					}
				}
			}
		} else {
			this.flagBits |= 8;
			if (this.jumpDirection == 3) {
				this.jumpDirection = 0;
			}

			if (this.playerPos[0] - 3 > 0) {
				// Walking left on slope tile 4 climbs 3 px.
				if (this.contacts[0] == 4) {
					this.playerPos[1] -= 3;
				}
			} else {
				this.playerPos[0] = 3;
			}

			if (this.playerPos[0] - 3 > 0) {
				if (this.player1State == 0 || this.player1State == 1) {
					if ((flagBits & 16) != 0) {
						this.flagBits &= -17;
					}
					this.player1State = 0;
					if (this.player1Frame < 7) {
						player1Frame++;
					} else {
						this.player1Frame = 0;
					}

					// Left steps are blocked by tile 6 on the left or an object hit with code 6,
					// unless the tile under the player is 6.
					if (this.contacts[3] != 6 && this.contacts[6] != 6 && this.contacts[7] != 6
							|| this.contacts[0] == 6) {
						playerPos[0] -= 3;
					}
				}
				if (player1State == 2 || player1State == 3) {
					if ((flagBits & 16) != 0 && player1Frame == 1) {
						this.flagBits &= -17;
						airTime = -1;
					}
					if (player1Frame == 0 && (flagBits & 1) == 0) {
						this.player1State = 0;
					} else {
						this.player1State = 2;
						if (this.contacts[6] != 6 && this.contacts[3] != 6 && this.contacts[7] != 6) {
							playerPos[0] -= 3;
						}
					}
				}

				if (player1State == 5) {
					spinTimer = -1;
					if (this.contacts[6] != 6 && this.contacts[3] != 6 && this.contacts[7] != 6
							|| this.contacts[0] == 6) {
						playerPos[0] -= 3;
					}
				}
			} else {
				playerPos[0] = 3;

				if (this.player1State != 5 && (this.flagBits & 1) == 0) {
					this.player1Frame = 0;
				}
			}
		}

		if ((this.heldKeys & 4) != 0) {
			// A jump needs support from a tile or object contact and no jump in progress; it
			// starts at speedY -9.
			if ((this.flagBits & 1) == 0 && (this.contacts[0] != 0 || this.contacts[3] != 0 || this.contacts[4] != 0 || this.contacts[6] != 0)) {
				if (this.player1State == 1 || this.player1State == 0) {
					this.flagBits |= 1;
					this.countdown = 0;
					this.jumpStage = 1;
					this.contacts[0] = 0;
					this.speedY = -9;
					if ((this.flagBits & 8) != 0) {
						this.player1State = 2;
						this.player1Frame = 1;
					} else {
						this.player1State = 3;
						this.player1Frame = 1;
					}
				}

				if (this.player1State == 2 || this.player1State == 3) {
					if ((this.flagBits & 16) != 0 && this.player1Frame == 1) {
						this.flagBits &= -17;
						this.airTime = -1;
					}
					if (this.player1Frame == 0) {
						this.jumpStage = 0;
						this.standPlayer1();
					}
				}
			} else if ((this.flagBits & 4) == 0 && (this.flagBits & 1) != 0 && this.jumpStage == 2) {
				// A second jump is allowed once per flight, after up was released (jumpStage 2),
				// at speedY -7; flag 4 stays set until landing.
				this.countdown = 0;
				this.contacts[0] = 0;
				this.flagBits |= 4;
				this.flagBits |= 1;
				this.speedY = -7;
				this.jumpStage = 3;
			}
		} else if ((this.heldKeys & 16) != 0 && (this.jumpDirection != 3 && this.jumpDirection != 1)) {
			// Key 16 starts a spin unless a diagonal is remembered; pressing it again while
			// spinning restarts the spin timer.
			if ((this.flagBits & 2) == 0) {
				this.flagBits |= 2;
				this.spinTimer = 0;
				this.player1State = 5;
				this.player1Frame = 0;
			} else {
				this.spinTimer = 0;
			}
		}

		if ((this.heldKeys & 4) == 0 && (this.flagBits & 1) != 0 && this.jumpStage == 1) {
			this.jumpStage = 2;
		}

		// With no key held while standing, the walk frame resets and a landed jump pose turns back
		// into standing.
		if (this.heldKeys == 0 && (this.contacts[6] == 1 || this.contacts[0] == 1 || this.contacts[0] == 4 || this.contacts[0] == 6)
				&& (this.flagBits & 1) == 0 && (this.flagBits & 4) == 0 && (this.flagBits & 2) == 0) {
			if (this.player1State == 1 || this.player1State == 0) {
				this.player1Frame = 0;
			}

			if (this.player1State == 2 || this.player1State == 3) {
				if ((this.flagBits & 16) != 0 && this.player1Frame == 1) {
					this.flagBits &= -17;
					this.airTime = -1;
				}
				if (this.player1Frame == 0) {
					this.jumpStage = 0;
					this.flagBits &= -17;
					this.standPlayer1();
				}
			}
		}

	}

	/**
	 * Marks each post whose x lies left of limitX as passed by the player, once per post: bit 8
	 * for event type 1 (player one), bit 64 otherwise. Each new mark calls passPost, so with posts
	 * at 100 and 300 and limitX 320 both count in one call.
	 */
	private void passPosts(int limitX, int eventType) {
		// each slot holds three shorts: object index, x position, spare
		slotIndex = 0;
		while (slotIndex < 6) {
			if (posts[3 * slotIndex + 1] != -1 && posts[3 * slotIndex + 1] < limitX) {
				if (eventType == 1) {
					if ((objectData[posts[3 * slotIndex + 0] * 8 + 3] & 8) == 0) {
						objectData[posts[3 * slotIndex + 0] * 8 + 3] |= 8;
						passPost(eventType, slotIndex);
					}
				} else if ((objectData[posts[3 * slotIndex + 0] * 8 + 3] & 0x40) == 0) {
					objectData[posts[3 * slotIndex + 0] * 8 + 3] |= 0x40;
					passPost(eventType, slotIndex);
				}
			}
			slotIndex++;
		}
	}

	/**
	 * Takes the live key mask directly, bypassing the event ring that popKey reads.
	 */
	private void updateKeyState() {
		// keys down now that were not down on the previous update
		heldKeys = keyMask;
		pressedKeys = (heldKeys ^ prevKeys) & heldKeys;
		prevKeys = heldKeys;
	}

	private void popKey() {
		// apply one buffered key event from the 16-entry ring
		lastKeyMask &= 255 - ((releaseHistory[eventTail]));
		lastKeyMask |= ((pressHistory[eventTail]));
		releaseHistory[eventTail] = (pressHistory[eventTail]) = 0;

		// 255 >> 4 is 15 because >> binds tighter than &, so the tail wraps within 16 entries and
		// stops at the head. Only one event is applied per frame, so a press and release inside
		// one frame still show as a press for a frame.
		if (eventTail != eventHead) {
			eventTail = (eventTail + 1) & 255 >> 4;
		}

		heldKeys = lastKeyMask;
		pressedKeys = (heldKeys ^ prevKeys) & heldKeys;
		prevKeys = heldKeys;
	}

	/**
	 * Loads a slot's saved progress into the saved fields unless that slot is already loaded.
	 */
	private void loadSlot(int slot) {
		if (slot != this.summarySlot) {
			StringBuffer key = new StringBuffer().append("S").append(slot + 1);

			// summarySlot is set before the read, so a missing record still counts as loaded and
			// falls back to the defaults.
			this.summarySlot = slot;

			byte[] record;
			// The record for slot n is stored under "S" + (n+1), for example "S1" for slot 0. It
			// is accepted only when its leading int is 13.
			if ((record = readRecord(key.toString(), 0)) == null || readInt(record, 0) != 13) {
				this.itemCount = 0;
				this.savedCoins = 0;
				this.savedLives = 3;
				this.itemFlags = 0;
				this.savedLevel = 0;
				this.slotEmpty = 1;
				return;
			}

			this.savedLives = record[7];
			this.savedCoins = record[8];
			this.itemFlags = record[9];
			this.itemCount = record[10];
			this.savedLevel = record[11];
			this.slotEmpty = record[12];
		}

	}

	/**
	 * Reads the name of slot and returns 1, or returns 0 once three names are read; a missing or
	 * invalid record gives code 65 three times. namesRead is bumped first, so paint stores the
	 * name at namesRead - 1.
	 */
	private int loadSlotName(int slot) {
		if (this.namesRead == 3) {
			return 0;
		} else {
			StringBuffer key = new StringBuffer().append("S").append(slot + 1);

			++this.namesRead;

			byte[] record;
			if ((record = readRecord(key.toString(), 0)) == null || readInt(record, 0) != 13) {
				this.nameChars[0] = 65;
				this.nameChars[1] = 65;
				this.nameChars[2] = 65;

				return 1;
			} else {
				for (int index = 0; index < 3; ++index) {
					this.nameChars[index] = (char) record[4 + index];
				}

				return 1;
			}
		}
	}

	/**
	 * Fills sound index with length bytes from stream once and keeps an already loaded index.
	 * readFully throws when the stream ends early, and callers catch that.
	 */
	private void loadSoundData(final int index, final InputStream stream, final int length) throws Exception {
		if (this.soundData[index] == null) {
			this.soundData[index] = new byte[length];
			new DataInputStream(stream).readFully(this.soundData[index], 0, length);
		}

	}

	/**
	 * Record 0 of store S0 holds an int 7 header, then hitCount, soundVolume and choice in bytes 4
	 * to 6; a missing record or another header turns sound on.
	 */
	private void loadOptions() {
		if (this.assetsLoaded != 1) {
			this.assetsLoaded = 1;

			byte[] record;
			if ((record = readRecord("S0", 0)) == null || readInt(record, 0) != 7) {
				this.soundVolume = 1;
				this.hitCount = 0;
				return;
			}

			this.soundVolume = record[5];
			this.hitCount = record[4];
			this.choice = record[6];
		}

	}

	/**
	 * Edits a maxLength-character text on the name screen; frame 0 copies initialText into
	 * editText and returns 0.
	 */
	private int handleTextInput(final char[] initialText, final int maxLength) {
		int charPos;
		if (this.screenTime == 0) {
			this.editCursor = 0;
			this.editText = new StringBuffer().append(initialText);
			return 0;
		} else {
			StringBuffer keyChars;
			int index;
			if (this.pressedKeys != 0) {
				// The digit keys use multi-tap. Other keys return -1 for cancel, 1 for accept, 0
				// after a change and 128 for no change.
				if (this.lastKey < KEY_NUM0 || this.lastKey > KEY_NUM9) {
					this.tapKey = 0;
					if (this.lastKey == KEY_POUND) {
						return -1;
					}

					if (this.lastKey == KEY_STAR) {
						return 1;
					}

					if (this.lastKey == -5) {
						return 1;
					}

					if (this.lastKey == -10) {
						return 1;
					}

					String charset = getString(65553).toString();
					if (this.lastKey == -6) {
						return 1;
					}

					if (this.lastKey == -7) {
						return -1;
					}

					// Left (-3) and right (-4) move the cursor within the text.
					if (this.editCursor > 0 && this.lastKey == -3) {
						--this.editCursor;
					}

					if (this.editCursor < maxLength - 1 && this.lastKey == -4) {
						++this.editCursor;
					}

					if (this.lastKey != -2 && this.lastKey != -1) {
						return 128;
					}

					// step through the character set with up and down
					index = charset.indexOf((this.editText.charAt(this.editCursor)));
					// Up (-1) picks the next character of the set and down (-2) the previous,
					// wrapping at both ends. A character outside the set gives index -1, so up
					// starts at the first character and down at the last.
					++index;
					if (this.lastKey == -2) {
						index -= 2;
					}

					if (index >= charset.length()) {
						index = 0;
					}

					if (index < 0) {
						index = charset.length() - 1;
					}

					this.editText.setCharAt(this.editCursor, charset.charAt(index));
					return 0;
				} else {
					// multi-tap entry on the number keys
					keyChars = getString(this.lastKey - KEY_NUM0 + 65554);
					// Digit keys use strings 18 to 27 of bank 1, one per digit, and tapCount from
					// keyPressed cycles through the letters, so with three letters a fourth press
					// returns to the first. A different digit first moves the cursor past the
					// letter just entered.
					if (this.tapKey != this.lastKey) {
						if (this.tapKey != 0) {
							if (this.editCursor < maxLength - 1) {
								++this.editCursor;
							}
						}

						this.tapCount = 0;
						this.tapKey = this.lastKey;
						this.tapTime = this.screenTime;
					}

					charPos = this.tapCount % keyChars.length();
					this.editText.setCharAt(this.editCursor, keyChars.charAt(charPos));
					return 0;
				}
			} else if (this.screenTime - this.tapTime > 15) {
				// After 15 frames without a key the current letter is accepted and the cursor
				// moves on.
				if (this.editCursor < maxLength - 1) {
					if (this.tapKey != 0) {
						this.tapKey = 0;
						this.tapCount = 0;
						++this.editCursor;
					}
				}
			}

			return 128;
		}
	}

	private void updatePlayer() {
		// Player one moves only while neither player is dying; objects, movers and player two
		// update in any case.
		if (this.player1State != 6 && this.player2State != 1) {
			this.contacts[6] = 0;
			this.contacts[7] = 0;
			// A spin lasts two updates, cycling frames 0 to 3. Then player one stands, or in the
			// air returns to the pose for its facing.
			if ((this.flagBits & 2) != 0) {
				++this.spinTimer;
				if (this.spinTimer < 2) {
					if (this.player1Frame < 3) {
						player1Frame++;
					} else {
						this.player1Frame = 0;
					}
				} else {
					this.spinTimer = 0;
					this.flagBits &= -3;
					if ((this.flagBits & 1) == 0) {
						this.standPlayer1();
					} else {
						if ((this.flagBits & 8) != 0) {
							this.player1State = 2;
						} else {
							this.player1State = 3;
						}

						if (this.speedY < 0 && this.player1Frame < 5) {
							player1Frame++;
						}

						if (this.speedY > 0 && this.player1Frame < 7) {
							player1Frame++;
						}
					}
				}
			}

			// In the air, y moves by speedY before gravity adds 2, capped at 4; a jump at -9 rises
			// 9, 7, 5, 3 and 1 px, 25 in all.
			if ((this.flagBits & 1) != 0) {
				this.playerPos[1] += this.speedY;
				this.speedY += 2;
				if (this.speedY > 4) {
					this.speedY = 4;
				}

				// Side probes are skipped within 7 px of either level edge, where
				// updatePlayerState keeps x in range.
				if (this.playerPos[0] - 3 - 4 > 0 && this.playerPos[0] + 3 + 4 < this.levelWidth - 3) {
					this.contacts[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.speedY);
					// Tile 4 is a 1:1 slope. Being 5 pixels right of tileLeft puts the ground 5
					// below tileTop, and the player is only pushed up onto it, never pulled down.
					if (this.contacts[0] == 4 && this.playerPos[0] - this.tileLeft >= 0
							&& this.playerPos[1] >= this.tileTop + (this.playerPos[0] - this.tileLeft)) {
						this.playerPos[1] = this.tileTop + (this.playerPos[0] - this.tileLeft);
					}
					updatePlayerX();
				} else {
					this.contacts[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.speedY);
				}

				checkSpriteContacts();
			} else {
				if (this.playerPos[0] - 3 - 4 > 0 && this.playerPos[0] + 3 + 4 < this.levelWidth - 3) {
					this.contacts[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.speedY);
					// On the ground, tiles 1 and 6 put the feet on the tile top.
					if (this.contacts[0] == 1 || this.contacts[0] == 6) {
						this.playerPos[1] = this.tileTop;
					}

					if (this.contacts[0] == 4 && this.playerPos[0] - this.tileLeft > 0) {
						this.playerPos[1] = this.tileTop + (this.playerPos[0] - this.tileLeft);
					}

					// A second probe just above the feet finds the tile the player stands in, and
					// if it is empty the tile below counts.
					byte previousTile = this.contacts[0];
					this.contacts[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] - 1);
					if (this.contacts[0] == 0) {
						this.contacts[0] = previousTile;
					}

					if (this.contacts[0] == 4 && this.playerPos[0] - this.tileLeft > 0) {
						this.playerPos[1] = this.tileTop + (this.playerPos[0] - this.tileLeft);
					}

					updatePlayerX();
					// A wall tile underfoot next to a wall tile at the side does not count as
					// ground.
					if (this.contacts[0] == 6 && (this.contacts[3] == 6 || this.contacts[4] == 6)) {
						this.contacts[0] = 0;
					}
				} else {
					this.contacts[0] = this.lookupTile(this.playerPos[0], this.playerPos[1] + this.speedY);
				}

				checkSpriteContacts();

				// No tile under the feet: unless an object holds the player up, gravity applies,
				// and the falling pose starts after three updates.
				if (this.contacts[0] == 0) {
					if (this.contacts[6] != 22 && this.contacts[7] != 1
							&& (this.contacts[6] != 1 || this.contacts[6] == 6 || this.contacts[6] == 5)) {
						this.speedY += 2;
						this.playerPos[1] += this.speedY;
						++this.airTime;
						if (this.airTime > 2) {
							this.flagBits |= 16;
						}
						if ((this.flagBits & 16) != 0) {
							if ((this.flagBits & 8) != 0) {
								this.player1State = 2;
							} else {
								this.player1State = 3;
							}
							this.player1Frame = 3;
						}

						if (this.speedY > 4) {
							this.speedY = 4;
						}
					}
				} else if ((this.flagBits & 16) != 0) {
					// Landing from a fall steps the frame down to 2 or 1.
					if (this.player1Frame == 3) {
						this.player1Frame = 2;
					} else {
						this.player1Frame = 1;
					}
				}
			}

		}

		updateObjects();
		updateMovers();

		if (this.level == 1) {
			this.checkMessages(this.playerPos[0]);
		}

		// Tiles 1, 4 and 6 and object code 1 mean ground; landing while moving down ends the jump
		// flags 1 and 4.
		if (this.contacts[0] == 1 || this.contacts[0] == 4 || this.contacts[0] == 6 || this.contacts[6] == 1 || this.contacts[7] == 1) {
			this.onGround = 1;
			if (this.speedY > 0) {
				this.flagBits &= -2;
				this.flagBits &= -5;
				this.jumpDirection = 0;
			}
		} else {
			this.onGround = 0;
		}

		// Dropping within 16 pixels of levelHeight counts as hitting tile 16. The player1State != 6 check makes
		// the life loss and sound happen once.
		if (this.playerPos[1] > this.levelHeight - 16) {
			this.contacts[0] = 16;
		}

		if (this.contacts[0] == 16 && this.player1State != 6) {
			if (this.lives > 0 && this.player2State != 1) {
				--this.lives;
				this.flagBits &= -33;
			}

			this.countdown = 0;
			this.player1Frame = 0;
			this.player1State = 6;
			this.playSound(1, this.soundVolume, 1);
		}

		// Player two uses tiles 2 and 5 as floor and slope, probing 4 px below its feet.
		if (this.player2Active != 0 && this.player2Active == 1) {
			this.contacts[8] = this.lookupTile(this.playerPos[2], this.playerPos[3] + 4);
			if (this.contacts[8] == 2) {
				this.playerPos[3] = this.tileTop;
			}

			if (this.contacts[8] == 5 && this.playerPos[2] - this.tileLeft > 0) {
				this.playerPos[3] = this.tileTop + (this.playerPos[2] - this.tileLeft);
			}

			byte belowTile = this.contacts[8];
			this.contacts[8] = this.lookupTile(this.playerPos[2], this.playerPos[3] - 1);
			if (this.contacts[8] == 0 || this.contacts[8] == 1) {
				this.contacts[8] = belowTile;
			}

			if (this.contacts[8] == 5 && this.playerPos[2] - this.tileLeft > 0) {
				this.playerPos[3] = this.tileTop + (this.playerPos[2] - this.tileLeft);
			}

			// Only the first foreground object that gives a code is acted on.
			for (int sprite = 0; sprite < this.foregroundCount; sprite++) {
				if ((this.objectData[this.foregroundObjects[sprite] * 8 + 3] & 2) != 0) {
					this.contacts[10] = this.resolveHit(this.playerPos[2] - 4, this.playerPos[3] + 4, (byte) 10, (byte) 20, this.foregroundObjects[sprite],
							this.objectData[this.foregroundObjects[sprite] * 8 + 6], (byte) 0);
					this.handleContact(sprite, 0, 10);
					if (this.contacts[10] != 0) {
						break;
					}
				}
			}

			// Without floor or object support player two drops 2 px per update.
			if (this.contacts[8] != 2 && this.contacts[8] != 5 && this.contacts[10] == 0) {
				this.playerPos[3] += 2;
				// Same pattern for the second actor: reset to -1 on ground, so the fourth airborne
				// update sets player2Flags bit 16.
				++this.fallCount;
				if (this.fallCount > 2) {
					this.player2Flags |= 16;
					this.player2Frame = 3;
				}
			} else {
				this.player2Flags &= -17;
				this.fallCount = -1;
			}

			// After the countdown, player two walks right by moveStep while supported, but not
			// while a mover carries it (22); it stops at levelWidth - moveStep.
			if ((this.flagBits & 32) != 0 && this.contacts[10] != 22 && (this.contacts[8] == 2 || this.contacts[10] == 2 || this.contacts[8] == 5
					|| this.contacts[8] == 6)) {
				if (this.playerPos[2] + this.moveStep < this.levelWidth - this.moveStep) {
					this.playerPos[2] += this.moveStep;
				} else {
					this.playerPos[2] = this.levelWidth - this.moveStep;
				}
			}

			this.passPosts(this.playerPos[2], 0);
		}

		// Player two dies below levelHeight - 8, through code 17.
		if (this.playerPos[3] > this.levelHeight - 8) {
			this.contacts[8] = 17;
		}

		if (this.contacts[8] == 17 && this.player2State != 1) {
			// The lives checks on both players mean that only one life is taken when both die in
			// the same update.
			if (this.lives > 0 && this.player1State != 6) {
				--this.lives;
				this.flagBits &= -33;
			}

			this.player2Frame = 0;
			this.countdown = 0;
			this.playSound(1, this.soundVolume, 1);
			this.player2State = 1;
			this.player2Active = 0;
		}
	}

	/**
	 * Stops the current sound, then plays sound index at gain volume * 255 with the given loops;
	 * volume 0 only stops. Sound.init is skipped when index is already loaded into the player.
	 */
	private void playSound(final int index, final int volume, final int loops) {
		// Only indexes up to soundLimit can play.
		if (index <= this.soundLimit) {
			if (this.soundData[index] != null) {
				if (this.sound != null) {
					this.sound.stop();
					if (volume != 0) {
						if (this.currentSound != index) {
							this.sound.init(this.soundData[index], 1);
							this.currentSound = index;
						}

						this.sound.setGain(volume * 255);
						this.sound.play(loops);
					}

					this.soundLoops = loops;
				}
			}
		}
	}

	/**
	 * Scrolls so that (x, y) sits at the middle of the 128x128 view, within scrollTo's step limit.
	 */
	private void panTo(final int x, final int y) {
		scrollTo(x - 64, y - 64);
	}

	private void drawScrollingMap() {
		// draws the 128x128 view, wrapping around the map edges
		int spanX = this.viewX % this.bufferWidth;
		int spanY = this.viewY % this.bufferHeight;
		int mapWidth = this.bufferWidth;
		int mapHeight = this.bufferHeight;

		int sourceX = spanX;
		int wrapWidth = 0;
		int rowOffset = spanY * this.bufferWidth;
		if ((spanX = mapWidth - spanX) > 128) {
			spanX = 128;
		}

		if ((spanY = mapHeight - spanY) > 128) {
			spanY = 128;
		}

		// Each map pixel is one 4-4-4 RGB short, with no alpha.
		// Example with bufferWidth 200 and viewX 150: this blit covers 50 columns from column
		// 150.
		this.directGraphics.drawPixels(this.mapBuffer, false, sourceX + rowOffset, this.bufferWidth, 0, 0, spanX, spanY, 0, DirectGraphics.TYPE_USHORT_444_RGB);
		// When the view crosses the right edge of the ring, the rest comes from column 0 of the
		// same rows; the bottom edge and the corner work the same way.
		if (spanX < 128) {
			wrapWidth = 128 - spanX;
			this.directGraphics.drawPixels(this.mapBuffer, false, rowOffset, this.bufferWidth, spanX, 0, wrapWidth, spanY, 0, DirectGraphics.TYPE_USHORT_444_RGB);
		}

		if (spanY < 128) {
			int wrapHeight = 128 - spanY;
			this.directGraphics.drawPixels(this.mapBuffer, false, sourceX, this.bufferWidth, 0, spanY, spanX, wrapHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
			if (spanX < 128) {
				this.directGraphics.drawPixels(this.mapBuffer, false, 0, this.bufferWidth, spanX, spanY, wrapWidth, wrapHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
			}
		}

	}

	private void releaseMap() {
		this.blockMap = null;
		this.blockTiles = null;
		this.tileData = null;
		this.tileAttributes = null;
		this.mapBuffer = null;
		System.gc();
	}

    // Loads level data one stage per call; the returned value is the next stage.
    private int advanceLoad(StringBuffer paletteFile, StringBuffer mapFile,
            int mapSkip, StringBuffer collisionFile, int collisionSkip) {
        // Stage 100 reads the palette file from its start: 256 colours, then a tile count byte and
        // 32 bytes per tile, so tileData holds at most 128 tiles.
        if (loadStage == 100) {
            tileData = new byte[4096];
            tilePixels = new short[64];
            // -1 matches no bank, so the first blit always decodes into the freshly allocated
            // tilePixels.
            cachedTile = -1;
            mapColors = new short[256];
            InputStream stream = openResource(paletteFile.toString());

            for (int i = 0; i < 256; i++) {
                mapColors[i] = readShort(stream);
            }

            byte bankTotal;
            int size = (bankTotal = readByte(stream)) * 32;

            for (int i = 0; i < size; i++) {
                tileData[i] = readByte(stream);
            }

            closeStream(stream);
            loadStage = 20;
            return 20;
        } else if (loadStage == 20) {
            // Stage 20 reads the block table, 16 tile numbers per block, then the attribute count
            // and one attribute byte per tile.
            InputStream stream;
            skipBytes(stream = openResource(collisionFile.toString()),
                    collisionSkip);
            byte count = readByte(stream);
            blockTiles = new byte[count * 4 * 4];

            for (int i = 0; i < count; i++) {
                readBytes(stream, blockTiles, i * 4 * 4, 16);
            }

            int total = unsignedByte(readByte(stream));
            tileAttributes = new byte[total];
            readBytes(stream, tileAttributes, 0, total);
            closeStream(stream);
            loadStage = 40;
            return 40;
        } else if (loadStage == 40) {
            InputStream stream;
            skipBytes(stream = openResource(mapFile.toString()), mapSkip);
            // The first byte is the width in 4x4-tile blocks and serves as the row stride of
            // blockMap; the second is the height.
            blocksWide = readByte(stream);
            blocksHigh = readByte(stream);
            blockCount = blocksWide * blocksHigh;
            blockMap = new byte[blockCount];
            readBytes(stream, blockMap, 0, blockCount);
            closeStream(stream);
            // One block is 4 tiles of 8 pixels, i.e. 32 pixels. A map 10 blocks wide is 320 pixels
            // wide; levelHeight is the height in pixels.
            levelWidth = (blocksWide * 4) * 8;
            levelHeight = (blocksHigh * 4) * 8;
            viewX = viewY = 0;
            loadStage = 60;
            return 60;
        } else {
            // Stage 60 sizes the ring to 17 tiles each way, since a 128-px view not aligned to 8
            // px spans 17 tiles.
            if (loadStage == 60) {
                bufferCols = 17;
                bufferWidth = bufferCols * 8;
                bufferRows = 17;
                bufferHeight = bufferRows * 8;
                mapBuffer = new short[(bufferCols * 8) * (bufferRows * 8)];
                tileRowStride = bufferCols << 6;
                pixelRowStride = bufferCols << 3;
                loadStage = 80;
                return 80;
            }
            // The stage after 80 finishes the load; the returned stage doubles as the percentage
            // for the loading bar.
            loadStage = 100;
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

        if (x > (levelWidth - 128)) {
            x = levelWidth - 128;
        }

        if (y > (levelHeight - 128)) {
            y = levelHeight - 128;
        }

        // The view moves at most 8 pixels per axis per call.
        int columnX;
        // Only one new column and one new row are drawn per call, so a step over 8 px would leave
        // a tile line undrawn. Moving right, the column just past the right edge is drawn; moving
        // left, the one at the new left edge.
        if (viewX <= x) {
            if ((viewX + 8) < x) {
                x = viewX + 8;
            }

            columnX = x + 128;
        } else {
            if ((viewX - 8) > x) {
                x = viewX - 8;
            }

            columnX = x;
        }

        viewX = x;
        int rowY;
        if (viewY <= y) {
            if ((viewY + 8) < y) {
                y = viewY + 8;
            }

            rowY = y + 128;
        } else {
            if ((viewY - 8) > y) {
                y = viewY - 8;
            }

            rowY = y;
        }

        viewY = y;
        // drawTileColumn fills the tile column at pixel x = columnX down the view, and drawTileRow
        // fills the tile row at pixel y = rowY across it.
        drawTileColumn(columnX, viewY);
        drawTileRow(viewX, rowY);
    }

    private void centerOn(int x, int y) {
        // Setting viewX/viewY first, kept inside the level, lets scrollTo jump there without the
        // 8-pixel limit; 64 is half the view.
        viewX = Math.max(0, Math.min(x - 64, levelWidth - 128));
        viewY = Math.max(0, Math.min(y - 64, levelHeight - 128));
        scrollTo(viewX, viewY);
    }

    // Decodes the 4-bit pixels of 'tile' into the 8x8 cache (if not cached yet)
    // and copies it into the wrapped background buffer.
    private void blitTile(int x, int y, int tile) {
        // blockTiles holds signed bytes, so tile numbers 128..255 arrive negative and are mapped
        // back here.
        if (tile < 0) {
            tile += 256;
        }

        // Decoding is skipped when the same tile is blitted again in a row; tilePixels still holds
        // its pixels.
        if (cachedTile != tile) {
            int src = tile << 5;
            // The high nibble of this tile's tileAttributes entry picks one 16-colour row of
            // mapColors, and the pixel nibble picks the colour in it. tileAttributes must therefore
            // hold at least tile + 1 entries.
            int high = unsignedByte(tileAttributes[tile]) & 0xF0;

            // Each source byte holds two pixels, low nibble first; one pass covers an 8-pixel row
            // from four bytes, so eight passes read the tile's 32 bytes.
            for (int i = 0; i < 64; i++) {
                int v0 = high | tileData[src] & 0xF;
                tilePixels[i] = mapColors[v0];
                i++;
                int v1 = high | tileData[src] >> 4 & 0xF;
                tilePixels[i] = mapColors[v1];
                src++;
                i++;
                int v2 = high | tileData[src] & 0xF;
                tilePixels[i] = mapColors[v2];
                i++;
                int v3 = high | tileData[src] >> 4 & 0xF;
                tilePixels[i] = mapColors[v3];
                src++;
                i++;
                int v4 = high | tileData[src] & 0xF;
                tilePixels[i] = mapColors[v4];
                i++;
                int v5 = high | tileData[src] >> 4 & 0xF;
                tilePixels[i] = mapColors[v5];
                src++;
                i++;
                int v6 = high | tileData[src] & 0xF;
                tilePixels[i] = mapColors[v6];
                i++;
                int v7 = high | tileData[src] >> 4 & 0xF;
                tilePixels[i] = mapColors[v7];
                src++;
            }

            cachedTile = tile;
        }

        // Ring-buffer offset: 8 pixels per tile column and tileRowStride (1088) per tile row. For
        // example x=2, y=1 gives 16 + 1088 = 1104. The 8 pixel rows follow pixelRowStride (136)
        // apart.
        int dst = (x << 3) + y * tileRowStride;
        System.arraycopy(tilePixels, 0, mapBuffer, dst, 8);
        int d1 = dst + pixelRowStride;
        System.arraycopy(tilePixels, 8, mapBuffer, d1, 8);
        int d2 = d1 + pixelRowStride;
        System.arraycopy(tilePixels, 16, mapBuffer, d2, 8);
        int d3 = d2 + pixelRowStride;
        System.arraycopy(tilePixels, 24, mapBuffer, d3, 8);
        int d4 = d3 + pixelRowStride;
        System.arraycopy(tilePixels, 32, mapBuffer, d4, 8);
        int d5 = d4 + pixelRowStride;
        System.arraycopy(tilePixels, 40, mapBuffer, d5, 8);
        int d6 = d5 + pixelRowStride;
        System.arraycopy(tilePixels, 48, mapBuffer, d6, 8);
        int d7 = d6 + pixelRowStride;
        System.arraycopy(tilePixels, 56, mapBuffer, d7, 8);
    }

    /**
     * Redraws every row of the ring buffer from viewY, needed after the view jumps.
     */
    private void drawRows() {
        for (int row = 0; row < bufferRows; row++) {
            drawTileRow(viewX, viewY + (row << 3));
        }
    }

    /**
     * Decodes up to 17 tiles of the tile row at pixel y into the ring buffer, starting at the tile
     * column of pixel x. Negative coordinates are made positive and y is held inside the level.
     */
    private void drawTileRow(int x, int y) {
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        if (y >= levelHeight) {
            y = levelHeight - 1;
        }

        int tx = x >> 3;
        int col = tx % bufferCols;
        int ty = y >> 3;
        int row = ty % bufferRows;
        int sx = tx & 3;
        int sy = ty & 3;
        // Index of the 4x4 block holding tile (tx, ty); blocksWide is the block row stride.
        int tileIdx = (tx >> 2) + (ty >> 2) * blocksWide;
        // Block number * 16 plus the tile's position in its 4x4 block. blockMap entries are read
        // signed, so only 0..127 give a non-negative index.
        int collIdx = (blockMap[tileIdx] << 4) + sx + (sy << 2);
        int count;
        // The count stops at the level's right edge: from x 0 in a 320-px level it would be 39,
        // capped at 17.
        if ((count = levelWidth - 1 - x >> 3) >= bufferCols) {
            count = bufferCols;
        }

        for (int n = 0; n < count; n++) {
            blitTile(col, row, blockTiles[collIdx]);
            col++;
            if (col == bufferCols) {
                col = 0;
            }

            // Crossing into the next block reloads the tile base of that block.
            if (++sx == 4) {
                tileIdx++;
                sx = 0;
                collIdx = (blockMap[tileIdx] << 4) + (sy << 2);
            } else {
                collIdx++;
            }
        }
    }

    /**
     * Decodes up to 17 tiles of the tile column at pixel x, starting at the row of pixel y, in the
     * same way as drawTileRow.
     */
    private void drawTileColumn(int x, int y) {
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        if (x >= levelWidth) {
            x = levelWidth - 1;
        }

        int tx = x >> 3;
        int col = tx % bufferCols;
        int ty = y >> 3;
        int row = ty % bufferRows;
        int sx = tx & 3;
        int sy = ty & 3;
        int tileIdx = (tx >> 2) + (ty >> 2) * blocksWide;
        int collIdx = (blockMap[tileIdx] << 4) + sx + (sy << 2);
        int count;
        // Stops at the bottom edge, at most bufferRows tiles.
        if ((count = levelHeight - 1 - y >> 3) >= bufferRows) {
            count = bufferRows;
        }

        for (int n = 0; n < count; n++) {
            blitTile(col, row, blockTiles[collIdx]);
            row++;
            if (row == bufferRows) {
                row = 0;
            }

            // Crossing into the block below adds one block row and reloads the tile base.
            if (++sy == 4) {
                tileIdx += blocksWide;
                sy = 0;
                collIdx = (blockMap[tileIdx] << 4) + sx;
            } else {
                collIdx += 4;
            }
        }
    }

    /**
     * index is a type 2 object hit by a player. Only when no chain runs and its byte 7 is 0 does
     * byte 7 become 1 and its state 29, and the chain then starts at the object its byte 1 links
     * to.
     */
    private void startChain(int index) {
        if (chainIndex == -1) {
            if (objectData[(index * 8) + 7] == 0) {
                objectData[(index * 8) + 7] = 1;
                objectData[(index * 8) + 0] = 29;
                chainIndex = objectData[(index * 8) + 1];
            }
        }
    }

    /**
     * Reads record index as a start point: 16-bit little-endian x and y, with byte 4 added to y.
     */
    private void loadPlayer1Start(int index) {
        playerPos[0] = unsignedByte(levelRecords[(index * 8) + 0]);
        playerPos[0] += unsignedByte(levelRecords[(index * 8) + 0 + 1]) << 8;
        playerPos[1] = unsignedByte(levelRecords[(index * 8) + 2]);
        playerPos[1] += unsignedByte(levelRecords[(index * 8) + 2 + 1]) << 8;
        playerPos[1] += unsignedByte(levelRecords[(index * 8) + 4]);
    }

    private void loadPlayer2Start(int index) {
        playerPos[2] = unsignedByte(levelRecords[(index * 8) + 0]);
        playerPos[2] += unsignedByte(levelRecords[(index * 8) + 0 + 1]) << 8;
        playerPos[3] = unsignedByte(levelRecords[(index * 8) + 2]);
        playerPos[3] += unsignedByte(levelRecords[(index * 8) + 2 + 1]) << 8;
        playerPos[3] += unsignedByte(levelRecords[(index * 8) + 4]);
    }

    /**
     * Undoes pressSwitch for a linked type 28 switch: its state returns to 0, a target with
     * negative byte 5 comes down 4 px per call, and a type 24 run returns to state 0. With a type
     * 27 link the switch stays at state 1 once its mover was claimed (bit 16).
     */
    private void releaseSwitch(int index) {
        if (objectData[(index * 8) + 2] == 28
                && objectData[(index * 8) + 1] > -1) {
            objectData[(index * 8) + 0] = 0;
            if (objectData[(objectData[(index * 8) + 1] * 8) + 5] < 0) {
                objectData[(objectData[(index * 8) + 1] * 8) + 5] += 4;
            }

            if (objectData[(objectData[(index * 8) + 1] * 8) + 2] == 24) {
                objectData[(objectData[(index * 8) + 1] * 8) + 0] = 0;
                lastActiveSprite = objectData[(index * 8) + 1];
                if (lastActiveSprite + 1 < objectCount) {
                    while (lastActiveSprite + 1 < objectCount && objectData[((lastActiveSprite + 1) * 8) + 2] == 24) {
                        objectData[((lastActiveSprite + 1) * 8) + 0] = 0;
                        lastActiveSprite++;
                    }
                }
            }

            if (objectData[(objectData[(index * 8) + 1] * 8) + 2] == 27) {
                if ((objectData[(index * 8) + 3] & 16) == 0) {
                    objectData[(index * 8) + 0] = 0;
                    return;
                }

                objectData[(index * 8) + 0] = 1;
            }
        }
    }

    private void resetKeys() {
        lastEvent = 0;

        while (lastEvent < 16) {
            releaseHistory[lastEvent] = 0;
            pressHistory[lastEvent] = 0;
            lastEvent++;
        }

        tapCount = 0;
        lastKey = 0;
        pressedKeys = 0;
        prevKeys = 0;
        heldKeys = 0;
        lastKeyMask = 0;
        keyMask = 0;
        eventHead = 0;
        // Both 16-entry histories are cleared above; eventTail restarts at 15.
        eventTail = 15;
    }

    /**
     * Acts on the code a hit test left in contacts[slot]. Type 1 is player one, with index into
     * backgroundObjects; otherwise it is player two, with index into foregroundObjects and
     * contacts[10]. Several codes are rewritten to 0, 1 or 2 afterwards, so later tests see plain
     * ground or nothing.
     */
    private void handleContact(int index, int type, int slot) {
        if (type == 1) {
            // 7 is a coin, which is hidden and adds one; 23 is the level item, which sets its
            // itemFlags bit, raises the count and sets message 1.
            if (contacts[slot] == 7 || contacts[slot] == 23) {
                objectData[(backgroundObjects[index] * 8) + 3] |= 1;
                if (contacts[slot] == 7) {
                    coins++;
                    return;
                }

                itemFlags |= 1 << bitIndex;
                itemCount++;
                message = 1;
                return;
            }

            // 8, 24 and 25 bounce player one off a bonus object, and 9 is a spring that starts a
            // full jump at -9 and counts as ground.
            if (contacts[slot] != 24 && contacts[slot] != 25
                    && contacts[slot] != 8) {
                if (contacts[slot] != 9) {
                    // 21: standing on a switch presses it, and if its target is type 26 or 24 and
                    // the players are within 50 px the camera looks at player two.
                    if (contacts[slot] == 21) {
                        player1OnSwitch = 1;
                        objectData[(backgroundObjects[index] * 8) + 0] = 1;
                        contacts[slot] = 0;
                        if (objectData[(objectData[(backgroundObjects[index] * 8)
                                + 1] * 8) + 2] == 26
                                || objectData[(objectData[(backgroundObjects[index]
                                        * 8) + 1] * 8) + 2] == 24) {
                            deltaX = playerPos[2] - playerPos[0];
                            if (deltaX < 0) {
                                deltaX = -deltaX;
                            }

                            if (deltaX < 50) {
                                focusX = playerPos[2];
                                focusY = playerPos[3] - 20;
                            }
                        }

                        pressSwitch(backgroundObjects[index]);
                        return;
                    }

                    if (contacts[slot] == 15) {
                        triggerSprite(backgroundObjects[index]);
                        contacts[slot] = 1;
                        return;
                    }

                    if (contacts[slot] == 10) {
                        startChain(backgroundObjects[index]);
                        contacts[slot] = 1;
                        return;
                    }

                    // 13, 14, 18 and 19 cost player one a life through contacts[0] = 16; 13 and 14
                    // also put the object into animatedObjects slot 0.
                    if (contacts[slot] == 13
                            || contacts[slot] == 14) {
                        animatedObjects[0] = backgroundObjects[index];
                        contacts[slot] = 0;
                        contacts[0] = 16;
                        return;
                    }

                    if (contacts[slot] == 22) {
                        return;
                    }

                    if (contacts[slot] == 18
                            || contacts[slot] == 19) {
                        contacts[slot] = 0;
                        contacts[0] = 16;
                        return;
                    }

                    // Any other code, 0 included, releases a switch that player one has left and
                    // resets a post's state to 0.
                    if (objectData[(backgroundObjects[index] * 8) + 2] == 28) {
                        player1OnSwitch = 0;
                    }

                    if (objectData[(backgroundObjects[index] * 8) + 2] == 25) {
                        objectData[(backgroundObjects[index] * 8) + 0] = 0;
                    }
                    return;
                }

                if ((flagBits & 4) != 0) {
                    flagBits &= -5;
                }

                flagBits |= 1;
                flagBits &= -5;
                jumpStage = 1;
                countdown = 0;
                speedY = -9;
                contacts[0] = 0;
                contacts[slot] = 1;
                player1Frame = 0;
                jumpDirection = 0;
                flagBits &= -3;
                spinTimer = 0;
                if ((flagBits & 8) != 0) {
                    player1State = 2;
                } else {
                    player1State = 3;
                }
            } else {
                // Unless spinning, the bump gives a hop at -5. The object then gets its bumped
                // state and joins a free bonus slot, which updateObjects finishes two updates
                // later; with both slots busy it is not queued.
                if ((flagBits & 2) == 0) {
                    flagBits |= 1;
                    flagBits &= -5;
                    jumpStage = 1;
                    countdown = 0;
                    speedY = -5;
                    jumpDirection = 0;
                    if ((flagBits & 8) != 0) {
                        player1State = 2;
                    } else {
                        player1State = 3;
                    }

                    player1Frame = 0;
                    contacts[0] = 0;
                }

                if (contacts[slot] == 24) {
                    objectData[(backgroundObjects[index] * 8)
                            + 0] = -3;
                    objectData[(backgroundObjects[index] * 8)
                            + 1] = 6;
                    objectData[(backgroundObjects[index] * 8)
                            + 5] = 4;
                } else if (contacts[slot] == 25) {
                    objectData[(backgroundObjects[index] * 8)
                            + 1] = 6;
                    objectData[(backgroundObjects[index] * 8)
                            + 5] = 4;
                    objectData[(backgroundObjects[index] * 8)
                            + 0] = -2;
                } else {
                    objectData[(backgroundObjects[index] * 8)
                            + 0] = 32;
                }

                // Put the object into the first free bonus slot.
                loopIndex = 0;

                while (loopIndex < 2) {
                    if (bonusSlots[loopIndex] == -1) {
                        bonusSlots[loopIndex] = backgroundObjects[index];
                        bonusTimers[loopIndex] = 0;
                        break;
                    }

                    loopIndex++;
                }
            }
        } else {
            // Player two has fewer outcomes: 21 presses a switch, 15 triggers, 12 is cleared, 10
            // starts a chain, and 13, 14, 18 and 19 cost a life through contacts[8] = 17.
            if (contacts[10] == 21) {
                player2OnSwitch = 1;
                objectData[(foregroundObjects[index] * 8)
                        + 0] = 1;
                contacts[10] = 0;
                pressSwitch(foregroundObjects[index]);
                return;
            }

            if (contacts[10] == 15) {
                triggerSprite(foregroundObjects[index]);
                contacts[10] = 2;
                return;
            }

            if (contacts[10] == 12) {
                contacts[10] = 0;
                return;
            }

            if (contacts[10] == 13 || contacts[10] == 14) {
                contacts[10] = 0;
                contacts[8] = 17;
                animatedObjects[0] = foregroundObjects[index];
                return;
            }

            if (contacts[10] == 10) {
                startChain(foregroundObjects[index]);
                contacts[10] = 2;
                return;
            }

            if (contacts[10] == 18 || contacts[10] == 19) {
                contacts[8] = 17;
                return;
            }

            if (contacts[10] == 22) {
                return;
            }

            if (objectData[(foregroundObjects[index] * 8) + 2] == 28) {
                player2OnSwitch = 0;
            }
        }
    }

    private void releaseSound(int index) {
        soundData[index] = null;
        System.gc();
    }

    private void silence() {
        playSound(0);
        playSound(0);
        stopSound();
        stopSound();
    }

    /**
     * Resets per-life state and every object, brings both post counts down to the smaller one,
     * marks the posts passed again and places both players at the matching start records. It runs
     * after a death and when a level starts.
     */
    private void respawn() {
        player1OnSwitch = 0;
        player2OnSwitch = 0;
        player2Flags = 0;
        jumpDirection = 0;

        for (int i = 0; i < 3; i++) {
            animationTimers[i] = -1;
            animatedObjects[i] = -1;
        }

        for (int i = 0; i < 2; i++) {
            bonusSlots[i] = -1;
            bonusTimers[i] = -1;
            moverSlots[i] = -1;
        }

        moveStep = 1;

        for (int i = 0; i < 11; i++) {
            contacts[i] = 0;
        }

        for (int i = 0; i < objectCount; i++) {
            // Clears bit 1 (hidden) and bit 16 (mover claimed) and resets state and vertical
            // offset; type 27 keeps its byte 7 range.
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

            // checkpoint still holds the value from the previous call here; it is recomputed
            // below.
            if (checkpoint == 0) {
                objectData[(i * 8) + 3] &= -9;
            }

            if (objectData[(i * 8) + 2] == 33
                    && (itemFlags & 1 << bitIndex) != 0) {
                objectData[(i * 8) + 3] |= 1;
            }
        }

        // Both become the smaller of the two, so player1Posts + player2Posts is always even below.
        if (player1Posts > player2Posts) {
            player1Posts = player2Posts;
        } else {
            player2Posts = player1Posts;
        }

        // First the marks of both players are cleared on every listed post.
        loopIndex = 0;
        while (loopIndex < 6) {
            if (posts[(3 * loopIndex) + 1] != -1) {
                objectData[(posts[(3 * loopIndex) + 0] * 8) + 3] &= -9;
                objectData[(posts[(3 * loopIndex) + 0] * 8) + 3] &= -65;
            }
            loopIndex++;
        }

        loopIndex = 0;

        // Bits 8 and 64 are set only on the first player2Posts post entries in use; the loop above
        // cleared them on all.
        while (loopIndex < 6) {
            if (posts[(3 * loopIndex) + 1] != -1 && player2Posts - 1 >= 0
                    && loopIndex <= player2Posts - 1) {
                objectData[(posts[(3 * loopIndex) + 0] * 8) + 3] |= 8;
                objectData[(posts[(3 * loopIndex)
                        + 0] * 8) + 3] |= 64;
            }

            loopIndex++;
        }

        // With equal counts this is 2 * player2Posts. A count of 1..4 gives 2..8; 0 or above 4 gives 0.
        if (player1Posts + player2Posts == 2) {
            checkpoint = 2;
        } else if (player1Posts + player2Posts == 4) {
            checkpoint = 4;
        } else if (player1Posts + player2Posts == 6) {
            checkpoint = 6;
        } else if (player1Posts + player2Posts == 8) {
            checkpoint = 8;
        } else {
            checkpoint = 0;
        }

        for (int i = 0; i < levelRecordCount; i++) {
            if (player1Posts + player2Posts > 0) {
                if (levelRecords[(i * 8) + 6] == checkpoint) {
                    loadPlayer1Start(i);
                }
                if (levelRecords[(i * 8) + 6] == checkpoint + 1) {
                    loadPlayer2Start(i);
                }
            } else {
                if (levelRecords[(i * 8) + 6] == 0) {
                    loadPlayer1Start(i);
                }
                if (levelRecords[(i * 8) + 6] == 1) {
                    loadPlayer2Start(i);
                }
            }
        }

        focusX = playerPos[0];
        focusY = playerPos[1];
        flagBits = 0;
        player1Frame = 0;
        player1State = 1;
        player2Frame = 0;
        player2State = 0;
        countdown = 0;
        player2Active = 1;

        // player1State and player2State were just set, so these tests always pass. With checkpoint 0
        // the view centres on x 68 (136 / 2), giving viewX 4 before clamping.
        if (checkpoint == 0) {
            if (player1State == 1 && player2State == 0) {
                centerOn(bufferWidth >> 1, focusY);
                drawRows();
                return;
            }
        } else if (player1State == 1 && player2State == 0) {
            centerOn(focusX, focusY);
            drawRows();
        }
    }

    private void saveSlot() {
        // Layout: bytes 0..3 header, 4..6 name characters cut to their low 8 bits, 7..12 lives,
        // coins, item flags, item count, next level and a zero.
        byte[] bs = new byte[13];

        for (int i = 0; i < 3; i++) {
            bs[4 + i] = (byte) nameChars[i];
        }

        bs[7] = savedLives;
        bs[8] = savedCoins;
        bs[9] = itemFlags;
        bs[10] = itemCount;
        bs[11] = savedLevel;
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

    // Writes the 7-byte save record; falls back to a 4-byte record if the write fails.
    private void saveOptions() {
        byte[] data = new byte[7];
        // The values are cast to byte, so hitCount or soundVolume above 127 wraps.
        data[5] = (byte) this.soundVolume;
        data[4] = (byte) this.hitCount;
        data[6] = this.choice;
        writeInt(7, data, 0);
        int len;
        if ((len = writeRecord("S0", 0, 7, data)) != 7) {
            writeInt(0, data, 0);
            writeRecord("S0", 0, 4, data);
        }
    }

    private void setScreen(int screen) {
        // This only acts when the screen changes. Old banks are cleared before currentScreen changes, so the
        // clear applies to the old screen; the preload then uses the new one.
        if (this.currentScreen != screen) {
            this.clearStringBanks();
            this.currentScreen = (byte) screen;
            this.preloadStringBanks();
            this.setMessages(null, null);
        }
    }

    /**
     * Makes sure string bank 0 is loaded, then stores the two texts.
     */
    private void setMessages(StringBuffer bottom, StringBuffer top) {
        this.findStringBank(0);
        this.inputBuffer = bottom;
        this.textBuffer = top;
    }

    /**
     * Resumes the loaded sound at gain volume * 255 with the last loop count; volume 0 only stops
     * it.
     */
    private void playSound(int volume) {
        if (this.sound != null) {
            if (volume == 0) {
                this.sound.stop();
                return;
            }
            this.sound.setGain(volume * 255);
            this.sound.play(this.soundLoops);
        }
    }

    private void standPlayer1() {
        // flagBits bit value 8 selects a starting player1State of 0 instead of 1.
        if ((this.flagBits & 8) != 0) {
            this.player1Frame = 0;
            this.player1State = 0;
            return;
        }
        this.player1State = 1;
        this.player1Frame = 0;
    }

    /**
     * Draws the record last read by loadSlot, relative to (x, y): lives, coins as two digits and
     * the item count.
     */
    private void drawSlotSummary(int x, int y, int livesY, int coinsY, int itemsX, int itemsY) {
        this.drawSprite(x + 2, y + livesY, 65556, this.graphics, this.directGraphics);
        this.drawSprite(x + 2, y + 113 - 22, 65549, this.graphics, this.directGraphics);
        this.drawSprite(x + 128 - 2 - 10 - 18 - 4, y + livesY, 65555, this.graphics, this.directGraphics);
        this.drawSprite(x + 2 + 12 + 2, y + livesY + 3, 65536 + this.savedLives, this.graphics, this.directGraphics);
        // savedCoins is drawn as two digits, tens then units.
        this.drawSprite(x + 2 + 10 + 2, y + coinsY, 65536 + this.savedCoins / 10, this.graphics, this.directGraphics);
        this.drawSprite(x + 20, y + coinsY, 65536 + this.savedCoins % 10, this.graphics, this.directGraphics);
        this.drawSprite(x + itemsX - 6, y + itemsY, 65536 + this.itemCount, this.graphics, this.directGraphics);
        this.drawSprite(x + itemsX, y + itemsY, 65547, this.graphics, this.directGraphics);
        this.drawSprite(x + itemsX + 6, y + itemsY, 65541, this.graphics, this.directGraphics);
    }

    /**
     * The group's offset is a 16-bit little-endian pair at group * 2, and the byte there is the
     * group's sound count.
     */
    private int getSoundCount() {
        if (this.soundGroup == -1) {
            return 0;
        }
        int entry = unsignedByte(this.soundGroups[this.soundGroup << 1]) + (this.soundGroups[(this.soundGroup << 1) + 1] << 8);
        return this.soundGroups[entry];
    }

    /**
     * Loads one sound of the current group per call from S0, at its resOffsets skip and length;
     * returns true when all are loaded or when no group is set.
     */
    private boolean loadSoundStep() {
        if (this.soundGroup == -1) {
            return true;
        }
        int entry = unsignedByte(this.soundGroups[this.soundGroup << 1]) + (this.soundGroups[(this.soundGroup << 1) + 1] << 8);
        // soundsLoaded is the load cursor. On an exception it is not advanced, so the next call
        // retries the same sound.
        byte sound = this.soundGroups[entry + 1 + this.soundsLoaded];
        try {
            InputStream stream;
            (stream = this.getClass().getResourceAsStream("S0")).skip(this.resOffsets[sound << 1]);
            loadSoundData(sound, stream, this.resOffsets[1 + (sound << 1)]);
            ++this.soundsLoaded;
        } catch (Exception ex) {
        }
        if (this.soundsLoaded == this.getSoundCount()) {
            return true;
        }
        return false;
    }

    /**
     * Switches to group, releasing the previous group's sounds, and then loads all of its sounds
     * at once. The current group and groups at or past groupCount are ignored.
     */
    private void loadSoundGroup(int group) {
        if (this.soundGroup == group) {
            return;
        }
        if (group >= this.groupCount) {
            return;
        }
        if (this.soundGroup != -1) {
            this.unloadSoundGroup(false);
        }
        int entry = unsignedByte(this.soundGroups[group << 1]) + (this.soundGroups[(group << 1) + 1] << 8);
        try {
            for (int j = this.soundGroups[entry++]; j > 0; --j) {
                byte sound = this.soundGroups[entry++];
                InputStream stream;
                (stream = this.getClass().getResourceAsStream("S0")).skip(this.resOffsets[sound << 1]);
                loadSoundData(sound, stream, this.resOffsets[1 + (sound << 1)]);
            }
        } catch (Exception ex) {
        }
        // soundGroup is set even if a load threw partway, so it marks the resource as selected, not
        // as fully loaded.
        this.soundGroup = (byte) group;
    }

    /**
     * Stops playback and frees each sound of the current group. With false the group is forgotten;
     * with true it stays selected and the step counter restarts, so loadSoundStep can load it
     * again.
     */
    private void unloadSoundGroup(boolean keepLoaded) {
        if (this.soundGroup == -1) {
            return;
        }
        this.playSound(0);
        this.playSound(0);
        this.stopSound();
        this.stopSound();
        int entry = unsignedByte(this.soundGroups[this.soundGroup << 1]) + (this.soundGroups[(this.soundGroup << 1) + 1] << 8);
        int i;
        for (i = this.soundGroups[entry++]; i != 0; --i) {
            this.releaseSound(this.soundGroups[entry++]);
        }
        if (!keepLoaded) {
            this.soundGroup = -1;
            return;
        }
        this.soundsLoaded = 0;
    }

    /**
     * One-time setup that must finish before painting. It reads the sound tables from SB, prepares
     * sound and the key rings, allocates the bank tables with every slot empty, binds tile bank 1,
     * sets the palette and reads the options.
     */
    public final void loadGameData() {
        int i = 0;
        this.soundGroup = -1;
        try {
            // SB holds the group count, a 16-bit table length and the table, the sound count, one
            // byte per sound, two 16-bit values per sound and zero-terminated labels.
            InputStream stream = this.getClass().getResourceAsStream("SB");
            this.groupCount = (byte) stream.read();
            this.soundGroups = new byte[readShort(stream)];
            for (i = 0; i < this.soundGroups.length; ++i) {
                this.soundGroups[i] = (byte) stream.read();
            }
            this.soundCount = (byte) stream.read();
            this.levelFlags = new byte[this.soundCount];
            for (i = 0; i < this.levelFlags.length; ++i) {
                this.levelFlags[i] = (byte) stream.read();
            }
            this.resOffsets = new short[this.soundCount << 1];
            for (i = 0; i < this.resOffsets.length; ++i) {
                this.resOffsets[i] = readShort(stream);
            }
            int labelCount = stream.read();
            this.labelTexts = new StringBuffer[labelCount];
            for (i = 0; i < this.labelTexts.length; ++i) {
                this.labelTexts[i] = new StringBuffer();
                int ch;
                for (ch = stream.read(); ch != 0; ch = stream.read()) {
                    this.labelTexts[i].append((char) ch);
                }
            }
            stream.close();
        } catch (IOException ex) {
        }
        this.initSound(2, this.soundCount);
        this.pressHistory = new int[16];
        this.releaseHistory = new int[16];
        this.resetKeys();
        this.setViewport(0, 0, 128, 128);
        this.tileBankSlots = new byte[bankCount()];
        this.tileAnchorX = new short[bankCount()][];
        this.tileAnchorY = new short[bankCount()][];
        this.tileHeights = new short[bankCount()][];
        this.tileWidths = new short[bankCount()][];
        this.tileSheetX = new short[bankCount()][];
        this.tileSheetY = new short[bankCount()][];
        this.sprites = new Image[bankCount()];
        // -1 marks an empty bank slot, and the same convention applies to stringBankSlots.
        for (i = 0; i < bankCount(); ++i) {
            this.tileBankSlots[i] = -1;
        }
        this.stringBankSlots = new byte[stringBankCount()];
        this.currentScreen = 0;
        for (i = 0; i < stringBankCount(); ++i) {
            this.stringBankSlots[i] = -1;
        }
        menuItems = new StringBuffer[20];
        this.screenCursors = new int[22];
        this.itemPositions = new int[30];
        this.itemShifts = new int[30];
        this.positions = new int[30];
        this.itemSizes = new int[30];
        this.itemImages = new Image[15];
        this.palette = new int[9];
        this.nameChars = new char[3];
        this.board = new char[9];
        // Bank 1 goes to slot 1, the first slot without an image.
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
        this.loadOptions();
        this.random = new Random();
        // run sets canvasCreated to 1 once the canvas is shown.
        this.midlet.canvasCreated = 0;
    }

    private void stopSound() {
        if (this.sound != null) {
            this.sound.stop();
        }
    }

    /**
     * The exception is ignored, so vibraOn is cleared either way.
     */
    private void stopVibra() {
        try {
            DeviceControl.stopVibra();
        } catch (IllegalStateException ex) {
        }
        this.vibraOn = 0;
    }

    private void checkMessages(int playerX) {
        for (this.loopIndex = 0; this.loopIndex < this.levelRecordCount; ++this.loopIndex) {
            this.objX = unsignedByte(this.levelRecords[this.loopIndex * 8 + 0]);
            this.objX += unsignedByte(this.levelRecords[this.loopIndex * 8 + 0 + 1]) << 8;
            this.objY = unsignedByte(this.levelRecords[this.loopIndex * 8 + 2]);
            this.objY += unsignedByte(this.levelRecords[this.loopIndex * 8 + 2 + 1]) << 8;
            // Each map record is 8 bytes: 0-1 x and 2-3 y (low byte first, read unsigned), 4
            // width, 6 type, 7 id or -1 once consumed. An object is hit only if it is still live,
            // near the view, playerX lies strictly inside x..x+width, its type is 14, and bit bitIndex
            // of itemFlags is clear or its id is not 5. For example, bytes 44 and 1 give x = 44 +
            // (1 << 8) = 300.
            if (this.levelRecords[this.loopIndex * 8 + 7] != -1 && this.isNearPlayer(this.objX, 100) != 0 && playerX > this.objX && playerX < this.objX + this.levelRecords[this.loopIndex * 8 + 4] && this.levelRecords[this.loopIndex * 8 + 6] == 14 && ((this.itemFlags & 1 << this.bitIndex) == 0 || this.levelRecords[this.loopIndex * 8 + 7] != 5)) {
                this.message = this.levelRecords[this.loopIndex * 8 + 7];
                this.levelRecords[this.loopIndex * 8 + 7] = -1;
                this.screen = 18;
                this.blinkTimer = 18;
            }
        }
    }

    // Clears the key from the held mask and records its release in a 16-entry ring buffer.
    private void queueRelease(int bits) {
        // Clears these bits from the held mask. For example, mask 21 with bits = 5 leaves 16.
        this.keyMask &= 255 - bits;
        this.releaseHistory[this.eventHead++] |= bits;
        // The mask keeps the head in 0..15, matching the 16-entry releaseHistory.
        this.eventHead &= 15;
    }

    private void checkVibraTimeout() {
        // vibraOn 1 means vibration is running until the deadline in vibraUntil.
        if (this.vibraOn == 1 && System.currentTimeMillis() > this.vibraUntil) {
            this.stopVibra();
        }
    }

    /**
     * Uses the box that the preceding hit test left in objX: hit 6 puts player one 4 px right of
     * the box and any other value 4 px left of it, returning 6 or 5.
     */
    private int pushBeside(int hit, int box) {
        if (hit == 6) {
            this.playerPos[0] = this.objX + this.hitBoxes[(box << 2) + 2] + 4;
            return 6;
        }
        this.playerPos[0] = this.objX - 4;
        return 5;
    }

    /**
     * On hide, sound and vibration stop and keys clear. The strings are dropped and flag bit 4
     * cleared, so paint reloads them, and paused makes the next play frame open the pause screen.
     */
    protected final void hideNotify() {
        this.silence();
        this.flags &= -5;
        this.clearStringBanks();
        this.animOffset = 0;
        this.stopVibra();
        this.paused = true;
        this.resetKeys();
        this.lastEvent = -1;
    }

    /**
     * Returns 1 when x lies inside the window. Any mode other than 0 uses the view, from 64 px
     * left of viewX to 128 px right of it.
     */
    private int isNearPlayer(int x, int mode) {
        if (mode == 0) {
            // With mode 0, the window is relative to the player: 64 behind to 16 ahead.
            return (x < this.playerPos[0] - 64 || x > this.playerPos[0] + 16) ? 0 : 1;
        }
        return (x < this.viewX - 64 || x > this.viewX + 128) ? 0 : 1;
    }

    /**
     * Turns a key into direction and action bits queued through pushInputBit. The corner digits
     * combine directions: 1 is up and left (5), 3 up and right (6), 7 down and left (9), 9 down
     * and right (10). Key -5 sends 16 and 64, and star sends 16 and 32.
     */
    protected final void keyPressed(int keyCode) {
        // tapCount counts consecutive presses of the same key and resets on any other key.
        if (this.lastKey == keyCode) {
            ++this.tapCount;
        } else {
            this.tapCount = 0;
        }
        this.lastKey = keyCode;
        if (keyCode == KEY_NUM1) {
            this.pushInputBit(5);
        } else if (keyCode == KEY_NUM2) {
            this.pushInputBit(4);
        } else if (keyCode == KEY_NUM3) {
            this.pushInputBit(6);
        } else if (keyCode == KEY_NUM4) {
            this.pushInputBit(1);
        } else if (keyCode == KEY_NUM5) {
            this.pushInputBit(16);
        } else if (keyCode == KEY_NUM6) {
            this.pushInputBit(2);
        } else if (keyCode == KEY_NUM7) {
            this.pushInputBit(9);
        } else if (keyCode == KEY_NUM8) {
            this.pushInputBit(8);
        } else if (keyCode == KEY_NUM9) {
            this.pushInputBit(10);
        } else if (keyCode == KEY_NUM0) {
            this.pushInputBit(32);
        } else if (keyCode == -3) {
            this.pushInputBit(1);
        } else if (keyCode == -4) {
            this.pushInputBit(2);
        } else if (keyCode == -1) {
            this.pushInputBit(4);
        } else if (keyCode == -2) {
            this.pushInputBit(8);
        } else if (keyCode == -6 && this.screen != 0) {
            // Key -6 is action (16) on other screens but 128 during play (screen 0), which opens
            // the pause screen.
            this.pushInputBit(16);
        } else if (keyCode == -6 && this.screen == 0) {
            this.pushInputBit(128);
        } else if (keyCode == -7) {
            this.pushInputBit(128);
        } else if (keyCode == -5) {
            this.pushInputBit(80);
        } else if (keyCode == -10) {
            this.pushInputBit(16);
        } else if (keyCode == KEY_POUND) {
            this.pushInputBit(128);
        } else if (keyCode == KEY_STAR) {
            this.pushInputBit(48);
        } else {
            // Keys with no fixed mapping fall back to MIDP game actions.
            final int gameAction;
            if ((gameAction = this.getGameAction(keyCode)) == UP) {
                this.pushInputBit(4);
            } else if (gameAction == DOWN) {
                this.pushInputBit(8);
            } else if (gameAction == LEFT) {
                this.pushInputBit(1);
            } else if (gameAction == RIGHT) {
                this.pushInputBit(2);
            } else if (gameAction == FIRE) {
                this.pushInputBit(80);
            } else if (gameAction == GAME_A) {
                this.pushInputBit(16);
            } else if (gameAction == GAME_B) {
                this.pushInputBit(16);
            } else if (gameAction == GAME_C) {
                this.pushInputBit(16);
            } else if (gameAction == GAME_D) {
                this.pushInputBit(16);
            }
        }
    }

    /**
     * Releases the same bits that keyPressed set for each key, through queueRelease.
     */
    protected final void keyReleased(final int keyCode) {
        if (keyCode == KEY_NUM1) {
            this.queueRelease(5);
        } else if (keyCode == KEY_NUM2) {
            this.queueRelease(4);
        } else if (keyCode == KEY_NUM3) {
            this.queueRelease(6);
        } else if (keyCode == KEY_NUM4) {
            this.queueRelease(1);
        } else if (keyCode == KEY_NUM5) {
            this.queueRelease(16);
        } else if (keyCode == KEY_NUM6) {
            this.queueRelease(2);
        } else if (keyCode == KEY_NUM7) {
            this.queueRelease(9);
        } else if (keyCode == KEY_NUM8) {
            this.queueRelease(8);
        } else if (keyCode == KEY_NUM9) {
            this.queueRelease(10);
        } else if (keyCode == KEY_NUM0) {
            this.queueRelease(32);
        } else if (keyCode == -3) {
            this.queueRelease(1);
        } else if (keyCode == -4) {
            this.queueRelease(2);
        } else if (keyCode == -1) {
            this.queueRelease(4);
        } else if (keyCode == -2) {
            this.queueRelease(8);
        } else if (keyCode == -6) {
            // Pressed as 16 or 128 by the screen at that time, which may change before the
            // release, so both are cleared.
            this.queueRelease(144);
        } else if (keyCode == -7) {
            this.queueRelease(128);
        } else if (keyCode == -5) {
            this.queueRelease(80);
        } else if (keyCode == -10) {
            this.queueRelease(16);
        } else if (keyCode == KEY_POUND) {
            this.queueRelease(128);
        } else if (keyCode == KEY_STAR) {
            this.queueRelease(48);
        } else {
            final int gameAction;
            if ((gameAction = this.getGameAction(keyCode)) == UP) {
                this.queueRelease(4);
            } else if (gameAction == DOWN) {
                this.queueRelease(8);
            } else if (gameAction == LEFT) {
                this.queueRelease(1);
            } else if (gameAction == RIGHT) {
                this.queueRelease(2);
            } else if (gameAction == FIRE) {
                this.queueRelease(80);
            } else if (gameAction == GAME_A) {
                this.queueRelease(16);
            } else if (gameAction == GAME_B) {
                this.queueRelease(16);
            } else if (gameAction == GAME_C) {
                this.queueRelease(16);
            } else if (gameAction == GAME_D) {
                this.queueRelease(16);
            }
        }
    }

    private static void drawLogo(final Graphics graphics, final int logo) {
        try {
            if (logo == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }
            // The image is centred on the 128x128 screen. A missing image draws nothing.
            graphics.drawImage(Image.createImage(new StringBuffer().append("/Z/L").append(logo).append(".png").toString()), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        } catch (IOException ignored) {
        }
    }


	// ==================== Metodos handlers ====================

	protected final void showNotify() {
		flags &= ~0x4; // clear bit 4
		// Restarts the string bank reload at bank 0; paint then reloads one bank a frame until all
		// are back.
		stringBankCursor = 0;
		resetKeys();
		lastEvent = -1;
	}

	public final void run() {

		// Repaint loop, waiting out the rest of each frame up to frameTime ms
		while (midlet.state != GameMidlet.CANVAS_FINISH) {

			// The yield lets the loop see the canvas being shown: without a call here the JIT may
			// read isShown() once and spin forever.
			if (!isShown()) {
				Thread.yield();
				continue;
			}

			// Tells the MIDlet that the canvas is up.
			midlet.canvasCreated = 1;

			frameStart = System.currentTimeMillis();

			repaint();
			serviceRepaints();

			frameElapsed = System.currentTimeMillis() - frameStart;

			if (frameElapsed < frameTime) {
				try {
					synchronized (this) {
						// Sleeps only the remainder: a 15 ms draw with frameTime of 40 waits 25
						// ms.
						wait(frameTime - frameElapsed);
					}
					frameElapsed = System.currentTimeMillis() - frameStart;
				} catch (Exception e) {
				}
			}

			Thread.yield();
		}

		// Reached once midlet.state is CANVAS_FINISH; cleanup runs before the MIDlet is destroyed.
		silence();
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

    /**
     * One frame: input, then the screen whose number screen holds. A screen change resets
     * screenTime, the frame count of the screen, which otherwise counts up once per frame.
     */
    protected void paint(Graphics g) {
        // Every paint rebinds graphics and directGraphics to the Graphics passed in.
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        popKey();
        checkVibraTimeout();
        // After start-up or a hide/show the bound string banks are read again before any text.
        if ((flags & 4) == 0) {
            // The bar counts reloaded banks out of four, and the frame draws nothing else until
            // all are back.
            drawBar(24, 104, 80, 8, stringBankCursor, 4, 0, palette[6], g);
            if (!advanceStringBank())
                return;
            flags |= 4;
            screenTime = 0;
        }
        byte shown = screen;
        int v;
        switch (screen) {
        case 1:
            // The logos, then the tile banks one a frame, then the string banks above.
            if (screenTime == 0) {
                g.setColor(-1);
                g.fillRect(0, 0, 128, 128);
                drawLogo(g, 1);
            } else if (screenTime == 25) {
                drawLogo(g, 2);
            } else if (screenTime == 50) {
                // Banks 0, 2 and 3 are bound to slots of the same number; bank 1 is already in
                // slot 1 from loadGameData.
                tileBankSlots[0] = 0;
                tileBankSlots[2] = 2;
                tileBankSlots[3] = 3;
                tileBankCursor = 0;
            } else if (screenTime > 50) {
                drawBar(24, 104, 80, 8, tileBankCursor, 4, 0, palette[6], g);
                if (advanceTileBank()) {
                    // String banks 0, 1 and 2 go to slots 1, 2 and 3, and clearing flag bit 4
                    // reloads them through the bar above over the next frames.
                    stringBankSlots[0] = 1;
                    stringBankSlots[1] = 2;
                    stringBankSlots[2] = 3;
                    stringBankCursor = 0;
                    flags &= ~4;
                    menuColor = palette[4];
                    // The menu arrows are entries 0 and 1 of tile bank 2.
                    leftArrowSprite = 131072;
                    rightArrowSprite = 131073;
                    // Screen 4 is a page without a cursor.
                    screenCursors[4] = -1;
                    screen = 2;
                }
            }
            break;
        case 2:
            v = scrollMenu(getMenuList(0), true);
            // Main menu rows: 0 opens the slots, 1 the options, 2 the page of screen 4, and 3 ends
            // the program.
            if (v == 0) {
                screen = 5;
            } else if (v == 1) {
                screen = 3;
            } else if (v == 2) {
                screen = 4;
            } else if (v == 3) {
                midlet.state = GameMidlet.CANVAS_FINISH;
            }
            break;
        case 3:
            // Options: the list that shows the sound setting; choosing it switches the sound.
            v = scrollMenu(getMenuList(soundVolume != 0 ? 1 : 4), true);
            if (v == 0) {
                // Toggling rebuilds the list, since screenTime -1 becomes 0 after this frame's
                // increment.
                soundVolume = 1 - soundVolume;
                saveOptions();
                menuReady = 0;
                screenTime = -1;
            } else if (v == 1 || v == -1) {
                screen = 2;
            }
            break;
        case 4:
            if (scrollMenu(getMenuList(5), false) == -1)
                screen = 2;
            break;
        case 5:
            // The three save slots, listed by name, with the one under the cursor summarised.
            if (screenTime == 0) {
                namesRead = 0;
                summarySlot = -1;
                // Reads up to three names into menuItems for the &n markers in the slot list.
                while (loadSlotName(namesRead) == 1)
                    menuItems[namesRead - 1] = new StringBuffer().append(nameChars);
            }
            v = scrollMenu(getMenuList(3), true);
            if (menuReady == 1) {
                loadSlot(cursorPos);
                drawSlotSummary(0, 0, 112, 92, 112, 115);
            }
            if (v == -1) {
                screen = 2;
            } else if (v >= 0 && v < 128) {
                // Only 0 to 127 is a choice, and 128 and above means browsing; an empty slot asks
                // for a name first.
                currentSlot = v;
                menuItems[v].getChars(0, 3, nameChars, 0);
                screen = (byte) (slotEmpty == 1 ? 6 : 7);
            }
            break;
        case 6:
            // Name entry for an empty slot.
            g.setColor(palette[2]);
            g.fillRect(0, 0, 128, 128);
            v = handleTextInput(nameChars, 3);
            drawWrappedText(getString(65537), g, 64, 30, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 118, -1, 1, 0);
            g.setColor(-1);
            for (int i = 0; i < 3; i++) {
                g.drawChar(editText.charAt(i), 48 + i * 16, 56, Graphics.TOP | Graphics.HCENTER);
                if (i == editCursor)
                    g.fillRect(43 + i * 16, 72, 10, 2);
            }
            if (v == 1) {
                editText.getChars(0, 3, nameChars, 0);
                saveSlot();
                screen = 7;
            } else if (v == -1) {
                screen = 5;
            }
            break;
        case 7:
            // Level loading: the slot's level, one loading stage a frame.
            if (screenTime == 0) {
                releaseLevel();
                // A saved level of 0 starts level 1.
                level = (byte) (savedLevel > 0 ? savedLevel : 1);
                bitIndex = (byte) (level - 1);
            }
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            // Level n reads palette, map and collision data from one file, D1, D4, D6, D9, D12 or
            // D14, at different offsets.
            StringBuffer file = new StringBuffer("D").append(new int[] {1, 4, 6, 9, 12, 14}[level - 1]);
            v = advanceLoad(file, file, 728, file, 673);
            drawBar(24, 104, 80, 8, v, 100, 0, palette[6], g);
            // After the last stage the objects are read, the level and players are set up, sound
            // group 0 is loaded and play starts.
            if (v == 100) {
                loadLevel();
                initLevel();
                respawn();
                loadSoundGroup(0);
                resetKeys();
                paused = false;
                screen = 0;
            }
            break;
        case 0:
            if (paused || (pressedKeys & 128) != 0) {
                paused = false;
                stopSound();
                resetKeys();
                cursorPos = 0;
                screen = 8;
                break;
            }
            collectVisibleSprites();
            if (player1State != 6 && player2State != 1)
                updatePlayerState();
            updatePlayer();
            // A life was lost in this update: the phone vibrates for 300 ms.
            if ((player1State == 6 || player2State == 1) && countdown == 0) {
                try {
                    DeviceControl.startVibra(50, 300);
                } catch (IllegalStateException ex) {
                }
                vibraOn = 1;
                vibraUntil = System.currentTimeMillis() + 300;
            }
            renderScene();
            // Both players past the finish post: the slot keeps lives, coins, items and the next level.
            if (player1Posts == 5 && player2Posts == 5) {
                savedLives = lives;
                savedCoins = coins;
                // After level 6 the slot goes back to level 0, which screen 7 reads as level 1.
                savedLevel = (byte) (level < 6 ? level + 1 : 0);
                saveSlot();
                screen = 9;
            }
            break;
        case 8:
            // Pause, over the frozen scene.
            v = drawMenu(g, getMenuList(soundVolume != 0 ? 2 : 11));
            // Row 0 or back resumes, row 1 toggles sound and redraws the menu, and row 2 leaves
            // the level for the main menu.
            if (v == 0 || v == -1) {
                paused = false;
                resetKeys();
                screen = 0;
            } else if (v == 1) {
                soundVolume = 1 - soundVolume;
                saveOptions();
                screenTime = -1;
            } else if (v == 2) {
                releaseLevel();
                screen = 2;
            }
            break;
        case 18:
            // A level-1 message by its record id, or game over (message 1); a key leaves.
            if (screenTime == 0)
                drawBanner(message == 1 ? 65539 : 196608 | message);
            // Game over uses string 3 of bank 1 and other messages strings of bank 3. A key after
            // game over returns to the main menu, and after a message it resumes play.
            if (pressedKeys != 0) {
                if (message == 1) {
                    releaseLevel();
                    screen = 2;
                } else {
                    resetKeys();
                    screen = 0;
                }
            }
            break;
        case 9:
            // Level complete, or after the last level the ending; then the next level or the menu.
            if (screenTime == 0)
                drawBanner(level < 6 ? 65540 : 65541);
            // Keys are ignored for the first 10 frames.
            if (pressedKeys != 0 && screenTime > 10) {
                if (level == 6)
                    releaseLevel();
                screen = (byte) (level < 6 ? 7 : 2);
            }
            break;
        }
        // The new screen also rebuilds its menu from scratch and starts sliding in.
        if (screen != shown) {
            blinkTimer = screen;
            screenTime = 0;
            menuReady = 0;
            slideMode = 0;
            releaseItemImages();
        } else {
            screenTime++;
        }
    }

    // A text in a band across the middle of the screen.
    private void drawBanner(int id) {
        // Flags 3 draw the text outlined and centred vertically on y 64.
        graphics.setColor(menuColor);
        graphics.fillRect(0, 34, 128, 60);
        drawWrappedText(getString(id), graphics, 64, 64, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 118, -1, 3, 0);
    }

    // A full-screen list (or, without a cursor, a text page) on the menu background.
    private int scrollMenu(int[] ids, boolean list) {
        // Clears to the menu background each frame; at frame 10 the slide-in is over and scrolling
        // starts. list false draws no arrows and skips centring.
        graphics.setColor(palette[2]);
        graphics.fillRect(0, 0, 128, 128);
        if (screenTime == 10)
            slideMode = 1;
        int v = updateScrollMenu(graphics, ids, 0, ids.length, 1, list, list);
        // The cursor is remembered for this screen once the menu is built.
        if (menuReady == 1 && cursorPos >= 0)
            screenCursors[screen] = cursorPos;
        return v;
    }
}
