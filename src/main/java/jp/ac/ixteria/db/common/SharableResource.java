package jp.ac.ixteria.db.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Multi-process/thread sharable resource class.
 * To use this abstract class, you have to implement isAvailable(), open() and close() method, and call renew() and release() if needed.
 */
public abstract class SharableResource {

    private ReentrantLock locker ;
    private long lastUsed ;
    
    public SharableResource()
    {
	// A fair, reentrant lock. A thread may reserve again, but each reserve() needs its own
	// release().
	locker = new ReentrantLock(true);
	lastUsed = ChronoUtility.nowAsEpochMillisecond();
    }

    /**
     * reserve resource, waiting while it is reserved by another thread.
     */
    public final void reserve ()
    {
	locker.lock();
    }

    /**
     * try to reserve resource, in which case resource is <b>not</b> reserved already.
     */
    public final boolean tryReserve ()
    {
	return locker.tryLock();
    }
    
    /**
     * is reserved?
     */
    public final boolean isReserved()
    {
	return locker.isLocked();
    }
    
    /**
     * is reserved by me?
     */
    public final boolean isReservedByMe()
    {
	return locker.isHeldByCurrentThread();
    }
   /**
     * release reserved resource
     */
    public final void release()
    {
	// Set before unlocking, so idle time counts from the release.
	lastUsed = ChronoUtility.nowAsEpochMillisecond();
	locker.unlock();
    }

    public final long idlingTime()
    {
	// A held resource never counts as idle.
	if (locker.isLocked()) return 0 ;
	return ChronoUtility.nowAsEpochMillisecond() - lastUsed ;
    }
	
    boolean renewRequested = false ;

    /**
     * Only flags the resource. The cluster closes it at the next reservation, then reopens it.
     */
    public void renew() { renewRequested = true ;}
    
    /**
     * open the resource.
     * @return true if the resource is opened.
     */
    public abstract boolean open();

    /**
     * close reserved resource.
     */
    public abstract void close();
    
    /**
     * check the resource is available for reservation.
     * @return true if I can use it.
     */
    public abstract boolean isAvailable();

    /**
     * Semaphore permits count resources not held. The daemon thread closes resources that stay
     * idle.
     */
    public static class Cluster<R extends SharableResource> extends Thread{

	private Vector<R> resources = new Vector() ;
	private Semaphore reserved = new Semaphore(0, true) ;

	private boolean terminateFlag = false ;
	/**
	 * Static, so every constructor overwrites the timeout for all clusters.
	 */
	private static long TimeToPreserveIdlingConnection = 600000; // ten minutes in millisecond
	
	protected Cluster(long ttp) {
	    TimeToPreserveIdlingConnection = ttp;
	    setDaemon(true);
	}
	
	public void add(R r)
	{
	    resources.add(r);
	    reserved.release(1);
	}

	public void addAll(Collection<R> ress)
	{
	    resources.addAll(ress);
	    reserved.release(ress.size());
	}

	public void terminate ()
	{
	    terminateFlag = true ;
	    for(R r : resources) {
		// Skips unavailable resources. reserve() blocks until current holders release.
		if (!r.isAvailable()) continue ;
		r.reserve();
		try {
		    r.close();
		    r.renewRequested=false;
		} finally {
		    r.release();
		}
	    }
	}
	protected R reserveResource() {
	    // reuse a resource already held by the current thread
	    for(R r : resources) {
		// A resource this thread already holds is locked again without taking a permit.
		// releaseResource returns a permit only when the last hold ends.
		if (r.isReservedByMe() && r.tryReserve()) {
		    try {
			if (r.renewRequested) {
			    r.close();
			    r.renewRequested = false;
			}
			if (r.isAvailable() || r.open())
			    return r ;
		    } catch(Exception ex) {
			System.err.println("SharableResouce.Cluster.reserveResouce()" + ex);
		    }
		    r.release();
		}
	    }
	    for(;;) {
		// The permit is kept while a resource is held.
		reserved.acquireUninterruptibly();
		for(R r : resources) {
		    if (r.tryReserve()) {
			try {
			    if (r.renewRequested) {
				r.close();
				r.renewRequested = false;
			    }
			    if (r.isAvailable() || r.open())
				return r ;
			} catch(Exception ex) {
			    System.err.println("SharableResouce.Cluster.reserveResouce()" + ex);
			}
			r.release();
		    }
		}
		// No resource could be reserved or opened, so the permit goes back before retrying.
		reserved.release();
		try {
		    Thread.sleep(100); // wait before retrying, not to spin while no resource can be reserved or opened
		} catch (InterruptedException ex) {
		}
	    }
	}
	protected void releaseResource(R r)
	{
	    r.release();
	    if (!r.isReservedByMe())
		reserved.release();
	}

	@Override
	public void run ()
	{
	    while (!terminateFlag) {
		// Iterates over a copy, so add() can run during the sweep.
		for (R r : new ArrayList<R>(resources)) {
		    if (r.idlingTime() >= TimeToPreserveIdlingConnection) {
			// Skips resources reserved after the idle check.
			if (r.tryReserve()) {
			    try {
				if (r.isAvailable()) {
				    r.close();
				    r.renewRequested = false;
				}
			    } finally {
				r.release();
			    }
			}
		    }
		}
		try {
		    Thread.sleep(10000);
		} catch (InterruptedException ex) {
		}
	    }
	}
    }
}
