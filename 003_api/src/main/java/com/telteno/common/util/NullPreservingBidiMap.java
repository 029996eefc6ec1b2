/*
 * Wraps a BidiMap and checks lookups and removals for null before they are passed on. A null key
 * or value then reads as absent, and a remove of it returns null with no change.
 */
package com.telteno.common.util;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.AbstractBidiMapDecorator;

/**
 * A BidiMap decorator that answers null keys and values itself (not found, null), so the decorated
 * map (e.g. one over ConcurrentHashMaps) never sees them.
 */
public class NullPreservingBidiMap<K, V> extends AbstractBidiMapDecorator<K, V> {

    protected NullPreservingBidiMap(BidiMap<K, V> map) {
        super(map);
    }

    /**
     * Wrapping is idempotent: an already wrapped map is returned as it is, so repeated calls do
     * not stack decorators.
     */
    public static <K, V> BidiMap<K, V> preserveNull(BidiMap<K, V> map) {
        return map instanceof NullPreservingBidiMap ? map : new NullPreservingBidiMap<>(map);
    }

    @Override
    public V get(Object key) {
        return key != null ? super.get(key) : null;
    }

    @Override
    public K getKey(Object value) {
        return value != null ? super.getKey(value) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        return key != null && super.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return value != null && super.containsValue(value);
    }

    @Override
    public V remove(Object key) {
        return key != null ? super.remove(key) : null;
    }

    @Override
    public K removeValue(Object value) {
        return value != null ? super.removeValue(value) : null;
    }

    @Override
    public BidiMap<V, K> inverseBidiMap() {
        // The inverse view is wrapped too, so null checks also hold after inverting.
        return preserveNull(decorated().inverseBidiMap());
    }
}
