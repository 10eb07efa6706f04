/*
 * Collects replication results for a caller that waits on a CountDownLatch. Each completed or
 * errored event adds its counts or error and counts the latch down once, so a latch sized to the
 * number of replications releases when all of them have finished either way.
 */
package com.prirorel.fedlib;

import com.cloudant.sync.event.Subscribe;
import com.cloudant.sync.event.notifications.ReplicationCompleted;
import com.cloudant.sync.event.notifications.ReplicationErrored;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Listener {

    private final CountDownLatch latch;
    public List<Throwable> errors = new ArrayList<Throwable>();
    public int documentsReplicated = 0;
    public int batchesReplicated = 0;

    Listener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Subscribe
    public void complete(ReplicationCompleted event) {
        documentsReplicated += event.documentsReplicated;
        batchesReplicated += event.batchesReplicated;
        // Counting down only after the counters are updated means a thread released by the latch
        // sees this event's totals.
        latch.countDown();
    }

    @Subscribe
    public void error(ReplicationErrored event) {
        errors.add(event.errorInfo);
        latch.countDown();
    }

}
