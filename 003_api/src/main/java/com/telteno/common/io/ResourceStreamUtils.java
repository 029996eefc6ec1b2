package com.telteno.common.io;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.stream.Stream;

public final class ResourceStreamUtils {

    /**
     * One resolver serves every call.
     */
    private static final PathMatchingResourcePatternResolver RESOLVER = new PathMatchingResourcePatternResolver();

    private ResourceStreamUtils() {
    }

    /**
     * The classpath resources matching the Ant-style pattern (e.g. "*.mib.ser" or "**&#47;*.png")
     * under any of the packages, from every classpath root.
     */
    public static Stream<Resource> classpathResourceStream(String pattern, String... basePackages) {
        return Arrays.stream(basePackages).flatMap(basePackage -> {
            // "classpath*:" searches every classpath root and jar, not only the first one. Package
            // "a.b" becomes "a/b/".
            String location = "classpath*:" + basePackage.replace('.', '/') + "/" + pattern;
            try {
                return Arrays.stream(RESOLVER.getResources(location));
            } catch (IOException e) {
                // flatMap is lazy, so this exception surfaces only when the returned stream is
                // consumed.
                throw new UncheckedIOException("Cannot list resources " + location, e);
            }
        });
    }
}
