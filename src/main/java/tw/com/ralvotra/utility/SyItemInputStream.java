package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SyItemInputStream extends SyInputStream {

    public SyItemInputStream(String path) throws FileNotFoundException {
        super(path);
    }

    //read one item header and, depending on nFlag, its leaf data
    boolean readSyItem(SyItem pSyItem, int nFlag) throws IOException {

        try {
            pSyItem.mID = readFixedString(SyItem.SY_TAG_LEN * 2);
            if (pSyItem.mID == null || pSyItem.mID.length() == 0) {
                return false;
            }
            pSyItem.mHdSize = readInt();
            pSyItem.mFlag = readInt();
            pSyItem.mItem = readInt();
            pSyItem.mValue = readInt();
            pSyItem.mSize = readInt();
            pSyItem.mPosition = getFilePointer();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (!SyItem.isValidate(pSyItem)) {
            return false;
        }

        if (!SyItem.isNode(pSyItem)) {

            // 0x200: never load leaf data; 0x100: always load;
            // 0x400 / 0x800: load when the type does / does not match nFlag
            if ((nFlag & 0x200) != 0) {
                skipBytes(pSyItem.mSize);

            } else if ((nFlag & 0x100) != 0 ||
                    ((nFlag & 0x400) != 0 && SyItem.isType(pSyItem, nFlag)) ||
                    ((nFlag & 0x800) != 0 && !SyItem.isType(pSyItem, nFlag))) {

                pSyItem.mLeafData = new byte[pSyItem.mSize];
                read(pSyItem.mLeafData);
            } else {
                skipBytes(pSyItem.mSize);
            }
        }

        return true;
    }

    //reverse the byte order of an int
    public static final int swabInt(int v) {
        return (v >>> 24) | (v << 24)
                | ((v << 8) & 0x00FF0000)
                | ((v >> 8) & 0x0000FF00);
    }

}
