/*
 * Bundles standalone SAM/BAM utilities built on htsjdk. They check coordinate sorting, count reads
 * over BED or exon regions, drop adjacent duplicates, raise low MAPQ values, filter by MAPQ or by
 * reads per reference, and turn alignments back into FASTQ. No method uses shared state. Each one
 * opens its own readers and writers, streams the records, prints a summary to standard output and
 * closes everything in a finally block, where close errors are ignored. Several methods depend on
 * record order: grouped references, adjacent duplicates, or mates found by comparing alignment
 * starts. Both updateMAPQ overloads decide through the same score test, isMAPQUpdatable.
 */
package htsjdk.common;

import htsjdk.samtools.BAMRecord;
import htsjdk.samtools.QueryInterval;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields, so one instance can run any number of these operations in any order without
 * carrying anything between calls.
 */
public class BAMRepairer {

    /***
     * answer if a BAM file is sorted by position
     *
     * @param bam
     * @return
     */
    public boolean is_sorted(String bam) {
        // Holds every contig seen so far. If a contig shows up again after another contig has
        // started, its records are not contiguous, so the file cannot be sorted.
        Set<String> contigSet = new HashSet<>();
        // LENIENT stringency reports malformed records as warnings instead of aborting the scan.
        SamReader inputSam = SamReaderFactory
                .makeDefault()
                .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
                .validationStringency(ValidationStringency.LENIENT)
                .open(new File(bam));

        // Starts empty so the first record always takes the new-contig branch and is registered.
        String pre_contigString = "";
        int prev_startpos = 0;
        try {
            for (SAMRecordIterator iter = inputSam.iterator(); iter.hasNext(); ) {
                // The cast requires BAM input, since records read from text SAM are not BAMRecord
                // instances.
                BAMRecord rec = (BAMRecord) iter.next();

                String contigString = rec.getReferenceName();
                int startpos = rec.getAlignmentStart();
                // Traces: chr1:100 then chr1:50 returns false through the position check, and
                // chr1, chr2, chr1 returns false at the third record because chr1 is already in
                // the set.
                if (!contigString.equals(pre_contigString)) {
                    if (contigSet.contains(contigString)) {
                        return false;
                    } else {
                        contigSet.add(contigString);
                        pre_contigString = contigString;
                        System.out.println("contig:" + contigString);
                    }
                } else {
                    // Equal starts are accepted, so only a strict decrease within one contig fails
                    // the check.
                    if (startpos < prev_startpos) {
                        return false;
                    }
                }
                // Also updated after a contig switch, so the next comparison is against the first
                // position on the new contig.
                prev_startpos = startpos;
            }

            // Reached only when the whole file passes both checks, so an empty file counts as
            // sorted.
            return true;
        } finally {
            try {
                inputSam.close();
            } catch (IOException e) {

            }
        }
    }


    /***
     *  count reads mapped to a list of regions in bed format
     *  the input should have 3 columns at least
     *  chrom start end
     *  counts are calculated inclusively: start +1 till end
     *
     * @param bamfile
     * @param baifile
     * @param bedFile
     * @param minMAPQ
     */
    public void countReads(String bamfile, String baifile, String bedFile, int minMAPQ) {
        long total = 0;
        // CRC validation checks each compressed block as it is read, and lenient stringency lets
        // odd records through.
        SamReaderFactory factory = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.LENIENT);
        SamReader samReader = null;

        // The index file is given explicitly because query() below needs an index for random
        // access.
        SamInputResource indexedBam = SamInputResource.of(new File(bamfile))
                .index(new File(baifile));

        FileWriter writer = null;
        BufferedReader bedReader = null;
        try {
            bedReader = new BufferedReader(new FileReader(bedFile));
            // The output always goes to target_counts.bed in the BED file's directory and replaces
            // any earlier file there.
            writer = new FileWriter(new File(new File(bedFile).getParent(), "target_counts.bed"));
            samReader = factory.open(indexedBam);
            String line = bedReader.readLine();

            // Reading stops at the end of the file or at the first empty line, so any regions
            // after a blank line are ignored.
            while (line != null && !line.isEmpty()) {
                // Splits on single whitespace characters, so two adjacent spaces give an empty
                // field and shift the columns.
                String[] fields = line.split("\\s"); //split by whitespace
                String chromStr = fields[0].trim();

                //bed file is zero based, exonic coordinates is 1 based
                int start = Integer.parseInt(fields[1]) + 1;
                // A BED end is exclusive and zero-based, which equals an inclusive one-based end,
                // so it is used unchanged. For example, the BED line "chr1 99 200" is queried as
                // 100 to 200.
                int end = Integer.parseInt(fields[2]);
                // Looks the contig up in the BAM header by exact name; htsjdk returns -1 for a
                // name the header lacks.
                int idx = samReader.getFileHeader().getSequenceIndex(chromStr);

                // With contained set to false, every read that overlaps the interval is returned.
                // A read spanning two listed regions is counted in both, and twice in the total.
                SAMRecordIterator xreader = samReader.query(new QueryInterval[]{new QueryInterval(idx, start, end)}, false);
                int gene_reads = 0;
                while (xreader.hasNext()) {
                    BAMRecord rec = (BAMRecord) xreader.next();
                    // The threshold is inclusive, so with minMAPQ 20 a read with MAPQ 20 is
                    // counted.
                    if (rec.getMappingQuality() >= minMAPQ) {
                        gene_reads++;
                        total++;
                    }
                }

                // The iterator must be closed before the next query, because htsjdk allows only
                // one open iterator per reader.
                xreader.close();
                // Subtracts one again so the output keeps the input's zero-based start, followed
                // by the end and the read count.
                writer.write(String.format("%s\t%d\t%d\t%d\n", chromStr, start - 1, end, gene_reads));
                line = bedReader.readLine();
            }

            System.out.println("Total Mapped reads to target bed file: " + total);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {

            try {
                if (samReader != null)
                    samReader.close();
                if (bedReader != null)
                    bedReader.close();
                if (writer != null)
                    writer.close();

            } catch (IOException e) {

            }

        }

    }

