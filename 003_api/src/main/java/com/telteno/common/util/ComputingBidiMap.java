/*
 * Caches a one-to-one mapping in two maps kept as mirror images, filling misses lazily from two
 * lookup functions. get and getKey read their own map first; on a miss they call the matching
 * function and store a non-null result through put, which fills both directions. put and the
 * removals are synchronized on the object they are called on, while the reads are not
 * synchronized.
 */
package com.telteno.common.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.iterators.EntrySetMapIterator;

/**
 * A bidirectional cache over two maps (e.g. ConcurrentHashMaps). A key or value that is not cached
 * is computed by the matching function and cached in both directions when the result is not null.
 * The maps are kept in step by put and remove; the views are read-only.
 */
public class ComputingBidiMap<K, V> extends AbstractMap<K, V> implements BidiMap<K, V> {

    private final Map<K, V> keyToValue;
    private final Map<V, K> valueToKey;
    private final Function<? super K, ? extends V> valueFunction;
    private final Function<? super V, ? extends K> keyFunction;
    /**
     * Created by inverseBidiMap on first use; the inverse built from this object points back to
     * it, so each side returns the other.
     */
    private ComputingBidiMap<V, K> inverse;

    public ComputingBidiMap(Map<K, V> keyToValue, Map<V, K> valueToKey,
                            Function<? super K, ? extends V> valueFunction,
                            Function<? super V, ? extends K> keyFunction) {
        this.keyToValue = keyToValue;
        this.valueToKey = valueToKey;
        this.valueFunction = valueFunction;
        this.keyFunction = keyFunction;
    }

    /**
     * Builds the inverse over the same two maps with the maps and functions swapped, so its get
     * reads valueToKey and computes with keyFunction. A change made through either side shows in
     * the other.
     */
    private ComputingBidiMap(ComputingBidiMap<V, K> inverse) {
        this(inverse.valueToKey, inverse.keyToValue, inverse.keyFunction, inverse.valueFunction);
        this.inverse = inverse;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        V value = keyToValue.get(key);
        if (value == null) {
            value = valueFunction.apply((K) key);
            // A null result is not cached, so the function runs again on the next lookup of the
            // same key.
            if (value != null) {
                put((K) key, value);
            }
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K getKey(Object value) {
        K key = valueToKey.get(value);
        if (key == null) {
            key = keyFunction.apply((V) value);
            if (key != null) {
                put(key, (V) value);
            }
        }
        return key;
    }

    @Override
    public boolean containsKey(Object key) {
        // Goes through get, so checking a key that is not yet cached calls the value function and
        // caches its result.
        return get(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        return getKey(value) != null;
    }

    @Override
    public synchronized V put(K key, V value) {
        // Keeps the maps one-to-one. For example, with {1→x, 2→y}, put(1, y) replaces x and drops
        // the stale x→1. valueToKey.put then returns 2, so 2→y is dropped, leaving only 1→y in
        // both directions.
        V oldValue = keyToValue.put(key, value);
        if (oldValue != null && !oldValue.equals(value)) {
            valueToKey.remove(oldValue);
        }
        K oldKey = valueToKey.put(value, key);
        if (oldKey != null && !oldKey.equals(key)) {
            keyToValue.remove(oldKey);
        }
        return oldValue;
    }

    @Override
    public synchronized V remove(Object key) {
        V value = keyToValue.remove(key);
        if (value != null) {
            valueToKey.remove(value);
        }
        return value;
    }

    @Override
    public synchronized K removeValue(Object value) {
        K key = valueToKey.remove(value);
        if (key != null) {
            keyToValue.remove(key);
        }
        return key;
    }

    @Override
    public synchronized void clear() {
        keyToValue.clear();
        valueToKey.clear();
    }

    @Override
    public int size() {
        return keyToValue.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // The views show only cached pairs and reject changes, so removal must go through remove
        // or removeValue to keep both maps in step.
        return Collections.unmodifiableMap(keyToValue).entrySet();
    }

    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(keyToValue.keySet());
    }

    @Override
    public Set<V> values() {
        return Collections.unmodifiableSet(valueToKey.keySet());
    }

    @Override
    public synchronized BidiMap<V, K> inverseBidiMap() {
        if (inverse == null) {
            inverse = new ComputingBidiMap<>(this);
        }
        return inverse;
    }

    @Override
    public MapIterator<K, V> mapIterator() {
        return new EntrySetMapIterator<>(this);
    }
}
