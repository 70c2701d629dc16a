/*
 * Checks the canvas's inner rules one call at a time on a single shared emulator. Once, before any
 * test, the game loop is stopped, so no tick can change a field between a call and its check.
 * Private canvas methods are reached by reflection. Drawing results are checked against the flat
 * colour of a placeholder image, and key mapping is read from pendingKey straight after
 * keyPressed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game's jobs rest on, with the game loop stopped so that nothing else moves. */
public class RulesTest {
	/**
	 * Shared by every test in the class and never restarted.
	 */
	private static Emulator e;

	@BeforeClass
	public static void stopTheLoop() throws InterruptedException {
		e = Emulator.atMenu();
		Thread loop = (Thread) e.get("gameThread");
		// With the field cleared the loop ends, and join waits up to five seconds for it.
		e.set("gameThread", null);
		loop.join(5000);
	}

	/**
	 * The method is looked up by its exact parameter types, so the types given must match its
	 * declaration.
	 */
	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = DownthehillCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(e.canvas, args);
	}

	/**
	 * Takes two rectangles as x, y, width and height each, eight ints in all.
	 */
	private static boolean intersects(int... r) throws Exception {
		Class<?>[] types = new Class<?>[8];
		java.util.Arrays.fill(types, int.class);
		Object[] args = new Object[8];
		for (int i = 0; i < 8; i++) {
			args[i] = r[i];
		}
		return (Boolean) call("intersects", types, args);
	}

	@Test
	public void rectanglesThatOnlyTouchDoNotIntersect() throws Exception {
		// Overlapping by one pixel at 9, 9 counts. Sharing only an edge, as 0 to 10 and 10 to 20
		// do, does not count.
		assertTrue(intersects(0, 0, 10, 10, 9, 9, 10, 10));
		assertFalse(intersects(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(intersects(0, 0, 10, 10, 0, 10, 10, 10));
		assertFalse(intersects(10, 0, 10, 10, 0, 0, 10, 10));
		assertFalse(intersects(0, 10, 10, 10, 0, 0, 10, 10));
	}

	@Test
	public void aButtonHoldsItsEdgePixelsPaintsWhereToldAndClicksOnlyOnARelease() {
		Button b = new Button(10, 20, "/res/new0.png", "/res/new1.png");
		// The image is 80 by 30, so presses count from 10 to 89 across and from 20 to 49 down.
		// Presses one pixel outside on each side are refused.
		assertFalse(b.handlePress(9, 30));
		assertFalse(b.handlePress(90, 30));
		assertFalse(b.handlePress(50, 19));
		assertFalse(b.handlePress(50, 50));
		assertEquals(0, b.state);
		Image screen = Image.createImage(240, 320);
		b.paintAt(screen.getGraphics(), 30, 100);
		assertTrue(painted(screen, 30, 100, "/res/new0.png"));
		assertFalse(painted(screen, 30, 99, "/res/new0.png"));
		assertTrue(b.handlePress(10, 20));
		assertEquals(1, b.state);
		// A release off the button clicks nothing and unpresses it, and a release with no press
		// before it clicks nothing.
		assertFalse(b.handleRelease(90, 49));
		assertEquals(0, b.state);
		assertFalse(b.handleRelease(50, 30));
		assertTrue(b.handlePress(89, 49));
		// After a press, a release anywhere on the button clicks and unpresses it.
		assertTrue(b.handleRelease(50, 30));
		assertEquals(0, b.state);
	}

	private static Image text(String text, int clipWidth, int position) throws Exception {
		// A 240 by 60 image, deep enough for three lines. A position of 1 centres the text.
		Image image = Image.createImage(240, 60);
		call("drawText", new Class<?>[] { String.class, Graphics.class, int.class, int.class,
				int.class, int.class, int.class }, text, image.getGraphics(), 0, 0, 0, clipWidth,
				position);
		return image;
	}

	private static boolean painted(Image image, int x, int y, String resource) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return (rgb[0] & 0xffffff) == Emulator.colour(resource);
	}

	private static boolean inked(Image image, int x, int y) {
		return painted(image, x, y, "/res/font1.png");
	}

	@Test
	public void textWrapsAtSpacesBreaksLongWordsAndCentres() throws Exception {
		// A is 12 pixels wide, B 11, C and D 12: "AB CD" needs 50.
		Image wrapped = text("AB CD", 30, 0);
		// At width 30, AB fits but CD does not, so CD starts a second line by y 23; at 50 it stays
		// on the first line.
		assertTrue(inked(wrapped, 1, 1));
		assertFalse(inked(wrapped, 27, 1));
		assertTrue(inked(wrapped, 1, 23));
		assertTrue(inked(text("AB CD", 50, 0), 27, 1));

		Image broken = text("ABCDE", 30, 0);
		// With no space, A and B take 23 pixels and adding C would need 35, so the word breaks
		// after B. CD goes to line two and E to line three.
		assertTrue(inked(broken, 22, 1));
		assertFalse(inked(broken, 25, 1));
		assertTrue(inked(broken, 1, 23));
		assertTrue(inked(broken, 1, 45));

		Image centred = text("A", 240, 1);
		// A 12-pixel A centred in 240 starts at (240 - 12) / 2 = 114.
		assertFalse(inked(centred, 113, 1));
		assertTrue(inked(centred, 115, 1));
	}

	private static int key(int code) {
		// With the loop stopped nothing takes pendingKey, so the value read back is what
		// keyPressed stored for this code.
		e.set("pendingKey", 0);
		e.canvas.keyPressed(code);
		return e.getInt("pendingKey");
	}

	@Test
	public void keysMapSoftKeysByAbsoluteCodeStarPoundAndGameActions() {
		int left = DownthehillCanvas.LEFT_SOFTKEY, right = DownthehillCanvas.RIGHT_SOFTKEY;
		// Both signs of 21 and 22 map to the soft keys, as do star, pound, -6 and -7. The
		// direction and fire actions become 2, 8, 4, 6 and 5, a digit key passes unchanged, and 0
		// leaves pendingKey at 0.
		int[][] cases = { { 21, left }, { -21, left }, { Canvas.KEY_STAR, left }, { -6, left },
				{ 22, right }, { -22, right }, { Canvas.KEY_POUND, right }, { -7, right },
				{ Emulator.UP, Canvas.KEY_NUM2 }, { Emulator.DOWN, Canvas.KEY_NUM8 },
				{ -3, Canvas.KEY_NUM4 }, { -4, Canvas.KEY_NUM6 }, { 103, Canvas.KEY_NUM5 },
				{ Emulator.FIRE, Canvas.KEY_NUM5 }, { Canvas.KEY_NUM1, Canvas.KEY_NUM1 },
				{ Canvas.KEY_NUM0, 0 } };
		for (int[] c : cases) {
			assertEquals("key " + c[0], c[1], key(c[0]));
		}
	}
}