    /***
     *  count reads mapped to a list of exons
     *  the input is tab separated with at least 4 columns,
     *  the chrom in the second, start in the third and end in the fourth column
     *  counts are calculated inclusively: start till end
     *
     * @param bamfile
     * @param baifile
     * @param bedFile
     * @param minMAPQ
     */
    public void countRNAReads(String bamfile, String baifile, String bedFile, int minMAPQ) {
        long total = 0;
        SamReaderFactory factory = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.LENIENT);
        SamReader samReader = null;

        SamInputResource indexedBam = SamInputResource.of(new File(bamfile))
                .index(new File(baifile));

        FileWriter writer = null;
        FileWriter allWriter = null;
        BufferedReader bedReader = null;
        // These are declared outside the try so the catch can report which region failed. A value
        // of -1 means no line was parsed yet.
        String chromStr = null;
        int start = -1;
        int end = -1;
        try {
            String tag = new File(bamfile).getName();
            bedReader = new BufferedReader(new FileReader(bedFile));
            // Drops the last four characters of the BAM file name. For example, sample.bam becomes
            // sample_counts.gen. A name shorter than four characters throws here, and the catch
            // reports it.
            String wfile = tag.substring(0, tag.length() - 4) + "_counts.gen";
            writer = new FileWriter(new File(new File(bedFile).getParent(), wfile));

            // Opened in append mode, so each call adds one row: the BAM name, then one
            // tab-separated count per exon line. Rows from several BAMs line up only when the same
            // exon file is used each time.
            allWriter = new FileWriter(new File(new File(bedFile).getParent(), "all_counts.gen"), true);
            allWriter.write(tag);

            samReader = factory.open(indexedBam);
            String line = bedReader.readLine();

            while (line != null && !line.isEmpty()) {
                // Splits on tabs only, unlike countReads. Column zero is skipped, and columns one
                // to three hold the chrom, start and end.
                String[] fields = line.split("\t"); //split by tab
                // Lowercased before the header lookup, which matches names exactly, so the BAM
                // header's contig names must be lowercase to be found.
                chromStr = fields[1].trim().toLowerCase();
                // The coordinates are used as given, one-based and inclusive, with no BED
                // adjustment.
                start = Integer.parseInt(fields[2]);
                end = Integer.parseInt(fields[3]);

                int idx = samReader.getFileHeader().getSequenceIndex(chromStr);

                SAMRecordIterator xreader = samReader.query(new QueryInterval[]{new QueryInterval(idx, start, end)}, false);
                int exon_reads = 0;
                while (xreader.hasNext()) {
                    BAMRecord rec = (BAMRecord) xreader.next();
                    if (rec.getMappingQuality() >= minMAPQ) {
                        exon_reads++;
                        total++;
                    }
                }

                xreader.close();
                // Echoes the original exon line and adds its count, so every input column is kept.
                writer.write(String.format("%s\t%d\n", line, exon_reads));
                allWriter.write("\t" + exon_reads);
                line = bedReader.readLine();
            }

            // The row is ended only when all exons succeed. After a failure the row is left open,
            // and the next call appends its BAM name onto the same line.
            allWriter.write("\n");

            System.out.println("Total Mapped reads to target bed file: " + total);
        } catch (Exception e) {
            // Adds the last parsed region to the message, which locates the failing line.
            System.out.println(e.getMessage() + String.format(": %s %d %d", chromStr, start, end));
        } finally {

            try {
                if (samReader != null)
                    samReader.close();
                if (bedReader != null)
                    bedReader.close();
                if (writer != null)
                    writer.close();
                if (allWriter != null)
                    allWriter.close();

            } catch (IOException e) {

            }

        }

    }

    /**
     * Remove duplicate reads from the input bam file
     * write the output to outbam
     *
     * @param bamfile
     * @param outbam
     */
    public void remove_duplicate_reads(String bamfile, String outbam) {
        SamReader inputSam = SamReaderFactory
                .makeDefault()
                .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
                .validationStringency(ValidationStringency.LENIENT)
                .open(new File(bamfile));

        // The true presorted flag tells the writer the records already follow the header's sort
        // order, so it writes them as they arrive without re-sorting.
        SAMFileWriter bamwriter = new SAMFileWriterFactory().setBufferSize(1024 * 60).makeSAMOrBAMWriter(inputSam.getFileHeader(), true, new File(outbam));

        int total = 0;
        int removed_mapped_single = 0;
        int removed_mapped_paired = 0;
        int removed_q0 = 0;
        // removed_q0 and removed_q1 are subsets of the removed reads, so they overlap the single
        // and paired counters.
        int removed_q1 = 0;

        try {
            int prev_aln_start = 0;
            boolean prev_is_neg_strand = false;
            // These prev_ fields describe the last kept record, not the last record seen, because
            // only non-duplicates update them.
            String prev_read_seq = "";
            String prev_mate_ref = "";
            int prev_mate_aln_start = 0;
            boolean prev_mateNegStrandFlag = false;

            String prev_ref = "";
            int prev_unclipped_startpos = 0;

            for (SAMRecordIterator iter = inputSam.iterator(); iter.hasNext(); ) {
                total++;
                BAMRecord rec = (BAMRecord) iter.next();

                boolean is_neg_strand = rec.getReadNegativeStrandFlag();
                int readlen = rec.getReadLength();
                String ref = rec.getReferenceName();
                // The unclipped start counts soft-clipped bases, so two copies that differ only in
                // clipping still share a start.
                int unclipped_startpos = rec.getUnclippedStart();

                String read_seq = rec.getReadString();

                // Defaults for a read that is unpaired or whose mate is unmapped. Such reads take
                // the single path below.
                String mate_ref = "";
                int mate_start_pos = 0;
                boolean mateNegStrandFlag = false;

                boolean is_paired = false;
                // A read counts as paired here only when its mate is mapped, since mate
                // coordinates mean nothing otherwise.
                if (rec.getReadPairedFlag() && !rec.getMateUnmappedFlag()) {
                    is_paired = true;

                    mate_ref = rec.getMateReferenceName();
                    mate_start_pos = rec.getMateAlignmentStart();
                    mateNegStrandFlag = rec.getMateNegativeStrandFlag();
                }

                boolean is_dup = false;

                // Only the last kept record is compared, so copies are caught only when they are
                // adjacent, as with equal starts in coordinate-sorted input. For A, A, B, A, the
                // second A is dropped but the fourth is kept, because B reset the comparison.
                if (ref.equals(prev_ref)
                        && unclipped_startpos == prev_unclipped_startpos
                        && is_neg_strand == prev_is_neg_strand
                        && read_seq.equals(prev_read_seq)) {

                    // A paired read must also match the mate contig, mate start and mate strand.
                    // Two pairs sharing one end but with different other ends are both kept.
                    if (is_paired) {

                        if (mate_ref.equals(prev_mate_ref)
                                && mate_start_pos == prev_mate_aln_start
                                && mateNegStrandFlag == prev_mateNegStrandFlag) {
                            is_dup = true;

                        }


                    } else {  //single can be took as duplicate
                        // An unpaired read, or one with an unmapped mate, is a duplicate when
                        // contig, unclipped start, strand and sequence all match.
                        is_dup = true;
                    }
                }


                // Dropped records are never written. Removed reads with MAPQ 0 or 1 are also
                // tallied separately.
                if (is_dup) {
                    if (rec.getMappingQuality() == 0)
                        removed_q0++;
                    if (rec.getMappingQuality() == 1)
                        removed_q1++;

                    if (is_paired) {
                        removed_mapped_paired++;
                    } else {
                        removed_mapped_single++;
                    }
                } else {
                    // A kept record becomes the new basis for comparison. Its mate fields are
                    // replaced only when it is paired.
                    bamwriter.addAlignment(rec);
                    prev_is_neg_strand = is_neg_strand;
                    prev_read_seq = read_seq;
                    prev_ref = ref;
                    prev_unclipped_startpos = unclipped_startpos;
                    if (is_paired) {
                        prev_mate_ref = mate_ref;
                        prev_mate_aln_start = mate_start_pos;
                        prev_mateNegStrandFlag = mateNegStrandFlag;
                    }

                }

            }

            // The %,d format prints the counts with thousands separators.
            System.out.println(String.format("Total Number of Records: %,d", total));
            System.out.println(String.format("Total Number of Single Mapped (not single-end) Reads Removed, : %,d  Paired Mapped Reads Removed: %,d  (SUM:%,d) Quality Zero removed: %,d   Quality One removed: %,d", removed_mapped_single, removed_mapped_paired, (removed_mapped_single + removed_mapped_paired), removed_q0, removed_q1));

        } finally {
            try {
                inputSam.close();
                bamwriter.close();
            } catch (IOException e) {


            }
        }
    }


    /***
     * Update MAPQ of reads
     * Set MAPQ to 3 for reads with MAPQ 0 or 1 whose alignment score (or the one of its mate)
     * is better than the next best alignment score
     *
     * @param bamfile
     * @param baifile
     * @param outbam
     */
    public void updateMAPQ(String bamfile, String baifile, String outbam) {

        // Holds the names of pairs raised when their first mate was processed. When the later mate
        // arrives, it is raised without another lookup.
        Set<String> updatedMates = new HashSet<>();
        SamReaderFactory factory = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.LENIENT);
        SamInputResource indexedBam = SamInputResource.of(new File(bamfile))
                .index(new File(baifile));

        // A second resource and reader are opened on the same file, because queryMate needs its
        // own iterator while samReader1 is still iterating.
        SamInputResource indexedBam2 = SamInputResource.of(new File(bamfile))
                .index(new File(baifile));

        SamReader samReader1 = factory.open(indexedBam);

        // Written as presorted since records come out in input order, one for one.
        SAMFileWriter writer = new SAMFileWriterFactory().setBufferSize(1024 * 60)
                .makeSAMOrBAMWriter(samReader1.getFileHeader(), true, new File(outbam));

        int count = 0;
        SamReader samReader2 = factory.open(indexedBam2);
        SAMRecordIterator iter = samReader1.iterator();

        try {
            while (iter.hasNext()) {
                BAMRecord rec = (BAMRecord) iter.next();
                BAMRecord mateRec = null;
                // Only MAPQ 0 and 1 are candidates. Every other record passes through unchanged.
                if (rec.getMappingQuality() == 0 || rec.getMappingQuality() == 1) { //check if its mate is also mapped perfectly
                    if (rec.getReadPairedFlag() && !rec.getMateUnmappedFlag()) {

                        // The mate with the lower or equal start does the lookup. For example, a
                        // read at 100 whose mate is at 500 queries the mate and, if raised, stores
                        // the name. The record at 500 then finds the name and is set to 3. A later
                        // mate whose partner was not raised keeps its MAPQ.
                        if (updatedMates.contains(rec.getReadName())) {
                            rec.setMappingQuality(3);
                            count++;
                        } else if (rec.getAlignmentStart() <= rec.getMateAlignmentStart()) { //skip the mate pair out of order
                            //find it mate and check if it is also well mapped
                            mateRec = (BAMRecord) samReader2.queryMate(rec);
                            // If the mate cannot be found, the record keeps its MAPQ.
                            if (mateRec != null) {
                                // Either mate's scores are enough to raise this read. Only this
                                // record is changed; the mate is raised later, through the stored
                                // name.
                                if (isMAPQUpdatable(rec) || isMAPQUpdatable(mateRec)) {
                                    rec.setMappingQuality(3);
                                    updatedMates.add(rec.getReadName());
                                    count++;
                                }
                            }

                        }
                    } else {

                        // Unpaired reads, and reads with an unmapped mate, are judged on their own
                        // scores alone.
                        if (isMAPQUpdatable(rec)) {
                            rec.setMappingQuality(3);
                            count++;
                        }

                    }

                }

                // Every record is written exactly once, in input order, whether or not its MAPQ
                // changed.
                writer.addAlignment(rec);


            }
            System.out.println("Number of Records with updated MAPQ " + count);
        } finally {
            try {
                samReader1.close();
                samReader2.close();
                writer.close();
            } catch (IOException e) {

            }
        }
    }

    /***
     * Update MAPQ of reads without an index, keeping unmatched mates in memory
     * until their pair is seen
     *
     * @param bamfile
     * @param outbam
     */
    public void updateMAPQ(String bamfile, String outbam) {

        int count = 0;

        // Maps read name to the first-seen mate of a low-MAPQ pair until its partner arrives.
        // Memory grows with the number of unresolved pairs.
        Map<String, BAMRecord> readMap = new HashMap<String, BAMRecord>();

        SamReader samReader1 = SamReaderFactory
                .makeDefault()
                .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
                .validationStringency(ValidationStringency.LENIENT)
                .open(new File(bamfile));

        // Presorted is false because buffered mates are written later than their input position,
        // so the writer has to restore the header's sort order.
        SAMFileWriter writer = new SAMFileWriterFactory().setBufferSize(1024 * 60).makeSAMOrBAMWriter(samReader1.getFileHeader(), false, new File(outbam));
        SAMRecordIterator iter = samReader1.iterator();

        try {
            while (iter.hasNext()) {
                BAMRecord rec = (BAMRecord) iter.next();
                boolean writeOut = true;

                if (rec.getMappingQuality() == 0 || rec.getMappingQuality() == 1) { //check if its mate is also mapped perfectly
                    if (rec.getReadPairedFlag() && !rec.getMateUnmappedFlag()) {
                        // Held back so both mates can be written together once their shared
                        // decision is made.
                        writeOut = false;

                        // Only partners that are also MAPQ 0 or 1 with a mapped mate are ever
                        // stored. A high-MAPQ partner is written directly, so its low-MAPQ mate
                        // stays in the map until the final loop.
                        BAMRecord mateRec = readMap.get(rec.getReadName());
                        if (mateRec != null) { //has the mate
                            // If either mate passes the score test, both are set to 3 and the
                            // count rises by two. For example, AS 60 with XS 40 on one mate raises
                            // the pair even if the other mate's scores tie.
                            if (isMAPQUpdatable(rec) || isMAPQUpdatable(mateRec)) {
                                rec.setMappingQuality(3);
                                mateRec.setMappingQuality(3);
                                count = count + 2;
                            }
                            writer.addAlignment(rec);
                            writer.addAlignment(mateRec);
                            // Removing the entry makes a third record with the same name start a
                            // new pending entry instead of pairing again.
                            readMap.remove(rec.getReadName());
                        } else {
                            readMap.put(rec.getReadName(), rec);

                        }
                    } else {

                        if (isMAPQUpdatable(rec)) {
                            rec.setMappingQuality(3);
                            count++;
                        }

                    }

                }

                if (writeOut)
                    writer.addAlignment(rec);


            }

            // Mates never matched are judged on their own scores alone and written after all
            // streamed records. The unsorted writer puts them back in order.
            for (String readname : readMap.keySet()) {
                BAMRecord rec = readMap.get(readname);
                if (isMAPQUpdatable(rec)) {
                    rec.setMappingQuality(3);
                    count++;
                }
                writer.addAlignment(rec);

            }

            System.out.println("Number of Records with updated MAPQ " + count);
        } finally {
            try {
                samReader1.close();
                writer.close();
            } catch (IOException e) {

            }
        }
    }


    /***
     * check if a read with mapq  <= 1 could be updated to mapq to 3
     *
     * @param rec
     * @return
     */
    private boolean isMAPQUpdatable(BAMRecord rec) {
        // Reads the alignment score and the next-best score from the AS and XS tags. Either may be
        // absent, which gives null.
        Integer score= rec.getIntegerAttribute("AS"); //alignment score
        Integer nextscore=rec.getIntegerAttribute("XS"); //next best alignment score

        // A read passes when XS is missing or is strictly below AS. For example, AS 50 with XS 50
        // fails, AS 50 with XS 42 passes, and AS 50 with no XS passes.
        if(nextscore!=null && nextscore>=score)
            return false;

        return true;
    }

    /***
     * filter BAM reads with mapq>=minMAPQ
     *
     * @param bamfile
     * @param outfile
     * @param minMAPQ
     */
    public void filterBamMAPQ(String bamfile, String outfile, int minMAPQ) {
        SamReader inputSam = SamReaderFactory
                .makeDefault()
                .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
                .validationStringency(ValidationStringency.LENIENT)
                .open(new File(bamfile));

        // Presorted, because filtering keeps the input order.
        SAMFileWriter writer = new SAMFileWriterFactory().setBufferSize(1024 * 60).makeSAMOrBAMWriter(inputSam.getFileHeader(), true, new File(outfile));

        try {
            for (SAMRecordIterator iter = inputSam.iterator(); iter.hasNext(); ) {
                BAMRecord rec = (BAMRecord) iter.next();
                // Inclusive threshold: minMAPQ 0 keeps every record, and minMAPQ 30 drops reads
                // with MAPQ 29 or lower.
                if (rec.getMappingQuality() >= minMAPQ) {
                    writer.addAlignment(rec);
                }
            }

        } catch (Exception e) {
            // On failure, the records written before it stay in the output, because the finally
            // block still closes the writer.
            System.out.println(e.getMessage());

        } finally {
            try {
                writer.close();
                inputSam.close();
            } catch (Exception e) {

            }

        }
    }

    /***
     * filter BAM and FASTA file for alignment viewer
     * only reads with group size>=numOfReadsInAGroup will be used for visualization
     *
     * @param bamfile
     * @param fasta
     * @param index
     */
    public void filterBamForVisualization(String bamfile, String fasta, String index, int numOfReadsInAGroup, String filteredName) {

        // The FASTA index lets each reference be fetched by name without reading the whole FASTA
        // file.
        FastaSequenceIndex idx = new FastaSequenceIndex(new File(index));
        IndexedFastaSequenceFile fastaFile = new IndexedFastaSequenceFile(new File(fasta), idx);

        SamReader inputSam = SamReaderFactory
                .makeDefault()
                .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
                .validationStringency(ValidationStringency.LENIENT)
                .open(new File(bamfile));

        FileWriter fastaWriter = null;

        // Collects the consecutive records of one reference. A reference counts as a single group
        // only if all its records are adjacent, as in coordinate-sorted input.
        List<BAMRecord> refGroup = new ArrayList<BAMRecord>();
        File bam = new File(bamfile);
        // Both outputs go to the BAM's own directory as filteredName plus .bam or .fa. If the path
        // has no directory, they go to the working directory.
        SAMFileWriter bamWriter = new SAMFileWriterFactory().setBufferSize(1024 * 60).makeSAMOrBAMWriter(inputSam.getFileHeader(), true, new File(bam.getParent(), filteredName + ".bam"));

        try {
            fastaWriter = new FileWriter(new File(bam.getParent(), filteredName + ".fa"));
            String pre_refseq = "";
            for (SAMRecordIterator iter = inputSam.iterator(); iter.hasNext(); ) {
                BAMRecord rec = (BAMRecord) iter.next();
                String acc = rec.getReferenceName();
                // A change of reference ends the previous group, which is then kept or discarded
                // as a whole.
                if (!acc.equals(pre_refseq)) {
                    // Skipped at the first record, when no group exists yet.
                    if (!pre_refseq.isEmpty()) {

                        // With numOfReadsInAGroup 5, a reference with 4 reads is dropped from both
                        // outputs, while one with 5 keeps its reads and its full sequence.
                        if (refGroup.size() >= numOfReadsInAGroup) {
                            for (BAMRecord r : refGroup) {
                                bamWriter.addAlignment(r);
                            }

                            fastaWriter.write(String.format(">%s\n", pre_refseq));
                            ReferenceSequence seq = fastaFile.getSequence(pre_refseq);
                            // The sequence bytes are decoded as UTF-8 and written on a single
                            // line, with no line wrapping.
                            String seqstr = new String(seq.getBases(), "UTF-8");
                            fastaWriter.write(seqstr + "\n");
                        }
                        // Cleared whether or not the group was written, so each group is judged on
                        // its own reads.
                        refGroup.clear();
                    }
                    pre_refseq = acc;
                }
                refGroup.add(rec);
            }

            // The last group has no reference change after it, so it is flushed here. With no
            // records at all, the group is empty and is skipped for any positive threshold.
            if (refGroup.size() >= numOfReadsInAGroup) {
                for (BAMRecord r : refGroup) {
                    bamWriter.addAlignment(r);
                }
                ReferenceSequence seq = fastaFile.getSequence(pre_refseq);
                fastaWriter.write(String.format(">%s\n", pre_refseq));
                String seqstr = new String(seq.getBases(), "UTF-8");
                fastaWriter.write(seqstr + "\n");
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());

        } finally {
            try {
                if (fastaWriter != null)
                    fastaWriter.close();
                fastaFile.close();
                bamWriter.close();
                inputSam.close();
            } catch (IOException e) {

            }

        }
    }


    /**
     * Writes the read name of every record, one per line in file order, to read_names.txt. Each
     * line of a SAM or BAM file is handled the same way, so paired reads show their name once per
     * record.
     */
    public void bamReadNames(String bamfile) {
        SamReader inputSam = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS).validationStringency(ValidationStringency.LENIENT).open(new File(bamfile));
        FileWriter writer = null;
        try {
            // This is written to the current working directory. Each line holds a read name.
            writer = new FileWriter("read_names.txt");
            for (SAMRecordIterator iter = inputSam.iterator(); iter.hasNext(); ) {
                SAMRecord rec = null;

                // The record class is chosen by file extension. Any other extension leaves rec
                // null, so the write throws and the catch ends the listing.
                if (bamfile.toLowerCase().endsWith(".sam")) {
                    rec = iter.next();
                } else if (bamfile.toLowerCase().endsWith(".bam")) {
                    rec = (BAMRecord) iter.next();
                }
                writer.write(rec.getReadName() + "\n");

            }

        } catch (Exception e) {
            System.out.println(e.getMessage());

        } finally {
            try {
                writer.close();
                inputSam.close();
            } catch (IOException e) {

            }

        }
    }


    /***
     * write the fastq pairs (and unpaired reads) whose names are selected from the bam file,
     * or not selected if invert is set, to outputDir
     */
    public void bamToFastQ(String inputBam, String read1Path, String read2Path, String unpairedPath, String outputDir,
                           boolean invert, int minMAPQ, boolean properPairOnly, int maxInsertSize) {

        SamReader inputSam = SamReaderFactory
                .makeDefault()
                .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
                .validationStringency(ValidationStringency.LENIENT)
                .open(new File(inputBam));

        FastQReader read1Reader = null;
        FastQReader read2Reader = null;
        FastQReader unpairedReader = null;

        FastQWriter read1FastqWriter = null;
        FastQWriter read2FastqWriter = null;
        FastQWriter unpairedFastqWriter = null;

        FastQ read1fastq = null;
        FastQ read2fastq = null;
        long N_total_Records = 0;
        long N_writeRecords = 0;

        // First pass: the whole alignment file is scanned, and the qualifying read names are kept
        // in memory before any FASTQ is read.
        Set<String> selectedReadNames = new HashSet<String>();

        SAMRecordIterator iter = inputSam.iterator();

        while (iter.hasNext()) {
            SAMRecord sr = null;
            if (inputBam.toLowerCase().endsWith(".sam")) {
                sr = iter.next();
            } else if (inputBam.toLowerCase().endsWith(".bam")) {
                sr = (BAMRecord) iter.next();
            }

            boolean select = true;
            // A name is selected if any one of its records passes, because all selected names go
            // into one set. A pair with one high-MAPQ mate is therefore kept.
            if (sr.getMappingQuality() < minMAPQ) {
                select = false;
            }
            // These checks apply only to paired records and only when properPairOnly is set.
            // Unpaired records face only the MAPQ test.
            if (properPairOnly && sr.getReadPairedFlag()) {

                if (sr.getMateUnmappedFlag())
                    select = false;

                // The XOR is true only when the two strands differ. A pair with both mates on the
                // same strand is rejected.
                if (!(sr.getReadNegativeStrandFlag() ^ sr.getMateNegativeStrandFlag())) {
                    select = false;
                }
                try {
                    // The limit is twice maxInsertSize. For example, with maxInsertSize=500, an
                    // inferred size of 1001 or -1001 (the downstream mate) rejects the record.
                    if (Math.abs(sr.getInferredInsertSize()) > 2 * maxInsertSize)
                        select = false;
                } catch (Exception e) {
                    System.out.println("Error in calculating inferred insert size:" + e.getMessage());
                }


            }

            if (select) {
                selectedReadNames.add(sr.getReadName());
            }

        }

        System.out.println("Read Names All Loaded.");
        try {

            // The outputs take the base names of the input FASTQ files and are placed in
            // outputDir.
            File outfq_1 = new File(outputDir, new File(read1Path).getName());
            File outfq_2 = new File(outputDir, new File(read2Path).getName());
            read1FastqWriter = new FastQWriter(outfq_1.getAbsolutePath(), false);
            read2FastqWriter = new FastQWriter(outfq_2.getAbsolutePath(), false);

            read1Reader = new FastQReader(read1Path);
            read2Reader = new FastQReader(read2Path);

            // R1 and R2 are read in lockstep, which assumes both files hold mates in the same
            // order. The loop stops when either file runs out.
            read1fastq = read1Reader.getNext();
            read2fastq = read2Reader.getNext();

            while (read1fastq != null && read2fastq != null) {
                N_total_Records++;
                // Read 1's ID alone decides whether both mates are written, so R2 IDs are never
                // checked.
                String key = read1fastq.getFirstPartID();

                // Without invert, the selected names are written. With invert, exactly the names
                // not selected are written.
                if ((!invert && selectedReadNames.contains(key))
                        || (invert && !selectedReadNames.contains(key))
                        ) {
                    read1FastqWriter.write(read1fastq);
                    read2FastqWriter.write(read2fastq);
                    N_writeRecords++;
                }

                read1fastq = read1Reader.getNext();
                read2fastq = read2Reader.getNext();
            }

            // The unpaired file is optional and uses the same selection rule.
            if (unpairedPath != null) {

                File outfq = new File(outputDir, new File(unpairedPath).getName());
                unpairedFastqWriter = new FastQWriter(outfq.getAbsolutePath(), false);

                unpairedReader = new FastQReader(unpairedPath);
                FastQ unpairedFastq = unpairedReader.getNext();

                while (unpairedFastq != null) {
                    N_total_Records++;

                    String key = unpairedFastq.getFirstPartID();
                    if ((!invert && selectedReadNames.contains(key))
                            || (invert && !selectedReadNames.contains(key))) {
                        unpairedFastqWriter.write(unpairedFastq);
                        N_writeRecords++;
                    }
                    unpairedFastq = unpairedReader.getNext();

                }

            }


            // A pair counts as one record, the same as one unpaired read.
            System.out.println("Total Records:" + N_total_Records + " Written Records:" + N_writeRecords);
        } catch (Exception e) {
            System.out.println(e.getMessage());

        } finally {

            try {
                if (read1FastqWriter != null)
                    read1FastqWriter.close();
                if (read2FastqWriter != null)
                    read2FastqWriter.close();

                if (read1Reader != null)
                    read1Reader.close();
                if (read2Reader != null)
                    read2Reader.close();

                inputSam.close();
                if (unpairedReader != null)
                    unpairedReader.close();

                if (unpairedFastqWriter != null)
                    unpairedFastqWriter.close();

            } catch (IOException e) {
            }

        }
    }



    /**********
     * Retrieve reads aligned to a region of a chromosome and write to fastqGz file
     *
     * @param bamfile
     * @param indexFile
     * @param outdir
     * @param chr
     * @param gstart
     * @param gend
     */
    public void extractReadsToFastQ(String bamfile, String indexFile, String outdir, String chr, int gstart, int gend) {


        int N = 0;
        SamReader samReader = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.LENIENT)
                .open(SamInputResource.of(new File(bamfile))
                        .index(new File(indexFile)));

        SAMRecordIterator xreader = null;
        File bamFile = new File(bamfile);
        // The output name is everything before the first ".bam" in the file name. For example,
        // sample.bam gives sample_Extracted.fastq.gz. A name without ".bam" throws here, before
        // the try, and the error reaches the caller.
        File outfq = new File(outdir, bamFile.getName().substring(0, bamFile.getName().indexOf(".bam")) + "_Extracted.fastq.gz");
        FastQWriter fastqWriter = new FastQWriter(outfq.getAbsolutePath(), false);

        try {

            int idx = samReader.getFileHeader().getSequenceIndex(chr);
            // Returns every read that overlaps gstart to gend, one-based and inclusive, not only
            // those fully inside.
            xreader = samReader.query(new QueryInterval[]{new QueryInterval(idx, gstart, gend)}, false);

            while (xreader.hasNext()) {
                BAMRecord br = (BAMRecord) xreader.next();
                FastQ fastq = new FastQ();
                fastq.id = br.getReadName();
                // The sequence and qualities are written as stored in the BAM, with no strand
                // correction, unlike sortedBamToFastQ.
                fastq.seq = br.getReadString();
                fastq.quality = br.getBaseQualityString();
                fastqWriter.write(fastq);
                // N counts every record written, so both mates of a pair inside the region add
                // two.
                N++;
            }
            System.out.println("number of reads written " + N);


        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {

            try {
                if (xreader != null)
                    xreader.close();
                fastqWriter.close();
                samReader.close();
            } catch (IOException e) {
            }

        }


    }


    /**************
     * recover reads from a bam into R1, R2 and single end fastq files.
     * The read is reverse complemented if needed by examining the bam read flag;
     * reads without a found mate are written to the single end file.
     *
     * @param bamfile
     * @param indexFile
     * @param outdir
     */
    public void sortedBamToFastQ(String bamfile, String indexFile, String outdir) {

        SamReaderFactory f = SamReaderFactory.makeDefault()

                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.LENIENT);

        SAMRecord br1 = null;
        SAMRecord br2 = null;
        SamInputResource indexedBam = SamInputResource.of(new File(bamfile))
                .index(new File(indexFile));

        // A second reader on the same file serves queryMate while the main iterator over samReader
        // is open.
        SamInputResource indexedBam2 = SamInputResource.of(new File(bamfile))
                .index(new File(indexFile));

        SamReader samReader = f.open(indexedBam);

        SamReader samReader2 = f.open(indexedBam2);
        SAMRecordIterator miter = samReader.iterator();


        FastQ fastq1 = null;
        FastQ fastq2 = null;
        boolean foundMate;

        File bamFile = new File(bamfile);
        // The three output names share the part of the BAM name before ".bam": _R1, _R2 and _SE.
        File outfq1 = new File(outdir, bamFile.getName().substring(0, bamFile.getName().indexOf(".bam")) + "_R1.fastq.gz");
        File outfq2 = new File(outdir, bamFile.getName().substring(0, bamFile.getName().indexOf(".bam")) + "_R2.fastq.gz");
        File outfq3 = new File(outdir, bamFile.getName().substring(0, bamFile.getName().indexOf(".bam")) + "_SE.fastq.gz");
        FastQWriter fastqWriter1 = new FastQWriter(outfq1.getAbsolutePath(), false);
        FastQWriter fastqWriter2 = new FastQWriter(outfq2.getAbsolutePath(), false);
        FastQWriter fastqWriter3 = new FastQWriter(outfq3.getAbsolutePath(), false);


        try {

            while (miter.hasNext()) {
                // Every record in the file is visited in file order, including records whose mate
                // was already written with an earlier partner.
                br1 = miter.next();

                // Reset for each record. It stays false for unpaired reads, reads with an unmapped
                // mate, and mates that cannot be found.
                foundMate = false;


                fastq1 = new FastQ();
                fastq1.id = br1.getReadName();

                // SAM stores a reverse-strand read in reference orientation, so such reads pass
                // through Helper.getRC and Helper.getReverse before being written.
                if (!br1.getReadNegativeStrandFlag()) {
                    fastq1.seq = br1.getReadString();
                    fastq1.quality = br1.getBaseQualityString();
                } else {
                    fastq1.seq = Helper.getRC(br1.getReadString());
                    fastq1.quality = Helper.getReverse(br1.getBaseQualityString());
                }

                //paired ends
                if (br1.getReadPairedFlag() && !br1.getMateUnmappedFlag()) {
                    // The later mate is skipped entirely, not even written as single end, because
                    // it is emitted when its earlier partner is processed. Of two mapped mates with
                    // equal starts, the second of pair is skipped, so the pair is written once.
                    if (br1.getMateAlignmentStart() < br1.getAlignmentStart()  //keep the mate pair in good order by only searching down stream
                            || (br1.getMateAlignmentStart() == br1.getAlignmentStart() && !br1.getFirstOfPairFlag() && !br1.getReadUnmappedFlag()))
                        continue;

                    // Fetches the partner through the second reader. A null result leaves
                    // foundMate false, so the read goes to the single-end file.
                    br2 = samReader2.queryMate(br1);
                    if (br2 != null) {
                        foundMate = true;
                        fastq2 = new FastQ();
                        fastq2.id = br2.getReadName();
                        if (!br2.getReadNegativeStrandFlag()) {
                            fastq2.seq = br2.getReadString();
                            fastq2.quality = br2.getBaseQualityString();
                        } else {
                            fastq2.seq = Helper.getRC(br2.getReadString());
                            fastq2.quality = Helper.getReverse(br2.getBaseQualityString());
                        }

                        // The first-of-pair flag decides which file gets which mate, so the R1
                        // file holds first-of-pair reads whichever mate started the lookup.
                        if (br1.getFirstOfPairFlag()) {
                            fastqWriter1.write(fastq1);

                            fastqWriter2.write(fastq2);
                        } else {
                            fastqWriter1.write(fastq2);

                            fastqWriter2.write(fastq1);

                        }
                    }


                }

                // Single-end output: unpaired reads, reads with an unmapped mate, and mapped-mate
                // reads whose partner was not found.
                if (!foundMate) //single end reads
                {
                    fastqWriter3.write(fastq1);
                }

            }

        } catch (Exception e) {

            System.out.println(e.getMessage());
        } finally {

            try {
                // All three FASTQ writers are closed before the readers, and any close error is
                // ignored.
                fastqWriter1.close();
                fastqWriter2.close();
                fastqWriter3.close();
                samReader.close();
                samReader2.close();
            } catch (IOException e) {
            }

        }


    }

}
