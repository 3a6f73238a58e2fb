/*
 * Unit tests for BAMRepairer that build small BAM, BED, exon, FASTA and FASTQ files in a temporary
 * folder, run one repairer method on them and compare the outputs with hand-traced expectations.
 * read and pair append records to the shared pending list, and bam writes and then clears it, so a
 * case must create its reads before each bam call. Every record is a 10M alignment with the same
 * SEQ and QUAL, so reads differ only by name, position, flags, MAPQ and tags. The shared header's
 * sort order is reset on each bam call.
 */
package htsjdk.common;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamPairUtil;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;
import htsjdk.samtools.fastq.FastqWriter;
import htsjdk.samtools.fastq.FastqWriterFactory;
import htsjdk.samtools.reference.FastaReferenceWriter;
import htsjdk.samtools.reference.FastaReferenceWriterBuilder;
import htsjdk.samtools.reference.ReferenceSequence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BAMRepairerTest {

    /**
     * The trailing N makes the reverse complement differ from a plain reverse: AACCGTTTAN becomes
     * NTAAACGGTT.
     */
    private static final String SEQ = "AACCGTTTAN";
    /**
     * Distinct letters make reversal visible: ABCDEFGHIJ reversed is JIHGFEDCBA, as
     * sortedBamToFastQ expects on reverse-strand reads.
     */
    private static final String QUAL = "ABCDEFGHIJ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BAMRepairer repairer = new BAMRepairer();
    private final SAMFileHeader header = new SAMFileHeader();
    /**
     * Filled by read in call order and emptied by bam; records left here would end up in the next
     * file the same test writes.
     */
    private final List<SAMRecord> pending = new ArrayList<>();

    public BAMRepairerTest() {
        // Two 1000-base contigs; every reference name used below must be one of these, and
        // positions must stay inside them.
        header.addSequence(new SAMSequenceRecord("chr1", 1000));
        header.addSequence(new SAMSequenceRecord("chr2", 1000));
    }

    /** a forward 10M read, kept for the next bam() call */
    private SAMRecord read(String name, String ref, int start, int mapq) {
        SAMRecord rec = new SAMRecord(header);
        rec.setReadName(name);
        rec.setReferenceName(ref);
        rec.setAlignmentStart(start);
        rec.setMappingQuality(mapq);
        rec.setCigarString("10M");
        rec.setReadString(SEQ);
        rec.setBaseQualityString(QUAL);
        pending.add(rec);
        return rec;
    }

    /** first of pair forward at start1, second of pair reverse at start2, both on chr1 */
    private SAMRecord[] pair(String name, int start1, int start2, int mapq) {
        SAMRecord first = read(name, "chr1", start1, mapq);
        SAMRecord second = read(name, "chr1", start2, mapq);
        first.setReadPairedFlag(true);
        first.setFirstOfPairFlag(true);
        second.setReadPairedFlag(true);
        second.setSecondOfPairFlag(true);
        second.setReadNegativeStrandFlag(true);
        // Copies each mate's reference, position and strand into the other and sets the insert
        // size, e.g. starts 100 and 300 give 210 (second mate ends at 309, 309 - 100 + 1).
        SamPairUtil.setMateInfo(first, second, false);
        return new SAMRecord[]{first, second};
    }

    /** writes the pending reads, coordinate sorted with an index (name.bai) unless sorted is false */
    private File bam(String name, boolean sorted) {
        File file = new File(tmp.getRoot(), name + ".bam");
        header.setSortOrder(sorted ? SAMFileHeader.SortOrder.coordinate : SAMFileHeader.SortOrder.unsorted);
        // With coordinate order and presorted false the writer sorts the records itself, so sorted
        // files are in position order whatever order read was called in; unsorted files keep call
        // order, which is how isSorted builds out-of-order inputs.
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(sorted).makeBAMWriter(header, false, file);
        pending.forEach(writer::addAlignment);
        writer.close();
        pending.clear();
        return file;
    }

    private String bai(File bam) {
        return bam.getPath().replace(".bam", ".bai");
    }

    private List<SAMRecord> records(File bam) throws IOException {
        List<SAMRecord> list = new ArrayList<>();
        try (SamReader reader = SamReaderFactory.makeDefault().open(bam)) {
            reader.forEach(list::add);
        }
        return list;
    }

    private String names(File bam) throws IOException {
        StringBuilder names = new StringBuilder();
        for (SAMRecord rec : records(bam)) {
            names.append(rec.getReadName()).append(' ');
        }
        // trim drops the trailing space so the result compares with a plain space-joined list.
        return names.toString().trim();
    }

    private String fastq(File file) {
        StringBuilder text = new StringBuilder();
        try (FastqReader reader = new FastqReader(file)) {
            for (FastqRecord rec : reader) {
                text.append(rec.getReadName()).append(' ').append(rec.getReadString()).append(' ')
                        .append(rec.getBaseQualityString()).append('\n');
            }
        }
        return text.toString();
    }

    private File writeFastq(String name, String... readNames) {
        File file = new File(tmp.getRoot(), name);
        try (FastqWriter writer = new FastqWriterFactory().newWriter(file)) {
            for (String readName : readNames) {
                // Each header carries a comment after a space, so bamToFastQ's expected outputs
                // check that the whole header comes through, not only the name before the space.
                writer.write(new FastqRecord(readName + " 1:N:0:ACGT", SEQ, "", QUAL));
            }
        }
        return file;
    }

    @Test
    public void isSorted() {
        read("r1", "chr1", 100, 30);
        read("r2", "chr1", 100, 30);
        read("r3", "chr2", 50, 30);
        assertTrue(repairer.is_sorted(bam("sorted", true).getPath()));

        read("r1", "chr1", 100, 30);
        read("r2", "chr2", 100, 30);
        read("r3", "chr1", 200, 30);
        // Unsorted, so written in call order: chr1, chr2, then chr1 again.
        assertFalse("contig comes back", repairer.is_sorted(bam("split", false).getPath()));

        read("r1", "chr1", 100, 30);
        read("r2", "chr2", 200, 30);
        read("r3", "chr2", 150, 30);
        // Both on chr2, but 150 follows 200.
        assertFalse("position goes down", repairer.is_sorted(bam("down", false).getPath()));
    }

    @Test
    public void countReads() throws IOException {
        read("ends_before", "chr1", 90, 30);
        read("inside", "chr1", 100, 30);
        read("low_mapq", "chr1", 105, 5);
        read("other", "chr2", 100, 30);
        File bam = bam("s1", true);
        File bed = tmp.newFile("target.bed");
        // BED start 99 is base 100 counted from 1: inside (100-109) counts, ends_before (90-99)
        // does not, and low_mapq is under the minimum 10, giving 1. The expected output stops at
        // the blank line, so chr2 90-200, which would hold other, gets no line.
        Files.writeString(bed.toPath(), "chr1\t99\t200\nchr2\t0\t50\n\nchr2\t90\t200\n");

        // The output name comes from the BED file, target.bed giving target_counts.bed beside it.
        repairer.countReads(bam.getPath(), bai(bam), bed.getPath(), 10);

        assertEquals(List.of("chr1\t99\t200\t1", "chr2\t0\t50\t0"),
                Files.readAllLines(new File(tmp.getRoot(), "target_counts.bed").toPath()));
    }

    @Test
    public void countRNAReads() throws IOException {
        read("r1", "chr1", 100, 30);
        read("r2", "chr1", 300, 30);
        read("r3", "chr1", 305, 30);
        read("low_mapq", "chr1", 310, 5);
        File bam = bam("s1", true);
        File exons = tmp.newFile("exons.txt");
        // Lines are name, chromosome, start, end. e1 109-200 takes r1 (100-109) by its last base
        // and e2 250-300 takes r2 at 300 but not r3 at 305, so each counts 1 with low_mapq under
        // 10; e1 is expected to count despite the upper-case CHR1.
        Files.writeString(exons.toPath(), "e1\tCHR1\t109\t200\ne2\tchr1\t250\t300\n");

        repairer.countRNAReads(bam.getPath(), bai(bam), exons.getPath(), 10);
        // A second call must still leave one line per exon in s1_counts.gen, while all_counts.gen
        // gains one line per call, starting with the BAM file name.
        repairer.countRNAReads(bam.getPath(), bai(bam), exons.getPath(), 10);

        assertEquals(List.of("e1\tCHR1\t109\t200\t1", "e2\tchr1\t250\t300\t1"),
                Files.readAllLines(new File(tmp.getRoot(), "s1_counts.gen").toPath()));
        assertEquals(List.of("s1.bam\t1\t1", "s1.bam\t1\t1"),
                Files.readAllLines(new File(tmp.getRoot(), "all_counts.gen").toPath()));
    }

    @Test
    public void removeDuplicateReads() throws IOException {
        read("a", "chr1", 100, 30);
        SAMRecord clipped = read("b", "chr1", 102, 0);
        // 2S8M at 102 puts the unclipped start at 100, the same as a, and b is expected to be
        // removed.
        clipped.setCigarString("2S8M");
        read("c", "chr1", 150, 30);
        // Same start as c but a different last base, so both c and d are expected to stay.
        read("d", "chr1", 150, 30).setReadString("AACCGTTTAA");
        pair("p1", 200, 300, 30);
        pair("p2", 200, 300, 30);
        // p2 repeats p1's positions 200 and 300 and is expected to go; p3 differs at its second
        // mate (400) and stays.
        pair("p3", 200, 400, 30);
        File out = new File(tmp.getRoot(), "dedup.bam");

        repairer.remove_duplicate_reads(bam("in", true).getPath(), out.getPath());

        // Names come back in coordinate order, so each pair appears twice: p1 and p3 at 200, then
        // p1 at 300 and p3 at 400.
        assertEquals("a c d p1 p3 p1 p3", names(out));
    }

    /** reads whose MAPQ both rescue jobs must raise to 3 or leave as they are */
    private File rescueInput() {
        // No XS tag, and its MAPQ is expected to go from 0 to 3.
        read("unique", "chr1", 50, 0).setAttribute("AS", 50);
        SAMRecord tie = read("tie", "chr1", 60, 1);
        tie.setAttribute("AS", 50);
        // AS equals XS, and MAPQ 1 is expected to stay.
        tie.setAttribute("XS", 50);
        // The first mate ties (AS 50, XS 50) but the second leads by 20 (60 against 40), and both
        // mates are expected at 3.
        SAMRecord[] rescued = pair("rescued", 100, 300, 0);
        rescued[0].setAttribute("AS", 50);
        rescued[0].setAttribute("XS", 50);
        rescued[1].setAttribute("AS", 60);
        rescued[1].setAttribute("XS", 40);
        // Both mates tie, so both are expected to stay at 0.
        for (SAMRecord rec : pair("tied", 120, 320, 0)) {
            rec.setAttribute("AS", 50);
            rec.setAttribute("XS", 50);
        }
        return bam("in", true);
    }

    private void assertRescued(File out) throws IOException {
        Map<String, Integer> mapq = new HashMap<>();
        for (SAMRecord rec : records(out)) {
            // Keyed by name plus start, e.g. rescued100 and rescued300, since both mates share a
            // name.
            mapq.put(rec.getReadName() + rec.getAlignmentStart(), rec.getMappingQuality());
        }
        assertEquals(Map.of("unique50", 3, "tie60", 1, "rescued100", 3, "rescued300", 3,
                "tied120", 0, "tied320", 0), mapq);
    }

    @Test
    public void updateMAPQWithIndex() throws IOException {
        File bam = rescueInput();
        File out = new File(tmp.getRoot(), "out.bam");
        repairer.updateMAPQ(bam.getPath(), bai(bam), out.getPath());
        assertRescued(out);
    }

    @Test
    public void updateMAPQWithoutIndex() throws IOException {
        File bam = rescueInput();
        File out = new File(tmp.getRoot(), "out.bam");
        // Same input and expectations as the indexed case, through the overload that takes no
        // index path.
        repairer.updateMAPQ(bam.getPath(), out.getPath());
        assertRescued(out);
    }

    @Test
    public void filterBamMAPQ() throws IOException {
        read("q10", "chr1", 100, 10);
        read("q20", "chr1", 200, 20);
        read("q30", "chr1", 300, 30);
        File out = new File(tmp.getRoot(), "out.bam");

        // q20 is kept with threshold 20, so the cut is inclusive.
        repairer.filterBamMAPQ(bam("in", true).getPath(), out.getPath(), 20);

        assertEquals("q20 q30", names(out));
    }

    @Test
    public void filterBamForVisualization() throws IOException {
        read("r1", "chr1", 100, 30);
        read("r2", "chr1", 200, 30);
        read("r3", "chr2", 100, 30);
        File bam = bam("in", true);
        File fasta = new File(tmp.getRoot(), "ref.fa");
        try (FastaReferenceWriter writer = new FastaReferenceWriterBuilder().setFastaFile(fasta.toPath()).build()) {
            writer.addSequence(new ReferenceSequence("chr1", 0, "ACGTACGT".getBytes()));
            writer.addSequence(new ReferenceSequence("chr2", 1, "TTTTGGGG".getBytes()));
        }

        // chr1 holds two reads and chr2 one; with 2 passed, the expected view.bam and view.fa keep
        // only chr1.
        repairer.filterBamForVisualization(bam.getPath(), fasta.getPath(), fasta.getPath() + ".fai", 2, "view");

        assertEquals("r1 r2", names(new File(tmp.getRoot(), "view.bam")));
        assertEquals(List.of(">chr1", "ACGTACGT"), Files.readAllLines(new File(tmp.getRoot(), "view.fa").toPath()));
    }

    @Test
    public void bamReadNames() throws IOException {
        read("r2", "chr1", 100, 30);
        read("r1", "chr1", 200, 30);
        // A relative path, so the file lands in the working directory; finally deletes it even
        // when the assertion fails.
        File names = new File("read_names.txt");
        try {
            repairer.bamReadNames(bam("in", true).getPath());
            // r2 comes before r1 because the file is in position order (100 before 200), not name
            // order.
            assertEquals(List.of("r2", "r1"), Files.readAllLines(names.toPath()));
        } finally {
            names.delete();
        }
    }

    @Test
    public void bamToFastQ() throws IOException {
        pair("kept", 100, 300, 30);
        pair("low_mapq", 110, 310, 5);
        SAMRecord[] sameStrand = pair("same_strand", 120, 320, 30);
        // Turning the second mate forward leaves the first mate's copied mate-strand flag stale,
        // so mate info is set again.
        sameStrand[1].setReadNegativeStrandFlag(false);
        SamPairUtil.setMateInfo(sameStrand[0], sameStrand[1], false);
        // Insert size 909 - 150 + 1 = 760, over the 300 limit, against 210 for kept.
        pair("too_long", 150, 900, 30);
        read("single", "chr1", 130, 30);
        read("single_low", "chr1", 140, 5);
        String bam = bam("in", true).getPath();
        // R1 is gzipped and R2 plain; the expected outputs keep each input's file name and
        // compression inside the output folder.
        String r1 = writeFastq("in_R1.fastq.gz", "kept", "low_mapq", "same_strand", "too_long").getPath();
        String r2 = writeFastq("in_R2.fastq", "kept", "low_mapq", "same_strand", "too_long").getPath();
        String se = writeFastq("in_SE.fastq.gz", "single", "single_low").getPath();
        File selected = tmp.newFolder("selected");
        File others = tmp.newFolder("others");

        // With false, only kept and single are expected (MAPQ of at least 20, opposite strands,
        // insert size within 300); with true, the three failing pairs are expected instead.
        repairer.bamToFastQ(bam, r1, r2, se, selected.getPath(), false, 20, true, 300);
        repairer.bamToFastQ(bam, r1, r2, null, others.getPath(), true, 20, true, 300);

        String kept = "kept 1:N:0:ACGT " + SEQ + " " + QUAL + "\n";
        assertEquals(kept, fastq(new File(selected, "in_R1.fastq.gz")));
        assertEquals(kept, fastq(new File(selected, "in_R2.fastq")));
        assertEquals("single 1:N:0:ACGT " + SEQ + " " + QUAL + "\n", fastq(new File(selected, "in_SE.fastq.gz")));
        assertEquals("low_mapq 1:N:0:ACGT " + SEQ + " " + QUAL + "\nsame_strand 1:N:0:ACGT " + SEQ + " " + QUAL
                        + "\ntoo_long 1:N:0:ACGT " + SEQ + " " + QUAL + "\n",
                fastq(new File(others, "in_R2.fastq")));
        // The second call was given no SE input, so no SE output is expected.
        assertFalse(new File(others, "in_SE.fastq.gz").exists());
    }

    @Test
    public void extractReadsToFastQ() {
        read("before", "chr1", 80, 30);
        read("overlap", "chr1", 95, 30);
        // Reverse strand, yet expected with SEQ and QUAL as stored, unlike in sortedBamToFastQ.
        read("inside", "chr1", 150, 30).setReadNegativeStrandFlag(true);
        read("other", "chr2", 150, 30);
        File bam = bam("s1", true);

        // Region chr1:100-200: overlap (95-104) reaches into it and is expected, before (80-89)
        // ends too soon, and other is on chr2.
        repairer.extractReadsToFastQ(bam.getPath(), bai(bam), tmp.getRoot().getPath(), "chr1", 100, 200);

        assertEquals("overlap " + SEQ + " " + QUAL + "\ninside " + SEQ + " " + QUAL + "\n",
                fastq(new File(tmp.getRoot(), "s1_Extracted.fastq.gz")));
    }

    @Test
    public void sortedBamToFastQ() {
        pair("p1", 100, 300, 30);
        // p2's first mate lies after its second, at 350 against 150.
        pair("p2", 350, 150, 30);
        pair("same_start", 250, 250, 30);
        read("single", "chr1", 200, 30).setReadNegativeStrandFlag(true);
        SAMRecord mateUnmapped = read("mate_unmapped", "chr1", 400, 30);
        mateUnmapped.setReadPairedFlag(true);
        mateUnmapped.setFirstOfPairFlag(true);
        mateUnmapped.setMateUnmappedFlag(true);
        File bam = bam("s1", true);
        File root = tmp.getRoot();

        repairer.sortedBamToFastQ(bam.getPath(), bai(bam), root.getPath());

        String forward = " " + SEQ + " " + QUAL + "\n";
        String reverse = " NTAAACGGTT JIHGFEDCBA\n";
        // Pairs are expected in the order their first record appears: p1 at 100, p2 at 150,
        // same_start at 250; R1 holds the forward first mates as stored.
        assertEquals("p1" + forward + "p2" + forward + "same_start" + forward, fastq(new File(root, "s1_R1.fastq.gz")));
        // Second mates are reverse strand, so R2 is expected to hold SEQ reverse complemented and
        // QUAL reversed.
        assertEquals("p1" + reverse + "p2" + reverse + "same_start" + reverse, fastq(new File(root, "s1_R2.fastq.gz")));
        // single (reverse strand) and mate_unmapped (paired, mate unmapped) both go to SE, in file
        // order 200 then 400.
        assertEquals("single" + reverse + "mate_unmapped" + forward,
                fastq(new File(root, "s1_SE.fastq.gz")));
    }
}
