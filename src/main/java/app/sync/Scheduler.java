package app.sync;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs at a time or after a delay on its own (non-daemon) thread. A one-shot job leaves the
 * job list before it runs, so it may plan the next one.
 */
public class Scheduler {

    private ScheduledExecutorService executor;
    private final List<Job> jobs = new ArrayList<>();
    private volatile SchedulerState state = SchedulerState.NOT_SET;

    public void schedule(Runnable task, LocalDateTime time) {
        schedule(task, Math.max(0, ChronoUnit.MILLIS.between(LocalDateTime.now(), time)), false);
    }

    public synchronized void schedule(Runnable task, long ms, boolean repeat) {
        if (executor == null)
            executor = Executors.newSingleThreadScheduledExecutor();
        Job job = new Job(task, repeat);
        jobs.add(job);
        state = SchedulerState.PLANNED;
        job.future = repeat ? executor.scheduleAtFixedRate(job, ms, ms, TimeUnit.MILLISECONDS)
                : executor.schedule(job, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the job planned last.
     */
    public synchronized void cancel() {
        if (!jobs.isEmpty())
            jobs.remove(jobs.size() - 1).future.cancel(false);
        if (jobs.isEmpty())
            state = SchedulerState.CANCELED;
    }

    public synchronized void cancelAll() {
        jobs.forEach(job -> job.future.cancel(false));
        jobs.clear();
        state = SchedulerState.CANCELED;
    }

    /**
     * Cancels all jobs and ends the thread; a later schedule starts a new one.
     */
    public synchronized void stop() {
        cancelAll();
        if (executor != null)
            executor.shutdown();
        executor = null;
    }

    public SchedulerState getState() {
        return state;
    }

    private synchronized void starting(Job job) {
        jobs.remove(job);
        if (jobs.isEmpty() && state == SchedulerState.PLANNED)
            state = SchedulerState.DONE;
    }

    private final class Job implements Runnable {

        private final Runnable task;
        private final boolean repeat;
        private ScheduledFuture<?> future;

        private Job(Runnable task, boolean repeat) {
            this.task = task;
            this.repeat = repeat;
        }

        @Override
        public void run() {
            if (!repeat)
                starting(this);
            try {
                task.run();
            } catch (RuntimeException e) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }
    }
}
