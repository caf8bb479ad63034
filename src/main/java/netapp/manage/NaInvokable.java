package netapp.manage;

import java.io.IOException;

/**
 * A target that takes a whole XML request and returns the whole XML reply;
 * {@link NaServer} loads one by name for the RPC style.
 */
public interface NaInvokable {
    /**
     * Set the host that the requests go to.
     *
     * @param hostname  the name or address of the host
     */
    void setHostname(String hostname);

    /**
     * Send the request and wait for the reply.
     *
     * @param request  the XML request to be sent
     * @return the XML response
     */
    String invoke(String request) throws IOException, NaAuthenticationException, NaProtocolException;
}
