/*
 * Runs a singles tennis match against a computer opponent on a MIDP Canvas, drawing everything
 * into an off-screen image that paint copies to the screen. The thread started in the constructor
 * executes run, which sizes the buffer and loads images behind a progress bar. It then loops:
 * runMenu shows the menu, and once play begins each 80 ms frame reads keys, moves the opponent,
 * animates both players, integrates the ball, applies point rules in updateRally and turns points
 * into games and sets. Nearly all state lives in fields these methods share: keys is set by the
 * key callbacks and also set or cleared by game logic to simulate or swallow presses, and
 * projected is a two-slot result that each project call overwrites. World positions put the net at
 * depth 0, players[0] (human) on the negative side and players[1] on the positive side; screen
 * positions are stored times 100 and divided back when drawn.
 */
package tennis;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every frame into backBuffer through gfx and only blits it in paint; as a Runnable it is
 * the target of its own thread, which runs the whole game from run.
 */
public class TennisGame extends Canvas implements Runnable {

	// =====================
	// == DEMO
	// =====================
	boolean demoMode = false; // demo build
	/**
	 * Set by computeScore in demo builds once two games have been played in total; showBanner then
	 * counts demoTimer up to 50 and sets quit.
	 */
	boolean demoDone = false;
	int demoTimer = 0;

	/**
	 * Owner MIDlet; destroyApp is called on it when exit is chosen from the menu and after the
	 * main loop in run ends.
	 */
	public MIDlet1 midlet;

	// =====================
	// == VARIOUS INTEGERS
	// =====================
	int loadPercent = 0; // remaining load percentage
	/**
	 * Cycles 0 to 10 in showBanner; the scorer's icon is drawn only when it is above 5, so it
	 * shows on 5 of every 11 frames.
	 */
	int bannerFrame = 0; // blink counter for banners

	// =====================
	// == MATCH FLAGS
	// =====================
	boolean matchWon = false;
	/**
	 * Raised by checkSetWin when a set is decided and cleared again by updateScore when the next
	 * point is set up; matchWon is raised by checkMatchWon.
	 */
	boolean setWon = false;
	int offsetX = 0; // horizontal drawing offset
	int offsetY = 0; // vertical drawing offset
	/**
	 * Counted by checkStuck while the ball sits at height 0 during a live point; more than 10 in a
	 * row restarts the point.
	 */
	int stuckFrames = 0; // frames the ball rests on the ground
	/**
	 * Highest ball.power seen since the serve phase began, so the bars drawn by drawScoreBars keep
	 * their height after power drops to 0 at launch; run sets it to 0 outside the serve phase.
	 */
	int barMax = 0; // highest serve power shown
	/**
	 * True from resetPoint until the toss starts in handleInput; while true, updatePlayer also
	 * confines the human to the serve box for the current side.
	 */
	boolean serveReady = true; // serve not yet started
	/**
	 * Counts frames while the CPU holds serve; at 70 updateServeWait simulates a key 7 press.
	 */
	int serveWaitTimer = 0; // frames before the cpu serves
	/**
	 * blinkPhase flips on every second updateBlink call; blinkTimer counts 1, 0 and is reloaded
	 * from blinkReset (2) when it reaches 0.
	 */
	int blinkPhase = 0;
	int blinkTimer;
	int blinkReset = 2;

	/**
	 * While false, loadImage redraws the loading screen after each image; set true once loadImages
	 * or resetMatch has built players and balls without a NullPointerException.
	 */
	boolean loaded = false; // true once all objects are created
	/**
	 * Compared by reference with string literals; every assignment here uses a literal and equal
	 * literals share one interned instance, so those == tests match.
	 */
	public String roundName = "quarti"; // round name
	public int roundTimer = 0; // timer for round banner
	public boolean showRound = false; // show round banner
	public boolean tiebreak = false; // tie-break active
	public int bannerWidth = 0; // animated banner width

	/**
	 * Extra frames added to the 40-frame pause after a point; computeScore sets it to 10 in both
	 * branches, so the pause is 50 frames, about 4 s at 80 ms.
	 */
	public int gameDelay = 0; // extra pause frames after a point
	/**
	 * 0 when player 0 took the last game, 1 for player 1; showBanner uses it to pick which
	 * portrait to draw.
	 */
	public int gameSide = 0; // side who won the game

	public int court = 0; // selected court index
	public int difficulty = 0; // cpu skill

	boolean gameOver = false; // true when a game ends

	int padding = 0;
	/**
	 * Eased toward 100 (or 50) by showBanner, and banner text appears once it drops below 200;
	 * from 17600 with steps of a fifth of the distance to 100 that takes roughly two dozen frames.
	 */
	int messageTimer = 17600;

	/**
	 * Moves halfway toward 1500 on each banner frame and goes back to 20000 when the next serve is
	 * set up.
	 */
	int bannerDelay = 20000; // timer for banner display

	/**
	 * Set by chooseDirection from the court zones of both players and read by chooseShot; both
	 * compare it by reference with literals, which matches because only literals are assigned.
	 */
	public String shotCode; // current cpu shot code
	/**
	 * Drawn once per CPU swing in updateSwing; 0 means none chosen yet, and a fresh draw of 0
	 * causes another draw on the next call.
	 */
	int shotJitter; // cpu shot jitter

	public boolean ballOut = false; // true when ball goes out

	/**
	 * Index of the serving player; computeScore flips it after every ordinary game and
	 * updatePlayer flips it in a tie-break when serveCount reaches 3.
	 */
	public int server = 0; // who serves (0=player 1=cpu)
	/**
	 * 0 or 1; resetPoint derives it from the parity of the total points (odd gives 0, even gives
	 * 1) and it selects serve positions, service boxes and serve direction.
	 */
	public int side; // service side
	/**
	 * 0 or 1; passed to resetPoint when the next point starts and used by showBanner to choose
	 * which icon blinks.
	 */
	public int lastScorer; // winner of last point
	/**
	 * Set by endRally; while true handleInput skips all serve and toss logic, updateRally does
	 * nothing and updateScore counts pointTimer toward the next serve.
	 */
	boolean pointOver = false; // point-over flag

	// =====================
	// == TIMING
	// =====================
	public long lastTick; // timestamp for frame timing
	/**
	 * Written by waitFrame: false when the previous frame overran its interval, so drawSprite,
	 * drawText, drawLine, paint and repaintScreen skip work for one frame and the loop catches up.
	 */
	public boolean drawEnabled; // false when the frame is late

	// =====================
	// == BALL POSITION
	// =====================
	public int ballX; // predicted ball x at landing
	/**
	 * Written in world units by simulateBall on each updateBall; drawCursor then overwrites them
	 * in place with projected screen coordinates times 100, so updateAi must read them before
	 * drawCursor runs in the frame, as run orders it.
	 */
	public int ballY; // predicted ball depth at landing

	// unused slots
	public int spareA, spareB, spareC;
	/**
	 * True from resetPoint through the serve; updateRally clears it as soon as either player is
	 * hitting or the ball has bounced, switching from service-box rules to rally rules.
	 */
	boolean inRally = false; // serve in progress
	int spareZ = 0;
	int spareW = 0;
	int spareE = 0;
	int spareD = 0;
	int spareR;

	// lateral aim of the current shot
	public int spin = 0;

	/**
	 * nextInt may return negative values, so callers shift with >>> or accept signed remainders.
	 */
	public Random random = new Random();

	/**
	 * Camera constants are reassigned on every project call, so changing them here has no effect.
	 */
	public int cameraX, cameraY, cameraZ;

	public int scaleX, scaleY;
	public int cameraDist;

	public int bufferWidth, bufferHeight;

	/**
	 * Result of project as {x, y} in screen pixels; every call overwrites both slots, so callers
	 * copy them immediately before the next projection.
	 */
	public int[] projected = new int[2];
	public boolean quit = false; // quit flag

	public Graphics gfx; // off-screen graphics context

	public Image backBuffer; // off-screen image buffer

	/**
	 * Created with this canvas as target and started by the constructor; it runs the whole game in
	 * run.
	 */
	public Thread thread = new Thread(this); // main game thread

	public String text;

	/**
	 * Counts frames after a point ends; while it is nonzero checkHit ignores the ball, and
	 * updateScore resets it when the next serve is set up.
	 */
	public int pointTimer = 0; // point end delay counter

	/**
	 * Counter shared by clearKeys, consumeKey, anyKeyDown and waitKeysUp; each resets it to 0
	 * before scanning, so their scans must not interleave.
	 */
	public int loopIndex = 0; // shared loop counter

	public int zoom = 1;
	public int width, height; // canvas dimensions
	public int spareJ;
	public int spareH;

	/**
	 * Recomputed each frame in run from the human's x and the ball's depth and clamped, then added
	 * to sprite positions so the view scrolls on screens smaller than the court image.
	 */
	public int cameraOffsetX = 0; // world scroll offset x
	public int cameraOffsetY = 0; // world scroll offset y

	// =====================
	// == KEYS
	// =====================
	public boolean[] keys = new boolean[100]; // key state array

	// =====================
	// == IMAGES
	// =====================
	public Image[] images = new Image[116]; // image pool

	// =====================
	// == PLAYERS
	// =====================
	public Player[] players = new Player[2]; // [0]=human [1]=cpu

	/**
	 * The ball stores x, height and depth separately; ballShadow repeats x and depth with height 0
	 * every frame, so ball.height == ballShadow.height is how other methods detect a bounce.
	 */
	public Ball ball; // main ball object
	public Ball ballShadow; // shadow ball object

	/**
	 * Counts menu frames; angle advances by 90 and wraps at 360 each time the count passes 5.
	 */
	public int animTimer = 0; // menu animation timer
	/**
	 * Selected menu entry times 3000, from 0 (single match) to 12000 (exit); it also offsets the
	 * cursor ball vertically in runMenu.
	 */
	public int menuOffset = 0; // selected menu entry
	int angle = 0; // menu rotation angle
	boolean inMenu = true; // true while on menu screen
	/**
	 * drawCharacter advances portraitFrame through 0 to 3, one step each time portraitDelay runs
	 * out after 4 calls.
	 */
	int portraitFrame;
	int portraitDelay;

	/**
	 * Makes loadImage load the slot 10 background once, the first time loadPercent is 70 or less.
	 */
	boolean showSplash = true; // true until the splash image is loaded
	boolean spareFlag = true;
	boolean soundOn = true; // sound enable flag

	/**
	 * Must run before any drawing or projection, because it creates backBuffer and gfx and fixes
	 * width and height, which project and the draw helpers read.
	 */
	public void initCanvas() {
		// Counts down as image groups load; drawProgressBar fills 100 - loadPercent percent of the
		// bar, so 100 is an empty bar.
		loadPercent = 100; // nothing loaded yet
		setFullScreenMode(true);
		width = this.getWidth();
		// The buffer height is 22 pixels more than the height the canvas reports; width and height
		// are used throughout for layout and camera limits.
		height = this.getHeight() + 22;
		// offsetX and offsetY end at 0 in every case here; they shift every sprite and enlarge the
		// back buffer.
		if (width > 176) {
			offsetX = 0;
		}
		if (height > 208) {
			offsetY = 0;
		}
		portraitFrame = 0;
		portraitDelay = 3;
		backBuffer = Image.createImage(width + offsetX, height + offsetY);
		gfx = backBuffer.getGraphics();
	}

