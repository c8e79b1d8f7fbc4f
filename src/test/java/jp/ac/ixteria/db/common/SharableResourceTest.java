/*
 * Exercises SharableResource and its Cluster with a counting resource. Res records open and close
 * calls and can be made to fail opening; Pool is a cluster built with a time in milliseconds,
 * 600000 or 0. The tests reserve and release from one or two threads. They check that a
 * reservation blocks other threads until it is released as many times as it was taken, that renew
 * forces a reopen, that a failing open is retried with pauses, and that the cluster thread closes
 * an idle resource.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class SharableResourceTest {
    static class Res extends SharableResource {
        boolean opened;
        /**
         * These fields are volatile because another thread sets or reads them while the pool
         * works.
         */
        volatile boolean fail;
        volatile int opens, closes;
        public boolean open() { opens++; return opened = !fail; }
        public void close() { closes++; opened = false; }
        public boolean isAvailable() { return opened; }
    }
    static class Pool extends SharableResource.Cluster<Res> {
        Pool(long ttp) { super(ttp); }
    }

    @Test(timeout = 10000)
    public void reserveReleaseRenewTerminate() throws Exception {
        Pool pool = new Pool(600000);
        Res res = new Res();
        pool.add(res);
        Res r = pool.reserveResource();
        assertSame(res, r);
        assertTrue(r.opened);
        assertSame(r, pool.reserveResource());   // 同じスレッドは同じ資源を再取得
        // Reserved twice but released once, so the resource stays held by this thread.
        pool.releaseResource(r);
        assertTrue(r.isReservedByMe());

        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<Res> other = thread.submit(pool::reserveResource);
        try {
            // The other thread must still be waiting after 300 ms.
            other.get(300, TimeUnit.MILLISECONDS);
            fail("another thread got a reserved resource");
        } catch (TimeoutException expected) {
        }
        pool.releaseResource(r);
        Res o = other.get(5, TimeUnit.SECONDS);
        assertSame(res, o);
        assertEquals(1, o.opens);
        // No reopen is expected: opens stays at 1, and idle time is 0 while the resource is
        // reserved.
        assertEquals(0, o.idlingTime());
        thread.submit(() -> pool.releaseResource(o)).get();
        thread.shutdown();

        r = pool.reserveResource();
        // renew makes the next reservation close and reopen the resource, giving one close and two
        // opens.
        r.renew();
        pool.releaseResource(r);
        r = pool.reserveResource();
        assertEquals(1, r.closes);
        assertEquals(2, r.opens);
        pool.releaseResource(r);

        pool.terminate();
        assertEquals(2, r.closes);
        assertFalse(r.opened);
        assertFalse(r.isReserved());
    }

    @Test(timeout = 10000)
    public void reserveWaitsWithoutSpinningWhileOpenFails() throws Exception {
        Pool pool = new Pool(600000);
        Res res = new Res();
        res.fail = true;
        pool.add(res);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<Res> got = thread.submit(pool::reserveResource);
        Thread.sleep(500);
        // Fewer than 20 open attempts in 0.5 s shows that the waiting thread retries with pauses
        // between attempts.
        assertTrue("open() called " + res.opens + " times in 0.5 s", res.opens >= 1 && res.opens < 20);
        res.fail = false;
        assertSame(res, got.get(5, TimeUnit.SECONDS));
        thread.shutdown();
    }

    @Test(timeout = 10000)
    public void clusterThreadClosesIdleResources() throws Exception {
        Pool pool = new Pool(0);
        List<Res> all = List.of(new Res(), new Res());
        pool.addAll(all);
        Res r = pool.reserveResource();
        pool.releaseResource(r);
        pool.start();
        while (r.opened) Thread.sleep(50);
        assertEquals(1, r.closes);
        // indexOf(r) ^ 1 picks the other resource, which was never opened and so is never closed.
        assertEquals(0, all.get(all.indexOf(r) ^ 1).closes);
        pool.terminate();
    }
}
