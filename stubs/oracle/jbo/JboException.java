// Stand-in for the host framework's exception: a plain RuntimeException.
package oracle.jbo;

/**
 * The unchecked exception the framework and the library fail with.
 */
public class JboException extends RuntimeException {
    public JboException(String message) {
        super(message);
    }

    public JboException(Throwable cause) {
        super(cause);
    }
}
