package tw.com.ralvotra.utility;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Random-access reader of a .syd file: ints are little-endian, strings UTF-16LE. It wraps a
 * RandomAccessFile rather than extending it, whose readInt is final and big-endian.
 */
public class SyInputStream {

    private final RandomAccessFile mFile;
    private final String mPath;

    public SyInputStream(String path) throws FileNotFoundException {
        mFile = new RandomAccessFile(path, "r");
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public int readInt() throws IOException {
        byte[] b = new byte[4];
        mFile.readFully(b);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** Reads nBytes bytes as UTF-16LE; the text ends at the first NUL. */
    public String readFixedString(int nBytes) throws IOException {
        byte[] b = new byte[nBytes];
        mFile.readFully(b);
        int len = 0;
        while (len + 1 < nBytes && (b[len] != 0 || b[len + 1] != 0)) {
            len += 2;
        }
        return new String(b, 0, len, StandardCharsets.UTF_16LE);
    }

    public long getFilePointer() throws IOException {
        return mFile.getFilePointer();
    }

    public void seek(long pos) throws IOException {
        mFile.seek(pos);
    }

    /** Skips exactly n bytes; throws EOFException when the file ends first. */
    public int skipBytes(int n) throws IOException {
        long pos = mFile.getFilePointer() + n;
        if (pos > mFile.length()) {
            throw new EOFException();
        }
        mFile.seek(pos);
        return n;
    }

    /** Fills b completely; throws EOFException when the file ends first. */
    public int read(byte[] b) throws IOException {
        mFile.readFully(b);
        return b.length;
    }

    public void close() throws IOException {
        mFile.close();
    }
}
