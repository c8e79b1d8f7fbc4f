/*
 * Round-trips text and bytes through IOUtility's file, stream, reader and writer helpers in a
 * temporary folder. It covers UTF-8 by default, MS932 when named, a stream longer than the
 * internal buffer, and a writer given no file.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String read(Reader r) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Reader in = r) {
            // read returns -1 at the end; each char is appended as it is read, and
            // try-with-resources closes the reader.
            for (int c; (c = in.read()) >= 0; ) sb.append((char) c);
        }
        return sb.toString();
    }

    @Test
    public void textRoundTripsThroughAFile() throws Exception {
        String text = "タマゴタイマ ±∞ Time Keeper\n";
        File f = tmp.newFile();
        IOUtility.bufferToFile(f, text);
        assertEquals(text, IOUtility.fileToBuffer(f).toString());
        // The file bytes must be exactly the UTF-8 encoding, so bufferToFile adds no byte order
        // mark or extra line ending.
        assertArrayEquals(text.getBytes(IOUtility.CS_UTF8), IOUtility.fileToByteArray(f));
        assertEquals(text, read(IOUtility.openReader(f.toURI().toURL())));
        assertEquals(text, IOUtility.byteArrayToBuffer(IOUtility.bufferToByteArray(text)).toString());

        // Rewrites the same file in MS932, so reading it back needs the charset named explicitly.
        IOUtility.bufferToFile(f, IOUtility.CS_MS932, "日本語");
        assertArrayEquals("日本語".getBytes("MS932"), IOUtility.fileToByteArray(f));
        assertEquals("日本語", read(IOUtility.openReader(f, "MS932")));
        try (PrintWriter w = IOUtility.openPrintWriter(f, "UTF-8")) {
            w.print("字");
        }
        // openReader on a byte array is expected to decode UTF-8, which matches what the writer
        // just wrote.
        assertEquals("字", read(IOUtility.openReader(IOUtility.fileToByteArray(f))));
    }

    @Test
    public void streamLongerThanOneBuffer() throws Exception {
        // Two full buffers plus 123 bytes force several reads and a short last one, and i * 31
        // gives varied byte values.
        byte[] data = new byte[IOUtility.BUFSIZ * 2 + 123];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        assertArrayEquals(data, IOUtility.inputStreamToByteArray(new ByteArrayInputStream(data)));
        File f = tmp.newFile();
        IOUtility.byteArrayToFile(f, data);
        assertArrayEquals(data, IOUtility.fileToByteArray(f));
    }

    @Test
    public void writerToNoFileDiscards() throws Exception {
        // openWriter(null) is expected to give a writer that accepts text but creates no file, so
        // the folder stays empty.
        try (Writer w = IOUtility.openWriter(null)) {
            w.write("nothing is kept");
        }
        assertEquals(0, tmp.getRoot().list().length);
    }
}
