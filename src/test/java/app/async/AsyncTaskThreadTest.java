/*
 * Exercises AsyncTaskThread task type by task type under Robolectric, with a fresh EngineRig and
 * engine in each test. The constructors that take a type start the task themselves. rig.run only
 * joins for up to 20 s, after which the test checks the task's result or answer, the engine fields
 * it changed, the API and log lines captured by ShadowLog, and the listener calls the rig
 * recorded. Tests that must set fields first use the one-argument constructor, assign taskType and
 * parameters, and call start() themselves before rig.run.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mizuvoip.jvoip.SipStack;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskThreadTest
{
    /**
     * JUnit makes a new test instance per test method, so each test gets its own rig and engine.
     * Only static state such as fullStopRequested and ringState carries over.
     */
    private final EngineRig rig = new EngineRig();
    private final PhoneEngine engine = rig.engine;

    /**
     * Returns an unstarted task so parameters can be set first. The caller must call start(),
     * because join on an unstarted thread returns at once and rig.run would check a task that
     * never ran.
     */
    private AsyncTaskThread prepared(int type)
    {
        AsyncTaskThread task = new AsyncTaskThread(engine);
        task.taskType = type;
        return task;
    }

    @Test
    public void taskRunsRegisteredAndLogged() throws Exception
    {
        // Type 19 ends with result 999, lists its name in engine.threads, and logs both start and
        // finish.
        AsyncTaskThread task = rig.run(new AsyncTaskThread(engine, 19));
        assertEquals(999, task.result);
        assertEquals(Arrays.asList("MATASK_GETAUDIOCFG"), engine.threads);
        assertTrue(EngineRig.logged("EVENT,async task start MATASK_GETAUDIOCFG"));
        assertTrue(EngineRig.logged("EVENT,async task MATASK_GETAUDIOCFG finished in"));
        assertTrue(task.isStopped());
        // An unknown number is named MATASK_UNKNOWN_<n>, while -1 yields this task's own name.
        assertEquals("MATASK_UNKNOWN_47", task.taskName(47));
        assertEquals("MATASK_GETAUDIOCFG", task.taskName(-1));
    }

    @Test
    public void awaitTimeoutIsWokenByMarkDone() throws Exception
    {
        // Type 9 with a 30000 ms delay. The side thread calls markDone after 300 ms, so
        // awaitTimeout(20000) must return true well inside 5 s, showing the wait was woken rather
        // than timed out.
        AsyncTaskThread task = new AsyncTaskThread(engine, 9, 30000);
        new Thread(() ->
        {
            try {Thread.sleep(300);} catch (InterruptedException ignore) {}
            task.markDone();
        }).start();
        long start = System.currentTimeMillis();
        assertTrue(task.awaitTimeout(20000));
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Joins before checking tempDir, because the initialisation runs on the task thread only
        // after the wake.
        task.join(5000);
        // commonInit still runs after the cut-short delay
        assertTrue(new File(engine.tempDir).isDirectory());
    }

    @Test
    public void requestStopAbandonsTheDelayedStartUp() throws Exception
    {
        // Type 46 must still be waiting after 200 ms. requestStop must end it within 2 s, with
        // result 0 and no listener call, so startupCheck is never reached.
        AsyncTaskThread task = new AsyncTaskThread(engine, 46);
        Thread.sleep(200);
        assertFalse(task.isStopped());
        task.requestStop();
        task.join(2000);
        assertFalse(task.isAlive());
        assertEquals(0, task.result);
        assertTrue(rig.calls.isEmpty());
        // A stopped task's sleepUnlessStopped returns false.
        assertFalse(task.sleepUnlessStopped(50));
    }

    @Test
    public void httpRequestAnswerIsStoredAndSentToTheApi() throws Exception
    {
        // The loopback server answers any GET with "pong" and echoes a POST body after "posted ".
        HttpServer server = EngineRig.httpServer("pong".getBytes(StandardCharsets.UTF_8));
        try
        {
            String url = EngineRig.url(server);
            // Empty params give "pong", which shows a GET was sent. "a=1" comes back as "posted
            // a=1", which shows non-empty params are sent as a POST body.
            assertEquals("pong", rig.run(new AsyncTaskThread(engine, 4, url, "")).answer);
            assertEquals("posted a=1", rig.run(new AsyncTaskThread(engine, 4, url, "a=1")).answer);
            assertTrue(EngineRig.notifications().contains("ANSWER,RESULT:pong, REQUEST:" + url + ",EOFANSWER"));
        }
        finally
        {
            server.stop(0);
        }
        // After the stop nothing listens on that port, so the task answers "ERROR: no answers".
        String dead = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        assertEquals("ERROR: no answers", rig.run(new AsyncTaskThread(engine, 4, dead, "")).answer);
    }

    @Test
    public void contactQuerySortsContactsAndSendsEvent27() throws Exception
    {
        // The server knows 13 names. carol, in the query, is not among them.
        ContactApiServer server = new ContactApiServer(new HashSet<String>(Arrays.asList("alice", "bob", "user01", "user02", "user03",
                "user04", "user05", "user06", "user07", "user08", "user09", "user10", "user11")));
        try
        {
            engine.apiAddress = server.url();
            engine.contactNotify = true;
            engine.contactSource = "server";
            // carol is unknown to the server; the stored answer is cut to 100 characters, but the
            // contacts after the cut still count as existing
            engine.queriedContacts = "alice,bob,carol,user01,user02,user03,user04,user05,user06,user07,user08,user09,user10,user11";
            AsyncTaskThread task = rig.run(new AsyncTaskThread(engine, 5, "contacts=" + engine.queriedContacts));
            // The answer field holds 100 characters. Even so, all 13 known names appear in the
            // notification, each with ":1", and carol is left out.
            assertEquals(100, task.answer.length());
            assertTrue(EngineRig.notifications().contains("SERVERCONTACTS,alice:1,bob:1,user01:1,user02:1,user03:1,user04:1,user05:1,user06:1,user07:1,user08:1,user09:1,user10:1,user11:1"));
            // Both lists are framed by commas on each side. Every known name goes into
            // existingContacts, and carol alone goes into missingContacts.
            assertEquals(",alice,bob,user01,user02,user03,user04,user05,user06,user07,user08,user09,user10,user11,", engine.existingContacts);
            assertEquals(",carol,", engine.missingContacts);
            // The listener receives exactly one call, event 27, the contact-list update.
            assertEquals(Arrays.asList("event 27"), rig.calls);
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void everyLicenceCheckIsRefused() throws Exception
    {
        // The licence server is the loopback address. Task types 2, 3, 6 and 21 each post one
        // "LICENSE,ERROR,refused", four in all, and licensed stays false.
        engine.licenseServer = "127.0.0.1";
        rig.run(new AsyncTaskThread(engine, 2, "ANY-KEY"));
        rig.run(new AsyncTaskThread(engine, 3));
        rig.run(new AsyncTaskThread(engine, 6, "OTHER-KEY"));
        rig.run(new AsyncTaskThread(engine, 21));
        assertFalse(engine.licensed);
        assertEquals(Arrays.asList("LICENSE,ERROR,refused", "LICENSE,ERROR,refused", "LICENSE,ERROR,refused", "LICENSE,ERROR,refused"), EngineRig.notifications());
    }

    @Test
    public void startUpTasks() throws Exception
    {
        // Type 9 creates tempDir, and type 44 calls the listener's preInit.
        rig.run(new AsyncTaskThread(engine, 9));
        assertTrue(new File(engine.tempDir).isDirectory());
        rig.run(new AsyncTaskThread(engine, 44));

        // A one-byte leftover log in the working directory must be deleted by type 46. That task
        // ends with result 2, after which the listener has seen preInit and then startupCheck.
        File leftover = new File("webphone_lin64.bin.stderr.log");
        Files.write(leftover.toPath(), new byte[] {1});
        AsyncTaskThread delayed = rig.run(new AsyncTaskThread(engine, 46));
        assertEquals(2, delayed.result);
        assertFalse(leftover.exists());
        assertEquals(Arrays.asList("preInit", "startupCheck"), rig.calls);
    }

    @Test
    public void stopAndExitGoThroughTheSipStack() throws Exception
    {
        SipStack stack = new SipStack(engine);
        // Type 10 with a SipStack clears the task's engine field and removes the stack's video. It
        // sets stopping but not exiting.
        AsyncTaskThread task = rig.run(new AsyncTaskThread(engine, 10, (Object) stack));
        assertNull(task.engine);
        assertTrue(stack.videoRemoved);
        assertTrue(engine.stopping);
        assertFalse(engine.exiting);

        // fullStopRequested is static, so it is reset before checking that type 11 sets it. Type
        // 11 must also leave pushNotifications at 0.
        PhoneEngine.fullStopRequested = false;
        EngineRig other = new EngineRig();
        SipStack full = new SipStack(other.engine);
        other.run(new AsyncTaskThread(other.engine, 11, (Object) full));
        assertTrue(PhoneEngine.fullStopRequested);
        assertEquals(0, full.pushNotifications);
        assertTrue(other.engine.stopping);

        // Types 12 and 13 each get a fresh rig. Both set exiting and null the stack's common
        // field.
        for (int type : new int[] {12, 13})
        {
            EngineRig exiting = new EngineRig();
            SipStack st = new SipStack(exiting.engine);
            exiting.run(new AsyncTaskThread(exiting.engine, type, (Object) st));
            assertTrue(exiting.engine.exiting);
            assertNull(st.common);
        }
    }

    @Test
    public void localAddressIsFound() throws Exception
    {
        AsyncTaskThread task = rig.run(new AsyncTaskThread(engine, 14));
        assertEquals("127.0.0.1", task.answer);
        assertEquals("127.0.0.1", engine.localIp);
        assertEquals(0, engine.localIpRequests);
    }

    @Test
    public void audioAndMediaTasks() throws Exception
    {
        AudioPlayer player = new AudioPlayer();
        AudioRecorder recorder = new AudioRecorder();
        // Types 15 and 16 close the player and recorder passed as payload.
        rig.run(new AsyncTaskThread(engine, 15, (Object) player));
        rig.run(new AsyncTaskThread(engine, 16, (Object) recorder));
        assertTrue(player.closed && recorder.closed);

        CallEndpoint ep = new CallEndpoint();
        // Type 17 is set up by hand to carry the endpoint and mode 2. It ends with result 1 and
        // mode 2 copied into ep.mediaMode.
        AsyncTaskThread media = new AsyncTaskThread(engine);
        media.taskType = 17;
        media.payload = ep;
        media.intParam1 = 2;
        media.start();
        assertEquals(1, rig.run(media).result);
        assertEquals(2, ep.mediaMode);

        // ringState is static. A normal type 18 playback leaves it at -1, while with ringDisabled
        // the same run leaves it at 0.
        AsyncTaskThread ring = prepared(18);
        ring.playback = true;
        ring.start();
        rig.run(ring);
        // a finished start is reset to -1
        assertEquals(-1, AsyncTaskThread.ringState);
        engine.ringDisabled = true;
        ring = prepared(18);
        ring.playback = true;
        ring.start();
        rig.run(ring);
        assertEquals(0, AsyncTaskThread.ringState);

        assertEquals(999, rig.run(new AsyncTaskThread(engine, 19)).result);
    }

    @Test
    public void batteryWhitelistRequestOpensTheSettings() throws Exception
    {
        // Type 28 with 2 must open the general battery-optimisation settings.
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-activity
        // context.
        AsyncTaskThread general = new AsyncTaskThread(engine, 28, 2);
        rig.run(general);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With 1, the request screen is scoped to this app through the data "package:<name>".
        rig.run(new AsyncTaskThread(engine, 28, 1));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), intent.getDataString());
    }

    @Test
    public void fileWritesClearTheirPendingEntry() throws Exception
    {
        File text = File.createTempFile("text", ".txt");
        Files.write(text.toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
        File binary = File.createTempFile("data", ".bin");
        // pendingWrites is a comma-framed list of paths, so the two files give ",text,,binary,". A
        // finished write must remove only its own entry.
        engine.pendingWrites = "," + text.getPath() + ",," + binary.getPath() + ",";

        // Type 29 appends stringParam1 to the file at stringParam2, giving "one\ntwo\n", and
        // leaves only the binary path pending.
        AsyncTaskThread write = prepared(29);
        write.stringParam1 = "two\n";
        write.stringParam2 = text.getPath();
        write.playback = true;
        write.start();
        rig.run(write);
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
        assertEquals("," + binary.getPath() + ",", engine.pendingWrites);

        // Type 30 writes the first intParam1 bytes of data, so 3 of the 4 bytes give {1, 2, 3}. It
        // then empties pendingWrites and clears fileWriterTask.
        AsyncTaskThread bin = prepared(30);
        bin.data = new byte[] {1, 2, 3, 4};
        bin.intParam1 = 3;
        bin.stringParam1 = binary.getPath();
        bin.start();
        rig.run(bin);
        assertEquals(Arrays.toString(new byte[] {1, 2, 3}), Arrays.toString(Files.readAllBytes(binary.toPath())));
        assertEquals("", engine.pendingWrites);
        assertNull(engine.fileWriterTask);
    }

    @Test
    public void loadTestMakesTenCallsThenThreeHangUps() throws Exception
    {
        // Ten calls then three hang-ups leave callCount at 7. The log line for call 9 shows the
        // calls are numbered from 0.
        rig.run(new AsyncTaskThread(engine, 43));
        assertEquals(7, engine.phone.callCount);
        assertTrue(EngineRig.logged("EVENT, starting call 9"));
    }

    @Test
    public void cleanUpTasks() throws Exception
    {
        // Type 50 must close the reader, so a later readLine throws IOException.
        BufferedReader reader = new BufferedReader(new StringReader("line"));
        rig.run(new AsyncTaskThread(engine, 50, (Object) reader));
        try
        {
            reader.readLine();
            throw new AssertionError("reader still open");
        }
        catch (IOException closed) {}

        Process sleeper = new ProcessBuilder("sleep", "30").start();
        // Type 51 must end the 30 s sleep, so waitFor succeeds within 5 s.
        rig.run(new AsyncTaskThread(engine, 51, (Object) sleeper));
        assertTrue(sleeper.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));

        // ignores SIGTERM: only the forced destroy after 5 s ends it
        Process stubborn = new ProcessBuilder("sh", "-c", "trap '' TERM; while :; do sleep 1; done").start();
        // This destroy only sends SIGTERM, which the trap ignores, so the process is still alive
        // when type 52 receives it. rig.run's 20 s join leaves room for the 5 s wait.
        stubborn.destroy();
        AsyncTaskThread force = rig.run(new AsyncTaskThread(engine, 52, (Object) stubborn, ""));
        assertFalse(force.isAlive());
        assertFalse(stubborn.isAlive());
    }
}
