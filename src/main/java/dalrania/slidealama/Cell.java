package dalrania.slidealama;

/*
 * One cell of the board as used by BoardSolver.
 */
public final class Cell {

    public int tile;
    public boolean occupied;

    /**
     * occupied follows tile: -1 means empty. The solver argument is not stored.
     */
    public Cell(BoardSolver instance, int tile) {
        this.tile = tile;
        if (tile != -1) {
            occupied = true;
        } else {
            occupied = false;
        }
    }
}
