package p.haeg.adnetwork;

import androidx.annotation.NonNull;

/**
 * A task handed to the TaskExecutor; a fault in it is logged.
 */
public class ScheduledTask implements Runnable {
    @NonNull
    private final Runnable task;

    public ScheduledTask(@NonNull Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }
    }
}
