/*
 * Packages one flush of an entry under a config as a Runnable that drives the host's worker.
 */
package app.task.flush;

public final class FlushTask implements Runnable
{
    public final WorkerHost host;
    public final FlushEntry entry;
    public final FlushConfig config;

    @Override
    public final void run()
    {
        // The worker is prepared before the flush, and both steps repeat on each call to run.
        host.worker.prepare();
        host.worker.flush(entry, config);
    }

    public FlushTask(WorkerHost host, FlushEntry entry, FlushConfig config)
    {
        this.host = host;
        this.entry = entry;
        this.config = config;
    }
}
