/*
 * Runs one background job per thread. The job is chosen by a numeric taskType and fed through
 * public parameter fields that a constructor fills before the thread starts. run() sets the thread
 * priority, then dispatches on taskType to engine work: DNS lookups, HTTP and API requests, file
 * writes, SIP stack shutdown, and starting or stopping ffmpeg and ffplay child processes. It then
 * logs the outcome and calls markDone(). Tasks chain each other: starting a process spawns reader
 * tasks, readers that see a process end spawn stop tasks, and stop tasks spawn backup stop tasks
 * and reader-closing tasks. Most shared state lives on PhoneEngine, and stopRequested,
 * engine.exiting and isAlive() together decide when sleeps, waits and read loops end early.
 */
package app.async;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import com.mizuvoip.jvoip.SipStack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Each instance runs its run() once and leaves its output in result and answer or in engine
 * fields. The constructor taking only the engine does not start the thread; every other
 * constructor starts it before returning.
 */
public final class AsyncTaskThread extends Thread
{
    /**
     * Written by requestStop() and markDone() from any thread and polled by the task thread, so it
     * is volatile. Once it is true, sleepUnlessStopped and awaitTimeout return false and the
     * reader loops of tasks 37 to 40 end at their next check.
     */
    public volatile boolean stopRequested = false;
    /**
     * Generic integer inputs whose meaning depends on taskType. For example: a delay in
     * milliseconds for task 9, a line number for tasks 31 to 40, the video kind (5, 6 or anything
     * else) in intParam2 for the ffplay tasks, and the port for task 26.
     */
    public int intParam1 = 0, intParam2 = 0;
    /**
     * Generic string inputs. Tasks 7, 8 and 45 take the host in stringParam1 and a mode word in
     * stringParam2. Task 29 removes stringParam2 and task 30 removes stringParam1 from
     * engine.pendingWrites. Both fields start as empty strings, so the equals and length calls in
     * run() work when a constructor leaves them unset.
     */
    public String stringParam1 = "", stringParam2 = "";
    /**
     * The default 1 maps to MATASK_NONE, which reaches the default branch of the switch and does
     * nothing.
     */
    public int taskType = 1;
    /**
     * Output read after the task finishes: startMedia's return for task 17, 999 for task 19, and 1
     * or 2 for task 46. It stays 0 for tasks that never set it, because setup and setupAndStart
     * reset it.
     */
    public int result;
    /**
     * Text reply of the HTTP, API, DNS and local address tasks; reset to "" before each start.
     */
    public String answer;
    /**
     * Task-specific object, cast by the case that reads it: SipStack for 10 to 13, AudioPlayer for
     * 15, AudioRecorder for 16, CallEndpoint for 17, Socket for 26, BufferedReader for 50 and
     * Process for 51 and 52. Cases that consume it set it to null so the finished task no longer
     * holds the reference.
     */
    public Object payload = null;
    /**
     * Reused as a flag. Task 18 reads it as a request for ring playback, and task 29 passes it as
     * the third argument of writeTextFile.
     */
    public boolean playback;
    /**
     * Monitor for awaitTimeout(). It is created on the first wait and notified by markDone(), so a
     * waiting thread wakes as soon as the task ends instead of at the end of its current 100 ms
     * slice.
     */
    public Object lock = null;
    public PhoneEngine engine;
    /**
     * Static, so every task instance shares it. Task 18 sets it to 1 or 0 from playback and may
     * then reset it to -1.
     */
    public static int ringState = -1;
    /**
     * Bytes handed to writeBinaryFile by task 30, together with intParam1 and stringParam1.
     */
    public byte[] data = null;

    /**
     * Resets the output and wait fields without starting the thread, so a holder of an unstarted
     * instance can fill parameters before calling start() itself.
     */
    public final void setup(PhoneEngine _engine)
    {
        setName("MAsyncTask");
        engine = _engine;
        result = 0;
        answer = "";
        playback = false;
        lock = null;
    }

    public AsyncTaskThread(PhoneEngine _engine)
    {
        setup(_engine);
    }

    /**
     * Same reset as setup() plus taskType, then start(). Parameter fields must already hold their
     * values here: start() makes earlier writes visible to the new thread, while values assigned
     * afterwards may be read by run() before or after they change.
     */
    public final void setupAndStart(PhoneEngine _engine, int taskType_)
    {
        setName("MAsyncTask");
        engine = _engine;
        result = 0;
        answer = "";
        taskType = taskType_;
        playback = false;
        lock = null;
        start();
    }

    public AsyncTaskThread(PhoneEngine engine, int taskType_)
    {
        setupAndStart(engine,taskType_);
    }

    /**
     * These constructors store their arguments before calling setupAndStart, which is what lets
     * run() see them; each returns with the thread already running.
     */
    public AsyncTaskThread(PhoneEngine engine, int taskType_, String stringParam1_)
    {
        stringParam1 = stringParam1_;
        setupAndStart(engine,taskType_);
    }

    public AsyncTaskThread(PhoneEngine engine, int taskType_, Object payload_)
    {
        payload = payload_;
        setupAndStart(engine,taskType_);
    }

    public AsyncTaskThread(PhoneEngine engine, int taskType_, Object payload_, String stringParam1_)
    {
        stringParam1 = stringParam1_;
        payload = payload_;
        setupAndStart(engine,taskType_);
    }


    public AsyncTaskThread(PhoneEngine engine, int taskType_, String stringParam1_, String stringParam2_)
    {
        stringParam1 = stringParam1_;
        stringParam2 = stringParam2_;
        setupAndStart(engine,taskType_);
    }

    public AsyncTaskThread(PhoneEngine engine, int taskType_, int intParam1_)
    {
        intParam1 = intParam1_;
        setupAndStart(engine,taskType_);
    }

    public AsyncTaskThread(PhoneEngine engine, int taskType_, String stringParam1_,String stringParam2_,int intParam1_)
    {
        stringParam1 = stringParam1_;
        stringParam2 = stringParam2_;
        intParam1 = intParam1_;
        setupAndStart(engine,taskType_);
    }

    /**
     * Always starts task 26. The socket goes to payload and the port to intParam1, which is what
     * case 26 passes on to handleSrvClient.
     */
    public AsyncTaskThread(PhoneEngine engine, Object socket_,int port_)
    {
        payload = socket_;
        intParam1 = port_;
        setupAndStart(engine, 26);
    }

    /**
     * run() uses this form to spawn the ffplay tasks 35, 36, 39 and 40, with intParam1 as the line
     * and intParam2 as the video kind.
     */
    public AsyncTaskThread(PhoneEngine engine, int taskType_, int intParam1_,int intParam2_)
    {
        intParam1 = intParam1_;
        intParam2 = intParam2_;
        setupAndStart(engine,taskType_);
    }


    /**
     * Maps a task number to the label used for thread registration, priority names and logs. A
     * negative argument means this task's own type, so taskName(-1) on a type 7 task gives
     * "MATASK_DNSLOOKUP_SRV". Numbers without a case, such as 47, 48 or anything above 54, give
     * "MATASK_UNKNOWN_" plus the number, for example "MATASK_UNKNOWN_47".
     */
    public final String taskName(int type)
    {
        if (type < 0) type = taskType;
        switch (type)
        {
            case 1 : return "MATASK_NONE";
            case 2 : return "MATASK_CHECKLICENSE";
            case 3 : return "MATASK_CHECKGEO";
            case 4 : return "MATASK_HTTPREQ";
            case 5 : return "MATASK_APIREQ";
            case 6 : return "MATASK_USERLICENSEKEYINPUT";
            case 7 : return "MATASK_DNSLOOKUP_SRV";
            case 8 : return "MATASK_DNSLOOKUP_A";
            case 9 : return "MATASK_COMMONINIT2";
            case 10 : return "MATASK_API_Stop";
            case 11 : return "MATASK_API_FullStop";
            case 12 : return "MATASK_API_Exit";
            case 13 : return "MATASK_API_ExitEx";
            case 14 : return "MATASK_LOCALIPFROMGOO";
            case 15 : return "MATASK_AUDICLOSE_PLAYER";
            case 16 : return "MATASK_AUDICLOSE_RECORDER";
            case 17 : return "MATASK_STARTMEDIA";
            case 18 : return "MATASK_PLAYRINGTONE";
            case 19 : return "MATASK_GETAUDIOCFG";
            case 20 : return "MATASK_REFRESHMIXERS";
            case 21 : return "MATASK_LCCERRDSPLAY";
            case 22 : return "MATASK_WPAPI_TCPSERVER";
            case 23 : return "MATASK_WPAPI_TLSSERVER";
            case 24 : return "MATASK_WPAPI_TCPCLIENT";
            case 25 : return "MATASK_WPAPI_TCPUDP";
            case 26 : return "MATASK_WPAPI_SRVTCPCLIENT";
            case 27 : return "MATASK_TLSCERTDOWNLOAD";
            case 28 : return "MATASK_ASKFORWHITELIST";
            case 29 : return "MATASK_WRITETEXTFILE";
            case 30 : return "MATASK_WRITEBINARYFILE";
            case 31 : return "MATASK_START_FFMPEG";
            case 32 : return "MATASK_START_FFPLAY";
            case 33 : return "MATASK_STOP_FFMPEG";
            case 34 : return "MATASK_STOP_FFMPEG2";
            case 35 : return "MATASK_STOP_FFPLAY";
            case 36 : return "MATASK_STOP_FFPLAY2";
            case 37 : return "MATASK_FFMPEG_STDOUT";
            case 38 : return "MATASK_FFMPEG_STDERR";
            case 39 : return "MATASK_FFPLAY_STDOUT";
            case 40 : return "MATASK_FFPLAY_STDERR";
            case 41 : return "MATASK_GETVIDEODEVICES";
            case 42 : return "MATASK_CHCECKFFMPEGBIN";
            case 43 : return "MATASK_TEST";
            case 44 : return "MATASK_MAINLOGICPREINIT";
            case 45 : return "MATASK_DNSLOOKUP_G";
            case 46 : return "MATASK_DELAYEDSTARTUPTASKS";
            case 49 : return "MATASK_GETMIXERINFO";
            case 50 : return "MATASK_STOPBUFFEREDREADER";
            case 51 : return "MATASK_PROCESSDESTROY";
            case 52 : return "MATASK_PROCESSDESTROY2";
            case 53 : return "MATASK_CHCECKFFMPEGBINX";
            case 54 : return "MATASK_STOPAUDIOCLIP";
            default:return "MATASK_UNKNOWN_" + type;
        }
    }

    /**
     * Splits queriedContacts and sorts each entry into existingContacts or missingContacts by
     * whether res holds "contact:". Example: res "a:1,b:0" and queried "a,c" adds a to existing
     * and c to missing. Task 5 passes the full answer.
     */
    public final void handleContactListAnswer(String res)
    {
        try
        {
            // Wrapping the answer in commas lets a contact match only as a whole key. ",b:" finds
            // b in ",a:1,b:0," but not in ",ab:1,", which a bare "b:" search would match.
            String answerList = "," + res + ",";
            String remaining = "," + engine.queriedContacts + ",";
            // The loop takes one token per pass and handles at most 5000 queried contacts.
            for (int ii = 0; ii < 5000; ii++)
            {
                String contact = engine.firstToken(remaining, ",", false, -1);
                remaining = engine.afterFirstToken(remaining, ",", false, -1);
                // Empty tokens are skipped without touching either list.
                if (contact.length() > 0)
                {
                    if (answerList.contains("," + contact + ":"))
                    {
                        // Both lists are kept in ",a,b," form. An empty list is seeded with ","
                        // first, so the ",name," containment test also works for the first entry
                        // and a name is never added twice.
                        if (!engine.existingContacts.contains("," + contact + ","))
                        {
                            if (engine.existingContacts.length() < 1) engine.existingContacts = ",";
                            engine.existingContacts = engine.existingContacts + contact + ",";
                        }
                    }
                    else if (!engine.missingContacts.contains("," + contact + ","))
                    {
                        if (engine.missingContacts.length() < 1) engine.missingContacts = ",";
                        engine.missingContacts = engine.missingContacts + contact + ",";
                    }
                }
                // Stops once fewer than two characters remain, since a single character can be at
                // most a separator.
                if (remaining.length() < 2) break;
            }
        }
        catch (Throwable t)
        {
            engine.logThrowable(3, "HandleContactlistExistAnswera", t);
        }

        // A separate try block, so the listener still gets event 27 after a failure while
        // splitting the list.
        try
        {
            // The event fires when contact notification is on and contactSource holds more than
            // one character, whether or not either list changed.
            if (engine.contactNotify && engine.contactSource.length() > 1)
            {
                SipListener listener = engine.listener;
                if (listener != null) listener.sendEvent(27, null, -1, "", "");
            }
        }
        catch (Throwable t)
        {
            engine.logThrowable(3, "HandleContactlistExistAnswerb", t);
        }
    }

    /**
     * Tear-down used by task 12. It takes the SipStack out of payload, removes video, calls exit()
     * on the stack's phone core and then clears st.common. A null stack or core ends the method
     * early. It has no try block of its own, so an exception reaches run()'s outer catch and is
     * logged there.
     */
    public final void apiExit()
    {
        SipStack st = (SipStack)payload;
        payload = null;
        if (st == null) return;
        st.RemoveVideo();
        PhoneCore core = st.phone;
        if (core == null) return;
        core.exit();
        st.common = null;
    }

    /**
     * Same sequence as apiExit but calls exitEx(); used by task 13.
     */
    public final void apiExitEx()
    {
        SipStack st = (SipStack)payload;
        payload = null;
        if (st == null) return;
        st.RemoveVideo();
        PhoneCore core = st.phone;
        if (core == null) return;
        core.exitEx();
        st.common = null;
    }

