/*
 * Runs the real game through Emulator and checks what it does from the outside: each test starts a
 * fresh MIDlet at the menu or in play, then acts on it with keys and taps. It may also write the
 * canvas's own fields, then waits for the game loop to bring about the expected state. Writes
 * usually follow nextTick, so that one whole tick reads them together. The helpers show whether a
 * sound player is running, build a seeded generator for fixed power-up picks, and wait out a
 * number of ticks.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.Clip;

import org.junit.Test;

/** The game's jobs, through the running MIDlet. */
public class GameTest {
	/**
	 * Values of the canvas's state field as these tests read them; MenuTest uses the others.
	 */
	private static final int MAIN = 1, GAME = 2, GAME_OVER = 7;

	/** MicroEmulator's WAV player always answers getState() with 0; its clip tells. */
	private static boolean playing(Object player) {
		// A null player counts as not playing, since with sound off the players are never made.
		return player != null && ((Clip) Emulator.field(player, "clip")).isActive();
	}

	/** A generator whose first eight draws all pick the given power-up. */
	private static Random picking(int choice) {
		// Tries seeds from 0 upwards with no limit. A seed qualifies when its first eight draws,
		// reduced as the game reduces them, all equal choice. The chance per seed is about 1 in
		// 3^8 = 6561, so a few thousand seeds are usually tried.
		for (long seed = 0;; seed++) {
			Random draws = new Random(seed);
			int same = 0;
			// nextInt() % 3 keeps the dividend's sign, giving -2 to 2, and Math.abs folds that to
			// 0 to 2; the loop stops at the first draw that differs.
			while (same < 8 && Math.abs(draws.nextInt() % 3) == choice) {
				same++;
			}
			if (same == 8) {
				// A fresh generator on the same seed, so the game's first eight draws are the ones
				// just checked.
				return new Random(seed);
			}
		}
	}

	/**
	 * Each nextTick waits for a different tick, so count ticks really pass.
	 */
	private static void ticks(Emulator e, int count) {
		for (int i = 0; i < count; i++) {
			e.nextTick();
		}
	}

	@Test
	public void newStartsStageZeroWithTwentyLivesAndTheMusic() {
		Emulator e = Emulator.atMenu();
		// Five chooses New, the entry selected when the menu first opens.
		e.key(Canvas.KEY_NUM5);
		assertEquals(GAME, e.getInt("state"));
		assertEquals(0, e.getInt("stage"));
		assertEquals(20, e.getInt("lives"));
		assertEquals(0, e.getInt("score"));
		assertTrue(e.getInt("playTime") < 1000);
		// The clip may become active only after the key is taken, so this waits instead of
		// asserting.
		e.waitFor("the music", () -> playing(e.get("hillMusic")));
	}

	@Test
	public void fiveTwoAndATapJumpAndLandButNotWhileFallingOrUnderPowerUpsTwoAndThree() {
		Emulator e = Emulator.playing();
		Runnable[] jumps = { () -> e.key(Canvas.KEY_NUM5), () -> e.key(Canvas.KEY_NUM2),
				() -> e.tap(120, 100) };
		for (Runnable jump : jumps) {
			jump.run();
			// Each jump rises above 150, then falls, then lands back on the ground line at 155
			// with jumpHeld cleared.
			e.waitFor("the rise", () -> e.getInt("playerY") < 150);
			e.waitFor("the fall", () -> e.is("falling"));
			e.waitFor("the landing", () -> !e.is("falling"));
			assertEquals(155, e.getInt("playerY"));
			assertFalse(e.is("jumpHeld"));
		}

		// The player is put in mid-air and falling, so a jump key must be refused.
		e.nextTick();
		e.set("playerY", 90);
		e.set("falling", true);
		e.key(Canvas.KEY_NUM5);
		assertFalse(e.is("jumpHeld"));
		assertTrue(e.is("falling"));

		// The canvas's own array, so writing into it turns power-ups on and off in the running
		// game.
		boolean[] powerups = (boolean[]) e.get("powerups");
		// Power-ups 1 and 2 each block both jump keys while on, and each is switched off again
		// before the next one is tried.
		for (int power = 1; power <= 2; power++) {
			e.waitFor("the landing", () -> !e.is("falling"));
			powerups[power] = true;
			e.key(Canvas.KEY_NUM5);
			e.key(Canvas.KEY_NUM2);
			assertFalse(e.is("jumpHeld"));
			powerups[power] = false;
		}
	}

