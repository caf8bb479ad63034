/*
 * Exception for a failed API request that keeps the error number and the reason apart while
 * building its message from both. For example, errNo 13 with reason denied gives "denied
 * (errno=13)". Each getter logs a debug line before it returns.
 */
package netapp.manage;

/**
	Thrown to indicate that a specific API request has failed, carrying
	the error number and reason string.
*/
public class NaAPIFailedException extends NaException{
    private int errNo;
    private String reason = null;
	
	public NaAPIFailedException( int errNo, String reason ) {
		super( reason + " (errno=" + errNo + ")" );
		ExtendedLoggerManager.logMessage("debug", "NaAPIFailedException initialized", NaAPIFailedException.class.getName());
		this.errNo = errNo;
        this.reason = reason;
	}
    public int getErrno() {
    	ExtendedLoggerManager.logMessage("debug", "NaAPIFailedException getErrno called", NaAPIFailedException.class.getName());
    	return errNo;
    }
    public String getReason(){
    	ExtendedLoggerManager.logMessage("debug", "NaAPIFailedException getReason called", NaAPIFailedException.class.getName());
    	return reason; 
    }
}
