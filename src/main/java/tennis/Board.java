/*
 * Holds package-visible board state; the constructor sets only index, and every other field starts
 * at zero or false until a caller assigns it.
 */
package tennis;

// ─────────────────────────────────────────────
// ПОЛЕ
// ─────────────────────────────────────────────
public class Board {
    int     mode;
    int flags;
    boolean active;
    int keyCode;
    int     offsetX;
    int     cellCount;
    int     nodeSize;          
    int     lives;           
    int rowIndex;
    int base=0;      
    int hits;
    boolean dirty;
    int index;
    int     gapCount;
    int     jitter;

    public Board(int index) {
        this.index = index;
    }
}
