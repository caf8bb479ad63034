package netapp.manage;

import java.io.IOException;

/**
 * Helper class for {@link NaServer} for the RPC API.
 */
public class NaRPCTarget implements NaInvokable {
    protected String hostnameElem;

    static {
        // The native library is loaded when the class initializes. If it cannot be found, an
        // UnsatisfiedLinkError is thrown.
        java.lang.System.loadLibrary("ntapadmin");
    }
    private static native String rpcInvoke(String hostname, String request)
        throws IOException, NaAuthenticationException, NaProtocolException;

    /**
     * RPC hostname part of request.
     *
     * @param hostname  the hostname part of the request
     */
    public void setHostname(String hostname) {
        hostnameElem = hostname;
    }

    /**
     * Invoke the specified query
     *
     * @param request  the XML request to be sent
     * @return the XML response
     */
    public String invoke(String request) throws IOException, NaAuthenticationException, NaProtocolException {
    	ExtendedLoggerManager.logMessage("info",
        	    "NaRPCTarget invoke called",NaRPCTarget.class.getName());
        // If setHostname was never called, null is passed on as the hostname.
        return rpcInvoke(hostnameElem, request);
    }
}