	@Test
	public void theRockCostsALifeAStoneALifeAndTenPointsAndTheGameGoesOn() {
		Emulator e = Emulator.playing();
		// The rock is put on the player, costing one life, 20 to 19, then sent away again so that
		// it does not hit a second time.
		e.rockOnPlayer();
		e.waitFor("lives", 19);
		e.rock().pointX = -3000;
		assertTrue(e.is("hit"));
		e.waitFor("the blast", () -> playing(e.get("blastPlayer")));
		int frame = e.getInt("frameCounter");
		// Play has gone on once hit is cleared and at least four more frames have passed.
		e.waitFor("play going on", () -> !e.is("hit") && e.getInt("frameCounter") > frame + 3);

		e.nextTick();
		// A stone on the player costs a life and ten points: score 0 to -10, lives 19 to 18.
		e.set("stoneX", 90);
		e.set("stoneY", 170);
		e.set("stateTimer", 40);
		e.waitFor("score", -10);
		assertEquals(18, e.getInt("lives"));
	}

	@Test
	public void thePassingRockScoresFiveAndTimeCountsOnlyInPlay() {
		Emulator e = Emulator.playing();
		e.nextTick();
		// A rock at x 224, well above the player, counts as passed and scores 5; two more ticks
		// show it is counted only once.
		e.rock().pointX = 224;
		e.rock().pointY = -200;
		e.waitFor("score", 5);
		ticks(e, 2);
		assertEquals(5, e.getInt("score"));

		int start = e.getInt("playTime");
		e.waitFor("play time", () -> e.getInt("playTime") > start + 200);
		// During the stage intro, and then while paused, playTime stays where it was.
		e.set("stageIntro", true);
		e.nextTick();
		int intro = e.getInt("playTime");
		ticks(e, 4);
		assertEquals(intro, e.getInt("playTime"));
		e.set("stageIntro", false);

		// Pound pauses to the menu on Continue, so Five goes straight back into play.
		e.key(Canvas.KEY_POUND);
		int paused = e.getInt("playTime");
		ticks(e, 4);
		assertEquals(paused, e.getInt("playTime"));
		e.key(Canvas.KEY_NUM5);
		e.waitFor("play time", () -> e.getInt("playTime") > paused + 200);
	}

	@Test
	public void theSymbolComesAtFrameFiveHundredAndAPickGivesAPowerUpForItsTime() {
		Emulator e = Emulator.playing();
		e.nextTick();
		// Three frames before 500, so the symbol appears within a few ticks.
		e.set("frameCounter", 497);
		e.set("stateTimer", 40);
		e.waitFor("the symbol", () -> e.is("powerupActive"));
		int x = e.getInt("powerupX");
		e.waitFor("the symbol moving", () -> e.getInt("powerupX") > x);

		boolean[] powerups = (boolean[]) e.get("powerups");
		int[] picks = { 0, 1 };
		int[] lasting = { 300, 200 };
		for (int i = 0; i < picks.length; i++) {
			e.nextTick();
			// The second pick is the fourth 0 in a row, so it moves on to power-up 1.
			e.set("repeatCount", i * 2);
			// Every draw picks power-up 0; a repeatCount of 2 sends the second pick on to power-up
			// 1.
			e.set("random", picking(0));
			e.set("powerupActive", true);
			// Placing the symbol at 110, 160 makes the player pick it up on the next tick.
			e.set("powerupX", 110);
			e.set("powerupY", 160);
			e.set("stateTimer", 40);
			int power = picks[i], end = lasting[i];
			e.waitFor("the pick", () -> powerups[power]);
			// A pick turns on only its own power-up.
			assertFalse(powerups[1 - power]);
			assertFalse(powerups[2]);

			e.nextTick();
			// Power-up 0 ends when stateTimer reaches 300, power-up 1 at 200. The timer is set
			// just short of that end. Once the power-up is off, the timer reads below end - 4, so
			// the end reset it.
			e.set("stateTimer", end - 10);
			e.waitFor("nearly the end", () -> e.getInt("stateTimer") >= end - 4);
			assertTrue(powerups[power]);
			e.waitFor("the end", () -> !powerups[power]);
			assertTrue(e.getInt("stateTimer") < end - 4);
		}
	}

