/*
 * Picks a drop position for the computer by simulating every drop. solve copies the board into
 * grid and, for each of 15 drop steps, restores a snapshot. It pushes the tile in with dropTile,
 * lets pieces fall with settle, and calls matchCells until no run is left, adding the points to
 * scores[step]. The fields grid, step, phase and scores are shared by these methods and
 * overwritten by each solve, so one instance must not run two solves at once. If no drop scores, a
 * second pass looks for an own drop after which the opponent's tile cannot score, and difficulty
 * adds random picks.
 */
package dalrania.slidealama;

/*
 * EN: Tries every possible drop on the board and returns the position chosen for the computer player
 */
public final class BoardSolver {

	/*
	 * EN: These are the phases the solver is in, as well as steps it took to calculate the best move
	 */
	private static final int PHASE_DROP_PIECE = 0;
    /**
     * matchCells leaves phase at PHASE_MATCH after each run it clears, so solve keeps calling it
     * and chain reactions are counted. Only a board with no run sets PHASE_NEXT.
     */
    private static final int PHASE_MATCH = 1;
    private static final int PHASE_NEXT = 2;
    private int phase;
    /**
     * Current drop position from 0 to 14: steps 0–4 enter at grid[0][4-step], 5–9 at
     * grid[step-5][0] and 10–14 at grid[4][step-10]. It also indexes scores.
     */
    private int step = 0;
    
    /*
     * EN: The working board
     * TH: กระดานที่ใช้คำนวณ
     */
    private Cell grid[][];
    
    /*
     * EN: Tile index to put
     * TH: ลำดับฟาโร่ที่จะวาง
     */
    private int tileValue;
    
    /*
     * EN: Score at every step
     * TH: คะแนนที่ได้ในแต่ละจบการเดินหมากฝ่ายเดียว
     */
    private int scores[] = null;

