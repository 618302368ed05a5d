/*
 * Holds one tagged record of a binary file: its tag text, header size, flag, item number, value,
 * payload size, file position and optional leaf payload, all filled in by
 * SyItemInputStream.readSyItem or by the constructors. The low four bits of mFlag pick the payload
 * type, and the static predicates test that type. isValidate checks a freshly read header before
 * its payload is loaded or skipped. toString, toDrawable and toBitmap then turn the payload into
 * text or an image, depending on that type.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.UnsupportedEncodingException;

public class SyItem {

    /**
     * Only isValidate uses this, and only for node items; leaf items may have any non-negative
     * mItem.
     */
    static final int MAX_CHILD_ITEM      = 10000;
    static final int SY_HD_SIZE          = 0x0094;  // 148 bytes
    static final int SY_TAG_LEN          = 64;

    /**
     * The type codes below live in the low four bits of mFlag; the type tests ignore every higher
     * bit.
     */
    static final int TAG_FLAG_TYPE_MASK  = 0x000f;
    static final int TAG_FLAG_TYPE_NODE   = 0x0000;
    static final int TAG_FLAG_TYPE_TXT   = 0x0001;
    static final int TAG_FLAG_TYPE_WORD   = 0x0002;
    static final int TAG_FLAG_TYPE_LONG   = 0x0003;
    static final int TAG_FLAG_TYPE_WCHAR  = 0x0004;
    static final int TAG_FLAG_TYPE_DIB    = 0x0005;
    static final int TAG_FLAG_TYPE_BYTE   = 0x0006;
    static final int TAG_FLAG_TYPE_STRUCT = 0x0007;
    static final int TAG_FLAG_TYPE_JPG   = 0x0008;
    static final int TAG_FLAG_TYPE_TABLE  = 0x0009;
    static final public int TAG_FLAG_TYPE_BMP   = 0x000a;


    public String mID;   //ID(0x_xxxx)
    public int mSize;    //size(0x_xxxx)
    public int mItem;    //id(0x_xxxx)
    public int mValue;    //value(0x_xxxx)
    public int mFlag;
    public int mHdSize;
    public transient int mItemCount;
    public byte[] mLeafData; //leafData(0x_xxxx)
    //record the address of leafNode
    public long mPosition;

    public SyItem() {
        super();
    }

    /**
     * Keeps the low four bits only, so a flag of 0x0408 gives 0x8, the JPG type.
     */
    public static int getSyType(SyItem item) {
        return item.mFlag & TAG_FLAG_TYPE_MASK;
    }

    public static boolean isBmp(SyItem item) {
        return getSyType(item) == TAG_FLAG_TYPE_BMP;
    }

    public static boolean isDIB(SyItem item) {
        return getSyType(item) == TAG_FLAG_TYPE_DIB;
    }

    public static boolean isByte(SyItem item) {
        return getSyType(item) == TAG_FLAG_TYPE_BYTE;
    }

    public static boolean isJpg(SyItem item) {
        return getSyType(item) == TAG_FLAG_TYPE_JPG;
    }

    public static boolean isNode(SyItem item) {
        return getSyType(item) == TAG_FLAG_TYPE_NODE;
    }

    public static boolean isTxt(SyItem item) {
        return getSyType(item) == TAG_FLAG_TYPE_TXT;
    }

    public static boolean isWchar(SyItem item) {
        return getSyType(item) == TAG_FLAG_TYPE_WCHAR;
    }

    /**
     * Masks the argument too, so callers can pass option bits with the type: readSyItem passes an
     * nFlag such as 0x408, and only its 0x8 is compared.
     */
    public static boolean isType(SyItem item, int flag) {
        return getSyType(item) == (flag & TAG_FLAG_TYPE_MASK);
    }

    /**
     * Rejects a header whose size field differs from SY_HD_SIZE, a negative item number or payload
     * size, or a node claiming more than MAX_CHILD_ITEM children.
     */
    public static boolean isValidate(SyItem item) {
        if (item.mHdSize != SY_HD_SIZE) {
            return false;
        }
        if (item.mItem < 0 || (isNode(item) && item.mItem > MAX_CHILD_ITEM)) {
            return false;
        }
        if (item.mSize < 0)
            return false;

        return true;
    }

    /**
     * Copies only the type flag and item number from the template; mID, mSize, mValue and
     * mPosition keep their defaults.
     */
    public SyItem(byte[] data, SyItem syItem) {
        mLeafData = data;
        mFlag = syItem.mFlag;
        mItem = syItem.mItem;
    }

    /**
     * Defaults to the text type, so toString decodes these bytes as Big5.
     */
    public SyItem(byte[] data) {
        mLeafData = data;
        mFlag = TAG_FLAG_TYPE_TXT;
    }

    public SyItem(byte[] data, int type) {
        mLeafData = data;
        mFlag = type;
    }

    /**
     * Sets no flag, so the item has type 0 and counts as a node.
     */
    public SyItem(int index) {
        mItem = index;
    }

    @Override
    public final String toString() {
        // Wide-char items decode as UTF-16LE and text items as Big5, while every other type
        // returns the tag mID; if the charset is unsupported the result is null.
        String charSet = null;
        String s = null;

        if (isWchar(this)) {
            charSet = "UTF-16LE";
        } else if (isTxt(this)) {
            charSet = "Big5";
        } else {
            return mID;
        }

        try {
            s = new String(mLeafData, charSet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return s;
    }

    /**
     * Accepts only non-empty JPG or BMP payloads, so DIB items also throw. BitmapFactory returns
     * null for bytes it cannot decode, and that null is wrapped as it is.
     */
    public final BitmapDrawable toDrawable() throws RenberioException {
        if (mLeafData.length > 0 && (isJpg(this) || isBmp(this))) {
            Bitmap bmp = BitmapFactory.decodeByteArray(mLeafData, 0, mLeafData.length);
            return new BitmapDrawable(bmp);
        } else
            throw new RenberioException();
    }

    /**
     * Makes the same checks as toDrawable and returns null when BitmapFactory cannot decode the
     * bytes.
     */
    public final Bitmap toBitmap() throws RenberioException {
        if (mLeafData.length > 0 && (isJpg(this) || isBmp(this))) {
            return BitmapFactory.decodeByteArray(mLeafData, 0, mLeafData.length);
        } else
            throw new RenberioException();
    }
}
