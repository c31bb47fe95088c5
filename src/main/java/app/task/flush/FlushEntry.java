/*
 * Memberless class passed to FlushWorker.flush as the entry to flush.
 */
package app.task.flush;

public class FlushEntry
{
}
