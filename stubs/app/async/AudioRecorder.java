package app.async;

/**
 * Stand-in for the media engine's audio recorder, which is not rebuilt here: it only keeps
 * whether it was closed.
 */
public class AudioRecorder
{
    public volatile boolean closed = false;

    public void close()
    {
        closed = true;
    }
}
