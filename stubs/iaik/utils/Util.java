// Stand-in for IAIK's iaik.utils.Util, written from its caller
// (impl/entrust61/Entrust61EncryptedStringBuffer): only the name of an ASCII character encoding.
package iaik.utils;

import java.nio.charset.StandardCharsets;

public class Util {
    public static String getASCIIEncoding() {
        return StandardCharsets.US_ASCII.name();
    }
}
