package com.alipay.apmobilesecuritysdk.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerialQueueTest {
    @Test
    public void runsInOrderAndAThrowingTaskEndsTheWorkerUntilTheNextSubmit() throws Exception {
        // The first task blocks on allQueued so that all three tasks are queued before any of them
        // runs.
        final b queue = b.a();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch allQueued = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        queue.a(new Runnable() { public void run() {
            // The wait is bounded at five seconds and an interrupt is ignored, so a stuck latch
            // cannot hang the test.
            try { allQueued.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            ran.add("first"); } });
        queue.a(new Runnable() { public void run() { throw new IllegalStateException("task fails"); } });
        queue.a(new Runnable() { public void run() { ran.add("left"); } });
        allQueued.countDown();
        // At this point only "first" has run. The test expects the throwing task to stop the
        // worker before "left" runs.
        waitForWorker(queue);
        assertEquals(Arrays.asList("first"), ran);

        // The next submit starts a worker again, which runs the queued "left" before "next".
        queue.a(new Runnable() { public void run() { ran.add("next"); done.countDown(); } });
        done.await(5, TimeUnit.SECONDS);
        waitForWorker(queue);
        assertEquals(Arrays.asList("first", "left", "next"), ran);
        // Once the worker has finished, the test expects queue.b to be cleared.
        assertNull(queue.b);
    }

    private static void waitForWorker(b queue) throws InterruptedException {
        // Read the field once, because it may turn null between the check and the join.
        Thread t = queue.b;
        if (t != null) t.join(5000);
    }
}
