package netapp.manage;

/**
 * Our subclass of Error, used for wrapping failures
 * which we cannot prevent.
 */
public class NaError extends java.lang.Error {
    /**
     * Construct with a description
     *
     * @param mess  the long description
     */
    public NaError(String mess) {
        // This is an unchecked Error, so it is not caught by catch (Exception). NaParser uses it
        // when no XML parser can be configured.
        super(mess);
        ExtendedLoggerManager.logMessage("debug",
        	    "NaError initialized with String param"+mess,NaError.class.getName());
    }
    /**
     * Construct with a description and a root cause
     *
     * @param mess  the long description
     * @param cause  the root cause
     */
    public NaError(String mess, Throwable cause) {
        super(mess, cause);
        ExtendedLoggerManager.logMessage("debug",
        	    "NaError initialized with String param and throwable cause"+mess,NaError.class.getName());
    }
    /**
     * Construct with a root cause
     *
     * @param cause  the root cause
     */
    public NaError(Throwable cause) {
        super(cause);
        ExtendedLoggerManager.logMessage("debug",
        	    "NaError initialized with throwable cause",NaError.class.getName());
    }
}
