package app.async;

/**
 * Stand-in for the phone core of the SIP and media engine, which is not rebuilt here. It keeps
 * the state that the engine's tasks read: calls are counted, a stop sets the engine's stopping
 * flag and closes the API server, an exit also sets exiting.
 */
public class PhoneCore
{
    public final PhoneEngine engine;
    public final ApiServer apiServer;
    public int callCount = 0;
    public int connectionResets = 0;

    public PhoneCore(PhoneEngine _engine)
    {
        engine = _engine;
        apiServer = new ApiServer(_engine);
    }

    public int call(int line, String number)
    {
        callCount++;
        engine.log(5, "EVENT,call " + PhoneEngine.intToString(callCount) + " to " + number);
        return callCount;
    }

    public void hangup(int line)
    {
        if (callCount > 0) callCount--;
        engine.log(5, "EVENT,hangup, calls left: " + PhoneEngine.intToString(callCount));
    }

    public void resetConnections()
    {
        connectionResets++;
    }

    public void stop(int mode)
    {
        engine.stopping = true;
        apiServer.close();
    }

    public void exit()
    {
        stop(PhoneEngine.stopMode);
        engine.exiting = true;
    }

    public void exitEx()
    {
        exit();
    }
}
