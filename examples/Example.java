import htsjdk.common.BAMRepairer;

/**
 * Checks that a BAM file is sorted and writes its read names to read_names.txt.
 * Usage: java -cp "target/classes:$(cat target/classpath.txt)" examples/Example.java reads.bam
 */
public class Example {
    /**
     * Needs the BAM path as the first argument; with none, args[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        BAMRepairer repairer = new BAMRepairer();
        System.out.println("sorted: " + repairer.is_sorted(args[0]));
        repairer.bamReadNames(args[0]);
        System.out.println("read names written to read_names.txt");
    }
}
