/*
 * Holds the LZMA probability tables and repeat-distance state that a decoder subclass reads
 * through a range decoder. The constructor sizes every table. reset clears the four rep distances
 * and the state machine and sets every probability to its initial value through
 * RangeCoder.initProbs; subclasses call reset before decoding. The nested LenCoder and
 * LiteralCoder supply the length and literal tables, and LiteralCoder picks a literal table from
 * the previous byte and the position.
 */
package lzma;

import java.lang.reflect.Array;

import org.tukaani.xz.rangecoder.RangeCoder;

abstract class DecoderBase {
        final short[][] posDecoders;
        final short[][] isMatch;
        final int posMask;
        final short[] isRep;
        final short[] isRepG0;
        final short[] isRepG1;
        final short[] isRepG2;
        final int[] reps = new int[4];
        final short[][] posSlot;
        final StateMachine state = new StateMachine();
        final short[] align;
        final short[][] isRep0Long;

        DecoderBase(int posBits) {
            Class shortClass = short.class;
            // Rows are the 12 states and columns the posState taken from position & posMask, up to
            // 16 values.
            isMatch = (short[][]) Array.newInstance(shortClass, 12, 16);
            isRep = new short[12];
            isRepG0 = new short[12];
            isRepG1 = new short[12];
            isRepG2 = new short[12];
            isRep0Long = (short[][]) Array.newInstance(shortClass, 12, 16);
            // Four rows, chosen by lenToPosState, with 64 slots each.
            posSlot = (short[][]) Array.newInstance(shortClass, 4, 64);
            // Reverse bit trees for slots 4 through 13, two slots per size: slot 4 uses the
            // 2-entry tree and slot 13 the 32-entry one.
            posDecoders = new short[][]{
                new short[2], new short[2],
                new short[4], new short[4],
                new short[8], new short[8],
                new short[16], new short[16],
                new short[32], new short[32]};
            align = new short[16];
            // posBits 2 gives mask 3, so posState cycles from 0 to 3 across positions.
            posMask = (1 << posBits) - 1;
        }

        /**
         * Lengths 2, 3, 4 and 5 map to rows 0 to 3, and any longer length also uses row 3.
         */
        static final int lenToPosState(int len) {
            return (len < 6) ? (len - 2) : 3;
        }

        void reset() {
            reps[0] = 0;
            reps[1] = 0;
            reps[2] = 0;
            reps[3] = 0;
            state.reset();

            for (int i = 0; i < isMatch.length; i++) {
                RangeCoder.initProbs(isMatch[i]);
            }
            RangeCoder.initProbs(isRep);
            RangeCoder.initProbs(isRepG0);
            RangeCoder.initProbs(isRepG1);
            RangeCoder.initProbs(isRepG2);
            for (int i = 0; i < isRep0Long.length; i++) {
                RangeCoder.initProbs(isRep0Long[i]);
            }
            for (int i = 0; i < posSlot.length; i++) {
                RangeCoder.initProbs(posSlot[i]);
            }
            for (int i = 0; i < posDecoders.length; i++) {
                RangeCoder.initProbs(posDecoders[i]);
            }
            RangeCoder.initProbs(align);
        }

        abstract class LenCoder {
            final short[] choice = new short[2];
            /**
             * Eight-entry trees decode 3-bit lengths, with one tree per posState; high is a single
             * 8-bit tree.
             */
            final short[][] low = new short[16][8];
            final short[][] mid = new short[16][8];
            final short[] high = new short[256];

            void reset() {
                RangeCoder.initProbs(choice);
                for (int i = 0; i < low.length; i++) {
                    RangeCoder.initProbs(low[i]);
                }
                for (int i = 0; i < low.length; i++) {
                    RangeCoder.initProbs(mid[i]);
                }
                RangeCoder.initProbs(high);
            }
        }

        abstract class LiteralCoder {
            private final int lc;
            private final int lpMask;

            LiteralCoder(int lc, int lp) {
                this.lc = lc;
                this.lpMask = (1 << lp) - 1;
            }

            abstract class LiteralProbs {
                /**
                 * 768 entries cover the plain literal tree and the match-byte indexes, which reach
                 * 0x100+0x100+0xFF = 0x2FF.
                 */
                final short[] probs = new short[768];

                void reset() {
                    RangeCoder.initProbs(probs);
                }
            }

            final int subcoderIndex(int prevByte, int pos) {
                // Shift binds looser than minus, so this is prevByte >> (8 - lc). With lc 3,
                // prevByte 200 gives 6; the lp bits of pos sit above that, so with lp 0 the index
                // is 6.
                int low = prevByte >> 8 - lc;
                int high = (pos & lpMask) << lc;
                return low + high;
            }
        }
    }
