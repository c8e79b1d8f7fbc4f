package jp.ac.ixteria.db.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 入出力のユーティリティクラスです。主にI/Oクラスの組み合わせを提供します。またテキストのファイル・InputStream間の変換、UTF-8文字エンコードを提供します。
 */

public class IOUtility {
    /** UTF-8文字エンコード定数 */
    public static final Charset CS_UTF8 = Charset.forName("UTF-8");
    /** ISO8859-1文字エンコード定数 */
    public static final Charset CS_ISO8859_1 = Charset.forName("ISO-8859-1");
    /** MS932文字エンコード定数 */
    public static final Charset CS_MS932 = Charset.forName("MS932");
    /** 目安となる一括入出力のためのバッファサイズ定数 */
    public static final int BUFSIZ = 8192;
    /** UCS-2/UTF-8変換時の比。確保バッファの目安となる */
    private static final int UCS2toUTF8_RATIO = 3;

    /**
     * ダミーのOutputStreamです。
     */
    private static class NullOutputStream extends OutputStream {
        /**
         * Every write is discarded, so callers can run the same output code with no destination.
         */
        public void write(int b) throws IOException { }
        public void write(byte[] b) throws IOException { }
        public void write(byte[] b, int off, int len) throws IOException { }
        public void flush() throws IOException { }
        public void close() throws IOException { }
    }
    /**
     * ファイルに書き出すWriterを作成します。
     * @param file 書き出すファイルを指定します。
     * @param enc エンコードを指定します。
     * @return Writerのインスタンスを返します。
     * @throws FileNotFoundException ファイルオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     * @throws UnsupportedEncodingException エンコードの設定に失敗した場合に発行されます。
     */
    public static Writer openWriter(File file, String enc) throws FileNotFoundException, SecurityException, UnsupportedEncodingException {
        // A null file gives a writer that accepts and drops all output instead of failing.
        OutputStream os = (file != null) ? (new FileOutputStream(file)) : (new NullOutputStream());
        // Output is buffered twice, in the encoder and in BufferedOutputStream, so nothing reaches
        // the file until the writer is flushed or closed.
        return new OutputStreamWriter(new BufferedOutputStream(os), enc);
    }

    /**
     * ファイルに書き出すWriterを作成します。
     * @param file 書き出すファイルを指定します。
     * @param cset 文字セットを指定します。
     * @return Writerのインスタンスを返します。
     * @throws FileNotFoundException ファイルオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static Writer openWriter(File file, Charset cset) throws FileNotFoundException, SecurityException {
        OutputStream os = (file != null) ? (new FileOutputStream(file)) : (new NullOutputStream());
        return new OutputStreamWriter(new BufferedOutputStream(os), cset);
    }

    /**
     * ファイルに書き出すWriterを作成します。
     * @param file 書き出すファイルを指定します。
     * @return Writerのインスタンスを返します。
     * @throws FileNotFoundException ファイルオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static Writer openWriter(File file) throws FileNotFoundException, SecurityException {
        // The charset defaults to UTF-8. The same holds for the other single-argument overloads.
        return openWriter(file, CS_UTF8);
    }

    /**
     * ファイルに書き出すPrintWriterを作成します。
     * @param file 書き出すファイルを指定します。
     * @param enc エンコードを指定します。
     * @return PrintWriterのインスタンスを返します。
     * @throws FileNotFoundException ファイルオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     * @throws UnsupportedEncodingException エンコードの設定に失敗した場合に発行されます。
     */
    public static PrintWriter openPrintWriter(File file, String enc) throws FileNotFoundException, SecurityException, UnsupportedEncodingException {
        // PrintWriter does not throw on write errors. Callers must use checkError to detect a
        // failed write.
        return new PrintWriter(openWriter(file, enc));
    }

    /**
     * ファイルに書き出すPrintWriterを作成します。
     * @param file 書き出すファイルを指定します。
     * @param cset 文字セットを指定します。
     * @return PrintWriterのインスタンスを返します。
     * @throws FileNotFoundException ファイルオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static PrintWriter openPrintWriter(File file, Charset cset) throws FileNotFoundException, SecurityException {
        return new PrintWriter(openWriter(file, cset));
    }

    /**
     * ファイルに書き出すPrintWriterを作成します。
     * @param file 書き出すファイルを指定します。
     * @return PrintWriterのインスタンスを返します。
     * @throws FileNotFoundException ファイルオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static PrintWriter openPrintWriter(File file) throws FileNotFoundException, SecurityException {
        return openPrintWriter(file, CS_UTF8);
    }

    /**
     * バイト列から読み込むReaderを作成します。
     * @param ba 入力元のバイト列が渡されます。
     * @param enc エンコードを指定します。
     * @return Readerのインスタンスを返します。
     * @throws UnsupportedEncodingException エンコードの設定に失敗した場合に発行されます。
     */
    public static Reader openReader(byte[] ba, String enc) throws UnsupportedEncodingException {
        return new InputStreamReader(new ByteArrayInputStream(ba), enc);
    }

