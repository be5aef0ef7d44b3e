/*
 * Holds the settings and shared state that the background tasks read and write, together with the
 * small helpers those tasks call. The constructor builds a PhoneCore around this engine, and
 * notifyApi reaches API clients through that core's apiServer. The helpers cover text and address
 * parsing, file and child process handling, logging filtered by logLevel, HTTP and licence checks,
 * DNS lookups that fill addressCache, H264 and SDP work over a call endpoint's MediaDescription,
 * and the TLS key store download. commonInit must run before anything that writes into tempDir,
 * such as writeVideoSdp.
 */
package app.async;

import android.content.Context;
import android.util.Log;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SIP engine's state and helpers that the background tasks use. The engine creates its phone
 * core; its user hands in the listener.
 */
public class PhoneEngine
{
    /**
     * These are static, so every engine in the process shares them; the volatile ones may be set
     * on one thread and read on another.
     */
    public static volatile boolean fullStopRequested = false;
    public static int stopMode = 0;
    public static volatile boolean addressChanged = false;

    private final Context context;
    private final Random random = new Random();

    public SipListener listener = null;
    public PhoneCore phone;
    public int logLevel = 1;
    /**
     * ApiServer's loops run only while both are false, so setting either ends its accept and
     * receive loops within about 200 ms.
     */
    public volatile boolean stopping = false;
    public volatile boolean exiting = false;
    /**
     * Names of the tasks started, in order.
     */
    public final List<String> threads = Collections.synchronizedList(new ArrayList<String>());

    // settings
    /**
     * The SIP server's API, e.g. "http://127.0.0.1:8080/api".
     */
    public String apiAddress = "";
    public String licenseServer = "";
    public String licenseKey = "";
    public boolean licensed = false;
    /**
     * The host that the outgoing address is found towards; no packet is sent to it.
     */
    public String localIpProbeHost = "8.8.8.8";
    /**
     * The alternate DNS server, "host" or "host:port"; also asked for SRV records when set.
     */
    public String dnsServer = "";
    public String serverAddress = "";
    public String serverIp = "";
    public String apiHost = "127.0.0.1";
    public int apiPort = -1;
    public String tlsCertUrl = "";
    public String tlsKeystoreFile = "apiserver.p12";
    public String tlsKeystorePassword = "";
    public String ffmpegPath = "";
    public String ffplayPath = "";
    public int videoQuality = 0;

    // state read and written by the tasks
    public String tempDir = "";
    public String dirSeparator = File.separator;
    public String localIp = "";
    public int localIpRequests = 0;
    public String contactSource = "";
    public boolean contactNotify = false;
    public String queriedContacts = "";
    public String existingContacts = "";
    public String missingContacts = "";
    public String pendingWrites = "";
    public AsyncTaskThread fileWriterTask = null;
    public boolean ringDisabled = false;
    public Process monitoredProcess = null;

    public String dnsTasks = "";
    public int dnsMode = 0;
    public int dnsSrvRequests = 0;
    public int dnsARequests = 0;
    public int dnsSrvDone = 0;
    public int dnsADone = 0;
    public String lastDnsSrvHost = "";
    public String lastDnsSrvResult = "";
    public String lastDnsAHost = "";
    public String lastDnsAResult = "";
    public String pendingLookups = "";
    public String resolvedHosts = "";
    /**
     * Maps a host name in lower case to its address text. lookupHost and setServerAddress write it
     * and cachedAddress reads it; it is concurrent because several tasks resolve at once.
     */
    public final Map<String, String> addressCache = new ConcurrentHashMap<String, String>();
    public long serverChangeCount = 0L;
    public long lastServerChange = 0L;
    public long lastActivity = 0L;
    public int connectionState = 0;
    public int registrationState = 0;
    public boolean registered = false;
    public boolean registering = false;

