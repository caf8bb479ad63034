/*
 * Checked exception for failures in the HTTP transport; every construction also logs its message
 * at info level.
 */
package netapp.manage.http;

import netapp.manage.ExtendedLoggerManager;

/**
 * <p>
 * Thrown when there is an internal error from the base HTTP transport.
 * </p>
 * 
 * 
 */
public class HTTPException extends Exception {
	/**
	 * Constructs an HTTP exception with the given detail message.
	 * 
	 * @param msg
	 *            the detail message.
	 */
	public HTTPException(String msg) {
		super(msg);
		ExtendedLoggerManager.logMessage("info","HTTPException initialized with message"+msg,HTTPException.class.getName());
	}
}
