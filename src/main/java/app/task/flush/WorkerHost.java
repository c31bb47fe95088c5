/*
 * Holds one FlushWorker in a final field set at construction.
 */
package app.task.flush;

public class WorkerHost
{
    public final FlushWorker worker;

    public WorkerHost(FlushWorker worker)
    {
        this.worker = worker;
    }
}