    // video
    public int engineMode = 0;
    public int mediaProxyMode = 0;
    public String mediaAddress = "";
    public int audioPort = -1;
    public int recordPort = -1;
    public int playbackPort = 0;
    public int previewPort = -1;
    public int configuredVideoPort = -1;
    public int fallbackVideoPort = -1;
    public CallEndpoint videoEndpoint = null;
    public CallEndpoint recordingEndpoint = null;
    public String sendVideoCodec = "";
    public String receiveVideoCodec = "";
    public String videoSessionId = "";
    public String videoSdpFile = "video.sdp";
    public int videoSourceType = 0;
    public int videoPlayType = 0;
    public String videoDeviceName = "";
    public String videoDevices = "";
    public String videoInputFile = "";
    public int videoWidth = 0;
    public int videoHeight = 0;
    public int gopSize = -1;
    public String h264Profile = "";
    public String h264PixelFormat = "";
    public String h264Level = "";
    public String sdpH264Profile = "";
    public String sdpH264PixelFormat = "";
    public String sdpH264Level = "";
    public String sdpH264Extra = "";
    public String remoteVideoName = "";
    public String ffmpegCameraCommand = "";
    public String ffmpegScreenCommand = "";
    public String ffplayPreviewCommand = "";
    public String ffplayStreamCommand = "";
    public String ffplayRemoteCommand = "";
    public String previewTitle = "";
    public String streamTitle = "";
    public String remoteTitle = "";
    public String previewWindowTitle = "";
    public String streamWindowTitle = "";
    public String remoteWindowTitle = "";
    public int windowBorder = 0;
    public int autoPosition = 0;
    public int windowWidth = 0;
    public int windowHeight = 0;
    public int windowLeft = -1;
    public int windowTop = -1;
    public int previewWidth = -1;
    public int previewHeight = -1;
    public int previewLeft = -1;
    public int previewTop = -1;
    public boolean forceKillFfmpeg = false;
    public boolean forceKillFfplay = false;
    public Object ffmpegLock = new Object();

    /**
     * Each external player, ffmpeg and the three ffplay roles, has a process, its two output
     * readers, a state, a quit-sent flag and an active flag. They are volatile so that a value set
     * on one task's thread is seen by the others.
     */
    public volatile Process ffmpegProcess = null;
    public volatile BufferedReader ffmpegStdout = null;
    public volatile BufferedReader ffmpegStderr = null;
    public volatile int ffmpegState = 0;
    public volatile boolean ffmpegQuitSent = false;
    public volatile boolean ffmpegActive = false;
    public volatile Process ffplayProcess = null;
    public volatile BufferedReader ffplayStdout = null;
    public volatile BufferedReader ffplayStderr = null;
    public volatile int ffplayState = 0;
    public volatile boolean ffplayQuitSent = false;
    public volatile boolean ffplayActive = false;
    public volatile Process ffplayPreviewProcess = null;
    public volatile BufferedReader ffplayPreviewStdout = null;
    public volatile BufferedReader ffplayPreviewStderr = null;
    public volatile int ffplayPreviewState = 0;
    public volatile boolean ffplayPreviewQuitSent = false;
    public volatile boolean ffplayPreviewActive = false;
    public volatile Process ffplayStreamProcess = null;
    public volatile BufferedReader ffplayStreamStdout = null;
    public volatile BufferedReader ffplayStreamStderr = null;
    public volatile int ffplayStreamState = 0;
    public volatile boolean ffplayStreamQuitSent = false;
    public volatile boolean ffplayStreamActive = false;

    public PhoneEngine(Context _context)
    {
        context = _context;
        // phone is assigned only after the PhoneCore constructor returns, so a notifyApi call made
        // during that constructor only logs.
        phone = new PhoneCore(this);
    }

    public Context getContext()
    {
        return context;
    }

    // ---- conversions

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static String intToString(int value)
    {
        return Integer.toString(value);
    }

    public static String numToString(int value)
    {
        return Integer.toString(value);
    }

    public static String longToString(long value)
    {
        return Long.toString(value);
    }

    public static String boolToString(boolean value)
    {
        return value ? "true" : "false";
    }

    /**
     * The number in the text, or def when it holds none.
     */
    public static int toInt(String text, int def)
    {
        try
        {
            // The text is trimmed first, so " 42 " gives 42. Null, empty, "4.5" and numbers beyond
            // the int range all give def, since every Throwable is caught.
            return Integer.parseInt(text.trim());
        }
        catch (Throwable e)
        {
            return def;
        }
    }

    // ---- logging

    public void log(int level, String msg)
    {
        // Lower levels are more severe; with the default logLevel of 1, only levels 1 and below
        // are printed.
        if (level > logLevel) return;
        // Levels up to 1 print as errors, 2 and 3 as warnings, 4 and 5 as info, and higher ones as
        // debug.
        Log.println(level <= 1 ? Log.ERROR : level <= 3 ? Log.WARN : level <= 5 ? Log.INFO : Log.DEBUG, "PhoneEngine", msg);
    }

    public void logEvent(int level, String msg, boolean notify)
    {
        log(level, msg);
        // With notify the message also goes to API clients, and notifyApi logs it a second time at
        // level 5 with an "API," prefix.
        if (notify) notifyApi(msg);
    }

    public void logError(int level, String msg, Throwable t)
    {
        log(level, "ERROR," + msg + ": " + t);
    }

