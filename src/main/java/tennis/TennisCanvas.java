/*
 * Runs a tennis match against a computer opponent on a MIDP Canvas, using a game thread that the
 * constructor starts. run sets up a double-buffered screen and loads images and one sound while
 * drawing a loading bar. It then alternates between runMenu and play frames until quitRequested is
 * set. Each play frame reads keyStates, moves the opponent, advances both players' animations,
 * steps and draws the ball, judges bounces, updates the score, and throttles itself to an 80 ms
 * target before repainting. keyStates is written by keyPressed and keyReleased on the event thread
 * and read and cleared on the game thread, while projected is scratch output that each
 * projectPoint call overwrites.
 */
package tennis;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class TennisCanvas extends Canvas
  implements Runnable
{
  /**
   * Scratch result of projectPoint, as screen x and y in pixels. Each call overwrites it, so
   * callers multiply the values by 100 and copy them into screenX and screenY before the next
   * projection.
   */
  public int[] projected;
  /**
   * Gate for every drawing helper. limitFrameRate clears it when the loop runs behind, so that
   * frame's sprites and text are skipped and paint shows frontBuffer instead of drawing the back
   * buffer.
   */
  public boolean drawEnabled;
  /**
   * Extra back-buffer width beyond the screen, added to every sprite x. The constructor and
   * setupScreen set it to 0, and offsetY plays the same role vertically.
   */
  int offsetX;
  boolean demoMode;
  boolean demoOver;
  int demoFrames;
  int offsetY;
  public int screenWidth;
  public int screenHeight;
  public MIDlet1 midlet;
  /**
   * Current stage of the competition. updateRally steps it from "quarti" to "semi", "fin" and
   * "vinto" as player 0 wins matches. Every comparison uses == against these same literals, which
   * match because Java interns string literals.
   */
  public String round;
  /**
   * Frames the stage bracket has been shown. run draws drawStageProgress while introActive is set
   * and this count is below 100.
   */
  public int introFrames;
  /**
   * Share of loading still to do, in percent. setupScreen starts it at 100, loadImages takes 10
   * off eight times, and run takes 10 more after the sound loads.
   */
  int loadProgress;
  public boolean introActive;
  /**
   * Cycles from 0 to 10 in showBanner. Values above 5 mark the visible half of a blink.
   */
  int blinkTimer;
  /**
   * Set by checkSetEnd at six games all. It switches updateScore to plain point counts and turns
   * on serveCount rotation in the serve animation.
   */
  public boolean tiebreak;
  /**
   * Bar-length counter for drawStageProgress, capped per round and reset to 0 when a new round
   * starts or the match resets.
   */
  public int stageAnim;
  /**
   * checkSetEnd and checkMatchEnd raise setOver and matchWon. updateRally reads them to pick the
   * banner during the pause after a point.
   */
  boolean matchWon;
  boolean setOver;
  /**
   * Extra frames beyond 40 that updateRally waits before starting the next point. updateScore sets
   * it to 10 on every call.
   */
  public int endDelay;
  /**
   * Index of the player who took the last game, set by updateScore. showBanner uses it to pick the
   * portrait.
   */
  public int lastGameWinner;
  /**
   * Court choice from 0 to 2. The menu cycles it and updateRally advances it between rounds. It
   * selects the court image file and the preview in slot 4 + court, and it shortens each opponent
   * step by 10 per level.
   */
  public int court;
  /**
   * Level from 0 to 2. It widens the opponent's chase window, lengthens its steps, raises its
   * serve power and raises the odds of the first branch in applyShotParams.
   */
  public int difficulty;
  /**
   * Set by updateScore when a game is won and cleared by updateRally when the next point starts.
   */
  boolean gameOver;
  /**
   * Consecutive frames the ball has lain at height 0 during a live point. checkBallStuck restarts
   * the point once this passes 10.
   */
  int idleTicks;
  /**
   * Highest ball.power seen during the serve phase. drawPowerBar draws this many rows, and run
   * clears it whenever rallyActive is false.
   */
  int powerMeter;
  int spareCounter;
  /**
   * showBanner eases bannerTimer and bannerY toward small targets on every call. updateRally
   * resets them to 17600 and 20000 for each point, so the banner text appears only after a short
   * delay.
   */
  int bannerTimer;
  int bannerY;
  /**
   * True from startPoint until handleInput starts the serve animation on key 7. While true, player
   * 0 is held inside its serving half and the opponent counts down to its own serve.
   */
  boolean serving;
  public String shotCode;
  /**
   * Random sideways lean drawn by updateAiSwing for player 1. No new value is drawn while it is
   * non-zero, and checkPlayerHit sets it back to 0 when player 0 is hitting.
   */
  int opponentSway;
  public long frameMark;
  public int tieCount;
  public int pointsPlayed;
  public int rallyLength;
  /**
   * True during the serve phase. startPoint and the serve key set it, and updateBallOutcome clears
   * it once a player strikes or the ball bounces. Many checks read it as "the serve is still in
   * play".
   */
  boolean rallyActive;
  /**
   * Frames the computer has waited to serve. updateOpponentServe fires the serve when this reaches
   * 70.
   */
  int waitTicks;
  /**
   * frameFlag flips between 0 and 1 on every second call of updateFrameToggle. frameCountdown
   * counts down to the flip, and frameReset holds the reload value 2.
   */
  int frameFlag;
  int frameCountdown;
  int frameReset;
  int spareA;
  int spareB;
  int spareC;
  int spareD;
  /**
   * Sideways spin built up during a stroke by updateAiSwing. Player 0's side keys add it in steps
   * of 4; for player 1 it is two thirds of a random lean. checkPlayerHit turns it into ball.vx.
   */
  public int spin;
  int spareE;
  /**
   * Shared random source for applyShotParams and updateAiSwing.
   */
  public Random random;
  /**
   * Camera position and lens values for projectPoint. That method reassigns all of them on every
   * call, so setting them anywhere else has no lasting effect.
   */
  public int cameraX;
  public int cameraY;
  public int cameraZ;
  public int focalX;
  public int focalY;
  public int focalDistance;
  /**
   * Back-buffer size, which projectPoint recomputes from the screen size and offsets. The
   * projection is centred on half of it.
   */
  public int bufferWidth;
  public int bufferHeight;
  /**
   * Ends the loop in run. The menu's exit entry sets it, and so does the end of the demo in
   * showBanner.
   */
  public boolean quitRequested;
  public Graphics graphics;
  public Image backBuffer;
  /**
   * Image that paint shows on skipped frames. setupScreen creates it blank; after the first drawn
   * paint it refers to the same image as backBuffer.
   */
  Image frontBuffer;
  /**
   * Thread that executes run; the constructor starts it as its last step.
   */
  public Thread gameThread;
  public String caption;
  /**
   * Frames since the point ended, counted by updateRally. Strokes are only allowed while it is 0,
   * and updateOpponentServe resets it when the computer serves.
   */
  public int pointTicks;
  /**
   * Loop counter kept in a field and shared by clearKeys, consumeKeyPress, anyKeyPressed and
   * waitKeysReleased. None of these may be called from inside another one's loop.
   */
  public int keyIndex;
  public int scale;
  /**
   * Index of the player who won the last point, set next to each onPointEnd call. showBanner
   * blinks that player's sprite.
   */
  public int lastScorer;
  public int pendingScore;
  public int pendingGames;
  /**
   * Scroll offset in hundredths of a pixel, added to every court sprite. run derives it each frame
   * from player 0's x and the ball's depth, then clamps it.
   */
  public int cameraOffsetX;
  public int cameraOffsetY;
  /**
   * Pressed state per key, indexed by absolute key code. The MIDP digit codes 48 to 57 and '#' at
   * 35 fit within its 100 slots. keyPressed and keyReleased write it on the event thread. The game
   * thread reads it and also sets or clears entries itself, as updateOpponentServe does to press
   * key 7.
   */
  public volatile boolean[] keyStates;
  /**
   * Sprites by slot. Player 1's frames sit 40 slots above player 0's, which the recurring term -10
   * * i + i * 50 = 40i relies on: frame 11 for player 0 is 51 for player 1.
   */
  public Image[] images;
  /**
   * players[0] is the human player on the negative-depth side and players[1] the computer on the
   * positive side. Each holds position, animation, serve and score fields.
   */
  public GameState[] players;
  /**
   * Ball in court units: x across, height, and depth along the court. vx, vy and vDepth are
   * per-frame changes, and vy is in hundredths because updateBall adds vy / 100 to height.
   */
  public Config ball;
  /**
   * Ground copy of the ball. drawBallAndShadow copies x and depth and sets height to 0 each frame,
   * and the bounce checks compare ball.height against it.
   */
  public Config ballShadow;
  /**
   * Selected menu entry as a multiple of 3000, from 0 to 15000 for six entries. The same value
   * moves the cursor sprite down, in hundredths of a pixel.
   */
  public int menuPosition;
  /**
   * runMenu steps spinTimer and spinAngle together: every sixth frame the angle gains 90, and it
   * wraps back to 0 at 360.
   */
  public int spinTimer;
  int spinAngle;
  /**
   * True while runMenu loops. handleInput uses it to switch the number keys between menu
   * navigation and movement.
   */
  boolean inMenu;
  /**
   * drawPlayerPortrait steps spriteFrame through 0 to 3, once every four calls as counted by
   * spriteDelay.
   */
  int spriteFrame;
  int spriteDelay;
  /**
   * Stays set until loadImage reloads the background into slot 10, which it does once loadProgress
   * reaches 70 or less.
   */
  boolean backgroundPending;
  boolean spareF;
  /**
   * Toggled by the menu's sound entry. Every playSound call in this class checks it first.
   */
  boolean soundOn;
  /**
   * Predicted landing x and depth from simulateBall, in court units. drawAimMarker later
   * overwrites both with projected screen positions for its marker. run calls updateOpponentAI
   * before drawAimMarker, so the AI reads court units.
   */
  public int ballScreenX;
  public int ballScreenY;
  /**
   * Set by updateBall when the ball is clamped at the outer depth or x limits.
   */
  public boolean ballOut;
  /**
   * Index of the serving player. updateScore swaps it after each game won outside a tiebreak, and
   * the serve animation swaps it during a tiebreak.
   */
  public int server;
  /**
   * Serving half, 0 or 1. startPoint sets it from the parity of the points in the game, and the
   * outcome checks flip it. It picks the service box in updateBallOutcome and the sign of the
   * serve's vx.
   */
  public int serveSide;
  /**
   * Set by onPointEnd. While true, handleInput skips the serve path and updateRally counts
   * pointTicks toward the next point.
   */
  boolean pointOver;
  /**
   * Becomes true once loadImages or resetMatch finishes setup. After that, loadImage stops drawing
   * the loading screen.
   */
  boolean assetsLoaded;
  long lastTime;
  /**
   * Milliseconds ahead of the frame target (positive) or behind it (negative), carried from one
   * limitFrameRate call to the next.
   */
  int frameDebt;
  int spareG;
  /**
   * Media players by slot. Slot 4 is the only one this class loads and plays.
   */
  Player[] sounds;

  /**
   * Turns on full-screen mode, reads the resulting size, and creates the screen-sized front image
   * and the back buffer whose Graphics every drawing helper uses. It must run before any drawing,
   * since graphics is null until then.
   */
  public void setupScreen()
  {
    this.loadProgress = 100;
    setFullScreenMode(true);

    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

    if (this.screenWidth > 176) {
      this.offsetX = 0;
    }

    if (this.screenHeight > 208) {
      this.offsetY = 0;
    }

    this.spriteFrame = 0;
    this.spriteDelay = 3;
    // The buffers are created only after the size is read, because a MIDP canvas can change size
    // once full-screen mode is on.
    this.frontBuffer = Image.createImage(this.screenWidth, this.screenHeight);
    this.backBuffer = Image.createImage(this.screenWidth + this.offsetX, this.screenHeight + this.offsetY);
    this.graphics = this.backBuffer.getGraphics();
  }

  /**
   * Loads every sprite into its fixed slot, taking 10 off loadProgress between groups so each
   * loadImage call draws a fuller bar. It then places both players, the ball and its shadow, and
   * starts the first point.
   */
  public void loadImages() {
    loadImage(3, "/campi/rete.png");
    this.loadProgress -= 10;

    loadImage(4, "/campi/campo1b.png");

    loadImage(5, "/campi/campo2b.png");

    loadImage(6, "/campi/campo3b.png");

    loadImage(7, "/effect/biondo.png");

    loadImage(8, "/effect/moro.png");

    loadImage(11, "/attesa/attesa1.png");

    loadImage(12, "/attesa/attesa2.png");

    loadImage(13, "/attesa/attesa3.png");

    this.loadProgress -= 10;

    loadImage(14, "/attesa/attesa4.png");

    loadImage(15, "/attesa/attesa5.png");

    loadImage(16, "/attesa/attesa6.png");

    loadImage(17, "/attesa/attesa7.png");

    this.loadProgress -= 10;

    loadImage(18, "/cammina/cammina1.png");

    loadImage(19, "/cammina/cammina2.png");

    loadImage(22, "/servizio/servizio1.png");

    loadImage(23, "/servizio/servizio2.png");

    loadImage(24, "/servizio/servizio3.png");

    loadImage(25, "/servizio/servizio4.png");

    loadImage(26, "/servizio/servizio5.png");

    loadImage(27, "/servizio/servizio6.png");

    loadImage(28, "/servizio/servizio7.png");

    loadImage(29, "/servizio/servizio8.png");

    loadImage(30, "/dritto/dritto1.png");

    loadImage(31, "/dritto/dritto2.png");

    loadImage(32, "/dritto/dritto3.png");

    this.loadProgress -= 10;

    loadImage(36, "/rovescio/rovescio1.png");

    loadImage(37, "/rovescio/rovescio2.png");

    loadImage(38, "/rovescio/rovescio3.png");

    loadImage(51, "/attesa2/attesa1.png");

    loadImage(52, "/attesa2/attesa2.png");

    loadImage(53, "/attesa2/attesa3.png");

    loadImage(54, "/attesa2/attesa4.png");

    loadImage(55, "/attesa2/attesa5.png");

    loadImage(56, "/attesa2/attesa6.png");

    loadImage(57, "/attesa2/attesa7.png");

    this.loadProgress -= 10;

    loadImage(58, "/cammina2/cammina1.png");

    loadImage(59, "/cammina2/cammina2.png");

    loadImage(62, "/servizio2/servizio1.png");

    loadImage(63, "/servizio2/servizio2.png");

    loadImage(64, "/servizio2/servizio3.png");

    loadImage(65, "/servizio2/servizio4.png");

    loadImage(66, "/servizio2/servizio5.png");

    loadImage(67, "/servizio2/servizio6.png");

    loadImage(68, "/servizio2/servizio7.png");

    loadImage(69, "/servizio2/servizio8.png");

    this.loadProgress -= 10;

    loadImage(70, "/dritto2/dritto1.png");

    loadImage(71, "/dritto2/dritto2.png");

    loadImage(72, "/dritto2/dritto3.png");

    loadImage(76, "/rovescio2/rovescio1.png");

    loadImage(77, "/rovescio2/rovescio2.png");

    loadImage(78, "/rovescio2/rovescio3.png");

    this.loadProgress -= 10;

    loadImage(94, "/effect/moro+.png");
    loadImage(95, "/effect/biond+.png");
    loadImage(102, "/effect/palla.png");
    loadImage(103, "/effect/ombra.png");
    loadImage(104, "/effect/mirino.png");
    loadImage(9, "/effect/tabellone.png");
    loadImage(115, "/effect/coppa.png");

    this.loadProgress -= 10;
    loadImage(111, "/effect/palla1.png");
    // A NullPointerException anywhere in this setup is caught and leaves assetsLoaded false, so
    // later loadImage calls keep drawing the loading screen.
    try
    {
      if (this.players[0] == null) {
        this.players[0] = new GameState();
      }
      this.players[0].state = 1;
      this.players[0].x = -2000;
      this.players[0].y = -11500;
      // Screen positions are the projected pixel times 100, matching the hundredths that
      // drawSprite divides out.
      projectPoint(this.players[0].x, 0, this.players[0].y);

      this.players[0].screenX = (this.projected[0] * 100);
      this.players[0].screenY = (this.projected[1] * 100);
      this.players[0].anim = 11;
      this.players[0].animCount = 2;
      this.players[0].animSpeed = 2;
      this.players[0].swingStep = 0;
      this.players[0].human = true;
      this.players[0].hitting = false;

      this.players[0].hitter = false;

      this.players[0].active = true;
      this.players[0].serveState = 0;
      this.players[0].games = 0;
      this.players[0].sets = 0;
      // The ball and its shadow use sprite slots 102 and 103, loaded just above. resetMatch reuses
      // these objects rather than creating new ones.
      this.ball = new Config(102);
      this.ball.visible = false;
      this.ball.x = 0;
      this.ball.depth = 11000;
      projectPoint(this.ball.x, 0, this.ball.depth);

      this.ball.screenX = (this.projected[0] * 100);
      this.ball.screenY = (this.projected[1] * 100);
      this.ball.vx = 0;
      this.ball.vDepth = 800;
      this.ball.vy = 4000;
      this.ball.height = 1500;
      this.ballShadow = new Config(103);
      this.ballShadow.x = this.ball.x;
      this.ballShadow.depth = this.ball.depth;
      projectPoint(this.ballShadow.x, 0, this.ballShadow.depth);
      this.ballShadow.screenX = (this.projected[0] * 100);
      this.ballShadow.screenY = (this.projected[1] * 100);

      if (this.players[1] == null) {
        this.players[1] = new GameState();
      }
      this.players[1].state = 1;
      this.players[1].x = 2000;
      this.players[1].y = 12500;
      projectPoint(this.players[1].x, 0, this.players[1].y);
      this.players[1].screenX = (this.projected[0] * 100);
      this.players[1].screenY = (this.projected[1] * 100);
      this.players[1].anim = 51;
      this.players[1].animCount = 2;
      this.players[1].animSpeed = 2;
      this.players[1].swingStep = 0;
      this.players[1].human = false;
      this.players[1].hitting = false;

      this.players[1].hitter = false;

      this.players[1].active = false;
      this.players[1].serveState = 0;
      this.players[1].games = 0;
      this.players[1].sets = 0;

      this.server = 0;
      this.serveSide = 0;
      // startPoint then moves both players and the ball to their serve positions, replacing the
      // coordinates set above.
      startPoint(0);

      this.assetsLoaded = true; } catch (NullPointerException e) {
    }
  }

  /**
   * Loads one image into a slot. On an IOException or NullPointerException it prints the path and
   * leaves the slot unchanged.
   */
  public void loadImage(int slot, String path)
  {
    try
    {
      try {
        this.images[slot] = Image.createImage(path);
      }
      catch (NullPointerException e)
      {
        System.out.println("Load Error:" + path);
      }
    }
    catch (IOException e)
    {
      System.out.println(e.toString());
      System.out.println("Load Error:" + path);
    }

    // While loading, each call draws the slot 10 background and the bar into the back buffer and
    // forces a repaint, so the bar advances as images arrive.
    if (!this.assetsLoaded) {
      this.drawEnabled = true;
      drawSprite(10, 0, 0);
      drawLoadingBar();

      // Once loadProgress has fallen to 70, the background is loaded once more into slot 10, and
      // clearing backgroundPending stops any further reloads.
      if ((this.backgroundPending & this.loadProgress <= 70)) {
        try {
          this.images[10] = Image.createImage("/effect/sfondo.png");
        }
        catch (IOException e) {
        }
        this.backgroundPending = false;
      }

      serviceRepaints();
      repaint();
    }
  }

  /**
   * Draws a white frame and a red fill sized to the work done. On a 176-pixel-wide screen with
   * loadProgress 20, the fill is (100 - 20) * 155 / 100 = 124 pixels wide, out of 155 when
   * complete.
   */
  public void drawLoadingBar()
  {
    this.graphics.setColor(255, 255, 255);
    this.graphics.drawRect(10, this.screenHeight - 40, this.screenWidth - 22, 10);
    this.graphics.setColor(255, 0, 0);
    this.graphics.fillRect(11, this.screenHeight - 39, (100 - this.loadProgress) * (this.screenWidth - 21) / 100, 9);
  }

  /**
   * Marks every key as released, using keyIndex as the loop counter.
   */
  public void clearKeys()
  {
    for (this.keyIndex = 0; this.keyIndex <= this.keyStates.length - 1; this.keyIndex++)
      try {
        this.keyStates[this.keyIndex] = false;
      }
      catch (NullPointerException e)
      {
      }
  }

  /**
   * Positions are in hundredths of a pixel.
   * Nothing is drawn on frames that limitFrameRate marks as skipped.
   */
  public void drawSprite(int image, int x, int y)
  {
    if (this.drawEnabled)
      this.graphics.drawImage(this.images[image], x / 100 + this.offsetX, y / 100 + this.offsetY, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Shows the back buffer when drawing is on. The assignment copies the reference, so afterwards
   * frontBuffer and backBuffer name the same image, and frames with drawing off show that image as
   * it stands.
   */
  protected void paint(Graphics graphics)
  {
    if (this.drawEnabled) {
      this.frontBuffer = this.backBuffer;
      graphics.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    else
    {
      graphics.drawImage(this.frontBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * A negative code lands in the same slot as its positive value. Codes of 100 or more in magnitude
   * have no slot and are ignored.
   */
  protected void keyPressed(int key)
  {
    if (Math.abs(key) < this.keyStates.length) this.keyStates[Math.abs(key)] = true;
  }

  /**
   * Restarts the point with the same server, and zeroes ball.power, once the ball has lain at
   * height 0 for more than 10 frames in a row during a live point. A frame with the ball in the
   * air, or with the point over, resets the count.
   */
  public void checkBallStuck() {
    if ((this.ball.height == 0) & (!this.pointOver)) {
      this.idleTicks += 1;
    }
    else
      this.idleTicks = 0;
    if (this.idleTicks > 10) {
      this.ball.power = 0;
      this.idleTicks = 0;
      startPoint(this.server);
    }
  }

  /**
   * Clears and reports the first pressed key, scanning from index 0. It returns false and changes
   * nothing when no key is down.
   */
  public boolean consumeKeyPress()
  {
    for (this.keyIndex = 0; this.keyIndex < this.keyStates.length; this.keyIndex++) {
      if (this.keyStates[this.keyIndex]) {
        this.keyStates[this.keyIndex] = false;
        return true;
      }
    }
    return false;
  }

  /**
   * Reports whether any key is down, without clearing it.
   */
  public boolean anyKeyPressed()
  {
    for (this.keyIndex = 0; this.keyIndex < this.keyStates.length; this.keyIndex++) {
      if (this.keyStates[this.keyIndex]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Spins on each key slot in turn until the event thread's keyReleased clears it, and draws
   * nothing meanwhile. handleInput calls it after menu keys so that one press moves the cursor or
   * selects only once.
   */
  public void waitKeysReleased()
  {
    for (this.keyIndex = 0; this.keyIndex < this.keyStates.length; this.keyIndex++)
      while (this.keyStates[this.keyIndex]);
  }

  /**
   * Clears the slot that keyPressed set, using the same absolute index.
   */
  protected void keyReleased(int key)
  {
    if (Math.abs(key) < this.keyStates.length) this.keyStates[Math.abs(key)] = false;
  }

  /**
   * Drives the computer's serve. While player 1 holds the serve, it counts 70 frames and then
   * presses key 7 in keyStates with a serve power of 3 + 2 * difficulty, except 3 at difficulty 1;
   * difficulty 2 gives 7. handleInput calls it just before reading key 7, so the serve starts on
   * that same frame.
   */
  public void updateOpponentServe() {
    // When player 0 serves, this keeps player 1 inactive, so the countdown never runs.
    if (this.server == 0) {
      this.players[1].active = false;
    }
    // Each waiting frame also clears player 0's hitting flag and pointOver.
    if ((this.players[1].active & this.serving)) {
      this.players[0].hitting = false;
      this.waitTicks += 1;
      this.pointOver = false; }
    else {
      return;
    }
    if (this.waitTicks >= 70) {
      this.pointTicks = 0;
      this.keyStates[KEY_NUM7] = true;
      if (this.difficulty != 1) {
        this.ball.power = (3 + this.difficulty * 2);
      }
      else
        this.ball.power = 3;
      this.waitTicks = 0;
    }
  }

  /**
   * Turns the key states into one frame of actions: the serve and its power, player movement, menu
   * navigation, exit and reset. Movement and menu keys act on every frame a key is down, so
   * holding a direction moves the player every frame.
   */
  public void handleInput() {
    // In the menu or after a point the serve path is skipped, but the key checks below still run.
    if ((this.inMenu) || (this.pointOver))
    {
    }
    else {
      updateOpponentServe();

      // Key 7 serves. The serve animation only starts from a waiting frame, 11-17 or 51-57.
      if (this.keyStates[KEY_NUM7]) {
        // The first frame with key 7 down starts the serve. With no power built up, vy is set to
        // -20000. The active server switches to serve frame 22 (62 for player 1), and serving
        // ends.
        if (this.serving) {
          if (this.ball.power == 0) {
            this.ball.vy = -20000;
          }

          if ((this.players[0].active & (
            (this.players[0].anim >= 11 & this.players[0].anim <= 17)))) {
            this.players[0].state = 3;
            this.players[0].anim = 22;
          }
          else if ((this.players[1].active & (
            (this.players[1].anim >= 51 & this.players[1].anim <= 57)))) {
            this.players[1].state = 3;
            this.players[1].anim = 62;
          }

          this.rallyActive = true;
          this.serving = false;
        }
        // Each further frame with key 7 held, while player 0 serves and has not struck, adds 1 to
        // ball.power, up to 100. The serve animation reads this power when it launches the ball.
        if ((this.rallyActive & this.server == 0 & !this.players[0].hitter)) {
          this.ball.power += 1;
          if (this.players[1].active) this.ball.power = (3 + this.difficulty * 4);
          if (this.ball.power > 100) this.ball.power = 100;
        }
      }
    }
    // The number keys and '#' are read by their key codes. The small indices 1-6 are accepted as
    // well.
    if ((this.keyStates[KEY_NUM1]) || (this.keyStates[1])) {
      // In the menu, key 1 moves the cursor up one entry and key 4 moves it down, wrapping between
      // 0 and 15000. During play, key 1 moves player 0 250 toward the net and key 4 moves it 200
      // away, saving prevY first.
      if (this.inMenu) {
        this.menuPosition -= 3000;
        if (this.menuPosition < 0)
          this.menuPosition = 15000;
        waitKeysReleased();
      } else if (this.players[0].state != 6) {
        this.players[0].prevY = this.players[0].y;
        this.players[0].y += 250;
        this.players[0].anim = 18;
        this.players[0].state = 2;
      }
    }
    if ((this.keyStates[KEY_NUM5]) || (this.keyStates[3])) {
      // Sideways steps are blocked during a stroke or serve animation: key 5 moves 250 left and
      // key 6 moves 200 right. The walking state is still set, unless the player is holding the
      // ball to serve (state 6).
      if ((!this.players[0].hitting) & (this.players[0].state != 3)) {
        this.players[0].prevX = this.players[0].x;
        this.players[0].x -= 250;
      }
      if (this.players[0].state != 6) {
        this.players[0].anim = 18;
        this.players[0].state = 2;
      }
    }
    if ((this.keyStates[KEY_NUM4]) || (this.keyStates[2])) {
      if (this.inMenu) {
        this.menuPosition += 3000;
        if (this.menuPosition > 15000)
          this.menuPosition = 0;
        waitKeysReleased();
      } else if (this.players[0].state != 6) {
        this.players[0].prevY = this.players[0].y;
        this.players[0].y -= 200;
        this.players[0].anim = 18;
        this.players[0].state = 2;
      }
    }
    if ((this.keyStates[KEY_NUM6]) || (this.keyStates[4])) {
      if ((!this.players[0].hitting) & (this.players[0].state != 3)) {
        this.players[0].prevX = this.players[0].x;
        this.players[0].x += 200;
      }
      if (this.players[0].state != 6) {
        this.players[0].anim = 18;
        this.players[0].state = 2;
      }
    }
    // '#' quits through the MIDlet from the menu; during play it calls resetMatch, which returns
    // to the menu. waitKeysReleased runs first so the same press is not read again.
    if (this.keyStates[KEY_POUND]) {
      waitKeysReleased();
      if (this.inMenu)
        try {
          this.inMenu = false;
          this.quitRequested = true;
          this.midlet.destroyApp(true);
          return;
        }
        catch (Exception e)
        {
        }
      else {
        resetMatch();
      }
    }
    // Key 0 acts on the selected entry. Play frees the menu and court images, resets the match,
    // loads the chosen court into slot 0, and leaves the menu. The later checks then fail, because
    // resetMatch has set menuPosition to 0 and inMenu is false.
    if ((this.keyStates[KEY_NUM0]) || (this.keyStates[5])) {
      waitKeysReleased();
      if (this.inMenu) {
        if (this.menuPosition == 0) {
          this.images[0] = null;
          this.images[10] = null;
          this.images[100] = null;
          System.gc();
          resetMatch();
          loadImage(0, "/campi/campo" + String.valueOf(this.court + 1) + ".png");
          // This must follow resetMatch, which sets inMenu back to true.
          this.inMenu = false;
        }
        if (this.menuPosition == 3000) {
          // court and difficulty each cycle through 0, 1 and 2.
          this.court += 1;
          if (this.court > 2) {
            this.court = 0;
          }
        }
        if (this.menuPosition == 6000) {
          this.difficulty += 1;
          if (this.difficulty > 2) {
            this.difficulty = 0;
          }
        }
        if (this.menuPosition == 9000) {
          this.soundOn = (!this.soundOn);
        }
        if (this.menuPosition == 12000) {
          // The keys entry blocks inside showHelpScreen until a key is pressed.
          showHelpScreen();
        }
        if ((this.menuPosition == 15000) && (this.inMenu)) {
          this.inMenu = false;
          this.quitRequested = true;
        }
      }
    }
  }

  /**
   * Draws the key list over the menu image until any key is down, first waiting for earlier keys
   * to be released on each pass. It then restarts frame timing and clears the select and '#'
   * slots, so the closing press is not taken as a menu action.
   */
  public void showHelpScreen() { this.drawEnabled = true;
    while (!anyKeyPressed()) {
      waitKeysReleased();
      drawSprite(100, 0, 0);

      drawText(0, 2000, 2000, "1 - up");
      drawText(0, 2000, 4000, "4 - down");

      drawText(0, 2000, 6000, "5 - left");
      drawText(0, 2000, 8000, "6 - right");

      drawText(0, 2000, 10000, "7 - service");

      drawText(0, 2000, 12000, "0 - select");

      drawText(0, 2000, 14000, "# - back-exit");

      flushScreen();
    }

    startFrameTimer();
    clearScreen();
    drawSprite(100, 0, 0);
    flushScreen();

    this.keyStates[KEY_NUM0] = false;
    this.keyStates[5] = false;
    this.keyStates[KEY_POUND] = false; }

  /**
   * Advances the ball one frame. It first predicts the landing point from the current state, then
   * moves x and depth, takes 1200 off vy for gravity, and adds vy / 100 to height. For vy 7000,
   * the new vy is 5800 and the height rises by 58.
   */
  public void updateBall()
  {
    checkBallStuck();

    simulateBall(this.ball.x, this.ball.height, this.ball.depth, this.ball.vx, this.ball.vy, this.ball.vDepth);

    this.ball.prevX = this.ball.x;
    this.ball.prevHeight = this.ball.height;
    this.ball.prevDepth = this.ball.depth;
    this.ball.x += this.ball.vx;

    this.ball.depth += this.ball.vDepth;

    this.ball.vy -= 1200;
    this.ball.height += this.ball.vy / 100;

    // A bounce keeps nine tenths of the speed: vy -5000 becomes 4500, and height is set to 0.
    if (this.ball.height < 0) {
      this.ball.vy = (-(this.ball.vy * 9) / 10);
      this.ball.height = 0;
      if (this.soundOn)
        playSound(4);
    }
    // The product of old and new depth is negative, so the ball crossed depth 0 below height 1100
    // and hit the net. The position steps back, depth speed halves, sideways speed drops to a
    // quarter, and vy reverses at two thirds.
    if ((this.ball.height < 1100) & (this.ball.depth * this.ball.prevDepth < 0)) {
      this.ball.x = this.ball.prevX;
      this.ball.depth = this.ball.prevDepth;
      this.ball.vDepth /= 2;
      this.ball.vx /= 4;
      this.ball.vy = (-(this.ball.vy * 2 / 3));
      // During the serve phase a net ball is a serve fault. On a second serve (serveState 2), the
      // other player gets the point and serveState moves to 3. On a first serve only serveState
      // advances, and the point still ends so it can be replayed.
      if (this.rallyActive) {
        if ((this.players[0].hitter) && ((this.ball.depth <= 0) | (this.ball.depth > 11500))) {
          this.lastScorer = 1;
          if (this.players[this.server].serveState == 2) {
            this.players[this.server].serveState += 1;
            this.players[1].points += 1;
            this.serveSide = (1 - this.serveSide);

            onPointEnd(1);
          } else {
            this.players[this.server].serveState += 1;
          }
          onPointEnd(1);
        }
        if (this.players[1].hitter) {
          if ((this.ball.depth > 0) | (this.ball.depth < -11500)) {
            this.lastScorer = 0;
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
              this.serveSide = (1 - this.serveSide);
              this.players[0].points += 1;

              onPointEnd(0);
            } else {
              this.players[this.server].serveState += 1;
            }

            onPointEnd(0);
          }
          else if ((this.ball.contact) && (this.ball.height == this.ballShadow.height)) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
              this.serveSide = (1 - this.serveSide);
              this.players[1].points += 1;

              onPointEnd(1);
            }
            else {
              this.players[this.server].serveState += 1;
            }
          }
        }
      }
      else if ((this.ball.contact) && (this.ball.height == this.ballShadow.height)) {
        if (this.players[this.server].serveState == 2) {
          this.players[this.server].serveState += 1;
          this.serveSide = (1 - this.serveSide);
          this.players[1].points += 1;

          onPointEnd(1);
        }
        else {
          this.players[this.server].serveState += 1;
        }

      }

      // If the ball is still below 900 after the net bounce, all three velocities reverse, so it
      // moves back toward the hitter's side.
      if (this.ball.height < 900) {
        this.ball.vDepth = (-this.ball.vDepth);
        this.ball.vx = (-this.ball.vx);
        this.ball.vy = (-this.ball.vy);
      }
    }

    // The ball is kept within 14000 of the net in depth and within 6000 of the centre across.
    // Reaching a limit sets ballOut and sends the ball back at half speed.
    this.ballOut = false;
    if (this.ball.depth > 14000) {
      this.ballOut = true;
      this.ball.depth = 14000;
    }
    if (this.ball.depth < -14000) {
      this.ballOut = true;
      this.ball.depth = -14000;
    }
    if (this.ball.x > 6000) {
      this.ballOut = true;
      this.ball.x = 6000;
    }
    if (this.ball.x < -6000) {
      this.ballOut = true;
      this.ball.x = -6000;
    }
    if (this.ballOut) {
      this.ball.vDepth = (-this.ball.vDepth / 2);
      this.ball.vx = (-this.ball.vx / 2);
      this.ball.vy /= 2;
    }
  }

  // Follows the ball's flight until it lands and stores the landing point.
  public void simulateBall(int x, int height, int depth, int vx, int vy, int vDepth)
  {
    // Uses the same step order and gravity as updateBall, without the bounce or net checks. The
    // loop ends because vy falls by 1200 each step, and a ball already on the ground stores its
    // current position.
    for (; height > 0; height += vy / 100) {
      x += vx;
      depth += vDepth;

      vy -= 1200;
    }

    this.ballScreenX = x;
    this.ballScreenY = depth;
  }

  public void clearScreen()
  {
    if (this.drawEnabled) {
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.setColor(255, 255, 255);
    }
  }

  public void flushScreen()
  {
    if (this.drawEnabled) {
      repaint(0, 0, this.screenWidth, this.screenHeight);
      serviceRepaints();
    }
  }

  public void startFrameTimer()
  {
    this.lastTime = System.currentTimeMillis();
    this.drawEnabled = true;
  }

  // Busy-waits to keep the frame time; drawing is skipped while running behind.
  public void limitFrameRate(int target)
  {
    long now = System.currentTimeMillis();
    long elapsed = now - this.lastTime;
    // With an 80 ms target, a 50 ms frame adds 30 to frameDebt and the wait below spends it. A 120
    // ms frame takes 40 off, and a negative debt turns drawing off.
    this.frameDebt = (int)(this.frameDebt + (target - elapsed));

    if (this.frameDebt > 0) {
      // The wait only happens after a drawn frame. After a skipped frame, drawing is switched back
      // on and the debt is kept.
      if (this.drawEnabled) {
        long waited = 0L;
        for (; this.frameDebt - waited > 0L; waited = 
          System.currentTimeMillis() - now);

        this.frameDebt = ((int)(this.frameDebt - waited));
      }
      this.drawEnabled = true;
    }
    else {
      this.drawEnabled = false;
      // When the loop falls more than eight targets behind (640 ms at 80 ms), the debt is dropped
      // and drawing is forced on, so the screen still updates on a slow device.
      if (this.frameDebt < -(target << 3)) {
        this.drawEnabled = true;
        this.frameDebt = 0;
      }
    }
    // lastTime is taken after the wait, so the next call measures only the next frame's work.
    this.lastTime = System.currentTimeMillis();
  }

  /**
   * Starts a stroke when the ball comes within reach of player i: within 1000 in depth and 800
   * across, below height 2500, moving toward the player, with no stroke already running and
   * pointTicks at 0. It then sets the ball's new course, for player 0 from the key held and for
   * player 1 from chooseShotCode and applyShotParams. After a stroke it lets the striker add
   * sideways spin.
   */
  public void checkPlayerHit(int i)
  {
    if ((!this.players[i].hitting) & (this.pointTicks == 0))
      if ((this.ball.depth <= this.players[i].y + 1000) & (this.ball.depth >= this.players[i].y - 1000) & (this.ball.height < 2500)) {
        if ((this.ball.x >= this.players[i].x - 800) & (this.ball.x <= this.players[i].x + 800))
        {
          // Only a ball moving toward this player can be struck. For i = 0 this reads vDepth <
          // 0. For i = 1 it reads vDepth < 2 * vDepth, which holds only when vDepth > 0.
          if (this.ball.vDepth < 2 * i * this.ball.vDepth) {
            // chooseStroke picks stroke state 4 or 5 and its first frame from which side of the
            // player the ball is on, or state 1 when the ball is out of reach.
            this.players[i].state = chooseStroke(i);
            if ((this.players[i].state != 1) | (this.players[i].state != 2) & (!this.rallyActive)) {
              this.players[i].hitter = true;
              this.players[(1 - i)].hitter = false;
              this.players[i].hitting = true;
              this.players[(1 - i)].hitting = false;
              // Marking i as hitter and clearing both active flags ends the server's hold.
              // updateBallOutcome reads hitter to decide whose shot a bounce judges.
              this.spin = 0;
              this.ball.contact = false;
              this.players[0].active = false;
              this.players[1].active = false;
              this.ball.vDepth = (-this.ball.vDepth);
              if (this.players[0].hitter) {
                // Player 0's shot comes from the key held at contact. Up gives 1250 depth speed
                // with 450 lift, key 4 or index 6 gives a slow high ball (300, 18000), and anything
                // else gives 800 and 7000.
                if ((this.keyStates[KEY_NUM1]) || (this.keyStates[1])) {
                  this.ball.vDepth = (1250 * (1 - i * 2));
                  this.ball.vy = 450;
                }
                else if ((this.keyStates[KEY_NUM4]) || (this.keyStates[6])) {
                  this.ball.vDepth = (300 * (1 - i * 2));
                  this.ball.vy = 18000;
                }
                else if (((!this.keyStates[KEY_NUM1]) & (!this.keyStates[1])) | ((!this.keyStates[KEY_NUM6]) & (!this.keyStates[5]))) {
                  this.ball.vDepth = (800 * (1 - i * 2));
                  this.ball.vy = 7000;
                }
              }
              if (this.players[1].hitter) {
                this.players[1].swingStep = 0;
                chooseShotCode();
                applyShotParams();
              }
              // Every stroke restarts the ball at height 1500 with no sideways speed; spin is
              // added afterwards through updateAiSwing.
              this.ball.height = 1500;
              this.ball.vx = 0;
            }
          }
        }
      }
      else
        this.players[i].hitting = false;

    // When player 0 strikes, any stroke by player 1 and its random lean are cancelled.
    if (this.players[0].hitting) {
      this.players[1].hitting = false;
      this.opponentSway = 0;
    }
    // After a stroke outside the serve phase, player 0 holding a side key feeds updateAiSwing, and
    // vx becomes -8 times spin, so spin 20 gives -160. For player 1, spin only nudges vx by -2 per
    // unit, and only while vx stays between -35 and 35.
    if ((!this.rallyActive) && ((!this.players[0].active) & (!this.players[1].active))) {
      if ((((this.keyStates[KEY_NUM5]) || (this.keyStates[2]) | (this.keyStates[KEY_NUM6]) || (this.keyStates[5]))) & 
        (!this.rallyActive) & i == 0) {
        updateAiSwing(0);
        this.ball.vx = (-(this.spin * 8)); } else {
        if ((this.rallyActive) || (i != 1) || (!this.players[1].hitting))
          return;
        updateAiSwing(1);
        if ((this.ball.vx > -35) & (this.ball.vx < 35)) {
          this.ball.vx -= this.spin * 2;
        }
      }
    }
  }

  /**
   * Sets the computer's return from shotCode, comparing it with == against the literals that
   * chooseShotCode assigns. Each code draws a random number from 0 to 3 and takes its first branch
   * when it is at most 1 + difficulty: half the time at difficulty 0, three quarters at 1, and
   * always at 2. The two branches differ only in vx (-10, 0 or 10).
   */
  public void applyShotParams() {
    if (this.shotCode == "s1a") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        // Depth speed depends on how deep player 1 stands. At y 12500 the term is (11500 - 12500)
        // / 30 = -33, giving -833; at y 8500 it is +100, giving -700.
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = -10;
      } else {
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = 0;
      }
    }

    if (this.shotCode == "s1b") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = 0;
      } else {
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = 10;
      }
    }

    // s2 codes are low and fast: vy 700 and a base depth speed of -1200, plus the same depth term.
    if (this.shotCode == "s2a") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        this.ball.vDepth = (-1200 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 700;
        this.ball.vx = 0;
      } else {
        this.ball.vDepth = (-1200 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 700;
        this.ball.vx = -10;
      }
    }

    if (this.shotCode == "s2b") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        this.ball.vDepth = (-1200 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 700;
        this.ball.vx = 10;
      } else {
        this.ball.vDepth = (-1200 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 700;
        this.ball.vx = 0;
      }
    }

    if (this.shotCode == "s3a") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = 0;
      } else {
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = -10;
      }
    }

    if (this.shotCode == "s3b") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = 0;
      } else {
        this.ball.vDepth = (-800 + (11500 - this.players[1].y) / 30);
        this.ball.vy = 7000;
        this.ball.vx = 10;
      }
    }

    // s4 codes are high and slow, with vy 20000. Here the depth term is subtracted, so a deeper
    // player 1 gets a slower ball: -217 at y 12500, -350 at y 8500.
    if (this.shotCode == "s4a") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        this.ball.vDepth = (-250 - (11500 - this.players[1].y) / 30);
        this.ball.vy = 20000;
        this.ball.vx = 0;
      } else {
        this.ball.vDepth = (-250 - (11500 - this.players[1].y) / 30);
        this.ball.vy = 20000;
        this.ball.vx = -10;
      }
    }

    if (this.shotCode == "s4b") {
      if ((random.nextInt() >>> 1) % 4 <= 1 + this.difficulty)
      {
        this.ball.vDepth = (-250 - (11500 - this.players[1].y) / 30);
        this.ball.vy = 20000;
        this.ball.vx = 10;
      } else {
        this.ball.vDepth = (-250 - (11500 - this.players[1].y) / 30);
        this.ball.vy = 20000;
        this.ball.vx = 0;
      }
    }
  }

  /**
   * Picks the computer's shot from where both players stand. Player 0 is in A or B (left or right
   * of centre, within 4000) when nearer the net than depth -4000, and in C or D when deeper.
   * Player 1 is in A1/B1 deeper than 7000 and in C1/D1 when nearer. Against a deep player 1,
   * player 0 at the net draws s2 and deep draws s1; against a near player 1, s4 and s3. A player
   * outside these ranges, or exactly on a boundary, keeps the previous zone.
   */
  public void chooseShotCode() {
    if ((this.players[0].x < 0) & (this.players[0].x > -4000)) {
      if (this.players[0].y > -4000)
      {
        this.players[0].zone = "A"; }
      if (this.players[0].y < -4000)
      {
        this.players[0].zone = "C";
      }
    }

    if ((this.players[0].x >= 0) & (this.players[0].x < 4000)) {
      if (this.players[0].y > -4000)
      {
        this.players[0].zone = "B"; }
      if (this.players[0].y < -4000)
      {
        this.players[0].zone = "D";
      }
    }

    if ((this.players[1].x < 0) & (this.players[1].x > -7000)) {
      if (this.players[1].y > 7000)
      {
        this.players[1].zone = "A1"; }
      if (this.players[1].y < 7000)
      {
        this.players[1].zone = "C1";
      }
    }

    if ((this.players[1].x >= 0) & (this.players[1].x < 7000)) {
      if (this.players[1].y > 7000)
      {
        this.players[1].zone = "B1"; }
      if (this.players[1].y < 7000)
      {
        this.players[1].zone = "D1";
      }
    }

    if (((this.players[1].zone == "A1") | (this.players[1].zone == "B1"))) {
      if (this.players[0].zone == "A")
      {
        this.shotCode = "s2a"; }
      if (this.players[0].zone == "B")
      {
        this.shotCode = "s2b"; }
      if (this.players[0].zone == "C")
      {
        this.shotCode = "s1a"; }
      if (this.players[0].zone == "D")
      {
        this.shotCode = "s1b";
      }
    }

    if (((this.players[1].zone == "C1") | (this.players[1].zone == "D1"))) {
      if (this.players[0].zone == "A")
      {
        this.shotCode = "s4a"; }
      if (this.players[0].zone == "B")
      {
        this.shotCode = "s4b"; }
      if (this.players[0].zone == "C")
      {
        this.shotCode = "s3a"; }
      if (this.players[0].zone == "D")
      {
        this.shotCode = "s3b";
      }
    }
  }

  /**
   * Builds spin while a stroke is under way and the ball has not bounced since. For player 0,
   * outside the serve phase with the ball on its side, each of up to five calls adds 4 toward the
   * held side key without flipping the sign, so spin reaches at most 20 either way. For player 1,
   * one lean is drawn from the even values -28 to 28, and spin becomes two thirds of it when it
   * exceeds 10 either way: a lean of 24 gives spin 16.
   */
  public void updateAiSwing(int i)
  {
    if ((!this.ball.contact) & (this.players[i].hitting)) {
      if (i == 0) {
        if (this.players[0].hitter & !this.rallyActive & this.ball.depth < 0)
        {
          if (this.players[0].swingStep <= 4) {
            this.players[0].swingStep += 1;
            if (((this.keyStates[KEY_NUM5]) || (this.keyStates[2])) & this.spin >= 0) {
              this.spin += 4;
            }
            else if (((this.keyStates[KEY_NUM6]) || (this.keyStates[5])) & this.spin <= 0) {
              this.spin -= 4;
            }
          }
          else {
            this.players[0].hitting = false;
            this.players[1].swingStep = 5;
          }
        }
      } else if (i == 1) {
        // Player 1's lean is drawn only once per stroke. A running lean, a bounce, the serve
        // phase, or no stroke at all clears hitting and resets player 0's swingStep instead.
        if ((!this.players[1].hitting) | (this.rallyActive) | (this.opponentSway != 0) | (this.ball.contact))
        {
          this.players[1].hitting = false;
          this.players[0].swingStep = 0;
        }
        else {
          this.opponentSway = ((random.nextInt() << 1) % 30);

          if ((this.opponentSway > 10) | (this.opponentSway < -10))
            this.spin = (2 * this.opponentSway / 3);
          else {
            this.spin = 0;
          }
        }
      }
    }
  }

  // Perspective projection of a court point onto the back buffer.
  public int[] projectPoint(int x, int height, int depth)
  {
    this.bufferWidth = (this.screenWidth + this.offsetX);
    this.bufferHeight = (this.screenHeight + this.offsetY);

    this.focalX = 695;
    this.focalY = 695;

    this.focalDistance = 9500;

    this.cameraX = 0;

    this.cameraY = 13500;

    this.cameraZ = -29250;

    // The divisor is depth + 38750. On a 208-pixel-high buffer, depth -11500 at height 0 gives y =
    // 9382500 / 27250 = 344, plus 104 - 250, so 198. Depth 12500 gives 183 + 104 - 250 = 37. The
    // near baseline is low on screen and the far one high, and x is centred at half the width plus
    // 18.
    this.projected[0] = ((x - this.cameraX) * this.focalX / (depth - this.cameraZ + this.focalDistance) + this.bufferWidth / 2 - 1 + 19);

    this.projected[1] = (-((height - this.cameraY) * this.focalY / (depth - this.cameraZ + this.focalDistance)) + this.bufferHeight / 2 - 250);

    return this.projected;
  }

  /**
   * Steps the ball, then draws its shadow, the net and the ball. Setting the shadow's height to 0
   * here every frame is what the bounce checks in updateBall and updateBallOutcome compare
   * against.
   */
  public void drawBallAndShadow(int i)
  {
    updateBall();

    this.ballShadow.x = this.ball.x;
    this.ballShadow.depth = this.ball.depth;

    this.ballShadow.height = 0;
    projectPoint(this.ballShadow.x, this.ballShadow.height, this.ballShadow.depth);
    this.ballShadow.screenX = (this.projected[0] * 100);
    this.ballShadow.screenY = (this.projected[1] * 100);
    drawSprite(this.ballShadow.imageId, this.ballShadow.screenX + this.cameraOffsetX - 3, this.ballShadow.screenY - 3 + this.cameraOffsetY);

    projectPoint(this.ball.x, this.ball.height, this.ball.depth);
    this.ball.screenX = (this.projected[0] * 100);
    this.ball.screenY = (this.projected[1] * 100);

    // A low ball on the far side (depth 0 or more, below height 1000) is drawn before the net
    // sprite, so the net covers it. Otherwise the net is drawn first and the ball over it.
    if ((this.ball.depth >= 0) & (this.ball.height < 1000)) {
      drawSprite(this.ball.imageId, this.ball.screenX + this.cameraOffsetX - 3, this.ball.screenY - 3 + this.cameraOffsetY);
      drawSprite(3, 0 + this.cameraOffsetX + (this.screenWidth / 2 - 118 + this.offsetX) * 100, 0 + this.cameraOffsetY);
    }
    else
    {
      drawSprite(3, 0 + this.cameraOffsetX + (this.screenWidth / 2 - 118 + this.offsetX) * 100, 0 + this.cameraOffsetY);
      drawSprite(this.ball.imageId, this.ball.screenX + this.cameraOffsetX - 3, this.ball.screenY - 3 + this.cameraOffsetY);
    }
  }

  /**
   * Draws a white line in plain pixel coordinates, without offsets, when drawing is on.
   */
  public void drawLine(int x1, int y1, int x2, int y2)
  {
    if (this.drawEnabled) {
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawLine(x1, y1, x2, y2);
    }
  }

  /**
   * Moves the computer toward the predicted landing point while player 0's shot is in flight. If
   * the ball's depth speed is under 300, player 1 steps 220 toward the net each frame. When the
   * landing point is inside a window that widens with difficulty and player 1 is not striking, it
   * walks toward that point, ignoring x differences of 300 or less.
   */
  public void updateOpponentAI() {
    if (this.players[0].hitter) {
      if (this.ball.vDepth < 300) {
        this.players[1].y -= 220;
      }
      // The margin is (2 - difficulty) * 150. At difficulty 0 the window is x from -2700 to 3700
      // and depth from 0 to 11200; at difficulty 2 it is -3000 to 4000 and 0 to 11500.
      if ((this.ballScreenX < 4000 - (2 - this.difficulty) * 150) & (this.ballScreenX > -3000 + (2 - this.difficulty) * 150) & (this.ballScreenY < 11500 - (2 - this.difficulty) * 150) & (this.ballScreenY > 0) & (!this.players[1].hitting)) {
        this.players[1].anim = 58;
        this.players[1].state = 2;
        if (this.players[1].x < this.ballScreenX - 300) {
          // The step is 250 - 10 * court + 10 * difficulty: 230 at court 2 and difficulty 0, and
          // 270 at court 0 and difficulty 2.
          this.players[1].x = (this.players[1].x + 250 - 10 * this.court + this.difficulty * 10);
        }
        else if (this.players[1].x > this.ballScreenX + 300) {
          this.players[1].x = (this.players[1].x - 250 + 10 * this.court - this.difficulty * 10);
        }
        // In depth, player 1 steps toward the net when more than 100 behind the landing point and
        // back when in front of it.
        if (this.players[1].y > this.ballScreenY + 100) {
          this.players[1].y = (this.players[1].y - 250 + 10 * this.court - this.difficulty * 10);
        }
        else if (this.players[1].y < this.ballScreenY) {
          this.players[1].y = (this.players[1].y + 250 - 10 * this.court + this.difficulty * 10);
        }
      }
    }
  }

  /**
   * Draws one 4-pixel bar per unit of powerMeter, upward from y 200 and 5 pixels apart. Each row
   * adds 15 to red and takes 6 from green. From row 17 on, the row-16 colour is reused, since 17 *
   * 15 passes 255.
   */
  public void drawPowerBar() {
    if (this.ball.power > this.powerMeter) {
      this.powerMeter = this.ball.power;
    }
    for (int i = 0; i < this.powerMeter; i++) {
      if (i * 15 < 255) {
        this.graphics.setColor(100 + i * 15, 200 - i * 6, 3);
      }
      this.graphics.fillRect(2, 200 - i * 5, 15, 4);
    }
  }

  /**
   * Returns the state for a stroke by player i and sets its first frame. It returns 5 when the
   * ball is up to 1500 to the player's left and below 1500, 4 when it is level or up to 1500 to
   * the right and below 2500, and otherwise 1 with the waiting frame. The ball must be within 1500
   * in depth, and during the serve phase it must have bounced.
   */
  public int chooseStroke(int i) {
    if (((this.ball.depth <= this.players[i].y + 1500) & (this.ball.depth >= this.players[i].y - 1500)) && 
      (this.rallyActive & this.ball.contact | !this.rallyActive)) {
      if ((this.ball.x >= this.players[i].x - 1500) & (this.ball.x < this.players[i].x) & (this.ball.height < 1500))
      {
        this.players[i].anim = (36 + (-10 * i + i * 50));
        return 5; }
      if ((this.ball.x <= this.players[i].x + 1500) & (this.ball.x >= this.players[i].x) & (this.ball.height < 2500))
      {
        this.players[i].anim = (30 + (-10 * i + i * 50));
        return 4;
      }
    }
    this.players[i].anim = (11 + (-10 * i + i * 50));
    return 1;
  }

  /**
   * Advances player i's frame according to its state, launches the ball on serve frame 25, checks
   * for a stroke, clamps the player to its half, and draws it. Any exception inside ends the call
   * quietly, which also skips drawing that player for the frame.
   */
  public void updatePlayerAnimation(int i) {
    try {
      // Frame 0 (40 for player 1) is not a pose and is replaced by the first waiting frame.
      if (this.players[i].anim == 0 + (-10 * i + i * 50)) {
        this.players[i].anim = (11 + (-10 * i + i * 50));
      }
      // state selects the animation. 1 is the waiting loop 11-15, with 16-17 returning to 11.
      // 2 is moving (18-19), 3 the serve (22-29), 4 a stroke (30-32), 5 a stroke (36-38), and 6
      // holding the ball before the serve. Frames only advance on ticks where animCount has reached 0.
      if (this.players[i].state == 1) {
        if ((this.players[i].anim == 11 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (12 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 12 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (13 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 13 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (14 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 14 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (15 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 15 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 16 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (17 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 17 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
        }
      }
      else if (this.players[i].state == 2) {
        if ((this.players[i].anim == 18 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (19 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 19 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          // The walk cycle returns to waiting only once no key at all is down.
          if (!anyKeyPressed()) {
            this.players[i].anim = (11 + (-10 * i + i * 50));
            this.players[i].state = 1;
          }
        }
      }
      else if (this.players[i].state == 3) {
        if ((this.players[i].anim == 22 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (23 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 23 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (24 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 24 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (25 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 25 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (26 + (-10 * i + i * 50));
          if (this.rallyActive) {
            this.serving = false;
            // The ball leaves from height 2500 plus 7 per unit of power.
            this.ball.height = (2500 + this.ball.power * 7);
            if (this.players[0].active) {
              // In a tiebreak, first serves are counted in serveCount, and the server swaps when
              // the count reaches 3.
              if (this.tiebreak) {
                if (this.players[this.server].serveState == 1) {
                  this.players[this.server].serveCount += 1;
                }
                if (this.players[this.server].serveCount == 3) {
                  this.server = (1 - this.server);
                }
              }
              this.players[0].hitter = true;
              this.players[1].hitter = false;
              this.players[0].hitting = false;
              this.players[0].active = true;
              this.players[1].active = false;
              if (this.rallyActive) {
                // For player 0 with power 10, on serveSide 0, from x -1500: vDepth = 850, vy =
                // 1500 * 3 / 10 - (30 / 14) * 1100 = 450 - 2200 = -1750, and vx = 120 + 21 + 110 =
                // 251. Because of the division by 14, vy only changes when power * 3 crosses a
                // multiple of 14.
                this.ball.vDepth = (800 + this.ball.power * 5);
                this.ball.vy = ((2 * this.serveSide - 1) * this.players[i].x * 3 / 10 - this.ball.power * 3 / 14 * 1100);
                this.ball.vx = ((120 + (2 * this.serveSide - 1) * this.players[i].x / 70 + this.ball.power * 11) * (1 - 2 * this.serveSide));
              }

              this.ball.power = 0;
            } else if (this.players[1].active)
            {
              this.pointOver = false;
              if (this.tiebreak) {
                if (this.players[this.server].serveState == 1) {
                  this.players[this.server].serveCount += 1;
                }
                if (this.players[this.server].serveCount == 3) {
                  this.server = (1 - this.server);
                }
              }
              this.players[1].hitter = true;
              this.players[0].hitter = false;
              this.players[0].hitting = false;
              this.players[1].active = true;
              this.players[0].active = false;
              // For player 1 with power 7 on serveSide 0: vDepth -1185, vy -7700, and vx -(190 +
              // 21) = -211.
              this.ball.vDepth = (-800 - this.ball.power * 55);
              this.ball.vy = (-this.ball.power * 1100);
              this.ball.vx = (-(190 + this.ball.power * 3) * (1 - 2 * this.serveSide));
              this.ball.power = 0;
              // Clearing key 7 stops the simulated press from starting another serve.
              this.keyStates[KEY_NUM7] = false;
            }
            // Downward serve speed is capped at 22000.
            if (this.ball.vy < -22000) {
              this.ball.vy = -22000;
            }
            if (this.soundOn) {
              playSound(4);
            }
          }
        }
        else if ((this.players[i].anim == 26 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (27 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 27 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (28 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 28 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (29 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 29 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
          this.players[i].state = 1;
        }
      }
      else if (this.players[i].state == 4) {
        if ((this.players[i].anim == 30 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (31 + (-10 * i + i * 50));
          if (this.soundOn)
            playSound(4);
        }
        else if ((this.players[i].anim == 31 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (32 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 32 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
          this.players[i].state = 1;
        }
      }
      else if (this.players[i].state == 5) {
        if ((this.players[i].anim == 36 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (37 + (-10 * i + i * 50));
          if (this.soundOn)
            playSound(4);
        }
        else if ((this.players[i].anim == 37 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (38 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 38 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
          this.players[i].state = 1;
        }
      }
      else if (this.players[i].state == 6)
      {
        // While the ball is held, it follows the server's position, and its height is kept at 1000
        // or less, falling at vy -10000.
        this.ball.depth = this.players[this.server].y;
        this.ball.x = this.players[this.server].x;
        if (this.ball.height > 1000) {
          this.ball.height = 1000;
          this.ball.vy = -10000;
        }

        if ((this.players[i].anim == 11 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (12 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 12 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (13 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 13 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (14 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 14 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 15 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 16 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (17 + (-10 * i + i * 50));
        }
        else if ((this.players[i].anim == 17 + (-10 * i + i * 50)) & (this.players[i].animCount == 0))
        {
          this.players[i].anim = (11 + (-10 * i + i * 50));
        }
      }

      // Strokes are checked after the frame step and before the animation counter ticks down.
      checkPlayerHit(i);

      // animCount counts down from 3, so frames advance every third tick. At 0 a step happens, then
      // animCount reloads to 3 and drops to 2.
      if (this.players[i].animCount <= 0) {
        this.players[i].animSpeed = 3;
        this.players[i].animCount = this.players[i].animSpeed;
      }

      this.players[i].animCount -= 1;

      // These clamps run after handleInput's movement and before projection. x stays within ±5000,
      // player 0's depth within -13500 to -2000, and player 1's within 1000 to 13500.
      if (this.players[i].x < -5000)
        this.players[i].x = -5000;
      if (this.players[i].x > 5000) {
        this.players[i].x = 5000;
      }
      // While the serve is pending, player 0 is kept in its serving half: x 500 to 4000 on
      // serveSide 1, and -4000 to -500 on serveSide 0.
      if ((this.serving) && (i == 0)) {
        if (this.serveSide == 1) {
          if (this.players[i].x < 500)
            this.players[i].x = 500;
          if (this.players[i].x > 4000) {
            this.players[i].x = 4000;
          }
        } else {
          if (this.players[i].x > -500)
            this.players[i].x = -500;
          if (this.players[i].x < -4000) {
            this.players[i].x = -4000;
          }
        }
      }
      if (i == 0) {
        if (this.players[i].y < -13500)
          this.players[i].y = -13500;
        if (this.players[i].y > -2000) {
          this.players[i].y = -2000;
        }
      }
      if (i == 1) {
        if (this.players[i].y > 13500)
          this.players[i].y = 13500;
        if (this.players[i].y < 1000) {
          this.players[i].y = 1000;
        }
      }

      projectPoint(this.players[i].x, this.players[i].height, this.players[i].y);
      this.players[i].screenX = (this.projected[0] * 100);
      this.players[i].screenY = (this.projected[1] * 100);

      // The sprite is drawn 16 pixels left of and 31 pixels above the projected point.
      drawSprite(this.players[i].anim, this.players[i].screenX - 1600 + this.cameraOffsetX, this.players[i].screenY - 3100 + this.cameraOffsetY);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sets every field to its starting value and allocates the key, image and player arrays.
   * Starting the game thread comes last, since run reads these fields at once.
   */
  public TennisCanvas(MIDlet1 midlet)
  {
    this.drawEnabled = false;

    this.projected = new int[2];

    this.offsetX = 0;
    this.offsetY = 0;
    this.demoMode = false;
    this.demoOver = false;

    this.demoFrames = 0;

    this.round = "quarti";
    this.introFrames = 0;
    this.introActive = false;
    this.loadProgress = 0;

    this.tiebreak = false;
    this.stageAnim = 0;
    this.matchWon = false;
    this.setOver = false;
    this.endDelay = 0;
    this.lastGameWinner = 0;

    this.difficulty = 0;
    this.gameOver = false;
    this.idleTicks = 0;
    this.powerMeter = 0;
    this.spareCounter = 0;

    this.bannerTimer = 17600;
    this.bannerY = 20000;
 
    this.serving = true;

    this.opponentSway = 0;
    this.pointOver = false;

    this.matchWon = false;

    this.waitTicks = 0;
    this.frameFlag = 0;

    this.frameReset = 2;

    this.spareA = 0;
    this.spareB = 0;
    this.spareC = 0;
    this.spareD = 0;

    this.spin = 0;

    this.random = new Random();

    this.scale = 1;

    this.cameraOffsetX = 0;
    this.cameraOffsetY = 0;

    // Key codes are used by absolute value as indices; those of 100 or more in magnitude are ignored.
    // The 116 image slots are indexed by the sprite numbers in loadImages.
    this.keyStates = new boolean[100];
    this.images = new Image[116];
    this.players = new GameState[2];
    this.ball = null;
    this.ballShadow = null;

    this.menuPosition = 0;
    this.spinTimer = 0;
    this.spinAngle = 0;
    this.inMenu = true;

    this.backgroundPending = true;
    this.spareF = true;

    this.soundOn = true;

    this.ballScreenX = 0;
    this.ballScreenY = 0;
    this.ballOut = false;

    this.server = 0;
    this.serveSide = 0;

    this.pointOver = false;

    this.assetsLoaded = false;

    this.frameDebt = 0;
    this.spareG = 0;

    // Five sound slots; run loads slot 4.
    this.sounds = new Player[5];

    this.midlet = midlet;
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Ends the live point without scoring it; the argument is not used. Callers change points,
   * serveState and lastScorer before calling, and updateRally then counts down to the next point.
   */
  public void onPointEnd(int i) {
    this.rallyActive = false;
    this.pointOver = true;
  }

  /**
   * Sets up a new point: the server holds the ball (state 6) and both players stand at serve
   * positions. The argument is replaced by server, so the value passed in has no effect.
   */
  public void startPoint(int i) {
    // Side keys are cleared so that a key held at the end of the last point does not move the
    // player at the start of this one.
    this.keyStates[KEY_NUM5] = false;
    this.keyStates[KEY_NUM6] = false;
    this.keyStates[2] = false;
    this.keyStates[5] = false;
    this.idleTicks = 0;
    i = this.server;

    // serveState counts serve attempts: 1 is the first serve, 2 the second, 3 after a double fault.
    // 0 or 3 starts a fresh count.
    if ((this.players[i].serveState >= 3) | (this.players[i].serveState == 0)) {
      this.players[i].serveState = 1;
      this.serveSide = (1 - this.serveSide);
    }

    // The parity of the points in the game then sets serveSide anyway: 0-0 or 15-15 gives 1, and
    // 15-0 gives 0.
    if (isEven(this.players[0].points + this.players[1].points)) {
      this.serveSide = 1;
    } else {
      this.serveSide = 0;
    }

    this.pointOver = false;
    this.keyStates[KEY_NUM7] = false;
    this.serving = true;
    this.players[i].hitting = false;
    this.players[(1 - i)].hitting = false;

    this.players[i].hitter = false;

    this.players[(1 - i)].hitter = false;
    this.players[i].swingStep = 0;
    this.players[(1 - i)].swingStep = 0;
    this.ball.contact = false;
    // The ball starts at height 1100, moving down. State 6 in updatePlayerAnimation keeps it with
    // the server until the serve.
    this.ball.vy = -10000;
    this.ball.vDepth = 0;
    this.ball.vx = 0;
    this.ball.height = 1100;
    this.players[i].active = true;
    this.players[(1 - i)].active = false;
    this.rallyActive = true;
    this.players[i].anim = (11 + (-10 * i + i * 50));
    this.players[i].state = 6;

    // Server 0 stands at x -1500 on serveSide 0 or 3300 on serveSide 1, with the receiver
    // diagonally across at 1500 or -2300. Server 1 stands at 1500 or -1500, with the receiver
    // mirrored opposite.
    if (i == 0) {
      this.players[i].x = (-1500 + this.serveSide * 4800);
      this.players[i].y = -11500;
      this.players[(1 - i)].x = (1500 - this.serveSide * 3800);
      this.players[(1 - i)].y = 12500;
      this.ball.height = 1100;
      this.ball.x = this.players[i].x;
      this.ball.vy = -10000;
      // The ball is placed 200 in front of the server, toward the net.
      this.ball.depth = (this.players[i].y + 200);
    }
    else if (i == 1) {
      this.players[i].x = (1500 - this.serveSide * 3000);
      this.players[i].y = 11500;
      this.players[(1 - i)].x = (-1500 + this.serveSide * 3000);
      this.players[(1 - i)].y = -11500;
      this.ball.x = this.players[i].x;
      this.players[i].y = 11500;
      this.ball.height = 1100;
      this.ball.vy = -10000;
      this.ball.depth = (this.players[i].y - 200);
    }
  }

  /**
   * Flips frameFlag on every second call. A countdown of 0 flips it and reloads 2, the decrement
   * brings that to 1, and the next call brings it to 0.
   */
  public void updateFrameToggle()
  {
    try {
      if (this.frameCountdown == 0)
        this.frameFlag = (1 - this.frameFlag);
      if (this.frameCountdown <= 0) {
        this.frameReset = 2;
        this.frameCountdown = this.frameReset;
      }
      this.frameCountdown -= 1;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Checks the score every frame. While a point is over, it counts pointTicks, shows the banner
   * that fits the score state, and after 40 + endDelay frames starts the next point. With endDelay
   * 10 that is 50 frames, about 4 seconds at the 80 ms target.
   */
  public void updateRally()
  {
    updateScore();

    if (this.pointOver) {
      this.pointTicks += 1;
      if (!this.gameOver) {
        // The second-serve banner shows for the first 40 ticks after a first-serve fault.
        if ((this.players[this.server].serveState == 2) & (this.pointTicks < 40)) {
          showBanner("second");
        } else
          showBanner("punto");
      }
      else if ((this.gameOver & !this.setOver)) {
        showBanner("gamewon");
        this.serveSide = 0;
      } else if ((this.setOver & !this.matchWon)) {
        // At a won set, the games are cleared for the next set.
        this.serveSide = 0;
        showBanner("setwon");
        this.players[0].games = 0;
        this.players[1].games = 0;
      } else if (this.matchWon) {
        // A won match advances round and court together, resets both players' sets so
        // checkMatchEnd does not raise matchWon again, and opens the stage bracket through
        // introActive. Starting pointTicks at 40 leaves only the endDelay frames before the next
        // point.
        if (this.round == "quarti") {
          this.round = "semi";
          this.court = 1;
        } else if (this.round == "semi") {
          this.round = "fin";
          this.court = 2;
        } else if (this.round == "fin") {
          this.round = "vinto";
          this.court = 0;
        }
        this.pointTicks = 40;
        this.setOver = false;
        this.introFrames = 0;
        this.stageAnim = 0;
        this.introActive = true;
        this.serveSide = 0;
        this.players[0].games = 0;
        this.players[1].games = 0;
        this.players[0].sets = 0;
        this.players[1].sets = 0;
        this.matchWon = false;
        // After the last round, the bracket is drawn once here.
        if (this.round == "vinto") {
          drawStageProgress("vinto");
        }
      }

      if (this.pointTicks >= 40 + this.endDelay) {
        this.pointTicks = 0;
        this.gameOver = false;
        this.setOver = false;
        this.bannerTimer = 17600;
        this.bannerY = 20000;
        this.rallyActive = true;

        this.pointOver = false;
        // startPoint picks the server from the server field, so the next serve is unaffected by
        // lastScorer.
        startPoint(this.lastScorer);
      }
    }
  }

  /**
   * Draws the overlay for the pause after a point, chosen by name with == against the literals
   * updateRally passes. bannerY moves halfway to 1500 on each call, and bannerTimer a fifth of the
   * way to its target. Starting from 17600, the gated text appears after about two dozen frames,
   * once bannerTimer is under 200.
   */
  public void showBanner(String banner) {
    this.blinkTimer += 1;
    if (this.blinkTimer > 10)
      this.blinkTimer = 0;
    if (banner == "punto") {
      this.bannerY += (1500 - this.bannerY) / 2;
      this.bannerTimer += (100 - this.bannerTimer) / 5;
      // The score is shown with the server's score first, and sprites 94 and 95 swap sides with
      // the server. The last scorer's sprite blinks, drawn only while blinkTimer is above 5.
      if ((this.bannerTimer < 200) && ((this.players[0].serveState != 2) | (this.players[1].serveState != 2))) {
        if (this.server == 0) {
          drawText(0, 7500, 8000, this.players[0].score + "   -   " + this.players[1].score);
          if (this.lastScorer == 0) {
            if (this.blinkTimer > 5) {
              drawSprite(94, 6500, 11000);
            }
            drawSprite(95, 12200, 11000);
          }
          if (this.lastScorer == 1) {
            drawSprite(94, 6500, 11000);
            if (this.blinkTimer > 5) {
              drawSprite(95, 12200, 11000); } 
          }
        }
        else if (this.server == 1) {
          drawText(0, 7000, 8000, this.players[1].score + "    -    " + this.players[0].score);
          if (this.lastScorer == 0) {
            drawSprite(95, 6500, 11000);
            if (this.blinkTimer > 5) {
              drawSprite(94, 12200, 11000); } 
          }
          if (this.lastScorer == 1) {
            if (this.blinkTimer > 5) {
              drawSprite(95, 6500, 11000);
            }
            drawSprite(94, 12200, 11000);
          }
        }
      }
    }

    if (banner == "second") {
      this.bannerY += (1500 - this.bannerY) / 2;
      this.bannerTimer += (100 - this.bannerTimer) / 5;
      if (this.bannerTimer < 200) {
        drawText(0, 6000, 8000, "second");
        drawText(0, 6000, 12000, "serve");
      }
    }
    if (banner == "gamewon") {
      this.bannerY += (1500 - this.bannerY) / 2;
      this.bannerTimer += (50 - this.bannerTimer) / 5;
      if (this.gameOver) {
        if (this.lastGameWinner == 1) {
          drawPlayerPortrait("biondo");
        }
        else if (this.lastGameWinner == 0) {
          drawPlayerPortrait("moro");
        }
      }
      drawText(0, 1000, 3000, "games  " + String.valueOf(this.players[1].games));

      drawText(0, 4500, 17000, "games  " + String.valueOf(this.players[0].games));
    }

    if (banner == "setwon") {
      this.bannerY += (1500 - this.bannerY) / 2;
      this.bannerTimer += (50 - this.bannerTimer) / 5;
      if (this.gameOver) {
        if (this.lastGameWinner == 1) {
          drawPlayerPortrait("biondo");
        }
        else if (this.lastGameWinner == 0) {
          drawPlayerPortrait("moro");
        }
      }
      drawText(0, 1000, 3000, "set  " + String.valueOf(this.players[1].sets));

      drawText(0, 4500, 17000, "set  " + String.valueOf(this.players[0].sets));
    }

    // In demo mode, once the demo has ended, a notice is shown, and after 50 counted frames the
    // game asks to quit.
    if ((this.demoMode) && 
      (this.demoOver)) {
      if (this.bannerTimer < 200) {
        drawText(0, 1500, 8000, "demo version");
        this.bannerTimer += (50 - this.bannerTimer) / 5;
        this.demoFrames += 1;
      }
      if (this.demoFrames == 50) {
        this.demoFrames = 0;
        this.inMenu = true;
        this.players[0].done = true;
        this.inMenu = false;
        this.quitRequested = true;
      }
    }
  }

  /**
   * Draws portrait slot 7 or 8, chosen by name, and steps spriteFrame through 0 to 3 once every
   * four calls.
   */
  public void drawPlayerPortrait(String name)
  {
    if (this.spriteDelay <= 0) {
      this.spriteDelay = 4;
      this.spriteFrame += 1;
    }
    if (this.spriteFrame == 4) {
      this.spriteFrame = 0;
    }
    this.spriteDelay -= 1;

    if (name == "biondo") {
      drawSprite(7, 5600, 3000);
    }
    else if (name == "moro")
      drawSprite(8, 7800, 3000);
  }

  /**
   * points counts the points in the current game, games the games in the set and sets the sets won.
   * score holds the score text shown, with points 0-3 shown as 0, 15, 30, 40.
   */
  public void updateScore()
  {
    // endDelay is 10 either way. In demo mode, two games played mark the demo over.
    if (this.gameOver) {
      if (this.demoMode)
        if (this.players[0].games + this.players[1].games == 2) {
          this.demoOver = true;
        }
      this.endDelay = 10;
    }
    else {
      this.endDelay = 10;
    }

    if (!this.tiebreak) {
      if (this.players[0].points == 0)
        this.players[0].score = "0";
      else if (this.players[0].points == 1)
        this.players[0].score = "15";
      else if (this.players[0].points == 2)
        this.players[0].score = "30";
      else if (this.players[0].points == 3)
        this.players[0].score = "40";
      else if (this.players[0].points == 4) {
        this.players[0].score = "40";
      }
      if (this.players[1].points == 0)
        this.players[1].score = "0";
      else if (this.players[1].points == 1)
        this.players[1].score = "15";
      else if (this.players[1].points == 2)
        this.players[1].score = "30";
      else if (this.players[1].points == 3)
        this.players[1].score = "40";
      else if (this.players[1].points == 4) {
        this.players[1].score = "40";
      }

      // A game needs 4 points and a 2-point lead. With the other player on 3 or more, points keep
      // growing through deuce: 5-4 shows adv and 4-4 shows 40-40. A win swaps the server, resets
      // both points and raises gameOver.
      if (this.players[0].points >= 4)
      {
        if (this.players[1].points >= 3) {
          if (this.players[0].points - this.players[1].points == 2) {
            this.server = (1 - this.server);
            this.players[0].games += 1;
            this.lastGameWinner = 0;
            this.gameOver = true;
            this.players[0].points = 0;
            this.players[1].points = 0;
          } else {
            if (this.players[0].points > this.players[1].points) {
              this.players[0].score = "adv";
              this.players[1].score = "40";
            }

            if (this.players[1].points > this.players[0].points) {
              this.players[1].score = "adv";
              this.players[0].score = "40";
            }

            if (this.players[1].points == this.players[0].points) {
              this.players[1].score = "40";
              this.players[0].score = "40";
            }
          }
        }
        else if (this.players[1].points <= 2) {
          this.server = (1 - this.server);

          this.players[0].games += 1;
          this.lastGameWinner = 0;
          this.gameOver = true;
          this.players[0].points = 0;
          this.players[1].points = 0;
        }

      }

      if (this.players[1].points >= 4)
      {
        if (this.players[0].points >= 3) {
          if (this.players[1].points - this.players[0].points == 2) {
            this.server = (1 - this.server);
            this.players[1].games += 1;
            this.lastGameWinner = 1;
            this.gameOver = true;
            this.players[0].points = 0;
            this.players[1].points = 0;
          } else {
            if (this.players[0].points > this.players[1].points) {
              this.players[0].score = "adv";
              this.players[1].score = "40";
            }

            if (this.players[1].points > this.players[0].points) {
              this.players[1].score = "adv";
              this.players[0].score = "40";
            }
          }
        }
        else if (this.players[0].points <= 2) {
          this.server = (1 - this.server);
          this.players[1].games += 1;
          this.lastGameWinner = 1;
          this.gameOver = true;
          this.players[0].points = 0;
          this.players[1].points = 0;
        }

      }

    }
    else if (this.tiebreak) {
      // In a tiebreak the score is the raw point count, and the first to 7 with a 2-point lead
      // takes the game. The points are cleared by checkSetEnd, which ends the set in the same
      // call.
      this.players[0].score = Integer.toString(this.players[0].points);
      this.players[1].score = Integer.toString(this.players[1].points);
      if (this.players[0].points >= 7) {
        if (this.players[1].points <= this.players[0].points - 2) {
          this.players[0].games += 1;
          this.lastGameWinner = 0;
          this.gameOver = true;
        }
      }
      if (this.players[1].points >= 7) {
        if (this.players[0].points <= this.players[1].points - 2) {
          this.players[1].games += 1;
          this.lastGameWinner = 1;
          this.gameOver = true;
        }
      }

    }

    // This runs every frame, so each win must clear the points that triggered it before the next
    // call.
    checkSetEnd();
  }

  /**
   * Ends the set at 6 games against 4 or fewer, at 7-5, or at 7 games after a 6-6 tiebreak, adding
   * a set and clearing games and points; 6-5 plays on. Clearing games here keeps the set from
   * being counted again on the next frame, while setOver stays up until updateRally clears it.
   */
  public void checkSetEnd() {
    if (this.players[0].games == 6 && this.players[1].games == 6) {
      this.tiebreak = true;
    }
    if ((this.players[0].games == 6) & (this.players[1].games < 5)) {
      this.players[0].sets += 1;
      this.setOver = true;
    }
    else if ((this.players[0].games == 7) & (this.players[1].games == 5)) {
      this.setOver = true;
      this.players[0].sets += 1;
    }

    if ((this.players[1].games == 6) & (this.players[0].games < 5)) {
      this.players[1].sets += 1;
      this.setOver = true;
    }
    else if ((this.players[1].games == 7) & (this.players[0].games == 5)) {
      this.setOver = true;
      this.players[1].sets += 1;
    }

    if ((this.tiebreak & this.players[0].games == 7)) {
      this.setOver = true;
      this.players[0].sets += 1;
      this.tiebreak = false;
    }

    if ((this.tiebreak & this.players[1].games == 7)) {
      this.setOver = true;
      this.players[1].sets += 1;
      this.tiebreak = false;
    }
    if (this.setOver) {
      this.players[0].games = 0;
      this.players[1].games = 0;
      this.players[0].points = 0;
      this.players[1].points = 0;
    }

    checkMatchEnd();
  }

  /**
   * Three sets win the match. A win by player 0 moves the round on through matchWon and is counted
   * in matchesWon. A win by player 1 sends play back to the menu.
   */
  public void checkMatchEnd() { if (this.players[0].sets == 3) {
      this.matchWon = true;
      this.players[0].matchesWon += 1; }
    if (this.players[1].sets == 3) {
      this.matchWon = false;
      this.inMenu = true;
      this.players[0].done = true; }
    if (this.players[0].matchesWon == 3) {
      this.players[0].done = true;
    }
    if ((this.players[0].matchesWon == 2) & (this.players[1].sets == 3))
      this.players[1].done = true;
  }

  /**
   * Returns to the menu at the first round. Both players, the ball and the shadow go back to their
   * starting places with all scores cleared, and the first point is set up with player 0 serving.
   * Existing ball and shadow objects are reused.
   */
  public void resetMatch()
  {
    this.round = "quarti";
    this.introFrames = 0;
    this.introActive = false;
    this.tiebreak = false;

    this.stageAnim = 0;
    this.gameOver = false;
    this.ballOut = false;
    this.server = 0;
    this.serveSide = 0;
    this.pointOver = false;
    this.rallyActive = false;
    this.spin = 0;
    this.pointTicks = 0;
    this.menuPosition = 0;
    this.inMenu = true;
    System.gc();
    try {
      if (this.players[0] == null) {
        this.players[0] = new GameState();
      }
      System.gc();

      this.players[0].state = 1;

      this.players[0].x = -2000;
      this.players[0].y = -11500;
      projectPoint(this.players[0].x, 0, this.players[0].y);

      this.players[0].screenX = (this.projected[0] * 100);
      this.players[0].screenY = (this.projected[1] * 100);
      this.players[0].anim = 11;
      this.players[0].animCount = 2;
      this.players[0].animSpeed = 2;
      this.players[0].swingStep = 0;
      this.players[0].human = true;
      this.players[0].hitting = false;

      this.players[0].hitter = false;

      this.players[0].active = true;
      this.players[0].serveState = 0;
      this.players[0].games = 0;
      this.players[0].points = 0;
      this.players[0].sets = 0;

      if (this.ball == null) this.ball = new Config(102);
      this.ball.visible = false;
      this.ball.x = 0;
      this.ball.depth = 11000;
      projectPoint(this.ball.x, 0, this.ball.depth);

      this.ball.screenX = (this.projected[0] * 100);
      this.ball.screenY = (this.projected[1] * 100);
      this.ball.vx = 0;
      this.ball.vDepth = 800;
      this.ball.vy = 4000;
      this.ball.height = 1500;
      if (this.ballShadow == null) this.ballShadow = new Config(103);
      this.ballShadow.x = this.ball.x;
      this.ballShadow.depth = this.ball.depth;
      projectPoint(this.ballShadow.x, 0, this.ballShadow.depth);
      this.ballShadow.screenX = (this.projected[0] * 100);
      this.ballShadow.screenY = (this.projected[1] * 100);

      if (this.players[0] == null) this.players[1] = new GameState();
      this.players[1].state = 1;
      this.players[1].x = 2000;
      this.players[1].y = 12500;
      projectPoint(this.players[1].x, 0, this.players[1].y);
      this.players[1].screenX = (this.projected[0] * 100);
      this.players[1].screenY = (this.projected[1] * 100);
      this.players[1].anim = 51;
      this.players[1].animCount = 2;
      this.players[1].animSpeed = 2;
      this.players[1].swingStep = 0;
      this.players[1].human = false;
      this.players[1].hitting = false;

      this.players[1].hitter = false;

      this.players[1].active = false;
      this.players[1].serveState = 0;
      this.players[1].games = 0;
      this.players[1].points = 0;
      this.players[1].sets = 0;

      this.server = 0;
      this.serveSide = 0;
      startPoint(0);

      this.assetsLoaded = true; } catch (NullPointerException e) {
    }
  }

  /**
   * Judges bounces and stray balls and awards points, in two phases. During the serve phase, the
   * first bounce must land in the service box for the serve's side. Afterwards a shot loses the
   * point when its first bounce is on the hitter's own side, when it lands beyond the baselines at
   * ±11500 or the sidelines at -3650 and 3550, or when it passes ±13500 in depth without bouncing.
   */
  public void updateBallOutcome() {
    if (!this.pointOver) {
      if (!this.rallyActive) {
        // contact records that the ball has touched the ground since the last hit.
        // drawBallAndShadow sets the shadow's height to 0 every frame before this runs, so equal
        // heights mean the ball is on the ground.
        if ((!this.ball.contact) & (this.ball.height == this.ballShadow.height)) {
          this.ball.contact = true;

          // A first bounce on the hitter's own side gives the point to the other player: positive
          // depth after player 1's shot, negative after player 0's. A pending second serve moves
          // serveState to 3, so the next point starts a fresh count.
          if ((this.players[1].hitter) & (this.ball.depth > 0)) {
            this.players[0].points += 1;
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            this.lastScorer = 0;
            onPointEnd(0);
          }
          else if ((this.players[0].hitter) & (this.ball.depth < 0)) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            this.players[1].points += 1;

            this.lastScorer = 1;
            onPointEnd(1);
          }
        }
        else if ((this.ball.contact) & (this.ball.height == this.ballShadow.height)) {
          // A second bounce repeats the own-side checks. A second bounce on the receiver's side
          // then gives the point to the hitter, and contact is cleared so the next bounce counts
          // as a first one again.
          if ((this.players[1].hitter) & (this.ball.depth > 0)) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            this.players[0].points += 1;

            this.lastScorer = 0;
            onPointEnd(0);
          }
          else if ((this.players[0].hitter) & (this.ball.depth < 0)) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            this.players[1].points += 1;

            this.lastScorer = 1;
            onPointEnd(1);
          }

          if ((this.players[1].hitter) & (this.ball.depth < 0) & (!this.pointOver)) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            else if (!this.gameOver) {
              this.serveSide = (1 - this.serveSide);
            }
            this.players[1].points += 1;

            this.lastScorer = 1;
            onPointEnd(1);
          }
          else if ((this.players[0].hitter) & (this.ball.depth > 0) & (!this.pointOver)) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            else if (!this.gameOver) {
              this.serveSide = (1 - this.serveSide);
            }
            this.players[0].points += 1;

            this.lastScorer = 0;
            onPointEnd(0);
          }

          this.ball.contact = false;
        }

        // A ball that has bounced and lies on the ground beyond the lines costs the hitter the
        // point.
        if ((this.ball.depth > 11500 | this.ball.depth < -11500 | this.ball.x < -3650 | this.ball.x > 3550) & this.ball.contact & (!this.pointOver)) {
          if (this.ball.height == this.ballShadow.height) {
            if (this.players[0].hitter) {
              if (this.players[this.server].serveState == 2) {
                this.players[this.server].serveState += 1;
              }
              this.players[1].points += 1;
              this.serveSide = (1 - this.serveSide);
              this.lastScorer = 1;
              onPointEnd(1);
            }
            else if (this.players[1].hitter) {
              if ((!this.pointOver) & (!this.rallyActive)) {
                if (this.players[this.server].serveState == 2) {
                  this.players[this.server].serveState = 1;
                }
                this.lastScorer = 0;
                this.players[0].points += 1;
                this.serveSide = (1 - this.serveSide);

                onPointEnd(0);
              }
            }
          }
        }
        else if ((!this.ball.contact) & ((this.ball.depth > 13500) | (this.ball.depth < -13500)) & (
          !this.pointOver))
        {
          // A ball that passes 13500 in depth without bouncing also costs the hitter the point.
          this.ball.contact = false;
          if (this.players[0].hitter) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            this.players[1].points += 1;
            this.serveSide = (1 - this.serveSide);
            this.lastScorer = 1;
            onPointEnd(1);
          }
          else if (this.players[1].hitter) {
            if (this.players[this.server].serveState == 2) {
              this.players[this.server].serveState += 1;
            }
            this.players[0].points += 1;
            this.serveSide = (1 - this.serveSide);
            this.lastScorer = 0;
            onPointEnd(0);
          }
        }

      }
      else {
        // Any stroke or bounce ends the serve phase; the rest of this call still judges the serve.
        if ((this.players[0].hitting | this.players[1].hitting | this.ball.contact)) {
          this.rallyActive = false;
        }

        // The serve is judged on its first bounce, but not while the server is still in the serve
        // or holding state (state 3 or 6).
        if ((!this.ball.contact) & (this.ball.height == this.ballShadow.height) & 
          (!((this.players[this.server].state == 3) | (this.players[this.server].state == 6)))) {
          this.ball.contact = true;

          // A serve from player 0 must land at depth 0 to 6400, at x 0 to 3550 on serveSide 0 or
          // -3650 to 0 on serveSide 1. A serve from player 1 must land at depth -6400 to 0, with
          // the x ranges swapped.
          if (this.serveSide == 0) {
            if (this.players[0].hitter) {
              if ((this.ball.depth < 0) | (this.ball.depth > 6400) | (this.ball.x < 0) | (
                this.ball.x > 3550)) {
                // On a second serve (serveState 2) a fault hands over the point and sets serveState
                // to 3, so the next point starts a fresh count. On a first serve only the counter
                // moves, and the point ends unscored, to be replayed as a second serve.
                if (this.players[this.server].serveState == 2) {
                  this.players[this.server].serveState = 3;
                  this.serveSide = (1 - this.serveSide);
                  this.players[1].points += 1;
                  this.lastScorer = 1;
                  onPointEnd(0);
                } else {
                  this.players[this.server].serveState += 1; this.ball.power = 0;
                  this.lastScorer = 1;
                  onPointEnd(1); }
              }

            }
            else if (this.players[1].hitter) {
              if ((this.ball.depth > 0) | (this.ball.depth < -6400) | (this.ball.x < -3650) | (
                this.ball.x > 0)) {
                if (this.players[this.server].serveState == 2) {
                  this.players[this.server].serveState = 1;
                  this.serveSide = (1 - this.serveSide);
                  this.players[0].points += 1; } else {
                  this.players[this.server].serveState += 1;
                }
                this.lastScorer = 0;
                onPointEnd(0);
              }
            }
          }

          if (this.serveSide == 1) {
            if (this.players[0].hitter)
            {
              if ((this.ball.depth < 0) | (this.ball.depth > 6400) | (this.ball.x > 0) | (
                this.ball.x < -3650))
              {
                if (this.players[this.server].serveState == 2) {
                  this.players[this.server].serveState = 3;
                  this.serveSide = (1 - this.serveSide);
                  this.players[1].points += 1; } else {
                  this.players[this.server].serveState += 1;
                }
                this.lastScorer = 1;
                onPointEnd(1);
              }
            }
            else if (this.players[1].hitter) {
              if ((this.ball.depth > 0) | (this.ball.depth < -6400) | (this.ball.x < 0) | (
                this.ball.x > 3550)) {
                if (this.players[this.server].serveState == 2) {
                  this.players[this.server].serveState = 1;
                  this.serveSide = (1 - this.serveSide);
                  this.players[0].points += 1; } else {
                  this.players[this.server].serveState += 1;
                }
                this.lastScorer = 0;
                onPointEnd(0);
              }
            }
          }
        }
        else if ((((this.players[0].hitter & !this.players[0].active | this.players[1].hitter & !this.players[1].active)) && (this.ball.contact))) {
          // Once the ball has bounced, a last hitter no longer marked active gets the point;
          // checkPlayerHit clears both active flags on every stroke.
          this.ball.contact = false;
          if (this.players[0].hitter) {
            this.rallyActive = false;

            this.players[0].active = false;
            this.players[1].active = false;
            this.lastScorer = 0;
            onPointEnd(0);
          }
          else if (this.players[1].hitter) {
            this.rallyActive = false;

            this.players[0].active = false;
            this.players[1].active = false;
            this.lastScorer = 1;
            onPointEnd(1);
          }
        }
      }
    }
  }

  /**
   * Tests evenness by truncating division: 3 / 2 * 2 is 2, not 3. Negative values behave the same
   * way, since Java division truncates toward zero.
   */
  public boolean isEven(int n) {
    if ((n / 2 * 2 == n) | (n == 0)) {
      return true;
    }
    return false;
  }

  /**
   * Menu loop, one pass per frame at the 80 ms target, until handleInput clears inMenu. slide
   * swings between -5 and 5 and shifts the selected entry up to 5 px sideways.
   */
  public void runMenu() {
    boolean forward = true;
    int slide = 0;
    int demoBlink = 0;
    // The court image is freed on entry and reloaded into slot 0 when play starts.
    if (this.inMenu) this.images[0] = null;
    while (this.inMenu) {
      // The menu image is loaded on demand, because it is freed whenever the menu is left.
      if (this.images[100] == null) {
        loadImage(100, "/effect/Menu_01.png");
      }
      startFrameTimer();
      clearScreen();
      drawSprite(100, 0, 0);
      handleInput();
      if (this.spinTimer > 5) {
        this.spinAngle += 90;
        this.spinTimer = 0;
        if (this.spinAngle == 360) {
          this.spinAngle = 0;
        }
      }
      this.spinTimer += 1;

      // The selected court is previewed from slots 4 to 6, and the difficulty is shown as 1 to 3.
      drawSprite(4 + this.court, 11500, 3000);

      drawSprite(111, 10000, 7000);
      this.graphics.setColor(0, 0, 0);
      drawText(0, 10500, 7200, Integer.toString(this.difficulty + 1));
      this.graphics.setColor(255, 255, 255);

      if (forward)
        slide++;
      else if (!forward) {
        slide--;
      }

      if ((slide >= 5) | (slide <= -5)) {
        forward = !forward;
      }

      // The ball sprite marks the selected entry, 300 hundredths below that entry's text line at
      // 1000 + menuPosition.
      drawSprite(102, 500, 1300 + this.menuPosition);
      // The demo label shows for 9 frames out of every 21.
      if (this.demoMode) {
        demoBlink++;
        if (demoBlink < 10)
          drawText(0, this.screenWidth * 100 - 6000, this.screenHeight * 100 - 4000, "demo");
        else if (demoBlink > 20)
          demoBlink = 0;
      }
      String soundText = "on";
      if (!this.soundOn) soundText = "off";
      if (this.menuPosition == 0) {
        drawText(0, 2000 + slide * 100, 1000, "play now");
        drawText(0, 2000, 4000, "court");
        drawText(0, 2000, 7000, "difficulty");
        drawText(0, 2000, 7000, "difficulty");
        drawText(0, 2000, 10000, "sound  " + soundText);
        drawText(0, 2000, 13000, "keys");
        drawText(0, 2000, 16000, "exit");
      } else if (this.menuPosition == 3000) {
        drawText(0, 2000, 1000, "play now");
        drawText(0, 2000 + slide * 100, 4000, "court");
        drawText(0, 2000, 7000, "difficulty");
        drawText(0, 2000, 10000, "sound  " + soundText);
        drawText(0, 2000, 13000, "keys");
        drawText(0, 2000, 16000, "exit");
      } else if (this.menuPosition == 6000) {
        drawText(0, 2000, 1000, "play now");
        drawText(0, 2000, 4000, "court");
        drawText(0, 2000 + slide * 100, 7000, "difficulty");
        drawText(0, 2000, 10000, "sound  " + soundText);
        drawText(0, 2000, 13000, "keys");
        drawText(0, 2000, 16000, "exit");
      } else if (this.menuPosition == 9000) {
        drawText(0, 2000, 1000, "play now");
        drawText(0, 2000, 4000, "court");
        drawText(0, 2000, 7000, "difficulty");
        drawText(0, 2000 + slide * 100, 10000, "sound  " + soundText);
        drawText(0, 2000, 13000, "keys");
        drawText(0, 2000, 16000, "exit");
      } else if (this.menuPosition == 12000) {
        drawText(0, 2000, 1000, "play now");
        drawText(0, 2000, 4000, "court");
        drawText(0, 2000, 7000, "difficulty");
        drawText(0, 2000, 10000, "sound  " + soundText);
        drawText(0, 2000 + slide * 100, 13000, "keys");
        drawText(0, 2000, 16000, "exit");
      } else if (this.menuPosition == 15000) {
        drawText(0, 2000, 1000, "play now");
        drawText(0, 2000, 4000, "court");
        drawText(0, 2000, 7000, "difficulty");
        drawText(0, 2000, 10000, "sound  " + soundText);
        drawText(0, 2000, 13000, "keys");
        drawText(0, 2000 + slide * 100, 16000, "exit");
      }
      repaint();
      serviceRepaints();

      limitFrameRate(80);
    }
    this.images[100] = null;
  }

  /**
   * Draws the stage bracket with one bar per round reached, growing the current round's bar one
   * step per call up to its cap, then the trophy sprite. On "vinto", reaching stageAnim 75 resets
   * the match and returns to the menu.
   */
  public void drawStageProgress(String round) {
    drawSprite(9, 1300, 1400);
    if (round == "quarti") {
      if (this.stageAnim < 56) {
        this.stageAnim += 1;
      }
      this.graphics.setColor(240, 30, 240);
      this.graphics.fillRect(30, 52, this.stageAnim / 2, 4);
    }
    else if (round == "semi") {
      this.graphics.setColor(240, 30, 240);
      this.graphics.fillRect(30, 42, 28, 4);
      if (this.stageAnim < 38) {
        this.stageAnim += 1;
      }
      this.graphics.setColor(240, 180, 30);
      this.graphics.fillRect(58, 57, this.stageAnim / 2, 4);
    }
    else if (round == "fin") {
      this.graphics.setColor(240, 30, 240);
      this.graphics.fillRect(30, 52, 28, 4);
      this.graphics.setColor(240, 180, 30);
      this.graphics.fillRect(58, 57, 19, 4);
      if (this.stageAnim < 62) {
        this.stageAnim += 1;
      }
      this.graphics.setColor(225, 240, 30);
      this.graphics.fillRect(75, 71, this.stageAnim / 2, 4);
    }
    else if (round == "vinto") {
      this.graphics.setColor(240, 30, 240);
      this.graphics.fillRect(30, 52, 28, 4);
      this.graphics.setColor(240, 180, 30);
      this.graphics.fillRect(58, 67, 19, 4);
      this.graphics.setColor(225, 240, 30);
      this.graphics.fillRect(75, 71, 31, 4);

      if (this.stageAnim < 76) {
        this.stageAnim += 1;
      }
      this.graphics.setColor(80, 240, 200);
      this.graphics.fillRect(104, 100, this.stageAnim / 4, 4);
    }
    if ((round == "vinto") & (this.stageAnim == 75)) {
      resetMatch();
    }
    drawSprite(115, 12500, 7500);
  }

  /**
   * Shows where player 0's shot will land, while the opponent has not started a stroke and the
   * point is live. It projects the predicted court point and stores the screen result back in
   * ballScreenX and ballScreenY.
   */
  public void drawAimMarker()
  {
    if ((this.players[0].hitter & !this.players[1].hitting & !this.pointOver)) {
      projectPoint(this.ballScreenX, 0, this.ballScreenY);
      this.ballScreenX = (this.projected[0] * 100);
      this.ballScreenY = (this.projected[1] * 100);
      drawSprite(104, this.ballScreenX - 100 + this.cameraOffsetX, this.ballScreenY);
    }
  }

  /**
   * Loads everything, then alternates between the menu and play frames until quitRequested is set,
   * and finally asks the MIDlet to close.
   */
  public void run()
    throws NullPointerException
  {
    setupScreen();
    // The background goes into slot 10 first, because every loadImage call made while loading
    // draws it.
    loadImage(10, "/effect/sfondo.png");

    loadImages();

    loadSound("/sound/rimb.wav", 4);

    this.loadProgress -= 10;
    clearKeys();

    System.gc();

    while (!this.quitRequested) {
      runMenu();
      // Exit from the menu ends the loop here, before a play frame draws the empty court slot.
      if (this.quitRequested) break;

      if (!this.inMenu) this.images[100] = null;

      // The view follows player 0 across the court and the ball along it. It is clamped to ±100 *
      // (235 - width) / 2 and ±100 * (220 - height) / 2, so a 176 by 208 screen allows ±2950 and
      // ±600 hundredths.
      this.cameraOffsetX = (-this.players[0].x);
  
      this.cameraOffsetY = this.ball.depth;
      
      if (this.cameraOffsetX > 100 * (235 - this.screenWidth) / 2)
        this.cameraOffsetX = (100 * (235 - this.screenWidth) / 2);
      if (this.cameraOffsetX < -100 * (235 - this.screenWidth) / 2)
        this.cameraOffsetX = (-100 * (235 - this.screenWidth) / 2);
      if (this.cameraOffsetY > 100 * (220 - this.screenHeight) / 2)
        this.cameraOffsetY = (100 * (220 - this.screenHeight) / 2);
      if (this.cameraOffsetY < -100 * (220 - this.screenHeight) / 2)
        this.cameraOffsetY = (-100 * (220 - this.screenHeight) / 2);

      // The court image in slot 0 is drawn first, centred with 118 and 110 pixel offsets, and
      // everything else is drawn over it.
      drawSprite(0, 0 + this.cameraOffsetX + this.offsetX + (this.screenWidth / 2 - 118) * 100, this.cameraOffsetY + (this.screenHeight / 2 - 110) * 100);

      // Frame order matters. Input and the opponent's move come first, then the aim marker, player
      // 1, the ball and net, and player 0, so the nearer sprites are drawn last. updateBallOutcome
      // runs after drawBallAndShadow has stepped the ball, and updateRally runs after the outcome.
      handleInput();
      updateOpponentAI();

      drawAimMarker();
 
      updatePlayerAnimation(1);

      drawBallAndShadow(0);

      updatePlayerAnimation(0);

      updateBallOutcome();

      updateRally();
 

      // During the first 100 frames of a round the stage bracket is drawn over play, and the first
      // round is forced onto court 0.
      if ((this.introActive & this.introFrames < 100)) {
        if (this.round == "quarti") {
          this.court = 0;
        }
        this.introFrames += 1;
        drawStageProgress(this.round);
      }

      if (this.rallyActive) drawPowerBar(); else {
        this.powerMeter = 0;
      }

      // Throttling happens before the repaint. When it turns drawing off, paint shows frontBuffer,
      // and the next frame's drawing calls do nothing.
      limitFrameRate(80);

      repaint();
      serviceRepaints();
    }

    // Once the loop ends, the MIDlet is asked to close; any exception from that is ignored.
    try
    {
      this.midlet.destroyApp(true);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Drops the arrays through releaseResources, then the thread reference.
   */
  void release() {
    releaseResources();
    this.gameThread = null;
  }

  /**
   * Drops the image, key and player arrays. Any later call that reads them throws
   * NullPointerException, so the game loop must have stopped first.
   */
  public void releaseResources() {
    this.images = null;
    this.keyStates = null;
    this.players = null;
  }

  /**
   * Draws white text, with positions in hundredths of a pixel as in drawSprite but without offsetX
   * or offsetY, and only when drawing is on.
   */
  public void drawText(int font, int x, int y, String text) {
    if (this.drawEnabled) {
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawString(text, x / 100, y / 100, Graphics.LEFT | Graphics.TOP);
    }
  }

  public void clearHook()
  {
  }

  /**
   * Starts the player in a slot. An empty slot, or a MediaException, leaves it silent.
   */
  public void playSound(int slot)
  {
    if (this.sounds[slot] == null)
      return;
    try {
      this.sounds[slot].start();
    }
    catch (MediaException e)
    {
    }
  }

  /**
   * Creates a WAV player from a resource and prefetches it into the slot. On any failure it prints
   * the path and stack trace. The stream is closed in every case.
   */
  public void loadSound(String path, int slot) { InputStream stream = null;
    try {
      stream = getClass().getResourceAsStream(path);
      this.sounds[slot] = Manager.createPlayer(stream, "audio/x-wav");

      this.sounds[slot].prefetch();
    } catch (Exception e) {
      System.out.println("Load sound error: " + path);
      e.printStackTrace();
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (Exception e)
        {
        }
      }
      stream = null;
    }
  }
}
