/*
 * Delivers every notification line to all API clients, each kept in clients as a writer bound to
 * its connection. Clients come from startServer, which accepts TCP or TLS sockets and hands each
 * to an AsyncTaskThread, from startTcpClient's one outgoing socket, and from startTcpUdp, which
 * adds a writer for each new datagram sender. handleSrvClient keeps a socket's writer registered
 * for as long as its connection lasts. The server loops poll with 200 ms timeouts so they end once
 * the engine is stopping or exiting, and close ends them sooner by closing the sockets held in
 * listeners.
 */
package app.async;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The engine's API server: clients over TCP, TLS or UDP, each given every notification as a line.
 */
public class ApiServer
{
    private final PhoneEngine engine;
    /**
     * One writer per connected client. It is copy-on-write, so send can walk the list while accept
     * threads and finishing connections add and remove writers.
     */
    private final List<Consumer<String>> clients = new CopyOnWriteArrayList<Consumer<String>>();
    /**
     * Sockets bound by the server loops. Each loop removes its socket again in its finally block,
     * and close closes whatever is still here.
     */
    private final List<AutoCloseable> listeners = new CopyOnWriteArrayList<AutoCloseable>();

    public ApiServer(PhoneEngine _engine)
    {
        engine = _engine;
    }

    private boolean running()
    {
        return !engine.stopping && !engine.exiting;
    }

    /**
     * Sends the line to every connected client.
     */
    public void send(String line)
    {
        // Each writer catches and logs its own send failure, so one broken client does not keep
        // the line from the others. The loop walks a snapshot, so a client added meanwhile gets
        // only later lines.
        for (Consumer<String> client : clients) client.accept(line);
    }

    /**
     * Accepts clients on the API port until the engine stops or exits, each served by a task of
     * its own: mode 2 over TCP, mode 4 over TLS with the downloaded key store.
     */
    public void startServer(int mode) throws Exception
    {
        ServerSocket server;
        // Only mode 4 selects TLS; every other value, 2 included, gives a plain TCP server socket.
        if (mode == 4)
        {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            char[] password = engine.tlsKeystorePassword.toCharArray();
            // The PKCS12 store is read from tlsKeystore(), the file that downloadTlsCert fills, so
            // that must have run first. A missing file or a wrong password throws out of this
            // method before anything is bound.
            try (InputStream in = new FileInputStream(engine.tlsKeystore()))
            {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server = tls.getServerSocketFactory().createServerSocket();
        }
        else server = new ServerSocket();
        server.setReuseAddress(true);
        // apiPort must lie in 0..65535, since its default of -1 makes InetSocketAddress throw.
        // With 0 a free port is taken, which is why the log reads getLocalPort rather than
        // apiPort.
        server.bind(new InetSocketAddress(InetAddress.getByName(engine.apiHost), engine.apiPort));
        listeners.add(server);
        engine.log(5, "EVENT,api server listening on " + engine.apiHost + ":" + PhoneEngine.intToString(server.getLocalPort()));
        try
        {
            server.setSoTimeout(200);
            while (running())
            {
                try
                {
                    Socket client = server.accept();
                    // The accepted socket belongs to the task from here on; this loop never closes
                    // it.
                    new AsyncTaskThread(engine, client, server.getLocalPort());
                }
                catch (SocketTimeoutException e) {}
            }
        }
        finally
        {
            // Runs on a normal stop, and also when close() shuts the socket so that accept throws;
            // that exception then leaves this method.
            listeners.remove(server);
            server.close();
        }
    }

    /**
     * Connects out to the API host and port and serves that connection like an accepted one.
     */
    public void startTcpClient() throws Exception
    {
        Socket socket = new Socket(engine.apiHost, engine.apiPort);
        new AsyncTaskThread(engine, socket, engine.apiPort);
    }

    /**
     * The API over UDP on the API port: every sender becomes a client.
     */
    public void startTcpUdp() throws Exception
    {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(engine.apiHost), engine.apiPort));
        listeners.add(socket);
        // Senders already turned into clients, keyed by IP and port, so a sender that changes its
        // port counts as a new client.
        List<SocketAddress> senders = new CopyOnWriteArrayList<SocketAddress>();
        try
        {
            socket.setSoTimeout(200);
            byte[] buf = new byte[8192];
            while (running())
            {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                SocketAddress sender = packet.getSocketAddress();
                engine.log(5, "EVENT,api udp from " + sender + ": " + new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).trim());
                // Only the first datagram from a sender adds it as a client; later ones are just
                // logged.
                if (senders.contains(sender)) continue;
                senders.add(sender);
                clients.add(line ->
                {
                    byte[] data = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
                    try
                    {
                        socket.send(new DatagramPacket(data, data.length, sender));
                    }
                    catch (Exception e)
                    {
                        engine.log(3, "WARNING,api udp send failed: " + e);
                    }
                });
            }
        }
        finally
        {
            listeners.remove(socket);
            socket.close();
        }
    }

    /**
     * Keeps the client in the notification list and logs its lines until it closes or the task
     * is stopped, then drops and closes it.
     */
    public void handleSrvClient(AsyncTaskThread task, int port, Socket socket)
    {
        OutputStream out;
        // Stays null until the writer is built, so the finally block removes nothing when
        // getOutputStream already failed.
        Consumer<String> client = null;
        try
        {
            out = socket.getOutputStream();
            client = line ->
            {
                try
                {
                    // Locked on the stream so that lines from send calls on different threads
                    // never interleave within one connection.
                    synchronized (out)
                    {
                        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
                catch (Exception e)
                {
                    engine.log(3, "WARNING,api client send failed: " + e);
                }
            };
            // Registered before any read, so the client receives notifications even if it never
            // sends a line.
            clients.add(client);
            // Reads give up after 200 ms, so the loop can notice isStopped without waiting for the
            // client.
            socket.setSoTimeout(200);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            while (!task.isStopped())
            {
                String line;
                try
                {
                    line = in.readLine();
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                if (line == null) break;
                engine.log(5, "EVENT,api client on port " + PhoneEngine.intToString(port) + ": " + line);
            }
        }
        catch (Exception e)
        {
            engine.log(3, "WARNING,api client failed: " + e);
        }
        finally
        {
            if (client != null) clients.remove(client);
            try {socket.close();} catch (Exception ignore) {}
        }
    }

    /**
     * Closes the listening sockets, which ends the server tasks.
     */
    public void close()
    {
        for (AutoCloseable listener : listeners)
        {
            // Closing makes the blocked accept or receive fail, so the loops exit through their
            // finally blocks. Their removals don't disturb this loop, which walks a snapshot.
            try {listener.close();} catch (Exception ignore) {}
        }
    }
}
