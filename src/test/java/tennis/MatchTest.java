/*
 * Drives whole matches in the headless phone: each test starts a fresh MIDlet1, taps or holds keys
 * through Phone, and polls the canvas fields that the running game thread changes. Scores are
 * forced by writing the players' fields and then ending a point with onPointEnd, so a test can
 * jump straight to 40, a set point or a match point. Phone.await bounds every wait, and the @After
 * step ends the game thread so that the next test gets a new MIDlet.
 */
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

  /**
   * Assumes the menu cursor is on entry 0, where key 0 starts play; the wait ends once the menu is
   * left and image slot 0 has been filled.
   */
  void playNow() throws Exception {
    Phone.press(this.canvas, Canvas.KEY_NUM0);
    assertTrue(Phone.await(() -> !this.canvas.inMenu && this.canvas.images[0] != null));
  }

  // The given player wins the open point, on the score fields set before.
  void winPoint(int player) throws Exception {
    // Waiting for pointOver to clear makes the forced point land in open play, not while the last
    // point is still being closed.
    assertTrue(Phone.await(() -> !this.canvas.pointOver));
    // The count is raised before onPointEnd reads it: from 3 against 0 it becomes 4, which closes
    // the game.
    this.canvas.players[player].points += 1;
    this.canvas.lastScorer = player;
    this.canvas.onPointEnd(player);
  }

  // The given player wins the match point, at two sets, five games and 40.
  void winMatchPoint(int player) throws Exception {
    // With two sets, five games and 3 points against a fresh opponent, the one point that winPoint
    // adds closes the game, the set and the match together.
    GameState winner = this.canvas.players[player];
    winner.sets = 2;
    winner.games = 5;
    winner.points = 3;
    winPoint(player);
  }

  void assertFreshMatch() {
    for (GameState p : this.canvas.players) {
      assertEquals(0, p.points);
      assertEquals(0, p.games);
      assertEquals(0, p.sets);
    }
  }

  /**
   * Returns the ARGB value at (0, 0); two images with equal corner pixels are taken as the same
   * picture.
   */
  static int pixel(Image image) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0];
  }

  @Test
  public void playNowStartsAFreshMatchOnTheChosenCourtAtTheChosenDifficulty() throws Exception {
    // From entry 0, key 4 moves to entry 1 and key 0 picks court 1; key 4 moves to entry 2 and two
    // presses of 0 take difficulty from 0 to 2; two presses of 1 bring the cursor back to entry 0
    // for playNow.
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
    assertEquals(6, this.user.state);
  }

  @Test
  public void sevenServesWithThePowerBuiltWhileItIsHeld() throws Exception {
    playNow();
    // Holding 7 must reach state 3 and build powerMeter; the release strikes the serve, whose
    // vDepth is 800 plus five per meter unit, e.g. a meter of 20 gives 900.
    this.canvas.keyPressed(Canvas.KEY_NUM7);
    Thread.sleep(400);
    assertEquals(3, this.user.state);
    assertTrue(this.canvas.powerMeter > 0);
    this.canvas.keyReleased(Canvas.KEY_NUM7);
    assertTrue(Phone.await(() -> this.user.hitter));
    Thread.sleep(20);
    assertEquals(800 + 5 * this.canvas.powerMeter, this.canvas.ball.vDepth);
  }

  @Test
  public void theKeysMoveTheUserWithinItsHalfAndTheViewFollows() throws Exception {
    playNow();
    // Held for a second, key 6 stops x at 4000 with the view offset at -2950; held for 1.5 s, key
    // 5 stops x at 500 with the offset at -500, so both values are limits.
    Phone.hold(this.canvas, Canvas.KEY_NUM6, 1000);
    Thread.sleep(200);
    assertEquals(4000, this.user.x);
    assertEquals(-2950, this.canvas.cameraOffsetX);
    Phone.hold(this.canvas, Canvas.KEY_NUM5, 1500);
    Thread.sleep(200);
    assertEquals(500, this.user.x);
    assertEquals(-500, this.canvas.cameraOffsetX);

    Phone.hold(this.canvas, Canvas.KEY_NUM7, 100);
    assertTrue(Phone.await(() -> this.user.hitter));
    Phone.hold(this.canvas, Canvas.KEY_NUM1, 300);
    assertTrue(this.user.y > -11500);
  }

  @Test
  public void aGameWonHandsTheServeToTheCpuWhichServesByItself() throws Exception {
    playNow();
    // From 40-0 the forced point wins the game and hands the serve to the CPU, which must wait
    // more than four seconds in state 6 before striking, with vDepth -800 - 3 * 55, that is -965.
    this.user.points = 3;
    winPoint(0);
    assertTrue(Phone.await(() -> this.user.games == 1));
    assertEquals(1, this.canvas.server);
    assertTrue(Phone.await(() -> this.cpu.state == 6));
    long held = System.currentTimeMillis();
    assertTrue(Phone.await(() -> this.cpu.hitter));
    assertTrue(System.currentTimeMillis() - held > 4000);
    Thread.sleep(20);
    assertEquals(-800 - 3 * 55, this.canvas.ball.vDepth);
  }

  @Test
  public void aSetWonStartsTheGamesAgain() throws Exception {
    playNow();
    this.user.games = 5;
    this.cpu.games = 4;
    this.user.points = 3;
    winPoint(0);
    assertTrue(Phone.await(() -> this.user.sets == 1));
    assertEquals(0, this.user.games + this.cpu.games);
    assertTrue(Phone.await(() -> !this.canvas.pointOver));
  }

  @Test
  public void theUsersMatchMovesTheRoundOnceTheCpusSendsPlayToTheMenuAndTheFinalEndsTheTournament() throws Exception {
    playNow();
    // The user's match win moves the round to semi and the court to 1 just once: a second later
    // neither has moved again.
    winMatchPoint(0);
    assertTrue(Phone.await(() -> this.canvas.round == "semi"));
    assertEquals(1, this.canvas.court);
    Thread.sleep(1000);
    assertEquals("semi", this.canvas.round);
    assertEquals(1, this.user.matchesWon);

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
    this.user.sets = 1;
    this.cpu.games = 3;
    this.user.points = 2;
    Phone.press(this.canvas, Canvas.KEY_POUND);
    assertTrue(Phone.await(() -> this.canvas.inMenu));
    playNow();
    assertFreshMatch();
  }
}