	@Test
	public void powerUpOneSmashesTheRockTwiceAndEndsOnTheThirdContact() {
		Emulator e = Emulator.playing();
		boolean[] powerups = (boolean[]) e.get("powerups");
		e.nextTick();
		powerups[0] = true;
		e.set("ready", false);
		// Two smashes are left: contact 1 gives count 1, contact 2 count 0 with the power-up still
		// on, and contact 3 ends it and puts the count back to 2.
		e.set("powerCount", 2);
		for (int contact = 1; contact <= 3; contact++) {
			e.rockOnPlayer();
			// rockOnPlayer set stateTimer to 40, so a value below 40 shows the contact was
			// handled.
			e.waitFor("contact " + contact, () -> e.getInt("stateTimer") < 40);
			e.rock().pointX = -3000;
			assertEquals(contact < 3, powerups[0]);
			assertEquals(contact < 3 ? 2 - contact : 2, e.getInt("powerCount"));
		}
		// No contact cost a life while the power-up was on.
		assertEquals(20, e.getInt("lives"));
	}

	@Test
	public void atFrameSeventeenHundredTheBridgeStageComesAndItsBrickBridgeDropsThePlayer() {
		Emulator e = Emulator.playing();
		e.nextTick();
		// One frame before 1700, when stage 1 begins.
		e.set("frameCounter", 1699);
		e.waitFor("the stage intro", () -> e.is("stageIntro"));
		assertEquals(1, e.getInt("stage"));
		// Five is ignored during the intro until stateTimer passes 20, and then it ends the intro.
		e.key(Canvas.KEY_NUM5);
		assertTrue(e.is("stageIntro"));
		e.waitFor("twenty ticks", () -> e.getInt("stateTimer") > 20);
		e.key(Canvas.KEY_NUM5);
		assertFalse(e.is("stageIntro"));

		Anchor[] bridges = (Anchor[]) e.get("bridges");
		int bridge = bridges[2].pointX, log = e.rock().pointX;
		// In stage 1 the bridges and the log scroll rightwards together.
		e.waitFor("the scroll", () -> bridges[2].pointX > bridge && e.rock().pointX > log);

		for (int drop = 1; drop <= 2; drop++) {
			e.nextTick();
			e.rock().pointX = -3000;
			// Bridge 2, placed under the player with its brick falling, drops the player: one life
			// per drop, 19 then 18.
			bridges[2].pointX = 31;
			bridges[2].pointY = 153;
			e.set("brickIndex", 2);
			e.set("brickActive", true);
			e.set("stateTimer", 40);
			e.waitFor("the drop", () -> e.is("brickLanded"));
			assertEquals(20 - drop, e.getInt("lives"));
			// The second drop is left mid-fall so that the pause and new game below start from it.
			if (drop == 1) {
				e.waitFor("the drop over", () -> !e.is("brickLanded"));
			}
		}

		// Paused mid-fall, with the brick where a passing one scores, then a new game.
		e.key(Canvas.KEY_POUND);
		e.set("brickX", 225);
		// In the pause menu Eight moves from Continue to New, and Five starts a new game. The
		// stale brick neither lands nor scores there.
		e.key(Canvas.KEY_NUM8);
		e.key(Canvas.KEY_NUM5);
		assertEquals(0, e.getInt("stage"));
		e.waitFor("play going on", () -> e.getInt("frameCounter") > 5);
		assertFalse(e.is("brickLanded"));
		assertEquals(0, e.getInt("score"));
	}

