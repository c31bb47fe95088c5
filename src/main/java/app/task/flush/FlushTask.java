package app.task.flush;

public final class FlushTask implements Runnable
{
    public final WorkerHost host;
    public final FlushEntry first;
    public final FlushConfig second;

    @Override
    public final void run()
    {
        // prepare() always runs before flush(); if it throws, flush() is skipped this run.
        host.worker.prepare();
        host.worker.flush(first, second);
    }

    public FlushTask(WorkerHost host, FlushEntry first, FlushConfig second)
    {
        this.host = host;
        this.first = first;
        this.second = second;
    }
}
