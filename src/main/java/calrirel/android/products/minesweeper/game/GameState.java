package calrirel.android.products.minesweeper.game;

/**
 * Plain state holder; fields are package-private, so only classes in this package change them.
 */
public class GameState {
    private static final String TAG = GameState.class.getSimpleName();

    // Board info
    /**
     * If game is finished win or fail
     */
    boolean finished;

    /**
     * Block(s) info that are left unsweeped on the board
     */
    int mineCount;

    // Timer
    /**
     * Elapsed time (in seconds) from beginning of a session
     */
    int elapsedSeconds;

    // Cell
    /**
     * Neighbouring mine count; 9 and above is a mine
     */
    int value;

    /**
     * Whether the cell has been opened
     */
    boolean opened;

    /**
     * 0 none, 1 flag, 2 question mark
     */
    int flag;
}
