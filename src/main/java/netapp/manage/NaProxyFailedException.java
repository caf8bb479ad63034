package netapp.manage;

/**
 * An NaProxyServer was unable to
 * route the request to the specified server.
 */
public class NaProxyFailedException extends NaAPIFailedException {
    /**
     * Construct a new NaProxyFailedException with a specified cause
     * and description.
     *
     * @param errno  underlying error number.
     * @param reason  human-readable description of the problem.
     */
    public NaProxyFailedException(int errno, String reason) {
        // Marks a failure of the proxy call itself, as opposed to an API failure reported by the
        // target.
        super(errno, reason);
        ExtendedLoggerManager.logMessage("info",
        	    "NaProxyFailedException initialized with parameters errno: "+ errno+" reason: "+reason,NaProxyFailedException.class.getName());
    }
}
