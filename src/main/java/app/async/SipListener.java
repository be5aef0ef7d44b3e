package app.async;

/**
 * Handed in by the engine's user as engine.listener; the engine's tasks call it back.
 */
public interface SipListener
{
    /**
     * An event for the user: 27 means the server contact lists were updated.
     */
    void sendEvent(int event, Object data, int line, String param1, String param2);

    /**
     * Runs the user's logic that must precede the engine's initialisation (task 44).
     */
    void preInit();

    /**
     * Asks for the SIP stack to be restarted, for example after the server address changed.
     */
    void restart(boolean reconnect, int reason);

    /**
     * Runs the delayed start-up checks while no call is up (task 46).
     */
    void startupCheck();
}
