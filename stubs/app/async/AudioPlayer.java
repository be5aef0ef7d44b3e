package app.async;

/**
 * Stand-in for the media engine's audio player, which is not rebuilt here: it only keeps
 * whether it was closed.
 */
public class AudioPlayer
{
    public volatile boolean closed = false;

    public void close()
    {
        closed = true;
    }
}
