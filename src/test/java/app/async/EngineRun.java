package app.async;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * An example run of the engine's tasks under Robolectric, the Android host: the real PhoneEngine
 * with a listener, against the SIP server API stand-in. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRun implements SipListener
{
    private int printed = 0;

    @Test
    public void run() throws Exception
    {
        PhoneEngine engine = new PhoneEngine(RuntimeEnvironment.getApplication());
        engine.logLevel = 5;
        engine.listener = this;
        engine.localIpProbeHost = "127.0.0.1";
        ContactApiServer api = new ContactApiServer(new HashSet<String>(Arrays.asList("alice", "bob")));
        engine.apiAddress = api.url();
        engine.queriedContacts = "alice,carol";
        engine.contactNotify = true;
        engine.contactSource = "server";
        try
        {
            show(new AsyncTaskThread(engine, 9));
            System.out.println("  temp folder: " + engine.tempDir);
            show(new AsyncTaskThread(engine, 14));
            show(new AsyncTaskThread(engine, 4, api.url() + "?contacts=bob", ""));
            show(new AsyncTaskThread(engine, 5, "contacts=alice,carol"));
            System.out.println("  existing: " + engine.existingContacts + " missing: " + engine.missingContacts);
            show(new AsyncTaskThread(engine, 2, "MY-KEY"));
            show(new AsyncTaskThread(engine, 19));
        }
        finally
        {
            api.stop();
        }
    }

    private void show(AsyncTaskThread task) throws InterruptedException
    {
        task.join();
        System.out.println(task.taskName(-1) + ": result " + task.result + ", answer \"" + task.answer + "\"");
        for (String line : EngineRig.notifications().subList(printed, EngineRig.notifications().size()))
        {
            System.out.println("  API notification: " + line);
            printed++;
        }
    }

    @Override
    public void sendEvent(int event, Object data, int line, String param1, String param2)
    {
        System.out.println("  listener event " + event);
    }

    @Override
    public void preInit() {}

    @Override
    public void restart(boolean reconnect, int reason) {}

    @Override
    public void startupCheck() {}
}
