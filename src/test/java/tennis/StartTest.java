/*
 * Boots the MIDlet in the headless phone and checks that every listed image slot and sound slot 4
 * are filled by the time the menu is up, and that the game thread then stays alive, idling in the
 * menu.
 */
package tennis;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  // The image slots that loadImages, the loading screen and the menu fill.
  static final int[] LOADED_SLOTS = {
    3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 22, 23, 24, 25, 26, 27, 28, 29, 30,
    31, 32, 36, 37, 38, 51, 52, 53, 54, 55, 56, 57, 58, 59, 62, 63, 64, 65, 66, 67, 68, 69, 70,
    71, 72, 76, 77, 78, 94, 95, 100, 102, 103, 104, 111, 115
  };

  @Test
  public void startsInMicroEmulatorLoadsArtAndSoundAndWaitsInTheMenu() throws Exception {
    MIDlet1 m = Phone.start();
    try {
      TennisCanvas c = m.gameCanvas;
      for (int slot : LOADED_SLOTS) {
        assertNotNull("image slot " + slot, c.images[slot]);
      }
      assertNotNull("sound slot 4", c.sounds[4]);
      // A pause before the checks shows that the menu and the game thread last past the first
      // draw.
      Thread.sleep(300);
      assertTrue(c.inMenu);
      assertTrue(c.gameThread.isAlive());
    } finally {
      Phone.stop(m);
    }
  }
}