    /*
     * EN: Deep copy of a grid
     */
    private Cell[][] copyGrid(Cell c[][]) {
        // Builds new Cells and copies tile and occupied into them, so simulating on the copy never
        // changes the snapshot. The size is fixed at 5 by 5.
        Cell cell[][] = new Cell[5][5];
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                cell[x][y] = new Cell(this, c[x][y].tile);
                cell[x][y].occupied = c[x][y].occupied;
            }
        }
        return cell;
    }

    /*
     * EN: Drop a tile on the top/left/bottom row
     * TH: วางฟาโร่ที่แผ่น บน/ซ้าย/ล่าง
     */
    private void dropTile(int tileIndex) {
        //this is the top row
    	
        if (step < 5) {
            // The new tile takes the entry cell, and each occupied cell hands its old tile on
            // along the first index until an empty cell takes it. For example, the line A,B,empty
            // with tile T becomes T,A,B. When all five cells are occupied, the tile carried out of
            // the last cell is discarded.
            int previousObject = grid[0][4 - step].tile;
            grid[0][4 - step].tile = tileIndex;

            if (!grid[0][4 - step].occupied) {
                grid[0][4 - step].occupied = true;
                return;
            }

            for (int x = 1; x < 5; x++) {
                int currentObject = grid[x][4 - step].tile;
                grid[x][4 - step].tile = previousObject;

                if (!grid[x][4 - step].occupied) {
                    grid[x][4 - step].occupied = true;
                    return;
                } else {
                    previousObject = currentObject;
                }
            }
        } else if (step < 10) {
            //this is the left column
            int previousObject = grid[step - 5][0].tile;
            // Here the push runs along the second index, the direction settle and collapseColumn
            // pull pieces. The cell where the push ends is then collapsed so it comes to rest on
            // the piece or edge below it.
            grid[step - 5][0].tile = tileIndex;

            if (!grid[step - 5][0].occupied) {
                grid[step - 5][0].occupied = true;
                collapseColumn(step - 5, 0);
                return;
            }

            for (int y = 1; y < 5; y++) {
                int currentObject = grid[step - 5][y].tile;
                grid[step - 5][y].tile = previousObject;

                if (!grid[step - 5][y].occupied) {
                    grid[step - 5][y].occupied = true;
                    collapseColumn(step - 5, y);
                    return;
                } else {
                    previousObject = currentObject;
                }
            }
        } else if (step < 15) {
            //this is the bottom row
            int previousObject = grid[4][step - 10].tile;
            // Mirrors the top case, entering at first index 4 and pushing toward index 0.
            grid[4][step - 10].tile = tileIndex;

            if (!grid[4][step - 10].occupied) {
                grid[4][step - 10].occupied = true;
                return;
            }

            for (int x = 1; x < 5; x++) {
                int currentObject = grid[4 - x][step - 10].tile;
                grid[4 - x][step - 10].tile = previousObject;
                // Updating the carried tile before the occupancy check is harmless, because the
                // method returns as soon as an empty cell is filled.
                previousObject = currentObject;

                if (!grid[4 - x][step - 10].occupied) {
                    grid[4 - x][step - 10].occupied = true;
                    return;
                }
            }
        }
    }

    /*
     * EN: when a piece is dropped, collapse all columns so no piece stays above an empty cell
     * TH: เมื่อฟาโร่ถูกวางลงไป คอลัมน์ทั้งหมดจะพังลงมาหากัน
     */
    private void settle() {
        // Second index 4 is skipped because nothing lies below it. Collapsing a cell also moves
        // the occupied cells stacked at lower second indexes along with it.
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                if (grid[x][y].occupied) {
                    collapseColumn(x, y);
                }
            }
        }
    }

    /*
     * Get called whenever a piece have to be put in any position of the grid
     * this function makes all pieces occupy the lowest possible place of the column at all times
     */
    private void collapseColumn(int x, int y) {
        // Counts consecutive empty cells past y along the second index, then shifts the run of
        // occupied cells ending at y by that count, stopping at the first empty cell toward index
        // 0. For example, y=1 with cells 2 and 3 empty and cell 4 occupied gives emptySlotY 2 and
        // emptySlotYPrev 3, so cell 1 moves to 3 and cell 0 moves to 1.
        int emptySlotY = 0;
        int emptySlotYPrev = y;

        for (int i = 1; i < 4 - y + 1; i++) {
            if (!grid[x][y + i].occupied) {
                emptySlotY++;
                emptySlotYPrev = y + i;
            } else {
                break;
            }
        }

        if (emptySlotY > 0) {
            // emptySlotYPrev equals y plus emptySlotY, so at most y+1 cells, indexes y down to 0,
            // are moved.
            for (int i = 0; i < emptySlotYPrev + 1 - emptySlotY; i++) {
                if (grid[x][y - i].occupied) {
                    grid[x][y - i].occupied = false;
                    int obj = grid[x][y - i].tile;
                    grid[x][y - i].tile = -1;

                    grid[x][emptySlotYPrev - i].occupied = true;
                    grid[x][emptySlotYPrev - i].tile = obj;
                } else {
                    return;
                }
            }
        }
    }

    /*
     * EN: Count the points
     * TH: นับคะแนน
     */
    private void matchCells() {
        // Scans along the first index for each second index, then the other way, for three or more
        // equal tiles in a row. The first run found is cleared, scored and settled before
        // returning, so one call removes only one run.
        int lastObject = -1;

        int buffer[] = new int[5];

        // Counts per tile value, so tiles must lie in 0 to 6. It is reset whenever the tile
        // changes, an empty cell appears or a line ends, so only the current value's counter
        // matters. buffer holds the positions of the run.
        int buffers[] = new int[7];

        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                if (grid[x][y].occupied) {
                    if (grid[x][y].tile != -1) {
                        if (lastObject != grid[x][y].tile) {
                            buffers = new int[7];
                        }

                        lastObject = grid[x][y].tile;
                        buffer[buffers[lastObject]] = x;
                        buffers[lastObject]++;

                        // Once three match, the run is extended over further equal tiles up to the
                        // line's end. For example, tiles 2,2,2,2,5 reach a count of 3 at x=2, take
                        // x=3 and stop at the 5, clearing four cells.
                        if (buffers[lastObject] >= 3) {
                            for (int i = 1; i < 4 - x + 1; i++) {
                                if (grid[x + i][y].tile == lastObject) {
                                    buffer[buffers[lastObject]] = x + i;
                                    buffers[lastObject]++;
                                    continue;
                                }

                                break;
                            }

                            for (int i = 0; i < buffers[lastObject]; i++) {
                                grid[buffer[i]][y].occupied = false;
                                grid[buffer[i]][y].tile = -1;
                            }

                            // calculate score here
                            int score = SlideScreen.moveScores[lastObject];

                            // A run of three scores the tile's moveScores value once, a run of
                            // four scores it doubled and a run of five scores it tripled.
                            if (buffers[lastObject] == 4) {
                                score *= 2;
                            }
                            if (buffers[lastObject] == 5) {
                                score *= 3;
                            }

                            scores[step] += score;
                            settle();
                            // Returning with phase still PHASE_MATCH makes solve call again, so
                            // runs formed by falling pieces add to the same step's score.
                            return;
                        }
                    }
                } else {
                    buffers = new int[7];
                }
            }

            buffers = new int[7];
        }

        // Same search along the second index, the direction pieces fall.
        lastObject = -1;
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                if (grid[x][y].occupied) {
                    if (grid[x][y].tile != -1) {
                        if (lastObject != grid[x][y].tile) {
                            buffers = new int[7];
                        }

                        lastObject = grid[x][y].tile;
                        buffer[buffers[lastObject]] = y;
                        buffers[lastObject]++;

                        if (buffers[lastObject] >= 3) {
                            for (int i = 1; i < 4 - y + 1; i++) {
                                if (grid[x][y + i].tile == lastObject) {
                                    buffer[buffers[lastObject]] = y + i;
                                    buffers[lastObject]++;
                                    continue;
                                }

                                break;
                            }

                            for (int i = 0; i < buffers[lastObject]; i++) {
                                grid[x][buffer[i]].occupied = false;
                                grid[x][buffer[i]].tile = -1;
                            }

                            // calculate score here
                            int score = SlideScreen.moveScores[lastObject];

                            if (buffers[lastObject] == 4) {
                                score *= 2;
                            }
                            if (buffers[lastObject] == 5) {
                                score *= 3;
                            }

                            scores[step] += score;
                            settle();
                            return;
                        }
                    }
                } else {
                    buffers = new int[7];
                }
            }
            buffers = new int[7];
        }

        // Only reached when neither scan finds a run.
        phase = PHASE_NEXT;
    }

    /*
     * Visit all the possible slots where the piece can be put and return the chosen drop position
     */
    public final int solve(Piece g[][], int index, int current) {
        // Copies the on-screen pieces by their index field, where -1 makes an empty cell. index is
        // the tile the computer drops and current is the opponent's tile used in the fallback. The
        // result is a drop step.
        grid = new Cell[5][5];

        //ก๊อปปี้ slot ทั้งหมดในจอ
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                grid[x][y] = new Cell(this, g[x][y].index);
            }
        }

        //เก็บ grid state ไว้ที่ gridBuffer
        Cell gridBuffer[][] = copyGrid(grid);

        tileValue = index;
        scores = new int[15];
        phase = PHASE_DROP_PIECE;
        // step starts at 0 because dropTile reads it as the drop position.
        step = 0;

        boolean running = true;
        while (running) {
            switch (phase) {
            //drop the piece
                case PHASE_DROP_PIECE:
                    dropTile(tileValue);
                    settle();
                    phase = PHASE_MATCH;
                    break;

                //look for matches
                case PHASE_MATCH:
                    matchCells();
                    break;

                //go to the next drop position
                case PHASE_NEXT:
                	//next step
                    step++;

                    if (step >= 15) {
                        running = false;
                    }

                    // Every step starts from the untouched snapshot. The restore after step 14 is
                    // unused because the loop then stops.
                    grid = copyGrid(gridBuffer);
                    phase = PHASE_DROP_PIECE;
                    break;
            }
        }

        int score = 0;
        int scoreIndex = -1;

        // Only a score above the best so far wins, so ties keep the earliest step and an all-zero
        // result leaves scoreIndex at -1.
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] > score) {
                score = scores[i];

                // At difficulty 0, a new best is replaced by GameCanvas.randomInt(15) when
                // randomInt(3) returns 0, so easy play sometimes ignores the best drop.
                if ( (difficulty == 0) && (GameCanvas.randomInt(3) == 0)) {
                    scoreIndex = GameCanvas.randomInt(15);
                } else {
                    scoreIndex = i;
                }
            }
        }

        // Fallback for any difficulty other than 0: try each own drop fhStep in turn and keep the
        // first one after which none of the opponent's 15 drops scores.
        if (scoreIndex == -1 && difficulty != 0) {
            // no scoring drop: look for a drop after which the other piece cannot score
            Cell gridBufferFirstHand[][] = null;

            gridBufferFirstHand = copyGrid(gridBuffer);
            tileValue = current;

            boolean running_fh = true;
            int fhStep = 0;

            while (running_fh) {
                // dropTile reads step, so step is set to the candidate before the own drop. The
                // own drop is only settled, not matched.
                step = fhStep;
                grid = copyGrid(gridBufferFirstHand);

                dropTile(index);
                settle();

                // Snapshot after the own drop, from which the inner loop replays every opponent
                // drop exactly as the first pass did.
                Cell gridAfterFirstHand[][] = copyGrid(grid);
                scores = new int[15];
                phase = PHASE_DROP_PIECE;
                step = 0;

                boolean running_fh_op = true;
                while (running_fh_op) {
                    switch (phase) {
                        case PHASE_DROP_PIECE:
                            dropTile(current);
                            settle();
                            phase = PHASE_MATCH;
                            break;

                        case PHASE_MATCH:
                            matchCells();
                            break;

                        case PHASE_NEXT:
                            step++;
                            if (step >= 15) {
                                running_fh_op = false;
                            }

                            grid = copyGrid(gridAfterFirstHand);
                            phase = PHASE_DROP_PIECE;
                            break;
                    }
                }

                scoreIndex = fhStep;

                int counter = 0;

                for (int i = 0; i < scores.length; i++) {
                    if (scores[i] > 0) {
                        counter++;
                    }
                }

                // Any scoring opponent reply rejects this candidate and moves on to the next. No
                // scoring reply keeps fhStep and ends the search.
                if (counter > 0) {
                    scoreIndex = -1;
                    running_fh = true;
                } else {
                    running_fh = false;
                }

                fhStep++;

                if (fhStep >= 15) {
                    running_fh = false;
                }
            }

            // Counts scoring replies for the last candidate tried. With fhStep at 15 and counter
            // above 0, every candidate failed.
            int counter = 0;

            for (int i = 0; i < scores.length; i++) {
                if (scores[i] > 0) {
                    counter++;
                }
            }

            // At difficulty 1, the fallback choice is thrown away whenever randomInt(10) is below
            // 5.
            if (difficulty == 1) {
                if (GameCanvas.randomInt(10) < 5) {
                    scoreIndex = -1;
                }
            }

            if (scoreIndex == -1 || (counter > 0 && fhStep >= 15)) {
                scoreIndex = GameCanvas.randomInt(15);
            }
        }

        // Difficulty 0 skips the fallback and picks a random drop whenever nothing scores.
        if (scoreIndex == -1 && difficulty == 0) {
            scoreIndex = GameCanvas.randomInt(15);
        }

        // Clamps a negative result so the caller always gets a value of at least 0.
        if (scoreIndex < 0) {
            scoreIndex = 0;
        }

        return scoreIndex;
    }
    
    /**
     * 0 mixes random picks into the best-score choice, 1 runs the fallback but discards about half
     * its answers, and other values run the fallback fully.
     */
    private int difficulty = 0;
    
    public BoardSolver(int difficulty) {
        this.difficulty = difficulty;
    }
}
