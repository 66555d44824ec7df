/*
 * Decodes an LZMA stream into an LZDecoder window, drawing bits from a RangeDecoder with the
 * tables inherited from DecoderBase. decode loops while the window has room and writes each step's
 * result into the window. Each step is a literal, a new match with an explicit distance, or a
 * repeat of one of four recent distances. Lengths come from two LenDecoder instances and literals
 * from LiteralDecoder subcoders, while the StateMachine records what came before so each bit uses
 * the right probability row. The constructor resets all tables, and isEndMarker reports the
 * distance value that marks the end of the stream.
 */
package lzma;

import java.io.IOException;

import org.tukaani.xz.lz.LZDecoder;
import org.tukaani.xz.rangecoder.RangeDecoder;

public final class LzmaDecoder extends DecoderBase {
    private final RangeDecoder rangeDecoder;
    private final LiteralDecoder literalDecoder;
    private final LZDecoder window;
    private final LenDecoder matchLenDecoder = new LenDecoder();
    private final LenDecoder repLenDecoder = new LenDecoder();

    public LzmaDecoder(LZDecoder w, RangeDecoder rd, int lc, int lp, int pb) {
        super(pb);
        this.window = w;
        rangeDecoder = rd;
        literalDecoder = new LiteralDecoder(lc, lp);
        reset();
    }

    /**
     * Decodes a match and its distance.
     *
     * @return the match length.
     */
    private final int decodeDistance(final int posState) throws IOException {
        // Sets state to 7 or 10, then pushes the older distances back to make room for the new one
        // in reps[0].
        state.updateShortRep();
        reps[3] = reps[2];
        reps[2] = reps[1];
        reps[1] = reps[0];
        final int matchLen = matchLenDecoder.decode(posState);
        // A slot below 4 is the distance itself; a higher slot gives the top two bits and a count
        // of low bits. Slot 9: 3 low bits, base (2|1)<<3 = 24, then a 3-bit reverse tree from
        // posDecoders[5] adds 0..7, so the distance is 24..31.
        final int posSlot = rangeDecoder.decodeBitTree(this.posSlot[lenToPosState(matchLen)]);
        if (posSlot < 4) {
            reps[0] = posSlot;
        } else {
            final int numDirectBits = (posSlot >> 1) - 1;
            reps[0] = (2 | (posSlot & 1)) << numDirectBits;
            if (posSlot < 14) {
                reps[0] |= rangeDecoder.decodeReverseBitTree(posDecoders[posSlot - 4]);
            } else {
                // Large slots read all but the lowest 4 bits as direct bits and take those 4 from
                // the align tree. At slot 63 with every bit set, 3<<30 combined with the rest
                // gives 0xFFFFFFFF, the -1 that isEndMarker checks.
                reps[0] |= rangeDecoder.decodeDirectBits(numDirectBits - 4) << 4;
                reps[0] |= rangeDecoder.decodeReverseBitTree(align);
            }
        }
        return matchLen;
    }

    /**
     * Decodes the shortRep or repLen formats.
     *
     * @return the repeat length.
     */
    private final int decodeRep(final int posState) throws IOException {
        // A 0 here reuses reps[0]; a further 0 in isRep0Long means a one-byte short rep that skips
        // the length decoder.
        if (rangeDecoder.decodeBit(isRepG0, state.getState()) == 0) {
            if (rangeDecoder.decodeBit(isRep0Long[state.getState()], posState) == 0) {
                state.updateRep();
                return 1; // implicit repLen = 1
            }
        } else {
            final int distance;
            // Rep1, rep2 or rep3 moves to the front and the entries before it shift back one
            // place, keeping the most recent distance first.
            if (rangeDecoder.decodeBit(isRepG1, state.getState()) == 0) {
                distance = reps[1];
            } else {
                if (rangeDecoder.decodeBit(isRepG2, state.getState()) == 0) {
                    distance = reps[2];
                } else {
                    distance = reps[3];
                    reps[3] = reps[2];
                }
                reps[2] = reps[1];
            }
            reps[1] = reps[0];
            reps[0] = distance;
        }
        state.updateMatch();
        return repLenDecoder.decode(posState);
    }

