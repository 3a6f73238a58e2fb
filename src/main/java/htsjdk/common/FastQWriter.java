/*
 * Wraps the file stream in a buffered writer, with gzip added when the path ends in .gz, and
 * writes each record as four FASTQ lines with a bare '+' separator. close must be called to flush
 * the buffer and finish the gzip stream.
 */
package htsjdk.common;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.zip.GZIPOutputStream;

/**
 * Writes FASTQ records to a file, gzip-compressed when the path ends with .gz.
 */
public class FastQWriter {

    private final BufferedWriter writer;

    public FastQWriter(String path, boolean append) {
        try {
            OutputStream out = new FileOutputStream(path, append);
            if (path.endsWith(".gz")) {
                out = new GZIPOutputStream(out);
            }
            writer = new BufferedWriter(new OutputStreamWriter(out));
        } catch (IOException e) {
            // Rethrown unchecked so the constructor declares no IOException, unlike write and
            // close.
            throw new UncheckedIOException(e);
        }
    }

    public void write(FastQ fastq) throws IOException {
        writer.write("@" + fastq.id + "\n" + fastq.seq + "\n+\n" + fastq.quality + "\n");
    }

    public void close() throws IOException {
        writer.close();
    }
}
