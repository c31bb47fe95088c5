/*
 * Memberless class passed to FlushWorker.flush as its config.
 */
package app.task.flush;

public class FlushConfig
{
}
