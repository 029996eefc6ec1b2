package com.telteno.commons.java.spring.remoting.streaming;

import java.util.List;

public final class StreamedObjectsUtils {

    /**
     * Runs the query and returns the elements it streamed.
     */
    public static <T> List<T> queryList(ListQuery<T> query) {
        return new ListReader<>(query).getList();
    }

    private StreamedObjectsUtils() {
    }
}
