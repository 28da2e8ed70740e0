package game;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

/**
 * A phone for one test: a fresh MicroEmulator with record stores in memory, the game launched
 * through GameMidlet.startApp (so behind the trial check), and frames painted by the test.
 *
 * Frames: the MIDlet's own canvas thread keeps calling repaint()/serviceRepaints(). Here the
 * display component ignores repaint requests, so that thread never paints; every frame comes
 * from {@link #frame()} on the test thread, and key presses go straight to the canvas. No
 * frame runs between two calls of the test, so the game state can be read without races.
 */
final class Phone {
    private static Phone last; // a phone left running by a failed test is ended by the next one
    final List<MIDlet> destroyed = new Vector<MIDlet>(); // filled on the canvas thread
    final Common common;
    final Image screen;
    final Graphics g;
    GameMidlet midlet;
    GameCanvas canvas;

    /** A fresh phone with empty record stores; the game is launched by {@link #launch()}. */
    Phone() throws InterruptedException {
        if (last != null && last.midlet != null)
            last.close();
        last = this;
        final DisplayComponent display = new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int w, int h) {
                // the canvas thread's repaints paint nothing; the test paints the frames
            }
        };
        EmulatorContext ctx = new EmulatorContext() {
            final J2SEDeviceDisplay device = new J2SEDeviceDisplay(this);
            final J2SEInputMethod input = new J2SEInputMethod();
            final J2SEFontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return device;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Logger.removeAllAppenders();
        common = new Common(ctx) {
            // Records the MIDlet's notifyDestroyed instead of starting MicroEmulator's launcher.
            public void notifyDestroyed(MIDletContext c) {
                destroyed.add(c == null ? null : c.getMIDlet());
            }
        };
        common.initParams(new ArrayList<Object>(Arrays.asList(new Object[] {"--resizableDevice", "128", "128", "--rms", "memory"})),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.getRecordStoreManager().init(common);
        screen = Image.createImage(128, 128);
        g = screen.getGraphics();
    }

    /** Creates GameMidlet as MicroEmulator does and calls startApp; true if the canvas is then shown. */
    boolean launch() throws Exception {
        // The trial flag is static for the JVM's run; cleared here so each launch of a test
        // passes through the trial check like a fresh start of the phone.
        Field f = GameMidlet.class.getDeclaredField("s_isMasTrialActived");
        f.setAccessible(true);
        f.setBoolean(null, false);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = (GameMidlet) Class.forName("game.GameMidlet").newInstance();
        canvas = midlet.canvas;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        // setCurrent is asynchronous; the canvas's showNotify has run once it is current.
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() != canvas; i++)
            Thread.sleep(10);
        return Display.getDisplay(midlet).getCurrent() == canvas;
    }

    /** A fresh phone with the game launched and shown. */
    static Phone start() throws Exception {
        Phone p = new Phone();
        assertTrue("canvas shown", p.launch());
        return p;
    }

    /** A fresh phone at the main menu with its list built. */
    static Phone atMenu() throws Exception {
        Phone p = start();
        p.until(2);
        p.built();
        return p;
    }

    void frame() {
        canvas.paint(g);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** Press, frame, release, frame: the canvas applies one buffered key event a frame. */
    void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    /** Paints frames until the screen number (screen) is the given one. */
    void until(int screen) {
        for (int i = 0; i < 400 && canvas.screen != screen; i++)
            frame();
        assertTrue("screen " + screen + ", at " + canvas.screen, canvas.screen == screen);
    }

    /** Paints frames until the scroll menu has built its items and takes keys. */
    void built() {
        for (int i = 0; i < 40 && canvas.menuReady != 1; i++)
            frame();
        assertTrue("menu built", canvas.menuReady == 1);
    }

    /** In a list: down until item n is highlighted, then select. */
    void pick(int n) {
        if (canvas.screen != 8) // the pause box is drawn whole at once; the others build
            built();
        for (int i = 0; i < 8 && canvas.cursorPos != n; i++)
            press(-2);
        press(-5);
    }

    /** From the main menu: Play, slot n, a name if empty, then frames until play runs. */
    void play(int slot) {
        pick(0);
        until(5);
        pick(slot);
        if (canvas.screen == 6)
            press(-5);
        until(0);
        frames(20); // the countdown: player two waits for it
    }

    /**
     * Ends the MIDlet as its exit does (state 0), waits until its canvas loop has finished
     * (destroyApp, notifyDestroyed), and tells whether it notified. Waiting for the loop keeps
     * the next launch off MicroEmulator's MIDlet tables while this one leaves them.
     */
    boolean close() throws InterruptedException {
        midlet.state = 0;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement s : e.getValue())
                if (s.getClassName().equals(GameCanvas.class.getName()) && s.getMethodName().equals("run"))
                    e.getKey().join(3000);
        return destroyed.contains(midlet);
    }

    /** Index of the first object of a type in the loaded level (types as GameCanvas reads them from the level file). */
    int obj(int type) {
        for (int i = 0; i < canvas.objectCount; i++)
            if (canvas.objectData[i * 8 + 2] == type)
                return i;
        throw new AssertionError("no object of type " + type);
    }

    /** A private rule of the canvas, called by reflection. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Record 1 of a record store, or null. */
    static byte[] record(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !Arrays.asList(names).contains(store))
            return null;
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    static void save(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }
}