    /**
     * Task 11. The static fullStopRequested flag is raised first, so it is set even when payload
     * holds no stack. Push notifications are switched off with SetPushNotifications(0, "", "", "")
     * before the core stops with the engine-wide stopMode. Errors are logged at level 2 and not
     * rethrown.
     */
    public final void apiFullStop()
    {
        try
        {
            PhoneEngine.fullStopRequested = true;
            SipStack st = (SipStack)payload;
            payload = null;
            if (st == null) return;
            st.RemoveVideo();
            st.SetPushNotifications(0, "", "", "");
            PhoneCore core = st.phone;
            if (core == null) return;
            core.stop(PhoneEngine.stopMode);
        }
        catch (Throwable t)
        {
            engine.logError(2, "SIPStack FullStop", t);
        }
    }

    /**
     * Task 10: the same stop as apiFullStop, but fullStopRequested and push notifications are left
     * as they are.
     */
    public final void apiStop()
    {
        try
        {
            SipStack st = (SipStack)payload;
            payload = null;
            if (st == null) return;
            st.RemoveVideo();
            PhoneCore core = st.phone;
            if (core == null) return;
            core.stop(PhoneEngine.stopMode);
        }
        catch (Throwable t)
        {
            engine.logError(2, "SIPStack Stop", t);
        }
    }

    /**
     * Runs at the end of every run() and may also be called from other threads. Setting
     * stopRequested first makes every sleep and read loop in this task end. It then wakes any
     * thread parked in awaitTimeout(). alreadyStopped records whether a stop had already been
     * requested before this call.
     */
    public final void markDone()
    {
        try
        {
            boolean alreadyStopped = stopRequested;
            stopRequested = true;

            // Copying lock into a local guarantees that the object locked and the object notified
            // are the same, even if the field changes meanwhile.
            Object waitLock = lock;
            if (waitLock != null)
            {
                synchronized (waitLock)
                {
                    // Wakes awaitTimeout(), which re-checks stopRequested after its wait and
                    // returns.
                    waitLock.notifyAll();
                }
            }

            // Taken only on the first stop of a task that has waited before (lock set) and is
            // still running, and it lowers the thread priority. Because stopRequested is already
            // true here, sleepUnlessStopped returns false on its first check instead of pausing.
            if (lock != null && !alreadyStopped && !engine.exiting && isAlive())
            {
                engine.setLowPriority("MAsyncTask_" + taskName(taskType));
                sleepUnlessStopped(5000);
            }
        }
        catch (Throwable ignore) {}
    }

    /**
     * Returns false only while no stop is requested, the engine is not exiting and this thread is
     * running. isAlive() is false before start() and after run() ends, so an unstarted or finished
     * task also counts as stopped. After tasks 10 to 13 set engine to null, reading engine.exiting
     * throws and the catch makes this return true.
     */
    public final boolean isStopped()
    {
        try
        {
            if (!stopRequested && !engine.exiting && isAlive()) return false;
        }
        catch (Throwable ignore) {}
        return true;    //treated as stopped on error
    }

    /**
     * Only sets the flag. The task notices it at its next check, so a blocking readLine or engine
     * call already in progress runs to completion first.
     */
    public final void requestStop()
    {
        try
        {
            stopRequested = true;
        }
        catch (Throwable ignore) {}        
    }

    /**
     * Sleeps in 100 ms steps so a stop is noticed within about 100 ms. Returns true if the time
     * passed and the task may go on. Returns false if it was stopped, the engine is exiting, the
     * thread is not running, or an exception occurred. Task 46 uses the result to abandon its
     * work.
     */
    public final boolean sleepUnlessStopped(long msec)
    {
        try
        {
            // A wait under 100 ms is one sleep with a check before and after it.
            if (msec < 100)
            {
                if (!stopRequested && !engine.exiting && isAlive())
                {
                    Thread.sleep(msec);
                    if (!stopRequested && !engine.exiting && isAlive()) return true;
                }
                return false;
            }

            // The step count truncates: 3300 ms gives 33 steps and 150 ms gives 1 step of 100 ms,
            // so the wait can be up to 99 ms shorter than asked.
            int cycles = ((int)msec)/100;

            long start = SystemClock.elapsedRealtime();
            for (long ii = 0; ii < cycles; ii++)
            {
                if (stopRequested || engine.exiting || !isAlive()) return false;

                // Ends early with success once real elapsed time passes msec, which can happen
                // when single sleeps overrun.
                if (SystemClock.elapsedRealtime() - start > msec) return true;

                Thread.sleep(100);
            }

            return !stopRequested && !engine.exiting && isAlive();
        }
        catch (Throwable e)
        {
            if (engine != null) engine.logThrowable(3, "MAsyncTask Wait", e);
        }
        return false;
    }

    /**
     * Waits up to msec on the lock monitor in 100 ms slices and wakes early when markDone()
     * notifies. It returns whether at least one slice was entered, not whether the full time
     * elapsed. A task that is already stopped or not running returns false at once; a stop during
     * the loop returns true if any slice ran. Running out of time while the task is still live
     * logs a level 3 warning.
     */
    public final boolean awaitTimeout(long msec)
    {
        boolean waited = false;

        try
        {
            if (stopRequested || engine.exiting || !isAlive()) return false;

            int cycles = ((int)msec)/100;
            long start = SystemClock.elapsedRealtime();

            // Creating the monitor here is what gives markDone() something to notify.
            if (lock == null) lock = new Object();

            long ii = 0;
            while (ii < cycles)
            {
                if (stopRequested || engine.exiting || !isAlive()) return waited;

                if (SystemClock.elapsedRealtime() - start > msec) break;

                Object waitLock = lock;
                // The field can be cleared meanwhile (setup() sets it to null); the wait then
                // ends.
                if (waitLock == null) break;

                synchronized (waitLock)
                {
                    waited = true;
                    // wait releases the monitor while sleeping, so markDone() can enter it to
                    // notify. ii counts slices, so 1000 ms allows at most 10 waits.
                    lock.wait(100);
                    ii++;
                }
            }

            // Running out is detected either by using all slices or by the clock passing msec.
            if (engine != null && engine.logLevel >= 3 && (ii >= cycles || SystemClock.elapsedRealtime() - start > msec))
            {
                if (!stopRequested && !engine.exiting && isAlive()) engine.logEvent(3, "EVENT,(warn) thread wait timeout " + Long.toString(msec) + " " + Long.toString(cycles) + " for task: " + taskName(taskType), false);
            }
        }
        catch (Throwable e)
        {
            // Any exception, including an interruption of wait, is logged, and the method returns
            // whatever waited held at that point.
            if (engine != null) engine.logThrowable(3, "MAsyncTask abrupt termination " + taskName(taskType), e);
        }

        return waited;
    }

