/*
 * Keeps the ints in a backing array whose first size slots are in use and grows it on demand. The
 * int methods work on that array directly, and the boxed List methods unbox and delegate to them.
 * Adds and removes bump modCount so that AbstractList iterators fail fast.
 */
package com.telteno.common.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.RandomAccess;

/**
 * A growable list of ints stored without boxing; getInt and add(int) avoid boxing, the List
 * methods box.
 */
public class IntList extends AbstractList<Integer> implements RandomAccess {

    private int[] values;
    private int size;

    public IntList() {
        this(10);
    }

    public IntList(int initialCapacity) {
        // A negative capacity throws from the array creation; zero is allowed, and the first add
        // grows the array to 8.
        values = new int[initialCapacity];
    }

    public IntList(int[] values) {
        // Cloned, so later changes to the caller's array do not reach the list.
        this.values = values.clone();
        this.size = values.length;
    }

    public int getInt(int index) {
        checkIndex(index, size);
        return values[index];
    }

    @Override
    public Integer get(int index) {
        return getInt(index);
    }

    @Override
    public int size() {
        return size;
    }

    public boolean add(int value) {
        add(size, value);
        return true;
    }

    public void add(int index, int value) {
        // Index size is allowed here, which appends.
        checkIndex(index, size + 1);
        if (size == values.length) {
            // The capacity doubles, with at least 8 slots, e.g. 10 → 20, or 0 → 8.
            values = Arrays.copyOf(values, Math.max(8, size * 2));
        }
        // Shifts the elements from index onwards up by one; for an append the length is 0 and
        // nothing moves.
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
        modCount++;
    }

    @Override
    public void add(int index, Integer value) {
        // A null value throws NullPointerException on unboxing.
        add(index, value.intValue());
    }

    @Override
    public Integer set(int index, Integer value) {
        int old = getInt(index);
        values[index] = value;
        return old;
    }

    @Override
    public Integer remove(int index) {
        int old = getInt(index);
        // Shifts the tail down by one over the removed slot; the old last slot keeps its stale
        // value but lies beyond size.
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        modCount++;
        return old;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int indexOf(Object value) {
        // Non-Integer arguments, including null, never match and give -1.
        return value instanceof Integer ? indexOf(((Integer) value).intValue()) : -1;
    }

    private static void checkIndex(int index, int limit) {
        if (index < 0 || index >= limit) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds");
        }
    }
}
