/*
 * Adds no behaviour: subclasses still implement mapRow, and the constructor passes the stream
 * straight up.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import java.io.OutputStream;

/**
 * Older name of ListSerializer.
 */
public abstract class ObjectListSerializer extends ListSerializer {

    protected ObjectListSerializer(OutputStream output) {
        super(output);
    }
}
