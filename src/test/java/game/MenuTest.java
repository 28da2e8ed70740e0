package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options, help, save slots, name entry and exit. */
public class MenuTest {

    @Test
    public void soundOptionIsSavedAndReadBackAfterARestart() throws Exception {
        Phone p = Phone.atMenu();
        p.pick(1);
        p.until(3);
        p.pick(0);
        assertEquals(0, p.canvas.soundVolume);
        assertArrayEquals(new byte[] {7, 0, 0, 0, 0, 0, 0}, Phone.record("S0"));
        p.pick(1);
        p.until(2);
        assertTrue(p.close());
        assertTrue(p.launch()); // the same phone, so the same record stores
        assertEquals(0, p.canvas.soundVolume);
        p.close();
    }

    @Test
    public void helpPageScrollsAndAnyOtherKeyLeaves() throws Exception {
        Phone p = Phone.atMenu();
        p.pick(2);
        p.until(4);
        p.built();
        assertEquals(-1, p.canvas.cursorPos); // a text page, no cursor
        p.press(-2);
        assertEquals(-8, p.canvas.scrollTarget); // scrolled down 8 px
        p.press(-1);
        assertEquals(0, p.canvas.scrollTarget);
        p.press(-5);
        assertEquals(2, p.canvas.screen);
        p.close();
    }

    @Test
    public void slotsListTheirNamesAndAUsedSlotLoadsItsLevel() throws Exception {
        Phone p = new Phone();
        // slot 2 saved at level 3 with 2 lives and 7 coins: int 13, name, lives, coins, items, count, level, 0
        Phone.save("S2", new byte[] {13, 0, 0, 0, 'Z', 'E', 'D', 2, 7, 0, 0, 3, 0});
        assertTrue(p.launch());
        p.until(2);
        p.pick(0);
        p.until(5);
        p.built();
        assertEquals("AAA ZED AAA", GameCanvas.menuItems[0] + " " + GameCanvas.menuItems[1] + " " + GameCanvas.menuItems[2]);
        p.pick(1);
        assertEquals(1, p.canvas.currentSlot);
        assertEquals(7, p.canvas.screen); // a used slot goes straight to loading
        p.until(0);
        assertEquals(3, p.canvas.level);
        assertEquals(2, p.canvas.lives);
        assertEquals(7, p.canvas.coins);
        p.close();
    }

    @Test
    public void nameTypedByMultiTapAndUpDownIsSavedAndListedAgain() throws Exception {
        Phone p = Phone.atMenu();
        p.pick(0);
        p.until(5);
        p.pick(1); // an empty slot
        assertEquals(6, p.canvas.screen);
        p.press('2');
        p.press('2'); // B
        p.press('6');
        p.press('6');
        p.press('6'); // O, in the next place
        assertEquals("BOA", p.canvas.editText.toString());
        p.press(-4);
        p.press(-1);
        p.press(-1); // A, B, C
        p.press(-2); // back to B
        p.press(-5);
        assertEquals(7, p.canvas.screen);
        assertArrayEquals(new byte[] {13, 0, 0, 0, 'B', 'O', 'B', 3, 0, 0, 0, 0, 0}, Phone.record("S2"));
        assertTrue(p.close());
        assertTrue(p.launch());
        p.until(2);
        p.pick(0);
        p.until(5);
        p.built();
        assertEquals("BOB", GameCanvas.menuItems[1].toString());
        p.close();
    }

    @Test
    public void nameEntryIsCancelledByHashAndRightSoftKey() throws Exception {
        Phone p = Phone.atMenu();
        p.pick(0);
        p.until(5);
        int[] cancels = {'#', -7};
        for (int k : cancels) {
            p.pick(0);
            assertEquals(6, p.canvas.screen);
            p.press('5');
            p.press(k);
            assertEquals(5, p.canvas.screen);
        }
        assertNull(Phone.record("S1"));
        p.close();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone p = Phone.atMenu();
        p.pick(3);
        assertEquals(0, p.midlet.state);
        assertTrue(p.close()); // the canvas loop ended and notified its destruction
    }

    @Test
    public void recordsWithAWrongHeaderReadAsEmpty() throws Exception {
        Phone p = new Phone();
        Phone.save("S0", new byte[] {8, 0, 0, 0, 0, 0, 0}); // not 7: sound stays on
        Phone.save("S1", new byte[] {12, 0, 0, 0, 'Z', 'E', 'D', 2, 7, 0, 0, 3, 0}); // not 13
        assertTrue(p.launch());
        assertEquals(1, p.canvas.soundVolume);
        p.until(2);
        p.pick(0);
        p.until(5);
        p.built();
        assertEquals("AAA", GameCanvas.menuItems[0].toString());
        p.pick(0);
        assertEquals(6, p.canvas.screen); // an empty slot: name entry
        p.close();
    }

    @Test
    public void nameCursorStaysWithinTheThreeLetters() throws Exception {
        Phone p = Phone.atMenu();
        p.pick(0);
        p.until(5);
        p.pick(0);
        p.press(-3); // already at the first letter
        assertEquals(0, p.canvas.editCursor);
        int[] keys = {'2', '3', '4', '5'}; // each new digit moves on, the last stays on the last letter
        for (int k : keys)
            p.press(k);
        assertEquals("ADJ", p.canvas.editText.toString());
        p.press(-4);
        assertEquals(2, p.canvas.editCursor);
        p.close();
    }
}
