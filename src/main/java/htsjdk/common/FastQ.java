package htsjdk.common;

/**
 * One FASTQ record: the header without its leading '@', the sequence and the base qualities.
 */
public class FastQ {

    public String id;
    public String seq;
    public String quality;

    /***
     * the read name: the header up to its first whitespace
     *
     * @return
     */
    public String getFirstPartID() {
        // Limit 2 splits only at the first whitespace, so "r1 1:N:0" gives "r1".
        return id.split("\\s", 2)[0];
    }
}
