/*
 * Drives a Phone through launch and start-up: a first launch runs and counts itself in the trial
 * record, a record already at its limit keeps the canvas from showing, and start-up frames lead to
 * the main menu, whose cursor wraps.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Launch behind the trial check and start-up to the main menu. */
public class StartTest {

    @Test
    public void startShowsTheCanvasAndCountsTheLaunch() throws Exception {
        Phone p = new Phone();
        assertTrue(p.launch());
        assertEquals(2, p.midlet.state); // running
        assertEquals(1, Phone.record("trial")[3]); // the trial check counted this launch
        p.close();
    }

    @Test
    public void launchPastTheTrialLimitIsRefused() throws Exception {
        Phone p = new Phone();
        // The fourth byte holds the launch count, as the first test reads back.
        Phone.save("trial", new byte[] {0, 0, 0, 20}); // 20 launches used up
        assertFalse(p.launch());
        // setCurrent is asynchronous, so this wait keeps the next check from passing only because
        // nothing has happened yet.
        Thread.sleep(200);
        assertTrue(Display.getDisplay(p.midlet).getCurrent() != p.canvas);
        assertEquals(1, p.midlet.state); // never ran
        p.close();
    }

    @Test
    public void startUpReachesTheMainMenuWithItsBanksLoaded() throws Exception {
        Phone p = Phone.start();
        for (int i = 0; i < 70 && p.canvas.screen == 1; i++)
            p.frame();
        assertEquals(2, p.canvas.screen);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, p.canvas.tileBankSlots);
        assertArrayEquals(new byte[] {1, 2, 3, -1}, p.canvas.stringBankSlots);
        p.built();
        assertEquals(0, p.canvas.cursorPos);
        p.press(-2);
        assertEquals(1, p.canvas.cursorPos);
        p.press(-1);
        p.press(-1);
        // From item 1, two presses up pass item 0 and wrap to the last item, 3.
        assertEquals(3, p.canvas.cursorPos); // wraps to Exit
        p.close();
    }
}
