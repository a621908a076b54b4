package dalrania.slidealama;

/**
 * Plain holder of a run found on the board; the constructor sets nothing.
 */
public final class BoardState {
    public int kind;
    public int row;
    public int length;
    public int column;
    public int[] cells;

    public BoardState(SlideScreen slideScreen) {
    }
}
