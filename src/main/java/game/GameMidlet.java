/*
 * A MIDlet whose constructor builds the game canvas, loads its data and starts its thread;
 * startApp passes a launch-count trial check, then shows the canvas, while the byte state moves
 * from create to run and, on destroy, to finish.
 */
package game;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    /**
     * Static, so after one passing check any later startApp in the same run, such as a resume
     * after pause, skips the trial call.
     */
    private static boolean s_isMasTrialActived = false;
    
    static final byte CANVAS_CREATE = 1;
    static final byte CANVAS_RUN = 2; 
    static final byte CANVAS_FINISH = 0;
    
    public Display display;
    public GameCanvas canvas;
    
    public byte canvasCreated;
    public byte state = CANVAS_CREATE;

    protected void startApp()
    throws MIDletStateChangeException {
    	
    	// Trial check runs once per launch; an expired trial stops here
    	if (!s_isMasTrialActived) {
    		if (TrialOnLaunches.expirationOnLaunches(this)) return;
    		s_isMasTrialActived = true;
            TrialOnLaunches.setIsCheckedExpiration();
    	}

        startCanvas();
    }    
    
    public final void startCanvas()
    {        
    
        // The guard shows the canvas only on the first call; later calls leave the display as it
        // is.
        if (state == CANVAS_CREATE) {
            display.setCurrent(canvas);      
            state = CANVAS_RUN;
 
        }
    }    

    public final void pauseApp() {
         canvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        state = CANVAS_FINISH;
    }
    
    
    public GameMidlet() {
        display = Display.getDisplay(this);        
        if (state == CANVAS_CREATE) {
            canvas = new GameCanvas(this);
            canvasCreated = 1;
            canvas.loadGameData();        
            // The canvas runs as a Runnable on its own thread, started before startApp shows it.
            new Thread(canvas).start();


        }
    }
}
