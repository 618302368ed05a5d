package tw.com.ralvotra.utility;

/**
 * A .syd file or item that cannot be read as such.
 */
public class RenberioException extends Exception {

    public RenberioException() {
        super();
    }

    public RenberioException(String message) {
        super(message);
    }
}
