/*
 * Checks scoring, serving, bouncing, shot choice and the round ladder by setting fields on a
 * loaded canvas and calling one of its methods at a time, in place of the ended game thread's
 * loop. Each helper builds one situation in full, such as a serve landing or a ball within reach,
 * then makes the single call that judges it.
 */
package tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the matches rest on, run through the canvas's own methods on a canvas that has
 * loaded and whose game thread has ended, so that nothing else moves its fields.
 */
public class RulesTest {

  TennisCanvas canvas;
  GameState user;
  GameState cpu;
  Config ball;

  /**
   * Starting and then stopping leaves the images and sounds loaded with no thread moving fields;
   * turning sound off keeps bounces silent.
   */
  @Before
  public void load() throws Exception {
    MIDlet1 m = Phone.start();
    Phone.stop(m);
    this.canvas = m.gameCanvas;
    this.user = this.canvas.players[0];
    this.cpu = this.canvas.players[1];
    this.ball = this.canvas.ball;
    this.canvas.soundOn = false;
  }

  /**
   * Raw point counts go in and updateScore turns them into the shown strings, and into a game once
   * one side leads by two past 40.
   */
  void points(int user, int cpu) {
    this.user.points = user;
    this.cpu.points = cpu;
    this.canvas.updateScore();
  }

  void assertShown(String user, String cpu) {
    assertEquals(user, this.user.score);
    assertEquals(cpu, this.cpu.score);
  }

  @Test
  public void pointsRunToGameAndTheServerChanges() {
    // Scores of 1, 2 and 3 show 15, 30 and 40; at 4-3 the leader shows adv, and 4-4 shows 40-40
    // again. At 4-6, two clear, the CPU takes the game, both counts reset to zero and the serve
    // passes to 1; 4-2 then gives the user a game and returns the serve to 0.
    points(1, 0);
    assertShown("15", "0");
    points(2, 1);
    assertShown("30", "15");
    points(3, 3);
    assertShown("40", "40");
    points(4, 3);
    assertShown("adv", "40");
    points(4, 4);
    assertShown("40", "40");
    points(4, 5);
    assertShown("40", "adv");
    assertEquals(0, this.cpu.games);
    points(4, 6);
    assertEquals(1, this.cpu.games);
    assertEquals(1, this.canvas.server);
    assertEquals(0, this.user.points + this.cpu.points);
    points(4, 2);
    assertEquals(1, this.user.games);
    assertEquals(0, this.canvas.server);
  }

  @Test
  public void setsGoToSixWithTwoClearOrSevenFiveOrATiebreak() {
    this.user.games = 5;
    this.cpu.games = 4;
    points(4, 0);
    assertEquals(1, this.user.sets);
    assertEquals(0, this.user.games + this.cpu.games);

    // setOver is cleared by hand so that each assertFalse below checks only the new set.
    this.canvas.setOver = false;
    this.user.games = 5;
    this.cpu.games = 5;
    points(0, 4);
    assertFalse(this.canvas.setOver);
    points(0, 4);
    assertEquals(1, this.cpu.sets);

    // At 6-5 a CPU game makes 6-6 and opens a tiebreak, where points show as plain numbers; 7-6 is
    // not enough, and 8-6 takes the set, so the tiebreak needs two clear.
    this.canvas.setOver = false;
    this.user.games = 6;
    this.cpu.games = 5;
    points(0, 4);
    assertTrue(this.canvas.tiebreak);
    points(7, 6);
    assertShown("7", "6");
    assertFalse(this.canvas.setOver);
    points(8, 6);
    assertTrue(this.canvas.setOver);
    assertFalse(this.canvas.tiebreak);
    assertEquals(2, this.user.sets);
    assertEquals(0, this.user.points);
    assertEquals(0, this.cpu.points);
  }

  // The point that wins the match has just ended.
  void winMatch(GameState winner) {
    // Four points stand for a point just won, so updateRally, with pointOver set, closes game, set
    // and match at once.
    winner.sets = 2;
    winner.games = 5;
    winner.points = 4;
    this.canvas.pointOver = true;
    this.canvas.updateRally();
  }