	/**
	 * Fills the image pool: human frames sit in slots 11 to 38 by state (11 to 17 wait, 18 to 19
	 * walk, 22 to 29 service, 30 to 32 forehand, 36 to 38 backhand) and the CPU's matching frames
	 * in the same slots plus 40. It then builds both players and both balls and places player 0 to
	 * serve. Eight decrements of 10 leave loadPercent at 20, so the bar ends 80% full; run then
	 * subtracts 10 more.
	 */
	public void loadImages() {
		loadImage(3, "/campi/rete.png");
		loadPercent -= 10;
		loadImage(4, "/campi/campo1b.png");
		loadImage(5, "/campi/campo2b.png");
		loadImage(6, "/campi/campo3b.png");
		loadImage(7, "/effect/biondo.png");
		loadImage(8, "/effect/moro.png");
		loadImage(11, "/attesa/attesa1.png");
		loadImage(12, "/attesa/attesa2.png");
		loadImage(13, "/attesa/attesa3.png");
		loadPercent -= 10;
		loadImage(14, "/attesa/attesa4.png");
		loadImage(15, "/attesa/attesa5.png");
		loadImage(16, "/attesa/attesa6.png");
		loadImage(17, "/attesa/attesa7.png");
		loadPercent -= 10;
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
		loadPercent -= 10;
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
		loadPercent -= 10;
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
		loadPercent -= 10;
		loadImage(70, "/dritto2/dritto1.png");
		loadImage(71, "/dritto2/dritto2.png");
		loadImage(72, "/dritto2/dritto3.png");
		loadImage(76, "/rovescio2/rovescio1.png");
		loadImage(77, "/rovescio2/rovescio2.png");
		loadImage(78, "/rovescio2/rovescio3.png");
		loadPercent -= 10;
		loadImage(94, "/effect/moro+.png");
		loadImage(95, "/effect/biond+.png");
		loadImage(102, "/effect/palla.png");
		loadImage(103, "/effect/ombra.png");
		loadImage(104, "/effect/mirino.png");
		loadImage(9, "/effect/tabellone.png");
		loadImage(115, "/effect/coppa.png");
		loadPercent -= 10;
		loadImage(111, "/effect/palla1.png");

		// A NullPointerException while building players or balls is swallowed, leaving loaded
		// false so later image loads keep redrawing the progress screen.
		try {
			if (players[0] == null) {
				players[0] = new Player();
			}

			players[0].state = 1;
			players[0].x = -2000;
			players[0].y = -11500;
			// project returns pixels; multiplying by 100 matches the coordinate scale drawSprite
			// divides back out.
			project(players[0].x, 0, players[0].y);
			players[0].screenX = projected[0] * 100;
			players[0].screenY = projected[1] * 100;
			// 11 is the human's first wait frame; the CPU's counterpart below is 51.
			players[0].anim = 11;
			players[0].animCount = 2;
			players[0].animSpeed = 2;
			players[0].swingStep = 0;
			players[0].human = true;
			players[0].hitting = false;
			players[0].hitter = false;
			players[0].active = true;
			players[0].serveState = 0;
			players[0].games = 0;
			players[0].sets = 0;

			ball = new Ball(102);
			ball.visible = false;
			ball.x = 0;
			ball.depth = 11000;
			project(ball.x, 0, ball.depth);
			ball.screenX = projected[0] * 100;
			ball.screenY = projected[1] * 100;
			ball.vx = 0;
			ball.vDepth = 800;
			ball.vy = 4000;
			ball.height = 1500;
			ballShadow = new Ball(103);
			ballShadow.x = ball.x;
			ballShadow.depth = ball.depth;
			project(ballShadow.x, 0, ballShadow.depth);
			ballShadow.screenX = projected[0] * 100;
			ballShadow.screenY = projected[1] * 100;

			if (players[1] == null) {
				players[1] = new Player();
			}

			players[1].state = 1;
			players[1].x = 2000;
			players[1].y = 12500;
			project(players[1].x, 0, players[1].y);
			players[1].screenX = projected[0] * 100;
			players[1].screenY = projected[1] * 100;
			players[1].anim = 51;
			players[1].animCount = 2;
			players[1].animSpeed = 2;
			players[1].swingStep = 0;
			players[1].human = false;
			players[1].hitting = false;
			players[1].hitter = false;
			// Only the player expected to serve is active; resetPoint makes the server active and
			// the other inactive at the start of each point.
			players[1].active = false;
			players[1].serveState = 0;
			players[1].games = 0;
			players[1].sets = 0;

			server = 0;
			side = 0;
			// Places both players for player 0's first serve and puts player 0 into state 6, ball
			// in hand.
			resetPoint(0);
			loaded = true;
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Load failures print the path and leave the slot as it was, so drawing that slot later
	 * depends on what it held before. While loading is not finished, each call also redraws the
	 * background and progress bar and forces a paint so the bar advances image by image.
	 */
	public void loadImage(int slot, String path) {
		try {
			try {
				images[slot] = Image.createImage(path);
			} catch (NullPointerException e) {
				System.out.println("Load Error:" + path);
			}
		} catch (IOException ie) {
			System.out.println(ie.toString());
			System.out.println("Load Error:" + path);
		}
		if (!loaded) {
			// Drawing is forced on because waitFrame, which normally controls drawEnabled, is not
			// running during loading.
			drawEnabled = true;
			drawSprite(10, 0, 0);
			drawProgressBar();
			// Non-short-circuit &; showSplash limits this to one reload of slot 10, the first time
			// three quarters of the groups are not yet done.
			if (showSplash & loadPercent <= 70) {
				try {
					images[10] = Image.createImage("/effect/sfondo.png");
				} catch (IOException ioe) {
				}
				showSplash = false;
			}
			serviceRepaints();
			repaint();
		}
	}

	/**
	 * Fills (100 - loadPercent) percent of the inner width; with a 176 px wide buffer and
	 * loadPercent 40 that is 60 * 155 / 100 = 93 px.
	 */
	public void drawProgressBar() {
		gfx.setColor(255, 255, 255);
		gfx.drawRect(10, height - 40, width - 22, 10);
		gfx.setColor(255, 0, 0);
		gfx.fillRect(11, height - 38 - 1, (100 - loadPercent) * (width - 21)
				/ 100, 10 - 1);
	}

	/**
	 * Clears every key state; run calls it once after loading so presses made during loading are
	 * dropped.
	 */
	public void clearKeys() {
		loopIndex = 0;
		while (loopIndex <= keys.length - 1) {
			try {
				keys[loopIndex] = false;
			} catch (NullPointerException e) {
			}
			loopIndex++;
		}
	}

	/**
	 * x and y are in hundredths of a pixel, so 6500 places the image at pixel 65 plus the offsets;
	 * nothing is drawn while drawEnabled is false.
	 */
	public void drawSprite(int image, int x, int y) {
		if (drawEnabled) {
			gfx.drawImage(images[image], x / 100 + offsetX, y / 100 + offsetY, Graphics.TOP
							| Graphics.LEFT);
		}
	}

	/**
	 * Copies the whole back buffer; when the last frame was late the screen keeps its previous
	 * image.
	 */
	protected void paint(Graphics g) {
		if (drawEnabled) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Keys are indexed by absolute key code. Digit keys arrive as their character codes (48 to 57
	 * for 0 to 9, 35 for #), and negative device codes fold onto small indices. Codes with
	 * absolute value 100 or more fall outside the array and are ignored.
	 */
	protected void keyPressed(int keyCode) {
		if (Math.abs(keyCode) < keys.length) keys[Math.abs(keyCode)] = true;
	}

	// restarts the point when the ball lies on the ground for too long
	public void checkStuck() {
		// Counts only while the point is live; any frame with the ball off the ground, or with the
		// point over, restarts the count.
		if (ball.height == 0 & !pointOver) {
			stuckFrames++;
		} else {
			stuckFrames = 0;
		}
		// Reached on the 11th consecutive grounded frame; ball.power is cleared so a pending serve
		// charge does not carry into the restarted point, which keeps the same server.
		if (stuckFrames > 10) {
			ball.power = 0;
			stuckFrames = 0;
			resetPoint(server);
		}
	}

	/**
	 * Clears and reports only the first pressed key found from index 0 upward; other held keys
	 * stay set.
	 */
	public boolean consumeKey() {
		loopIndex = 0;
		while (loopIndex < keys.length) {
			if (keys[loopIndex]) {
				keys[loopIndex] = false;
				return true;
			}
			loopIndex++;
		}
		return false;
	}

	/**
	 * True when any key index is set, including presses simulated by game code such as the CPU's
	 * key 7.
	 */
	public boolean anyKeyDown() {
		loopIndex = 0;
		while (loopIndex < keys.length) {
			if (keys[loopIndex]) {
				return true;
			}
			loopIndex++;
		}
		return false;
	}

	/**
	 * Busy-waits on each key in turn until the event thread releases it through keyReleased, so
	 * one press of a menu key acts once.
	 */
	public void waitKeysUp() {
		loopIndex = 0;
		while (loopIndex < keys.length) {
			while (keys[loopIndex]) {
			}
			loopIndex++;
		}
	}

	/**
	 * Mirrors keyPressed: the same absolute code clears the same slot, and codes outside the array
	 * are ignored.
	 */
	protected void keyReleased(int keyCode) {
		if (Math.abs(keyCode) < keys.length) keys[Math.abs(keyCode)] = false;
	}

	/**
	 * CPU serve. After 70 frames of waiting (about 5.6 s) it presses key 7 by setting
	 * keys[KEY_NUM7] and presets serve power: 3 at difficulty 0 and 1, 7 at difficulty 2.
	 * updatePlayer clears keys[KEY_NUM7] when the CPU's serve is launched.
	 */
	public void updateServeWait() {

		// Whenever the human holds serve the CPU is kept inactive, so the countdown below cannot
		// start.
		if (server == 0) {
			players[1].active = false;
		}
		// Runs only while the CPU is the active server and its toss has not started;
		// serveWaitTimer is not reset if the wait is interrupted.
		if (players[1].active & serveReady) {
			players[0].hitting = false;
			serveWaitTimer++;
			pointOver = false;
			if (serveWaitTimer >= 70) {
				pointTimer = 0;
				keys[KEY_NUM7] = true;
				if (difficulty != 1) {
					ball.power = 3 + difficulty * 2;

				} else {
					ball.power = 3;
				}
				serveWaitTimer = 0;
			}
		}

	}

	/**
	 * Runs every frame both in the menu and during play; movement keys double as menu navigation,
	 * separated by inMenu, and the serve logic is skipped while a point is over.
	 */
	public void handleInput() {
		if (!inMenu) {
			if (!pointOver) {
				updateServeWait();

				// ball toss
				if (keys[KEY_NUM7]) {
					// serveReady makes the toss start once per point; if nothing has charged
					// ball.power yet the ball is sent upward at 20000 so it rises from the hand.
					if (serveReady) {
						if (ball.power == 0) {
							ball.vy = -20000; // ball goes up
						}
						// Starts the serve animation (state 3, first service frame) for whichever
						// player is active and still on a wait frame: 11 to 17 for the human, 51
						// to 57 for the CPU.
						if ((players[0].active & players[0].anim >= 11
								& players[0].anim <= 17)) {
							players[0].state = 3;
							players[0].anim = 22;
						} else if (players[1].active
								& players[1].anim >= 51
								& players[1].anim <= 57) {
							players[1].state = 3;
							players[1].anim = 62;
						}
						inRally = true;
						serveReady = false;
					}
					// Holding key 7 while the human serves charges ball.power by one per frame, up
					// to 100. That value drives serve height, pace and the power bars.
					if (inRally & server == 0 & !players[0].hitter) {
						// Holding the key for 40 frames gives power 40, which updatePlayer later
						// turns into serve height 2780 and depth speed 1000 when the toss frame is
						// reached.
						ball.power++;
						if (players[1].active) {
							ball.power = 3 + difficulty * 4;
						}
						if (ball.power > 100) {
							ball.power = 100;
						}
					}
				}
			}
		}

		// up
		if ((keys[KEY_NUM1] | keys[1])) {
			// keys[1] catches a device code whose absolute value is 1; the same pairing of a digit
			// key with a small index repeats for each direction.
			if (inMenu) {
				// Moves up one entry; from 0 it goes to -3000 and wraps to the last entry at
				// 12000.
				menuOffset -= 3000;
				if (menuOffset < 0) {
					menuOffset = 12000;
				}
				// Waiting for release makes one press move exactly one entry, since the menu loop
				// would otherwise see the held key every frame.
				waitKeysUp();
			} else {
				// The human cannot move in depth while waiting to serve with the ball in hand
				// (state 6); +250 moves toward the net, and updatePlayer later clamps depth to
				// -13500 to -2000.
				if (players[0].state != 6) {
					players[0].prevY = players[0].y;
					players[0].y += 250;
					players[0].anim = 18;
					players[0].state = 2;
				}
			}
		}

		// left
		if (keys[KEY_NUM5] | keys[2]) {
			// Sideways moves are blocked while swinging or serving; left steps 250 and right steps
			// 200, and the walk animation still starts unless in state 6.
			if (!players[0].hitting & players[0].state != 3) {
				players[0].prevX = players[0].x;
				players[0].x -= 250;
			}
			if (players[0].state != 6) {
				players[0].anim = 18;
				players[0].state = 2;
			}
		}
		// down
		if ((keys[KEY_NUM4] | keys[6])) {
			// Mirrors the up key: wraps from 12000 back to 0 in the menu, and in play moves the
			// human 200 away from the net.
			if (inMenu) {
				menuOffset += 3000;
				if (menuOffset > 12000) {
					menuOffset = 0;
				}
				waitKeysUp();
			} else {
				if (players[0].state != 6) {
					players[0].prevY = players[0].y;
					players[0].y -= 200;

					players[0].anim = 18;

					players[0].state = 2;
				}
			}
		}

		// right
		if ((keys[KEY_NUM6] | keys[5])) {
			// Sideways position is clamped to plus or minus 5000 by updatePlayer, and to the serve
			// box while serveReady is set.
			if (!players[0].hitting & players[0].state != 3) {
				players[0].prevX = players[0].x;
				players[0].x += 200;
			}
			if (players[0].state != 6) {
				players[0].anim = 18;
				players[0].state = 2;
			}
		}
		// back / exit
		if (keys[KEY_POUND]) {
			// In the menu this ends the application; during play resetMatch returns to the first
			// round and turns the menu back on.
			waitKeysUp();
			if (inMenu) {

				try {
					inMenu = false;
					quit = true;
					midlet.destroyApp(true);
					return;
				} catch (Exception e) {
				}
			} else {
				resetMatch();

			}
		}
		// select
		if ((keys[KEY_NUM0] | keys[20])) {
			// Waiting for release first keeps the same press from acting again on the next frame
			// or screen.
			waitKeysUp();
			if (inMenu) {
				// Frees the menu and background images before the court image is loaded, then
				// clears inMenu after resetMatch, which sets it; court 2 loads "/campi/campo3.png"
				// into slot 0.
				if (menuOffset == 0) {
					images[0] = null;
					images[10] = null;
					images[100] = null;
					System.gc();
					resetMatch();
					loadImage(0, "/campi/campo" + String.valueOf(court + 1)
							+ ".png");
					inMenu = false;
				}
				// Court and difficulty each cycle through 0, 1, 2 and wrap to 0.
				if (menuOffset == 3000) {
					court++;
					if (court > 2) {
						court = 0;
					}
				}
				if (menuOffset == 6000) {
					difficulty++;
					if (difficulty > 2) {
						difficulty = 0;
					}
				}
				// Shows the key list and stays until a key is consumed and then released, so the
				// screen's closing press does not act in the menu.
				if (menuOffset == 9000) {
					showControls();
					repaint();
					while (!consumeKey()) {
					}
					waitKeysUp();
				}
				// Leaves the menu with quit set; the loop in run then ends and destroys the
				// application.
				if (menuOffset == 12000) {
					if (inMenu) {
						inMenu = false;
						quit = true;
					}
				}
			}
		}
	}

	/**
	 * Draws the key list on top of the menu background and blocks until a key is down; the select
	 * and back keys are cleared afterward so that press is not read as a menu action.
	 */
	public void showControls() {
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 0, width, height);
		drawSprite(100, 0, 0);
		drawText(0, 2000, 2000, "1 - up");
		drawText(0, 2000, 4000, "4 - down");
		drawText(0, 2000, 6000, "5 - left");
		drawText(0, 2000, 8000, "6 - right");
		drawText(0, 2000, 10000, "7 - service");
		drawText(0, 2000, 12000, "0 - select");
		drawText(0, 2000, 14000, "# - back-exit");
		repaint();
		serviceRepaints();
		// waitKeysUp returns at once while nothing is pressed, so this loop spins until anyKeyDown
		// sees a press.
		while (!anyKeyDown()) {
			waitKeysUp();
		}
		keys[KEY_NUM0] = false;
		keys[20] = false;
		keys[KEY_POUND] = false;
	}

	/**
	 * Advances the ball one frame: checkStuck may restart the point first, simulateBall predicts
	 * the landing from the state before this step, then position, gravity of 1200 per frame and
	 * bouncing are applied. Height changes by vy / 100, so vy 7000 lifts the ball by 70.
	 */
	public void updateBall() {
		checkStuck();
		simulateBall(ball.x, ball.height, ball.depth, ball.vx, ball.vy,
				ball.vDepth);
		ball.prevX = ball.x;
		ball.prevHeight = ball.height;
		ball.prevDepth = ball.depth;
		ball.x += ball.vx;
		ball.depth += ball.vDepth;
		ball.vy -= 1200;
		ball.height += ball.vy / 100;
		if (ball.height < 0) {
			// Each bounce keeps nine tenths of the vertical speed: vy -15000 on impact becomes
			// 13500.
			ball.vy = -(ball.vy * 9) / 10;
			ball.height = 0;
		}
		// ball crossed the net too low
		if (ball.height < 1100 & ball.depth * ball.prevDepth < 0) {
			// The ball crossed depth 0 below height 1100, meaning it hit the net; the product of
			// the two depths is negative only on a change of side, and depths clamped to plus or
			// minus 14000 keep it within int range. The ball is put back on its previous side and
			// slowed.
			ball.x = ball.prevX;
			ball.depth = ball.prevDepth;
			ball.vDepth /= 2;
			ball.vx /= 4;
			ball.vy = -(ball.vy * 2) / 3;
			// During the serve phase a net ball is a fault: serveState goes from 1 to 2 (second
			// serve), and at 2 it becomes 3 and the receiver gets the point; endRally only sets
			// flags, so calling it twice leaves the same result.
			if (inRally) {
				if (players[0].hitter && (ball.depth <= 0 | ball.depth > 11500)) {
					lastScorer = 1;
					if (players[server].serveState == 2) {
						players[server].serveState++;
						players[1].points++;
						side = 1 - side;
						endRally(1);
					} else {
						players[server].serveState++;
					}
					endRally(1);
				}
				if (players[1].hitter) {
					if (ball.depth > 0 | ball.depth < -11500) {
						lastScorer = 0;
						if (players[server].serveState == 2) {
							players[server].serveState++;
							side = 1 - side;
							players[0].points++;
							endRally(0);
						} else {
							players[server].serveState++;
						}
						endRally(0);
					} else {
						if (ball.contact & ball.height == ballShadow.height) {
							if (players[server].serveState == 2) {
								players[server].serveState++;
								side = 1 - side;
								players[1].points++;
								endRally(1);
							} else {
								players[server].serveState++;
							}
						}
					}
				}
			} else {
				if (ball.contact & ball.height == ballShadow.height) {
					if (players[server].serveState == 2) {
						players[server].serveState++;
						side = 1 - side;
						players[1].points++;
						endRally(1);
					} else {
						players[server].serveState++;
					}
				}
			}
			// A ball still below 900 after hitting the net reverses all three velocities and
			// rebounds toward the side it came from.
			if (ball.height < 900) {
				ball.vDepth = -ball.vDepth;
				ball.vx = -ball.vx;
				ball.vy = -ball.vy;
			}
		}
		// Recomputed every frame: the ball is clamped to depth plus or minus 14000 and x plus or
		// minus 6000, and at the boundary its horizontal speeds are halved and reversed while vy
		// is halved.
		ballOut = false;
		if (ball.depth > 14000) {
			ballOut = true;
			ball.depth = 14000;
		}
		if (ball.depth < -14000) {
			ballOut = true;
			ball.depth = -14000;
		}
		if (ball.x > 6000) {
			ballOut = true;
			ball.x = 6000;
		}
		if (ball.x < -6000) {
			ballOut = true;
			ball.x = -6000;
		}
		if (ballOut) {
			ball.vDepth = -ball.vDepth / 2;
			ball.vx = -ball.vx / 2;
			ball.vy = ball.vy / 2;
		}
	}

	// predicts where the ball lands
	public void simulateBall(int ix, int ih, int id, int ivx, int ivy,
			int ivDepth) {
		// Same integration as updateBall without bounces or net checks, run until height drops to
		// 0 or below; from height 1500 with vy 7000 it takes 23 steps, so vDepth 800 lands 18400
		// further on. A ball already on the ground reports its current position.
		while (ih > 0) {
			ix += ivx;
			id += ivDepth;
			ivy -= 1200;
			ih += ivy / 100;
		}
		ballX = ix;
		ballY = id;
	}

	/**
	 * Repaints the visible area and waits for it to be painted; skipped on late frames.
	 */
	public void repaintScreen() {
		if (drawEnabled) {
			repaint(0, 0, width, height);
			serviceRepaints();
		}
	}

	/**
	 * Busy-waits until interval ms have passed since the last call, then stamps a new lastTick.
	 * With an interval of 80, a frame that took 50 ms spins 30 ms with drawing enabled, while one
	 * that took 95 ms returns at once with drawing disabled for the next frame; the very first
	 * call finds lastTick 0 and so disables drawing once.
	 */
	public void waitFrame(long interval) {
		long dt = System.currentTimeMillis() - lastTick;
		if (dt < interval) {
			while (dt < interval) {
				dt = System.currentTimeMillis() - lastTick;
			}
			drawEnabled = true;
		} else {
			drawEnabled = false;
		}
		lastTick = System.currentTimeMillis();
	}

	/**
	 * Decides whether player p strikes the ball this frame and sets the return's velocities: fixed
	 * presets chosen by the human's held keys, or chooseDirection and chooseShot for the CPU. It
	 * then lets updateSwing add sideways aim while the ball travels.
	 */
	public void checkHit(int p) 
	{
		// No hit is possible while p is already swinging or while the post-point pause is
		// counting.
		if (!players[p].hitting & pointTimer == 0) {
			// COLLISION 
			if (ball.depth <= players[p].y + 1000
					& ball.depth >= players[p].y - 1000 & ball.height < 2500) {
				// Reach is plus or minus 1000 in depth and plus or minus 800 sideways, with the
				// ball below height 2500.
				if (ball.x >= players[p].x - 800
						& ball.x <= players[p].x + 800)
				{
					// For p 0 this holds only when vDepth is negative (ball coming toward player
					// 0); for p 1 it reduces to vDepth > 0 (ball coming toward player 1).
					if (ball.vDepth < 2 * p * ball.vDepth) 
					{
						// pickShot sets the swing animation and returns 5 (backhand), 4 (forehand)
						// or 1 (ball out of its narrower reach).
						players[p].state = pickShot(p);
						// With & binding tighter than |, this passes unless pickShot returned 1
						// while the serve phase is still on.
						if (players[p].state != 1 | players[p].state != 2
								& !inRally) 
						{
							players[p].hitter = true;
							players[1 - p].hitter = false;
							players[p].hitting = true;
							players[1 - p].hitting = false;
							spin = 0;
							ball.contact = false;
							players[0].active = false;
							players[1].active = false;
							// Both players are made inactive and the ball turned around; for the
							// human the depth speed is then replaced by a key-chosen preset.
							ball.vDepth = -ball.vDepth;
							if (players[0].hitter) {
								// Up gives a fast low shot (vDepth 1250, vy 450), down a slow high
								// lob (vDepth 300, vy 18000).
								if (keys[KEY_NUM1] | keys[1]) {
									ball.vDepth = 1250 * (1 - p * 2);
									ball.vy = 450;
								}else if((keys[KEY_NUM4] | keys[6])) {
									ball.vDepth = 300 * (1 - p * 2);
									ball.vy = 18000;
								} else if((!(keys[KEY_NUM1]) & !(keys[1])) | (!(keys[KEY_NUM6]) & !(keys[5]))){
									// Reached only with up released, which makes the first half of
									// the test true, so this medium shot (vDepth 800, vy 7000) is
									// the default.
									ball.vDepth = 800 * (1 - p * 2);
									ball.vy = 7000;
								}
							}
							// The CPU's shot comes from the human's court zone: chooseDirection
							// picks shotCode and chooseShot turns it into velocities.
							if (players[1].hitter) {
								players[1].swingStep = 0;
								chooseDirection();
								chooseShot();
							}
							// Every hit restarts the ball at height 1500 with no sideways speed;
							// sideways aim comes afterward from spin.
							ball.height = 1500;
							ball.vx = 0;
						}
					}
				}
			} else {
				// Out of reach, so any swing flag for p is dropped.
				players[p].hitting = false;
			}
		}
		if (players[0].hitting) {
			players[1].hitting = false;
			shotJitter = 0;
		}
		// After a hit leaves both players inactive and the serve phase is over, the swing adds aim
		// while the ball travels.
		if ((!inRally & (!players[0].active & !players[1].active))) {

			if (((keys[KEY_NUM5] | keys[2]) | (keys[KEY_NUM6] | keys[5])) & !inRally
					& p == 0) {
				updateSwing(0);
				// spin grows by 4 per frame for up to 5 frames, so holding left gives spin 20 and
				// vx -160.
				ball.vx = -(spin * 8);
			} else if (!inRally & p == 1 & players[1].hitting) {
				updateSwing(1);
				if ((ball.vx > -35 & ball.vx < 35)) {
					// Applied each frame only while vx is within plus or minus 35: spin 13 takes
					// vx from 0 to -26 to -52 and then stops.
					ball.vx = ball.vx - spin * 2;
				}
			}
		}
	}
	/**
	 * Turns shotCode into the CPU's return. Each code draws (nextInt() >>> 1) % 4, uniform over 0
	 * to 3, and takes its first branch when the draw is at most 1 + difficulty: half the time at
	 * difficulty 0, three quarters at 1, every time at 2. The two branches differ only in vx.
	 */
	public void chooseShot() {
		if (shotCode == "s1a") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				// Depth speed shrinks as the CPU stands closer to the net: from y 12500 it is -800
				// - 33 = -833, from y 5500 it is -800 + 200 = -600.
				ball.vDepth = -800 +(11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = -10;
			} else {
				ball.vDepth = -800 +(11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = 0;
			}
		}
		if (shotCode == "s1b") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				ball.vDepth = -800 +(11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = 0;
			} else {
				ball.vDepth = -800 +(11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = 10;
			}
		}
		// The s2 codes are flat and fast (vDepth about -1200, vy 700); s1 and s3 are medium
		// (vDepth about -800, vy 7000).
		if (shotCode == "s2a") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				ball.vDepth = -1200 + (11500 - players[1].y)/30;
				ball.vy = 700;
				ball.vx = 0;
			} else {
				ball.vDepth = -1200 + (11500 - players[1].y)/30;
				ball.vy = 700;
				ball.vx = -10;
			}
		}
		if (shotCode == "s2b") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				ball.vDepth = -1200 + (11500 - players[1].y)/30;
				ball.vy = 700;
				ball.vx = 10;
			} else {
				ball.vDepth = -1200 + (11500 - players[1].y)/30;
				ball.vy = 700;
				ball.vx = 0;
			}
		}
		if (shotCode == "s3a") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				ball.vDepth = -800 + (11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = 0;
			} else {
				ball.vDepth = -800 + (11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = -10;
			}
		}
		if (shotCode == "s3b") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				ball.vDepth = -800 + (11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = 0;
			} else {
				ball.vDepth = -800 + (11500 - players[1].y)/30;
				ball.vy = 7000;
				ball.vx = 10;
			}
		}
		if (shotCode == "s4a") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				// The s4 lobs go high (vy 20000) and slow, and the depth term has the opposite
				// sign from the other codes, so a CPU nearer the net adds speed instead of losing
				// it.
				ball.vDepth = -250 - (11500 - players[1].y)/30;
				ball.vy = 20000;
				ball.vx = 0;
			} else {
				ball.vDepth = -250 - (11500 - players[1].y)/30;
				ball.vy = 20000;
				ball.vx = -10;
			}
		}
		if (shotCode == "s4b") {
			if (((0 + (random.nextInt() >>> 1)) % 4) <= 1 + difficulty) {
				ball.vDepth = -250 - (11500 - players[1].y)/30;
				ball.vy = 20000;
				ball.vx = 10;
			} else {
				ball.vDepth = -250 - (11500 - players[1].y)/30;
				ball.vy = 20000;
				ball.vx = 0;
			}
		}
	}
	public void chooseDirection() {
		// Human zones: x from -4000 up to 0 gives A or C, 0 up to 4000 gives B or D; depth above
		// -4000 (nearer the net) gives A or B, below gives C or D. On a boundary or beyond plus or
		// minus 4000 the zone keeps its previous value.
		if (players[0].x < 0 & players[0].x > -4000) {
			if (players[0].y > -4000) {
				players[0].zone = "A";
			}
			if (players[0].y < -4000) {
				players[0].zone = "C";
			}
		}
		if (players[0].x >= 0 & players[0].x < 4000) {
			if (players[0].y > -4000) {
				players[0].zone = "B";
			}
			if (players[0].y < -4000) {
				players[0].zone = "D";
			}
		}
		// CPU zones use 7000 for both limits: A1 and B1 are deeper than 7000, C1 and D1 nearer the
		// net.
		if (players[1].x < 0 & players[1].x > -7000) {
			if (players[1].y > 7000) {
				players[1].zone = "A1";
			}
			if (players[1].y < 7000) {
				players[1].zone = "C1";
			}
		}
		if (players[1].x >= 0 & players[1].x < 7000) {
			if (players[1].y > 7000) {
				players[1].zone = "B1";
			}
			if (players[1].y < 7000) {
				players[1].zone = "D1";
			}
		}
		// A deep CPU plays flat s2 shots against a human near the net and medium s1 shots against
		// a deep one; a CPU near the net uses s4 lobs and s3 shots. With no matching zones
		// shotCode stays as before.
		if (players[1].zone == "A1" | players[1].zone == "B1") {
			if (players[0].zone == "A") {
				shotCode = "s2a";
			}
			if (players[0].zone == "B") {
				shotCode = "s2b";
			}
			if (players[0].zone == "C") {
				shotCode = "s1a";
			}
			if (players[0].zone == "D") {
				shotCode = "s1b";
			}
		}
		if (players[1].zone == "C1" | players[1].zone == "D1") {
			if (players[0].zone == "A") {
				shotCode = "s4a";
			}
			if (players[0].zone == "B") {
				shotCode = "s4b";
			}
			if (players[0].zone == "C") {
				shotCode = "s3a";
			}
			if (players[0].zone == "D") {
				shotCode = "s3b";
			}
		}
	}
	/**
	 * Adds sideways aim during a swing. The human gains 4 per frame in the direction held, for up
	 * to five frames and only while the ball is still on the human's side; the first direction
	 * held fixes the sign. The CPU instead draws shotJitter once and derives spin from it.
	 */
	public void updateSwing(int p) {
		// Aim is added only before the ball has bounced since the hit and while p is swinging.
		if (!ball.contact & players[p].hitting) {
			if (p == 0) {
				if (players[0].hitter & !inRally & ball.depth < 0) {
					if (players[0].swingStep <= 4) {
						players[0].swingStep++;
						if (((keys[KEY_NUM5] | keys[2]) & spin >= 0)) {
							spin += 4;
						} else if (((keys[KEY_NUM6] | keys[5]) & spin <= 0)) {
							spin -= 4;
						}
					} else {
						// After the fifth frame of aiming the human's swing ends.
						players[0].hitting = false;
						players[1].swingStep = 5;

					}
				}
			} else if (p == 1) {
				if (players[1].hitting & !inRally & shotJitter == 0
						& !ball.contact) {
					// The shift makes the value even, and % keeps the sign of the left operand, so
					// the result is an even number from -28 to 28.
					shotJitter = ((0 + random.nextInt()) << 1) % 30;
					if (shotJitter > 10 | shotJitter < -10) {
						// Jitter beyond plus or minus 10 becomes two thirds of itself (integer
						// division): -16 gives spin -10; smaller jitter gives no aim.
						spin = 2 * shotJitter / 3;
					} else {
						spin = 0;
					}
				} else {
					// Once jitter is chosen, or the serve phase is on, or the ball has bounced,
					// the CPU's swing ends.
					players[1].hitting = false;
					players[0].swingStep = 0;
				}
			}
		}
	}

	/**
	 * Perspective projection with a fixed camera; the divisor is z + 38750, which stays positive
	 * for every depth the ball and players can reach (plus or minus 14000).
	 */
	public int[] project(int x_, int y_, int z_) // perspective projection
	{
		bufferWidth = width + offsetX;
		bufferHeight = height + offsetY;

		int x, y;
		scaleX = 695;
		scaleY = 695;
		cameraDist = 9500;
		cameraX = 0;
		cameraY = 13500;
		cameraZ =-29250;
		// For player 0 at x -2000, height 0, depth -11500: divisor 27250, x = -2000 * 695 / 27250
		// = -51, y = -13500 * 695 / 27250 = -344.
		x = (x_ - cameraX) * scaleX / (z_ - cameraZ + cameraDist);
		y = (y_ - cameraY) * scaleY / (z_ - cameraZ + cameraDist);
		// Centres on the buffer; with a 176 px wide buffer the x of -51 above becomes -51 + 88 - 1
		// + 19 = 55.
		projected[0] = (x + bufferWidth / 2 - 1) + 19;
		// Screen y grows downward, so the projected y is negated before centring and lifting by
		// 250.
		projected[1] = -y + bufferHeight / 2 - 250;

		return projected;
	}

	/**
	 * Advances the ball physics for the frame, then draws the shadow, the ball and slot 3 on the
	 * net line, choosing which of the last two is drawn first.
	 */
	public void drawBall(int s) {
		updateBall();

		ballShadow.x = ball.x;
		ballShadow.depth = ball.depth;
		// Keeping the shadow at height 0 every frame is what makes the height comparisons in
		// updateRally and updateBall detect a bounce.
		ballShadow.height = 0;
		project(ballShadow.x, ballShadow.height, ballShadow.depth);

		ballShadow.screenX = projected[0] * 100;
		ballShadow.screenY = projected[1] * 100;

		drawSprite(ballShadow.imageId, ballShadow.screenX  + cameraOffsetX  - 3,
				ballShadow.screenY  -3 + cameraOffsetY );

		project(ball.x, ball.height, ball.depth);
		ball.screenX = projected[0] * 100;
		ball.screenY = projected[1] * 100;
		// ball behind the net is drawn before it
		if (ball.depth >= 0 & ball.height < 1000) {
			drawSprite(ball.imageId, ball.screenX + cameraOffsetX - 3, ball.screenY
					-3 + cameraOffsetY);
			// The net image is placed from the screen centre (118 px left of it) and scrolls with
			// the camera like the court.
			drawSprite(3, 0 + cameraOffsetX + (width / 2 - 118 + offsetX) * 100, 0 + cameraOffsetY);
		} else {
			drawSprite(3, cameraOffsetX + 0 + (width / 2 - 118 + offsetX) * 100, 0 + cameraOffsetY);
			drawSprite(ball.imageId, ball.screenX + cameraOffsetX - 3, ball.screenY -3
					 + cameraOffsetY);

		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (drawEnabled) {
			gfx.setColor(255, 255, 255);
			gfx.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * Moves the CPU only while the human was the last to hit. When the ball comes back slower than
	 * 300 in depth, the CPU steps 220 toward the net; it then chases the predicted landing point
	 * if that falls inside a window that widens with difficulty.
	 */
	public void updateAi() {
		if (players[0].hitter) {
			if (ball.vDepth < 300) {
				players[1].y -= 220;
			}
			// At difficulty 0 the window is x from -2700 to 3700 and depth from 0 to 11200; at
			// difficulty 2 it grows to -3000 to 4000 and 0 to 11500.
			if ((ballX < 4000-(2-difficulty) * 150
					& ballX > -3000 + (2 - difficulty) * 150)
					& (ballY < 11500 - (2 - difficulty) * 150 & ballY > 0)
					& !players[1].hitting) {

				players[1].anim = 58;
				players[1].state = 2;

				// Step size is 250 - 10 * court + 10 * difficulty, from 230 (court 2, difficulty
				// 0) to 270 (court 0, difficulty 2); a 300 dead zone stops sideways jitter.
				if (players[1].x < ballX - 300) {
					players[1].x += 250 - 10 * court + difficulty * 10;
				} else if (players[1].x > ballX + 300) {
					players[1].x -= 250 - 10 * court + difficulty * 10;
				}

				// In depth the CPU moves toward ballY when more than 100 beyond it and back toward
				// it when short of it.
				if (players[1].y > ballY + 100) {
					players[1].y -= 250 - 10 * court + difficulty * 10;
				} else if (players[1].y < ballY) {
					players[1].y += 250 - 10 * court + difficulty * 10;
				}
			}
		}
	}

	/**
	 * Picks the stroke for player p from the ball's position relative to the player, sets its
	 * first animation frame and returns the state number.
	 */
	public int pickShot(int p) {
		// Reach here is plus or minus 1500 in depth; during the serve phase the ball must have
		// bounced first, after it any ball counts.
		if ((ball.depth <= players[p].y + 1500 & ball.depth >= players[p].y - 1500)
				& (inRally & ball.contact | !inRally)) {
			// A ball to the player's left below 1500 gets a backhand (state 5); one at or to the
			// right below 2500 gets a forehand (state 4).
			if (ball.x >= players[p].x - 1500 & ball.x < players[p].x
					& ball.height < 1500) {
				// -10 * p + p * 50 is 40 * p, shifting human frame numbers to the CPU's slots: 36
				// becomes 76 for the CPU.
				players[p].anim = 36 + (-10 * p + p * 50);
				return 5;
			} else if (ball.x <= players[p].x + 1500 & ball.x >= players[p].x
					& ball.height < 2500) {
				players[p].anim = 30 + (-10 * p + p * 50);
				return 4;
			}
		}
		// Otherwise the player returns to its first wait frame in state 1.
		players[p].anim = 11 + (-10 * p + p * 50);
		return 1;
	}

	/**
	 * Advances player p's animation for its state, launches the serve on the toss frame, tests for
	 * a hit, clamps position and draws the player. A frame advances only when animCount is 0 at
	 * the start of a call, and the count reloads to 3 and is decremented, so each frame lasts
	 * three calls.
	 */
	public void updatePlayer(int p) {
		try {
			// Frame 0 (or 40 for the CPU) is not a valid sprite slot and is mapped to the first
			// wait frame.
			if (players[p].anim == 0 + (-10 * p + p * 50)) {
				players[p].anim = 11 + (-10 * p + p * 50);
			}
			if (players[p].state == 1) // wait state
			{
				// Wait frames loop 11, 12, 13, 14, 15 and back to 11; 16 and 17 lead to 17 and
				// then 11.
				if (players[p].anim == 11 + (-10 * p + p * 50) & players[p].animCount == 0) 
				{
					players[p].anim = 12 + (-10 * p + p * 50);
				} else if (players[p].anim == 12 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					players[p].anim = 13 + (-10 * p + p * 50);
				} else if (players[p].anim == 13 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					players[p].anim = 14 + (-10 * p + p * 50);
				} else if (players[p].anim == 14 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					players[p].anim = 15 + (-10 * p + p * 50);
				} else if (players[p].anim == 15 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					players[p].anim = 11 + (-10 * p + p * 50);
				} else if (players[p].anim == 16 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					players[p].anim = 17 + (-10 * p + p * 50);
				} else if (players[p].anim == 17 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					players[p].anim = 11 + (-10 * p + p * 50);
				}
			} else if (players[p].state == 2) // walk state
			{
				// After the second walk frame the player stands again only when no key at all is
				// down, including simulated presses.
				if (players[p].anim == 18 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					players[p].anim = 19 + (-10 * p + p * 50);
				} else if (players[p].anim == 19 + (-10 * p + p * 50)
						& players[p].animCount == 0) {
					if (!anyKeyDown()) {
						players[p].anim = 11 + (-10 * p + p * 50);
						players[p].state = 1;
					}
				}
			} else if (players[p].state == 3) // service state
			{
				// Service frames run 22 through 29 and then return to the wait state; the ball is
				// launched on the step from 25 to 26.
				if (players[p].anim == 22 + (-10 * p + p * 50) & players[p].animCount == 0) 
				{
					players[p].anim = 23 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 23 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 24 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 24 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 25 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 25 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 26 + (-10 * p + p * 50);
					if (inRally)
					{
						serveReady = false;
						// The ball leaves the hand higher for a harder serve: power 0 gives 2500,
						// power 100 gives 3200.
						ball.height = 2500 + ball.power * 7;
						if (players[0].active) 
						{
							if (tiebreak) {
								// In a tie-break, serveCount rises on each point served from
								// first-serve state, and the serve passes to the other player when
								// it reaches 3.
								if (players[server].serveState == 1) 
								{
									players[server].serveCount++;
								}
								if (players[server].serveCount == 3)
								{
									server = 1 - server;
								}
							}
							// Player 0 becomes the hitter and stays active, so the CPU's hit test
							// in checkHit and updateAi's chase both key off players[0].hitter.
							players[0].hitter = true;
							players[1].hitter = false;
							players[0].hitting = false;
							players[0].active = true;
							players[1].active = false;
							if (inRally)
							{
								// Human serve power: depth speed is 800 + 5 * power. power * 3 /
								// 14 uses integer division, so vy changes only every few frames.
								// At the cap of 100 from x -1500 on side 0: height 3200, vDepth
								// 1300, vy 450 - 21 * 1100 = -22650 (clamped below to -22000), vx
								// 1241. The sign of vx flips with side.
								ball.vDepth = 800 + ball.power * 5;
								ball.vy = (2 * side - 1) * players[p].x * 3
										/ 10 - ball.power * 3 / 14 * 1100;
								ball.vx = (120 + (2 * side - 1) * players[p].x / 70 + ball.power * 11)
										* (1 - 2 * side);
							}
							ball.power = 0;
						} 
						else if (players[1].active) 
						{
							pointOver = false;
							if (tiebreak) 
							{
								if (players[server].serveState == 1) 
								{
									players[server].serveCount++;
								}
								if (players[server].serveCount == 3) 
								{
									server = 1 - server;
								}
							}
							players[1].hitter = true;
							players[0].hitter = false;
							players[0].hitting = false;
							players[1].active = true;
							players[0].active = false;
							// CPU serve from preset power: power 3 gives vDepth -965, vy -3300 and
							// sideways speed 199, power 7 gives -1185, -7700 and 211; the sideways
							// direction flips with side.
							ball.vDepth = -800 - ball.power * 55;
							ball.vy = -ball.power * 1100;
							ball.vx = -(190 + ball.power * 3)* (1 - 2 * side);
							ball.power = 0;
							// Releases the key 7 press that updateServeWait simulated, so the
							// CPU's toss is not restarted.
							keys[KEY_NUM7] = false;
						}
						// Caps the downward launch speed for both servers.
						if (ball.vy < -22000) 
						{
							ball.vy = -22000;
						}
					}
				} 
				else if (players[p].anim == 26 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 27 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 27 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 28 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 28 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 29 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 29 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 11 + (-10 * p + p * 50);
					players[p].state = 1;
				}
			} 
			else if (players[p].state == 4) // forehand state
			{
				// Forehand frames 30, 31, 32 and backhand frames 36, 37, 38 each end back in the
				// wait state.
				if (players[p].anim == 30 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 31 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 31 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 32 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 32 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 11 + (-10 * p + p * 50);
					players[p].state = 1;
				}
			} 
			else if (players[p].state == 5) // backhand state
			{
				if (players[p].anim == 36 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 37 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 37 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 38 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 38 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 11 + (-10 * p + p * 50);
					players[p].state = 1;
				}
			} 
			else if (players[p].state == 6) // waiting to serve, ball in hand
			{
				// With the ball in hand the ball follows the server and is held at most 1000 high,
				// dropping back at 10000 whenever it rises above that, until the toss starts.
				ball.depth = players[server].y;
				ball.x = players[server].x;
				if (ball.height>1000){
					ball.height = 1000;
					ball.vy = -10000;
				}
				if (players[p].anim == 11 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 12 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 12 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 13 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 13 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 14 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 14 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 11 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 15 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 11 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 16 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 17 + (-10 * p + p * 50);
				} 
				else if (players[p].anim == 17 + (-10 * p + p * 50)
						& players[p].animCount == 0) 
				{
					players[p].anim = 11 + (-10 * p + p * 50);

				}
			}

			// The hit test runs after the animation step so pickShot can replace the animation
			// chosen above.
			checkHit(p);

			// animCount reloads to 3 here rather than to the starting value 2 set at setup.
			if (players[p].animCount <= 0) 
			{
				players[p].animSpeed = 3;
				players[p].animCount = players[p].animSpeed;
			}
			players[p].animCount--;

			// Both players are kept within plus or minus 5000 sideways.
			if (players[p].x < -5000) {
				players[p].x = -5000;
			}
			if (players[p].x > 5000) {
				players[p].x = 5000;
			}

			// While the human waits to serve, side 1 keeps x between 500 and 4000 and side 0
			// between -4000 and -500.
			if (serveReady && p == 0) //serve box for player
			{
				if(side == 1){
					if (players[p].x < 500) {
						players[p].x = 500;
					}
					if (players[p].x > 4000) {
						players[p].x = 4000;
					}
				} else {
					if (players[p].x > -500) {
						players[p].x =  -500;
					}
					if (players[p].x < -4000) {
						players[p].x = -4000;						
					}
				}
			}

			// Each player stays on its own half: the human from -13500 to -2000 in depth, the CPU
			// from 1000 to 13500.
			if (p == 0) {
				if (players[p].y < -13500) {
					players[p].y = -13500;
				}
				if (players[p].y > -2000) {
					players[p].y = -2000;
				}
			}

			if (p == 1) {
				if (players[p].y > 13500) {
					players[p].y = 13500;
				}
				if (players[p].y < 1000) {
					players[p].y = 1000;
				}
			}

			project(players[p].x, players[p].height, players[p].y);
			players[p].screenX = projected[0] * 100;
			players[p].screenY = projected[1] * 100;

			// The sprite's top-left is placed 16 px left of and 31 px above the projected point.
			drawSprite(players[p].anim, players[p].screenX -1600 + cameraOffsetX,
					players[p].screenY - 3100 + cameraOffsetY);
		} 
		catch (Exception e) 
		{
		}
	}

	public void idle() {
	}

	public TennisGame(MIDlet1 midlet) {
		this.midlet = midlet;
		// The thread starts as soon as the canvas is built; midlet is assigned first because run
		// can reach destroyApp.
		thread.start();
	}

	/**
	 * Draws one 15 by 4 px bar per power step reached, stacked upward 5 px apart from y 200.
	 * barMax keeps the highest step, so the bars do not shrink when ball.power is reset at launch.
	 */
	public void drawScoreBars()
	{
		if(ball.power>barMax){
			barMax = ball.power;
		}
		// Each bar gets its own color while i * 15 is below 255; later bars are drawn in the last
		// color set.
		for(int i = 0;i<barMax;i++){
			if(i*15 < 255)
			gfx.setColor(100 + i*15, 200 - i*6, 3); 	
			gfx.fillRect(2,200-i*5,15,4);
		}
	}

	/**
	 * Only ends the point by flags; callers award points and set lastScorer before calling it, and
	 * updateScore takes over once pointOver is true.
	 */
	public void endRally(int id) {
		inRally = false;
		pointOver = true;
	}

	/**
	 * Sets up the next point with the current server holding the ball in state 6, both players at
	 * their serve positions and the ball bouncing in hand. Stale lateral and serve keys are
	 * cleared so a held press does not move or toss at once.
	 */
	public void resetPoint(int scorer) {
		keys[KEY_NUM5] = false;
		keys[KEY_NUM6] = false;
		keys[2] = false;
		keys[5] = false;
		stuckFrames = 0;
		// the current server keeps serving
		int pid = server;
		// A finished serve sequence (3) or a new server (0) starts again at 1, the first serve.
		if (players[pid].serveState >= 3 | players[pid].serveState == 0) {
			players[pid].serveState = 1;
			side = 1 - side;
		}
		
		// Side follows the total point count, so the flip above is always replaced: at 0-0 the sum
		// is even and side is 1, putting the human server at x 3300.
		if (!isEven(players[0].points + players[1].points)) {
			side = 0;
		} else {
			side = 1;
		}

		pointOver = false;
		keys[KEY_NUM7] = false;
		serveReady = true;
		players[pid].hitting = false;
		players[1 - pid].hitting = false;
		players[pid].hitter = false;
		players[1 - pid].hitter = false;
		players[pid].swingStep = 0;
		players[1 - pid].swingStep = 0;
		// contact false means no bounce since the last strike, which updateRally needs at the
		// start of the serve phase.
		ball.contact = false;
		ball.vy = -10000;
		ball.vDepth = 0;
		ball.vx = 0;
		ball.height = 1100;
		players[pid].active = true;
		players[1 - pid].active = false;
		// Enters the serve phase, in which updateRally applies service-box rules.
		inRally = true;
		players[pid].anim = 11 + (-10 * pid + pid * 50);
		players[pid].state = 6;
		if (pid == 0) {
			// A human server stands at x -1500 on side 0 or 3300 on side 1, with the CPU at 1500
			// or -2300.
			players[pid].x =-1500 + side * 4800 ;
			players[pid].y = -11500;
			players[1 - pid].x = 1500 - side * 3800;
			players[1 - pid].y = 12500;
			ball.height = 1100;
			ball.x = players[pid].x;
			ball.vy = -10000;
			// The ball starts 200 in front of the server, toward the net.
			ball.depth = players[pid].y +200;
		} else if (pid == 1) {
			// A CPU server stands at x 1500 on side 0 or -1500 on side 1, with the human mirrored.
			players[pid].x = 1500-side*3000;
			players[pid].y = 11500;
			players[1 - pid].x = -1500 + side*3000;
			players[1 - pid].y = -11500;
			ball.x = players[pid].x;
			players[pid].y = 11500;
			ball.height = 1100;
			ball.vy = -10000;
			ball.depth = players[pid].y - 200;
		}
	}
	/**
	 * blinkPhase flips on calls one, three, five and so on; blinkTimer alternates 1 and 0 between
	 * them.
	 */
	public void updateBlink() {
		try {
			if (blinkTimer == 0) {
				blinkPhase = 1 - blinkPhase;
			}
			if (blinkTimer <= 0) {
				blinkReset = 2;
				blinkTimer = blinkReset;
			}
			blinkTimer--;
		} catch (Exception e) {
		}
	}
	public void updateScore() {
		// The score is recomputed every frame, so games and sets are settled as soon as points
		// change, before the banner below runs.
		computeScore();
		if (pointOver) {
			pointTimer++;
			if (!gameOver) // game still running
			{
				// During the first 40 frames after a first-serve fault this shows the second-serve
				// banner, and after that the score banner.
				if (players[server].serveState == 2 & pointTimer < 40)
				{
					showBanner("second");
				} else {
					showBanner("punto");
				}
			} else {
				// The banner follows how far the finished point took the match: a game, a set, or
				// the whole match.
				if (gameOver & !setWon) {
					showBanner("gamewon");
					side = 0;
				} else if (setWon & !matchWon) {
					side = 0;
					showBanner("setwon");
					players[0].games = 0;
					players[1].games = 0;
				} else if (matchWon) {
					// advance to the next round
					if (roundName == "quarti") {
						// A match win moves to the next round and its court: "semi" uses court 1,
						// "fin" court 2, and after "fin" comes "vinto" with court 0.
						roundName = "semi";
						court = 1;
					} else if (roundName == "semi") {
						roundName = "fin";
						court = 2;
					} else if (roundName == "fin") {
						roundName = "vinto";
						court = 0;
					}
					// pointTimer jumps to 40 so only gameDelay more frames remain before the next
					// serve.
					pointTimer = 40;
					setWon = false;
					roundTimer = 0;
					bannerWidth = 0;
					side = 0;
					players[0].games = 0;
					players[1].games = 0;
					players[0].sets = 0;
					players[1].sets = 0;
					matchWon = false;
					if(roundName == "vinto"){
						drawRoundBanner("vinto");			
					}
				}				
			}
			// At 40 + gameDelay frames (50) the flags and banner timers reset and the next point
			// is set up.
			if (pointTimer >= 40 + gameDelay) { // point over, reset for serve
				pointTimer = 0;
				gameOver = false;
				setWon = false;
				messageTimer = 17600;
				bannerDelay = 20000;
				inRally = true;
				pointOver = false;
				resetPoint(lastScorer);
			}
			
		}
	}
	public void showBanner(String s) {
		// bannerFrame runs 0 to 10 and wraps, giving the blink rhythm for the score icons.
		bannerFrame++;
		if (bannerFrame > 10) {
			bannerFrame = 0;
		}
		if (s == "punto") { // point score
			// Each frame these move halfway (bannerDelay) and a fifth of the way (messageTimer)
			// toward their targets.
			bannerDelay += (1500 - bannerDelay) / 2;
			messageTimer += (100 - messageTimer) / 5;
			if (messageTimer < 200) {
				// True unless both players are on their second serve.
				if (players[0].serveState != 2 | players[1].serveState != 2) {
					// The server's score is printed first; slot 94 sits beside player 0's score
					// and 95 beside player 1's, and the scorer's icon is the one that blinks.
					if (server == 0) {
						drawText(0, 7500, 8000,
								players[0].score + "   -   " + players[1].score);
						if (lastScorer == 0) {
							if (bannerFrame > 5) {
								drawSprite(94, 6500, 11000);
							}
							drawSprite(95, 12200, 11000);
						}
						if (lastScorer == 1) {
							drawSprite(94, 6500, 11000);
							if (bannerFrame > 5) {
								drawSprite(95, 12200, 11000);
							}
						}
					} else if (server == 1) {
						drawText(0, 7000, 8000,  
								players[1].score + "    -    " + players[0].score);
						if (lastScorer == 0) {
							drawSprite(95, 6500, 11000);
							if (bannerFrame > 5) {
								drawSprite(94, 12200, 11000);
							}
						}
						if (lastScorer == 1) {
							if (bannerFrame > 5) {
								drawSprite(95, 6500, 11000);
							}
							drawSprite(94, 12200, 11000);
						}
					}
				}
			}
		}
		if (s == "second") { // second serve
			bannerDelay += (1500 - bannerDelay) / 2;
			messageTimer += (100 - messageTimer) / 5;
			if (messageTimer < 200) {
					drawText(0, 6000, 8000, "second");
					drawText(0, 6000, 12000, "serve");
			}
		}
		if (s == "gamewon") {
			bannerDelay += (1500 - bannerDelay) / 2;
			messageTimer += (50 - messageTimer) / 5;
														
			// Shows the portrait for the player who won the game: "biondo" for gameSide 1, "moro"
			// for gameSide 0.
			if (gameOver) {
				if (gameSide == 1) {
					drawCharacter("biondo");
				} else if (gameSide == 0) {
					drawCharacter("moro");
				}
			}
				// The CPU's count is written near the top of the screen and the human's near the
				// bottom.
				drawText(0, 1000, 3000, "games  " + String.valueOf(players[1].games));
				drawText(0, 4500, 17000, "games  " + String.valueOf(players[0].games));
			
		}
		if (s == "setwon") {
			bannerDelay += (1500 - bannerDelay) / 2;
			messageTimer += (50 - messageTimer) / 5;
			if (gameOver) {
				if (gameSide == 1) {
					drawCharacter("biondo");
				} else if (gameSide == 0) {
					drawCharacter("moro");
				}
			}
	   drawText(0, 1000, 3000, "set  " + String.valueOf(players[1].sets));
	   drawText(0, 4500, 17000, "set  " + String.valueOf(players[0].sets));
			
		}
		// In demo builds, after the demo limit the message is shown for 50 frames of text and then
		// quit is set.
		if (demoMode && demoDone) {
			if (messageTimer < 200) {
				drawText(0, 1500, 8000, "demo version");
				messageTimer += (50 - messageTimer) / 5;
				demoTimer++;
			}
			if (demoTimer == 50) {
				demoTimer = 0;
				inMenu = true;
				players[0].done = true;
				inMenu = false;
				quit = true;
			}

		}

	}

	public void drawCharacter(String c) {
		// portraitDelay counts 4 calls per step of portraitFrame, which wraps at 4; the portrait
		// itself is drawn at a fixed position.
		if (portraitDelay <= 0) {
			portraitDelay = 4;
			portraitFrame++;
		}
		if (portraitFrame == 4) {
			portraitFrame = 0;
		}
		portraitDelay--;
		if(c == "biondo") 
		{	
			drawSprite(7 , 5600 ,  3000);
		} 
		else if(c == "moro"){
			drawSprite(8 , 7800 ,  3000);
		}
	}
	/**
	 * Turns point counts into score strings, closes games, and calls checkSetWin. Outside a
	 * tie-break a game goes to the first player reaching 4 points with the other on 2 or fewer,
	 * or, from 3-3 onward, to the first two points ahead; winning a game swaps the server and
	 * resets both point counts.
	 */
	public void computeScore() {
		if (gameOver) {
			if(demoMode)
				if(players[0].games+players[1].games==2)
					demoDone=true;
			gameDelay = 10;
		} else 
			gameDelay = 10;
		
		if(!tiebreak){
			// Points 0 to 4 map to "0", "15", "30", "40", "40"; beyond 4 only the advantage logic
			// below updates the strings.
			if (players[0].points == 0) {
				players[0].score = "0";
			} else if (players[0].points == 1) {
				players[0].score = "15";
			} else if (players[0].points == 2) {
				players[0].score = "30";
			} else if (players[0].points == 3) {
				players[0].score = "40";
			} else if (players[0].points == 4) {
				players[0].score = "40";
			}
			if (players[1].points == 0) {
				players[1].score = "0";
			} else if (players[1].points == 1) {
				players[1].score = "15";
			} else if (players[1].points == 2) {
				players[1].score = "30";
			} else if (players[1].points == 3) {
				players[1].score = "40";
			} else if (players[1].points == 4) {
				players[1].score = "40";
			}
			if (players[0].points >= 4) {
				if (players[1].points >= 3) {
					// Example: 5-3 is two clear and wins; 4-3 shows "adv" and "40"; 4-4 shows "40"
					// each.
					if (players[0].points - players[1].points == 2) {
						server = 1 - server;
						players[0].games++;
						gameSide = 0;
						gameOver = true;
						players[0].points = 0;
						players[1].points = 0;
					} else {
						if (players[0].points > players[1].points) {
							players[0].score = "adv";
							players[1].score = "40";
						}
						if (players[1].points > players[0].points) {
							players[1].score = "adv";
							players[0].score = "40";
						}
						if (players[1].points == players[0].points) {
							players[1].score = "40";
							players[0].score = "40";
						}
					}
				} else if (players[1].points <= 2) {
					// 4-2 or better ends the game without deuce.
					server = 1 - server;
					players[0].games++;
					gameSide = 0;
					gameOver = true;
					players[0].points = 0;
					players[1].points = 0;
				}
			}
			if (players[1].points >= 4) {
				if (players[0].points >= 3) {
					if (players[1].points - players[0].points == 2) {
						server = 1 - server;
						players[1].games++;
						gameSide = 1;
						gameOver = true;
						players[0].points = 0;
						players[1].points = 0;
					} else {
						if (players[0].points > players[1].points) {
							players[0].score = "adv";
							players[1].score = "40";
						}
						if (players[1].points > players[0].points) {
							players[1].score = "adv";
							players[0].score = "40";
						}
					}
				} else if (players[0].points <= 2) {
					server = 1 - server;
					players[1].games++;
					gameSide = 1;
					gameOver = true;
					players[0].points = 0;
					players[1].points = 0;
				}
			}
		} else if (tiebreak) { // tie break rules
			// In a tie-break scores are the raw point counts and the first to 7 with a 2-point
			// lead takes the game, which checkSetWin turns into the set; the serve swap here is
			// left to updatePlayer's serveCount.
			players[0].score = Integer.toString(players[0].points);
			players[1].score = Integer.toString(players[1].points);
			if (players[0].points >= 7
					&& players[1].points <= players[0].points - 2) {
				players[0].games++;
				gameSide = 0;
				gameOver = true;
			}
			if (players[1].points >= 7
					&& players[0].points <= players[1].points - 2) {
				players[1].games++;
				gameSide = 1;
				gameOver = true;
			}
		}
		checkSetWin();
	}
	public void checkSetWin() {
		// 6-6 starts a tie-break; 6 against 4 or fewer wins the set, 7-5 wins it, and 6-5 plays
		// on.
		if (players[0].games == 6 & players[1].games == 6) {
			tiebreak = true;
		}
		if ((players[0].games == 6) & (players[1].games < 5)) {
			players[0].sets++;
			setWon = true;
		} else if ((players[0].games == 7) & (players[1].games == 5)) {
			setWon = true;
			players[0].sets++;
		}
		if ((players[1].games == 6) & (players[0].games < 5)) {
			players[1].sets++;
			setWon = true;
		} else if ((players[1].games == 7) & (players[0].games == 5)) {
			setWon = true;
			players[1].sets++;
		}
		// The tie-break winner reaches 7 games, which takes the set and ends tie-break mode.
		if (tiebreak & players[0].games == 7) {
			setWon = true;
			players[0].sets++;
			tiebreak = false;
		}
		if (tiebreak & players[1].games == 7) {
			setWon = true;
			players[1].sets++;
			tiebreak = false;
		}
		// A won set clears games and points for both players.
		if (setWon) {
			players[0].games = 0;
			players[1].games = 0;
			players[0].points = 0;
			players[1].points = 0;
		}
		checkMatchWon();
	}
	public void checkMatchWon() {
		// Three sets win a match: for the human this flags matchWon and counts matchesWon, which
		// updateScore uses to advance rounds; three CPU sets instead set inMenu and mark the human
		// done.
		if (players[0].sets == 3) {
			matchWon = true;
			players[0].matchesWon++;
		}
		if (players[1].sets == 3) {
			matchWon = false;
			inMenu = true;
			players[0].done = true;
		}
		if (players[0].matchesWon == 3) {
			players[0].done = true;
		}
		if ((players[0].matchesWon == 2) & (players[1].sets == 3)) {
			players[1].done = true;
		}
		if (showRound) {
		}
	}
	/**
	 * Returns to the first round with scores cleared, keeping the chosen difficulty, and sets
	 * inMenu, so callers that start play clear inMenu afterwards.
	 */
	public void resetMatch() {
		// Mirrors the setup in loadImages, also zeroing points and reusing existing objects, then
		// places player 0 to serve.
		roundName = "quarti";
		roundTimer = 0;
		showRound = false;
		tiebreak = false;
		bannerWidth = 0;
		gameOver = false;
		ballOut = false;
		server = 0;
		side = 0;
		pointOver = false;
		inRally = false;
		spin = 0;
		pointTimer = 0;
		menuOffset = 0;
		// inMenu is set here, so a select press that starts a match clears it again right after
		// calling this.
		inMenu = true;
		System.gc();
		try {
			if (players[0] == null) {
				players[0] = new Player();
			}
			System.gc();
			players[0].state = 1;
			players[0].x = -2000;
			players[0].y = -11500;
			project(players[0].x, 0, players[0].y);
			players[0].screenX = projected[0] * 100;
			players[0].screenY = projected[1] * 100;
			players[0].anim = 11;
			players[0].animCount = 2;
			players[0].animSpeed = 2;
			players[0].swingStep = 0;
			players[0].human = true;
			players[0].hitting = false;
			players[0].hitter = false;
			players[0].active = true;
			players[0].serveState = 0;
			players[0].games = 0;
			players[0].points = 0;
			players[0].sets = 0;
			if (ball == null) {
				ball = new Ball(102);
			}
			ball.visible = false;
			ball.x = 0;
			ball.depth = 11000;
			project(ball.x, 0, ball.depth);
			ball.screenX = projected[0] * 100;
			ball.screenY = projected[1] * 100;
			ball.vx = 0;
			ball.vDepth = 800;
			ball.vy = 4000;
			ball.height = 1500;
			if (ballShadow == null) {
				ballShadow = new Ball(103);
			}
			ballShadow.x = ball.x;
			ballShadow.depth = ball.depth;
			project(ballShadow.x, 0, ballShadow.depth);
			ballShadow.screenX = projected[0] * 100;
			ballShadow.screenY = projected[1] * 100;
			
			if (players[0] == null) {
				players[1] = new Player();
			}

			players[1].state = 1;
			players[1].x = 2000;
			players[1].y = 12500;
			project(players[1].x, 0, players[1].y);
			players[1].screenX = projected[0] * 100;
			players[1].screenY = projected[1] * 100;
			players[1].anim = 51;
			players[1].animCount = 2;
			players[1].animSpeed = 2;
			players[1].swingStep = 0;
			players[1].human = false;
			players[1].hitting = false;
			players[1].hitter = false;
			players[1].active = false;
			players[1].serveState = 0;
			players[1].games = 0;
			players[1].points = 0;
			players[1].sets = 0;
			server = 0;
			side = 0;
			resetPoint(0);
			loaded = true;
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Applies point rules once per frame while a point is live. In the serve phase (inRally) a
	 * serve must bounce first in the correct service box, otherwise it is a fault or, on second
	 * serve, a lost point. In the rally a ball that bounces on the hitter's own side or bounces
	 * twice on the far side ends the point.
	 */
	public void updateRally() {
		if (!pointOver) // point is not over
		{
			if (!inRally) { // rally after the serve
				// First bounce since the last hit: landing on the hitter's own side (positive
				// depth for the CPU, negative for the human) gives the point to the other player.
				if (!ball.contact & ball.height == ballShadow.height) {
					ball.contact = true;
					if (players[1].hitter & ball.depth > 0) {
						players[0].points++;
						if (players[server].serveState == 2) {
							players[server].serveState++;
						}
						lastScorer = 0;
						endRally(0);
					} else if (players[0].hitter & ball.depth < 0) {
						if (players[server].serveState == 2) {
							players[server].serveState++;
						}
						players[1].points++;
						lastScorer = 1;
						endRally(1);
					}
				} else if (ball.contact & ball.height == ballShadow.height) {
					// Second bounce with no hit between: on the receiver's side the hitter wins;
					// the cases below cover a ball that came back to the hitter's side.
					if (players[1].hitter & ball.depth > 0) {
						if (players[server].serveState == 2) {
							players[server].serveState++;
						}
						players[0].points++;
						lastScorer = 0;
						endRally(0);
					} else if (players[0].hitter & ball.depth < 0) {
						if (players[server].serveState == 2) {
							players[server].serveState++;
						}
						players[1].points++;
						lastScorer = 1;
						endRally(1);
					}
					if (players[1].hitter & ball.depth < 0 & !pointOver) {
						if ((players[server].serveState == 2)) {
							players[server].serveState++;
						} else {
							if (!gameOver) {
								side = 1 - side;
							}
						}
						players[1].points++;
						lastScorer = 1;
						endRally(1);
					} else if (players[0].hitter & ball.depth > 0 & !pointOver) {
						if ((players[server].serveState == 2)) {
							players[server].serveState++;
						} else {
							if (!gameOver) {
								side = 1 - side;
							}
						}
						players[0].points++;
						lastScorer = 0;
						endRally(0);
					}
					// Clearing contact makes the next bounce count as a first bounce again.
					ball.contact = false;
				}
				// After a bounce, a ball beyond depth plus or minus 11500 or outside x -3650 to
				// 3550 is out and the hitter loses the point.
				if (((ball.depth > 11500 | ball.depth < -11500)
						| ball.x < -3650 | ball.x > 3550)
						& ball.contact & !pointOver) 
				{ // ball out of the court
					if (ball.height == ballShadow.height) {
						if (players[0].hitter) {
							if ((players[server].serveState == 2)) {
								players[server].serveState++;
							}
							players[1].points++;
							side = 1 - side;
							lastScorer = 1;
							endRally(1);
						} else if (players[1].hitter & !pointOver & !inRally) {
							if ((players[server].serveState == 2)) {
								players[server].serveState = 1;
							}
							lastScorer = 0;
							players[0].points++;
							side = 1 - side;
							endRally(0);
						}
					}
				} else if (!ball.contact
						& (ball.depth > 13500 | ball.depth < -13500)
						& !pointOver) {
					// A ball that passes depth plus or minus 13500 without bouncing has flown
					// long, and the hitter loses the point.
					ball.contact = false;
					if (players[0].hitter) {
						if (players[server].serveState == 2) {
							players[server].serveState++;
						}
						players[1].points++;
						side = 1 - side;
						lastScorer = 1;
						endRally(1);
					} else if (players[1].hitter) {
						if (players[server].serveState == 2) {
							players[server].serveState++;
						}
						players[0].points++;
						side = 1 - side;
						lastScorer = 0;
						endRally(0);
					}
				}
			} else if (inRally) {
				// Any swing or bounce ends the serve phase; the checks below still run for this
				// frame.
				if (players[0].hitting | players[1].hitting | ball.contact) {
					inRally = false;
				}
				// The first bounce counts only once the server has left the toss and hold states 3
				// and 6, so the ball bouncing in hand is ignored.
				if (!ball.contact && ball.height == ballShadow.height 
						&!(players[server].state == 3 | players[server].state == 6)) 
				{
					ball.contact = true;
					if (side == 0)
					{
						if (players[0].hitter)
						{
							// From side 0 a human serve must land at depth 0 to 6400 and x 0 to
							// 3550, otherwise it is a fault (second serve) or, on the second
							// serve, a point to the CPU.
							if (ball.depth < 0 | ball.depth > 6400
									| ball.x < 0 | ball.x > 3550) {
								if (players[server].serveState == 2) // second serve
								{
									players[server].serveState = 3;
									side = 1 - side;
									players[1].points++;
									lastScorer = 1;
									endRally(0);
								} else {
									players[server].serveState++;
									ball.power = 0;
									lastScorer = 1;
									endRally(1);
								}
							}
						} else if (players[1].hitter)
						{
							// A CPU serve on side 0 must land at depth -6400 to 0 and x -3650 to
							// 0.
							if (ball.depth > 0 | ball.depth < -6400
									| ball.x < -3650 | ball.x > 0) {
								if (players[server].serveState == 2) {
									players[server].serveState = 1;
									side = 1 - side;
									players[0].points++;
								} else {
									players[server].serveState++;
								}
								lastScorer = 0;
								endRally(0);
							}
						}
					}
					if (side == 1)
					{
						if (players[0].hitter) 
						{
							// On side 1 the boxes swap sideways: the human serves to x -3650 to 0,
							// the CPU to x 0 to 3550.
							if (ball.depth < 0 | ball.depth > 6400
									| ball.x > 0 | ball.x< -3650) {
								if (players[server].serveState == 2) {
									players[server].serveState = 3;
									side = 1 - side;
									players[1].points++;
								} else {
									players[server].serveState++;
								}
								lastScorer = 1;
								endRally(1);
							}
						} 
						else if (players[1].hitter) 
						{
							if (ball.depth > 0 | ball.depth < -6400
									| ball.x < 0 | ball.x > 3550) {
								if (players[server].serveState == 2) 
								{
									players[server].serveState = 1;
									side = 1 - side;
									players[0].points++;
								} 
								else 
								{
									players[server].serveState++;
								}
								lastScorer = 0;
								endRally(0);
							}
						}
					}
				} else if ((players[0].hitter & !players[0].active)
						| (players[1].hitter & !players[1].active)
						&& ball.contact) {
					// Once the ball has bounced and its hitter is no longer active, the point goes
					// to that hitter.
					ball.contact = false;
					if (players[0].hitter) {
						inRally = false;
						players[0].active = false;
						players[1].active = false;
						lastScorer = 0;
						endRally(0);
					} else if (players[1].hitter) {
						inRally = false;
						players[0].active = false;
						players[1].active = false;
						lastScorer = 1;
						endRally(1);
					}
				}
			}
		}
	}
	public boolean isEven(int n) {
		// Integer division truncates toward zero, so n / 2 * 2 equals n exactly for even values,
		// negative ones included.
		if (n / 2 * 2 == n | n == 0) {
			return true;
		} else {
			return false;
		}
	}
    
	/**
	 * Runs the menu until inMenu clears, redrawing the list each 80 ms frame with the selected
	 * entry sliding and the current court and difficulty shown beside it. The court image is freed
	 * on entry and the menu image on exit, so only one of the two large images is held at a time.
	 */
	public void runMenu(){
		int forward = 1;
		int slide = 0;
		int demoBlink = 0; 
		if (inMenu) {
			images[0] = null; // free the court image

		}
		
		while (inMenu) {
			// The menu background is reloaded whenever its slot is empty, such as after a match
			// has freed it.
			if (images[100] == null) {
				loadImage(100, "/effect/Menu_01.png"); // menu background
			}			
			// Prints heap in use to the console on every menu frame.
			System.out.println(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory());

			drawSprite(100, 0, 0);	
			handleInput();

			if (animTimer > 5) {
				angle += 90;
				animTimer = 0;
				if (angle == 360) {
					angle = 0;
				}
			}
			animTimer++;
			// Slots 4 to 6 hold the court previews, indexed by court.
			drawSprite(4 + court, 11500, 3000);

			drawSprite(111, 10000, 7000);
			gfx.setColor(0, 0, 0);
			drawText(0, 10500, 7200, Integer.toString(difficulty + 1));
			gfx.setColor(255, 255, 255);
			// selected entry slides back and forth
			if (forward != 0) {
				// slide runs between -5 and 5, reversing at each end, and moves the selected entry
				// by up to 5 px.
				slide++;
			} else {
				if (forward == 0) {
					slide--;
				}
			}
			if (slide >= 5 | slide <= -5) {
				forward = (forward == 0) ? 1 : 0;
			}
			String soundText;
			if (soundOn) {
				soundText = "on";
			} else {
				soundText = "off";
			}
			// The cursor ball's y follows menuOffset, 30 px per entry.
			drawSprite(102, 500, 1200 + menuOffset); // menu cursor ball
			// The demo label shows on 9 of every 21 frames.
			if (demoMode) {
				demoBlink++;
				if (demoBlink < 10) {
					drawText(0, width * 100 - 6000, height * 100 - 4000, "demo");
				} else if (demoBlink > 20) {
					demoBlink = 0;
				}
			}
			if (menuOffset == 0) {
				drawText(0, 2000 + (slide) * 100, 1000, "single match");
				drawText(0, 2000, 4000, "court");
				drawText(0, 2000, 7000, "difficulty");
				drawText(0, 2000, 10000, "keys");
				drawText(0, 2000, 13000, "exit");
			} else if (menuOffset == 3000) {
				drawText(0, 2000, 1000, "single match");
				drawText(0, 2000 + (slide) * 100, 4000, "court");
				drawText(0, 2000, 7000, "difficulty");
				drawText(0, 2000, 10000, "keys");
				drawText(0, 2000, 13000, "exit");
			} else if (menuOffset == 6000) {
				drawText(0, 2000, 1000, "single match");
				drawText(0, 2000, 4000, "court");
				drawText(0, 2000 + (slide) * 100, 7000, "difficulty");
				drawText(0, 2000, 10000, "keys");
				drawText(0, 2000, 13000, "exit");
			} else if (menuOffset == 9000) {
				drawText(0, 2000, 1000, "single match");
				drawText(0, 2000, 4000, "court");
				drawText(0, 2000, 7000, "difficulty");
				drawText(0, 2000 + (slide) * 100, 10000, "keys");
				drawText(0, 2000, 13000, "exit");
			} else if (menuOffset == 12000) {
				drawText(0, 2000, 1000, "single match");
				drawText(0, 2000, 4000, "court");
				drawText(0, 2000, 7000, "difficulty");
				drawText(0, 2000, 10000, "keys");
				drawText(0, 2000 + (slide) * 100, 13000, "exit");
			}

			// Same frame pacing as play, so a late menu frame also skips drawing.
			waitFrame(80);
			repaint();
			serviceRepaints();
		}
		images[100] = null;
	}

	/**
	 * Draws the round chart and grows the bar of the current round by one bannerWidth step per
	 * call. Bars of earlier rounds are drawn at the width their own animation ends on (56 / 2 =
	 * 28, 38 / 2 = 19, 62 / 2 = 31).
	 */
	public void drawRoundBanner(String round) {
				drawSprite(9, 1300, 1400);
			if(round == "quarti"){
				if (bannerWidth < 56)
					bannerWidth++;
				gfx.setColor(240, 30, 240);
				gfx.fillRect(30, 52, bannerWidth / 2, 4);
			}else if(round == "semi"){
				gfx.setColor(240, 30, 240);
				gfx.fillRect(30, 42, 28, 4);
				

			if (bannerWidth < 38) 
				bannerWidth++;
			gfx.setColor(240, 180, 30);
			gfx.fillRect(58, 57, bannerWidth / 2, 4);
			}else if(round == "fin"){
				gfx.setColor(240, 30, 240);
				gfx.fillRect(30, 52, 28, 4);
				gfx.setColor(240, 180, 30);
				gfx.fillRect(58, 57, 19, 4);
				if (bannerWidth < 62) 
					bannerWidth++;				
				gfx.setColor(225, 240, 30);
				gfx.fillRect(75, 71, bannerWidth / 2, 4);
			}else if(round == "vinto"){
					gfx.setColor(240, 30, 240);
					gfx.fillRect(30, 52, 28, 4);
					gfx.setColor(240, 180, 30);
					gfx.fillRect(58, 67, 19, 4);
					gfx.setColor(225, 240, 30);
					gfx.fillRect(75, 71, 31, 4);
					if (bannerWidth < 76)
						bannerWidth++;
					gfx.setColor(80, 240, 200);
					gfx.fillRect(104, 100, bannerWidth / 4, 4);
			}
			// bannerWidth grows by one per call up to 76, so the match resets exactly once, on the
			// call that reaches 75.
			if(round == "vinto"&bannerWidth==75)
				resetMatch();
		drawSprite(115, 12500, 7500);



	}
	public void drawCursor() {
		// Only while the human was the last to hit and the point is live; the landing prediction
		// is projected to the screen and marked with slot 104.
		if (players[0].hitter & !players[1].hitting & !pointOver) {
			project(ballX, 0, ballY);
			// ballX and ballY keep these screen values until updateBall recomputes them later in
			// the same frame.
			ballX = projected[0] * 100;
			ballY = projected[1] * 100;
			drawSprite(104, ballX - 100 + cameraOffsetX, ballY );
		}
	}
	public void run() throws NullPointerException {
		Thread.currentThread();
		// Setup order matters: the buffer must exist before the first image load draws the
		// progress screen, and loadImages needs slot 10 for the background.
		initCanvas();
		loadImage(10, "/effect/sfondo.png");
		loadImages();
		loadPercent -= 10;
		clearKeys();
		System.gc();
		// Each pass runs the menu (returning at once during play), then one game frame; the loop
		// ends when quit is set from the menu, the back key or the demo limit.
		while (!quit) {
			runMenu();
			if (!inMenu) {
				images[100] = null;
			}
			// The camera follows the human sideways and the ball in depth, clamped to half the
			// difference between the court image and the screen: a 176 px wide screen gives plus
			// or minus 2950, or 29 px.
			cameraOffsetX = -players[0].x;
			cameraOffsetY = ball.depth;

			if (cameraOffsetX > 100 * (235 - width) / 2) {
				cameraOffsetX = 100 * (235 - width) / 2;
			}

			if (cameraOffsetX < -100 * (235 - width) / 2) {
				cameraOffsetX = -100 * (235 - width) / 2;
			}

			if (cameraOffsetY > 100 * (208 - height) / 2) {
				cameraOffsetY = 100 * (208 - height) / 2;
			}
			if (cameraOffsetY < -100 * (208 - height) / 2) {
				cameraOffsetY = -100 * (208 - height) / 2;
			}

			// The court image in slot 0 is drawn first each frame, covering the previous frame's
			// contents.
			drawSprite(0, 0 + cameraOffsetX + offsetX + (width / 2 - 118) * 100,
					cameraOffsetY + (height / 2 - 104) * 100);
			handleInput();

			updateAi();
			drawCursor();
			// Drawing order sets depth: the far-side CPU is drawn first, then the ball and net,
			// then the human in front.
			updatePlayer(1);
			drawBall(0);
			updatePlayer(0);
			updateRally();
			updateScore();
			if(showRound & roundTimer < 100) 
			{
				if(roundName == "quarti")
					court = 0;
				roundTimer++;
				drawRoundBanner(roundName);
			}
			// Serve-power bars show only during the serve phase.
			if(inRally){
				drawScoreBars();
			} else{
				barMax = 0;
			}
			// Paces the loop at 80 ms per frame; the frame just drawn is shown only if it finished
			// in time.
			waitFrame(80);
			repaint();
			serviceRepaints();
		}
		// After the loop the application is destroyed; exceptions from destroyApp are swallowed.
		try {
			midlet.destroyApp(true);
		} catch (Exception dex) {
		}
	}

	/**
	 * Drops the image, key and player arrays and the thread reference.
	 */
	void release() {
		freeResources();
		thread = null;
	}

	public void freeResources() {
		images = null;
		keys = null;
		players = null;
	}

	/**
	 * Draws in white in every case: it sets the colour itself, replacing whatever the caller
	 * selected, and divides coordinates by 100 like drawSprite.
	 */
	public void drawText(int font, int x, int y, String text) {
		if (drawEnabled) {
			gfx.setColor(255, 255, 255);
			gfx.drawString(text, x / 100, y / 100, Graphics.TOP | Graphics.LEFT);
		}
	}
}
