/*
 * Runs a complete side-scrolling game on a 240×320 Java ME canvas. It has a splash screen, a main
 * menu, options, help and about pages, and a play screen where scenery slides diagonally up the
 * screen while the player jumps over rocks, logs, stones and a breaking bridge. The constructor
 * starts a thread that runs run(). Each tick of run() advances a state timer, takes the one key
 * left in pendingKey by keyPressed or the pointer handlers, updates the current state and calls
 * repaint. paint then draws the same fields. Images are loaded lazily by loadMenu, loadGame and
 * setupStage and dropped by releaseMenu, so the menu must be loaded before it is painted or
 * touched.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class DownthehillCanvas extends Canvas implements Runnable {

	/**
	 * Width and height of one glyph cell in the font image. drawText uses index 0 as the column
	 * stride and index 1 as both the row stride and the base line height.
	 */
	private byte[] fontCellSize = { 18, 20 };
	/**
	 * Only slot 0 is ever filled, in the constructor, and drawText reads only that slot.
	 */
	private Image[] fonts;

	/** Character set. */
	private String digits = "0123456789";

	/**
	 * Label drawn in the bottom-right corner of the options, help and about screens. loadMenu
	 * creates it and releaseMenu drops it.
	 */
	private Image backImage;
	/**
	 * Strip of digit glyphs spaced 15 px apart, used by drawNumber for the score on the game-over
	 * screen. It is loaded once in the constructor and never released.
	 */
	private Image numbersImage;
	/**
	 * The splash images are loaded in the constructor and set to null once run leaves the splash
	 * state after 60 ticks.
	 */
	private Image splashLogoImage;
	private Image helpTextImage;
	private Image gameLogoImage;
	private Image aboutLogoImage;
	private Image splashImage;

	/**
	 * Doubles as the "menu is loaded" flag. loadMenu loads only while this is null, and paint
	 * draws nothing in STATE_MAIN while it is null.
	 */
	private Image menuBgImage;

	/**
	 * All menu and option buttons are created by loadMenu at position (0,0) and positioned
	 * afterwards. releaseMenu sets every one of them to null, so any path into a menu state must
	 * call loadMenu first.
	 */
	private Button continueButton;
	private Button newButton;
	private Button optionButton;
	private Button helpButton;
	private Button aboutButton;
	private Button exitButton;
	private Button soundOnButton;
	private Button soundOffButton;
	private Button vibrateOnButton;
	private Button vibrateOffButton;

	/** Menu selected item index. */
	private int menuIndex = 0;
	/** Saved menu selected item index. */
	private int savedMenuIndex;

	/** Can the current game be continued? */
	private boolean hasContinue = false;

	/**
	 * Also serves as the "game is loaded" flag: loadGame does nothing once it is set, so a
	 * continued game keeps every sprite and position.
	 */
	private Image backgroundImage;
	private Image scoreBoardImage;
	private Image cactusImage;
	private Image gameOverImage;
	private Image line1Image;
	private Image line2Image;
	private Image stageImage;
	private Image line3Image;
	private Image line4Image;
	private Image treeImage;
	/**
	 * Created by setupStage for stage 1. Slots 0 to 2 hold the plain bridge image, one per bridge
	 * anchor, and slot 3 holds the brick bridge. Entering stage 0 drops them again.
	 */
	private Image[] bridgeImages;
	/**
	 * Canonical key codes stored in pendingKey. keyPressed compares Math.abs(keyCode) against
	 * them, so both 22 and -22 count as the right soft key.
	 */
	static final int RIGHT_SOFTKEY = 22;

	static final int LEFT_SOFTKEY = 21;

	// Sounds
	private Player hillMusic = null;

	/**
	 * Created on the first playBlastSound call and reused after that. If a blast is still playing,
	 * it is not restarted.
	 */
	private Player blastPlayer = null;

	/**
	 * Acts as the create-once guard for hillMusic: while it is null, playHillMusic builds a new
	 * player from the resource.
	 */
	private InputStream hillStream = null;

	private InputStream blastStream;

	/** Background scrolling anchors. */
	private Anchor[] scenery;

	/**
	 * Set when the right soft key leaves a game for the menu. While it is set, playTime stops
	 * growing.
	 */
	private boolean paused = false;

	/**
	 * System time at the previous tick. The next tick adds the difference to playTime.
	 */
	private long lastTick;
	/**
	 * Milliseconds of active play. drawGame splits it into minute and sec for the clock display.
	 */
	private int playTime;
	private int minute;
	private int sec;
	/**
	 * Pixel advance of each glyph, indexed by character code minus 33 because the font starts at
	 * '!'. drawText reads only row 0.
	 */
	private static byte[][] charWidths = {
			{ 3, 6, 12, 10, 15, 12,
					3, 6, 6, 6, 11,
					3, 6, 3, 7, 9,
					6, 9, 9, 10, 9,
					9, 9, 9, 9, 3,
					3, 9, 10, 10, 9,
					18, 12, 11, 12, 12,
					11, 10, 13, 12, 3,
					8, 12, 9, 14, 12,
					13, 11, 13, 13, 11,
					11, 12, 12, 18, 12,
					13, 11, 5, 7, 5,
					8, 11, 4, 9, 9,
					8, 9, 9, 7, 9,
					9, 3, 5, 9, 3,
					13, 9, 9, 9, 9,
					6, 8, 5, 9, 10,
					14, 9, 10, 9, 7,
					3, 7, 11, 0, 0 },
			{ 3, 6, 12, 10, 15, 12,
					3, 6, 6, 6, 11,
					3, 6, 3, 7, 9,
					6, 9, 9, 10, 9,
					9, 9, 9, 9, 3,
					3, 9, 10, 10, 9,
					18, 12, 11, 12, 12,
					11, 10, 13, 12, 3,
					8, 12, 9, 14, 12,
					13, 11, 13, 13, 11,
					11, 12, 12, 18, 12,
					13, 11, 5, 7, 5,
					8, 11, 4, 9, 9,
					8, 9, 9, 7, 9,
					9, 3, 5, 9, 3,
					13, 9, 9, 9, 9,
					6, 8, 5, 9, 10,
					14, 9, 10, 9, 7,
					3, 7, 11, 0, 0 } };

	static {
		// Fixed-point lookup tables; they are built but never used.
		short[] sineTable = { 0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280,
				2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063,
				5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692,
				7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087,
				10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982,
				12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583,
				13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849,
				14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749,
				15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262,
				16294, 16322, 16344, 16362, 16374, 16382, 16384 };
		short[] rampTable = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181,
				199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414,
				435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691,
				717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024 };
	}

	/** Random generator. */
	private static Random random;
	/** The midlet. */
	private DownthehillMidlet midlet;
	/** Application main thread. */
	private Thread gameThread;
	/**
	 * True when the player is in the plain, unpowered state. Picking up a power-up clears it.
	 * drawGame also clears and sets it while the player blinks, and run reads it to decide which
	 * collision branch applies.
	 */
	private boolean ready = true;
	/** Remaining hits the first power-up can absorb. */
	private int powerCount = 2;
	/**
	 * Counts stage switches. The switch to stage 1 happens only while this is 0 or less, so it
	 * happens at most once per game.
	 */
	private int phaseCount;

	/**
	 * 0 is the rock-and-cactus stage. 1 is the bridge-and-log stage.
	 */
	private int stage;

	/**
	 * Grows by 5 on each tick a rock, log or brick sits in the x range 220 to 232. Drops by 10
	 * when a stone hits the unpowered player.
	 */
	private int score;

	/**
	 * The logical screen is fixed at 240×320 whatever the device reports. gameThread.start() is
	 * inside the try block, so if any image fails to load the thread never starts. The state is
	 * set after the thread starts, but the int default of 0 already equals STATE_SPLASH, so the
	 * thread sees the splash state either way.
	 */
	public DownthehillCanvas(DownthehillMidlet midlet) {

		this.midlet = midlet;
		setFullScreenMode(true);

		// Create the random generator instance.
		random = new Random();

		// Create an instance of the main game thread.
		gameThread = new Thread(this);

		// Slot 0 is the rock or log hazard, slot 1 the cactus, slots 2 to 5 the four line images,
		// and slot 6 the tree drawn in front of the player.
		scenery = new Anchor[7];

		// Fixed values rather than getWidth(). paint and keyPressed refuse to work at any real
		// width other than 240, so the game never lays out for another size.
		width = 240;
		height = 320;
		phaseCount = 0;
		stage = 0;

		score = 0;
		try {
			fonts = new Image[4];
			fonts[0] = Image.createImage("/res/font1.png");
			numbersImage = Image.createImage("/res/numbers.png");
			// Load the splash logo image.
			splashLogoImage = Image.createImage("/res/nextwavelogo.png");

			// Load the splash image.
			splashImage = Image.createImage("/res/splash.png");
			// Start the game thread.

			gameThread.start();
		} catch (Exception e) {
			// Print the stack trace.
			e.printStackTrace();
		}
		// Set the game state to SPLASH.
		state = STATE_SPLASH;
	}

	/** States of the main game state machine. */
	private static final int STATE_SPLASH = 0;
	private static final int STATE_MAIN = 1;
	private static final int STATE_GAME = 2;
	private static final int STATE_OPTIONS = 3; // sub-option
	private static final int STATE_HELP = 4; // sub-menu
	private static final int STATE_ABOUT = 5; // sub-menu
	/**
	 * Shares drawGame with STATE_GAME, but run's update switch has no case for it. The world
	 * freezes while stateTimer keeps counting towards the return to the menu.
	 */
	private static final int STATE_GAME_OVER = 7;

	/** Called when a game phase ends; it currently has no effect. */
	private void returnToMenu() {
	}

	/** Load the main menu. */
	private void loadMenu() {
		// If the menu has not already been loaded,load it now.
		if (menuBgImage == null) {
			// Loads every menu image and button together. If one load throws, every field after it
			// stays null.
			try {
				// Load the menu background image.
				menuBgImage = Image.createImage("/res/Menu-BG.png");
				aboutLogoImage = Image.createImage("/res/aboutLogo.png");

				// Load the game logo.
				gameLogoImage = Image.createImage("/res/logo.png");
				helpTextImage = Image.createImage("/res/helptext.png");

				// Create and initialise the menu buttons.
				continueButton = new Button(0, 0, "/res/continue0.png",
						"/res/continue1.png");
				newButton = new Button(0, 0, "/res/new0.png", "/res/new1.png");
				optionButton = new Button(0, 0, "/res/option0.png",
						"/res/option1.png");
				helpButton = new Button(0, 0, "/res/help0.png", "/res/help1.png");
				aboutButton = new Button(0, 0, "/res/about0.png",
						"/res/about1.png");
				exitButton = new Button(0, 0, "/res/exit0.png", "/res/exit1.png");

				// The option buttons are centred using fixed artwork widths, for example (240 -
				// 172) >> 1 = 34 for sound on. The sound row sits at y 110 and the vibrate row 45
				// px lower, at 155.
				soundOnButton = new Button((width - 172) >> 1, 110,
						"/res/soundon0.png", "/res/soundon1.png");

				soundOffButton = new Button((width - 179) >> 1,
						soundOnButton.posY, "/res/soundoff0.png",
						"/res/soundoff1.png");

				vibrateOnButton = new Button((width - 220) >> 1,
						soundOnButton.posY + 45, "/res/vibrateon0.png",
						"/res/vibrateon1.png");

				vibrateOffButton = new Button((width - 226) >> 1,
						soundOnButton.posY + 45, "/res/vibrateoff0.png",
						"/res/vibrateoff1.png");

				backImage = Image.createImage("/res/back0.png");

			} catch (Exception e) {
				// Print the stack trace.
				e.printStackTrace();
			}
		}

		// Initialise the buttons.
		if (hasContinue) {
			// If a game is running, display a 'Continue' button.
			menuIndex = 0;

			// With a game to continue there are six buttons, each 40 px apart from y 68: 68, 108,
			// 148, 188, 228 and 268. Each is centred as (width - button.width) >> 1, so a 100 px
			// button sits at x 70.
			int y = 68;
			continueButton.setPosition((width - continueButton.width) >> 1, y);
			newButton.setPosition((width - newButton.width) >> 1,
					continueButton.posY + 40);
			optionButton.setPosition((width - optionButton.width) >> 1,
					newButton.posY + 40);
			helpButton.setPosition((width - helpButton.width) >> 1,

			optionButton.posY + 40);
			aboutButton.setPosition((width - aboutButton.width) >> 1,
					helpButton.posY + 40);
			exitButton.setPosition((width - exitButton.width) >> 1,
					aboutButton.posY + 40);

		} else {
			// Otherwise, start with the 'New' game button.
			menuIndex = 1;

			// Without a continue button, the five remaining buttons start lower and are spaced 43
			// px apart: 75, 118, 161, 204 and 247. menuIndex starts at 1 because index 0 would
			// highlight the hidden continue button.
			int y = 75;
			newButton.setPosition((width - newButton.width) >> 1, y);
			optionButton.setPosition((width - optionButton.width) >> 1,
					newButton.posY + 43);
			helpButton.setPosition((width - helpButton.width) >> 1,

			optionButton.posY + 43);
			aboutButton.setPosition((width - aboutButton.width) >> 1,
					helpButton.posY + 43);
			exitButton.setPosition((width - exitButton.width) >> 1,
					aboutButton.posY + 43);

		}
	}

	/** Release the main menu. */
	private void releaseMenu() {

		// Frees the menu artwork before the game images are used. Each button's two image slots
		// are cleared before the button reference itself. Because menuBgImage becomes null, the
		// next loadMenu call reloads everything from the resources.
		menuBgImage = null;
		aboutLogoImage = null;
		helpTextImage = null;
		System.gc();
		continueButton.images[0] = null;
		continueButton.images[1] = null;
		continueButton = null;
		newButton.images[0] = null;
		newButton.images[1] = null;
		newButton = null;
		optionButton.images[0] = null;
		optionButton.images[1] = null;
		optionButton = null;
		helpButton.images[0] = null;
		helpButton.images[1] = null;
		helpButton = null;
		System.gc();
		aboutButton.images[0] = null;
		aboutButton.images[1] = null;
		aboutButton = null;
		soundOnButton.images[0] = null;
		soundOnButton.images[1] = null;
		soundOnButton = null;
		soundOffButton.images[0] = null;
		soundOffButton.images[1] = null;
		soundOffButton = null;
		vibrateOnButton.images[0] = null;
		vibrateOnButton.images[1] = null;
		vibrateOnButton = null;
		vibrateOffButton.images[0] = null;
		vibrateOffButton.images[1] = null;
		vibrateOffButton = null;
		exitButton.images[0] = null;
		exitButton.images[1] = null;
		exitButton = null;
		backImage = null;
		System.gc();
	}

	/**
	 * Index into bridges of the bridge currently replaced by the brick, or -1 when there is none.
	 * drawGame skips the plain image at this index and draws the brick in its place.
	 */
	private int brickIndex = -1;

	/** Load the game. */
	private void loadGame() {
		// If the game has not already been loaded, load it now.
		if (backgroundImage == null) {
			// Every hazard and scenery anchor starts off-screen to the left at a random offset.
			// Math.abs(random.nextInt() % 100) lies in 0..99, so scenery[0] starts at an x between
			// -299 and -200.
			try {

				backgroundImage = Image.createImage("/res/background.png");
				timeTextImage = Image.createImage("/res/timeText.png");
				scoreBoardImage = Image.createImage("/res/score_board.png");
				gameOverImage = Image.createImage("/res/gameover1.png");
				stageImage = Image.createImage("/res/stage.png");

				stoneSprite = new Sprite(Image.createImage("/res/stone.png"),
						28, 26);

				rockSprite = new Sprite(Image.createImage("/res/rock.png"), 95,
						95);
				scenery[0] = new Anchor(-(200 + Math.abs(random.nextInt() % 100)),
						176, 0, 0, true);

				cactusImage = Image.createImage("/res/cactus.png");
				scenery[1] = new Anchor(-(300 + Math.abs(random.nextInt() % 100)),
						245 - cactusImage.getHeight(), 0, 0, true);
				line1Image = Image.createImage("/res/line1.png");
				scenery[2] = new Anchor(-(50 + Math.abs(random.nextInt() % 100)),
						255 + Math.abs(random.nextInt() % 50), 0, 0, true);
				line2Image = Image.createImage("/res/line2.png");
				scenery[3] = new Anchor(-(150 + Math.abs(random.nextInt() % 100)),
						255 + Math.abs(random.nextInt() % 50), 0, 0, true);
				line3Image = Image.createImage("/res/line3.png");
				// Here the remainder is not passed through Math.abs, so the offset lies in -99..99
				// and the start x falls between -399 and -201.
				scenery[4] = new Anchor(-(300 + random.nextInt() % 100),
						255 + Math.abs(random.nextInt() % 50), 0, 0, true);
				line4Image = Image.createImage("/res/line4.png");
				scenery[5] = new Anchor(-(300 + Math.abs(random.nextInt() % 100)),
						245, 0, 0, true);

				treeImage = Image.createImage("/res/tree.png");
				scenery[6] = new Anchor(-(300 + Math.abs(random.nextInt() % 100)),
						245, 0, 0, true);

				// The last two arguments of each Sprite are the frame width and height. nextFrame
				// and setFrame in run step through the frames cut from each strip at that size.
				downfallSprite = new Sprite(Image.createImage("/res/down_fall.png"), 93, 45);
				downfallanimSprite = new Sprite(Image.createImage("/res/down_fallanim.png"), 145, 146);
				playerSprite = new Sprite(
						Image.createImage("/res/player.png"), 80, 58);
				helpSprite = new Sprite(Image.createImage("/res/help.png"), 49,
						41);
				playerRotateSprites[0] = new Sprite(Image
						.createImage("/res/playerrotate.png"),
						80, 58);
				playerRotateSprites[1] = new Sprite(Image
						.createImage("/res/playerpowerrotate.png"), 78, 74);
				playerPower1Sprite = new Sprite(Image
						.createImage("/res/playerpower1.png"), 83,
						68);
				playerPower2Sprite = new Sprite(Image
						.createImage("/res/playerpower2.png"), 72,
						80);
				playerPower3Sprite = new Sprite(Image
						.createImage("/res/playerpower3.png"), 50,
						65);

				powerupSprite = new Sprite(Image
						.createImage("/res/power.png"), 20, 37);

				// The three bridges form a staircase 150 px left and 50 px down from (87,166):
				// (87,166), (-63,216) and (-213,266). The slope of 50/150 matches the scroll of +9
				// x and -3 y per tick, so the bridges move along their own line.
				bridges = new Anchor[3];
				bridges[0] = new Anchor(87, 166, 0, 0, true);
				bridges[1] = new Anchor(bridges[0].pointX - 150,
						bridges[0].pointY + 50, 0, 0, true);
				bridges[2] = new Anchor(bridges[1].pointX - 150,
						bridges[1].pointY + 50, 0, 0, true);
				// The brick starts one screen width off to the left and the stone at the right
				// edge. The player is centred, for example (240 - 80) >> 1 = 80, on the ground
				// line y 155, which run restores after every landing.
				brickX = -width;
				brickY = 247;
				stoneX = width;
				stoneY = 138;
				playerX = (width - playerSprite.getWidth()) >> 1;
				playerY = 155;
				power2X = playerX;
				power2Y = 35;
				power3X = playerX;
				power3Y = 35;
				// Resting spot of the power-up symbol, just off the left edge. run returns it here
				// whenever the symbol leaves the screen or a power-up ends.
				powerupX = -20;
				powerupY = 110;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Player animation sprites. */
	private Sprite playerSprite;
	/**
	 * Hint bubble drawn 50 px right of and 40 px above the player while the player stands idle and
	 * unpowered.
	 */
	private Sprite helpSprite;
	private Sprite[] playerRotateSprites = new Sprite[2];

	private Sprite playerPower1Sprite;
	private Sprite playerPower2Sprite;
	private Sprite playerPower3Sprite;
	private Sprite powerupSprite;
	private Sprite rockSprite;
	private Sprite stoneSprite;
	private Sprite downfallSprite;
	private Sprite downfallanimSprite;
	/**
	 * Created by setupStage for stage 1. drawGame shows it in place of the log after a powered
	 * player breaks the log.
	 */
	private Sprite woodSprite;

	private int width;
	private int height;

	/** Application state. */
	private int state;

	/** Currently pressed key. */
	private int pendingKey = 0;

	/** Left and right soft keys code. */
	private int softKeyLeft = LEFT_SOFTKEY;
	/**
	 * Kept in fields so run can compare pendingKey against them.
	 */
	private int softKeyRight = RIGHT_SOFTKEY;

	/**
	 * Logic counter. It is updated every game frame in which the player is not
	 * hit.
	 */
	private int frameCounter;

	/**
	 * y 155 is the ground line. A jump rises until y reaches 80, then falling brings it back.
	 */
	private int playerX;
	private int playerY;
	/**
	 * The second and third power-up sprites are drawn at these fixed spots, near the top of the
	 * screen, rather than at the player.
	 */
	private int power2X;
	private int power2Y;
	private int power3X;
	private int power3Y;
	private int powerupX;
	private int powerupY;
	private Anchor[] bridges;
	/** State timer. */
	private int stateTimer;
	/**
	 * The stone rests at (width, 138) until a launch condition in run sets stoneMoving. It then
	 * drifts left and down and is put back at this spot once it leaves the screen.
	 */
	private int stoneX;
	private int stoneY;
	private int brickX;

	private int brickY;
	/**
	 * Each collision with a hazard costs one life. At zero, run ends the game after 30 more ticks.
	 */
	private int lives = 20;
	/** The frame start time in milliseconds. */
	private long frameStart;
	/** Is player on jump state? */
	private boolean jumpHeld = false;
	/** Is player on falling state? */
	private boolean falling = false;
	/** Is the stone moving? */
	private boolean stoneMoving = false;
	/** Has the player been hit? */
	private volatile boolean hit = false;
	/** Is the power-up symbol moving? */
	private boolean powerupActive = false;
	/**
	 * True while a brick bridge scrolls with the others. It is cleared once brickX reaches 230.
	 */
	private boolean brickActive = false;
	/**
	 * Set by checkStoneHit when the stone overlaps the brick. While both this and brickActive are
	 * set, the stone falls 15 px per tick instead of drifting.
	 */
	private boolean stoneHidden = false;

	/** The player's power-ups. */
	private boolean[] powerups = new boolean[3];

	/**
	 * The last power-up acquired. We need this variable to avoid having the
	 * same power-up three times.
	 */
	private int lastChoice = 0;
	/**
	 * Counts consecutive picks of the same power-up. It is used with lastChoice to force a
	 * different pick.
	 */
	private int repeatCount = 0;
	/**
	 * Both are toggled only on the options screen, by the 5 key or by releasing a touch on the
	 * matching button.
	 */
	private boolean soundOn = true;
	private boolean vibrateOn = true;
	/**
	 * The stage banner is on screen. The play clock and the world update stop until the 5 key is
	 * pressed more than 20 ticks after the banner appears.
	 */
	private boolean stageIntro = false;
	/**
	 * The power-up symbol has just been collected. drawGame keeps painting it during its pickup
	 * animation, and run clears this flag once stateTimer passes 20.
	 */
	private boolean powerupHit = false;
	private Image timeTextImage;

	/**
	 * Overlay for stage 0, drawn between the cactus and the line images so it covers the cactus.
	 */
	private Image bgImage;
	/**
	 * The player stepped onto the brick and is dropping through it. drawGame shifts the player
	 * down by stateTimer × 20 px.
	 */
	private boolean brickLanded;
	/**
	 * A powered player broke the log in stage 1. drawGame then swaps the log for the broken-wood
	 * sprite.
	 */
	private boolean logBroke;

	/**
	 * Each digit is drawn by clipping a 15×19 window at x and shifting the whole strip left so
	 * that digit c falls in the window. For "42", '4' draws the strip at x - 60, then x moves on
	 * by 19 and '2' draws it at the new x - 30. Characters that are not digits are skipped without
	 * advancing, and the caller's clip is restored afterwards.
	 */
	private void drawNumber(String aString, Graphics g, int x, int y) {

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for (int i = 0; i < aString.length(); i++) {

			int c = digits.indexOf(aString.charAt(i));
			if (c >= 0) {
				g.setClip(x,y, 15, 19);
				g.drawImage(numbersImage, x - c * 15, y, Graphics.TOP | Graphics.LEFT);
				x += 19;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * While the real canvas width is not 240, only a full-screen message is shown and no state is
	 * drawn.
	 */
	protected final void paint(Graphics g) {

		if (getWidth() != 240) {

			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			drawText(
					"Landscape view is not supported. Please switch back to Portrait view",
					g, 10, (getHeight() >> 1) - 20, 0, getWidth() - 20,
					ALIGN_CENTER);
			return;
		}

		// Select the state to paint.
		switch (state) {

		case STATE_SPLASH: // Splash

			// For the first 40 ticks the logo is shown on white. After that the splash picture is
			// shown until run moves to the menu at tick 60. Once an image is gone, nothing is
			// drawn.
			if (this.stateTimer < 40) {

				// Fill the screen white.
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);

				// Draw the logo image.
				if (splashLogoImage != null) {
					g.drawImage(splashLogoImage, width >> 1, height >> 1,
							Graphics.HCENTER | Graphics.VCENTER);
					return;
				}
			} else {
				if (splashImage != null) {
				g.drawImage(splashImage, 0,
						(height - splashImage.getHeight()) >> 1,
						Graphics.TOP | Graphics.LEFT);

				return;
				}
			}
			break;

		case STATE_MAIN: // Main menu

			// run sets STATE_MAIN only after loadMenu, but this check keeps paint from using
			// buttons that are not there.
			if (menuBgImage == null) {
				return;
			}
			drawMainMenu(g);
			break;

		// The game-over screen is the frozen play screen with the overlay that drawGame adds for
		// this state.
		case STATE_GAME_OVER:
		case STATE_GAME: // Game
			drawGame(g);
			break;
		case STATE_OPTIONS: // Options
			// The heading reuses the options button image at a fixed spot, with a 1 px white rule
			// under it. Only the button for the current sound and vibrate settings is shown.
			g.drawImage(menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawRect(55, 78, 130, 1);
			optionButton.paintAt(g, (width - 113 - 14) >> 1, 45);
			if (soundOn) {

				soundOnButton.paint(g);
			} else {
				soundOffButton.paint(g);
			}
			// The selected row is highlighted by setting the button state to 1, painting it again
			// on top, and putting state 0 back. A real touch press, which leaves state at 1, is
			// not overwritten.
			if (menuIndex == 0) {
				if (soundOn) {
					if (soundOnButton.state == 0) {
						soundOnButton.state = 1;
						soundOnButton.paint(g);
						soundOnButton.state = 0;
					}
				} else {
					if (soundOffButton.state == 0) {
						soundOffButton.state = 1;
						soundOffButton.paint(g);
						soundOffButton.state = 0;
					}
				}
			}
			if (vibrateOn) {
				vibrateOnButton.paint(g);
			} else {
				vibrateOffButton.paint(g);
			}
			if (menuIndex == 1) {

				if (vibrateOn) {
					if (vibrateOnButton.state == 0) {
						vibrateOnButton.state = 1;
						vibrateOnButton.paint(g);
						vibrateOnButton.state = 0;
					}
				} else {
					if (vibrateOffButton.state == 0) {
						vibrateOffButton.state = 1;
						vibrateOffButton.paint(g);
						vibrateOffButton.state = 0;
					}
				}
			}
			g.setClip(0, 0, width, height);
			g.drawImage(backImage, width - backImage.getWidth(), height
					- backImage.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
			break;

		case STATE_HELP: // Help

			// The help page is a single prepared text image over the menu background.
			g.drawImage(menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, width, height);
		
			g.setClip(0, 0, width, height);
			g.drawImage(helpTextImage, 12, 18, Graphics.TOP | Graphics.LEFT);

			g.drawImage(backImage, width - backImage.getWidth(), height
					- backImage.getHeight() - 4, Graphics.TOP | Graphics.LEFT);

			break;

		case STATE_ABOUT: // About
			g.drawImage(menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawRect(66, 73, 100, 1);
			aboutButton.paintAt(g, 67, 45);
			// Shift binds looser than subtraction, so this is (216 - logoWidth) >> 1 minus 3. A
			// 100 px logo lands at x 55, and its bottom sits 55 px above the screen bottom.
			g.drawImage(aboutLogoImage, (216 - aboutLogoImage.getWidth() >> 1) - 3,
					height - (aboutLogoImage.getHeight() + 55), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, width, height);
			// The same precedence applies: (240 - 82) >> 1 - 2 gives x 77 for the version line.
			drawText("Version  1 . 1 ", g, ((width - 82 >> 1) - 2), 95,
					0, width, ALIGN_LEFT);
			drawText("Developed   By ", g, ((width - 110 >> 1) - 1), 130,
					0, width, ALIGN_LEFT);
			g.setClip(0, 0, width, height);
			g.drawImage(backImage, width - backImage.getWidth(), height
					- backImage.getHeight() - 4, Graphics.TOP | Graphics.LEFT);

			break;

		default:
			break;
		}
	}

	/**
	 * Draw the main menu with the selected button highlighted.
	 * 
	 * @param g
	 *            The <code>Graphics</code> object.
	 */
	private void drawMainMenu(Graphics g) {
		// Draws the background, the logo and every visible button in its normal state, then draws
		// the button at menuIndex again in its highlighted state.
		g.drawImage(menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(gameLogoImage, 65, 5, Graphics.TOP | Graphics.LEFT);
		if (hasContinue) {
			continueButton.paint(g);
		}
		newButton.paint(g);
		optionButton.paint(g);
		helpButton.paint(g);
		aboutButton.paint(g);
		exitButton.paint(g);

		// Index 0 is reachable only while hasContinue is true, because the up and down keys wrap
		// between 1 and 5 otherwise. So the continue button drawn here is one that was just
		// painted.
		switch (menuIndex) {
		case 0:
			if (continueButton.state == 0) {
				continueButton.state = 1;
				continueButton.paint(g);
				continueButton.state = 0;
			}
			break;
		case 1:
			if (newButton.state == 0) {
				newButton.state = 1;
				newButton.paint(g);
				newButton.state = 0;
			}
			break;
		case 2:
			if (optionButton.state == 0) {
				optionButton.state = 1;
				optionButton.paint(g);
				optionButton.state = 0;
			}
			break;
		case 3:
			if (helpButton.state == 0) {
				helpButton.state = 1;
				helpButton.paint(g);
				helpButton.state = 0;
			}
			break;
		case 4:
			if (aboutButton.state == 0) {
				aboutButton.state = 1;
				aboutButton.paint(g);
				aboutButton.state = 0;
			}
			break;
		case 5:
			if (exitButton.state == 0) {
				exitButton.state = 1;
				exitButton.paint(g);
				exitButton.state = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draw the in-game screen.
	 * 
	 * @param g
	 *            The <code>Graphics</code> object.
	 */
	private void drawGame(Graphics g) {

		// Draw the background.
		g.setColor(16777215);
		// The screen is cleared to white before the background in case the background image does
		// not cover the whole screen.
		g.fillRect(0, 0, width, height);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Every sprite is moved to the positions run computed on this tick before anything is
		// painted, so the drawing order below decides the layering.
		playerSprite.setPosition(playerX, playerY);

		rockSprite.setPosition(scenery[0].pointX, scenery[0].pointY);
		playerRotateSprites[0].setPosition(playerX, playerY);
		playerRotateSprites[1].setPosition(playerX, playerY);
		powerupSprite.setPosition(powerupX, powerupY);
		playerPower1Sprite.setPosition(playerX, playerY - 5);
		playerPower2Sprite.setPosition(power2X, power2Y);
		playerPower3Sprite.setPosition(power3X, power3Y);
		stoneSprite.setPosition(stoneX, stoneY);
		helpSprite.setPosition(playerX + 50, playerY - 40);
		downfallSprite.setPosition(playerX, 175);
		downfallanimSprite.setPosition(playerX - 30, 115);

		// On each paint the wood sprite moves on one frame and is drawn. As soon as its frame
		// index is past 0, logBroke is cleared and the sprite rewinds, so the broken-wood frame is
		// seen briefly before the log is drawn again.
		if (logBroke && stage == 1) {
			woodSprite.nextFrame();
			woodSprite.setPosition(scenery[0].pointX, scenery[0].pointY + 30);
			woodSprite.paint(g);
			if (woodSprite.getFrame() > 0) {
				logBroke = false;
				woodSprite.setFrame(0);
			}
		} else {
			rockSprite.paint(g);
		}

		stoneSprite.paint(g);

		// Stage 0 draws the cactus, covers it with the bg overlay and then draws four line images.
		// Stage 1 draws every bridge except the one the brick replaces.
		switch (stage) {
		case 0:
			g.drawImage(cactusImage, scenery[1].pointX, scenery[1].pointY,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(line1Image, scenery[2].pointX, scenery[2].pointY,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(line2Image, scenery[3].pointX, scenery[3].pointY,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(line3Image, scenery[4].pointX, scenery[4].pointY,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(line4Image, scenery[5].pointX, scenery[5].pointY,
					Graphics.TOP | Graphics.LEFT);
			break;

		case 1:
			for (int i = 0; i < bridges.length; i++) {
				if (i != brickIndex) {
					g.drawImage(bridgeImages[i], bridges[i].pointX, bridges[i].pointY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			if (brickActive) {
				if (brickIndex >= 0) {
					g.drawImage(bridgeImages[3], brickX, brickY, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		default:
			break;
		}

		// player draw
		if ((jumpHeld || falling) && ready && !hit) {
			playerRotateSprites[0].paint(g);
		} else {
			if ((jumpHeld || falling) && !ready && powerups[0] && !hit
					&& powerupHit) {
				playerPower1Sprite.paint(g);
			} else if ((jumpHeld || falling) && !ready && powerups[0]
					&& !hit) {
				playerRotateSprites[1].paint(g);
			} else if (!ready && !jumpHeld && !falling && !powerups[2]
					&& !powerups[1] && powerups[0] && !hit) {
				playerPower1Sprite.paint(g);
			} else if (!ready && !powerups[2] && !powerups[0] && powerups[1] && !hit) {
				playerPower2Sprite.paint(g);
			} else	if (!ready && !powerups[0] && !powerups[1] && powerups[2]
					&& !hit) {
				playerPower3Sprite.paint(g);
			} else	if (stateTimer <= 22 && !hit && !powerupHit) {
				// Blink the player for a while after a state change.
				ready = true;
				// During the first 22 ticks after stateTimer is reset, the player is drawn only
				// when frameCounter is a multiple of 3. On the other frames ready is cleared, so
				// the unpowered collision checks in run are skipped on those ticks.
				if (frameCounter % 3 == 0 && ready) {
					playerSprite.paint(g);
				} else {
					ready = false;
				}
			} else	if (!hit && !powerupHit) {
				ready = true;
				playerSprite.paint(g);
			}
		}
		// The hint bubble appears only while the player is idle on the ground with no power-up 2
		// or 3, is not falling through the brick, and has not been hit.
		if (ready && !jumpHeld && !falling && !powerups[1] && !powerups[2]
				&& !brickLanded && !hit) {
			helpSprite.paint(g);

		}

		// The symbol is drawn while it flies with no power active, and also during its pickup
		// animation after a catch.
		if (powerupActive && !powerups[0] && !powerups[1] && !powerups[2]) {
			powerupSprite.paint(g);
		} else if (powerupHit) {
			powerupSprite.paint(g);
		}

		// After a hit the impact animation shows for 5 ticks and the fall sprite for 15. The first
		// paint after tick 15 clears hit here, so the end of the hit state depends on paint being
		// called.
		if (hit && stateTimer <= 5 && !brickLanded) {
			downfallanimSprite.paint(g);
		}
		if (hit && stateTimer <= 15) {
			if (!brickLanded)
				downfallSprite.paint(g);
		} else if (hit) {
			hit = false;
		}
		// The player is drawn lower by 20 px per tick, for example 200 px at tick 10. The
		// translation is reversed right after, so later drawing is unaffected.
		if (brickLanded) {
			// The player falls down through the bridge.
			g.translate(0, stateTimer * 20);
			if (powerups[0]) {
				playerPower1Sprite.paint(g);
			} else {
				playerSprite.paint(g);
			}

			g.translate(0, -(stateTimer * 20));
		}
		// The tree is drawn after the player so it passes in front of the player.
		g.drawImage(treeImage, scenery[6].pointX, scenery[6].pointY, Graphics.TOP | Graphics.LEFT);
		// Draw player scoreboard.
		g.drawImage(scoreBoardImage, -5, height - scoreBoardImage.getHeight() + 3,
				Graphics.TOP | Graphics.LEFT);

		if (stageIntro) {
			g.drawImage(stageImage,
					(width - stageImage.getWidth()) >> 1,
					(height - stageImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			drawText("Press  5  To Continue", g, 0, 65, 0, width,

			ALIGN_CENTER);
		}

		int textColor = 14527858;

		g.setClip(0, 0, width, height);

		// Lives, score and the elapsed time are drawn with the proportional font over the
		// scoreboard and time label.
		drawText(lives + "", g, 54, 295, 0, width, ALIGN_LEFT);
		drawText(score + "", g, 15, 296, 0, width, ALIGN_CENTER);
		// Converts milliseconds to minutes and seconds: 125000 ms shows "2 : 5", because seconds
		// are not zero-padded.
		minute = playTime / 1000 / 60;
		sec = playTime / 1000 % 60;
		g.drawImage(timeTextImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawText(minute + " : " + sec + "", g, 43, 10, 0, width, ALIGN_LEFT);
		// The game-over overlay shows the score in the large digits. After 80 ticks in this state
		// the menu is loaded and shown, from the paint call rather than from the game thread.
		if (state == STATE_GAME_OVER) {
			g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawNumber(score + "", g, 124, 127);
			g.setColor(textColor);

			// Return to the main menu after a while.
			if (stateTimer > 80) {

				// Initialise the main menu.
				loadMenu();
				state = STATE_MAIN;
				returnToMenu();
			}
		}

	}

	/** Main game logic. */
	public final void run() {

		// Get the current thread instance and loop whilst it is running.
		Thread thread = Thread.currentThread();
		// The loop keeps ticking as long as gameThread still refers to the thread running it. Any
		// exception thrown inside a tick is printed and the loop goes on to the next tick.
		while (thread == gameThread) {
			// Record the start time of the frame.
			frameStart = System.currentTimeMillis();

			long currentTime = System.currentTimeMillis();
			try {
				// ****************************************************************
				// Play timer
				// ****************************************************************
				if (!paused && !stageIntro) {
					// Time is added only while playing. lastTick is updated on every tick
					// regardless, so time spent paused or on the stage banner is never counted
					// later.
					playTime += currentTime - lastTick;
				}
				lastTick = currentTime;

				// Only the portrait screen is supported.
				if (getWidth() == 240) {
					// Increment the state timer.
					stateTimer++;

					// ****************************************************************
					// Process the user input.
					// ****************************************************************

					// Has the left soft key been pressed?
					if (pendingKey == softKeyLeft) {
						// The left soft key has no action. It is only consumed.
						pendingKey = 0;

					} else if (pendingKey == softKeyRight) {
						// The right soft key goes back to the main menu.
						if (state == STATE_GAME) {
							// Leaving a running game stops both sounds, reloads the menu and
							// pauses the clock. hasContinue stays true, so the continue button
							// appears.
							try {
								if (soundOn) {
									if (hillMusic != null) {
										hillMusic.stop();

									}
									if (blastPlayer != null) {
										blastPlayer.stop();
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							loadMenu();
							paused = true;
							state = STATE_MAIN;

						} else if (state == STATE_OPTIONS) {
							// Returning from the options screen restores the row saved when the 5
							// key opened it, because options reused menuIndex for its two rows.
							menuIndex = savedMenuIndex;
							state = STATE_MAIN;
						} else if (state == STATE_HELP) {
							state = STATE_MAIN;
						} else if (state == STATE_ABOUT) {
							state = STATE_MAIN;
						}
						pendingKey = 0;
					} else if (pendingKey == KEY_NUM5) {

						if (state == STATE_MAIN) {

							savedMenuIndex = menuIndex;
							switch (menuIndex) {

							case 0: // Continue game.

								// The menu is released before the game is loaded, so the two image
								// sets are never both held. loadGame finds the game already loaded
								// and keeps every position and flag.
								releaseMenu();
								loadGame();

								currentTime = System.currentTimeMillis();
								// Subtracts the time since this tick's lastTick. stateTimer is set
								// to 20 so the player blinks only for a couple of ticks before
								// play resumes.
								playTime -= (currentTime - lastTick);
								stateTimer = 20;
								paused = false;

								state = STATE_GAME;
								if (!stageIntro) {
									playHillMusic();
								}
								break;

							case 1: // New game.

								// Resets everything a game changes. lastChoice is -1 so the first
								// power-up is never treated as a repeat, and stateTimer starts at
								// 10 so the player blinks until tick 22. setupStage with stage 0
								// restores the rock sprite and drops any bridge images.
								hasContinue = true;
								releaseMenu();
								loadGame();
								
								jumpHeld = false; // Is player on jump state ?
								falling = false; // Is player on falling state ?
								hit = false; // Has the player been hit ?
								brickLanded = false;

								stateTimer = 10;
								lives = 20;
								stage = 0;
								

								playTime = 0;
								phaseCount = 0;
								score = 0;
								stoneMoving = false;
								stoneX = width;
								stoneY = 138;
								minute = 0;
								sec = 0;
								lastChoice = -1;
								repeatCount = 0;
								brickIndex = -1;
								frameCounter = 0;

								paused = false;
								currentTime = System.currentTimeMillis();
								playTime -= (currentTime - lastTick);
								brickActive = false;
								brickX = -width;
								stageIntro = false;

								powerups[0] = false;
								powerups[1] = false;
								powerups[2] = false;
								setupStage();
								powerupHit = false;
								powerupActive = false;

								state = STATE_GAME;
								ready = true;
								playerY = 155;
								playHillMusic();
								break;

							case 2: // Options.

								// On the options screen, menuIndex 0 is the sound row and 1 is the
								// vibrate row.
								menuIndex = 0;
								state = STATE_OPTIONS;
								break;

							case 3: // Help.

								state = STATE_HELP;
								break;

							case 4: // About.

								state = STATE_ABOUT;
								break;

							case 5: // Exit.
								midlet.quit();
								break;

							default:
								break;
							}
						} else // If the game is running...
						if (state == STATE_GAME) {

							// The banner can be dismissed only after 20 ticks, so a key already
							// held down when the stage changes does not skip it. frameCounter
							// restarts, which restarts the stage's timed events.
							if (stageIntro) {
								// Leave the stage intro screen.
								if (stateTimer > 20) {
									frameCounter = 0;
									stageIntro = false;
									playerY = 155;
									if (soundOn) {
										playHillMusic();
									}
								}
								
							} else {
								// If the player is not falling and has no
								// blocking power-up, make him jump.
								if (!falling && !powerups[1] && !powerups[2]
										&& powerupSprite.getFrame() == 0) {
									jumpHeld = true;
								}
							}
				
						} else if (state == STATE_OPTIONS) {

							if (menuIndex == 0) {
								soundOn = !soundOn;
							} else if (menuIndex == 1) {
								vibrateOn = !vibrateOn;
							}
						}

						pendingKey = 0;
					} else if (pendingKey == KEY_NUM4) {
						// Left has no action.
					} else if (pendingKey == KEY_NUM6) {
						// Right has no action.
					} else if (pendingKey == KEY_NUM2) {

						// Move up in the menu list or jump.
						if (state == STATE_MAIN) {
							// With a continue button the selection wraps over 0 to 5. Without one,
							// index 0 is skipped: moving up from 1 goes straight to 5.
							menuIndex--;
							if (menuIndex < 0 && hasContinue) {
								menuIndex = 5;
							} else if (menuIndex <= 0 && !hasContinue) {
								menuIndex = 5;
							}

						} else if (state == STATE_GAME) {
							// The up key also jumps, with the same conditions as the 5 key except
							// for the pickup-animation check.
							if (!falling && !powerups[1] && !powerups[2] && !stageIntro) {
								jumpHeld = true;
							}

						} else if (state == STATE_OPTIONS) {

							if (menuIndex == 0) {
								menuIndex = 1;
							} else {
								menuIndex = 0;
							}

						}
					} else if (pendingKey == KEY_NUM8) {

						// Move down in the menu list.
						if (state == STATE_MAIN) {
							menuIndex++;
							if (menuIndex > 5 && hasContinue) {
								menuIndex = 0;
							} else if (menuIndex > 5 && !hasContinue) {
								menuIndex = 1;
							}

						} else if (state == STATE_OPTIONS) {

							if (menuIndex == 0) {
								menuIndex = 1;
							} else {
								menuIndex = 0;
							}

						}
					}

					// Clears any key on every tick, so keys without a handler, such as 1, 3, 4 and
					// 6, are dropped.
					pendingKey = 0;

					// ****************************************************************
					// Update the game state.
					// ****************************************************************

					switch (state) {

					case STATE_SPLASH:
						// After 60 ticks (roughly 3.6 s at 60 ms per tick) the splash images are
						// freed and the menu is loaded.
						if (this.stateTimer > 60) {
							splashLogoImage = null;
							splashImage = null;
							System.gc();
							loadMenu();
							state = STATE_MAIN;

						}
						break;

					case STATE_GAME:
						if (stageIntro) {
							break;
						}

						// While the player drops through the brick in stage 1, the stone, bridges,
						// log and tree keep scrolling. After 18 ticks the player returns to normal
						// play without power-up 1, with stateTimer at 20.
						if (brickLanded) {
							// The player fell through the brick bridge.
							if (stage == 1) {
								if (stoneMoving) {
									if (brickActive && stoneHidden) {
										stoneY += 15;
										stoneX -= 5;
									} else {
										stoneHidden = false;
										stoneX -= 3;
										stoneY += 1;
									}
									// The non-short-circuit | gives the same result as || here,
									// because both sides are plain comparisons.
									if (stoneX <= -30 | stoneY > height) {
										stoneHidden = false;
										stoneMoving = false;
										stoneX = 240;
										stoneY = 138;
									}
								}
								if (brickActive && stoneMoving) {
									checkStoneHit();
								}
								// Each bridge moves +9 x and -3 y. When one reaches the right
								// edge, the three are rebuilt as a new staircase from the right,
								// with the recycled bridge at the far left. With 150 px bridges
								// that is (90,166), (-60,216) and (-210,266). The break keeps it
								// to one rebuild per tick.
								for (int i = 0; i < bridges.length; i++) {
									bridges[i].pointX += 9;
									bridges[i].pointY -= 3;
									if (bridges[i].pointX < width) {
										continue;
									}
									bridges[(i + 1) % 3].pointX = width
											- bridgeImages[0].getWidth();
									bridges[(i + 1) % 3].pointY = 166;
									bridges[(i + 2) % 3].pointX = bridges[(i + 1)
											% 3].pointX
											- bridgeImages[0].getWidth();
									bridges[(i + 2) % 3].pointY = bridges[(i + 1)
											% 3].pointY + 50;
									bridges[(i)].pointX = bridges[(i + 2) % 3].pointX
											- bridgeImages[0].getWidth();
									bridges[(i)].pointY = bridges[(i + 2) % 3].pointY + 50;
									// After frameCounter passes 350, the next recycled bridge
									// becomes the brick. Only one brick exists at a time.
									if (frameCounter > 350) {
										if (!brickActive) {
											brickX = bridges[i].pointX;
											brickY = bridges[i].pointY;
											brickActive = true;
											brickIndex = i;
										}
									}
									break;

								}
								// The brick is drawn at its bridge's anchor, so it moves with the
								// staircase.
								if (brickIndex != -1) {
									brickX = bridges[brickIndex].pointX;
									brickY = bridges[brickIndex].pointY;
								}
								// The log climbs only once its x reaches -49. When it leaves on
								// the right it comes back 200 px behind the brick, or at x -50 if
								// there is no brick.
								scenery[0].pointX += 9;
								if (scenery[0].pointX >= -49) {
									scenery[0].pointY -= 3;
								}

								if (scenery[0].pointX >= width) {
									if (brickActive) {
										scenery[0].pointX = brickX - 200;
										scenery[0].pointY = 236;
									} else {
										if (!brickActive) {
											scenery[0].pointX = -50;
											scenery[0].pointY = 236;
										}
									}

								}
								scenery[6].pointX += 9;
								if (scenery[6].pointX >= -150) {
									scenery[6].pointY -= 3;
								}
								if (scenery[6].pointX > 240) {
									scenery[6].pointX = -(500 + Math
											.abs(random.nextInt() % 80));

									scenery[6].pointY = 195;

								}
								if (stateTimer > 18) {
									brickLanded = false;
									hit = false;
									ready = true;
									powerups[0] = false;
									stateTimer = 20;
								}
							}
						} else {
							
							// frameCounter pauses while the player is hit, so the periodic events
							// below are delayed by the hit animation.
							if (!hit) {
								frameCounter++;
							}
							// At zero lives, the sounds are stopped and vibration is cancelled
							// with vibrate(0) on every tick. After 30 ticks the state becomes game
							// over. The menu is reset to start at "New" without a continue button.
							if (lives <= 0) {
								if (stateTimer > 30) {
									state = STATE_GAME_OVER;
								}
								try {
									if (hillMusic != null) {
										hillMusic.stop();

									}
									if (blastPlayer != null) {
										blastPlayer.stop();
									}

									midlet.display.vibrate(0);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								hasContinue = false;
								menuIndex = 1;
							} else if (lives > 0) {

								// Moves to stage 1 when frameCounter reaches a multiple of 1700
								// (about 102 s at 60 ms per tick). phaseCount stops a second
								// switch, and the intro sets stateTimer to 0 so the banner's
								// 20-tick wait starts.
								if (frameCounter % 1700 == 0 && phaseCount <= 0) {
									// Switch to the bridge stage.
									phaseCount ++;	
									returnToMenu();
									stage = 1;

									try {
										if (soundOn) {
											if (hillMusic != null) {
												hillMusic.stop();

											}
											if (blastPlayer != null) {
												blastPlayer.stop();
											}
										}
										if (vibrateOn) {
											midlet.display.vibrate(0);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								
									setupStage();
									stageIntro = true;
									stateTimer = 0;

								} else {

									// If the player has been hit...
									if (hit) {

										// While hit stays set, which drawGame clears after 15
										// ticks, these run on every tick: the jump is cancelled,
										// the player is snapped to the ground, and the vibration
										// and blast sound are requested again.
										jumpHeld = false;
										falling = false;
										playerY = 155;
										vibrate();
										playBlastSound();
									}

									if ((jumpHeld || falling) && powerups[0]) {
										// The spinning jump sprites stop on their last frame,
										// frame 9 for the powered spin and frame 7 for the plain
										// spin, instead of looping. The powered spin advances only
										// on even frames.
										if (playerRotateSprites[1].getFrame() != 9) {
											if (frameCounter % 2 == 0) {
												playerRotateSprites[1].nextFrame();
											}
										}
									} else if (powerups[1]) {
										playerPower2Sprite.nextFrame();

									} else if (powerups[2]) {
										playerPower3Sprite.nextFrame();

									}
									if ((jumpHeld || falling) && ready) {
										if (playerRotateSprites[0].getFrame() != 7) {
											playerRotateSprites[0].nextFrame();

										}
									}
									playerSprite.nextFrame();
									helpSprite.nextFrame();
									playerPower1Sprite.nextFrame();
									if (hit) {
										if (frameCounter % 3 == 0) {
											downfallanimSprite.nextFrame();
											downfallSprite.nextFrame();
										}
									}
									// The symbol's pickup animation runs for 15 ticks, on even
									// frames only. Once stateTimer passes 20 the symbol goes back
									// to its resting spot and the flag is cleared.
									if (powerupHit && stateTimer <= 15) {
										if (frameCounter % 2 == 0)
											powerupSprite.nextFrame();
									} else if (powerupHit && stateTimer > 20) {
										powerupActive = false;
										powerupX = -20;
										powerupY = 110;
										powerupHit = false;
										powerupSprite.setFrame(0);
									}
									stoneSprite.nextFrame();
									// A jump rises 6 px per tick in stage 0. From y 155 it takes
									// 13 ticks to reach 77, at or below the 80 peak. Falling at 9
									// px per tick then reaches 158 after 9 ticks, which is snapped
									// back to 155.
									if (jumpHeld && !falling) {

										if (stage == 1) {
											playerY -= 9;
										} else {
											playerY -= 6;
										}
									} else if (falling && !hit) {

										playerRotateSprites[0].setFrame(0);

										if (stage == 1) {
											playerY += 10;
										} else {
											playerY += 9;
										}

									}

									if (falling && playerY >= 154) {
										falling = false;
										playerRotateSprites[1].setFrame(0);
										playerX = (width - playerSprite.getWidth()) >> 1;
										playerY = 155;
									}
									if (playerY <= 80) {
										jumpHeld = false;
										falling = true;
									}

									// Has power-up 1's time elapsed?
									if (stateTimer >= 300 && powerups[0]) {
										powerups[0] = false;
										ready = true;
										stateTimer = 0;

										playerY = 155;

										// Has power-up 2's time elapsed?
									} else if (stateTimer >= 200 && powerups[1]) {
										powerups[1] = false;
										powerupActive = false;
										powerupX = -20;
										powerupY = 110;
										ready = true;
										stateTimer = 0;

										playerY = 155;

										// Has power-up 3's time elapsed?
									} else if (stateTimer >= 200 && powerups[2]) {
										powerups[2] = false;
										powerupActive = false;
										powerupX = -20;
										powerupY = 110;

										ready = true;
										stateTimer = 0;
										playerY = 155;
									}

									// A new symbol is launched every 500 frames. It flies only
									// while no power-up is active.
									if (frameCounter % 500 == 0) {
										powerupActive = true;
									}
									// The symbol moves +6 x and -2 y per tick, the same 3:1 slope
									// as the scenery, so it travels along the hill.
									if (powerupActive && !powerups[0] && !powerups[1]
											&& !powerups[2] && !hit) {
										powerupX += 6;
										if (powerupX >= -20) {
											powerupY -= 2;
										}
										if (powerupX > width) {
											powerupActive = false;
											powerupX = -20;
											powerupY = 110;
										}
									}

									// Frame 1 of the rock is the smashed image. It is hidden on
									// the tick after it is set.
									if (rockSprite.getFrame() == 1) {
										rockSprite.setVisible(false);
									}

									// The condition reduces to ready with no power-up active,
									// after a 6-tick grace period. Hazards are checked only after
									// 30 ticks, so a hit, which resets stateTimer to 0, gives
									// about 1.8 s of immunity.
									if ((ready || (ready && (jumpHeld || falling)))
											&& !powerups[2] && !powerups[1] && !powerups[0]
											&& stateTimer > 6) {
										if (stateTimer > 30) {

											// Reset the rock.
											if (stateTimer >= 45) {
												rockSprite.setFrame(0);
												rockSprite.setVisible(true);
											}
											// A standing player is hit when the 40×30 box at the
											// rock's offset (20,60) overlaps the 50 px-wide box
											// starting 10 px into the player sprite.
											if (stage == 0 && !jumpHeld) {

												// rock hits player
												if (intersects(scenery[0].pointX + 20,
														scenery[0].pointY + 60, 40, 30,
														playerX + 10, playerY, 50,
														playerSprite.getHeight())) {
													lives--;
													stateTimer = 0;
													hit = true;
												}

											} else if (stage == 1) {

												if (!jumpHeld && !logBroke) {

													// log hits player
													if (intersects(scenery[0].pointX + 10,
															scenery[0].pointY, 40, 25,
															playerX + 10, playerY, 50,
															playerSprite.getHeight())) {

														lives--;
														stateTimer = 0;
														hit = true;

													}
												}

											}

											// The stone hits only a player on the ground. Unlike
											// the rock and log, it also costs 10 points.
											if (!jumpHeld) {

												// stone hits player
												if (intersects(stoneX + 3, stoneY, 25, 25,
														playerX, playerY, 60,
														playerSprite.getHeight())) {
													lives--;
													stateTimer = 0;
													hit = true;
													score -= 10;
												}
											}
										}
										// If player picks up the power-up symbol
										if (intersects(powerupX, powerupY, 25, 35,
												playerX + 20, playerY, 50,
												playerSprite.getHeight())) {
											stateTimer = 0;
											vibrate();

											powerupHit = true;
											ready = false;
											powerups[0] = false;
											powerups[1] = false;
											powerups[2] = false;
											int choice = Math.abs(random.nextInt() % 3);
											if (lastChoice == choice && repeatCount >= 2) {
												choice = (choice + 1) % 3;
												powerups[choice] = true;
												repeatCount = 0;
											} else if (lastChoice == choice) {
												powerups[choice] = true;
												repeatCount++;
											} else {
												powerups[choice] = true;
												repeatCount = 0;
											}
											lastChoice = choice;
											// Power-up 1 can absorb hits and starts with
											// powerCount 2. Power-ups 2 and 3 cancel any jump,
											// because the jump paths refuse to start while either
											// is active.
											if (powerups[0]) {
												powerCount = 2;
											} else {
												jumpHeld = false;
												falling = false;
											}
										}

									} else if ((powerups[0] || (powerups[0] && (jumpHeld || falling)))
											&& !powerups[2]
											&& !powerups[1]
											&& !ready
											&& stateTimer > 25) {
										// Reset the rock.
										if (stateTimer >= 45) {
											rockSprite.setFrame(0);
											rockSprite.setVisible(true);
										}

										if (!jumpHeld && powerups[0]) {
											// The powered player smashes the rock.
											if (stage == 0) {

												// Each contact smashes the rock and decrements
												// powerCount. When it is already 0, the contact ends
												// the power-up instead. From 2, the third contact
												// ends power-up 1.
												if (intersects(
														scenery[0].pointX + 20,
														scenery[0].pointY + 62, 50,
														25, playerX + 10, playerY,
														60, 60)) {

													if (powerCount == 0) {
														powerups[0] = false;
														ready = true;
														rockSprite.setFrame(1);
														stateTimer = 0;
														powerCount = 2;
													} else {
														ready = false;
														powerCount--;

														System.out
																.println("powerCount:"
																		+ powerCount);
														rockSprite.setFrame(1);
														stateTimer = 0;
													}
												}
											} else {
												// In stage 1 the contact breaks the log and plays
												// the blast, unless powerCount is already 0. In that
												// case the power-up ends and the log stays whole.
												if (stage == 1 && !logBroke) {

													if (intersects(scenery[0].pointX,
															scenery[0].pointY, 49, 27,
															playerX, playerY, 87, 60)) {
														if (powerCount == 0) {
															powerups[0] = false;
															ready = true;
															stateTimer = 0;
															powerCount = 2;
														} else {
															ready = false;
															powerCount--;
															rockSprite.setFrame(0);
															rockSprite.setVisible(false);
															logBroke = true;
															stateTimer = 0;
															playBlastSound();
														}
													}
												}
											}
										}

										// A stone touching the powered player on the ground uses
										// up powerCount in the same way, but it does not reset
										// stateTimer.
										if (!jumpHeld
												&& powerups[0]
												&& intersects(stoneX, stoneY, 25,
														25, playerX, playerY, 87, 60)) {
											// stone hits powered player

											if (powerCount == 0) {
												powerups[0] = false;
												ready = true;
												stateTimer = 0;
												powerCount = 2;
											} else {

												powerCount--;
											}

										}

									}

									// Positions advance 9 px per tick, so an object falls inside
									// the 13 px window from 220 to 232 on one or two ticks, adding
									// 5 or 10 points.
									if (((scenery[0].pointX >= 220 && scenery[0].pointX <= 232)
											|| ((brickX >= 220 && brickX <= 232)))
											&& !hit) {
										score += 5;
									}
									switch (stage) {

									case 0:
										// In stage 0 a stone is launched during the first 11
										// frames of every 200, but only once the rock has passed x
										// 110 and no stone is already moving.
										if ((frameCounter % 200 == 0 || (frameCounter % 200 <= 10))
												&& scenery[0].pointX >= 110
												&& !stoneMoving) {
											stoneMoving = true;

											System.out
													.println("stoneMove="
															+ stoneMoving);

										}
										if (stoneMoving) {
											stoneHidden = false;
											stoneY += 2;
											stoneX -= 6;
											if (stoneX <= -30) {
												stoneMoving = false;
												stoneX = width;
												stoneY = 138;
											}
										}

										// All stage 0 scenery stands still while the player is
										// hit. Each layer climbs only after reaching its own x
										// threshold, and respawns off the left edge at a random
										// offset once past the right edge.
										if (!hit) {
											scenery[0].pointX += 9;
											if (scenery[0].pointX > -83) {
												scenery[0].pointY -= 3;
											}
										}

										if (scenery[0].pointX >= width) {
											scenery[0].pointX = -(250 + Math
													.abs(random.nextInt() % 100));

											scenery[0].pointY = 176;

										}

										if (!hit) {
											scenery[1].pointX += 9;
											if (scenery[1].pointX > -10) {
												scenery[1].pointY -= 3;
											}

											if (scenery[1].pointX >= width) {
												scenery[1].pointX = -(40 + Math
														.abs(random.nextInt() % 50));

												scenery[1].pointY = 245
														- cactusImage.getHeight();
											}
											scenery[2].pointX += 9;
											if (scenery[2].pointX > 0) {
												scenery[2].pointY -= 3;
											}
											if (scenery[2].pointX > 240) {
												scenery[2].pointX = -(40 + Math
														.abs(random.nextInt() % 80));
												scenery[2].pointY = 250 + Math
														.abs(random.nextInt() % 50);

											}
											scenery[3].pointX += 9;
											if (scenery[3].pointX > 0) {
												scenery[3].pointY -= 3;
											}
											if (scenery[3].pointX > 240) {
												scenery[3].pointX = -(50 + Math
														.abs(random.nextInt() % 80));
												scenery[3].pointY = 250 + Math
														.abs(random.nextInt() % 50);

											}

											scenery[4].pointX += 9;
											if (scenery[4].pointX > 0) {
												scenery[4].pointY -= 3;
											}
											if (scenery[4].pointX > 240) {
												scenery[4].pointX = -(60 + Math
														.abs(random.nextInt() % 80));
												scenery[4].pointY = 250 + Math
														.abs(random.nextInt() % 50);

											}

											scenery[5].pointX += 9;
											if (scenery[5].pointX > 0) {
												scenery[5].pointY -= 3;
											}
											if (scenery[5].pointX > 240) {
												scenery[5].pointX = -(80 + Math
														.abs(random.nextInt() % 80));
												scenery[5].pointY = 245;

											}

											// The tree moves 12 px per tick instead of 9, so it
											// passes faster than the other layers.
											scenery[6].pointX += 12;
											if (scenery[6].pointX >= -150) {
												scenery[6].pointY -= 3;
											}
											if (scenery[6].pointX > 240) {
												scenery[6].pointX = -(500 + Math
														.abs(random.nextInt() % 80));
												scenery[6].pointY = 195;

											}
										}
										break;

									case 1:
										// In stage 1 a stone is launched in the first 11 frames of
										// every 250, once frameCounter is past 100 (or at frame
										// 0). The log must be at x 20 or less, or at 150 or more.
										if ((frameCounter % 250 == 0 || (frameCounter % 250 <= 10 && frameCounter > 100))
												&& ((scenery[0].pointX <= 20 || scenery[0].pointX >= 150))
												&& !stoneMoving) {
											stoneMoving = true;

										}

										if (stoneMoving) {

											// A stone over the brick falls 15 px per tick.
											// Otherwise it drifts 9 px left and 3 px down, and it
											// resets once it leaves the screen on the left or the
											// bottom.
											if (brickActive && stoneHidden) {

												stoneY += 15;
												stoneX -= 5;
											} else {
												stoneHidden = false;
												stoneX -= 9;
												stoneY += 3;
											}

											if (stoneX <= -30 || stoneY > height) {
												stoneHidden = false;
												stoneMoving = false;
												stoneX = width;
												stoneY = 138;
											}
										}
										if (brickActive && stoneMoving) {
											checkStoneHit();
										}
										if (!hit) {
											scenery[0].pointX += 9;
											if (scenery[0].pointX >= -49) {
												scenery[0].pointY -= 3;
											}

											if (scenery[0].pointX >= width) {
												if (brickActive) {

													scenery[0].pointX = brickX - 200;

													scenery[0].pointY = 236;

												} else {
													if (!brickActive) {

														scenery[0].pointX = -50;

														scenery[0].pointY = 236;

													}
												}
											}

											for (int i = 0; i < bridges.length; i++) {
												bridges[i].pointX += 9;
												bridges[i].pointY -= 3;
												if (bridges[i].pointX < width) {
													continue;
												}
												bridges[(i + 1) % 3].pointX = width
														- bridgeImages[0].getWidth();
												bridges[(i + 1) % 3].pointY = 166;
												bridges[(i + 2) % 3].pointX = bridges[(i + 1)
														% 3].pointX
														- bridgeImages[0].getWidth();
												bridges[(i + 2) % 3].pointY = bridges[(i + 1)
														% 3].pointY + 50;
												bridges[(i)].pointX = bridges[(i + 2) % 3].pointX
														- bridgeImages[0].getWidth();
												bridges[(i)].pointY = bridges[(i + 2) % 3].pointY + 50;
												if (frameCounter > 350) {

													if (!brickActive) {
														brickX = bridges[i].pointX;
														brickY = bridges[i].pointY;
														brickActive = true;
														brickIndex = i;
													}
												}

												break;
											}
											if (brickIndex != -1) {
												brickX = bridges[brickIndex].pointX;
												brickY = bridges[brickIndex].pointY;
											}
											// If player hits brick
											if ((ready || powerups[0])
													&& brickActive
													&& !powerups[1]
													&& !powerups[2]
													&& stateTimer > 30) {

												if (!jumpHeld) {

													if (intersects(brickX + 50,
															brickY + 22, 40, 25,
															playerX, playerY, 50,
															playerSprite
																	.getHeight())) {

														falling = true;
														brickLanded = true;
														if (ready)
															lives--;
														stateTimer = 0;
														hit = true;
														powerCount = 2;

													}

												}

											}

											scenery[6].pointX += 12;
											if (scenery[6].pointX >= -150) {
												scenery[6].pointY -= 3;
											}
											if (scenery[6].pointX > 240) {
												scenery[6].pointX = -(500 + Math
														.abs(random.nextInt() % 80));
												scenery[6].pointY = 195;

											}
										}
										System.out.println("Brick111111111111"
												+ brickActive);
										// Once the brick reaches x 230 it is released. Its bridge
										// index is freed, so a later recycle after frame 350 can
										// create a new brick.
										if (brickX >= 230) {
											brickActive = false;
											brickIndex = -1;
											brickX = -240;
											brickY = 247;

										}
										break;

									default:
										break;
									}
								}
							}
						}
						break;

					default:
						break;
					}
				}

				// Repaint the display.
				repaint();

				// Get the time interval between display updates and sleep
				// for approximately 60 milliseconds.
				frameStart = System.currentTimeMillis() - frameStart;
				// Pads each tick to about 60 ms: 15 ms of work sleeps for 45 ms. A tick longer
				// than 60 ms is not padded.
				if (frameStart < 60) {
					Thread.sleep(60 - frameStart);
				}

			} catch (Exception e) {
				// Print the stack trace.
				e.printStackTrace();
			}
		}
	}

	/** Text alignment: starts at the given x position. */
	private static final int ALIGN_LEFT = 0;

	/** Text alignment: centred in the given width. */
	private static final int ALIGN_CENTER = 1;

	/**
	 * Draw the given text with the given font at the given position with
	 * centering and wordwrap.
	 * 
	 * @param txt
	 *            The text to draw.
	 * @param g
	 *            The game graphics.
	 * @param x
	 *            The X position.
	 * @param y
	 *            The Y position.
	 * @param clipx
	 *            The clip rectangle X position.
	 * @param clipWidth
	 *            The clip rectangle width.
	 * @param position
	 *            Text position indicator.
	 */
	private void drawText(final String txt, final Graphics g, final int x,
			int y, final int clipx, final int clipWidth, final int position) {
		// Wraps text on spaces to fit clipWidth, using per-glyph widths, and draws each line.
		// Characters outside '!' to '~' count as 3 px spaces, except the typographic quotes
		// handled below. toCharArray gives a copy, so the replacement below does not change the
		// caller's string.
		char[] word = txt.toCharArray();

		int lineend = 0; /* Position in text of the current line end. */
		int linestart = 0; /* Position in text of the current line start. */
		int linewidth; /* The width of the text already on this line. */
		int wordwidth; /* The width of the current word. */
		/* A boolean flag to indicate if too big word must be broken. */
		boolean breakbig = false;

		// The graphics clip area.
		final int gX = g.getClipX();
		final int gY = g.getClipY();
		final int gWidth = g.getClipWidth();
		final int gHeight = g.getClipHeight();

		/* Repeat until out of text. */
		while (linestart < word.length) {

			// Initialize line vars.
			linewidth = 0;
			wordwidth = 0;

			/*
			 * Repeat until the text doesn't fit on the line or the text or
			 * the line ends.
			 */
			int te = linestart;
			// Scans from linestart and sets lineend at each space. lineend ends up at the last
			// space where the line still fit, or at the end of the text or a newline.
			while (linewidth + wordwidth <= clipWidth) {
				if (te == word.length || word[te] == '\n') {
					// End of the text or of the line.
					linewidth += wordwidth;
					lineend = te;
					break;
				}
				// If we got to the end of a word, advance the pointer.
				if ((word[te] == ' ') || (word[te] == '\u00a0')) {
					// The width is the width of all the characters counted so
					// far.
					linewidth += wordwidth;
					// Save the current location as the line end.
					lineend = te;
					// Count the space character.
					wordwidth = 3;
				} else if (word[te] <= 32 || word[te] > 127) {
					/*
					 * Encountered character that font has no image for, act as
					 * if it were space
					 */
					// Save the current location as the line end.
					linewidth += wordwidth;
					lineend = te;
					// Continue.
					wordwidth = 3;
				} else {
					// Otherwise add the character width to the current word's
					// width and advance again.
					wordwidth += charWidths[0][word[te] - 33];

					/*
					 * Check if we just encountered a too big word, which is
					 * bigger than a single line.
					 */
					if ((linewidth == 0) && (wordwidth > clipWidth)) {
						// Add the word width to the line width.
						linewidth += wordwidth;
						// The end of the line will be the end of the big word.
						lineend = te;
						// Break the big word.
						breakbig = true;
						break;
					}
				}
				te++;
			}

			// The new x position.
			int nx = 0;

			// Calculate the position through centering.
			if (position == ALIGN_LEFT) {
				// Save the x position.
				nx = x;
			} else if (position == ALIGN_CENTER) {
				// Centring halves the space left over: with clipWidth 240 and a 100 px line, the
				// line starts at x + 70. Any other position value draws the line ending at x.
				nx = x + ((clipWidth - linewidth) >> 1);
			} else {
				nx = x - linewidth;
			}

			// For every character on the current line, draw it.
			for (int l = linestart; l < lineend; l++) {
				/*
				 * Fetch the current font character to draw, subtracting 33 from
				 * it since the font image starts with '!'.
				 */
				int i = word[l] - 33;

				// Space characters?
				if ((word[l] <= 32) || (word[l] == '\u00a0')) {
					// Count the space character.
					nx += 3;
				} else
					if (word[l] <= 127) {
						// Choose a part of the font graphics to display.
						g.clipRect(nx, y, charWidths[0][i] + 1,
								fontCellSize[1]);
						// Draw a character of the font.
						g.drawImage(fonts[0], ((nx) - ((i >> 4) * fontCellSize[0])), (y - ((i & 15) * fontCellSize[1])),
								Graphics.TOP | Graphics.LEFT);

						// Save the position for the next character.
						nx += charWidths[0][i];

					} else {
						// Typographic quotes are drawn as an apostrophe.
						if (word[l] == '\u2019' || word[l] == '\u2018' || word[l] == '\u201b') {
							// Left, right and reversed single quotes are drawn with the apostrophe
							// glyph. The pen then advances by the fixed 3 px used for spaces.
							word[l] = 39;
							i = word[l] - 33;
							g.clipRect(nx, y, charWidths[0][i] + 1,
									fontCellSize[1]);
							// Draw a character of the font.
							g.drawImage(fonts[0], ((nx) - ((i >> 4) * fontCellSize[0])), (y - ((i & 15) * fontCellSize[1])),
									Graphics.TOP | Graphics.LEFT);
							
						}
						nx += 3;
					}

				// Set the clip area to the previous value.
				g.setClip(gX, gY, gWidth, gHeight);
			}

			// Set the clip area to the previous value.
			g.setClip(gX, gY, gWidth, gHeight);

			// The new y position.
			y = y + fontCellSize[1] + 2;

			if (y <= (gY + gHeight)) {
				/*
				 * Calculate the new starting position by taking the end of the
				 * current line and skipping the space character after it (a
				 * broken big word continues at its break position).
				 */
				linestart = lineend - (breakbig == true ? 1 : 0);
				breakbig = false;
				linestart++;
			} else {
				/* No more room for lines, stop. */
				return;
			}
		}
	}

	/**
	 * Informs the application that it has been suspended.
	 */
	public final void hideNotify() {

		// When the canvas is hidden during play, this sends the right soft key, so the next tick
		// pauses the game and shows the menu.
		if (state == STATE_GAME) {
			keyPressed(softKeyRight);
		}
	}

	/**
	 * Handle pointer pressing event.
	 * 
	 * @param x
	 *            The pointer x coordinate.
	 * @param y
	 *            The pointer y coordinate.
	 */
	public final void pointerPressed(final int x, final int y) {

		// Ignore the event while a key is still waiting to be processed.
		if (pendingKey != 0) {
			return;
		}

		// The process depends on the state.
		boolean press = false;

		// A press only highlights: the first button whose handlePress succeeds sets menuIndex. The
		// action itself happens on release.
		switch (state) {

		case STATE_MAIN:

			// Check continue button press.
			if (hasContinue) {
				press = continueButton.handlePress(x, y);
				if (press) {
					menuIndex = 0;
				}
			}
			if (!press) {

				// Check new button press.
				press = newButton.handlePress(x, y);
				if (press) {
					menuIndex = 1;
				}
				if (!press) {

					// Check option button press.
					press = optionButton.handlePress(x, y);
					if (press) {
						menuIndex = 2;
					}
					if (!press) {

						// Check help button press.
						press = helpButton.handlePress(x, y);
						if (press) {
							menuIndex = 3;
						}
						if (!press) {

							// Check about button press.
							press = aboutButton.handlePress(x, y);
							if (press) {
								menuIndex = 4;
							}

							// Check exit button press.
							if (!press) {
								press = exitButton.handlePress(x, y);
								if (press) {
									menuIndex = 5;
								}
							}
						}
					}
				}
			}

			break;

		case STATE_GAME: // In-game access.

			// If the pointer is on the right soft key, process it.
			if ((x >= (width - 60)) && (x <= width)
					&& (y > (height - 62)) && (y <= (height - 40))) {
				keyPressed(RIGHT_SOFTKEY);
			} else {
				// Jump
				keyPressed(KEY_NUM5);
			}
			break;

		// A press only moves the options highlight to the touched row. The setting is toggled on
		// release.
		case STATE_OPTIONS: // In options access.

			// Check sound button press.
			if (soundOn) {
				press = soundOnButton.handlePress(x, y);
				if (press) {
					menuIndex = 0;
				}
			} else {
				press = soundOffButton.handlePress(x, y);
				if (press) {
					menuIndex = 0;
				}
			}

			// Check vibrate button press.
			if (vibrateOn) {
				press = vibrateOnButton.handlePress(x, y);
				if (press) {
					menuIndex = 1;
				}
			} else {
				press = vibrateOffButton.handlePress(x, y);
				if (press) {
					menuIndex = 1;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Handle pointer release event.
	 * 
	 * @param x
	 *            The pointer x coordinate.
	 * @param y
	 *            The pointer y coordinate.
	 */
	public final void pointerReleased(final int x, final int y) {

		// Ignore the event while a key is still waiting to be processed.
		if (pendingKey != 0) {
			return;
		}

		// The process depends on the state.
		boolean release = false;
		switch (state) {

		case STATE_MAIN: // In main menu.

			// The exit button is checked first and quits at once. A release on any other button
			// sets menuIndex and sends the 5 key, so the next tick runs that menu item as if the
			// key had been pressed.
			release = exitButton.handleRelease(x, y);
			if (release) { // Exit button handling.

				midlet.quit();
			} else {

				// Check continue button press.
				if (hasContinue) {
					release = continueButton.handleRelease(x, y);
					if (release) { // Continue button handling.

						menuIndex = 0;
						keyPressed(KEY_NUM5);
					}
				}
				if (!release) {

					// Check new button press.
					release = newButton.handleRelease(x, y);
					if (release) { // New button handling.

						menuIndex = 1;
						keyPressed(KEY_NUM5);
						break;
					}

					// Check option button press.
					release = optionButton.handleRelease(x, y);
					if (release) { // Option button handling.

						menuIndex = 2;
						keyPressed(KEY_NUM5);
						break;
					}

					// Check help button press.
					release = helpButton.handleRelease(x, y);
					if (release) { // Help button handling.

						menuIndex = 3;
						keyPressed(KEY_NUM5);
						break;
					}

					// Check about button press.
					release = aboutButton.handleRelease(x, y);
					if (release) { // About button handling.

						menuIndex = 4;
						keyPressed(KEY_NUM5);
						break;
					}

				}
			}

			break;

		case STATE_GAME: // In game access.

			// The release zone for the soft key is the bottom 26 px of the right 60 px, a
			// different strip from the press zone in pointerPressed.
			if ((x >= (width - 60)) && (x <= width)
					&& (y >= (height - 26)) && (y < height)) {
				keyPressed(RIGHT_SOFTKEY);
			}

			break;

		case STATE_OPTIONS:

			if ((x >= (width - 60)) && (x <= width)
					&& (y >= (height - 26)) && (y < height)) {
				keyPressed(RIGHT_SOFTKEY);
				break;
			}

			// Check sound option press.
			if (soundOn) {
				// The touched setting is toggled here directly, not by sending a key. menuIndex is
				// updated even when the release missed the button.
				release = soundOnButton.handleRelease(x, y);
				menuIndex = 0;
			} else {
				release = soundOffButton.handleRelease(x, y);
				menuIndex = 0;
			}
			if (release) { // Sound button handling.

				soundOn = !soundOn;
				break;
			}

			// Check vibrate option press.
			if (vibrateOn) {
				release = vibrateOnButton.handleRelease(x, y);
				menuIndex = 1;
			} else {
				release = vibrateOffButton.handleRelease(x, y);
				menuIndex = 1;
			}
			if (release) { // Vibrate button handling.

				vibrateOn = !vibrateOn;
			}

			break;

		case STATE_HELP:
		case STATE_ABOUT:

			if ((x >= (width - 60)) && (x <= width)
					&& (y >= (height - 26)) && (y < height)) {
				// Help and about set pendingKey directly, and the next tick returns to the menu.
				pendingKey = RIGHT_SOFTKEY;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Axis-aligned box overlap with strict comparisons, so boxes that only touch do not count: a
	 * box at x 0 of width 10 does not meet one starting at x 10.
	 */
	private static boolean intersects(int x1, int y1, int width1,
			int height1, int x2, int y2, int width2, int height2) {

		if (x1 + width1 > x2 && x1 < x2 + width2
				&& y1 + height1 > y2 && y1 < y2 + height2) {
			return true;
		}
		return false;
	}

	/** Play the hill music */

	private void playHillMusic() {

		// The player is created once from the resource and set to loop forever with
		// setLoopCount(-1). start is called only when the player is not already started, so
		// resuming does not restart the track.
		if (soundOn) {
			try {
				if (hillStream == null) {
					hillStream = getClass().getResourceAsStream(
							"/res/sound/hill.wav");
					hillMusic = Manager.createPlayer(hillStream, "audio/x-wav");

				}
				hillMusic.setLoopCount(-1);
				if (hillMusic.getState() != Player.STARTED) {
					hillMusic.start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Both checked exceptions are printed and otherwise ignored, so a sound failure never
	 * interrupts the game tick that requested it.
	 */
	private void playBlastSound() {
		if (soundOn) {

			try {
				if (blastStream == null) {
					blastStream = getClass().getResourceAsStream(
							"/res/sound/blast.wav");
					blastPlayer = Manager.createPlayer(blastStream, "audio/x-wav");
				}
				if (blastPlayer.getState() != Player.STARTED) {
					blastPlayer.start();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (MediaException me) {
				me.printStackTrace();
			}
		}
	}

	/**
	 * Vibrates for 500 ms through the midlet's display, but only when vibration is enabled in the
	 * options.
	 */
	private void vibrate() {
		if (vibrateOn) {
			midlet.display.vibrate(500);
		}
	}

	/** Load the resources of the current stage. */
	private void setupStage() {

		// Stage 1 swaps the rock for the 49×27 log sprite, creates the broken-wood sprite and the
		// bridge images once, and places the log off-screen between x -299 and -250. Stage 0 drops
		// the bridge images, loads the overlay once, and builds a new rock sprite with a fresh
		// anchor.
		try {
			switch (stage) {

			case 1:
				rockSprite = null;
				rockSprite = new Sprite(Image.createImage("/res/wooden.png"), 49, 27);
				if (woodSprite == null)
					woodSprite = new Sprite(Image.createImage("/res/wood.png"),
							165, 86);
				scenery[0].pointX = -(250 + Math.abs(random.nextInt() % 50));

				scenery[0].pointY = 236;
				if (bridgeImages == null) {
					bridgeImages = new Image[4];

					for (int i = 0; i < bridges.length; i++) {
						bridgeImages[i] = Image.createImage("/res/bridge.png");

					}
					bridgeImages[3] = Image.createImage("/res/brickbridge.png");
				}
				break;

			case 0:
				if (bridgeImages != null) {
					bridgeImages[0] = null;
					bridgeImages[1] = null;
					bridgeImages[2] = null;
					bridgeImages[3] = null;
					bridgeImages = null;
				}
				if (bgImage == null) {
					bgImage = Image.createImage("/res/bg.png");
				}
				playerY = 155;

				rockSprite = null;

				rockSprite = new Sprite(Image.createImage("/res/rock.png"), 95,
						95);
				scenery[0] = new Anchor(-(200 + Math.abs(random.nextInt() % 100)),
						176, 0, 0, true);

				break;
			default:
				break;

			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares a 30×30 box around the stone with the 55×50 box at offset (50,15) inside the brick
	 * image. On overlap the stone is marked as caught by the brick, and run then drops it quickly.
	 */
	private void checkStoneHit() {
		if (intersects(stoneX - 10, stoneY + 1, 30, 30, brickX + 50, brickY + 15, 55,
				50)) {
			stoneHidden = true;
		}
	}

	/**
	 * Maps raw key codes to one canonical code in pendingKey and leaves the action to the next
	 * tick of run. Star, -6 or ±21 mean left soft key; pound, -7 or ±22 mean right soft key. -1 to
	 * -4 are directions and 103 is fire. Anything else goes through getGameAction. A newer key
	 * overwrites one not yet handled.
	 */
	public final void keyPressed(int keyCode) {
		// getGameAction()-> 1: UP, 2: LEFT, 5: RIGHT, 6: DOWN, 8: FIRE

		if (getWidth() != 240) {
			pendingKey = 0;
		} else {

			// Store the pressed key.
			if (Math.abs(keyCode) == softKeyLeft || keyCode == KEY_STAR
					|| keyCode == -6) {
				pendingKey = softKeyLeft;

			} else if ((Math.abs(keyCode) == softKeyRight || keyCode == KEY_POUND || keyCode == -7)) {
				pendingKey = softKeyRight;
			} else if (keyCode == KEY_NUM1) {
				pendingKey = KEY_NUM1;
			} else

			if (keyCode == KEY_NUM3) {
				pendingKey = KEY_NUM3;
			} else

			if (keyCode == KEY_NUM2 || keyCode == -1) {
				pendingKey = KEY_NUM2;
			} else if (keyCode == KEY_NUM8 || keyCode == -2) {
				pendingKey = KEY_NUM8;
			} else if (keyCode == KEY_NUM4 || keyCode == -3) {
				pendingKey = KEY_NUM4;
			} else if (keyCode == KEY_NUM6 || keyCode == -4) {
				pendingKey = KEY_NUM6;
			} else if (keyCode == KEY_NUM5 || keyCode == 103) {
				pendingKey = KEY_NUM5;
			} else {
				switch (getGameAction(keyCode)) {
				case Canvas.LEFT:
					pendingKey = KEY_NUM4;
					break;

				case Canvas.RIGHT:
					pendingKey = KEY_NUM6;
					break;
				case Canvas.FIRE:
					pendingKey = KEY_NUM5;
					break;
				case Canvas.UP:
					pendingKey = KEY_NUM2;
					break;
				case Canvas.DOWN:
					pendingKey = KEY_NUM8;
					break;
				default:
					break;
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {
		// A held key is stored again on each repeat, so holding up keeps moving through the menu
		// or keeps starting jumps.
		keyPressed(keyCode);
	}

}
