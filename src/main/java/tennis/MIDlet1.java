package tennis;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

public class MIDlet1 extends MIDlet {

  private Display display;
  public TennisCanvas gameCanvas;
  

  public MIDlet1() 
  {
    display = Display.getDisplay(this);
  }

  public void showGame() {
    try {
      display.setCurrent(gameCanvas);
    } catch (Exception e) {
        System.out.println("sdsd");
    }

  }
  

  /**
   * The canvas, whose thread loads the art at once, is made here, where the host has made this
   * MIDlet current and its resources can be found; a resumed MIDlet keeps its canvas.
   */
  public void startApp() {
    if (gameCanvas == null)
      gameCanvas = new TennisCanvas(this);
    showGame();
  }

  public void pauseApp() {
    // Reports the paused state to the application manager directly; nothing is released here.
    notifyPaused();
  }

  /**
   * Any exception from iMidlet.fxEnd is swallowed, so destroying never fails with
   * MIDletStateChangeException. The application manager is then told that the MIDlet has ended.
   */
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    try {
      iMidlet.fxEnd();
    } catch (Exception e) {
    }
    notifyDestroyed();
  }
  
    public void shutdownFx() {
        try { iMidlet.fxEnd(); } catch (Exception e) {}
    }

    public void releaseFx() {
        try { iMidlet.fxEnd(); } catch (Exception e) {}
    }

}
