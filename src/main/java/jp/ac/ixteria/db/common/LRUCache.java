package jp.ac.ixteria.db.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least Recently Used cache implementation.
 */
public class LRUCache<K,V> extends LinkedHashMap<K,V> {

    /** Maximum number of entity */
    protected int capacity ;
    
    /**
     * Constructor.
     * @param cap capacity of this cache
     * @param accessOrder the ordering mode - true for access-order, false for insertion-order.
     */
    public LRUCache(int cap, boolean accessOrder) {
        // With accessOrder true, each get moves the entry to the tail, so the eldest entry is the
        // least recently used.
        super(16, 0.75f, accessOrder);
        capacity = cap ;
    }
	
    /**
     * Constructor.
     * @param cap capacity of this cache
     */
    public LRUCache(int cap) {
	this(cap, true);
    }
    
    public void setCapacity(int cap) {
	capacity = cap ;
	// A capacity of 0 or less means unbounded. Shrinking evicts from the head until size fits.
	if (capacity != 0 && size() > capacity) {
	    synchronized(this) {
		ArrayList<K> keys = new ArrayList(keySet());
		for(K k : keys) {
		    if (capacity == 0 || size() <= capacity)
			break ;
		    remove(k);
		}
	    }
	}
    }
    
    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        // Evicts at most one entry per insertion.
        return  capacity > 0 && size() > capacity ; 
    }
}
