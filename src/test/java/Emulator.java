import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DownthehillMidlet in MicroEmulator's headless mode, on a 240 x 320 device, and talks to
 * the running DownthehillCanvas as the emulator does: key and pointer events go through the
 * display, and the game's own fields are read and set by name.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final DownthehillMidlet midlet;
	final DownthehillCanvas canvas;

	Emulator() {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader",
				"system", "DownthehillMidlet" });
		midlet = (DownthehillMidlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas on the display", () -> midlet.display.getCurrent() != null);
		canvas = (DownthehillCanvas) midlet.display.getCurrent();
	}

	/** Starts the game and waits for the main menu behind the splash. */
	static Emulator atMenu() {
		Emulator e = new Emulator();
		e.waitFor("state", 1);
		return e;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses a key and waits for the game loop to take it. */
	void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		taken();
	}

	void press(int x, int y) {
		display().pointerPressed(x, y);
		taken();
	}

	void release(int x, int y) {
		display().pointerReleased(x, y);
		taken();
	}

	/** Waits until the display has handed on its events and the game loop has taken the key. */
	private void taken() {
		CountDownLatch handed = new CountDownLatch(1);
		midlet.display.callSerially(handed::countDown);
		waitFor("the events handed on", () -> handed.getCount() == 0);
		waitFor("the key taken", () -> getInt("pendingKey") == 0);
	}

	void tap(int x, int y) {
		press(x, y);
		release(x, y);
	}

	/** Taps the middle of a button of the canvas. */
	void tap(String button) {
		int[] box = box(button);
		tap(box[0] + box[2] / 2, box[1] + box[3] / 2);
	}

	/** A button's x, y, width and height. */
	int[] box(String button) {
		Object b = get(button);
		return new int[] { (Integer) field(b, "posX"), (Integer) field(b, "posY"),
				(Integer) field(b, "width"), (Integer) field(b, "height") };
	}

	/** New game from the menu, with the first tick of play behind it. */
	void newGame() {
		set("menuIndex", 1);
		key(FIRE);
		waitFor("state", 2);
	}

	Object get(String name) {
		return field(canvas, name);
	}

	int getInt(String name) {
		return (Integer) get(name);
	}

	boolean is(String name) {
		return (Boolean) get(name);
	}

	void set(String name, Object value) {
		try {
			field(canvas.getClass(), name).set(canvas, value);
		} catch (IllegalAccessException ex) {
			throw new AssertionError(ex);
		}
	}

	void waitFor(String name, Object value) {
		waitFor(name + " = " + value, () -> value.equals(get(name)));
	}

	/** Waits up to ten seconds for a condition the game loop brings about. */
	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	static Object field(Object owner, String name) {
		try {
			return field(owner.getClass(), name).get(owner);
		} catch (IllegalAccessException ex) {
			throw new AssertionError(ex);
		}
	}

	private static Field field(Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException ex) {
			throw new AssertionError(ex);
		}
	}
}
