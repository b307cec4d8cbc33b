package tennis;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts MIDlet1 in MicroEmulator's headless phone, in the test JVM, and works its keys.
 */
class Phone {

  /**
   * Returns the new MIDlet1 once its canvas has loaded and drawn the menu.
   */
  static MIDlet1 start() throws InterruptedException {
    Object before = MIDletBridge.getCurrentMIDlet();
    Thread host = new Thread(
        () -> Headless.main(new String[] {"--appclassloader", "system", "tennis.MIDlet1"}));
    host.setDaemon(true);
    host.start();
    for (int i = 0; i < 400; i++) {
      Object m = MIDletBridge.getCurrentMIDlet();
      if (m instanceof MIDlet1 && m != before) {
        TennisCanvas c = ((MIDlet1) m).gameCanvas;
        if (c != null && c.images != null && c.images[100] != null) {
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
    await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  /**
   * Presses a key and lets it go as soon as the game thread waits for its release, as a quick tap
   * on the keypad does, then gives the thread time to act on it.
   */
  static void press(TennisCanvas c, int key) throws InterruptedException {
    c.keyPressed(key);
    for (int i = 0; i < 2000 && c.keyIndex != Math.abs(key); i++) {
      Thread.sleep(1);
    }
    c.keyReleased(key);
    Thread.sleep(100);
  }

  /**
   * Holds a key down for a while, as a finger on the keypad does.
   */
  static void hold(TennisCanvas c, int key, int millis) throws InterruptedException {
    c.keyPressed(key);
    Thread.sleep(millis);
    c.keyReleased(key);
  }

  /**
   * Waits up to twenty seconds for a condition that the game thread makes true.
   */
  static boolean await(Condition done) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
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
