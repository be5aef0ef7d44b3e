package app.async;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Stand-in for the SIP server's API, which can't be had: an HTTP server on loopback that answers
 * the contact query "contacts=a,b" from the users it was given: "name:1" for each queried user that
 * it knows, comma separated, and nothing for the others (an empty body when it knows none of them).
 */
public class ContactApiServer
{
    private final HttpServer server;

    public ContactApiServer(Set<String> users) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            StringBuilder answer = new StringBuilder();
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : (query == null ? "" : query).split("&"))
            {
                if (!param.startsWith("contacts=")) continue;
                for (String name : URLDecoder.decode(param.substring(9), StandardCharsets.UTF_8).split(","))
                {
                    if (!users.contains(name)) continue;
                    if (answer.length() > 0) answer.append(',');
                    answer.append(name).append(":1");
                }
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * The address to give the engine as its apiAddress.
     */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop()
    {
        server.stop(0);
    }
}
