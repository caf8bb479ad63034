/*
 * Carries the certificate chain of a failed verification along with the message, so a caller
 * catching it can inspect what the server sent. Each construction also logs the message at info
 * level through ExtendedLoggerManager.
 */
package netapp.manage;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when a server certificate fails verification; keeps the chain
 * that the server presented.
 */
public class NaCertificateException extends CertificateException {
    private X509Certificate[] _chain;

    /**
     * Construct with the server's chain and a description.
     *
     * @param chain  the certificate chain that failed verification
     * @param message  why it failed
     */
    public NaCertificateException(X509Certificate[] chain, String message) {
        super(message);
        ExtendedLoggerManager.logMessage("info",
                "NaCertificateException initialized with message " + message, NaCertificateException.class.getName());
        // The array is kept as given, without a null check, and getCertificateChain returns this
        // same reference.
        _chain = chain;
    }

    /**
     * Get the certificate chain that failed verification.
     *
     * @return the chain
     */
    public X509Certificate[] getCertificateChain() {
        return _chain;
    }
}