	@Test
	public void poundOrTheRightSoftKeyPausesAndContinueGoesOnWithTheSameGame() {
		Emulator e = Emulator.playing();
		e.waitFor("the music", () -> playing(e.get("hillMusic")));
		e.set("score", 35);
		e.set("lives", 7);
		e.key(Canvas.KEY_POUND);
		// The pause menu opens on Continue, index 0, and stops the music.
		assertEquals(MAIN, e.getInt("state"));
		assertEquals(0, e.getInt("menuIndex"));
		assertFalse(playing(e.get("hillMusic")));
		e.key(Canvas.KEY_NUM5);
		assertEquals(GAME, e.getInt("state"));

		e.key(Emulator.RIGHT_SOFT);
		assertEquals(MAIN, e.getInt("state"));
		// Continue keeps the same score, lives and stage.
		e.tap("continueButton");
		assertEquals(GAME, e.getInt("state"));
		assertEquals(35, e.getInt("score"));
		assertEquals(7, e.getInt("lives"));
		assertEquals(0, e.getInt("stage"));
	}

	@Test
	public void theLastLifeLostShowsGameOverWithTheScoreThenTheMenuWithoutContinue() {
		Emulator e = Emulator.playing();
		e.set("lives", 1);
		e.set("score", 45);
		e.rockOnPlayer();
		e.waitFor("state", GAME_OVER);
		assertEquals(0, e.getInt("lives"));
		int digit = Emulator.colour("/res/numbers.png");
		// Placeholder images are one flat colour. The digit colour at 130 and 150 but not at 170
		// shows two digits drawn, for 45.
		e.waitFor("the score drawn", () -> Emulator.pixel(130, 130) == digit
				&& Emulator.pixel(150, 130) == digit && Emulator.pixel(170, 130) != digit);
		e.waitFor("state", MAIN);
		assertFalse(e.is("hasContinue"));
		// Without Continue the menu falls back to New, index 1.
		assertEquals(1, e.getInt("menuIndex"));
	}

	@Test
	public void withSoundOffNoPlayerIsMadeOrStarted() {
		Emulator e = Emulator.atMenu();
		// Eight to Options, Five to open it on Sound, Five to turn sound off. Pound goes back to
		// the menu on Options, Two moves up to New, and Five starts the game.
		e.key(Canvas.KEY_NUM8);
		e.key(Canvas.KEY_NUM5);
		e.key(Canvas.KEY_NUM5);
		e.key(Canvas.KEY_POUND);
		e.key(Canvas.KEY_NUM2);
		e.key(Canvas.KEY_NUM5);
		assertEquals(GAME, e.getInt("state"));
		e.rockOnPlayer();
		e.waitFor("lives", 19);
		ticks(e, 3);
		// Neither the music nor the blast player was made, even after a hit.
		assertNull(e.get("hillMusic"));
		assertNull(e.get("blastPlayer"));
	}

	@Test
	public void aLandscapeScreenShowsTheNoticeAndIgnoresKeysUntilPortraitComesBack() {
		Emulator e = Emulator.playing();
		// A wider-than-tall screen puts up the notice, which paints the corner white.
		e.resize(320, 240);
		e.waitFor("the notice", () -> Emulator.pixel(0, 0) == 0xffffff);
		int frame = e.getInt("frameCounter");
		e.key(Canvas.KEY_NUM5);
		int time = e.getInt("playTime");
		// playTime goes on while frames and keys stand still, until portrait comes back.
		e.waitFor("a few ticks", () -> e.getInt("playTime") > time + 300);
		assertFalse(e.is("jumpHeld"));
		assertEquals(frame, e.getInt("frameCounter"));

		e.resize(240, 320);
		e.waitFor("play going on", () -> e.getInt("frameCounter") > frame);
		e.key(Canvas.KEY_NUM5);
		assertTrue(e.is("jumpHeld"));
	}
}
