package htsjdk.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

/**
 * Reads four-line FASTQ records from a plain or gzipped (.gz) file.
 */
public class FastQReader {

    private final BufferedReader reader;

    public FastQReader(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        // Compression is chosen by file name alone, so a gzipped file without ".gz" is read as raw
        // bytes.
        if (path.endsWith(".gz")) {
            in = new GZIPInputStream(in);
        }
        reader = new BufferedReader(new InputStreamReader(in));
    }

    /***
     * the next record, or null at the end of the file
     *
     * @return
     * @throws IOException
     */
    public FastQ getNext() throws IOException {
        String header = reader.readLine();
        // A blank header line also ends reading, so records after it are never returned.
        if (header == null || header.isEmpty()) {
            return null;
        }
        FastQ fastq = new FastQ();
        // Drops the first character, expected to be '@'.
        fastq.id = header.substring(1);
        // The line count is not checked, so a truncated record leaves null fields.
        fastq.seq = reader.readLine();
        reader.readLine(); // the '+' line
        fastq.quality = reader.readLine();
        return fastq;
    }

    public void close() throws IOException {
        reader.close();
    }
}
