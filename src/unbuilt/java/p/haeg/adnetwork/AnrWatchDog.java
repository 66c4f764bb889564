package p.haeg.adnetwork;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Background thread that reports the main thread as unresponsive when a runnable posted to it does
 * not run within the timeout.
 */
public class AnrWatchDog extends Thread {

    /**
     * The default listener rethrows the ANR exception, which ends the watchdog thread.
     */
    public static final AnrListener DEFAULT_HANDLER = exception -> {
        throw exception;
    };

    // threshold of main thread non-response time
    public final int timeoutMs;
    /**
     * Always returns 0, so an ANR is reported as soon as one interval passes without the main
     * thread responding.
     */
    public static final TimeProvider DEFAULT_TIME_PROVIDER = elapsedMs -> 0L;

    public static final ErrorHandler DEFAULT_ERROR_HANDLER = exception -> {
        // nothing
    };

    // cb to report an ANR occurred
    public AnrListener reporter = DEFAULT_HANDLER;
    public TimeProvider timeProvider = DEFAULT_TIME_PROVIDER;
    public ErrorHandler errorHandler = DEFAULT_ERROR_HANDLER;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // the default name that will be used to collect and hopefully identify the ANR
    public String threadName = "MibeFen_Thread";
    public boolean reportTrace = false;
    public boolean debuggerIgnored = false;

    // use to count the ticks that the UI thread didn't respond
    public volatile long lastTick = 0;
    // only meant to report one time
    public volatile boolean reported = false;

    public static AnrWatchDog instance;


    /**
     * Runs on the main thread. Clearing lastTick and reported shows the main thread responded and
     * allows a new report.
     */
    public final Runnable tickRunnable = () -> resetState();

    public AnrWatchDog() {
        this(5000);
    }

    public AnrWatchDog(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    private synchronized void resetState() {
        // set lastTick to 0 to notify we detect the main thread scheduling
        lastTick = 0;
        reported = false;
    }

    @Override
    /**
     * Approach:
     * 1. Check if the main thread is spinning:
     *    - Post a runnable to the main looper handler and sleep for the interval
     *    - The runnable will only be executed when the main thread is free
     *    - If the runnable has not been executed by then, the main thread is stuck (ANR)
     * 2. If the debugger is connected, do not ANR unless debuggerIgnored is set
     */
    public void run() {
        setName("|ANR-WatchDog|");

        long interval = timeoutMs;

        while (!isInterrupted()) {
            // A runnable is posted only after the previous one ran, so a stuck main thread has
            // just one pending runnable.
            boolean needPost;
            // lastTick accumulates the time without a response. With the 5000 ms default, two
            // missed intervals give 10000. The lock keeps a reset by tickRunnable from being lost.
            synchronized (this) {
                needPost = lastTick == 0;
                lastTick += interval;
            }
            if (needPost) {
                mainHandler.post(tickRunnable);
            }

            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                errorHandler.onError(e);
                // An interrupt is passed to errorHandler and ends the watchdog loop.
                return;
            }

            // If the main thread has not handled tickRunnable by the last interval we
            // flag the ANR. However, if the debugger is connected, there is a good chance
            // that the application is actually not deadlock. That's why we ignore the ANR
            // when the debugger is connected.
            if (lastTick != 0 && !reported) {
                // With a debugger attached, the hang is marked reported without calling the
                // listener. It is not checked again until the main thread responds.
                if (!debuggerIgnored && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())
                ) {
                    reported = true;
                    continue;
                }
                // A positive delay from the time provider becomes the next sleep instead of a
                // report.
                interval = timeProvider.getDelay(lastTick);
                if (interval > 0) {
                    continue;
                }
            } else {
                continue;
            }

            // Restores the normal interval after any extra wait asked for by the time provider.
            interval = timeoutMs;

            // Report the ANR with the main thread stacktrace if stack trace enabled
            AnrException exception = threadName == null ?
                    AnrException.create(lastTick)
                    : AnrException.create(lastTick, threadName, reportTrace);

            reporter.onAnr(exception);

            // No further report is made until tickRunnable clears this flag.
            reported = true;
        }
    }

    @NonNull
    public AnrWatchDog setListener(@Nullable AnrListener listener) {
        // Null restores the rethrowing default listener.
        if (listener == null) {
            reporter = DEFAULT_HANDLER;
        } else {
            reporter = listener;
        }
        return this;
    }

    public interface AnrListener {
        void onAnr(@NonNull AnrException error);
    }

    public interface TimeProvider {
        long getDelay(long elapsedMs);
    }

    public interface ErrorHandler {
        void onError(@NonNull InterruptedException e);
    }

    /**
     * Starts one watchdog with the 5000 ms default. Later calls, even with a different listener,
     * do nothing.
     */
    public static void startWatchdog(AnrListener listener) {
        if (instance == null) {
            instance = new AnrWatchDog();
            instance.setListener(listener);
            instance.start();
        }
    }
}
