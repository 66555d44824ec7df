/*
 * Tracks the 12 LZMA states: 0 to 6 after a literal and 7 to 11 after a match or repeat.
 * updateLiteral steps back toward 0, so 10 becomes 4 and 5 becomes 2.
 */
package lzma;

final class StateMachine {
    private int state;

    int getState() {
        return state;
    }

    boolean isLiteral() {
        return state < 7;
    }

    void reset() {
        state = 0;
    }

    void updateLiteral() {
        if (state <= 3) {
            state = 0;
        } else if (state <= 9) {
            state -= 3;
        } else {
            state -= 6;
        }
    }

    void updateMatch() {
        state = (state < 7) ? 8 : 11;
    }

    void updateShortRep() {
        state = (state < 7) ? 7 : 10;
    }

    void updateRep() {
        state = (state < 7) ? 9 : 11;
    }
}
