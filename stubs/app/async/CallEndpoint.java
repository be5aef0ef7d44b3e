package app.async;

/**
 * Stand-in for a call's media endpoint of the SIP and media engine, which is not rebuilt here.
 * It holds what the video and media tasks read: the line, the ports, the keys and the remote
 * video SDP section.
 */
public class CallEndpoint
{
    public int line = 1;
    public String callId = "";
    public int audioPort = -1;
    public int videoPort = -1;
    public String localAddress = "127.0.0.1";
    public String localKey = "";
    public String remoteKey = "";
    public MediaDescription mediaDescription = new MediaDescription("");
    public int mediaMode = -1;

    /**
     * Starts the call's media in the given mode; returns 1 once started.
     */
    public int startMedia(int mode, String params)
    {
        mediaMode = mode;
        return 1;
    }

    /**
     * Where the remote side wants our video: its SDP's address and video port.
     */
    public String getVideoSendTarget()
    {
        return mediaDescription.address + ":" + PhoneEngine.intToString(mediaDescription.port);
    }

    /**
     * Where the remote video arrives: our address and video port.
     */
    public String getVideoReceiveSource()
    {
        return localAddress + ":" + PhoneEngine.intToString(videoPort);
    }
}
