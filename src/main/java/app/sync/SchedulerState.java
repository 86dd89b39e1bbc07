package app.sync;

/**
 * NOT_SET: nothing planned yet; PLANNED: a job waits; DONE: the last one-shot job has started;
 * CANCELED: the jobs were cancelled or the scheduler stopped.
 */
public enum SchedulerState {
    NOT_SET,
    PLANNED,
    DONE,
    CANCELED
}
