/*
 * A touchable on-screen button drawn from a normal and a pressed image, or as a filled colour
 * rectangle with a text label when its images array is null. The state byte indexes both images
 * and colors, so state 0 shows the normal look and state 1 the pressed look. A touch goes through
 * handlePress, which sets state to 1 on a hit, then handleRelease, which reports a click only when
 * the release point also hits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button {
	private int posX;
	int posY;
	int width;
	private int height;
	byte state = 0;
	/**
	 * Mode 2 selects the sprite-based hit test in handlePress, and any other value selects the
	 * rectangle test; it starts at 1.
	 */
	private byte mode = 1;
	Image[] images;
	private Sprite sprite;
	/**
	 * Fill colours indexed by state, used only when images is null; an entry of -1 skips the fill.
	 */
	private int[] colors = { 0, 16711680 };
	private String label = "button";
	private int type = 0;

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public Button() {
		this.images = new Image[2];
	}

	/**
	 * A failed load leaves that slot null, a missing pressed image reuses the normal one, and the
	 * size comes from whichever image loaded, staying 0 by 0 if neither did.
	 */
	public Button(int x, int y, String imageNormal, String imagePressed) {
		this.posX = x;
		this.posY = y;
		if (this.images == null) {
			this.images = new Image[2];
		}
		try {
			this.images[0] = Image.createImage(imageNormal);
		} catch (Exception e) {
		}
		try {
			this.images[1] = Image.createImage(imagePressed);
		} catch (Exception e) {
		}
		if ((this.images[1] == null) && (this.images[0] != null)) {
			this.images[1] = this.images[0];
		}
		if (this.images[0] != null) {
			this.width = this.images[0].getWidth();
			this.height = this.images[0].getHeight();
		} else if (this.images[1] != null) {
			this.width = this.images[1].getWidth();
			this.height = this.images[1].getHeight();
		}
		this.mode = 1;
		// Because buttonCount is a byte, the 128th button wraps it from 127 to -128.
		buttonCount = (byte) (buttonCount + 1);
		this.label = ("button" + buttonCount);
	}

	/**
	 * Tests only while not already pressed, so a second press returns false without testing again.
	 */
	public final boolean handlePress(int x, int y) {
		boolean included = false;
		if (this.state == 0) {
			if ((this.mode == 2) && (this.images != null)) {
				// pixel-level hit test using a tiny sprite at the touch point
				if (this.sprite == null) {
					this.sprite = new Sprite(Image.createImage(2, 2));
				}
				this.sprite.setPosition(x, y);
				if (this.images[0] != null) {
					// With pixelLevel false this is a bounds overlap of the 2x2 sprite and the
					// image rectangle, so a touch one pixel left of or above the image still
					// counts.
					included = this.sprite.collidesWith(this.images[0], this.posX, this.posY, false);
				} else {
					included = this.sprite.collidesWith(this.images[1], this.posX, this.posY, false);
				}
			} else {
				// Left and top edge pixels are inside; posX + width and posY + height are outside.
				included =   (x >= this.posX) && (x < this.posX + this.width) && (y >= this.posY)
						&& (y < this.posY + this.height);
			}
			if (included) {
				this.state = 1;
			}
		}
		return included;
	}

	/**
	 * Clears state and reruns handlePress at the release point; a hit sets state back to 1, which
	 * is cleared and reported as a click, so pressing inside and releasing outside returns false
	 * with state 0.
	 */
	public final boolean handleRelease(int x, int y) {
		if (this.state == 1) {
			this.state = 0;
			handlePress(x, y);
			if (this.state == 1) {
				this.state = 0;
				return true;
			}
			return false;
		}
		return false;
	}

	public final void paint(Graphics g) {
		if (this.images != null) {
			if (this.images[this.state] != null) {
				g.drawImage(this.images[this.state], this.posX, this.posY,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (this.colors[this.state] != -1) {
				g.setColor(this.colors[this.state]);
				g.fillRect(this.posX, this.posY, this.width, this.height);
			}
			g.setColor(0);
			g.drawString(this.label, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws exactly like paint but at the given point, leaving posX and posY unchanged.
	 */
	public final void paintAt(Graphics g, int x, int y) {
		if (this.images != null) {
			if (this.images[this.state] != null) {
				g.drawImage(this.images[this.state], x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (this.colors[this.state] != -1) {
				g.setColor(this.colors[this.state]);
				g.fillRect(x, y, this.width, this.height);
			}
			g.setColor(0);
			g.drawString(this.label, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shared by all buttons; only the image constructor increments it.
	 */
	private static byte buttonCount = 0;
}
