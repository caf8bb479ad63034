package netapp.manage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

/**
 *  Cover class for a master NetApp server which proxies
 * for others.
 */
public class NaProxyServer extends NaServer {
    private String proxyTarget;
    private String username;

    /**
     * Create an NaProxyServer object connected to the specified
     * master host, with the given target parameter.
     *
     * @param address  the Internet address of the host to connect to.
     * @param target  which server to send the request to.
     */
    public NaProxyServer(InetAddress address, String target) {
        super(address);
        ExtendedLoggerManager.logMessage("debug",
        	    "NaproxyServer initialized with params address "+address +" and target "+target ,NaProxyServer.class.getName());
        // The target is checked here, so invokeElem never sends a null target.
        setProxyTarget(target);
    }
    /**
     * Create an NaProxyServer object connected to the specified
     * master host, with the given target parameter.
     *
     * @param hostname  the hostname or IP address of the host to connect to.
     * @param target  which server to send the request to.
     */
    public NaProxyServer(String hostname, String target) throws
                                         UnknownHostException {
        this(InetAddress.getByName(hostname), target);
    }

    /**
     * Set the proxy target to send commands to.
     *
     * @param target  which server to send the request to.
     */
    public void setProxyTarget(String target) {
    	ExtendedLoggerManager.logMessage("debug",
        	    "NaproxyServer setProxyTarget with param target "+target ,NaProxyServer.class.getName());
        if (null == target) {
        	ExtendedLoggerManager.logMessage("error",
            	    "NaproxyServer setProxyTarget target is null",NaProxyServer.class.getName());
            throw new IllegalArgumentException("target cannot be null");
        }
        proxyTarget = target;
    }

    /**
     * Set the proxy target username to send commands to.
     *
     * @param username  used to authenticate this call to the proxied system
     */
    public void setProxyUsername(String username) {
        this.username = username;
    }

    /**
     * The call is wrapped as api-proxy, holding target, the username when one is set, and request.
     * The request holds name and, when there are arguments, args.
     */
    public NaElement invokeElem(NaElement elem) throws IOException,
                    NaAuthenticationException, NaProxyFailedException,
                    NaAPIFailedException, NaProtocolException {
        NaElement proxyElem = new NaElement("api-proxy");
        proxyElem.addNewChild("target", proxyTarget);
        if (null != username) {
            proxyElem.addNewChild("username", username);
        }

        NaElement reqElem = new NaElement("request");
        proxyElem.addChildElem(reqElem);
        // Only the request's name and children are forwarded. Its attributes and content are not.
        reqElem.addNewChild("name", elem.getName());

        List children = elem.getChildren();
        // The args element is left out when the request has no children.
        if (0 != children.size()) {
            NaElement argsElem = new NaElement("args");
            reqElem.addChildElem(argsElem);
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                NaElement child = (NaElement) it.next();
                // The same child objects are added by reference. They stay in elem's list as well.
                argsElem.addChildElem(child);
            }
        }

        NaElement proxyReply;
        try {
            // A failure of the outer call means the proxy itself failed. Its errno and reason are
            // kept.
            proxyReply = super.invokeElem(proxyElem);
        } catch (NaAPIFailedException e) {
            throw new NaProxyFailedException(e.getErrno(), e.getReason());
        }

        NaElement responseElem = proxyReply.getChildByName("response");
        if (null == responseElem) {
            throw new NaProtocolException("Missing proxy reponse");
        }
        String status = responseElem.getChildContent("status");
        // Any other status, including a missing one, takes the error path.
        if ("passed".equals(status)) {
            NaElement resultElem = responseElem.getChildByName("results");
            if (null == resultElem) {
                throw new NaProtocolException("Missing proxy results");
            }
            return resultElem;
        } else {
            // extract errno and reason...
            String errstr = responseElem.getChildContent("errno");
            if (null == errstr) {
                throw new NaProtocolException("Missing errno in proxy response");
            }
            int errno;
            try {
                errno = Integer.parseInt(errstr);
            } catch (NumberFormatException e) {
                throw new NaProtocolException("Malformed errno code: " +
                                              errstr, e);
            }
            String reason = responseElem.getChildContent("reason");
            if (null == reason) {
                throw new NaProtocolException("Missing reason in proxy response");
            }
            // A failure reported by the target surfaces as NaAPIFailedException, not
            // NaProxyFailedException.
            throw new NaAPIFailedException(errno, reason);
        }
    }
}
