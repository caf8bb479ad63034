/*
 * Exception for failed authentication; it passes the message to NaException and logs a debug line
 * when created.
 */
package netapp.manage;

/**
 * Thrown when authentication fails.
 **/
public class NaAuthenticationException extends NaException {
    public NaAuthenticationException(String msg) {
        super(msg);
        ExtendedLoggerManager.logMessage("debug", "NaAuthenticationException initialized", NaAuthenticationException.class.getName());
    }
}
