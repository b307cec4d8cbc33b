package tennis;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MIDlet1 in MicroEmulator's headless phone, in the test JVM, and works its keys.
 */
class Phone {

  /**
   * Returns the new MIDlet1 once its canvas has loaded and drawn the menu.
   */
  static MIDlet1 start() throws InterruptedException {
    final Object before = MIDletBridge.getCurrentMIDlet();
    Thread host = new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--appclassloader", "system", "tennis.MIDlet1"});
      }
    });
    host.setDaemon(true);
    host.start();
    for (int i = 0; i < 400; i++) {
      Object m = MIDletBridge.getCurrentMIDlet();
      if (m instanceof MIDlet1 && m != before) {
        TennisCanvas c = ((MIDlet1) m).gameCanvas;
        if (c.images != null && c.images[100] != null) {
          return (MIDlet1) m;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the MIDlet did not reach the menu");
  }

  /**
   * Ends the game thread, wherever it is.
   */
  static void stop(MIDlet1 m) throws InterruptedException {
    TennisCanvas c = m.gameCanvas;
    c.quitRequested = true;
    c.inMenu = false;
    c.clearKeys();
    c.gameThread.join(5000);
  }

  /**
   * Presses and releases a key as the phone's keypad does, and gives the game thread time to act.
   */
  static void press(TennisCanvas c, int key) throws InterruptedException {
    c.keyPressed(key);
    Thread.sleep(200);
    c.keyReleased(key);
    Thread.sleep(200);
  }

  /**
   * Waits up to ten seconds for a condition that the game thread makes true.
   */
  static boolean await(Condition done) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      if (done.holds()) {
        return true;
      }
      Thread.sleep(50);
    }
    return done.holds();
  }

  interface Condition {
    boolean holds();
  }
}
