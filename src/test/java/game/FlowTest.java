package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Lives, game over, messages, level end, pause, sound and vibration. */
public class FlowTest {

    /** Player one falls into the first pit; frames until the life is lost. */
    static void fall(Phone p) throws Exception {
        p.canvas.playerPos[0] = PlayTest.pit(p) + 16;
        for (int i = 0; i < 20 && p.canvas.player1State != 6; i++)
            p.frame();
        assertEquals(6, p.canvas.player1State);
    }

    /** Frames while player one's dying sprite rises, until play goes on or ends. */
    static void rise(Phone p) {
        for (int i = 0; i < 150 && p.canvas.player1State == 6 && p.canvas.screen == 0; i++)
            p.frame();
    }

    @Test
    public void aLifeIsLostAndThePlayersRespawnAtTheCheckpoint() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        int post = c.objectX[p.obj(25)];
        c.playerPos[2] = post + 10; // both players past the first post
        c.playerPos[0] = post + 20;
        p.frame();
        assertEquals(1, c.player2Posts);
        fall(p);
        assertEquals(2, c.lives);
        rise(p);
        assertEquals(1, c.player1State); // playing again
        assertEquals(post, c.playerPos[0]); // at the post's spawn records
        assertEquals(PlayTest.FLOOR, c.playerPos[1]);
        assertEquals(post - 8, c.playerPos[2]);
        assertEquals(2, c.lives);
        p.close();
    }

    @Test
    public void theLastLifeLostEndsTheGame() throws Exception {
        Phone p = new Phone();
        Phone.save("S1", new byte[] {13, 0, 0, 0, 'Z', 'E', 'D', 1, 0, 0, 0, 0, 0}); // one life
        assertTrue(p.launch());
        p.until(2);
        p.play(0);
        assertEquals(1, p.canvas.lives);
        fall(p);
        rise(p);
        assertEquals(18, p.canvas.screen);
        assertEquals(1, p.canvas.message); // game over
        p.press(-5);
        assertEquals(2, p.canvas.screen); // main menu
        p.close();
    }

    @Test
    public void aMessageIsShownOnceAndDismissedByAKey() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        c.keyPressed('6');
        for (int i = 0; i < 20 && c.screen == 0; i++)
            p.frame();
        assertEquals(18, c.screen);
        assertEquals(2, c.message); // message 2 of level 1
        int x = c.playerPos[0];
        p.frames(5);
        assertEquals(x, c.playerPos[0]); // play waits for the key
        c.keyReleased('6');
        p.press(-5);
        p.frames(5);
        assertEquals(0, c.screen); // back in play, still on the trigger: not shown again
        p.close();
    }

    @Test
    public void aCompletedLevelIsSavedToTheSlotAndReadBack() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        int finish = 0; // the last post along the level
        for (int i = 0; i < c.objectCount; i++)
            if (c.objectData[i * 8 + 2] == 25)
                finish = Math.max(finish, c.objectX[i]);
        c.coins = 12;
        c.playerPos[2] = finish + 4; // both players past it
        c.playerPos[0] = finish + 6;
        c.keyPressed('6');
        c.keyPressed(-6); // in play, behind the walk key: applied on the next screen
        p.frame();
        assertEquals(9, c.screen);
        c.keyReleased(-6);
        c.keyReleased('6');
        p.frames(3);
        assertEquals(0, c.lastKeyMask); // no key left held
        assertArrayEquals(new byte[] {13, 0, 0, 0, 'A', 'A', 'A', 3, 12, 0, 0, 2, 0}, Phone.record("S1"));
        assertTrue(p.close());
        assertTrue(p.launch());
        p.until(2);
        p.play(0); // the slot, no longer empty, goes straight to its level
        assertEquals(2, p.canvas.level);
        assertEquals(12, p.canvas.coins);
        p.close();
    }

    @Test
    public void pauseFreezesPlayAndContinueResumesIt() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        p.press('#');
        assertEquals(8, c.screen);
        int x = c.playerPos[2];
        p.frames(5);
        assertEquals(x, c.playerPos[2]); // player two stands still
        p.pick(0); // continue
        assertEquals(0, c.screen);
        p.frames(3);
        assertTrue(c.playerPos[2] > x);
        // an interruption (another screen shown over the game) pauses it too, and one during
        // the pause menu leaves it there, so that one Continue resumes play
        Display d = Display.getDisplay(p.midlet);
        for (int n = 0; n < 2; n++) {
            d.setCurrent(new Form("call"));
            for (int i = 0; i < 200 && !c.paused; i++) // hideNotify comes on the event thread
                Thread.sleep(10);
            assertTrue(c.paused);
            d.setCurrent(c);
            for (int i = 0; i < 200 && d.getCurrent() != c; i++)
                Thread.sleep(10);
            p.frames(6); // the texts are read again, then the pause menu
            assertEquals(8, c.screen);
        }
        p.pick(0);
        p.frames(2);
        assertEquals(0, c.screen);
        p.close();
    }

    @Test
    public void aLostLifePlaysItsSoundUnlessTheSoundIsOff() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        GameCanvas c = p.canvas;
        p.press('#'); // the pause stops any sound
        p.pick(0);
        assertFalse(c.sound.playing);
        fall(p);
        assertTrue(c.sound.playing);
        assertEquals(255, c.sound.gain);
        rise(p);
        p.press('#');
        p.pick(1); // sound off
        assertEquals(0, c.soundVolume);
        p.pick(0);
        assertFalse(c.sound.playing);
        fall(p);
        assertFalse(c.sound.playing);
        p.close();
    }

    @Test
    public void vibrationStopsAtItsDeadline() throws Exception {
        Phone p = Phone.atMenu();
        p.play(0);
        fall(p);
        assertTrue(DeviceControl.vibrating);
        p.frame();
        assertTrue(DeviceControl.vibrating); // before the deadline
        Thread.sleep(Math.max(0, p.canvas.vibraUntil - System.currentTimeMillis()) + 20);
        p.frame();
        assertFalse(DeviceControl.vibrating);
        assertEquals(0, p.canvas.vibraOn);
        p.close();
    }
}