  @Test
  public void threeSetsWinTheMatchAndTheUsersWinMovesTheRoundOnOnce() {
    this.canvas.drawEnabled = true;
    winMatch(this.user);
    // A second updateRally must not move the round again; the match count rises to 1 and the sets
    // reset. Winning the round named fin gives vinto and court 0, and a CPU win returns to the
    // menu.
    assertEquals("semi", this.canvas.round);
    assertEquals(1, this.canvas.court);
    this.canvas.updateRally();
    assertEquals("semi", this.canvas.round);
    assertEquals(1, this.user.matchesWon);
    assertEquals(0, this.user.sets);

    this.canvas.round = "fin";
    winMatch(this.user);
    assertEquals("vinto", this.canvas.round);
    assertEquals(0, this.canvas.court);

    winMatch(this.cpu);
    assertTrue(this.canvas.inMenu);
  }

  // The user's serve lands at (lateral, depth) while the serve is open.
  void serveLands(int lateral, int depth) {
    // The user's serve is still open and uncontacted, with the ball and its shadow on the ground,
    // so updateBallOutcome judges it as a landing serve.
    this.user.hitter = true;
    this.user.state = 1;
    this.ball.contact = false;
    this.ball.x = lateral;
    this.ball.depth = depth;
    this.ball.height = 0;
    this.canvas.ballShadow.height = 0;
    this.canvas.updateBallOutcome();
  }

  // The CPU's serve meets the net low, on its way to the user's half.
  void cpuServesIntoTheNet() {
    // Moving from depth 300 by -400 carries the ball past depth 0 at height 600, low enough to
    // count as meeting the net.
    this.canvas.rallyActive = true;
    this.cpu.hitter = true;
    this.user.hitter = false;
    this.ball.depth = 300;
    this.ball.vDepth = -400;
    this.ball.height = 600;
    this.ball.vy = 0;
    this.canvas.updateBall();
  }

  @Test
  public void aServeOutsideTheBoxOrIntoTheNetIsAFaultAndTheSecondGivesThePointAway() {
    // At 0-0 the user serves from side 1, into lateral -3650..0.
    assertEquals(1, this.canvas.serveSide);
    // At 0-0, lateral -1000 lands in the box and play goes on. At lateral 1000 the serve is a
    // fault that moves serveState to 2, and startPoint keeps it at 2. Depth 7000 is then a second
    // fault and gives the CPU its point.
    serveLands(-1000, 3000);
    assertFalse(this.canvas.pointOver);
    this.canvas.startPoint(0);
    serveLands(1000, 3000);
    assertTrue(this.canvas.pointOver);
    assertEquals(2, this.user.serveState);
    assertEquals(0, this.cpu.points);

    this.canvas.startPoint(0);
    assertEquals(2, this.user.serveState);
    serveLands(-1000, 7000);
    assertTrue(this.canvas.pointOver);
    assertEquals(1, this.cpu.points);

    // At 0-15 it serves from side 0, into lateral 0..3550.
    this.canvas.startPoint(0);
    assertEquals(0, this.canvas.serveSide);
    serveLands(1000, 3000);
    assertFalse(this.canvas.pointOver);

    this.canvas.server = 1;
    this.cpu.serveState = 1;
    cpuServesIntoTheNet();
    assertEquals(2, this.cpu.serveState);
    assertEquals(0, this.user.points);
    cpuServesIntoTheNet();
    assertEquals(1, this.user.points);
  }

  @Test
  public void theBallKeepsNinetyPercentOnABounceAndALowBallAtTheNetComesBack() {
    // A ball at height 10 falling at -3800 ends the tick on the ground with vy turned to +4500.
    this.canvas.rallyActive = false;
    this.ball.contact = false;
    this.ball.x = 0;
    this.ball.vx = 0;
    this.ball.depth = -5000;
    this.ball.vDepth = 0;
    this.ball.height = 10;
    this.ball.vy = -3800;
    this.canvas.updateBall();
    assertEquals(0, this.ball.height);
    assertEquals(4500, this.ball.vy);

    // Crossing depth 0 at height 500 counts as hitting the net: the ball stays at -100 and vDepth
    // 300 comes back as -150, half the speed in reverse.
    this.ball.depth = -100;
    this.ball.vDepth = 300;
    this.ball.height = 500;
    this.ball.vy = 1200;
    this.canvas.updateBall();
    assertEquals(-100, this.ball.depth);
    assertEquals(-150, this.ball.vDepth);
  }

