// Stand-in for IAIK's iaik.pkcs.PKCSParsingException: input that is no valid PKCS structure.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
    private static final long serialVersionUID = 1L;

    public PKCSParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
