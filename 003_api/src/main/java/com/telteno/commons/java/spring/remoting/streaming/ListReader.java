package com.telteno.commons.java.spring.remoting.streaming;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.ConfigurableObjectInputStream;

/**
 * Runs a ListQuery on first access and reads back the elements that its ListSerializer wrote, up
 * to the terminating null.
 */
public class ListReader<T> {

    private final ListQuery<T> query;
    private List<T> list;

    public ListReader(ListQuery<T> query) {
        this.query = query;
    }

    /**
     * The query runs in the calling thread (so its transaction and security context apply) into a
     * memory buffer, which is then deserialized.
     */
    public List<T> getList() {
        if (list == null) {
            list = read();
        }
        return list;
    }

    private List<T> read() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        query.execute(buffer);
        Class<T> elementType = query.getElementType();
        List<T> elements = new ArrayList<>();
        try (ObjectInputStream in = new ConfigurableObjectInputStream(
                new ByteArrayInputStream(buffer.toByteArray()), elementType.getClassLoader())) {
            for (Object element = in.readObject(); element != null; element = in.readObject()) {
                elements.add(elementType.cast(element));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read streamed " + elementType.getName() + " list", e);
        }
        return elements;
    }
}