    /**
     * Runs the task once: register the thread, set its priority, log the start, dispatch on
     * taskType, log the finish, then markDone(). Exceptions from any case are caught and logged at
     * level 2.
     */
    @Override
    public final void run()
    {
        long start = 0;
        try
        {
            if (engine != null)
            {
                engine.registerThread(taskName(taskType));

                // Tasks 17 and 53 run at high priority. Tasks 2 to 6, 27, 29, 42, 45, 46, 50 and
                // 52 run low. Tasks 22 to 25, 33, 34, 36 to 40, 54, and 32 when intParam2 is 5 or
                // more run normal. Every other task keeps the priority it inherited.
                if (taskType == 17 || taskType == 53)
                {
                    engine.setHighPriority("MAsyncTask_" + taskName(taskType));
                }
                else if (taskType == 50 || taskType == 52 || taskType == 2 || taskType == 3 ||
                        taskType == 4 || taskType == 5 || taskType == 6 || taskType == 27 ||
                        taskType == 29 || taskType == 42 || taskType == 45 || taskType == 46)
                {
                    engine.setLowPriority("MAsyncTask_" + taskName(taskType));
                }
                else if ((taskType == 32 && intParam2 >= 5) ||
                        taskType == 22 ||
                        taskType == 54 ||
                        taskType == 23 ||
                        taskType == 24 ||
                        taskType == 25 ||
                        taskType == 33 ||
                        taskType == 34 ||
                        taskType == 36 ||
                        taskType == 37 ||
                        taskType == 38 ||
                        taskType == 39 ||
                        taskType == 40)
                {
                    engine.setNormalPriority("MAsyncTask_" + taskName(taskType));
                }

                // At level 5 the start is logged with its parameters; for task 29 stringParam1 is
                // left out of the line.
                if (engine.logLevel >= 5)
                {
                    if (taskType == 29) engine.log(5, "EVENT,async task start " + taskName(taskType) + " (pb: " + PhoneEngine.boolToString(playback) + " pi1: " + PhoneEngine.intToString(intParam1) + " pi2: " + PhoneEngine.intToString(intParam2) + " p2: " + stringParam2 + ")");
                    else engine.log(5, "EVENT,async task start " + taskName(taskType) + " (pb: " + PhoneEngine.boolToString(playback) + " pi1: " + PhoneEngine.intToString(intParam1) + " pi2: " + PhoneEngine.intToString(intParam2) + " p1: " + stringParam1 + " p2: " + stringParam2 + ")");
                }
            }

            // The timestamp is taken after registration and logging, so the "finished in" figure
            // covers the switch only.
            start = PhoneEngine.now();

            // A task asked to stop between construction and this point skips its work and goes
            // straight to markDone().
            if (stopRequested)
            {
                markDone();
                return;
            }

            switch (taskType)
            {
                case 2: engine.checkLicense(stringParam1); break;     // MATASK_CHECKLICENSE
                case 3: engine.checkGeo(false); break;                 // MATASK_CHECKGEO
                case 4 :    // MATASK_HTTPREQ
                {
                    // The reply becomes answer and is sent to the API as "ANSWER,RESULT:<reply>,
                    // REQUEST:<stringParam1>,EOFANSWER". An empty reply is sent as "ERROR: no
                    // answers", so RESULT is never empty.
                    String res = engine.httpRequest(stringParam1, stringParam2);
                    if (res.length() < 1) res = "ERROR: no answers";
                    answer = res;
                    engine.notifyApi("ANSWER,RESULT:" + res + ", REQUEST:" + stringParam1 + ",EOFANSWER");
                    engine.log(5, "EVENT,http async api req answer is " + res);
                    break;
                }
                case 5:     // MATASK_APIREQ
                {
                    String res = engine.apiRequest(stringParam1);
                    // An empty reply becomes "noneexists". Because that text has no "name:"
                    // entries, handleContactListAnswer then puts every non-empty queried contact
                    // into missingContacts.
                    if (res.length() < 1) res = "noneexists";
                    // The API and the contact handling get the full answer; the stored answer and
                    // the log get at most 100 characters.
                    engine.notifyApi("SERVERCONTACTS," + res);

                    String full = res;
                    if(res.length() > 100) res = res.substring(0,100);
                    answer = res;
                    engine.log(5, "EVENT,api req answer is " + res);
                    handleContactListAnswer(full);
                    break;
                }
                case 6: engine.licenseKeyInput(stringParam1); break;  // MATASK_USERLICENSEKEYINPUT
                case 7 :    // MATASK_DNSLOOKUP_SRV
                {
                    // A missing host ends the task before the counter is raised, so this path
                    // leaves dnsSrvRequests unchanged.
                    if (stringParam1 == null || stringParam1.length() < 1)
                    {
                        engine.log(5, "EVENT,async task no dns lookup parameter a");
                        break;
                    }
                    // Counts SRV lookups in progress. It is lowered again after the lookup, with a
                    // floor at zero.
                    engine.dnsSrvRequests++;

                    // Tags this lookup in engine.dnsTasks. For example, thread id 42 and host
                    // "h.example" give "s+42+h.example;". The tag is appended unless already
                    // present and removed by replaceText when the lookup ends.
                    String tid = "s+" + PhoneEngine.longToString(Thread.currentThread().getId()) + "+" + stringParam1 + ";";
                    // Only the exact word "forced" in stringParam2 passes true to resolveSrv;
                    // intParam1 is handed through unchanged.
                    boolean forced = stringParam2.equals("forced");

                    if (!engine.dnsTasks.contains(";" + tid)) engine.dnsTasks = engine.dnsTasks + tid;

                    String res = engine.resolveSrv(stringParam1, forced, intParam1);
                    // A null or empty result is stored as "-", so answer and lastDnsSrvResult are
                    // non-empty after the lookup.
                    if (res == null || res.length() < 1) res = "-";
                    answer = res;

                    if (engine.logLevel >= 5)
                    {
                        // One fixed host is kept out of the level 5 log unless the log level is 7
                        // or higher.
                        if (engine.logLevel >= 7 || !stringParam1.equalsIgnoreCase("mnt.server.example")) engine.log(5, "EVENT,async task dns srv finished for " + stringParam1 + ": " + res);
                    }

                    if (engine.dnsSrvRequests>0) engine.dnsSrvRequests--;
                    // The host, the result and dnsSrvDone are published on the engine; dnsSrvDone
                    // is set to 1 here and not reset by this task.
                    engine.lastDnsSrvHost = stringParam1;
                    engine.lastDnsSrvResult = res;
                    engine.dnsSrvDone = 1;
                    engine.dnsTasks = engine.replaceText(engine.dnsTasks,tid,"");
                    break;
                }
                case 8 :    // MATASK_DNSLOOKUP_A
                {
                    if (stringParam1 == null || stringParam1.length() < 1)
                    {
                        engine.log(5, "EVENT,async task no dns lookup parameter a");
                        break;
                    }
                    // Same flow as the SRV case, using the tag prefix "a+", the dnsARequests
                    // counter and the lastDnsA fields.
                    engine.dnsARequests++;

                    String tid = "a+" + PhoneEngine.longToString(Thread.currentThread().getId()) + "+" + stringParam1 + ";";
                    boolean forced = stringParam2.equals("forced");

                    if (!engine.dnsTasks.contains(";" + tid)) engine.dnsTasks = engine.dnsTasks + tid;

                    String res;
                    // A dnsMode other than 0 selects resolveHostAlt; 0 uses resolveHost. Both get
                    // the same host, forced flag and intParam1.
                    if (engine.dnsMode != 0) res = engine.resolveHostAlt(stringParam1, forced, intParam1);
                    else res = engine.resolveHost(stringParam1, forced, intParam1);

                    if (res == null || res.length() < 1) res = "-";
                    answer = res;

                    if (engine.logLevel >= 5)
                    {
                        if (engine.logLevel >= 7 || !stringParam1.equalsIgnoreCase("mnt.server.example")) engine.log(5, "EVENT,async task dns a finished for " + stringParam1 + ": " + res);
                    }

                    if (engine.dnsARequests>0) engine.dnsARequests--;
                    engine.lastDnsAHost = stringParam1;
                    engine.lastDnsAResult = res;
                    engine.dnsADone = 1;
                    engine.dnsTasks = engine.replaceText(engine.dnsTasks,tid,"");
                    break;
                }
                case 9 :    // MATASK_COMMONINIT2
                {
                    // intParam1 is a delay in milliseconds before commonInit; 0 or less starts it
                    // at once.
                    if (intParam1 > 0) sleepUnlessStopped(intParam1);
                    if (engine != null) engine.commonInit();
                    break;
                }
                case 10 :   // MATASK_API_Stop
                {
                    apiStop();
                    // Tasks 10 to 13 drop the engine reference after the stack call. The finish
                    // log then skips itself because it checks engine for null, and isStopped()
                    // reports true through its catch.
                    engine = null;
                    break;
                }
                case 11 :   // MATASK_API_FullStop
                {
                    apiFullStop();
                    engine = null;
                    break;
                }
                case 12 :   // MATASK_API_Exit
                {
                    apiExit();
                    engine = null;
                    break;
                }
                case 13 :   // MATASK_API_ExitEx
                {
                    apiExitEx();
                    engine = null;
                    break;
                }
                case 14:    // MATASK_LOCALIPFROMGOO
                {
                    // The result, or "-" when empty, is stored both in answer and in
                    // engine.localIp; localIpRequests is raised before the request and lowered
                    // after it.
                    engine.localIpRequests++;
                    String res = engine.localIpFromGoogle();
                    if (res.length() < 1) res = "-";
                    answer = res;
                    engine.log(6, "EVENT,async task local addr from google: " + res);
                    engine.localIp = res;
                    engine.localIpRequests--;
                    break;
                }
                case 15 :   // MATASK_AUDICLOSE_PLAYER
                {
                    // The close runs on this worker thread. payload is cleared first, so the task
                    // drops its reference whether or not close succeeds.
                    AudioPlayer player = (AudioPlayer)payload;
                    payload = null;
                    if (player != null) player.close();
                    break;
                }
                case 16 :   // MATASK_AUDICLOSE_RECORDER
                {
                    AudioRecorder recorder = (AudioRecorder)payload;
                    payload = null;
                    if (recorder != null) recorder.close();
                    break;
                }
                case 17 :   // MATASK_STARTMEDIA
                {
                    // A null endpoint ends the task with result still 0.
                    CallEndpoint ep = (CallEndpoint)payload;
                    payload = null;

                    if (ep == null) break;

                    // Raises the priority again under the name "startmedia" just before
                    // startMedia; intParam1 and stringParam1 pass straight through and its return
                    // value becomes result.
                    engine.setHighPriority("startmedia");

                    result = ep.startMedia(intParam1, stringParam1);

                    break;
                }
                case 18 :   // MATASK_PLAYRINGTONE
                {
                    // playback is cleared when ringing is disabled, then ringState becomes 1 for
                    // playback or 0 otherwise. With a phone present and playback still true, it is
                    // reset to -1. Example: playback true, ringDisabled false and a phone set go 1
                    // then -1; ringDisabled true gives 0.
                    if (playback && engine.ringDisabled) playback = false;

                    if (playback) ringState = 1;
                    else ringState = 0;

                    if (stringParam2.length() > 0) stringParam2.equalsIgnoreCase("outgoingcall");

                    if (engine.phone != null && playback)
                    {
                        if (ringState == 0 && engine.logLevel >= 5) engine.log(5, "EVENT,ring stopped while start finished. Stopping again");
                        ringState = -1;
                    }
                    break;
                }
                case 19:    // MATASK_GETAUDIOCFG
                {
                    // Sets result to 999 and does nothing else.
                    result = 999;
                    break;
                }
                case 21 :   // MATASK_LCCERRDSPLAY
                {
                    engine.displayLicenseError();
                    break;
                }
                case 22 :   // MATASK_WPAPI_TCPSERVER
                {
                    // Server mode 2 for task 22 and mode 4 for task 23. engine.phone must be set
                    // here; otherwise the NullPointerException is caught and logged by run().
                    engine.phone.apiServer.startServer(2);
                    break;
                }
                case 23 :   // MATASK_WPAPI_TLSSERVER
                {
                    engine.phone.apiServer.startServer(4);
                    break;
                }
                case 24 :   // MATASK_WPAPI_TCPCLIENT
                {
                    engine.phone.apiServer.startTcpClient();
                    break;
                }
                case 25 :   // MATASK_WPAPI_TCPUDP
                {
                    engine.phone.apiServer.startTcpUdp();
                    break;
                }
                case 26 :   // MATASK_WPAPI_SRVTCPCLIENT
                {
                    // The task passes itself, which gives handleSrvClient this thread's stop flag
                    // and sleep helpers. The socket reference is dropped only after that call
                    // returns.
                    engine.phone.apiServer.handleSrvClient(this, intParam1, (Socket)payload);
                    payload = null;
                    break;
                }
                case 27 :   // MATASK_TLSCERTDOWNLOAD
                {
                    engine.downloadTlsCert(false);
                    break;
                }
                case 28 :   // MATASK_ASKFORWHITELIST
                {
                    // Waits 3.3 seconds first. The return value is ignored, so the intent is still
                    // sent if the task is stopped during the wait.
                    sleepUnlessStopped(3300);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // intParam1 of 2 opens the system list of battery optimization settings. Any
                    // other value asks for an exemption for this app's own package through a
                    // "package:" URI.
                    if (intParam1 == 2)
                    {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    }
                    else
                    {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + engine.getContext().getPackageName()));
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity context on
                    // this background thread.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    engine.getContext().startActivity(intent);
                    break;
                }
                case 29 :   // MATASK_WRITETEXTFILE
                {
                    // fileWriterTask points at this task while the write runs and is cleared
                    // afterwards. The ",<stringParam2>," entry is removed from pendingWrites while
                    // holding the engine's monitor, so the removal does not interleave with other
                    // updates made under that monitor.
                    engine.fileWriterTask = this;
                    engine.writeTextFile(stringParam1, stringParam2, playback);
                    synchronized (engine)
                    {
                        engine.pendingWrites = engine.replaceText(engine.pendingWrites, "," + stringParam2 + ",", "");
                    }
                    engine.fileWriterTask = null;
                    break;
                }
                // Same pattern for binary data, with stringParam1 as the pendingWrites key and
                // intParam1 passed to writeBinaryFile.
                case 30 :   // MATASK_WRITEBINARYFILE
                {
                    engine.fileWriterTask = this;
                    engine.writeBinaryFile(data, intParam1, stringParam1);
                    synchronized (engine)
                    {
                        engine.pendingWrites = engine.replaceText(engine.pendingWrites, "," + stringParam1 + ",", "");
                    }
                    engine.fileWriterTask = null;
                    break;
                }
                case 31 :   // MATASK_START_FFMPEG
                {
                    // Task 31 builds and launches the ffmpeg command that sends local video over
                    // RTP. It first closes any earlier readers and destroys a running earlier
                    // process, so only one ffmpeg instance is tracked.
                    if (engine.logLevel >= 5) engine.log(5, "EVENT,start ffmpeg on line: " + PhoneEngine.numToString(intParam1));

                    if(engine.ffmpegStdout != null) {try {engine.ffmpegStdout.close();}catch(Throwable e) {} engine.ffmpegStdout = null;}
                    if(engine.ffmpegStderr != null) {try {engine.ffmpegStderr.close();}catch(Throwable e) {} engine.ffmpegStderr = null;}
                    if(engine.ffmpegProcess != null) {try {if (engine.isRunning(engine.ffmpegProcess)) engine.destroyProcess(engine.ffmpegProcess, true);} catch(Throwable e) {} engine.ffmpegProcess = null;}

                    // ffmpegState is 3 here, becomes 4 after a successful launch and 2 when the
                    // process fails to come up. Tasks 33 and 37 test for 4.
                    engine.ffmpegState = 3;

                    // Payload type and codec id both come from sendVideoCodec; they select the
                    // encoder and the RTP payload number below.
                    int payloadType = engine.getPayloadType(engine.sendVideoCodec);
                    int codecId = engine.getCodecId(engine.sendVideoCodec);

                    // A port below 6 counts as unset, and the choice falls through the configured
                    // port, the fallback port and a random pick. Example: with both unset, a
                    // random 15333 becomes 15334.
                    if (engine.recordPort <6) engine.recordPort = engine.configuredVideoPort;
                    if (engine.recordPort <6) engine.recordPort = engine.fallbackVideoPort;
                    if (engine.recordPort <6) {engine.recordPort = engine.randomBetween(15020,16000);if (engine.recordPort % 2 !=0) engine.recordPort++;} //keep the rtp port even

                    // If the endpoint already uses the configured video port, that configured port
                    // is moved up by 22; recordPort keeps the value chosen above.
                    if (engine.videoEndpoint != null && engine.videoEndpoint.videoPort == engine.configuredVideoPort) engine.configuredVideoPort = engine.configuredVideoPort + 22;

                    // A preset recordPort outside 6..65530 gets a fresh random pick; this pick is
                    // not forced even.
                    if (engine.recordPort <6 || engine.recordPort > 65530)
                    {
                        engine.recordPort = engine.randomBetween(15020,16000);
                    }

                    if(engine.videoEndpoint==null && engine.logLevel>3) engine.log(3,"WARNING,video ep is null on recording");

                    // Default template of placeholder words. Custom camera or screen commands
                    // replace it for source types 3 and 4 when set, and they go through the same
                    // replacements below.
                    String ffmpegcmd = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
                    if (engine.videoSourceType == 3 && engine.ffmpegCameraCommand.length() > 0)
                    {
                        ffmpegcmd = engine.ffmpegCameraCommand;
                    }
                    else if (engine.videoSourceType == 4 && engine.ffmpegScreenCommand.length() > 0)
                    {
                        ffmpegcmd = engine.ffmpegScreenCommand;
                    }

                    String generalparams = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    String rtp = "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";

                    String devicename = engine.videoDeviceName;
                    String targetip = engine.mediaAddress;
                    int targetport = engine.recordPort;
                    String heightstr = "-2";
                    String vcodec = "h264";
                    String codecparams = "";
                    String h264extra = "";

                    // In engine mode 3 with no media proxy and an endpoint, the destination comes
                    // from the endpoint's send target, with recordPort as the port fallback for
                    // parsePort.
                    if (engine.engineMode == 3 && engine.mediaProxyMode == 0 && engine.videoEndpoint != null)
                    {
                        String target = engine.videoEndpoint.getVideoSendTarget();
                        targetip = engine.parseAddress(target);
                        targetport = engine.parsePort(target, targetport);
                    }

                    String rtpmap = engine.videoEndpoint != null ? engine.videoEndpoint.mediaDescription.describe(payloadType) : "";

                    // The SDP file ffmpeg writes here is the one task 32 waits for and rewrites
                    // for type 6 playback.
                    String sdp = "-f rtp -sdp_file \"" + engine.tempDir + engine.dirSeparator + "video_rec.sdp\"";

                    // videoInputFile replaces the capture device. "true" means movie.mkv, any
                    // other non-empty value is used as the input, and an empty value keeps the
                    // device placeholders.
                    String device = engine.videoInputFile.length() > 0
                            ? (engine.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i " + engine.videoInputFile)
                            : "-f VDEVICETYPE VDEVICEINPUT";

                    // A gopSize of 0 or more adds a -g option with that value; -1 or lower adds
                    // none.
                    if (engine.gopSize > -1)
                    {
                        if (engine.gopSize < 0) generalparams = generalparams + " -g 60";
                        else generalparams = generalparams + " -g " + PhoneEngine.numToString(engine.gopSize);
                    }

                    // Codec ids select the encoder: -1020 h264, -1029 libx265, -1025 vp8, -1028
                    // vp9, -1022 h263, -1023 h261, -1024 theora, -1021 libxvid and -1027
                    // mpeg2video. Any other id keeps "h264" with empty codec parameters.
                    if (codecId == -1020)
                    {
                        vcodec = "h264";
                        codecparams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";

                        // When the negotiated packetization mode reads as 0, ffmpeg is told to
                        // send h264 in mode 0; a value toInt cannot read counts as 1.
                        if (PhoneEngine.toInt(engine.getPacketizationMode(engine.videoEndpoint, payloadType), 1) == 0)
                        {
                            rtp = "-rtpflags h264_mode0 " + "-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
                        }
                    }
                    else if (codecId == -1029)
                    {
                        vcodec = "libx265";
                        codecparams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                    }
                    else if (codecId == -1025)
                    {
                        vcodec = "vp8";
                        codecparams = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if (codecId == -1028)
                    {
                        vcodec = "vp9";
                        codecparams = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if (codecId == -1022)
                    {
                        vcodec = "h263";
                        codecparams = "";
                    }
                    else if (codecId == -1023)
                    {
                        vcodec = "h261";
                        codecparams = "";
                    }
                    else if (codecId == -1024)
                    {
                        vcodec = "theora";
                        codecparams = "";
                    }
                    else if (codecId == -1021)
                    {
                        vcodec = "libxvid";
                        codecparams = "-qscale:v VQSCALE";
                    }
                    else if (codecId == -1027)
                    {
                        vcodec = "mpeg2video";
                        codecparams = "-qscale:v VQSCALE";
                    }

                    // Quality picks size and rate defaults. 1 to 2 give 176x144, 3 to 4 give
                    // 320x240 and 5 to 6 give 640x480. 10 gives 1600x1200, 11 to 12 give
                    // 1920x1080, 13 to 17 give 2560x1440 and 18 up gives 3840x2160. 0 or less, 7,
                    // 8 and 9 fall to 1280x720 at bandwidth 2000 and 24 fps. Example: quality 6
                    // gives crf 35, bandwidth 800 and 18 fps.
                    int quality = engine.videoQualityLevel(engine.videoEndpoint);

                    int in_width, in_height, in_crf, qscale, in_bandwidth, in_frames;
                    String h264profile, in_pixelformat, h264level;

                    if (quality >= 1 && quality != 7 && quality != 8 && quality != 9)
                    {
                        if (quality <= 2)
                        {
                            in_width = 176; in_height = 144; in_crf = 40; qscale = 20; in_bandwidth = 192; in_frames = 5;
                            h264profile = "baseline"; in_pixelformat = "yuv420p"; h264level = "1.1";
                        }
                        else if (quality <= 4)
                        {
                            in_width = 320; in_height = 240; in_crf = 38; qscale = 18; in_bandwidth = 192; in_frames = 10;
                            h264profile = "baseline"; in_pixelformat = "yuv420p"; h264level = "1.2";
                        }
                        else if (quality < 9)
                        {
                            in_width = 640; in_height = 480; in_crf = 35; qscale = 16; in_bandwidth = 800; in_frames = 18;
                            h264profile = "baseline"; in_pixelformat = "yuv420p"; h264level = "2.2";
                        }
                        else if (quality <= 10)
                        {
                            in_width = 1600; in_height = 1200; in_crf = 24; qscale = 10; in_bandwidth = 3000; in_frames = 25;
                            h264profile = "high"; in_pixelformat = "yuv420p"; h264level = "4.2";
                        }
                        else if (quality <= 12)
                        {
                            in_width = 1920; in_height = 1080; in_crf = 22; qscale = 8; in_bandwidth = 5000; in_frames = 30;
                            h264profile = "high"; in_pixelformat = "yuv420p"; h264level = "4.2";
                        }
                        else if (quality <= 17)
                        {
                            in_width = 2560; in_height = 1440; in_crf = 20; qscale = 6; in_bandwidth = 8000; in_frames = 30;
                            h264profile = "high"; in_pixelformat = "yuv420p"; h264level = "5.1";
                        }
                        else
                        {
                            in_width = 3840; in_height = 2160; in_crf = 18; qscale = 4; in_bandwidth = 11000; in_frames = 30;
                            h264profile = "high"; in_pixelformat = "yuv420p"; h264level = "6.2";
                        }
                    }
                    else
                    {
                        in_width = 1280; in_height = 720; in_crf = 28; qscale = 14; in_bandwidth = 2000; in_frames = 24;
                        h264profile = "high"; in_pixelformat = "yuv420p"; h264level = "4.1";
                    }

                    // For h264, profile, pixel format, level and extra come from the SDP fmtp when
                    // parseH264Params accepts it. Non-empty configured values then override
                    // profile, pixel format and level, but not extra.
                    if (codecId == -1020)
                    {
                        if (engine.parseH264Params(engine.getFmtp(engine.videoEndpoint, payloadType, false)))
                        {
                            h264profile = engine.sdpH264Profile;
                            in_pixelformat = engine.sdpH264PixelFormat;
                            h264level = engine.sdpH264Level;
                            h264extra = engine.sdpH264Extra;
                        }
                        if (engine.h264Profile.length() > 0) h264profile = engine.h264Profile;
                        if (engine.h264PixelFormat.length() > 0) in_pixelformat = engine.h264PixelFormat;
                        if (engine.h264Level.length() > 0) h264level = engine.h264Level;
                    }

                    // Remote limits only lower the defaults. A max bitrate of 1500 against a
                    // default of 2000 gives 1500, and the buffer size becomes 3000. A frame rate
                    // limit counts only from 3 up.
                    int maxbitrate = engine.getMaxBitrate(engine.videoEndpoint, payloadType);
                    if (maxbitrate > 0 && maxbitrate < in_bandwidth) in_bandwidth = maxbitrate;

                    int maxfps = engine.getMaxFramerate(engine.videoEndpoint, payloadType);
                    if (maxfps >= 3 && maxfps < in_frames) in_frames = maxfps;

                    // Configured width and height override the table. Setting a height switches
                    // the scale filter's height from -2 to a min() against the input height.
                    if (engine.videoWidth > 0) in_width = engine.videoWidth;
                    if (engine.videoHeight > 0)
                    {
                        heightstr = "'min(VHEIGH,ih)'";
                        in_height = engine.videoHeight;
                    }

                    // Engine level to ffmpeg level: above 10 debug, 9 to 10 verbose, 6 to 8 info,
                    // 4 to 5 warning, 2 to 3 error, otherwise quiet.
                    String loglevel;
                    if (engine.logLevel>10) loglevel = "debug";
                    else if(engine.logLevel>8) loglevel = "verbose";
                    else if(engine.logLevel>5) loglevel = "info";
                    else if(engine.logLevel>3) loglevel = "warning";
                    else if(engine.logLevel>1) loglevel = "error";
                    else loglevel = "quiet";

                    String devicetype;
                    String deviceinput;
                    // Source type 4 grabs the X11 display with a fixed display string. An empty or
                    // "default" device name reads /dev/video0, and any other name goes into a
                    // video="..." input.
                    if (engine.videoSourceType == 4)
                    {
                        devicetype = "x11grab";
                        devicename = ":0.0+100,200";
                        deviceinput = "-i VDEVICENAME";
                    }
                    else if (devicename.length() < 1 || devicename.equalsIgnoreCase("default"))
                    {
                        deviceinput = "-i /dev/video0";
                        devicetype = "dshow";
                    }
                    else
                    {
                        devicetype = "dshow";
                        deviceinput = "-i video=\"VDEVICENAME\"";
                    }

                    // Buffer size is twice the bandwidth, e.g. 800 gives 1600.
                    int in_bufsize = in_bandwidth * 2;

                    // Order matters. VDEVICEALL is expanded before VDEVICETYPE and VDEVICEINPUT,
                    // which it contains, and VDEVICEINPUT before VDEVICENAME, which it contains.
                    // VPROCESSING inserts VFPS, VWIDTH and VHEIGHSTR, and VRTP inserts VPAYLOAD,
                    // VTARGETIP and VTARGETPORT, all replaced later. VCODECPARAMS precedes VCODEC,
                    // its prefix. VHEIGHSTR precedes VHEIGH, and its min() text contains VHEIGH,
                    // filled afterwards. H264_LEVEL precedes H264_EXTRA, turning
                    // "H264_LEVELH264_EXTRA" into the level followed by the extra text.
                    ffmpegcmd = ffmpegcmd
                            .replace("FFMPEGPATH", engine.findFfBinary(true,false))
                            .replace("VGENERAL", generalparams)
                            .replace("VDEVICEALL", device)
                            .replace("VCODECPARAMS", codecparams)
                            .replace("VPROCESSING", "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
                            .replace("VSDP", sdp).replace("VRTP", rtp)
                            .replace("VDEVICETYPE", devicetype)
                            .replace("VDEVICEINPUT", deviceinput)
                            .replace("VDEVICENAME", devicename)
                            .replace("VCODECPARAMS", codecparams)
                            .replace("VTARGETIP", targetip)
                            .replace("VTARGETPORT", PhoneEngine.intToString(targetport))
                            .replace("VCODEC", vcodec)
                            .replace("VPAYLOAD", PhoneEngine.intToString(payloadType))
                            .replace("H264_PROFILE", h264profile)
                            .replace("H264_PIXELFORMAT", in_pixelformat)
                            .replace("H264_LEVEL", h264level)
                            .replace("H264_EXTRA", h264extra)
                            .replace("VFPS", PhoneEngine.intToString(in_frames))
                            .replace("VCRF", PhoneEngine.intToString(in_crf))
                            .replace("VQSCALE", PhoneEngine.intToString(qscale))
                            .replace("VBANDWIDTH", PhoneEngine.intToString(in_bandwidth))
                            .replace("VBUFFSIZE", PhoneEngine.intToString(in_bufsize))
                            .replace("VWIDTH", PhoneEngine.intToString(in_width))
                            .replace("VHEIGHSTR", heightstr)
                            .replace("VHEIGH", PhoneEngine.intToString(in_height))
                            .replace("LOGLEVEL", loglevel);

                    engine.log(5, "EVENT,ffmpeg video cmd: " + ffmpegcmd);

                    // Line for the report: intParam1 unless it is below 1, then the endpoint's
                    // line.
                    int line = intParam1;
                    if (engine.videoEndpoint != null)
                    {
                        if (line < 1) line = engine.videoEndpoint.line;
                        engine.log(5, "EVENT,video endpoint is line: " + PhoneEngine.intToString(line) + " call-id: " + engine.videoEndpoint.callId);
                    }
                    else
                    {
                        engine.log(5, "EVENT,video endpoint is null");
                    }

                    // Builds the comma-separated VIDEO,START notice for the API. Its first field
                    // is 4 for source type 4 and 3 for any other type. Then come: line, session,
                    // target address and port, codec, payload type, quality, bandwidth, remote max
                    // bitrate, frame rate, remote max frame rate, width, height, fmtp, profile,
                    // pixel format, level, packetization mode, extra fmtp, three key fields,
                    // device and rtpmap.
                    int source = engine.videoSourceType;
                    String logtxt = "VIDEO,START," + PhoneEngine.intToString(source != 3 && source != 4 ? 3 : source) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(line) + ",";
                    logtxt = logtxt + engine.videoSessionId + ",";
                    logtxt = logtxt + targetip + ",";
                    logtxt = logtxt + PhoneEngine.intToString(targetport) + ",";
                    logtxt = logtxt + engine.codecName(codecId) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(payloadType) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(quality) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(in_bandwidth) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(engine.getMaxBitrate(engine.videoEndpoint, payloadType)) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(in_frames) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(engine.getMaxFramerate(engine.videoEndpoint, payloadType)) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(in_width) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(in_height) + ",";
                    logtxt = logtxt + engine.getFmtp(engine.videoEndpoint, payloadType, false) + ",";
                    logtxt = logtxt + h264profile + ",";
                    logtxt = logtxt + in_pixelformat + ",";
                    logtxt = logtxt + h264level + ",";
                    logtxt = logtxt + engine.getPacketizationMode(engine.videoEndpoint, payloadType) + ",";
                    String extrafmtp = engine.getExtraFmtp(engine.videoEndpoint, payloadType);
                    // An extra fmtp of exactly "in-band-parameter-sets=1" is reported as empty.
                    logtxt = logtxt + (extrafmtp.equals("in-band-parameter-sets=1") ? "" : extrafmtp) + ",";
                    // Key fields are reported only without a media proxy; otherwise three empty
                    // fields keep the column count.
                    if (engine.videoEndpoint != null && engine.mediaProxyMode < 1) logtxt = logtxt + engine.videoEndpoint.localKey + "," + engine.videoEndpoint.remoteKey + "," + engine.videoEndpoint.mediaDescription.keyParams + ",";
                    else logtxt = logtxt + ",,,";
                    logtxt = logtxt + devicename + ",";
                    logtxt = logtxt + rtpmap;
                    engine.notifyApi(logtxt);

                    // In engine mode 3 no process is launched; ffmpegActive is set and the state
                    // stays 3.
                    if (engine.engineMode == 3)
                    {
                        engine.ffmpegActive = true;
                        engine.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
                        break;
                    }

                    // splitCommand turns the command into an argument array for exec. A launch
                    // failure throws into run()'s catch and leaves the state at 3.
                    engine.ffmpegProcess = Runtime.getRuntime().exec(engine.splitCommand(ffmpegcmd));

                    // On success the endpoint is kept as recordingEndpoint, which type 6 playback
                    // compares against. The stdout and stderr reader tasks start only at log level
                    // 5 or above.
                    if (engine.isRunning(engine.ffmpegProcess))
                    {
                        engine.recordingEndpoint = engine.videoEndpoint;
                        engine.ffmpegState = 4;
                        engine.ffmpegActive = true;
                        if (engine.logLevel >= 5)
                        {
                            engine.log(5, "EVENT,ffmpeg video recording started");
                            new AsyncTaskThread(engine, 37, intParam1);
                            new AsyncTaskThread(engine, 38, intParam1);
                        }
                        break;
                    }

                    // A process object that is not running is destroyed and forgotten, and state 2
                    // records the failure.
                    if (engine.ffmpegProcess != null)
                    {
                        try {engine.ffmpegProcess.destroy();} catch (Throwable t) {}
                        engine.ffmpegProcess = null;
                    }

                    engine.ffmpegState = 2;
                    if (engine.logLevel >= 2) engine.log(2, "WARNING,ffmpeg failed to start video record");
                    break;
                }
                case 32 :   // MATASK_START_FFPLAY
                {
                    // Task 32 starts ffplay for intParam2 kind 5, kind 6, or any other value as a
                    // third kind. Each kind has its own state, process, reader, quit and active
                    // fields, and the previous process of that kind is shut down first.
                    if (engine.videoEndpoint == null && engine.logLevel > 3) engine.log(3, "EVENT,video ep is null on playback");

                    if (intParam1 < 1 && engine.videoEndpoint != null) intParam1 = engine.videoEndpoint.line;

                    if (engine.logLevel >= 5) engine.log(5, "EVENT,start ffplay on line: " + PhoneEngine.numToString(intParam1) + " type: " + engine.videoTypeName(intParam2));

                    if (intParam2 == 5)
                    {
                        engine.ffplayPreviewState = 1;
                        if (engine.ffplayPreviewStdout != null) {try {engine.ffplayPreviewStdout.close();} catch (Throwable t) {} engine.ffplayPreviewStdout = null;}
                        if (engine.ffplayPreviewStderr != null) {try {engine.ffplayPreviewStderr.close();} catch (Throwable t) {} engine.ffplayPreviewStderr = null;}
                        if (engine.ffplayPreviewProcess != null) {try {if (engine.isRunning(engine.ffplayPreviewProcess)) engine.destroyProcess(engine.ffplayPreviewProcess, true);} catch (Throwable t) {} engine.ffplayPreviewProcess = null;}
                    }
                    else if (intParam2 == 6)
                    {
                        engine.ffplayStreamState = 1;
                        if (engine.ffplayStreamStdout != null) {try {engine.ffplayStreamStdout.close();} catch (Throwable t) {} engine.ffplayStreamStdout = null;}
                        if (engine.ffplayStreamStderr != null) {try {engine.ffplayStreamStderr.close();} catch (Throwable t) {} engine.ffplayStreamStderr = null;}
                        if (engine.ffplayStreamProcess != null) {try {if (engine.isRunning(engine.ffplayStreamProcess)) engine.destroyProcess(engine.ffplayStreamProcess, true);} catch (Throwable t) {} engine.ffplayStreamProcess = null;}
                    }
                    else
                    {
                        engine.ffplayState = 1;
                        if (engine.ffplayStdout != null) {try {engine.ffplayStdout.close();} catch (Throwable t) {} engine.ffplayStdout = null;}
                        if (engine.ffplayStderr != null) {try {engine.ffplayStderr.close();} catch (Throwable t) {} engine.ffplayStderr = null;}
                        if (engine.ffplayProcess != null) {try {if (engine.isRunning(engine.ffplayProcess)) engine.destroyProcess(engine.ffplayProcess, true);} catch (Throwable t) {} engine.ffplayProcess = null;}
                    }

                    String intarget = engine.mediaAddress;
                    int remoteport = engine.playbackPort;
                    // For kinds below 5 in engine mode 3 without a media proxy, the reported
                    // source address and port come from the endpoint's receive source.
                    if (engine.engineMode == 3 && engine.mediaProxyMode == 0 && engine.videoEndpoint != null && intParam2 < 5)
                    {
                        String source = engine.videoEndpoint.getVideoReceiveSource();
                        intarget = engine.parseAddress(source);
                        remoteport = engine.parsePort(source, remoteport);
                    }

                    String devicename = engine.videoDeviceName;

                    // Same level mapping as for ffmpeg, starting from "quiet".
                    String loglevel = "quiet";
                    
                    if (engine.logLevel>10)
                    {
                        loglevel = "debug";
                    }
                    else if(engine.logLevel>8)
                    {
                        loglevel = "verbose";
                    }
                    else if(engine.logLevel>5)
                    {
                        loglevel = "info";
                    }
                    else if(engine.logLevel>3)
                    {
                        loglevel = "warning";
                    }
                    else if(engine.logLevel>1)
                    {
                        loglevel = "error";
                    }

                    String launchcmd;
                    // Kind 5 reads the capture device or input file directly; a custom preview
                    // command replaces the default template.
                    if (intParam2 == 5)
                    {
                        String deviceinput = "-i video=\"VDEVICENAME\"";
                        if (devicename.length() < 1 || devicename.equalsIgnoreCase("default")) deviceinput = "-i /dev/video0";

                        String title = engine.appTitle() + " -Local video preview direct";
                        if (engine.previewTitle.length() > 0) title = engine.previewTitle;
                        engine.previewWindowTitle = title;

                        String defaultcmd = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
                                + title
                                + "\" -an -preset ultrafast -tune zerolatency";

                        // With no input file, VDEVICEALL becomes "VDEVICETYPEVDEVICEINPUT".
                        // VDEVICETYPE is then removed and VDEVICEINPUT expands to the device
                        // input, e.g. "-i /dev/video0" for the default device.
                        launchcmd = (engine.ffplayPreviewCommand.length() > 0 ? engine.ffplayPreviewCommand : defaultcmd)
                                .replace("VDEVICEALL", engine.videoInputFile.length() > 0
                                        ? (engine.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i " + engine.videoInputFile)
                                        : "VDEVICETYPEVDEVICEINPUT")
                                .replace("VDEVICETYPE", "")
                                .replace("VDEVICEINPUT", deviceinput)
                                .replace("VDEVICENAME", devicename);
                    }
                    else
                    {
                        String sdpfile;
                        String template;
                        // Kind 6 plays back what ffmpeg is sending, by rewriting the SDP file
                        // ffmpeg wrote.
                        if (intParam2 == 6)
                        {
                            String recsdp = engine.tempDir + engine.dirSeparator + "video_rec.sdp";
                            // Waits up to 30 steps of 100 ms for ffmpeg to be recording the
                            // current endpoint and for its SDP file to exist, then one more second
                            // if the file is still missing.
                            if (engine.recordingEndpoint != engine.videoEndpoint || !engine.fileExists(recsdp))
                            {
                                if (engine.logLevel >= 9)
                                {
                                    if (engine.recordingEndpoint != engine.videoEndpoint) engine.log(9, "EVENT,wait for ffmpeg process A");
                                    if (!engine.fileExists(recsdp)) engine.log(9, "EVENT,wait for ffmpeg process B");
                                }

                                for (int ii = 0; ii < 30; ii++)
                                {
                                    sleepUnlessStopped(100);
                                    if (engine.recordingEndpoint == engine.videoEndpoint && engine.fileExists(recsdp)) break;
                                }

                                if (!engine.fileExists(recsdp)) sleepUnlessStopped(1000);

                                if (engine.logLevel >= 9) engine.log(9, "EVENT,wait for ffmpeg process finished");
                            }

                            // Falls back to video_rec.sdp in the working directory. Fewer than 10
                            // characters counts as no SDP and ends the task.
                            String sdp = "";
                            if (engine.fileExists(recsdp)) sdp = engine.readFile(recsdp);
                            else if (engine.fileExists("video_rec.sdp")) sdp = engine.readFile("video_rec.sdp");

                            if (sdp.length() < 10)
                            {
                                if (engine.logLevel >= 5) engine.log(5, "WARNING,ffplay preview stream failed because no sdp found: " + recsdp);
                                break;
                            }

                            // A preview port below 6 is derived from recordPort: 15334 gives
                            // 15314. An odd value is made even, and a clash with the audio port,
                            // the configured video port or the endpoint's ports shifts it down by
                            // 22. An out-of-range result gets a random pick in 13020 to 14020.
                            if (engine.previewPort < 6)
                            {
                                engine.previewPort = engine.recordPort - 20;
                                if (engine.previewPort < 6) engine.previewPort = engine.randomBetween(13020, 14020);
                                if (engine.previewPort % 2 != 0) engine.previewPort++;
                                if (engine.audioPort == engine.previewPort || engine.configuredVideoPort == engine.previewPort) engine.previewPort = engine.previewPort - 22;
                                if (engine.videoEndpoint != null && (engine.videoEndpoint.videoPort == engine.previewPort || engine.videoEndpoint.audioPort == engine.previewPort)) engine.previewPort = engine.previewPort - 22;
                                if (engine.previewPort < 6 || engine.previewPort > 65530) engine.previewPort = engine.randomBetween(13020, 14020);
                            }

                            //redirect the recorded stream to the preview port and address
                            sdp = engine.replaceBetween(sdp, "\nm=video ", " RTP", PhoneEngine.numToString(engine.previewPort));
                            sdp = engine.replaceBetween(sdp, "\nc=IN IP4 ", "\r", engine.mediaAddress);

                            // The rewritten SDP goes to video_preview.sdp; if the file does not
                            // exist afterwards, the task ends before any process starts.
                            sdpfile = engine.tempDir + engine.dirSeparator + "video_preview.sdp";
                            engine.writeFile(sdp, sdpfile);

                            if (!engine.fileExists(sdpfile))
                            {
                                engine.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: " + sdpfile);
                                break;
                            }

                            String title = engine.appTitle() + " -Local video preview stream";
                            if (engine.streamTitle.length() > 0) title = engine.streamTitle;
                            engine.streamWindowTitle = title;

                            template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    + title
                                    + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                            if (engine.ffplayStreamCommand.length() > 0) template = engine.ffplayStreamCommand;
                        }
                        else
                        {
                            // Other kinds use the SDP named by videoSdpFile. If it is missing,
                            // writeVideoSdp is asked once to create it before giving up.
                            sdpfile = engine.tempDir + engine.dirSeparator + engine.videoSdpFile;
                            if (sdpfile.length() < 2 || !engine.fileExists(sdpfile))
                            {
                                engine.writeVideoSdp(null, "play_selfcamera");
                                sdpfile = engine.tempDir + engine.dirSeparator + engine.videoSdpFile;
                                if (sdpfile.length() < 2 || !engine.fileExists(sdpfile))
                                {
                                    engine.log(5, "WARNING,ffplay failed because no sdp found");
                                    break;
                                }
                            }

                            // A non-empty remoteTitle wins; otherwise the app title, with
                            // remoteVideoName appended when set.
                            String title = engine.appTitle() + " -Remote video";
                            if (engine.remoteVideoName.length() > 0) title = title + " from: " + engine.remoteVideoName;
                            if (engine.remoteTitle.length() > 0) title = engine.remoteTitle;
                            engine.remoteWindowTitle = title;

                            template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    + title
                                    + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                            if (engine.ffplayRemoteCommand.length() > 0) template = engine.ffplayRemoteCommand;
                        }

                        // Both stream paths report "rtp" as the device.
                        launchcmd = template.replace("SDPFILE", sdpfile);
                        devicename = "rtp";
                    }

                    // Each option ends with a space because EXTRAPARAMS sits directly before
                    // "-hide_banner" in the templates. For example, "-noborder -x 480 -y 360 "
                    // yields "-noborder -x 480 -y 360 -hide_banner".
                    String extraparams = "";
                    if (engine.windowBorder == 0) extraparams = extraparams + "-noborder ";

                    int winwidth, winheight, winleft, wintop;
                    // Kinds 5 and 6 use the preview geometry, where a width or height of -1 means
                    // 480 or 360; other kinds use the window geometry as set.
                    if (intParam2 >= 5)
                    {
                        winwidth = engine.previewWidth;
                        winheight = engine.previewHeight;
                        if (winwidth == -1) winwidth = 480;
                        if (winheight == -1) winheight = 360;
                        winleft = engine.previewLeft;
                        wintop = engine.previewTop;
                    }
                    else
                    {
                        winwidth = engine.windowWidth;
                        winheight = engine.windowHeight;
                        winleft = engine.windowLeft;
                        wintop = engine.windowTop;
                    }

                    // With auto positioning and no left set for either window, kinds 5 and 6 go to
                    // left 1 and others to 482, just right of a 480-wide window at left 1. Top
                    // becomes 28 only when neither left nor top is set for either window.
                    if (engine.autoPosition != 0)
                    {
                        if (engine.windowLeft == -1 && engine.previewLeft == -1) winleft = intParam2 >= 5 ? 1 : 482;
                        if (engine.windowTop == -1 && engine.previewTop == -1 && engine.windowLeft == -1 && engine.previewLeft == -1) wintop = 28;
                    }

                    // Only positive values are passed on, so 0 or -1 leaves ffplay's own default.
                    if (winwidth > 0) extraparams = extraparams + "-x " + PhoneEngine.numToString(winwidth) + " ";
                    if (winheight > 0) extraparams = extraparams + "-y " + PhoneEngine.numToString(winheight) + " ";
                    if (winleft > 0) extraparams = extraparams + "-left " + PhoneEngine.numToString(winleft) + " ";
                    if (wintop > 0) extraparams = extraparams + "-top " + PhoneEngine.numToString(wintop) + " ";

                    launchcmd = launchcmd
                            .replace("EXTRAPARAMS", extraparams)
                            .replace("LOGLEVEL", loglevel)
                            .replace("FFPLAYPATH", engine.findFfBinary(false,false));

                    if (engine.logLevel >= 5) engine.log(5, "EVENT,ffplay video cmd: " + launchcmd);

                    // The report uses the receive codec. h264 fields default to main, yuv420p and
                    // 4.1 and are overridden from the SDP and the configuration as for ffmpeg.
                    int payloadType = engine.getPayloadType(engine.receiveVideoCodec);
                    int codecId = engine.getCodecId(engine.receiveVideoCodec);
                    int quality = engine.videoQualityLevel(engine.videoEndpoint);

                    String h264profile = "main";
                    String in_pixelformat = "yuv420p";
                    String h264level = "4.1";
                    if (codecId == -1020)
                    {
                        if (engine.parseH264Params(engine.getFmtp(engine.videoEndpoint, payloadType, false)))
                        {
                            h264profile = engine.sdpH264Profile;
                            in_pixelformat = engine.sdpH264PixelFormat;
                            h264level = engine.sdpH264Level;
                        }
                        else
                        {
                            h264profile = "main";
                            in_pixelformat = "yuv420p";
                        }
                        if (engine.h264Profile.length() > 0) h264profile = engine.h264Profile;
                        if (engine.h264PixelFormat.length() > 0) in_pixelformat = engine.h264PixelFormat;
                        if (engine.h264Level.length() > 0) h264level = engine.h264Level;
                    }

                    String rtpmap = engine.videoEndpoint != null ? engine.videoEndpoint.mediaDescription.describe(payloadType) : "";
                    int line = engine.videoEndpoint != null ? engine.videoEndpoint.line : -1;

                    // Kinds below 5 are treated as 2 from here on, which the later field choices
                    // handle the same as any value other than 5 and 6.
                    if (intParam2 < 5) intParam2 = 2;

                    String logtxt = "VIDEO,START," + PhoneEngine.intToString(intParam2) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(line) + ",";
                    logtxt = logtxt + engine.videoSessionId + ",";
                    logtxt = logtxt + intarget + ",";
                    logtxt = logtxt + PhoneEngine.intToString(remoteport) + ",";
                    logtxt = logtxt + engine.codecName(codecId) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(payloadType) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(quality) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(engine.getMaxBitrate(engine.videoEndpoint, payloadType)) + ",";
                    logtxt = logtxt + ",";
                    logtxt = logtxt + PhoneEngine.intToString(engine.getMaxFramerate(engine.videoEndpoint, payloadType)) + ",";
                    logtxt = logtxt + ",";
                    logtxt = logtxt + PhoneEngine.intToString(winwidth) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(winheight) + ",";
                    logtxt = logtxt + engine.getFmtp(engine.videoEndpoint, payloadType, false) + ",";
                    logtxt = logtxt + h264profile + ",";
                    logtxt = logtxt + in_pixelformat + ",";
                    logtxt = logtxt + h264level + ",";
                    logtxt = logtxt + engine.getPacketizationMode(engine.videoEndpoint, payloadType) + ",";
                    String extrafmtp = engine.getExtraFmtp(engine.videoEndpoint, payloadType);
                    logtxt = logtxt + (extrafmtp.equals("in-band-parameter-sets=1") ? "" : extrafmtp) + ",";
                    if (engine.videoEndpoint != null && engine.mediaProxyMode < 1) logtxt = logtxt + engine.videoEndpoint.localKey + "," + engine.videoEndpoint.remoteKey + "," + engine.videoEndpoint.mediaDescription.keyParams + ",";
                    else logtxt = logtxt + ",,,";
                    logtxt = logtxt + devicename + ",";
                    logtxt = logtxt + rtpmap + ",";

                    if (intParam2 < 5) engine.notifyApi(logtxt);

                    // In engine mode 3 only the matching active flag is set and no process starts;
                    // the kind's state stays at 1.
                    if (engine.engineMode == 3)
                    {
                        if (intParam2 == 5) engine.ffplayPreviewActive = true;
                        else if (intParam2 == 6) engine.ffplayStreamActive = true;
                        else engine.ffplayActive = true;

                        if (engine.logLevel >= 5) engine.log(5, "EVENT,suppressing ffplay playback type " + engine.videoTypeName(intParam2) + ". handled from external module");
                        break;
                    }

                    if (engine.logLevel >= 7) engine.log(7, "EVENT,ffplay process starting...");

                    // A launch failure throws into run()'s catch and leaves the state at 1.
                    Process process = Runtime.getRuntime().exec(engine.splitCommand(launchcmd));

                    // A process that did not come up sets its kind's state to 2 and is destroyed.
                    if (!engine.isRunning(process))
                    {
                        if (engine.logLevel >= 2) engine.log(2, "WARNING,ffplay failed to start video play. type: " + engine.videoTypeName(intParam2));

                        if (intParam2 == 5) engine.ffplayPreviewState = 2;
                        else if (intParam2 == 6) engine.ffplayStreamState = 2;
                        else engine.ffplayState = 2;

                        if (process != null)
                        {
                            try {process.destroy();} catch (Throwable ignore) {}
                        }
                        break;
                    }

                    if (engine.logLevel >= 5) engine.log(5, "EVENT,ffplay video playback started. type: " + engine.videoTypeName(intParam2));

                    // The running process goes into its kind's field with state 4, where stop
                    // tasks 35 and 36 and reader tasks 39 and 40 look for it.
                    if (intParam2 == 5)
                    {
                        engine.ffplayPreviewState = 4;
                        engine.ffplayPreviewProcess = process;
                        engine.ffplayPreviewActive = true;
                    }
                    else if (intParam2 == 6)
                    {
                        engine.ffplayStreamState = 4;
                        engine.ffplayStreamProcess = process;
                        engine.ffplayStreamActive = true;
                    }
                    else
                    {
                        engine.ffplayState = 4;
                        engine.ffplayProcess = process;
                        engine.ffplayActive = true;
                    }

                    // Reader tasks are skipped only at engine level 1 or less with quiet ffplay
                    // output.
                    if (engine.logLevel <= 1 && loglevel.equalsIgnoreCase("quiet")) break;

                    new AsyncTaskThread(engine, 39, intParam1, intParam2);
                    new AsyncTaskThread(engine, 40, intParam1, intParam2);
                    break;
                }
                // Flags are reset and VIDEO,STOP is sent before the engine mode check, so mode 3
                // gets the notice without any process being touched. The process reference is
                // captured first because the quit path below clears the field.
                case 33 :   // MATASK_STOP_FFMPEG
                {
                    engine.ffmpegState = 1;
                    engine.ffmpegQuitSent = false;
                    engine.ffmpegActive = false;

                    int source = engine.videoSourceType;
                    String logtxt = "VIDEO,STOP," + PhoneEngine.intToString(source != 3 && source != 4 ? 3 : source) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(intParam1) + ",";
                    logtxt = logtxt + engine.videoSessionId + ",";
                    engine.notifyApi(logtxt);

                    Process process = engine.ffmpegProcess;

                    if (engine.engineMode == 3)
                    {
                        if (engine.logLevel >= 5) engine.log(5, "EVENT,video recording stop on line: " + PhoneEngine.numToString(intParam1));
                        break;
                    }

                    if (engine.logLevel >= 5 && process != null) engine.log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneEngine.numToString(intParam1));

                    // Graceful quit: "q", then the characters 27 and 3, are written to ffmpeg's
                    // stdin, each flushed. After stdin is closed the field is cleared, so the
                    // later destroy in this task is skipped and task 34 does the cleanup. A write
                    // error is swallowed and leaves the field set.
                    if (engine.isRunning(engine.ffmpegProcess))
                    {
                        try
                        {
                            // Task 34 is started before anything is written, so its timed cleanup
                            // runs even if writing to stdin throws.
                            new AsyncTaskThread(engine, 34);

                            BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(engine.ffmpegProcess.getOutputStream()));

                            stdin.write("q");
                            engine.ffmpegQuitSent = true;

                            if (engine.logLevel >= 9) engine.log(9, "EVENT,video recording quite on line: " + PhoneEngine.numToString(intParam1) + " type: " + PhoneEngine.numToString(intParam2));

                            stdin.flush();

                            stdin.write(27);
                            stdin.flush();

                            stdin.write(3);
                            stdin.flush();

                            stdin.close();
                            engine.ffmpegProcess = null;
                        } catch (Throwable t) {}
                    }

                    // Readers are taken out of the engine fields and closed by separate task 50
                    // threads rather than here.
                    BufferedReader stdout = engine.ffmpegStdout;
                    engine.ffmpegStdout = null;
                    if (stdout != null) new AsyncTaskThread(engine, 50, stdout);

                    BufferedReader stderr = engine.ffmpegStderr;
                    engine.ffmpegStderr = null;
                    if (stderr != null) new AsyncTaskThread(engine, 50, stderr);

                    engine.ffmpegState = 0;

                    // After a quit, waits 2 s. destroyProcess runs here, with the forceKillFfmpeg
                    // setting, only if ffmpegProcess is still set, meaning the quit path did not
                    // complete.
                    if (process != null)
                    {
                        try
                        {
                            if (engine.ffmpegQuitSent) sleepUnlessStopped(2000);

                            if (engine.ffmpegProcess != null)
                            {
                                engine.destroyProcess(process, engine.forceKillFfmpeg);
                                if (engine.logLevel >= 9) engine.log(9, "EVENT,ffmpeg video recording stopped");
                            }
                        }
                        catch (Throwable ignore) {}
                    }
                    break;
                }
                // Backup stop started by task 33. It waits 0.7 s, plus 1.2 s if a quit was sent,
                // then takes and clears the process and reader fields.
                case 34 :   // MATASK_STOP_FFMPEG2
                {
                    if (engine.logLevel >= 5 && engine.ffmpegProcess != null) engine.log(5, "EVENT,ffmpeg video recording stop2");

                    sleepUnlessStopped(700);

                    if (engine.ffmpegQuitSent) sleepUnlessStopped(1200);

                    BufferedReader stdout = engine.ffmpegStdout;
                    engine.ffmpegStdout = null;
                    BufferedReader stderr = engine.ffmpegStderr;
                    engine.ffmpegStderr = null;
                    Process process = engine.ffmpegProcess;
                    engine.ffmpegProcess = null;
                    engine.ffmpegState = 0;

                    // A process still running gets another 1.2 s after a quit, then destroyProcess
                    // with the forceKillFfmpeg setting.
                    if (process != null && engine.isRunning(process))
                    {
                        try
                        {
                            if (engine.ffmpegQuitSent) sleepUnlessStopped(1200);

                            engine.destroyProcess(process, engine.forceKillFfmpeg);

                            if (engine.logLevel >= 9) engine.log(9, "EVENT,ffmpeg video recording stopped2");
                        } catch (Throwable t) {}
                    }

                    if (stdout != null) new AsyncTaskThread(engine, 50, stdout);
                    if (stderr != null) new AsyncTaskThread(engine, 50, stderr);

                    // If no new ffmpeg process has been stored within another second, every
                    // process named ffmpeg is killed. A new launch by task 31 in the meantime sets
                    // the field and prevents this.
                    if (engine.ffmpegProcess == null)
                    {
                        sleepUnlessStopped(1000);
                        if (engine.ffmpegProcess == null) engine.killProcesses("ffmpeg");
                    }
                    break;
                }
                // intParam2 below 1 takes videoPlayType; anything other than 5, 6 or 2 becomes 2.
                case 35 :   // MATASK_STOP_FFPLAY
                {
                    if (intParam2 < 1) intParam2 = engine.videoPlayType;

                    if (!(intParam2 == 5 || intParam2 == 6 || intParam2 == 2))
                    {
                        intParam2 = 2;
                    }

                    Process p = null;
                    BufferedReader buf = null;
                    BufferedReader buf2 = null;

                    // The kind's state goes to 1, its quit and active flags are cleared, and its
                    // process is captured before the quit path clears the field.
                    if (intParam2 == 5) {
                        engine.ffplayPreviewState = 1;
                        engine.ffplayPreviewQuitSent = false;
                        engine.ffplayPreviewActive = false;
                        p = engine.ffplayPreviewProcess;
                    }
                    else if (intParam2 == 6) {
                        engine.ffplayStreamState = 1;
                        engine.ffplayStreamQuitSent = false;
                        engine.ffplayStreamActive = false;
                        p = engine.ffplayStreamProcess;
                    }
                    else {
                        engine.ffplayState = 1;
                        engine.ffplayQuitSent = false;
                        engine.ffplayActive = false;
                        p = engine.ffplayProcess;
                    }

                    String logtxt = "VIDEO,STOP," + PhoneEngine.intToString(intParam2) + ",";
                    logtxt = logtxt + PhoneEngine.intToString(intParam1) + ",";
                    logtxt = logtxt + engine.videoSessionId + ",";
                    engine.notifyApi(logtxt);

                    if (engine.engineMode == 3)
                    {
                        if (engine.logLevel >= 5) engine.log(5, "EVENT,video play stop on line: " + PhoneEngine.numToString(intParam1) + " type: " + PhoneEngine.numToString(intParam2));
                        break;
                    }

                    if (engine.logLevel >= 5 && p != null) engine.log(5, "EVENT,ffplay video play stop on line: " + PhoneEngine.numToString(intParam1) + " type: " + PhoneEngine.numToString(intParam2));

                    // Same stdin quit sequence as for ffmpeg, with backup task 36 started first so
                    // its cleanup runs even if the writes throw.
                    if (engine.isRunning(p))
                    {
                        try
                        {
                            new AsyncTaskThread(engine, 36,intParam1,intParam2);

                            BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));

                            stdin.write("q");

                            if (intParam2 == 5)
                                engine.ffplayPreviewQuitSent = true;
                            else if (intParam2 == 6)
                                engine.ffplayStreamQuitSent = true;
                            else engine.ffplayQuitSent = true;

                            if (engine.logLevel >= 9) engine.log(9, "EVENT,video play quite on line: " + PhoneEngine.numToString(intParam1) + " type: " + PhoneEngine.numToString(intParam2));

                            stdin.flush();

                            stdin.write(27);
                            stdin.flush();

                            stdin.write(3);
                            stdin.flush();

                            stdin.close();
                            if (intParam2 == 5) engine.ffplayPreviewProcess = null;
                            else if (intParam2 == 6) engine.ffplayStreamProcess = null;
                            else engine.ffplayProcess = null;
                        } catch (Throwable t) {}
                    }
                    else
                    {
                        if (engine.logLevel >= 9) engine.log(9, "EVENT,video play stop on line: " + PhoneEngine.numToString(intParam1) + " type: " + PhoneEngine.numToString(intParam2) + " but process is not alive anymore");
                    }

                    // The kind's reader fields are taken and cleared, and the readers are closed
                    // through task 50.
                    if (intParam2 == 5) {
                        buf = engine.ffplayPreviewStdout;
                        engine.ffplayPreviewStdout = null;
                        buf2 = engine.ffplayPreviewStderr;
                        engine.ffplayPreviewStderr = null;
                    }
                    else if (intParam2 == 6) {
                        buf = engine.ffplayStreamStdout;
                        engine.ffplayStreamStdout = null;
                        buf2 = engine.ffplayStreamStderr;
                        engine.ffplayStreamStderr = null;
                    }
                    else {
                        buf = engine.ffplayStdout;
                        engine.ffplayStdout = null;
                        buf2 = engine.ffplayStderr;
                        engine.ffplayStderr = null;
                    }

                    if (buf != null) new AsyncTaskThread(engine, 50,buf);
                    if (buf2 != null) new AsyncTaskThread(engine, 50,buf2);

                    if (intParam2 == 5) engine.ffplayPreviewState = 0;
                    else if (intParam2 == 6) engine.ffplayStreamState = 0;
                    else engine.ffplayState = 0;

                    // If a quit was sent, its flag is cleared and the task waits 2.5 s.
                    // destroyProcess then runs with forceKillFfplay, and the kind's process field
                    // is cleared again.
                    if (p != null)
                    {
                        try
                        {
                            if (intParam2 == 5) {
                                if (engine.ffplayPreviewQuitSent) {
                                    engine.ffplayPreviewQuitSent = false;
                                    sleepUnlessStopped(2500);
                                }
                            }
                            else if (intParam2 == 6) {
                                if (engine.ffplayStreamQuitSent) {
                                    engine.ffplayStreamQuitSent = false;
                                    sleepUnlessStopped(2500);
                                }
                            }
                            else {
                                if (engine.ffplayQuitSent) {
                                    engine.ffplayQuitSent = false;
                                    sleepUnlessStopped(2500);
                                }
                            }

                            engine.destroyProcess(p,engine.forceKillFfplay);

                            if (intParam2 == 5) engine.ffplayPreviewProcess = null;
                            else if (intParam2 == 6) engine.ffplayStreamProcess = null;
                            else engine.ffplayProcess = null;

                            if (engine.logLevel >= 9) engine.log(9, "EVENT,video play stopped on line: " + PhoneEngine.numToString(intParam1) + " type: " + PhoneEngine.numToString(intParam2));
                        }
                        catch (Throwable ignore) {}
                    }
                    break;
                }
                // Backup stop for ffplay. It waits 1 s, plus 3.2 s when the kind's quit flag is
                // still set, then takes and clears that kind's process and reader fields.
                case 36 :   // MATASK_STOP_FFPLAY2
                {
                    sleepUnlessStopped(1000);

                    Process p = null;
                    BufferedReader buf = null;
                    BufferedReader buf2 = null;

                    if (intParam2 == 5) {
                        if (engine.ffplayPreviewQuitSent) sleepUnlessStopped(3200);
                        p = engine.ffplayPreviewProcess;
                        buf = engine.ffplayPreviewStdout;
                        buf2 = engine.ffplayPreviewStderr;
                        engine.ffplayPreviewProcess = null;
                        engine.ffplayPreviewStdout = null;
                        engine.ffplayPreviewStderr = null;
                    }
                    else if (intParam2 == 6) {
                        if (engine.ffplayStreamQuitSent) sleepUnlessStopped(3200);
                        p = engine.ffplayStreamProcess;
                        buf = engine.ffplayStreamStdout;
                        buf2 = engine.ffplayStreamStderr;
                        engine.ffplayStreamProcess = null;
                        engine.ffplayStreamStdout = null;
                        engine.ffplayStreamStderr = null;
                    }
                    else {
                        if (engine.ffplayQuitSent) sleepUnlessStopped(3200);
                        p = engine.ffplayProcess;
                        buf = engine.ffplayStdout;
                        buf2 = engine.ffplayStderr;
                        engine.ffplayProcess = null;
                        engine.ffplayStdout = null;
                        engine.ffplayStderr = null;
                    }

                    if (engine.logLevel >= 5)
                    {
                        if (p != null) engine.log(5, "EVENT,ffplay video play stop2 line " + PhoneEngine.numToString(intParam1) + " type " + engine.videoTypeName(intParam2));
                        else if (engine.logLevel >= 9) engine.log(9, "EVENT,ffplay video play stop2 line " + PhoneEngine.numToString(intParam1) + " type " + engine.videoTypeName(intParam2) + " but process does not exists anymore");
                    }

                    if (p != null)
                    {
                        // A still running process gets a further 2 s if the quit flag is still
                        // set, then state 0 and destroyProcess.
                        if (engine.isRunning(p))
                        {
                            try
                            {
                                if (intParam2 == 5) {
                                    if (engine.ffplayPreviewQuitSent) {
                                        engine.ffplayPreviewQuitSent = false;
                                        sleepUnlessStopped(2000);
                                    }
                                }
                                else if (intParam2 == 6) {
                                    if (engine.ffplayStreamQuitSent) {
                                        engine.ffplayStreamQuitSent = false;
                                        sleepUnlessStopped(2000);
                                    }
                                }
                                else {
                                    if (engine.ffplayQuitSent) {
                                        engine.ffplayQuitSent = false;
                                        sleepUnlessStopped(2000);
                                    }
                                }

                                if (intParam2 == 5) engine.ffplayPreviewState = 0;
                                else if (intParam2 == 6) engine.ffplayStreamState = 0;
                                else engine.ffplayState = 0;

                                engine.destroyProcess(p,engine.forceKillFfplay);

                                if (engine.logLevel >= 9) engine.log(9, "EVENT,ffplay video play stopped2 line " + PhoneEngine.numToString(intParam1) + " type " + engine.videoTypeName(intParam2));
                            }
                            catch (Throwable ignore) {}
                        }
                        else
                        {
                            if (engine.logLevel >= 9) engine.log(9, "EVENT,ffplay video play stop2 line " + PhoneEngine.numToString(intParam1) + " type " + engine.videoTypeName(intParam2) + " but process is not alive anymore");
                        }
                    }

                    if (intParam2 == 5) engine.ffplayPreviewState = 0;
                    else if (intParam2 == 6) engine.ffplayStreamState = 0;
                    else engine.ffplayState = 0;

                    if (buf != null) new AsyncTaskThread(engine, 50, buf);
                    if (buf2 != null) new AsyncTaskThread(engine, 50, buf2);

                    // Every process named ffplay is killed only when none of the three kinds has a
                    // process stored, both now and one second later.
                    if (engine.ffplayProcess == null && engine.ffplayPreviewProcess == null && engine.ffplayStreamProcess == null)
                    {
                        sleepUnlessStopped(1000);

                        if (engine.ffplayProcess == null && engine.ffplayPreviewProcess == null && engine.ffplayStreamProcess == null) engine.killProcesses("ffplay");
                    }

                    if (engine.logLevel >= 9) engine.log(9, "EVENT,ffplay video play stop2 done on line " + PhoneEngine.numToString(intParam1) + " type " + engine.videoTypeName(intParam2));

                    break;
                }
                // Reads ffmpeg's stdout line by line and logs the lines at level 7. The loop ends
                // on a stop request, engine stopping, end of stream, a cleared reader field or a
                // process no longer running.
                case 37:    // MATASK_FFMPEG_STDOUT
                {
                    if(engine.isRunning(engine.ffmpegProcess))
                    {
                        if (engine.logLevel >= 5) engine.log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneEngine.numToString(intParam1));

                        String record = null;
                        engine.ffmpegStdout = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getInputStream()));

                        try
                        {
                            while (!stopRequested && !engine.stopping && isAlive())
                            {
                                if (engine.ffmpegStdout == null || !engine.isRunning(engine.ffmpegProcess)) break;

                                record = engine.ffmpegStdout.readLine();

                                if (record == null) break;

                                if (engine.logLevel >= 7) engine.log(7, "EVENT,ffmpeg: " + record);
                            }
                        }
                        catch (Throwable t)
                        {
                            if (engine != null) engine.logThrowable(3, "MAsyncTask ffmpeg stdout", t);
                        }

                        // The reader is left to task 50 to close. If the recording is still in
                        // state 4 with a process stored, no stop task has run yet, so task 33 is
                        // started to stop it.
                        if (engine.ffmpegStdout != null)
                        {
                            new AsyncTaskThread(engine,50,engine.ffmpegStdout);
                            engine.ffmpegStdout = null;
                        }

                        if (engine.ffmpegState == 4 && engine.ffmpegProcess != null)
                        {
                            if (engine.logLevel >= 5) engine.log(5, "EVENT,stop ffmpeg on stdout close " + PhoneEngine.numToString(engine.ffmpegState));
                            new AsyncTaskThread(engine, 33, intParam1, intParam2);
                        }
                    }
                    else if (engine.ffmpegState == 4 && engine.ffmpegProcess != null)
                    {
                        // Process already gone when the reader started: the same stop is issued if
                        // the state still reads 4.
                        if (engine.logLevel >= 5) engine.log(5, "EVENT,stop ffmpeg on stdout " + PhoneEngine.numToString(engine.ffmpegState));
                        new AsyncTaskThread(engine,33,intParam1,intParam2);
                    }
                    break;
                }
                // Same read loop for stderr; this reader is closed here directly and starts no
                // stop task.
                case 38:    // MATASK_FFMPEG_STDERR
                {
                    if(engine.isRunning(engine.ffmpegProcess))
                    {
                        if (engine.logLevel >= 5) engine.log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneEngine.numToString(intParam1));

                        String record = null;
                        engine.ffmpegStderr = new BufferedReader(new InputStreamReader(engine.ffmpegProcess.getErrorStream()));

                        try
                        {
                            while (!stopRequested && !engine.stopping && isAlive())
                            {
                                if (engine.ffmpegStderr == null || !engine.isRunning(engine.ffmpegProcess)) break;

                                record = engine.ffmpegStderr.readLine();

                                if (record == null) break;

                                if (engine.logLevel >= 7) engine.log(7, "EVENT,ffmpege: " + record);
                            }
                        }
                        catch (Throwable t)
                        {
                            if (engine != null) engine.logThrowable(3, "MAsyncTask ffmpeg stde", t);
                        }

                        if (engine.ffmpegStderr != null) try {engine.ffmpegStderr.close();} catch (Throwable t2) {}
                        engine.ffmpegStderr = null;
                    }
                    break;
                }
                // Reader for ffplay stdout of the kind in intParam2. The reader is stored in that
                // kind's field, where stop tasks can take and close it.
                case 39:    // MATASK_FFPLAY_STDOUT
                {
                    Process p = null;

                    if(intParam2 == 5)
                    {
                        p = engine.ffplayPreviewProcess;
                    }
                    else if(intParam2 == 6)
                    {
                        p = engine.ffplayStreamProcess;
                    }
                    else
                    {
                        p = engine.ffplayProcess;
                    }


                    if(engine.isRunning(p))
                    {
                        if (engine.logLevel >= 7) engine.log(7, "EVENT,ffplay video start reading stdout on line: " + PhoneEngine.numToString(intParam1) + " type: " + engine.videoTypeName(intParam2));

                        String record = null;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

                        try
                        {
                            if (intParam2 == 5)
                                engine.ffplayPreviewStdout = reader;
                            else if (intParam2 == 6)
                                engine.ffplayStreamStdout = reader;
                            else
                                engine.ffplayStdout = reader;

                            while (!stopRequested && !engine.stopping && isAlive())
                            {

                                // Fields are re-read on each pass, so a stop task that clears the
                                // process or reader field ends the loop before the next read.
                                if (intParam2 == 5)
                                {
                                    p = engine.ffplayPreviewProcess;
                                    reader = engine.ffplayPreviewStdout;
                                }
                                else if (intParam2 == 6)
                                {
                                    p = engine.ffplayStreamProcess;
                                    reader = engine.ffplayStreamStdout;
                                }
                                else
                                {
                                    p = engine.ffplayProcess;
                                    reader = engine.ffplayStdout;
                                }

                                if (reader == null || !engine.isRunning(p)) break;

                                record = reader.readLine();

                                if (record == null) break;

                                if (engine.logLevel >= 7) engine.log(7, "EVENT,ffplay (" + engine.videoTypeName(intParam2) + "): " + record);
                            }
                        }
                        catch (Throwable t)
                        {
                            if (engine != null) engine.logThrowable(3, "MAsyncTask ffplay stdout", t);
                        }

                        if (reader != null)
                        {
                            try {reader.close();} catch (Throwable t2) {}
                        }

                        int state;
                        if (intParam2 == 5)
                        {
                            engine.ffplayPreviewStdout = null;
                            state = engine.ffplayPreviewState;
                            p = engine.ffplayPreviewProcess;
                        }
                        else if (intParam2 == 6)
                        {
                            engine.ffplayStreamStdout = null;
                            state = engine.ffplayStreamState;
                            p = engine.ffplayStreamProcess;
                        }
                        else
                        {
                            engine.ffplayStdout = null;
                            state = engine.ffplayState;
                            p = engine.ffplayProcess;
                        }

                        // As for ffmpeg, a kind still in state 4 with a process stored gets stop
                        // task 35.
                        if (state == 4 && p != null)
                        {
                            if (engine.logLevel >= 5) engine.log(5, "EVENT,stop ffplay on stdout close " + PhoneEngine.numToString(state));
                            new AsyncTaskThread(engine,35,intParam1,intParam2);
                        }
                        break;
                    }

                    // Process stored but not running: it is stopped if its kind's state is 4.
                    if (p != null)
                    {
                        int state;
                        if (intParam2 == 5) state = engine.ffplayPreviewState;
                        else if (intParam2 == 6) state = engine.ffplayStreamState;
                        else state = engine.ffplayState;

                        if (state == 4)
                        {
                            if (engine.logLevel >= 5) engine.log(5, "EVENT,stop ffplay on stdout " + PhoneEngine.numToString(state));
                            new AsyncTaskThread(engine, 35, intParam1, intParam2);
                        }
                    }

                    break;
                }
                // Stderr reader for ffplay. It starts no stop task, and clears its kind's field
                // after closing.
                case 40:    // MATASK_FFPLAY_STDERR
                {
                    Process p = null;

                    if(intParam2 == 5)
                    {
                        p = engine.ffplayPreviewProcess;
                    }
                    else if(intParam2 == 6)
                    {
                        p = engine.ffplayStreamProcess;
                    }
                    else
                    {
                        p = engine.ffplayProcess;
                    }

                    if (engine.isRunning(p))
                    {
                        if (engine.logLevel >= 5) engine.log(5, "EVENT,ffplay video start reading stde on line: " + PhoneEngine.numToString(intParam1) + " type: " + engine.videoTypeName(intParam2));

                        String record = null;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                        try
                        {
                            if (intParam2 == 5) engine.ffplayPreviewStderr = reader;
                            else if (intParam2 == 6) engine.ffplayStreamStderr = reader;
                            else engine.ffplayStderr = reader;

                            while (!stopRequested && !engine.stopping && isAlive())
                            {

                                if (intParam2 == 5)
                                {
                                    p = engine.ffplayPreviewProcess;
                                    reader = engine.ffplayPreviewStderr;
                                }
                                else if (intParam2 == 6)
                                {
                                    p = engine.ffplayStreamProcess;
                                    reader = engine.ffplayStreamStderr;
                                }
                                else
                                {
                                    p = engine.ffplayProcess;
                                    reader = engine.ffplayStderr;
                                }

                                if (reader == null || !engine.isRunning(p)) break;

                                record = reader.readLine();

                                if (record == null) break;

                                if (engine.logLevel >= 7) engine.log(7, "EVENT,ffplay (" + engine.videoTypeName(intParam2) + "_e): " + record);
                            }
                        }
                        catch (Throwable t)
                        {
                            if (engine != null) engine.logThrowable(3, "MAsyncTask ffplay stde", t);
                        }

                        if (reader != null)
                        {
                            try {reader.close();} catch (Throwable t2) {}

                            if (intParam2 == 5) engine.ffplayPreviewStderr = null;
                            else if (intParam2 == 6) engine.ffplayStreamStderr = null;
                            else engine.ffplayStderr = null;
                        }
                    }
                    break;
                }
                case 41 :   // MATASK_GETVIDEODEVICES
                {
                    engine.getVideoDevices();
                    break;
                }
                // Both task numbers look up the ff binary. intParam1 above 0 passes false as the
                // first findFfBinary argument, the form task 32 uses for the ffplay path;
                // otherwise true, as task 31 uses for ffmpeg.
                case 42:    // MATASK_CHCECKFFMPEGBIN
                case 53:    // MATASK_CHCECKFFMPEGBINX
                {
                    // With ffmpegLock set, lookups run one at a time under that monitor; without
                    // it they run unsynchronized.
                    Object fflock = engine.ffmpegLock;
                    if (fflock != null)
                    {
                        synchronized (fflock)
                        {
                            if (intParam1 > 0) engine.findFfBinary(false, false);
                            else engine.findFfBinary(true, false);
                        }
                        break;
                    }

                    if (intParam1 > 0) engine.findFfBinary(false, false);
                    else engine.findFfBinary(true, false);
                    break;
                }
                // Places ten calls to "testivr3" 300 ms apart, waits 12 s, then calls hangup(-2)
                // three times. Thread.sleep here ignores stopRequested, so a stop takes effect
                // only after the whole sequence.
                case 43 :   // MATASK_TEST
                {   
                    for (int ii = 0; ii < 10; ii++)
                    {
                        engine.log(3, "EVENT, starting call " + PhoneEngine.intToString(ii));
                        engine.phone.call(-1, "testivr3");
                        Thread.sleep(300);
                    }
                    Thread.sleep(12000);
                    for (int ii = 0; ii < 3; ii++)
                    {
                        engine.phone.hangup(-2);
                        Thread.sleep(100);
                    }
                    break;
                }
                case 44 :   // MATASK_MAINLOGICPREINIT
                {
                    SipListener listener = engine.listener;
                    if (listener !=null)listener.preInit();
                    break;
                }
                case 45 :   // MATASK_DNSLOOKUP_G
                {
                    if (stringParam1 == null || stringParam1.length() < 1)
                    {
                        engine.log(5, "EVENT,async task no dns lookup parameter g");
                        break;
                    }

                    // The cached address is read before the new lookup so a change can be
                    // detected; stringParam2 becomes a flag through parseFlag.
                    String oldaddress = engine.cachedAddress(stringParam1, false);
                    String newaddress = engine.lookupHost(stringParam1, intParam1, engine.parseFlag(stringParam2), true);
                    if (newaddress != null) answer = newaddress;

                    // The host is removed from pendingLookups (",host," becomes ",") whatever the
                    // lookup returned.
                    engine.pendingLookups = engine.replaceText(engine.pendingLookups, "," + stringParam1 + ",", ",");

                    // Only a valid address longer than one character marks the host as resolved;
                    // it is appended to resolvedHosts without a duplicate check.
                    if (newaddress != null && newaddress.length() > 1 && engine.isValidAddress(newaddress))
                    {
                        engine.resolvedHosts = engine.resolvedHosts + stringParam1 + ",";

                        // A change is acted on only for a server host with an earlier non-empty
                        // address, while the engine is neither stopping nor exiting and has a
                        // listener.
                        if (oldaddress != null && oldaddress.length() > 0 && !oldaddress.equals(newaddress) && engine.isServerHost(stringParam1) && !engine.stopping && !engine.exiting && engine.listener != null)
                        {
                            if (engine.logLevel >= 2) engine.log(2, "EVENT,server address changed for " + stringParam1 + " from " + oldaddress + " to " + newaddress);

                            engine.setServerAddress(stringParam1, newaddress, true);

                            // changes and elapsed hold the values from before this change; with no
                            // earlier change, elapsed starts at 9999999 ms. The restart below
                            // needs changes of 0 or elapsed above 60000 × changes³ ms: more than 1
                            // minute after one change, 8 minutes after two, 27 after three.
                            long changes = engine.serverChangeCount;
                            long elapsed = 9999999L;
                            if (engine.lastServerChange != 0L) elapsed = PhoneEngine.now() - engine.lastServerChange;
                            engine.serverChangeCount++;
                            engine.lastServerChange = PhoneEngine.now();

                            engine.resetConnections();
                            PhoneEngine.addressChanged = true;
                            engine.connectionState = 6;

                            // A restart is considered only with registrationState 2 or more, no
                            // active call, and at least 4 s since lastActivity (or none recorded,
                            // or the clock went backwards).
                            if (engine.registrationState >= 2 && !engine.hasActiveCall() && (engine.lastActivity == 0L || PhoneEngine.now() - engine.lastActivity >= 4000L || PhoneEngine.now() - engine.lastActivity < 0L))
                            {
                                if (engine.registered || engine.registering)
                                {
                                    // An ongoing registration gets up to 100 × 100 ms to finish,
                                    // after which the idle test is repeated.
                                    if (engine.registering)
                                    {
                                        for (int ii = 0; ii < 100 && engine.registering && !stopRequested && !engine.exiting && isAlive(); ii++)
                                        {
                                            Thread.sleep(100);
                                        }
                                    }

                                    if ((engine.lastActivity == 0L || PhoneEngine.now() - engine.lastActivity >= 4000L || PhoneEngine.now() - engine.lastActivity < 0L) && !stopRequested && isAlive() && !engine.stopping && !engine.exiting)
                                    {
                                        //back off restarts when the address keeps changing
                                        if (engine.listener != null && !engine.hasActiveCall() && (changes < 1L || elapsed > 60000L * changes * changes * changes))
                                        {
                                            if (engine.logLevel >= 2) engine.log(2, "EVENT,restart sipstack on server address change");
                                            engine.listener.restart(true, 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Waits 2.5 s and ends early if stopped. result 1 means the wait passed; 2 means
                // at least one of the stderr log files below was found and deleted.
                case 46 :   // MATASK_DELAYEDSTARTUPTASKS
                {
                    boolean ok = sleepUnlessStopped(2500);

                    if (!ok) break;
                    result = 1;

                    // startupCheck runs only when a phone exists with no calls and a listener is
                    // set.
                    if (engine.phone != null && engine.phone.callCount < 1 && engine.listener != null) engine.listener.startupCheck();

                    // Each of the six file names is checked and deleted on its own.
                    if (engine.fileExists("webphone_ns_lin64.bin.stderr.log"))
                    {
                        engine.deleteFile("webphone_ns_lin64.bin.stderr.log");
                        result = 2;
                    }

                    if (engine.fileExists("webphone_lin64.bin.stderr.log"))
                    {
                        engine.deleteFile("webphone_lin64.bin.stderr.log");
                        result = 2;
                    }

                    if (engine.fileExists("webphone_ns_lin32.bin.stderr.log"))
                    {
                        engine.deleteFile("webphone_ns_lin32.bin.stderr.log");
                        result = 2;
                    }

                    if (engine.fileExists("webphone_lin32.bin.stderr.log"))
                    {
                        engine.deleteFile("webphone_lin32.bin.stderr.log");
                        result = 2;
                    }

                    if (engine.fileExists("webphone_ns_lin.bin.stderr.log"))
                    {
                        engine.deleteFile("webphone_ns_lin.bin.stderr.log");
                        result = 2;
                    }

                    if (engine.fileExists("webphone_lin.bin.stderr.log"))
                    {
                        engine.deleteFile("webphone_lin.bin.stderr.log");
                        result = 2;
                    }

                    break;
                }
                // Closes a reader handed over by the stop and reader tasks; close errors are
                // ignored.
                case 50 :   // MATASK_STOPBUFFEREDREADER
                {
                    Object reader = payload;
                    if (reader != null)
                    {
                        try {((BufferedReader)reader).close();} catch (Throwable ignore) {}
                        payload = null;
                    }
                    break;
                }
                // Destroys the process without forcing (second argument false).
                case 51 :   // MATASK_PROCESSDESTROY
                {
                    Process p = (Process)payload;
                    payload = null;
                    if (p == null) break;
                    engine.destroyProcess(p,false);
                    break;
                }
                // Forced end for a process that is not the engine's monitored one. If it is still
                // running after 5 s, processes named by stringParam1 are killed when that name is
                // non-empty, then the process is destroyed with force.
                case 52 :   // MATASK_PROCESSDESTROY2
                {
                    Process p = (Process)payload;
                    payload = null;
                    if (p == null) break;
                    try
                    {
                        if (engine.monitoredProcess != p && engine.isRunning(p))
                        {
                            sleepUnlessStopped(5000);
                            if (engine.monitoredProcess != p && engine.isRunning(p))
                            {
                                if (engine.logLevel >= 9) engine.log(9, "EVENT,force terminate process " + stringParam1);

                                if (stringParam1.length() > 0)
                                {
                                    engine.killProcesses(stringParam1);
                                }

                                engine.destroyProcess(p, true);
                            }
                        }
                    }
                    catch (Throwable ignore) {}

                    // The monitored-process field is cleared if it points at this process.
                    if (engine.monitoredProcess == p) engine.monitoredProcess = null;
                    break;
                }
                default :
                    break;
            }

            // Logs elapsed time, result, answer and parameters. For task 29 the value shown as p1
            // is stringParam2.
            if (engine != null && engine.logLevel >= 5)
            {
                if (taskType == 29)
                   engine.log(5, "EVENT,async task " + taskName(taskType) + " finished in " + PhoneEngine.longToString(PhoneEngine.now() - start) + " msec with " + PhoneEngine.intToString(result) + " " + answer + " (pb: " + PhoneEngine.boolToString(playback) + " pi2: " + PhoneEngine.intToString(intParam2) + " pi1: " + PhoneEngine.intToString(intParam1) + " p1: " + stringParam2 + ")");
                else
                   engine.log(5, "EVENT,async task " + taskName(taskType) + " finished in " + PhoneEngine.longToString(PhoneEngine.now() - start) + " msec with " + PhoneEngine.intToString(result) + " " + answer + " (pb: " + PhoneEngine.boolToString(playback) + " pi1: " + PhoneEngine.intToString(intParam1) + " pi2: " + PhoneEngine.intToString(intParam2) + " p1: " + stringParam1 + " p2: " + stringParam2 + ")");
            }
        }
        catch (Throwable t)
        {
            // If even logging the error throws, run returns here without reaching markDone().
            try
            {
                if (engine != null) engine.logError(2, "MAsyncTask", t);
            }
            catch (Throwable ignore)
            {
                return;
            }
        }

        try
        {
            // markDone sets stopRequested and wakes any waiter, so isStopped() reports true to
            // other threads from then on.
            markDone();
        }
        catch (Throwable ignore) {}
    }
}
