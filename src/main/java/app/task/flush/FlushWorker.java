/*
 * Worker contract: prepare first, then flush one entry with a config.
 */
package app.task.flush;

public interface FlushWorker
{
    void prepare();

    void flush(FlushEntry entry, FlushConfig config);
}