  // A ball coming at the user, just to its right, within reach.
  void strikeHolding(int key) {
    // Keys 49 to 54 are the MIDP codes for keys 1 to 6. The ball is 500 ahead of the user at x 300
    // and coming closer, so checkPlayerHit(0) strikes it with the key held.
    this.canvas.clearKeys();
    if (key != 0) {
      this.canvas.keyStates[key] = true;
    }
    this.canvas.rallyActive = false;
    this.canvas.pointTicks = 0;
    this.user.hitting = false;
    this.user.active = false;
    this.cpu.active = false;
    this.user.swingStep = 0;
    this.canvas.spin = 0;
    this.user.x = 0;
    this.user.y = -10000;
    this.ball.contact = false;
    this.ball.x = 300;
    this.ball.depth = -9500;
    this.ball.height = 1000;
    this.ball.vDepth = -300;
    this.canvas.checkPlayerHit(0);
  }

  @Test
  public void theKeyHeldAtContactPicksTheShotAndTheCpuRunsToReturnIt() {
    // Key 1 gives vDepth 1250 and vy 450, key 4 gives vDepth 300 and vy 18000, keys 5 and 6 give
    // vx -32 and +32, and with no key held the shot has vDepth 800 and vy 7000.
    strikeHolding(49);
    assertEquals(4, this.user.state);
    assertEquals(1250, this.ball.vDepth);
    assertEquals(450, this.ball.vy);
    strikeHolding(52);
    assertEquals(300, this.ball.vDepth);
    assertEquals(18000, this.ball.vy);
    strikeHolding(53);
    assertEquals(-32, this.ball.vx);
    strikeHolding(54);
    assertEquals(32, this.ball.vx);
    strikeHolding(0);
    assertEquals(800, this.ball.vDepth);
    assertEquals(7000, this.ball.vy);
    assertTrue(this.user.hitter);

    int start = this.cpu.y;
    // The three calls stand in for one tick of the stopped thread, and the 60-tick bound makes a
    // miss fail the assertion rather than loop forever.
    for (int tick = 0; tick < 60 && !this.cpu.hitter; tick++) {
      this.canvas.updateBall();
      this.canvas.updateOpponentAI();
      this.canvas.updatePlayerAnimation(1);
    }
    assertTrue(this.cpu.hitter);
    assertTrue(this.cpu.y < start);
    assertTrue(this.ball.vDepth < 0);
    assertTrue(this.canvas.shotCode.startsWith("s"));
  }

  // The user's shot touches the ground at depth.
  void bouncesAt(int depth) {
    this.ball.depth = depth;
    this.ball.x = 0;
    this.ball.height = 0;
    this.canvas.ballShadow.height = 0;
    this.canvas.updateBallOutcome();
  }

  void userHits() {
    this.canvas.rallyActive = false;
    this.canvas.pointOver = false;
    this.user.hitter = true;
    this.cpu.hitter = false;
    this.ball.contact = false;
  }

  @Test
  public void aBounceOnTheOwnHalfOrOutsideOrASecondBounceEndsThePoint() {
    // A bounce at -3000 lands on the user's own half and one at 12000 lands out, each scoring for
    // the CPU; a bounce at 5000 is good, and a second bounce at 8000 gives the user the point.
    userHits();
    bouncesAt(-3000);
    assertTrue(this.canvas.pointOver);
    assertEquals(1, this.cpu.points);

    userHits();
    bouncesAt(12000);
    assertTrue(this.canvas.pointOver);
    assertEquals(2, this.cpu.points);

    userHits();
    bouncesAt(5000);
    assertFalse(this.canvas.pointOver);
    bouncesAt(8000);
    assertTrue(this.canvas.pointOver);
    assertEquals(1, this.user.points);
  }

  @Test
  public void aBallLyingMoreThanTenTicksRestartsThePoint() {
    this.canvas.pointOver = false;
    this.user.state = 1;
    this.ball.power = 5;
    this.ball.height = 0;
    // Ten lying ticks change nothing; the eleventh puts the user back in state 6, clears power and
    // lifts the ball to 1100.
    for (int tick = 0; tick < 10; tick++) {
      this.canvas.checkBallStuck();
    }
    assertEquals(1, this.user.state);
    this.canvas.checkBallStuck();
    assertEquals(6, this.user.state);
    assertEquals(0, this.ball.power);
    assertEquals(1100, this.ball.height);
  }
}
