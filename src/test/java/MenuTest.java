/*
 * Checks the splash, the main menu, Options, Help, About and Exit through the running MIDlet, by
 * key, by tap and by a press and release. Each test starts its own emulator, mostly at the menu.
 * Each one checks state and menuIndex after every step, since most input takes effect within the
 * call that sends it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The splash, the main menu and its screens, by key and by tap. */
public class MenuTest {
	/**
	 * State values as the canvas's state field holds them here.
	 */
	private static final int MAIN = 1, OPTIONS = 3, HELP = 4, ABOUT = 5;

	@Test
	public void startsWithTheSplashThenTheMenuOnNew() {
		// Built without atMenu, so the splash, state 0, is still showing.
		Emulator e = new Emulator();
		assertEquals(0, e.getInt("state"));
		e.waitFor("state", MAIN);
		// The menu opens on New, index 1, and has no Continue before a game has been played.
		assertEquals(1, e.getInt("menuIndex"));
		assertFalse(e.is("hasContinue"));
	}

	@Test
	public void downAndUpMoveTheSelectionAndWrapWithoutContinue() {
		Emulator e = Emulator.atMenu();
		int[] down = { 2, 3, 4, 5, 1 };
		for (int i = 0; i < down.length; i++) {
			// Eight and the down action alternate, going from 1 to 5. Without Continue the menu
			// then wraps back to 1, not to 0.
			e.key(i % 2 == 0 ? Canvas.KEY_NUM8 : Emulator.DOWN);
			assertEquals(down[i], e.getInt("menuIndex"));
		}
		// Up from 1 wraps to 5.
		e.key(Canvas.KEY_NUM2);
		assertEquals(5, e.getInt("menuIndex"));
		e.key(Emulator.UP);
		assertEquals(4, e.getInt("menuIndex"));
	}

	@Test
	public void aTapChoosesTheButtonAndAReleaseOffItChoosesNothing() {
		Emulator e = Emulator.atMenu();
		int[] help = e.box("helpButton");
		// A press selects Help, index 3, at once. The release below the button chooses nothing and
		// leaves the button unpressed.
		e.press(help[0] + 5, help[1] + 5);
		assertEquals(3, e.getInt("menuIndex"));
		e.release(help[0] + 5, help[1] + help[3] + 5);
		assertEquals(MAIN, e.getInt("state"));
		assertEquals(0, ((Button) e.get("helpButton")).state);

		e.tap("helpButton");
		e.waitFor("state", HELP);
	}

	@Test
	public void optionsToggleSoundAndVibrateByKeyAndTapAndGoBack() {
		Emulator e = Emulator.atMenu();
		e.key(Canvas.KEY_NUM8);
		e.key(Canvas.KEY_NUM5);
		assertEquals(OPTIONS, e.getInt("state"));
		// Options opens on Sound, index 0; Five or Fire toggles the selected entry.
		assertEquals(0, e.getInt("menuIndex"));
		e.key(Canvas.KEY_NUM5);
		assertFalse(e.is("soundOn"));
		assertTrue(e.is("vibrateOn"));
		e.key(Canvas.KEY_NUM8);
		e.key(Emulator.FIRE);
		assertFalse(e.is("vibrateOn"));
		assertFalse(e.is("soundOn"));

		// Tapping an off button turns its option back on and selects its entry, ending on Vibrate,
		// index 1.
		e.tap("soundOffButton");
		assertTrue(e.is("soundOn"));
		e.tap("vibrateOffButton");
		assertTrue(e.is("vibrateOn"));
		assertEquals(1, e.getInt("menuIndex"));

		e.key(Canvas.KEY_POUND);
		assertEquals(MAIN, e.getInt("state"));
		// Going back leaves the menu on Options, index 2.
		assertEquals(2, e.getInt("menuIndex"));
		e.key(Canvas.KEY_NUM5);
		e.key(Emulator.RIGHT_SOFT);
		assertEquals(MAIN, e.getInt("state"));
		e.tap("optionButton");
		assertEquals(OPTIONS, e.getInt("state"));
		// A tap near the bottom-right corner goes back, as the right soft key does.
		e.tap(230, 310);
		assertEquals(MAIN, e.getInt("state"));
		assertEquals(2, e.getInt("menuIndex"));
	}

	@Test
	public void helpAndAboutOpenAndGoBack() {
		Emulator e = Emulator.atMenu();
		e.set("menuIndex", 3);
		e.key(Canvas.KEY_NUM5);
		assertEquals(HELP, e.getInt("state"));
		e.key(Emulator.RIGHT_SOFT);
		assertEquals(MAIN, e.getInt("state"));
		e.tap("aboutButton");
		assertEquals(ABOUT, e.getInt("state"));
		e.tap(230, 310);
		assertEquals(MAIN, e.getInt("state"));
	}

	@Test
	public void exitByKeyEndsTheMidlet() {
		Emulator e = Emulator.atMenu();
		// Up from New wraps to the last entry, Exit.
		e.key(Emulator.UP);
		e.key(Canvas.KEY_NUM5);
		e.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != e.midlet);
	}

	@Test
	public void exitByTapEndsTheMidlet() {
		Emulator e = Emulator.atMenu();
		int[] exit = e.box("exitButton");
		e.press(exit[0] + 5, exit[1] + 5);
		// The release goes straight to the display without release(), which would wait for the
		// game loop of a MIDlet that ends on this release.
		e.display().pointerReleased(exit[0] + 5, exit[1] + 5);
		e.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != e.midlet);
	}
}
