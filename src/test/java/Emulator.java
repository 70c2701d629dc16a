import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEMutableImage;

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
		e.set("stateTimer", 60);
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

	/** A new game from the menu, with the rock sent far off the left edge so that it hits nobody. */
	static Emulator playing() {
		Emulator e = atMenu();
		e.key(FIRE);
		e.waitFor("state", 2);
		e.nextTick();
		e.rock().pointX = -3000;
		return e;
	}

	/** The rock in stage 0, the log in stage 1. */
	Anchor rock() {
		return ((Anchor[]) get("scenery"))[0];
	}

	/** Puts the rock on the standing player and lets the next tick check for a hit. */
	void rockOnPlayer() {
		nextTick();
		rock().pointX = 40;
		rock().pointY = 100;
		set("stateTimer", 40);
	}

	/** Turns the device's screen, as the emulator does when its window is resized. */
	void resize(int width, int height) {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
				.setDisplayRectangle(new Rectangle(0, 0, width, height));
		display().sizeChanged();
	}

	/** The colour of a pixel of the screen as the emulator last painted it. */
	static int pixel(int x, int y) {
		EmulatorContext context = (EmulatorContext) field(DeviceFactory.getDevice()
				.getDeviceDisplay(), "context");
		J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
	}

	/** The flat colour of a placeholder image. */
	static int colour(String resource) {
		try {
			return ImageIO.read(Emulator.class.getResource(resource)).getRGB(0, 0) & 0xffffff;
		} catch (IOException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Waits for a tick to end in its sleep, so that fields set now are all read by the next one. */
	void nextTick() {
		int timer = getInt("stateTimer");
		Thread loop = (Thread) get("gameThread");
		waitFor("a tick", () -> getInt("stateTimer") != timer
				&& loop.getState() == Thread.State.TIMED_WAITING);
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
