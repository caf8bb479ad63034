/*
 * Builds one request from the command line, sends it through an NaServer set up from the first
 * four arguments and the transport and style properties, and prints the reply indented. Only an
 * API failure is caught and printed; other exceptions leave main.
 */
import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Calls one API and prints its results, or the errno and reason of its failure.
 * <p>
 * Usage: InvokeApi host port user password api [name=value ...]
 * <br>-Dtransport=https calls over HTTPS; -Dstyle=rpc calls through the RPC library.
 */
public class InvokeApi {
    public static void main(String[] args) throws Exception {
        NaServer server = new NaServer(args[0]);
        server.setPort(Integer.parseInt(args[1]));
        server.setAdminUser(args[2], args[3]);
        if ("https".equals(System.getProperty("transport"))) {
            server.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
        }
        if ("rpc".equals(System.getProperty("style"))) {
            server.setStyle(NaServer.STYLE_RPC);
        }

        NaElement request = new NaElement(args[4]);
        for (int i = 5; i < args.length; i++) {
            // The split stops at the first '=', so "a=b=c" gives child a with content "b=c", and
            // an argument without '=' gets empty content.
            String[] arg = args[i].split("=", 2);
            request.addNewChild(arg[0], arg.length > 1 ? arg[1] : "");
        }
        try {
            System.out.print(server.invokeElem(request).toPrettyString(""));
        } catch (NaAPIFailedException e) {
            System.out.println("errno " + e.getErrno() + ": " + e.getReason());
        }
    }
}
