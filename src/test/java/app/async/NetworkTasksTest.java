package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest
{
    private final EngineRig rig = new EngineRig();
    private final PhoneEngine engine = rig.engine;
    private Process dnsmasq;

    @After
    public void tearDown()
    {
        engine.stopping = true;
        if (dnsmasq != null) dnsmasq.destroy();
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** A real DNS server on loopback with the records of the test domain. */
    private void startDns() throws Exception
    {
        int port = freePort();
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--no-daemon", "--port=" + port, "--listen-address=127.0.0.1",
                "--bind-interfaces", "--no-resolv", "--no-hosts", "--conf-file=/dev/null", "--pid-file=",
                "--address=/sip.test/127.0.0.2",
                "--srv-host=_sip._udp.sip.test,sip2.sip.test,5080,20,50",
                "--srv-host=_sip._udp.sip.test,sip1.sip.test,5070,10,20")
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        engine.dnsServer = "127.0.0.1:" + port;
        for (int ii = 0; ii < 50 && engine.resolveHostAlt("sip.test", true, 200).isEmpty(); ii++) Thread.sleep(100);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int ii = 0; ii < 200 && !condition.getAsBoolean(); ii++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void srvLookupAnswersTheRecordToUse() throws Exception
    {
        startDns();
        AsyncTaskThread task = rig.run(new AsyncTaskThread(engine, 7, "_sip._udp.sip.test", "forced"));
        assertEquals("sip1.sip.test:5070", task.answer);
        assertEquals("sip1.sip.test:5070", engine.lastDnsSrvResult);
        assertEquals(1, engine.dnsSrvDone);
        assertEquals(0, engine.dnsSrvRequests);
        assertEquals("", engine.dnsTasks);
        assertEquals("-", rig.run(new AsyncTaskThread(engine, 7, "_sip._tcp.none.invalid", "forced")).answer);
    }

    @Test
    public void aLookupUsesTheAlternateResolverWhenDnsModeIsSet() throws Exception
    {
        startDns();
        assertEquals("127.0.0.1", rig.run(new AsyncTaskThread(engine, 8, "localhost", "")).answer);
        engine.dnsMode = 1;
        assertEquals("127.0.0.2", rig.run(new AsyncTaskThread(engine, 8, "sip.test", "")).answer);
        assertEquals("127.0.0.2", engine.lastDnsAResult);
        assertEquals("-", rig.run(new AsyncTaskThread(engine, 8, "none.invalid", "")).answer);
    }

    @Test
    public void serverAddressChangeRestartsOnceWithinAMinute() throws Exception
    {
        startDns();
        engine.dnsMode = 1;
        engine.serverAddress = "sip.test:5060";
        engine.registrationState = 2;
        engine.registered = true;
        engine.pendingLookups = ",sip.test,";
        engine.addressCache.put("sip.test", "127.0.0.9");
        AsyncTaskThread task = rig.run(new AsyncTaskThread(engine, 45, "sip.test"));
        assertEquals("127.0.0.2", task.answer);
        assertEquals("127.0.0.2", engine.cachedAddress("sip.test", false));
        assertEquals("127.0.0.2", engine.serverIp);
        assertEquals(",", engine.pendingLookups);
        assertEquals(6, engine.connectionState);
        assertEquals(1, engine.phone.connectionResets);
        assertEquals(Arrays.asList("restart true 1"), rig.calls);

        engine.addressCache.put("sip.test", "127.0.0.8");
        rig.run(new AsyncTaskThread(engine, 45, "sip.test"));
        assertEquals(2, engine.phone.connectionResets);
        assertEquals(Arrays.asList("restart true 1"), rig.calls);
        assertEquals("sip.test,sip.test,", engine.resolvedHosts);
    }

    /** Sends a line so the server knows the client, then expects the next notification. */
    private void exchange(Socket client) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = client.getOutputStream();
        out.write("hello\r\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        await(() -> EngineRig.logged(": hello"));
        engine.notifyApi("STATUS,1,Registered");
        assertEquals("STATUS,1,Registered", in.readLine());
    }

    @Test
    public void tcpServerHandsNotificationsToItsClients() throws Exception
    {
        engine.apiPort = freePort();
        AsyncTaskThread server = new AsyncTaskThread(engine, 22);
        await(() -> EngineRig.logged("api server listening"));
        try (Socket client = new Socket("127.0.0.1", engine.apiPort))
        {
            exchange(client);
        }
        engine.stopping = true;
        server.join(5000);
        assertTrue(!server.isAlive());
    }

    @Test
    public void tlsServerUsesTheDownloadedKeyStore() throws Exception
    {
        File store = new File(Files.createTempDirectory("tls").toFile(), "api.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        HttpServer http = EngineRig.httpServer(Files.readAllBytes(store.toPath()));
        engine.tlsCertUrl = EngineRig.url(http) + "api.p12";
        engine.tlsKeystorePassword = "secret";
        rig.run(new AsyncTaskThread(engine, 27));
        http.stop(0);
        assertTrue(Arrays.equals(Files.readAllBytes(store.toPath()), Files.readAllBytes(engine.tlsKeystore().toPath())));

        engine.apiPort = freePort();
        new AsyncTaskThread(engine, 23);
        await(() -> EngineRig.logged("api server listening"));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager()
        {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
        }}, null);
        try (Socket client = tls.getSocketFactory().createSocket("127.0.0.1", engine.apiPort))
        {
            exchange(client);
        }
    }

    @Test
    public void tcpClientConnectsOutAndReceivesNotifications() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            engine.apiPort = listener.getLocalPort();
            new AsyncTaskThread(engine, 24);
            listener.setSoTimeout(10000);
            try (Socket peer = listener.accept())
            {
                exchange(peer);
            }
        }
    }

    @Test
    public void udpSenderBecomesAClient() throws Exception
    {
        engine.apiPort = freePort();
        new AsyncTaskThread(engine, 25);
        try (DatagramSocket peer = new DatagramSocket())
        {
            peer.setSoTimeout(10000);
            byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
            // until the server is up and has taken the sender
            for (int ii = 0; ii < 100 && !EngineRig.logged("api udp from"); ii++)
            {
                peer.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), engine.apiPort));
                Thread.sleep(100);
            }
            engine.notifyApi("STATUS,1,Registered");
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            peer.receive(packet);
            assertEquals("STATUS,1,Registered\r\n", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }
}
