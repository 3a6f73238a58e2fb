package htsjdk.common;

import htsjdk.samtools.util.SequenceUtil;

/**
 * Sequence helpers for turning reverse-strand reads back into sequencing orientation.
 */
public class Helper {

    /***
     * reverse complement of a read sequence (A<->T, C<->G, N stays N)
     *
     * @param seq
     * @return
     */
    public static String getRC(String seq) {
        // Pair with getReverse on the qualities so each base keeps its quality.
        return SequenceUtil.reverseComplement(seq);
    }

    /***
     * the string reversed, for base qualities
     *
     * @param qual
     * @return
     */
    public static String getReverse(String qual) {
        // Order only, no complementing: "ABCDEFGHIJ" becomes "JIHGFEDCBA".
        return new StringBuilder(qual).reverse().toString();
    }
}
