/*
 * Builds an Apache HttpClient whose connection manager routes "http" through a plain-socket
 * wrapper that logs a warning and "https" through an SSL socket factory that trusts only
 * certificates read from KEY_PATH and checks host names strictly. Both socket factories are inner
 * classes that write the outer mSecure flag whenever they create or connect a socket, so isSecure
 * reports the kind of the most recent socket. The trust store is loaded by loadRootCAs, and
 * strictSSLSocketFactory wraps it into the https factory.
 */
package com.velnenor.mx.android.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * SecureHttpClient class should be used rather than the default DefaultHttpClient
 */
public class SecureHttpClient extends DefaultHttpClient {

    private static final boolean DEBUG = false;

    // Root CA key store location
    private final String KEY_PATH = "/etc/security/cacerts/";

    /**
     * Shared by both inner socket factories and this client, it describes only the last socket
     * made or connected, not any given request.
     */
    private boolean mSecure = false;

    /**
     * DefaultHttpClient calls this when it first needs a connection manager. The ports are the
     * defaults used when a URI gives none, and SingleClientConnManager holds one connection at a
     * time.
     */
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", new SecureSocketFactory(), 80));
        // Any failure to build the https factory surfaces here as an AssertionError thrown from
        // strictSSLSocketFactory.
        registry.register(new Scheme("https", strictSSLSocketFactory(), 443));
        return new SingleClientConnManager(getParams(), registry);

    }

    /**
     * mSecure starts false. The socket factories of this client set it when they create or connect
     * a socket: true for an SSL socket, false for a plain one.
     */
    public boolean isSecure() {
        return mSecure;
    }

    /**
     * Every call is passed to PlainSocketFactory. Only connectSocket adds behaviour, by logging a
     * warning and clearing mSecure.
     */
    private class SecureSocketFactory implements SocketFactory {

        private final SocketFactory mRealSockets = PlainSocketFactory
                .getSocketFactory();

        @Override
        public Socket connectSocket(Socket sock, String host, int port,
                InetAddress localAddress, int localPort, HttpParams params)
                throws IOException, UnknownHostException,
                ConnectTimeoutException {
            // Each plain connection is logged at warn level with its host and port, whatever the
            // DEBUG setting.
            Log.w("SecureHttpClient", "WARNING! Non-HTTPS request. Destination = " + host
                    + ":" + port);
            // Non-HTTPS request
            mSecure = false;
            return mRealSockets.connectSocket(sock, host, port, localAddress,
                    localPort, params);
        }

        @Override
        public Socket createSocket() throws IOException {
            return mRealSockets.createSocket();
        }

        @Override
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            return mRealSockets.isSecure(sock);
        }
    }

    /**
     * Each override sets mSecure before delegating, so a plain socket layered into SSL through
     * createSocket(socket, host, port, autoClose) also marks the client as secure.
     */
    private class SecureSSLSocketFactory extends SSLSocketFactory {
        public SecureSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            // Overridden for secure operations
            mSecure = true;
            return super.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException, UnknownHostException {
            // Overridden for secure operations
            mSecure = true;
            return super.createSocket();
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port,
                InetAddress localAddress, int localPort, HttpParams params)
                throws IOException, UnknownHostException,
                ConnectTimeoutException {
            // Overridden for secure operations
            mSecure = true;
            return super.connectSocket(sock, host, port, localAddress,
                    localPort, params);
        }

    }

    /**
     * Starts from an empty key store of the platform default type and adds each regular file under
     * KEY_PATH as an X.509 certificate, using the file name as its alias. It returns null if the
     * empty store cannot be created.
     */
    private KeyStore loadRootCAs() {
        KeyStore ret = null;
        try {
            ret = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initialises an empty store, which must happen before
            // setCertificateEntry can be called.
            ret.load(null, null);
        } catch (KeyStoreException e1) {
            e1.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            CertificateFactory cf = CertificateFactory
                    .getInstance("X.509");
            InputStream caInput = null;
            File path = new File(KEY_PATH);
            File[] files = path.listFiles();
            // Directories and other non-regular entries are passed over by the isFile check.
            for (File f : files) {
                if (f.isFile()) {
                    try {
                        caInput = new BufferedInputStream(new FileInputStream(f));
                        Certificate ca = cf.generateCertificate(caInput);
                        // File names are unique within one directory, so no alias overwrites an
                        // earlier entry.
                        ret.setCertificateEntry(f.getName(), ca);
                    } catch (KeyStoreException e) {
                        // Skip certificates that cannot be stored
                    } catch (FileNotFoundException e) {
                        // Skip files that cannot be opened
                    } finally {
                        if (caInput != null) {
                            try {
                                caInput.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        } catch (CertificateException e) {
            // One file that does not parse as a certificate ends the whole loop, and the
            // certificates already added are dropped with the store.
            ret = null;
        }
        return ret;
    }

    /**
     * The loaded store becomes the set of trust anchors for server certificates, and the strict
     * verifier rejects hosts that do not match the certificate's names. Any checked exception from
     * building the factory is wrapped in an AssertionError.
     */
    private SSLSocketFactory strictSSLSocketFactory() {
        try {
            KeyStore trusted = loadRootCAs();
            SSLSocketFactory sf = new SecureSSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return sf;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps the outcome of the strict verifier. On a mismatch it logs each common name and subject
     * alternative name next to the host, when DEBUG is on, before the rejection propagates.
     */
    class InspectfulVerifier extends AbstractVerifier {

        private final X509HostnameVerifier mDelegate = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

        public InspectfulVerifier() {
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts)
                throws SSLException {
            try {
                mDelegate.verify(host, cns, subjectAlts);
            } catch (SSLException e) {
                for (String cn : cns) {
                    if (DEBUG) {
                        Log.w("SecureHttpClient",
                                "Common name was " + cn
                                + " and host name was " + host);
                    }
                }
                for (String subject : subjectAlts) {
                    if (DEBUG) {
                        Log.w("SecureHttpClient", "SAN was " + subject
                                + " and host name was " + host);
                    }
                }
                // The original exception is rethrown, so a mismatch is still refused after the
                // logging.
                throw e;
            }
        }
    }
}
