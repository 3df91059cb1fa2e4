package com.tibco.crypto.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * The version of the security library, "major.minor.patch", as the build wrote it
 * into version.properties beside this class.
 */
public final class cryptoVersion
{
    private static final String VERSION;

    static
    {
        Properties props = new Properties();
        try (InputStream in = cryptoVersion.class.getResourceAsStream("version.properties"))
        {
            props.load(in);
        }
        catch (Exception ex)
        {
            // A missing or unreadable version.properties fails class initialization, so getVersion
            // then errors instead of returning anything.
            throw new ExceptionInInitializerError(ex);
        }
        // Null if the file has no version key.
        VERSION = props.getProperty("version");
    }

    /**
     * @return the version of the library
     */
    public static String getVersion()
    {
        return VERSION;
    }
}
