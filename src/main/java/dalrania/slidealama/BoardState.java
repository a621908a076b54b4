package dalrania.slidealama;

/**
 * Plain holder of board size, a position and cell values; the constructor sets nothing.
 */
public final class BoardState {
    public int height;
    public int width;
    public int x;
    public int y;
    public int[] cells;

    public BoardState(SlideScreen slideScreen) {
    }
}
