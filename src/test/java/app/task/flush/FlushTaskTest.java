/*
 * Checks that FlushTask.run asks the host's worker to prepare and then flush the given entry with
 * the given config, and that an exception from prepare leaves run with no flush made. A stub
 * worker records each call, and each argument it receives, in one list whose order the tests
 * compare.
 */
package app.task.flush;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FlushTaskTest {
    /**
     * JUnit builds a fresh instance per test method, so each test starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<>();

    private FlushWorker worker(boolean prepareFails) {
        return new FlushWorker() {
            @Override
            public void prepare() {
                calls.add("prepare");
                if (prepareFails) {
                    // Thrown after recording, so the list shows prepare was reached.
                    throw new IllegalStateException("not ready");
                }
            }

            @Override
            public void flush(FlushEntry entry, FlushConfig config) {
                calls.add(entry);
                calls.add(config);
            }
        };
    }

    @Test
    public void runPreparesThenFlushesTheEntryWithTheConfig() {
        FlushEntry entry = new FlushEntry();
        FlushConfig config = new FlushConfig();
        new FlushTask(new WorkerHost(worker(false)), entry, config).run();
        assertEquals(List.of("prepare", entry, config), calls);
    }

    @Test
    public void failedPrepareSkipsTheFlush() {
        FlushTask task = new FlushTask(new WorkerHost(worker(true)), new FlushEntry(), new FlushConfig());
        assertThrows(IllegalStateException.class, task::run);
        assertEquals(List.of("prepare"), calls);
    }
}
