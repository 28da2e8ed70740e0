package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** Play in level 1 (objects as GameCanvas reads them from the level file D2), and the rules under it. */
public class PlayTest {
    static final int FLOOR = 96; // player one's feet on the level-1 floor; player two's are at 104

    /** x of the first pit: no floor under player two's feet there. */
    static int pit(Phone p) throws Exception {
        int x = 8;
        while (((Byte) p.call("lookupTile", x, 106)).byteValue() != 0)
            x += 8;
        return x;
    }

    @Test
    public void levelLoadsAndItsPlayFrameRuns() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        assertEquals(1, c.level);
        InputStream objects = GameCanvas.class.getResourceAsStream("D2");
        assertEquals(objects.read() | objects.read() << 8, c.objectCount); // level 1's objects
        assertEquals(24, c.playerPos[0]); // its start record
        assertEquals(FLOOR, c.playerPos[1]);
        p.g.setColor(0xFF00FF);
        p.g.fillRect(0, 0, 128, 128);
        p.frame();
        assertEquals(0, c.screen);
        int[] rgb = new int[1];
        p.screen.getRGB(rgb, 0, 1, 64, 40, 1, 1);
        assertTrue(rgb[0] != 0xFFFF00FF); // the frame drew the map
        p.close();
    }

    @Test
    public void playerWalksJumpsAndLandsOnTheFloorAndOnAnObject() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        c.keyPressed('4');
        p.frames(3);
        c.keyReleased('4');
        p.frame();
        assertEquals(24 - 9, c.playerPos[0]); // 3 px a frame
        p.press('2');
        int top = FLOOR;
        for (int i = 0; i < 20; i++, p.frame())
            top = Math.min(top, c.playerPos[1]);
        assertTrue("rose " + top, top < FLOOR - 20);
        assertEquals(FLOOR, c.playerPos[1]); // landed on the floor
        assertEquals(0, c.flagBits & 1); // jump over
        int b = p.obj(11); // a solid block: drop player one onto it
        c.playerPos[0] = c.objectX[b] + 8;
        c.playerPos[1] = c.objectY[b] - 20;
        p.frames(15);
        int blockTop = c.objectY[b] + c.hitBoxes[c.objectData[b * 8 + 6] * 4 + 1] + 3;
        assertEquals(blockTop, c.playerPos[1]);
        assertEquals(0, c.flagBits & 1);
        p.close();
    }

    @Test
    public void aCoinIsCounted() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        int coin = p.obj(10);
        c.keyPressed('6');
        for (int i = 0; i < 10 && c.coins == 0; i++)
            p.frame();
        assertEquals(1, c.coins);
        assertEquals(1, c.objectData[coin * 8 + 3] & 1); // taken: no longer drawn or hit
        p.close();
    }

    @Test
    public void aSwitchOpensItsGate() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        int sw = p.obj(28);
        int gate = c.objectData[sw * 8 + 1];
        c.playerPos[0] = c.objectX[sw] + 14; // player one onto the switch
        p.frames(4);
        assertEquals(1, c.objectData[sw * 8]); // pressed
        assertEquals(-16, c.objectData[gate * 8 + 5]); // lifting 4 px a frame
        p.frames(10);
        assertEquals(-32, c.objectData[gate * 8 + 5]); // open
        c.playerPos[2] = c.objectX[gate] - 8; // player two walks under it
        p.frames(30);
        assertEquals(0, c.player2State);
        assertTrue(c.playerPos[2] > c.objectX[gate] + 16);
        p.close();
    }

    @Test
    public void secondPlayerWalksOnceTheCountdownIsOver() throws Exception {
        Phone p = Phone.atMenu();
        p.pick(0);
        p.until(5);
        p.pick(0);
        p.press(-5);
        p.until(0);
        GameCanvas c = p.canvas;
        int x = c.playerPos[2];
        p.frames(10);
        assertEquals(0, c.flagBits & 0x20);
        assertEquals(x, c.playerPos[2]); // waits during the countdown
        p.frames(10);
        assertEquals(0x20, c.flagBits & 0x20);
        int x2 = c.playerPos[2];
        p.frames(10);
        assertEquals(x2 + 10, c.playerPos[2]); // then 1 px a frame
        p.close();
    }

    @Test
    public void secondPlayerFallingIntoAPitCostsALife() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        c.playerPos[2] = pit(p) + 8;
        for (int i = 0; i < 20 && c.player2State == 0; i++)
            p.frame();
        assertEquals(1, c.player2State); // dying
        assertEquals(2, c.lives);
        p.close();
    }

    @Test
    public void hitTestsGiveTheContactOfEachObjectType() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        assertEquals(7, hit(p, p.obj(10), 0, FLOOR + 2, 1)); // coin: collected
        assertEquals(9, hit(p, p.obj(1), 4, FLOOR + 2, 1)); // spring: bounce
        assertEquals(20, hit(p, p.obj(25), 0, FLOOR + 2, 1)); // post: checkpoint
        int b = p.obj(11);
        int top = c.objectY[b] + c.hitBoxes[c.objectData[b * 8 + 6] * 4 + 1]; // the block's box
        assertEquals(1, hit(p, b, 6, top + 3, 1)); // player one on top: stands on it
        assertEquals(top + 3, c.playerPos[1]);
        assertEquals(2, hit(p, b, 6, top - 1, 0)); // player two on top
        assertEquals(top - 1, c.playerPos[3]);
        assertEquals(19, hit(p, p.obj(26), 4, 108, 0)); // closed gate: deadly to player two
        assertEquals(0, hit(p, b, 60, FLOOR + 2, 1)); // far away: nothing
        p.close();
    }

    /** resolveHit for a 10x20 body whose left edge is dx right of object i's x. */
    static int hit(Phone p, int i, int dx, int feet, int side) throws Exception {
        GameCanvas c = p.canvas;
        c.playerPos[0] = c.objectX[i] + dx + 4;
        return ((Byte) p.call("resolveHit", c.objectX[i] + dx, feet, (byte) 10, (byte) 20, (byte) i,
                c.objectData[i * 8 + 6], (byte) side)).intValue();
    }

    @Test
    public void tileLookupGivesTheFloorAttributes() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        assertEquals(1, tile(p, 30, 100)); // player one's floor
        assertEquals(96, c.tileTop); // the cell's origin: y in tileTop, x in tileLeft
        assertEquals(24, c.tileLeft);
        assertEquals(2, tile(p, 30, 108)); // player two's floor
        assertEquals(0, tile(p, 30, 50)); // air
        assertEquals(6, tile(p, 140, 70)); // wall
        assertEquals(0, tile(p, pit(p) + 8, 100)); // pit
        p.close();
    }

    static int tile(Phone p, int x, int y) throws Exception {
        return ((Byte) p.call("lookupTile", x, y)).intValue();
    }

    @Test
    public void viewScrollsAtMost8PxClampedToTheLevelAndCentresOnAPoint() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        p.call("scrollTo", 100, 0);
        assertEquals(8, c.viewX);
        p.call("scrollTo", -50, -50);
        assertEquals(0, c.viewX);
        assertEquals(0, c.viewY);
        for (int i = 0; i < 80; i++)
            p.call("scrollTo", 1000, 50);
        assertEquals(640 - 128, c.viewX); // right edge of the level
        assertEquals(0, c.viewY); // the level is one screen high
        p.call("panTo", 570, 64);
        assertEquals(570 - 64, c.viewX); // centred on x 570
        p.close();
    }

    @Test
    public void theViewShowsEveryRowOfTheWrappedMapBuffer() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        int w = c.bufferWidth;
        int h = c.bufferHeight;
        for (int i = 0; i < w * h; i++) // each buffer row in its own 4-4-4 colour
            c.mapBuffer[i] = (short) ((i / w >> 4) << 8 | (i / w & 15) << 4);
        c.viewX = 0;
        c.viewY = h + 10; // a view starting at buffer row 10
        p.call("drawScrollingMap");
        int[] rgb = new int[128];
        p.screen.getRGB(rgb, 0, 1, 0, 0, 1, 128);
        for (int y = 0; y < 128; y++) {
            int row = (10 + y) % h;
            assertEquals("screen row " + y, (row >> 4) * 0x11 << 16 | (row & 15) * 0x11 << 8, rgb[y] & 0xFFFFFF);
        }
        p.close();
    }

    @Test
    public void moversCarryPlayerTwoTheWayTheyMove() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        int m = p.obj(27); // travel 3: 24 px
        c.moverSlots[0] = (byte) m;
        c.objectData[m * 8 + 1] = 1; // on its way back
        int[][] cases = {{3, -8, 1}, {4, 8, -1}}; // mode, x offset, its step back toward 0
        for (int[] k : cases) {
            c.objectData[m * 8 + 4] = (byte) k[0];
            c.objectData[m * 8] = (byte) k[1];
            int x = c.playerPos[2];
            p.call("updateMovers");
            assertEquals(k[1] + k[2], c.objectData[m * 8]);
            assertEquals(x + k[2], c.playerPos[2]); // player two rides along
        }
        c.objectData[m * 8 + 4] = 1; // mode 1 rises to -24
        p.call("updateMovers");
        assertEquals(-1, c.objectData[m * 8 + 5]);
        p.close();
    }

    @Test
    public void runsThatEndAtTheLastObjectStayInsideTheObjectTable() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        int sw = p.obj(28);
        int last = c.objectCount - 1;
        c.objectData[(last - 1) * 8 + 2] = 24; // a run of two gates closes the table
        c.objectData[last * 8 + 2] = 24;
        c.objectData[sw * 8 + 1] = (byte) (last - 1);
        p.call("pressSwitch", sw);
        assertEquals(12, c.objectData[last * 8]); // opened
        assertEquals(last, c.lastActiveSprite);
        p.call("releaseSwitch", sw);
        assertEquals(0, c.objectData[last * 8]); // closed
        c.objectData[last * 8 + 2] = 3; // a crumbling block as the last object, done crumbling in slot 1
        c.objectData[last * 8 + 7] = 0;
        c.animatedObjects[0] = c.animatedObjects[2] = -1;
        c.animatedObjects[1] = (byte) last;
        c.animationTimers[1] = 3;
        p.call("updateObjects");
        assertEquals(1, c.objectData[last * 8 + 3] & 1); // gone
        p.close();
    }
}
