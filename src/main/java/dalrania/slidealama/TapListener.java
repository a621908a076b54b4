package dalrania.slidealama;

/**
 * Callback receiving the x and y of a tap.
 */
public interface TapListener {
	void onTap(int x, int y);
}
