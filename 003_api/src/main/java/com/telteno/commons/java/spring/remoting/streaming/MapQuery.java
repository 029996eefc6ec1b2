package com.telteno.commons.java.spring.remoting.streaming;

import java.io.OutputStream;

/**
 * A call that writes map entries to a stream (see MapSerializer) instead of returning a map.
 */
public interface MapQuery<K, V> {

    Class<K> getKeyType();

    Class<V> getValueType();

    void execute(OutputStream out);
}
