/*
 * Carries the certificate chain that an SSL connection refused along with the message, so a caller
 * can inspect what the server sent. Each construction also logs the message at info level through
 * ExtendedLoggerManager.
 */
package netapp.manage;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Thrown when an SSL connection fails because the server certificate was
 * not accepted; keeps the chain that the server presented.
 */
public class NaSSLException extends SSLException {
    private X509Certificate[] _chain;

    /**
     * Construct with the server's chain and a description.
     *
     * @param chain  the certificate chain that was not accepted
     * @param message  why it was not accepted
     */
    public NaSSLException(X509Certificate[] chain, String message) {
        super(message);
        ExtendedLoggerManager.logMessage("info",
                "NaSSLException initialized with message " + message, NaSSLException.class.getName());
        // The array is kept as given, without a null check, and getCertificateChain returns this
        // same reference.
        _chain = chain;
    }

    /**
     * Get the certificate chain that was not accepted.
     *
     * @return the chain
     */
    public X509Certificate[] getCertificateChain() {
        return _chain;
    }
}