    /**
     * バイト列から読み込むReaderを作成します。
     * @param ba 入力元のバイト列が渡されます。
     * @param cset 文字セットを指定します。
     * @return Readerのインスタンスを返します。
     */
    public static Reader openReader(byte[] ba, Charset cset) {
        return new InputStreamReader(new ByteArrayInputStream(ba), cset);
    }

    /**
     * バイト列から読み込むReaderを作成します。
     * @param ba 入力元のバイト列が渡されます。
     * @return Readerのインスタンスを返します。
     */
    public static Reader openReader(byte[] ba) {
        return openReader(ba, CS_UTF8);
    }

    /**
     * ファイルから読み込むReaderを作成します。
     * @param file 入力元のファイルが渡されます。
     * @param enc エンコードを指定します。
     * @return Readerのインスタンスを返します。
     * @throws FileNotFoundException ファイルがオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     * @throws UnsupportedEncodingException エンコードの設定に失敗した場合に発行されます。
     */
    public static Reader openReader(File file, String enc) throws FileNotFoundException, SecurityException, UnsupportedEncodingException {
        return new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), enc);
    }

    /**
     * ファイルから読み込むReaderを作成します。
     * @param file 入力元のファイルが渡されます。
     * @param cset 文字セットを指定します。
     * @return Readerのインスタンスを返します。
     * @throws FileNotFoundException ファイルがオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static Reader openReader(File file, Charset cset) throws FileNotFoundException, SecurityException {
        return new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), cset);
    }

    /**
     * ファイルから読み込むReaderを作成します。
     * @param file 入力元のファイルが渡されます。
     * @return Readerのインスタンスを返します。
     * @throws FileNotFoundException ファイルがオープンに失敗した場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static Reader openReader(File file) throws FileNotFoundException, SecurityException {
        return openReader(file, CS_UTF8);
    }

    /**
     * URLから読み込むReaderを作成します。
     * @param url 入力元のURLが渡されます。
     * @param enc エンコードを指定します。
     * @return Readerのインスタンスを返します。
     * @throws IOException 入出力エラーでURLがオープンできない場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     * @throws UnsupportedEncodingException エンコードの設定に失敗した場合に発行されます。
     */
    public static Reader openReader(URL url, String enc) throws IOException, SecurityException, UnsupportedEncodingException {
        return new InputStreamReader(new BufferedInputStream(url.openStream()), enc);
    }

    /**
     * URLから読み込むReaderを作成します。
     * @param url 入力元のURLが渡されます。
     * @param cset 文字セットを指定します。
     * @return Readerのインスタンスを返します。
     * @throws IOException 入出力エラーでURLがオープンできない場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static Reader openReader(URL url, Charset cset) throws IOException, SecurityException {
        return new InputStreamReader(new BufferedInputStream(url.openStream()), cset);
    }

    /**
     * URLから読み込むReaderを作成します。
     * @param url 入力元のURLが渡されます。
     * @return Readerのインスタンスを返します。
     * @throws IOException 入出力エラーでURLがオープンできない場合に発行されます。
     * @throws SecurityException ファイルオープンするためのセキュリティ例外が発行された場合に発行されます。
     */
    public static Reader openReader(URL url) throws IOException, SecurityException {
        return openReader(url, CS_UTF8);
    }

    /**
     * ファイルの全文を一気に読み、バッファに格納します。
     * @param file 入力するファイルを指定します。
     * @return ファイルの内容を格納したバッファを返します。
     * @throws IOException 読み込みに失敗した場合に発行されます。
     */
    public static StringBuffer fileToBuffer(File file) throws IOException {
        Reader reader = openReader(file);
        // The byte length is only a capacity hint, because in UTF-8 the number of chars never
        // exceeds the number of bytes. A missing file reports length 0, and the open above has
        // already thrown for it.
        StringWriter sw = new StringWriter((int)file.length());
        char[] buf = new char[BUFSIZ];
        int len;
        while (0 <= (len = reader.read(buf, 0, buf.length))) sw.write(buf, 0, len);
        reader.close();
        sw.close();
        StringBuffer sb = sw.getBuffer();
        sb.trimToSize();    // 内部バッファが膨大となるのでこの時点で小さくする
        return sb;
    }

    /**
     * バッファの内容を一気にファイルに書き出します。
     * @param file 出力するファイルを指定します。
     * @param cseq 出力データを指定します。
     * @throws IOException 書き込みに失敗した場合に発行されます。
     */
    public static void bufferToFile(File file, CharSequence cseq) throws IOException {
        // Closing the writer through try-with-resources flushes both buffer layers. Without the
        // close, the file could stay empty or be cut short.
        try (Writer writer = openWriter(file)) {
            writer.append(cseq);
        }
    }

    /**
     * バッファの内容を一気にファイルに書き出します。
     * @param file 出力するファイルを指定します。
     * @param cset 文字セットを指定します。
     * @param cseq 出力データを指定します。
     * @throws IOException 書き込みに失敗した場合に発行されます。
     */
    public static void bufferToFile(File file, Charset cset, CharSequence cseq) throws IOException {
        try (Writer writer = openWriter(file, cset)) {
            writer.append(cseq);
        }
    }

    /**
     * ファイルの全内容を一気に読み、バイト列にして返します。
     *
     * @param file 入力するファイルを指定します。
     * @return ファイルの内容を格納したバイト列を返します。
     * @throws IOException 読み込みに失敗した場合、またはファイルの長さがlong形の2^31以上の場合に発行されます。
     */
    public static byte[] fileToByteArray(File file) throws IOException {
        // File.length is read before opening. If the file grows or shrinks before the read, the
        // length check below throws.
        long length = file.length();
        if (length > Integer.MAX_VALUE)
            throw new IOException("fileToByteArray: file is too big to read.");
        byte[] ba = new byte[(int)length];
        if (ba == null || ba.length != length)
            throw new IOException("fileToByteArray: can't allocate byte[length=" + length + "].");
        int len = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            // A single read call is made. A short read is treated as an error rather than being
            // retried. An empty file gives a zero-length array: the read returns 0 and the check
            // passes.
            len = in.read(ba);
        }
        if (len != length)
            throw new IOException("fileToByteArray: could not read whole of file.");
        return ba;
    }

    /**
     * inputStreamToByteArrayで使用するクラスです。バイナリ列を切れ切れに読み込むための作業バッファとして使用します。
     */
    private static class BArray {
        /**
         * The read buffer is reused on every pass, so each chunk keeps its own copy of exactly len
         * bytes.
         */
        byte[] ba;
        int len;
        BArray(byte[] b, int l) {
            len = l;
            ba = Arrays.copyOf(b, l);
        }
    }

    /**
     * 入力ストリームから全内容を読み、byte配列にして返します。
     *
     * @param in 入力ストリームを指定します。
     * @return ファイルの内容を格納したバイト列を返します。
     * @throws IOException 読み込みに失敗した場合、またはデータの長さがlong形の2^31以上の場合に発行されます。
     */
    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        long length = 0;
        ArrayList<BArray> list = new ArrayList<>();
        byte[] buf = new byte[BUFSIZ];
        // With a non-empty buffer, read returns at least one byte or -1, so the loop ends only at
        // end of stream. For example, 20000 bytes might arrive as chunks of 8192, 8192 and 3616.
        for (int len; 0 <= (len = in.read(buf, 0, buf.length)); ) {
            list.add(new BArray(buf, len));
            length += len;
        }
        // Summing into a long avoids int overflow. This size check runs only after all chunks are
        // already held in memory.
        if (length > Integer.MAX_VALUE)
            throw new IOException("inputStreamToByteArray: file is too big to read.");
        byte[] ba = new byte[(int)length];
        if (ba == null || ba.length != length)
            throw new IOException("inputStreamToByteArray: can't allocate byte[length=" + length + "].");
        int dstp = 0;
        // Chunks are copied in arrival order, so dstp ends equal to length.
        for (BArray b : list) {
            System.arraycopy(b.ba, 0, ba, dstp, b.len);
            dstp += b.len;
        }
        return ba;
    }

    /**
     * バイナリ列の内容を一気にファイルに書き出します。
     * @param file 出力するファイルを指定します。
     * @param ba 出力データを指定します。
     * @throws IOException 書き込みに失敗した場合に発行されます。
     */
    public static void byteArrayToFile(File file, byte[] ba) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ba);
        }
    }

    /**
     * バイナリ列をUTF-8文字バッファに変換します。
     * @param ba 入力バイナリを指定します。
     * @return バッファを返します。
     */
    public static StringBuffer byteArrayToBuffer(byte[] ba) {
        // Bytes that are not valid UTF-8 become U+FFFD replacement characters instead of raising
        // an exception.
        return new StringBuffer(new String(ba, CS_UTF8));
    }

    /**
     * 文字バッファをバイナリ列に変換します。
     * @param cseq 入力文字列を指定します。
     * @return バイナリ列を返します。
     */
    public static byte[] bufferToByteArray(CharSequence cseq) {
        // Unpaired surrogates in the input are encoded as '?' by String.getBytes, so the bytes may
        // not decode back to the same text.
        return cseq.toString().getBytes(CS_UTF8);
    }
}
