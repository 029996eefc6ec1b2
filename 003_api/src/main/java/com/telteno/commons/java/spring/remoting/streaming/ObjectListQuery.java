package com.telteno.commons.java.spring.remoting.streaming;

/**
 * Older name of ListQuery.
 */
public interface ObjectListQuery<T> extends ListQuery<T> {
}
