package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoTasksTest
{
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
            + "m=video 40002 RTP/AVP 97\r\nb=AS:500\r\na=rtpmap:97 H264/90000\r\n"
            + "a=fmtp:97 profile-level-id=42e01f;packetization-mode=1;max-fs=3600\r\na=framerate:15\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEYKEY\r\n";

    private final EngineRig rig = new EngineRig();
    private final PhoneEngine engine = rig.engine;
    private final CallEndpoint ep = new CallEndpoint();
    private DatagramSocket rtp;

    @Before
    public void setUp() throws Exception
    {
        engine.commonInit();
        File clip = new File(engine.tempDir, "clip.mkv");
        Process make = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=20:size=320x240:rate=10",
                "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
        assertEquals(0, make.waitFor());
        engine.videoInputFile = clip.getPath();
        ep.mediaDescription = new MediaDescription(SDP);
        ep.callId = "call-1";
        engine.videoEndpoint = ep;
        engine.sendVideoCodec = "H264";
        engine.receiveVideoCodec = "H264";
        engine.videoSessionId = "s1";
        engine.mediaAddress = "127.0.0.1";
        engine.videoQuality = 5;
        do
        {
            if (rtp != null) rtp.close();
            rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        }
        while (rtp.getLocalPort() % 2 != 0);
        engine.recordPort = rtp.getLocalPort();
        engine.playbackPort = engine.recordPort + 10;
    }

    @After
    public void tearDown() throws Exception
    {
        rtp.close();
        // ends the tasks still waiting, and keeps the readers from starting stop tasks
        engine.exiting = true;
        engine.ffmpegState = engine.ffplayState = engine.ffplayStreamState = 0;
        for (Process p : new Process[] {engine.ffmpegProcess, engine.ffplayProcess, engine.ffplayStreamProcess})
        {
            if (p != null) p.destroyForcibly().waitFor();
        }
        Thread.sleep(300);
    }

    @Test
    public void ffmpegSendsTheCallVideoAndStops() throws Exception
    {
        rig.run(new AsyncTaskThread(engine, 31, 1));
        assertEquals(4, engine.ffmpegState);
        assertTrue(engine.ffmpegActive);
        assertEquals(ep, engine.recordingEndpoint);
        assertEquals("VIDEO,START,3,1,s1,127.0.0.1," + engine.recordPort + ",H264,97,5,500,500,15,15,640,480,"
                + "profile-level-id=42e01f;packetization-mode=1;max-fs=3600,baseline,yuv420p,3.1,1,max-fs=3600,,,inline:KEYKEY,,H264/90000",
                EngineRig.notifications().get(0));

        // real RTP of payload type 97 arrives at mediaAddress:recordPort
        rtp.setSoTimeout(10000);
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        rtp.receive(packet);
        assertEquals(0x80, packet.getData()[0] & 0xC0);
        assertEquals(97, packet.getData()[1] & 0x7F);
        File sdp = new File(engine.tempDir, "video_rec.sdp");
        for (int ii = 0; ii < 50 && !sdp.exists(); ii++) Thread.sleep(100);
        assertTrue(engine.readFile(sdp.getPath()).contains("a=rtpmap:97 H264/90000"));

        Process ffmpeg = engine.ffmpegProcess;
        rig.run(new AsyncTaskThread(engine, 33, 1));
        assertEquals(0, engine.ffmpegState);
        assertFalse(engine.ffmpegActive);
        assertEquals("VIDEO,STOP,3,1,s1,", EngineRig.notifications().get(1));
        assertTrue(ffmpeg.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    public void ffplayShowsTheStreamAndTheRemoteView() throws Exception
    {
        rig.run(new AsyncTaskThread(engine, 31, 1));
        rig.run(new AsyncTaskThread(engine, 32, 1, 6));
        assertEquals(4, engine.ffplayStreamState);
        assertTrue(engine.ffplayStreamProcess.isAlive());
        String preview = engine.readFile(engine.tempDir + "/video_preview.sdp");
        assertTrue(preview.contains("m=video " + engine.previewPort + " RTP/AVP 97"));
        assertEquals(engine.recordPort - 20, engine.previewPort);

        rig.run(new AsyncTaskThread(engine, 32, 1, 1));
        assertEquals(4, engine.ffplayState);
        assertTrue(engine.ffplayProcess.isAlive());
        assertTrue(engine.readFile(engine.tempDir + "/video.sdp").contains("m=video " + engine.playbackPort + " RTP/AVP 97\r\na=rtpmap:97 H264/90000"));
        String start = EngineRig.notifications().get(1);
        assertTrue(start, start.startsWith("VIDEO,START,2,1,s1,127.0.0.1," + engine.playbackPort + ",H264,97,5,500,,15,,"));

        Process stream = engine.ffplayStreamProcess;
        Process remote = engine.ffplayProcess;
        rig.run(new AsyncTaskThread(engine, 35, 1, 6));
        assertEquals(0, engine.ffplayStreamState);
        assertNull(engine.ffplayStreamProcess);
        assertTrue(stream.waitFor(10, TimeUnit.SECONDS));
        assertTrue(remote.isAlive());
        rig.run(new AsyncTaskThread(engine, 35, 1, 2));
        assertEquals(0, engine.ffplayState);
        assertTrue(remote.waitFor(10, TimeUnit.SECONDS));
        assertEquals("VIDEO,STOP,2,1,s1,", EngineRig.notifications().get(3));
    }

    @Test
    public void engineMode3OnlyNotifies() throws Exception
    {
        engine.engineMode = 3;
        rig.run(new AsyncTaskThread(engine, 31, 1));
        assertNull(engine.ffmpegProcess);
        assertTrue(engine.ffmpegActive);
        // mode 3 without a media proxy sends to the endpoint's own target
        assertTrue(EngineRig.notifications().get(0).startsWith("VIDEO,START,3,1,s1,127.0.0.1,40002,H264"));
        rig.run(new AsyncTaskThread(engine, 32, 1, 1));
        assertNull(engine.ffplayProcess);
        assertTrue(engine.ffplayActive);
    }

    @Test
    public void theFirstListedPayloadTypeOfTheCodecIsSent() throws Exception
    {
        engine.engineMode = 3;
        ep.mediaDescription = new MediaDescription("c=IN IP4 127.0.0.1\r\nm=video 41004 RTP/AVP 126 97\r\n"
                + "a=rtpmap:126 H264/90000\r\na=fmtp:126 packetization-mode=1\r\na=rtpmap:97 H264/90000\r\na=fmtp:97 packetization-mode=0\r\n");
        rig.run(new AsyncTaskThread(engine, 31, 1));
        String start = EngineRig.notifications().get(0);
        assertTrue(start, start.startsWith("VIDEO,START,3,1,s1,127.0.0.1,41004,H264,126,") && start.contains(",packetization-mode=1,"));
    }

    @Test
    public void screenCaptureGrabsTheDisplay() throws Exception
    {
        engine.engineMode = 3;
        engine.videoInputFile = "";
        engine.videoSourceType = 4;
        rig.run(new AsyncTaskThread(engine, 31, 1));
        assertTrue(EngineRig.logged("-f x11grab -i :0.0+100,200 "));
    }

    @Test
    public void devicesAndBinariesAreFound() throws Exception
    {
        rig.run(new AsyncTaskThread(engine, 41));
        assertTrue(EngineRig.logged("EVENT,video devices: "));
        rig.run(new AsyncTaskThread(engine, 42));
        assertTrue(EngineRig.logged("EVENT,ffmpeg binary: /usr/bin/ffmpeg"));
        rig.run(new AsyncTaskThread(engine, 53, 1));
        assertTrue(EngineRig.logged("EVENT,ffplay binary: /usr/bin/ffplay"));
        assertEquals(java.util.Arrays.asList("ffmpeg", "-vf", "scale='min(1280,iw)':-2", "-window_title", "My phone"),
                java.util.Arrays.asList(engine.splitCommand("ffmpeg -vf \"scale='min(1280,iw)':-2\" -window_title \"My phone\"")));
    }
}
