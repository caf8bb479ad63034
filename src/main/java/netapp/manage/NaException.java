package netapp.manage;

/**
 * Our subclass of Exception.
 */
public class NaException extends Exception {
    /**
     * Construct with a description
     *
     * @param mess  the long description
     */
    public NaException(String mess) {
        // Checked base exception. Every constructor logs at info level after the superclass has
        // stored the message and cause.
        super(mess);
        ExtendedLoggerManager.logMessage("info",
        	    "NaException initialized with String param"+mess,NaException.class.getName());
    }
    /**
     * Construct with a description and a root cause
     *
     * @param mess  the long description
     * @param cause  the root cause
     */
    public NaException(String mess, Throwable cause) {
        super(mess, cause);
        ExtendedLoggerManager.logMessage("info",
        	    "NaException initialized with String param and throwable cause"+mess,NaException.class.getName());
    }
    /**
     * Construct with a root cause
     *
     * @param cause  the root cause
     */
    public NaException(Throwable cause) {
        super(cause);
        ExtendedLoggerManager.logMessage("info",
        	    "NaException initialized with throwable cause",NaException.class.getName());
    }
}
