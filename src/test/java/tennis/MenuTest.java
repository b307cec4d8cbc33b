/*
 * Works the menu through key taps on a running MIDlet1. The cursor position is read from
 * menuPosition in steps of 3000 per entry, and select walks to an entry before pressing 0 on it.
 * Screen output is checked by sampling one back-buffer pixel, sound output by counting
 * end-of-media events, and the MIDlet's end by MicroEmulator going back to its Launcher.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest {

  MIDlet1 midlet;
  TennisCanvas canvas;

  @Before
  public void start() throws Exception {
    this.midlet = Phone.start();
    this.canvas = this.midlet.gameCanvas;
  }

  @After
  public void stop() throws Exception {
    Phone.stop(this.midlet);
  }

  /**
   * Six entries sit at 0 to 15000, so six presses of 4 reach any entry from anywhere; from 0,
   * entry 2 takes two presses to 6000.
   */
  void select(int entry) throws Exception {
    for (int i = 0; i < 6 && this.canvas.menuPosition != entry * 3000; i++) {
      Phone.press(this.canvas, Canvas.KEY_NUM4);
    }
    assertEquals(entry * 3000, this.canvas.menuPosition);
    Phone.press(this.canvas, Canvas.KEY_NUM0);
  }

  @Test
  public void cursorMovesOneEntryAPressAndWrapsAtBothEnds() throws Exception {
    // Key 1 moves up and key 4 moves down by 3000; going up from 0 wraps to 15000, and going down
    // from 15000 wraps to 0.
    Phone.press(this.canvas, Canvas.KEY_NUM1);
    assertEquals(15000, this.canvas.menuPosition);
    Phone.press(this.canvas, Canvas.KEY_NUM4);
    assertEquals(0, this.canvas.menuPosition);
    Phone.press(this.canvas, Canvas.KEY_NUM4);
    assertEquals(3000, this.canvas.menuPosition);
    Phone.press(this.canvas, Canvas.KEY_NUM1);
    assertEquals(0, this.canvas.menuPosition);
  }

  @Test
  public void courtAndDifficultyCycleThroughThree() throws Exception {
    // Each press on the court or difficulty entry steps 0, 1, 2 and back to 0, and the menu stays
    // open throughout.
    for (int court : new int[] {1, 2, 0}) {
      select(1);
      assertEquals(court, this.canvas.court);
    }
    for (int difficulty : new int[] {1, 2, 0}) {
      select(2);
      assertEquals(difficulty, this.canvas.difficulty);
    }
    assertTrue(this.canvas.inMenu);
  }

  @Test
  public void soundFlipsAndABounceSoundsOnlyWhenOn() throws Exception {
    final int[] played = new int[1];
    // Counts each complete playback of sound slot 4, the one that a bounce plays.
    this.canvas.sounds[4].addPlayerListener(new PlayerListener() {
      public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
          played[0]++;
        }
      }
    });
    select(3);
    assertFalse(this.canvas.soundOn);
    bounce();
    assertEquals(0, played[0]);
    select(3);
    assertTrue(this.canvas.soundOn);
    bounce();
    assertTrue(Phone.await(() -> played[0] == 1));
  }

  // A ball falling through the ground on this tick.
  void bounce() throws Exception {
    // As in the rules tests, the update sets the height to zero and turns vy upward; the sleep
    // gives a playback time to reach its end.
    this.canvas.ball.height = 10;
    this.canvas.ball.vy = -2000;
    this.canvas.updateBall();
    Thread.sleep(300);
  }

  @Test
  public void keysShowsTheKeyListUntilAKeyIsPressed() throws Exception {
    assertTrue(Phone.await(this::showsCourtThumbnail));
    select(4);
    for (int i = 0; i < 10; i++) {
      assertFalse(showsCourtThumbnail());
      Thread.sleep(50);
    }
    Phone.press(this.canvas, Canvas.KEY_NUM0);
    assertTrue(Phone.await(this::showsCourtThumbnail));
    assertTrue(this.canvas.inMenu);
  }

  // The menu draws the chosen court's thumbnail at (115, 30); the key list does not.
  boolean showsCourtThumbnail() {
    // The point (130, 45) lies 15 pixels into the thumbnail; the menu counts as shown when that
    // screen pixel equals image slot 4's top-left pixel.
    int[] pixel = new int[1];
    this.canvas.backBuffer.getRGB(pixel, 0, 1, 130, 45, 1, 1);
    int[] court = new int[1];
    this.canvas.images[4].getRGB(court, 0, 1, 0, 0, 1, 1);
    return pixel[0] == court[0];
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    // Exit and pound both set quitRequested, and MicroEmulator then returns to its Launcher.
    select(5);
    assertTrue(this.canvas.quitRequested);
    assertEnded();
  }

  @Test
  public void poundInTheMenuEndsTheMidlet() throws Exception {
    Phone.press(this.canvas, Canvas.KEY_POUND);
    assertTrue(this.canvas.quitRequested);
    assertEnded();
  }

  void assertEnded() throws Exception {
    assertTrue(Phone.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
  }
}
