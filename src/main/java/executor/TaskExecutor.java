package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks in order on one background thread.
 */
public final class TaskExecutor {
    public static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
