package com.telteno.common.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * Small collection helpers. Sets and maps built here keep insertion order and are modifiable
 * unless the name says otherwise.
 */
public final class FCollections {

    private FCollections() {
    }

    /**
     * An entry that allows null keys and values.
     */
    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> asMap(Map.Entry<? extends K, ? extends V>... entries) {
        // Presized so that filling it does not rehash. A repeated key keeps its first position but
        // takes the last value.
        Map<K, V> map = new LinkedHashMap<>(getHashMapCapacity(entries.length));
        for (Map.Entry<? extends K, ? extends V> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        Set<T> set = new LinkedHashSet<>(getHashMapCapacity(values.length));
        Collections.addAll(set, values);
        return set;
    }

    /**
     * Each long is boxed. Duplicates collapse, and the first occurrence fixes the order.
     */
    public static Set<Long> asSet(long[] values) {
        Set<Long> set = new LinkedHashSet<>(getHashMapCapacity(values.length));
        for (long value : values) {
            set.add(value);
        }
        return set;
    }

    /**
     * Returns the varargs array itself, so a caller passing an array gets that same array back.
     */
    public static Object[] asArray(Object... values) {
        return values;
    }

    @SafeVarargs
    public static <T> Set<T> joinAsSet(Collection<? extends T>... collections) {
        Set<T> set = new LinkedHashSet<>();
        for (Collection<? extends T> collection : collections) {
            set.addAll(collection);
        }
        return set;
    }

    @SafeVarargs
    public static <T> List<T> joinAsList(Collection<? extends T>... collections) {
        List<T> list = new ArrayList<>();
        for (Collection<? extends T> collection : collections) {
            list.addAll(collection);
        }
        return list;
    }

    @SafeVarargs
    public static <T> Stream<T> concat(Stream<? extends T>... streams) {
        // Streams are consumed lazily and in order. flatMap treats a null stream as empty.
        return Stream.of(streams).flatMap(stream -> stream);
    }

    public static <F, T> List<T> convert(Collection<? extends F> source, Converter<? super F, ? extends T> converter) {
        // Presized to the source size, since each item gives exactly one element.
        return convert(source, converter, new ArrayList<>(source.size()));
    }

    public static <F, T, C extends Collection<? super T>> C convert(Collection<? extends F> source,
                                                                   Converter<? super F, ? extends T> converter,
                                                                   C target) {
        // Converter results are added as they are, nulls included. The target is returned for
        // chaining.
        for (F item : source) {
            target.add(converter.convert(item));
        }
        return target;
    }

    public static <T> Set<T> modifiableSetCopy(Collection<? extends T> values) {
        return new LinkedHashSet<>(values);
    }

    public static <T> List<T> unmodifiableListCopy(Collection<? extends T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    public static <K, V> Map<K, V> unmodifiableMapCopy(Map<? extends K, ? extends V> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /**
     * Null for a null or empty collection, e.g. so that an "IN (:ids)" parameter is bound to NULL.
     */
    public static <C extends Collection<?>> C normalizeNullOrEmptyToNull(C collection) {
        return collection == null || collection.isEmpty() ? null : collection;
    }

    /**
     * The initial capacity for a hash map that holds the given number of entries without rehashing.
     */
    public static int getHashMapCapacity(int expectedSize) {
        // For example, 12 entries give 12 / 0.75 = 16, plus 1, so 17. 100 entries give 133 + 1 =
        // 134. Anything up to 11 gives the floor of 16.
        return Math.max((int) (expectedSize / 0.75f) + 1, 16);
    }

    /**
     * Collects entries into a map that keeps the stream order; a later duplicate key wins and null
     * values are kept.
     */
    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> toLinkedMap() {
        return Collector.of(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                (map1, map2) -> {
                    map1.putAll(map2);
                    return map1;
                });
    }
}