    public void logThrowable(int level, String msg, Throwable t)
    {
        // The stack trace follows on a new line after the message.
        if (level <= logLevel) log(level, "ERROR," + msg + ": " + t + "\n" + Log.getStackTraceString(t));
    }

    // ---- threads

    public void registerThread(String name)
    {
        threads.add(name);
    }

    public void setHighPriority(String name)
    {
        // Acts on the calling thread, so it must run inside the task whose priority should change.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public void setNormalPriority(String name)
    {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    }

    public void setLowPriority(String name)
    {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    // ---- strings

    public String replaceText(String text, String what, String with)
    {
        return text.replace(what, with);
    }

    /**
     * Replaces what stands between the first start marker and the end marker after it. Text
     * without both markers is returned unchanged.
     */
    public String replaceBetween(String text, String start, String end, String with)
    {
        int from = text.indexOf(start);
        if (from < 0) return text;
        from += start.length();
        int to = text.indexOf(end, from);
        if (to < 0) return text;
        // The markers stay in place: "a<x>old</x>b" with start "<x>", end "</x>" and "new" gives
        // "a<x>new</x>b". Only the first start marker counts.
        return text.substring(0, from) + with + text.substring(to);
    }

    /**
     * The text before the first separator, or all of it when there is none. With trim the token
     * is trimmed; a maxLength above 0 cuts it.
     */
    public String firstToken(String text, String separator, boolean trim, int maxLength)
    {
        int pos = text.indexOf(separator);
        String token = pos < 0 ? text : text.substring(0, pos);
        if (trim) token = token.trim();
        // "abc:def" with ":" gives "abc". Trimming happens before the cut, so a maxLength of 2
        // then gives "ab".
        if (maxLength > 0 && token.length() > maxLength) token = token.substring(0, maxLength);
        return token;
    }

    /**
     * The text after the first separator, or "" when there is none.
     */
    public String afterFirstToken(String text, String separator, boolean trim, int maxLength)
    {
        int pos = text.indexOf(separator);
        // Everything after the first separator is kept, later separators included: "a:b:c" with
        // ":" gives "b:c".
        String rest = pos < 0 ? "" : text.substring(pos + separator.length());
        if (trim) rest = rest.trim();
        if (maxLength > 0 && rest.length() > maxLength) rest = rest.substring(0, maxLength);
        return rest;
    }

    /**
     * The host of "host:port" ("[v6]:port" too).
     */
    public String parseAddress(String address)
    {
        if (address.startsWith("["))
        {
            int end = address.indexOf(']');
            if (end > 0) return address.substring(1, end);
        }
        int pos = address.lastIndexOf(':');
        // A second colon means a bare IPv6 address with no port, so "fe80::1" comes back whole. By
        // contrast, "host:5060" gives "host" and "[::1]:5060" gives "::1".
        if (pos < 0 || address.indexOf(':') != pos) return address;
        return address.substring(0, pos);
    }

    /**
     * The port of "host:port", or def when it holds none.
     */
    public int parsePort(String address, int def)
    {
        int pos = address.lastIndexOf(':');
        // A bracketed IPv6 address may hold several colons, and the last one starts the port:
        // "[::1]:5060" gives 5060, but an unbracketed "fe80::1" gives def.
        if (pos < 0 || (!address.startsWith("[") && address.indexOf(':') != pos)) return def;
        int port = toInt(address.substring(pos + 1), def);
        // Only 1 to 65535 counts as a port, so "host:0" and "host:70000" give def.
        return port > 0 && port < 65536 ? port : def;
    }

    /**
     * "1", "true", "yes" and "on" are set; anything else is not.
     */
    public boolean parseFlag(String text)
    {
        if (text == null) return false;
        // The text is trimmed and lower-cased first, so " Yes " and "ON" are set.
        text = text.trim().toLowerCase();
        return text.equals("1") || text.equals("true") || text.equals("yes") || text.equals("on");
    }

    public int randomBetween(int min, int max)
    {
        // Both bounds are included, so (10, 20) gives 10 to 20. A max below min makes nextInt
        // throw IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }

    // ---- files

    public boolean fileExists(String file)
    {
        // Null or empty names give false without touching the file system.
        return file != null && file.length() > 0 && new File(file).exists();
    }

    public boolean deleteFile(String file)
    {
        return new File(file).delete();
    }

    public String readFile(String file)
    {
        try
        {
            // Any failure is logged at level 3 and gives "", so a missing file and an empty one
            // look the same to the caller.
            return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        }
        catch (Throwable e)
        {
            logThrowable(3, "readFile " + file, e);
            return "";
        }
    }

    public boolean writeFile(String content, String file)
    {
        return writeTextFile(content, file, false);
    }

    public boolean writeTextFile(String text, String file, boolean append)
    {
        return write(text.getBytes(StandardCharsets.UTF_8), -1, file, append);
    }

    public boolean writeBinaryFile(byte[] data, int length, String file)
    {
        return write(data, length, file, false);
    }

    private boolean write(byte[] data, int length, String file, boolean append)
    {
        // With append false, an existing file is truncated first.
        try (OutputStream out = new FileOutputStream(file, append))
        {
            // A negative or too large length writes the whole array: writeTextFile passes -1, and
            // writeBinaryFile(data, 100, f) with 60 bytes writes 60.
            out.write(data, 0, length < 0 || length > data.length ? data.length : length);
            return true;
        }
        catch (Throwable e)
        {
            logThrowable(3, "write " + file, e);
            return false;
        }
    }

    // ---- processes

    public boolean isRunning(Process process)
    {
        return process != null && process.isAlive();
    }

    public void destroyProcess(Process process, boolean force)
    {
        if (process == null) return;
        // force kills the process at once; without it the process is only asked to end and may
        // keep running.
        if (force) process.destroyForcibly();
        else process.destroy();
    }

    /**
     * Ends this program's own child processes of that name; no other process on the machine.
     */
    public void killProcesses(String name)
    {
        // Walks all descendants, grandchildren too, and compares only the file name of each
        // command, so "/usr/bin/ffplay" matches "ffplay". A process whose command cannot be read
        // is left alone.
        ProcessHandle.current().descendants()
                .filter(p -> p.info().command().map(c -> new File(c).getName().equals(name)).orElse(false))
                .forEach(p ->
                {
                    log(5, "EVENT,killing " + name + " " + longToString(p.pid()));
                    p.destroyForcibly();
                });
    }

    // ---- API, HTTP and the licence

    /**
     * Hands the line to every connected API client and logs it.
     */
    public void notifyApi(String line)
    {
        log(5, "API," + line);
        if (phone != null) phone.apiServer.send(line);
    }

    /**
     * An HTTP GET, or a POST when postData is given; the body of the answer, or "" on failure.
     */
    public String httpRequest(String url, String postData)
    {
        byte[] body = httpFetch(url, postData);
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    private byte[] httpFetch(String url, String postData)
    {
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading may each take up to 10 s before the call fails.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            // A non-empty postData makes the request a POST. Null or "" leaves the default GET,
            // which apiRequest relies on.
            if (postData != null && postData.length() > 0)
            {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                try (OutputStream out = con.getOutputStream())
                {
                    out.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status outside 200–299 gives null, which httpRequest turns into "", and the body
            // of such an answer is not read.
            if (con.getResponseCode() / 100 != 2) return null;
            try (InputStream in = con.getInputStream())
            {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                return buf.toByteArray();
            }
        }
        catch (Throwable e)
        {
            log(3, "WARNING,http request failed " + url + ": " + e);
            return null;
        }
        finally
        {
            if (con != null) con.disconnect();
        }
    }

    /**
     * A request to the SIP server's API; the answer, or "" on failure.
     */
    public String apiRequest(String query)
    {
        if (apiAddress.length() < 1) return "";
        // An address that already holds "?u=1" gets "&cmd=x" appended; any other address gets
        // "?cmd=x".
        return httpRequest(apiAddress + (apiAddress.contains("?") ? "&" : "?") + query, "");
    }

    public void checkLicense(String key)
    {
        // A null or empty key keeps the stored one, so a check can be repeated without passing the
        // key again.
        if (key != null && key.length() > 0) licenseKey = key;
        // Every check overwrites licensed; a refusal is logged and reported to API clients.
        licensed = LicenseServer.check(licenseServer, "key=" + licenseKey);
        if (!licensed) displayLicenseError();
    }

    public void checkGeo(boolean force)
    {
        // The force flag is sent as "true" or "false" next to the stored key.
        licensed = LicenseServer.check(licenseServer, "geo=" + boolToString(force) + "&key=" + licenseKey);
        if (!licensed) displayLicenseError();
    }

    public void licenseKeyInput(String key)
    {
        licenseKey = key;
        checkLicense(key);
    }

    public void displayLicenseError()
    {
        log(1, "ERROR,licence check refused by the licence server " + licenseServer);
        notifyApi("LICENSE,ERROR,refused");
    }

    // ---- start-up and network

    /**
     * Prepares what the tasks rely on: the temp folder.
     */
    public void commonInit()
    {
        // An empty tempDir becomes the "engine" folder under the app's cache folder. Afterwards
        // tempDir holds an absolute path, so later calls reuse it.
        File dir = tempDir.length() > 0 ? new File(tempDir) : new File(context.getCacheDir(), "engine");
        dir.mkdirs();
        tempDir = dir.getAbsolutePath();
        log(5, "EVENT,common init done, temp folder " + tempDir);
    }

    /**
     * This machine's outgoing address, found by connecting a UDP socket towards the probe host;
     * no packet is sent. "" when there is none.
     */
    public String localIpFromGoogle()
    {
        try (DatagramSocket socket = new DatagramSocket())
        {
            // Connecting a datagram socket sends nothing; it only makes the system choose the
            // local address it would route from towards that host.
            socket.connect(InetAddress.getByName(localIpProbeHost), 53);
            InetAddress local = socket.getLocalAddress();
            // The any-local address means no route was chosen, so it gives "".
            return local == null || local.isAnyLocalAddress() ? "" : local.getHostAddress();
        }
        catch (Throwable e)
        {
            log(3, "WARNING,local address discovery failed: " + e);
            return "";
        }
    }

    public boolean hasActiveCall()
    {
        return phone != null && phone.callCount > 0;
    }

    // ---- DNS

    private SimpleResolver dnsResolver(int timeout) throws IOException
    {
        // A dnsServer of "ns:5353" gives server ns on port 5353; without a port, 53 is used.
        SimpleResolver resolver = new SimpleResolver(parseAddress(dnsServer));
        resolver.setPort(parsePort(dnsServer, 53));
        // A timeout of 0 or below keeps the resolver's own default.
        if (timeout > 0) resolver.setTimeout(Duration.ofMillis(timeout));
        return resolver;
    }

    private Record[] dnsLookup(String name, int type, boolean forced, int timeout) throws IOException
    {
        Lookup lookup = new Lookup(name, type);
        // Without dnsServer, the lookup uses dnsjava's default resolver.
        if (dnsServer.length() > 0) lookup.setResolver(dnsResolver(timeout));
        // forced gives the lookup an empty cache of its own, so earlier answers are not reused.
        if (forced) lookup.setCache(new Cache());
        Record[] records = lookup.run();
        // A failed or empty lookup gives no records rather than null.
        return records == null ? new Record[0] : records;
    }

    /**
     * The SRV record to use for the name, as "target:port": the lowest priority, then the highest
     * weight. "" when there is none.
     */
    public String resolveSrv(String name, boolean forced, int timeout)
    {
        try
        {
            SRVRecord best = null;
            for (Record record : dnsLookup(name, Type.SRV, forced, timeout))
            {
                SRVRecord srv = (SRVRecord) record;
                // Lowest priority first, then highest weight: of (10, 60), (10, 20) and (5, 1),
                // the last wins. On a full tie, the first record read stays.
                if (best == null || srv.getPriority() < best.getPriority() || (srv.getPriority() == best.getPriority() && srv.getWeight() > best.getWeight())) best = srv;
            }
            if (best == null) return "";
            // toString(true) drops the trailing dot, so the result reads like "sipserver:5060".
            String target = best.getTarget().toString(true);
            return target + ":" + intToString(best.getPort());
        }
        catch (Throwable e)
        {
            log(3, "WARNING,srv lookup failed for " + name + ": " + e);
            return "";
        }
    }

    /**
     * The host's address from the system resolver, "" when it has none.
     */
    public String resolveHost(String host, boolean forced, int timeout)
    {
        try
        {
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (Throwable e)
        {
            log(3, "WARNING,dns lookup failed for " + host + ": " + e);
            return "";
        }
    }

    /**
     * The host's address from the alternate resolver (dnsServer), "" when it has none.
     */
    public String resolveHostAlt(String host, boolean forced, int timeout)
    {
        // An address literal is returned as is, with no lookup.
        if (isValidAddress(host)) return host;
        try
        {
            if (dnsServer.length() < 1) return "";
            Record[] records = dnsLookup(host, Type.A, forced, timeout);
            // Only the first A record is used.
            return records.length > 0 ? ((ARecord) records[0]).getAddress().getHostAddress() : "";
        }
        catch (Throwable e)
        {
            log(3, "WARNING,alternate dns lookup failed for " + host + ": " + e);
            return "";
        }
    }

    public String cachedAddress(String host, boolean resolveMissing)
    {
        String address = addressCache.get(host.toLowerCase());
        // With resolveMissing, a miss triggers a fresh lookup with the resolver's default timeout;
        // without it, a miss gives null.
        if (address == null && resolveMissing) return lookupHost(host, 0, false, false);
        return address;
    }

    /**
     * Resolves the host afresh (through the alternate resolver when dnsMode is set) and keeps the
     * answer in the cache; null when there is none.
     */
    public String lookupHost(String host, int timeout, boolean alternate, boolean forced)
    {
        // The alternate resolver is used when asked for or when dnsMode is nonzero; it gives ""
        // when dnsServer is empty.
        String address = alternate || dnsMode != 0 ? resolveHostAlt(host, forced, timeout) : resolveHost(host, forced, timeout);
        // A failed lookup leaves any earlier cached address in place.
        if (address == null || address.length() < 1) return null;
        addressCache.put(host.toLowerCase(), address);
        return address;
    }

    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");

    public boolean isValidAddress(String address)
    {
        if (address == null) return false;
        if (IPV4.matcher(address).matches()) return true;
        // Anything else counts as IPv6 when it has a colon and holds only hex digits, colons and
        // dots, e.g. "::1" or "fe80::1".
        return address.contains(":") && address.matches("[0-9a-fA-F:.]+");
    }

    public boolean isServerHost(String host)
    {
        // Compares just the host part of serverAddress, ignoring case; an empty serverAddress
        // matches nothing.
        return serverAddress.length() > 0 && parseAddress(serverAddress).equalsIgnoreCase(host);
    }

    public void setServerAddress(String host, String address, boolean cache)
    {
        serverIp = address;
        // serverIp is always replaced; the cache entry, keyed by the lower-cased host, is written
        // only when cache is true.
        if (cache) addressCache.put(host.toLowerCase(), address);
    }

    public void resetConnections()
    {
        if (phone != null) phone.resetConnections();
    }

    // ---- video

    private static final String[] CODEC_NAMES = {"H264", "MP4V-ES", "H263", "H261", "THEORA", "VP8", "", "MPV", "VP9", "H265"};

    /**
     * The codec's id in the table that task 31 switches on, -1020 (H264) to -1029 (H265); 0 for
     * an unknown codec.
     */
    public int getCodecId(String codecName)
    {
        String name = codecName.toUpperCase();
        // Aliases are mapped first: "MPEG4" becomes "MP4V-ES", anything starting with "H263" (such
        // as "H263-1998") becomes "H263", and "MPEG2" becomes "MPV".
        if (name.equals("MPEG4")) name = "MP4V-ES";
        else if (name.startsWith("H263")) name = "H263";
        else if (name.equals("MPEG2")) name = "MPV";
        for (int ii = 0; ii < CODEC_NAMES.length; ii++)
        {
            // The id is -1020 minus the table index, so "VP8" at index 5 gives -1025. The empty
            // slot at index 6 is skipped, so -1026 is never returned.
            if (CODEC_NAMES[ii].length() > 0 && CODEC_NAMES[ii].equals(name)) return -1020 - ii;
        }
        return 0;
    }

    public String codecName(int codecId)
    {
        int ii = -1020 - codecId;
        // Reverses getCodecId: -1025 gives "VP8", and ids outside the table give "".
        return ii >= 0 && ii < CODEC_NAMES.length ? CODEC_NAMES[ii] : "";
    }

    /**
     * The codec's payload type in the video endpoint's SDP; the static type of H261, MPV and
     * H263, else the dynamic 96, when the SDP has none.
     */
    public int getPayloadType(String codecName)
    {
        // Looks up the canonical name, so "mpeg4" finds an rtpmap listed as "MP4V-ES/90000".
        int pt = videoEndpoint != null ? videoEndpoint.mediaDescription.payloadTypeOf(codecName(getCodecId(codecName))) : -1;
        if (pt >= 0) return pt;
        // -1023 is H261, -1027 is MPV and -1022 is H263, with the static RTP types 31, 32 and 34;
        // every other codec falls back to 96.
        switch (getCodecId(codecName))
        {
            case -1023: return 31;
            case -1027: return 32;
            case -1022: return 34;
            default: return 96;
        }
    }

    /**
     * The fmtp parameters of the payload type, "" when there are none; with withPayloadType they
     * are preceded by the type, as in the a=fmtp line.
     */
    public String getFmtp(CallEndpoint ep, int payloadType, boolean withPayloadType)
    {
        String fmtp = ep == null ? null : ep.mediaDescription.fmtp.get(payloadType);
        if (fmtp == null) return "";
        // For type 96 with "packetization-mode=1", withPayloadType gives "96
        // packetization-mode=1".
        return withPayloadType ? intToString(payloadType) + " " + fmtp : fmtp;
    }

    private String fmtpParam(CallEndpoint ep, int payloadType, String name)
    {
        for (String param : getFmtp(ep, payloadType, false).split(";"))
        {
            int eq = param.indexOf('=');
            // Names match ignoring case and surrounding spaces: "profile-level-id=42e01f;
            // packetization-mode=1" gives "1" for packetization-mode, and a missing name gives "".
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase(name)) return param.substring(eq + 1).trim();
        }
        return "";
    }

    public String getPacketizationMode(CallEndpoint ep, int payloadType)
    {
        return fmtpParam(ep, payloadType, "packetization-mode");
    }

    /**
     * The fmtp parameters other than profile-level-id and packetization-mode.
     */
    public String getExtraFmtp(CallEndpoint ep, int payloadType)
    {
        StringBuilder extra = new StringBuilder();
        for (String param : getFmtp(ep, payloadType, false).split(";"))
        {
            param = param.trim();
            String name = param.indexOf('=') > 0 ? param.substring(0, param.indexOf('=')).trim() : param;
            // From "profile-level-id=42e01f; packetization-mode=1; level-asymmetry-allowed=1" only
            // "level-asymmetry-allowed=1" remains. Empty pieces are dropped, and the rest are
            // rejoined with ';' and no spaces.
            if (param.length() < 1 || name.equalsIgnoreCase("profile-level-id") || name.equalsIgnoreCase("packetization-mode")) continue;
            if (extra.length() > 0) extra.append(';');
            extra.append(param);
        }
        return extra.toString();
    }

    /**
     * The remote side's video bandwidth limit in kbit/s, 0 when absent.
     */
    public int getMaxBitrate(CallEndpoint ep, int payloadType)
    {
        // The value comes from the section's b=AS line, which all its payload types share.
        return ep == null ? 0 : ep.mediaDescription.bandwidth;
    }

    public int getMaxFramerate(CallEndpoint ep, int payloadType)
    {
        return ep == null ? 0 : ep.mediaDescription.framerate;
    }

    /**
     * Fills the sdpH264 fields from the fmtp's profile-level-id, e.g. "42e01f" gives baseline,
     * yuv420p, level 3.1. Returns whether there was one.
     */
    public boolean parseH264Params(String fmtp)
    {
        Matcher m = Pattern.compile("profile-level-id=([0-9a-fA-F]{6})").matcher(fmtp);
        if (!m.find()) return false;
        // The six hex digits hold the profile, the constraint flags and the level; the middle pair
        // is not used here.
        int profile = Integer.parseInt(m.group(1).substring(0, 2), 16);
        int level = Integer.parseInt(m.group(1).substring(4, 6), 16);
        switch (profile)
        {
            case 66: sdpH264Profile = "baseline"; break;
            case 77: case 88: sdpH264Profile = "main"; break;
            case 110: sdpH264Profile = "high10"; break;
            case 122: sdpH264Profile = "high422"; break;
            case 244: sdpH264Profile = "high444"; break;
            default: sdpH264Profile = "high";
        }
        sdpH264PixelFormat = profile == 122 ? "yuv422p" : profile == 244 ? "yuv444p" : "yuv420p";
        // The level is split into decimal tens and units: "640028" gives profile 100, which falls
        // to "high", and level 40, written "4.0".
        sdpH264Level = intToString(level / 10) + "." + intToString(level % 10);
        sdpH264Extra = "";
        return true;
    }

    /**
     * The video quality setting that task 31's table reads.
     */
    public int videoQualityLevel(CallEndpoint ep)
    {
        return videoQuality;
    }

    /**
     * Writes videoSdpFile in tempDir: the SDP with which ffplay receives the call's video on
     * mediaAddress:playbackPort.
     */
    public void writeVideoSdp(CallEndpoint ep, String reason)
    {
        if (ep == null) ep = videoEndpoint;
        int pt = getPayloadType(receiveVideoCodec);
        String rtpmap = ep != null ? ep.mediaDescription.describe(pt) : "";
        // When the SDP has no rtpmap for the type, one is built from the codec name at the 90 kHz
        // clock, e.g. "VP8/90000" under type 96.
        if (rtpmap.length() < 1) rtpmap = codecName(getCodecId(receiveVideoCodec)) + "/90000";
        String fmtp = getFmtp(ep, pt, true);
        // Only the receive codec is described, as a single video stream on mediaAddress and
        // playbackPort; the fmtp line is left out when there are no parameters.
        String sdp = "v=0\r\no=- 0 0 IN IP4 " + mediaAddress + "\r\ns=" + appTitle() + "\r\nc=IN IP4 " + mediaAddress + "\r\nt=0 0\r\n"
                + "m=video " + intToString(playbackPort) + " RTP/AVP " + intToString(pt) + "\r\na=rtpmap:" + intToString(pt) + " " + rtpmap + "\r\n"
                + (fmtp.length() > 0 ? "a=fmtp:" + fmtp + "\r\n" : "");
        // commonInit must have set tempDir first.
        writeFile(sdp, tempDir + dirSeparator + videoSdpFile);
        log(5, "EVENT,video sdp written (" + reason + ")");
    }

    /**
     * The full path of ffmpeg (true) or ffplay (false): the path setting when given, else the
     * first on the PATH; "" when there is none. verbose logs the result at level 1.
     */
    public String findFfBinary(boolean ffmpeg, boolean verbose)
    {
        String name = ffmpeg ? "ffmpeg" : "ffplay";
        String path = ffmpeg ? ffmpegPath : ffplayPath;
        // The PATH search runs only when no path is configured. Empty PATH entries are skipped,
        // and the first executable file of that name wins.
        if (path.length() < 1)
        {
            String dirs = System.getenv("PATH");
            for (String dir : (dirs == null ? "" : dirs).split(File.pathSeparator))
            {
                File file = new File(dir, name);
                if (dir.length() > 0 && file.canExecute())
                {
                    path = file.getAbsolutePath();
                    break;
                }
            }
        }
        // Not finding the binary is logged as a level 2 warning, whatever verbose says.
        if (path.length() < 1) log(2, "WARNING," + name + " not found");
        else log(verbose ? 1 : 5, "EVENT," + name + " binary: " + path);
        return path;
    }

    /**
     * Lists the capture devices (/dev/video*) into videoDevices, comma separated, and logs them.
     */
    public void getVideoDevices()
    {
        List<String> devices = new ArrayList<String>();
        File[] files = new File("/dev").listFiles((dir, name) -> name.startsWith("video"));
        if (files != null) for (File file : files) devices.add(file.getAbsolutePath());
        // Sorted as text, so /dev/video10 comes before /dev/video2; an unreadable /dev leaves the
        // list empty.
        Collections.sort(devices);
        videoDevices = String.join(",", devices);
        log(5, "EVENT,video devices: " + videoDevices);
    }

    /**
     * The command line split into arguments at spaces outside double quotes, which are removed.
     */
    public String[] splitCommand(String cmd)
    {
        List<String> args = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : cmd.toCharArray())
        {
            if (c == '"')
            {
                // Quotes toggle quoting and are dropped: ffmpeg -i "my clip.mp4" gives ffmpeg, -i
                // and my clip.mp4.
                quoted = !quoted;
                any = true;
            }
            else if (c == ' ' && !quoted)
            {
                // Runs of spaces add nothing, but a pair of quotes with nothing between still
                // yields an empty argument, since any records that quotes were seen.
                if (any || arg.length() > 0) args.add(arg.toString());
                arg.setLength(0);
                any = false;
            }
            else arg.append(c);
        }
        if (any || arg.length() > 0) args.add(arg.toString());
        return args.toArray(new String[0]);
    }

    public String appTitle()
    {
        // The app's label as Android shows it, used as the SDP session name.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String videoTypeName(int type)
    {
        // 5 is preview, 6 is stream, and every other type is remote.
        return type == 5 ? "preview" : type == 6 ? "stream" : "remote";
    }

    // ---- TLS

    /**
     * Fetches the API server's key store from tlsCertUrl into the engine's folder, unless it is
     * already there and force is false. Returns whether the key store is there.
     */
    public boolean downloadTlsCert(boolean force)
    {
        File file = tlsKeystore();
        if (file.exists() && !force) return true;
        // With no URL, or when the download fails or comes back empty, the result only says
        // whether an older store is already there.
        if (tlsCertUrl.length() < 1) return file.exists();
        byte[] data = httpFetch(tlsCertUrl, "");
        if (data == null || data.length < 1) return file.exists();
        // The download replaces any existing file. ApiServer's TLS mode reads the store from
        // tlsKeystore(), so this must run before startServer(4).
        writeBinaryFile(data, data.length, file.getAbsolutePath());
        log(5, "EVENT,tls key store downloaded to " + file);
        return true;
    }

    public File tlsKeystore()
    {
        // The store is kept in the app's private files folder under tlsKeystoreFile.
        return new File(context.getFilesDir(), tlsKeystoreFile);
    }
}
