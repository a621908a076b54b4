/*
 * Holds shared static input state. Each consumeKeyN returns flag N and clears it only when reset
 * is true, clearKeys clears every flag, and hitTest checks a pending touch against a rectangle.
 */
package dalrania.slidealama;

public final class InputState {

	/**
	 * Indexes 0 to 18, so the soft-key flags 17 and 18 fit.
	 */
	public static boolean[] keyStates = new boolean[18 + 1];
	public static boolean changed = false;

	// fields to handle touch screen
	public static boolean touchActive;
	public static int touchX;
	public static int touchY;

	public static boolean consumeKey0(boolean reset) {
		boolean state = keyStates[0];
		if (reset) {
			keyStates[0] = false;
		}
		return state;
	}

	public static boolean consumeKey1(boolean reset) {
		boolean state = keyStates[1];
		if (reset) {
			keyStates[1] = false;
		}
		return state;
	}

	public static boolean consumeKey2(boolean reset) {
		boolean state = keyStates[2];
		if (reset) {
			keyStates[2] = false;
		}
		return state;
	}

	public static boolean consumeKey3(boolean reset) {
		boolean state = keyStates[3];
		if (reset) {
			keyStates[3] = false;
		}
		return state;
	}

	public static boolean consumeKey4(boolean reset) {
		boolean state = keyStates[4];
		if (reset) {
			keyStates[4] = false;
		}
		return state;
	}

	public static boolean consumeKey17(boolean reset) {
		boolean state = keyStates[17];
		if (reset) {
			keyStates[17] = false;
		}
		return state;
	}

	public static boolean consumeKey18(boolean reset) {
		boolean state = keyStates[18];
		if (reset) {
			keyStates[18] = false;
		}
		return state;
	}

	public static boolean isChanged() {
		return changed;
	}

	public static void clearKeys() {
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = false;
		}
		changed = false;
	}

	public static boolean hitTest(int x, int y, int w, int h) {
		if (touchActive) {
			// Edges are inclusive: x 0 with w 40 accepts touchX 0 to 40. A hit consumes the touch
			// so only one area reacts to it.
			boolean touchArea = touchX >= x && touchY >= y && touchX <= x + w
					&& touchY <= y + h;
			if (touchArea) {
				touchActive = false;
			}
			return touchArea;
		}
		return false;
	}
}
