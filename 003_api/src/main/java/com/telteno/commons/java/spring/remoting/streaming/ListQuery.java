package com.telteno.commons.java.spring.remoting.streaming;

import java.io.OutputStream;

/**
 * A call that writes a list of elements to a stream (see ListSerializer) instead of returning it;
 * read the result with ListReader.
 */
public interface ListQuery<T> {

    Class<T> getElementType();

    void execute(OutputStream out);
}