    @Override
    public void reset() {
        super.reset();
        literalDecoder.reset();
        matchLenDecoder.reset();
        repLenDecoder.reset();
    }

    /**
     * Decodes literals, matches and repeats while the window has space.
     */
    public void decode() throws IOException {
        // Finishes a match that the previous call left incomplete when it filled the window,
        // before anything new is decoded.
        window.repeatPending();

        while (window.hasSpace()) {
            // posState selects the column of isMatch and of the length tables.
            final int posState = window.getPos() & posMask;
            if (rangeDecoder.decodeBit(isMatch[state.getState()], posState) == 0) {
                literalDecoder.decode();
            } else {
                final int matchLen = rangeDecoder.decodeBit(isRep, state.getState()) == 0
                        ? decodeDistance(posState)
                        : decodeRep(posState);
                // Copies matchLen bytes from the distance in reps[0], which both match paths have
                // just set.
                window.repeat(reps[0], matchLen);
            }
        }
        rangeDecoder.normalize();
    }

    public boolean isEndMarker() {
        return reps[0] == -1;
    }

    private class LenDecoder extends LenCoder {

        /**
         * Decodes a match length.
         *
         * @return the match length.
         */
        int decode(int posState) throws IOException {
            // Three bands: choice[0]=0 gives 2..9 from a 3-bit low tree, choice[1]=0 gives 10..17
            // from mid, and otherwise the 8-bit high tree gives 18..273.
            if (rangeDecoder.decodeBit(choice, 0) == 0) {
                return 2 + rangeDecoder.decodeBitTree(low[posState]);
            }
            if (rangeDecoder.decodeBit(choice, 1) == 0) {
                return rangeDecoder.decodeBitTree(mid[posState]) + 2 + 8;
            }
            return rangeDecoder.decodeBitTree(high) + 2 + 8 + 8;
        }
    }

    private class LiteralDecoder extends LiteralCoder {
        private final Subcoder[] subcoders;

        LiteralDecoder(int lc, int lp) {
            super(lc, lp);
            // Addition binds tighter than shift, so this is 1 << (lc + lp): lc 3 and lp 0 give 8
            // subcoders.
            subcoders = new Subcoder[1 << lc + lp];
            for (int i = 0; i < subcoders.length; i++) {
                subcoders[i] = new Subcoder();
            }
        }

        void decode() throws IOException {
            // getByte(0) is the previous output byte, which together with the position picks the
            // subcoder.
            final int subcoderIndex = subcoderIndex(window.getByte(0), window.getPos());
            subcoders[subcoderIndex].decode();
        }

        void reset() {
            for (int i = 0; i < subcoders.length; i++) {
                subcoders[i].reset();
            }
        }

        private class Subcoder extends LiteralProbs {

            void decode() throws IOException {
                int result = 1;
                // After a literal, eight bits are read with result starting at 1, so the leading 1
                // sits at bit 8 when the loop ends and the byte cast keeps the low 8 bits.
                if (state.isLiteral()) {
                    do {
                        result = (result << 1) | rangeDecoder.decodeBit(probs, result);
                    } while (result < 0x100);
                } else {
                    // After a match, the byte at distance reps[0] guides the probabilities. While
                    // decoded bits equal its bits, offset stays 0x100 and the index includes
                    // matchBit; the first differing bit sets offset to 0, so the remaining bits
                    // read as a plain literal. With bit 1, -bit is all ones and offset keeps 0x100
                    // only if matchBit was set; with bit 0, offset clears if matchBit was set.
                    int matchByte = window.getByte(reps[0]);
                    int offset = 0x100;
                    do {
                        matchByte <<= 1;
                        final int matchBit = matchByte & offset;
                        final int bit = rangeDecoder.decodeBit(probs, offset + matchBit + result);
                        result = (result << 1) | bit;
                        offset &= ~(matchBit ^ -bit);
                    } while (result < 0x100);
                }
                window.putByte((byte) result);
                state.updateLiteral();
            }
        }
    }
}
