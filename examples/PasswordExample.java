import com.tibco.security.Crypto;
import com.tibco.security.Hasher;

/**
 * Takes a password from the command line, renames it and undoes it with Crypto,
 * then hashes it with Hasher and compares the right and a wrong password to the hash.
 */
public class PasswordExample {
    public static void main(String[] args) throws Exception {
        // With no argument the example runs on a fixed default password; the same char array then
        // feeds both the Crypto and the Hasher steps.
        char[] password = (args.length > 0 ? args[0] : "changeit").toCharArray();

        // A new key each run, and undo needs that same key, so a renamed value from one run cannot
        // be undone in another.
        byte[] key = Crypto.generateKey(Crypto.AES_128_CBC_ALGORITHM);
        String renamed = Crypto.rename(password, Crypto.AES_128_CBC_ALGORITHM, key);
        System.out.println("renamed: " + renamed);
        System.out.println("undone:  " + new String(Crypto.undo(renamed, Crypto.AES_128_CBC_ALGORITHM, key)));

        String hash = Hasher.getHashDigest(password);
        System.out.println("hash:    " + hash);
        System.out.println("right password matches: " + Hasher.compareHash(new String(password), hash));
        System.out.println("wrong password matches: " + Hasher.compareHash("wrong", hash));
    }
}
