// Stand-in for IAIK's iaik.pkcs.PKCSException: a failure reading or writing a PKCS structure.
package iaik.pkcs;

public class PKCSException extends Exception {
    private static final long serialVersionUID = 1L;

    public PKCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
