/*
 * Posts runnables to one Handler on the main looper, at once or after a delay, so the SDK's tasks
 * run on the main thread in the order they come due.
 */
package p.haeg.adnetwork;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's tasks on the main thread, at once or after a delay.
 */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    /**
     * The handler is bound to the main looper, whichever thread first loads the class.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TaskExecutor() {
    }

    @NonNull
    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    public void executeDelayed(@NonNull Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void schedule(@NonNull ScheduledTask task, long delay, @NonNull TimeUnit unit) {
        // The delay is converted to milliseconds, so 2 SECONDS posts after 2000 ms.
        handler.postDelayed(task, unit.toMillis(delay));
    }
}
