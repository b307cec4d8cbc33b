package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Matches played from the keys, with the game loop running.
 */
public class MatchTest {

  MIDlet1 midlet;
  TennisCanvas canvas;
  GameState user;
  GameState cpu;

  @Before
  public void start() throws Exception {
    this.midlet = Phone.start();
    this.canvas = this.midlet.gameCanvas;
    this.user = this.canvas.players[0];
    this.cpu = this.canvas.players[1];
  }

  @After
  public void stop() throws Exception {
    Phone.stop(this.midlet);
  }

  void playNow() throws Exception {
    Phone.press(this.canvas, Canvas.KEY_NUM0);
    assertTrue(Phone.await(() -> !this.canvas.inMenu && this.canvas.images[0] != null));
  }

  // The given player wins the open point, on the score fields set before.
  void winPoint(int player) throws Exception {
    assertTrue(Phone.await(() -> !this.canvas.pointOver));
    this.canvas.players[player].frames += 1;
    this.canvas.lastScorer = player;
    this.canvas.onPointEnd(player);
  }

  // The given player wins the match point, at two sets, five games and 40.
  void winMatchPoint(int player) throws Exception {
    GameState winner = this.canvas.players[player];
    winner.angle = 2;
    winner.byteCount = 5;
    winner.frames = 3;
    winPoint(player);
  }

  void assertFreshMatch() {
    for (GameState p : this.canvas.players) {
      assertEquals(0, p.frames);
      assertEquals(0, p.byteCount);
      assertEquals(0, p.angle);
    }
  }

  static int pixel(Image image) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0];
  }

  @Test
  public void playNowStartsAFreshMatchOnTheChosenCourtAtTheChosenDifficulty() throws Exception {
    Phone.press(this.canvas, Canvas.KEY_NUM4);
    Phone.press(this.canvas, Canvas.KEY_NUM0);
    Phone.press(this.canvas, Canvas.KEY_NUM4);
    Phone.press(this.canvas, Canvas.KEY_NUM0);
    Phone.press(this.canvas, Canvas.KEY_NUM0);
    Phone.press(this.canvas, Canvas.KEY_NUM1);
    Phone.press(this.canvas, Canvas.KEY_NUM1);
    playNow();
    assertEquals(1, this.canvas.court);
    assertEquals(pixel(this.canvas.images[5]), pixel(this.canvas.images[0]));
    assertEquals(2, this.canvas.difficulty);
    assertFreshMatch();
    assertEquals(0, this.canvas.server);
    assertEquals(6, this.user.charCount);
  }

  @Test
  public void sevenServesWithThePowerBuiltWhileItIsHeld() throws Exception {
    playNow();
    this.canvas.keyPressed(Canvas.KEY_NUM7);
    Thread.sleep(400);
    assertEquals(3, this.user.charCount);
    assertTrue(this.canvas.powerMeter > 0);
    this.canvas.keyReleased(Canvas.KEY_NUM7);
    assertTrue(Phone.await(() -> this.user.caseFlag));
    Thread.sleep(20);
    assertEquals(800 + 5 * this.canvas.powerMeter, this.canvas.ball.charLimit);
  }

  @Test
  public void theKeysMoveTheUserWithinItsHalfAndTheViewFollows() throws Exception {
    playNow();
    Phone.hold(this.canvas, Canvas.KEY_NUM6, 1000);
    Thread.sleep(200);
    assertEquals(4000, this.user.nullCount);
    assertEquals(-2950, this.canvas.cameraOffsetX);
    Phone.hold(this.canvas, Canvas.KEY_NUM5, 1500);
    Thread.sleep(200);
    assertEquals(500, this.user.nullCount);
    assertEquals(-500, this.canvas.cameraOffsetX);

    Phone.hold(this.canvas, Canvas.KEY_NUM7, 100);
    assertTrue(Phone.await(() -> this.user.caseFlag));
    Phone.hold(this.canvas, Canvas.KEY_NUM1, 300);
    assertTrue(this.user.forCount > -11500);
  }

  @Test
  public void aGameWonHandsTheServeToTheCpuWhichServesByItself() throws Exception {
    playNow();
    this.user.frames = 3;
    winPoint(0);
    assertTrue(Phone.await(() -> this.user.byteCount == 1));
    assertEquals(1, this.canvas.server);
    assertTrue(Phone.await(() -> this.cpu.charCount == 6));
    long held = System.currentTimeMillis();
    assertTrue(Phone.await(() -> this.cpu.caseFlag));
    assertTrue(System.currentTimeMillis() - held > 4000);
    Thread.sleep(20);
    assertEquals(-800 - 3 * 55, this.canvas.ball.charLimit);
  }

  @Test
  public void aSetWonStartsTheGamesAgain() throws Exception {
    playNow();
    this.user.byteCount = 5;
    this.cpu.byteCount = 4;
    this.user.frames = 3;
    winPoint(0);
    assertTrue(Phone.await(() -> this.user.angle == 1));
    assertEquals(0, this.user.byteCount + this.cpu.byteCount);
    assertTrue(Phone.await(() -> !this.canvas.pointOver));
  }

  @Test
  public void theUsersMatchMovesTheRoundOnceTheCpusSendsPlayToTheMenuAndTheFinalEndsTheTournament() throws Exception {
    playNow();
    winMatchPoint(0);
    assertTrue(Phone.await(() -> this.canvas.round == "semi"));
    assertEquals(1, this.canvas.court);
    Thread.sleep(1000);
    assertEquals("semi", this.canvas.round);
    assertEquals(1, this.user.gotoCount);

    winMatchPoint(1);
    assertTrue(Phone.await(() -> this.canvas.inMenu));
    playNow();
    Thread.sleep(500);
    assertFalse(this.canvas.inMenu);
    assertFreshMatch();

    // The final won: the cup's board runs and ends the tournament in the menu.
    this.canvas.round = "fin";
    winMatchPoint(0);
    assertTrue(Phone.await(() -> this.canvas.round == "vinto"));
    assertTrue(Phone.await(() -> this.canvas.inMenu));
    assertEquals("quarti", this.canvas.round);
    playNow();
    assertFreshMatch();
  }

  @Test
  public void poundDuringPlayGoesBackToTheMenuAndTheNextMatchIsFresh() throws Exception {
    playNow();
    this.user.angle = 1;
    this.cpu.byteCount = 3;
    this.user.frames = 2;
    Phone.press(this.canvas, Canvas.KEY_POUND);
    assertTrue(Phone.await(() -> this.canvas.inMenu));
    playNow();
    assertFreshMatch();
  }
}
