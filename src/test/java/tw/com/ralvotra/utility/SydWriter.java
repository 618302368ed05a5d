package tw.com.ralvotra.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a .syd file in the layout that RenberioHeader and SyItemInputStream read
 * (148-byte file header, then one "ROOT" node and its items in pre-order; little-endian ints,
 * 128-byte UTF-16LE tags; leaf payloads XOR 0x5A when encodeMode is 1).
 * Self-contained (JDK only), so it also runs as
 * {@code java SydWriter.java <treeDir> <out.syd> <encodeMode>}: every sub-directory becomes a node,
 * every file a leaf (.png/.jpg/.jpeg raw as type 8, anything else UTF-8 text stored as UTF-16LE, type 4),
 * children in sorted name order.
 */
public class SydWriter {

    public static final int TYPE_NODE = 0;
    public static final int TYPE_WCHAR = 4;
    public static final int TYPE_JPG = 8;

    /** One item; fields are public so that tests can spoil a header on purpose. */
    public static class Item {
        public String tag;
        public int type;
        public int hdSize = 148;
        public byte[] data;
        public final List<Item> children = new ArrayList<>();
    }

    public static Item node(String tag, Item... children) {
        Item it = new Item();
        it.tag = tag;
        it.type = TYPE_NODE;
        it.children.addAll(Arrays.asList(children));
        return it;
    }

    public static Item text(String tag, String text) {
        return bytes(tag, TYPE_WCHAR, text.getBytes(StandardCharsets.UTF_16LE));
    }

    public static Item bytes(String tag, int type, byte[] data) {
        Item it = new Item();
        it.tag = tag;
        it.type = type;
        it.data = data;
        return it;
    }

    /** A node tagged with the directory's name holding its entries (see the class comment). */
    public static Item fromDir(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a directory: " + dir);
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        Item n = node(dir.getName());
        for (File f : files) {
            String name = f.getName();
            String lower = name.toLowerCase();
            if (f.isDirectory()) {
                n.children.add(fromDir(f));
            } else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                n.children.add(bytes(name, TYPE_JPG, Files.readAllBytes(f.toPath())));
            } else {
                n.children.add(text(name, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            }
        }
        return n;
    }

    /** The whole file: header, then a "ROOT" node holding topLevel. */
    public static byte[] toBytes(int encodeMode, Item... topLevel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTag(out, "RENBERIO");
        writeInt(out, 148);
        writeInt(out, 1);
        writeInt(out, encodeMode);
        writeInt(out, 148);
        writeInt(out, 0);
        writeItem(out, node("ROOT", topLevel), encodeMode);
        return out.toByteArray();
    }

    public static void write(File file, int encodeMode, Item... topLevel) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(toBytes(encodeMode, topLevel));
        }
    }

    private static void writeItem(OutputStream out, Item it, int encodeMode) throws IOException {
        boolean isNode = it.type == TYPE_NODE;
        writeTag(out, it.tag);
        writeInt(out, it.hdSize);
        writeInt(out, it.type);
        writeInt(out, isNode ? it.children.size() : 0);
        writeInt(out, 0);
        writeInt(out, isNode ? 0 : it.data.length);
        if (isNode) {
            for (Item c : it.children) {
                writeItem(out, c, encodeMode);
            }
        } else {
            byte[] b = it.data.clone();
            if (encodeMode == 1) {
                for (int i = 0; i < b.length; i++) {
                    b[i] ^= 0x5A;
                }
            }
            out.write(b);
        }
    }

    private static void writeTag(OutputStream out, String tag) throws IOException {
        byte[] t = tag.getBytes(StandardCharsets.UTF_16LE);
        if (t.length > 126) {
            throw new IOException("tag longer than 63 chars: " + tag);
        }
        out.write(Arrays.copyOf(t, 128));
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java SydWriter.java <treeDir> <out.syd> <encodeMode>");
            System.exit(2);
        }
        Item root = fromDir(new File(args[0]));
        write(new File(args[1]), Integer.parseInt(args[2]), root.children.toArray(new Item[0]));
    }
}
