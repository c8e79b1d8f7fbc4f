/*
 * Checks LRUCache eviction: access order by default, insertion order when the second argument is
 * false, and shrinking through setCapacity.
 */
package jp.ac.ixteria.db.common;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class LRUCacheTest {
    @Test
    public void leastRecentlyUsedIsDropped() {
        LRUCache<String, Integer> cache = new LRUCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertEquals(List.of("a", "c"), List.copyOf(cache.keySet()));

        LRUCache<String, Integer> inserted = new LRUCache<>(2, false);
        inserted.put("a", 1);
        inserted.put("b", 2);
        inserted.get("a");
        inserted.put("c", 3);
        // In insertion order, reading a changes nothing, so a, the oldest, is dropped.
        assertEquals(List.of("b", "c"), List.copyOf(inserted.keySet()));
    }

    @Test
    public void setCapacityShrinks() {
        // Capacity 0 is expected to keep all four entries. Shrinking to 2 then keeps the two most
        // recently used, d and b.
        LRUCache<String, Integer> cache = new LRUCache<>(0);
        for (String k : new String[] {"a", "b", "c", "d"}) cache.put(k, 0);
        assertEquals(4, cache.size());
        cache.get("b");
        cache.setCapacity(2);
        assertEquals(List.of("d", "b"), List.copyOf(cache.keySet()));
    }
}
