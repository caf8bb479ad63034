package netapp.manage;

/**
 * An NaProxyServer was unable to
 * process the result.
 */
public class NaProtocolException extends NaException {
    /**
     * Construct a new NaProtocolException with a specified message.
     *
     * @param msg  error message describing the error.
     */
    public NaProtocolException(String msg) {
        // Signals a reply that has the wrong shape. NaProxyServer throws it for a missing
        // response, results, errno or reason, or for an errno that is not a number.
        super(msg);
        ExtendedLoggerManager.logMessage("info",
        	    "NaProtocolException initialized with parameters message "+ msg,NaProtocolException.class.getName());
    }
    /**
     * Construct a new NaProtocolException with a specified message and cause.
     *
     * @param msg  error message describing the error.
     * @param cause  the event which caused this one, or null.
     */
    public NaProtocolException(String msg, Throwable cause) {
        super(msg, cause);
        ExtendedLoggerManager.logMessage("info",
        	    "NaProtocolException initialized with parameters message "+ msg + " and cause",NaProtocolException.class.getName());
    }
    /**
     * Construct a new NaProtocolException with a specified cause.
     *
     * @param cause  the event which caused this one.
     */
    public NaProtocolException(Throwable cause) {
        super(cause);
        ExtendedLoggerManager.logMessage("info",
        	    "NaProtocolException initialized with Throwable cause",NaProtocolException.class.getName());
    }
}
