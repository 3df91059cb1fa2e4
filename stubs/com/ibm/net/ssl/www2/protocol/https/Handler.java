/*
 * Stand-in for the IBM SDK's https URL handler (com.ibm.net.ssl.www2.protocol.https.Handler), which
 * ssl/factory/JsseSocketFactory gives to the URLs it opens and whose connections it casts to
 * javax.net.ssl.HttpsURLConnection. The connection is the JDK's own https connection for the URL.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new URL(u.toExternalForm()).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return new URL(u.toExternalForm()).openConnection(p);
    }
}
