package tw.com.ralvotra.utility;

import java.io.IOException;

/**
 * The file header of a .syd file, 148 bytes, ints signed 32-bit little-endian:
 * <pre>
 *   off 0   128  signature "RENBERIO", UTF-16LE, NUL padded
 *   off 128   4  header size = 148
 *   off 132   4  version = 1
 *   off 136   4  encode mode of every leaf payload (0 plain, 1 XOR 0x5A, see SyDecrypt)
 *   off 140   4  data position: file offset of the item tree (148 when it follows directly)
 *   off 144   4  reserved = 0
 * </pre>
 * The item tree at the data position is one root node item ("ROOT") followed by its items in
 * pre-order, as read by SyItemInputStream.readSyItem and SyWordBook.load.
 */
public class RenberioHeader {

    static final String SIGNATURE = "RENBERIO";
    static final int HEADER_SIZE = 148;

    public int mEncodeMode;
    public long mDataPosition;

    /** Reads the header at offset; a short file or a wrong field throws RenberioException. */
    public void load(SyInputStream in, long offset) throws RenberioException {
        try {
            in.seek(offset);
            String signature = in.readFixedString(SyItem.SY_TAG_LEN * 2);
            int hdSize = in.readInt();
            in.readInt();   // version
            mEncodeMode = in.readInt();
            mDataPosition = in.readInt();
            in.readInt();   // reserved
            if (!SIGNATURE.equals(signature) || hdSize != HEADER_SIZE) {
                throw new RenberioException("not a syd header");
            }
            if (mDataPosition < offset + HEADER_SIZE || (mEncodeMode != 0 && mEncodeMode != SyDecrypt.MODE_XOR)) {
                throw new RenberioException("bad data position or encode mode");
            }
        } catch (IOException e) {
            throw new RenberioException(e.toString());
        }
    }
}
