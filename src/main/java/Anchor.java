/**
 * Stores an integer point position given at construction, read back through pointX and pointY.
 */
public final class Anchor {
	Anchor(int x, int y, int roughDistance, int numNeighbours, boolean isDynamic) {
		this.pointX = x;
		this.pointY = y;
	}

	int pointX;
	int pointY;
}
