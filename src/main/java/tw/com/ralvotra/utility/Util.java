package tw.com.ralvotra.utility;

/**
 * String helpers.
 */
public class Util {

    /** Replaces every from with to in sb, in place; the search resumes after the inserted text. */
    public static void replaceAll(StringBuilder sb, String from, String to) {
        int pos = sb.indexOf(from);
        while (pos >= 0) {
            sb.replace(pos, pos + from.length(), to);
            pos = sb.indexOf(from, pos + to.length());
        }
    }
}
