/*
 * Builds a PhoneEngine on the Robolectric application and serves as its SipListener. Each callback
 * appends one line to calls, so tests can check which callbacks arrived and in what order. Static
 * helpers read the engine's output from ShadowLog under the "PhoneEngine" tag. Another helper
 * starts a loopback HTTP server on a free port for the HTTP tasks.
 */
package app.async;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** An engine under Robolectric with a listener that records its calls. */
public class EngineRig implements SipListener
{
    public final PhoneEngine engine = new PhoneEngine(RuntimeEnvironment.getApplication());
    public final List<String> calls = new ArrayList<String>();

    public EngineRig()
    {
        engine.logLevel = 5;
        engine.listener = this;
        engine.localIpProbeHost = "127.0.0.1";
    }

    /**
     * Only joins, never starts. After 20 s it returns the task even if it is still alive, so a
     * hung task shows up as failed assertions rather than an exception.
     */
    public AsyncTaskThread run(AsyncTaskThread task) throws InterruptedException
    {
        task.join(20000);
        return task;
    }

    /** The API notifications so far. */
    public static List<String> notifications()
    {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneEngine"))
        {
            // Drops the four-character "API," prefix, so "API,LICENSE,ERROR,refused" becomes
            // "LICENSE,ERROR,refused".
            if (item.msg.startsWith("API,")) lines.add(item.msg.substring(4));
        }
        return lines;
    }

    public static boolean logged(String part)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneEngine"))
        {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    /** A loopback HTTP server answering every request with the body, or echoing a POST. */
    public static HttpServer httpServer(byte[] body) throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            byte[] answer = body;
            if (exchange.getRequestMethod().equals("POST"))
            {
                try (InputStream in = exchange.getRequestBody())
                {
                    answer = ("posted " + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
            }
            // The body length is known up front, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Synchronized, like the other callbacks, so task threads calling back at the same time don't
     * add to the ArrayList at once.
     */
    @Override
    public synchronized void sendEvent(int event, Object data, int line, String param1, String param2)
    {
        calls.add("event " + event);
    }

    @Override
    public synchronized void preInit()
    {
        calls.add("preInit");
    }

    @Override
    public synchronized void restart(boolean reconnect, int reason)
    {
        calls.add("restart " + reconnect + " " + reason);
    }

    @Override
    public synchronized void startupCheck()
    {
        calls.add("startupCheck");
    }
}
