/*
 * A web application context that forbids circular bean references. While initialising property
 * sources, it puts two sources ahead of all others: database settings and proxy settings. Both are
 * read as UTF-8 properties, by default from the directory named by the dataPath system property.
 * Each is added with addFirst, so the proxy source, added second, outranks the database source,
 * and both override every source registered earlier. configurePropertySources is public and
 * static, so it can be applied to any ConfigurableApplicationContext.
 */
package com.telteno.fspms.config;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

public class FspmsWebAppContext extends AnnotationConfigWebApplicationContext {

    public static void configurePropertySources(ConfigurableApplicationContext applicationContext) {
        applicationContext.getEnvironment().getPropertySources().addFirst(dbConfigPropertySource());
        applicationContext.getEnvironment().getPropertySources().addFirst(proxyConfigPropertySource());
    }

    /** @return <code>fspms.db.config</code> located in the <code>dataPath</code>, or <code>h2.db.config</code> from a classpath if the former is missing. */
    public static ResourcePropertySource dbConfigPropertySource() {
        return getDbConfigPropertiesSource(getDataPath());
    }

    /**
     * Unlike the no-argument form, this one takes the directory directly and throws
     * NullPointerException on null instead of reading the dataPath system property.
     */
    public static ResourcePropertySource dbConfigPropertySource(String dataPath) {
        Objects.requireNonNull(dataPath);
        return getDbConfigPropertiesSource(dataPath);
    }

    private static ResourcePropertySource getDbConfigPropertiesSource(String dataPath) {
        String fspmsDbConfigUrl = System.getProperty("fspmsDbConfigUrl");
        // When set, the fspmsDbConfigUrl system property overrides the dataPath location and must
        // be a file URI such as file:/etc/fspms/db.config. The File(URI) constructor rejects other
        // schemes with IllegalArgumentException.
        File dbConfigFile = fspmsDbConfigUrl != null ? new File(URI.create(fspmsDbConfigUrl)) : new File(dataPath, "fspms.db.config");
        // If the chosen file does not exist, including one named by fspmsDbConfigUrl, the bundled
        // h2.db.config on the classpath is used instead.
        Resource dbConfigResource = dbConfigFile.exists()
                ? new FileSystemResource(dbConfigFile)
                : new ClassPathResource("/com/telteno/fspms/config/h2.db.config");
        return utf8ResourcePropertySource(dbConfigResource);
    }

    private static MapPropertySource proxyConfigPropertySource() {
        File proxyConfigFile = new File(getDataPath(), "fspms.proxy.config");
        Map<String, Object> proxyConfigMap = Collections.emptyMap();
        // A missing proxy file yields an empty source, so no proxy keys exist. Otherwise each key
        // gets an fspms. prefix; for example, a key named port becomes fspms.port.
        if (proxyConfigFile.exists()) {
            ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
            ResourcePropertySource propertySource = utf8ResourcePropertySource(new FileSystemResource(proxyConfigFile));
            for (String n : propertySource.getPropertyNames()) {
                builder.put("fspms." + n, propertySource.getProperty(n));
            }
            proxyConfigMap = builder.build();
        }
        return new MapPropertySource("proxyConfigSource", proxyConfigMap);
    }

    private static String getDataPath() {
        String dataPath = System.getProperty("dataPath");
        // Fails fast with a NullPointerException carrying this message when dataPath is unset; the
        // no-argument database source and the proxy source both need it.
        Objects.requireNonNull(dataPath, "dataPath system property must be defined.");
        return dataPath;
    }

    private static ResourcePropertySource utf8ResourcePropertySource(Resource resource) {
        try {
            // An IOException while reading is rethrown as UncheckedIOException, so callers of
            // these helpers need no throws clause.
            return new ResourcePropertySource(new EncodedResource(resource, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FspmsWebAppContext() {
        // With circular references disallowed, two beans that depend on each other make startup
        // fail instead of one receiving a partly initialised instance.
        setAllowCircularReferences(Boolean.FALSE);
    }

    @Override
    protected void initPropertySources() {
        // Calling super first registers the servlet-based sources, and the two addFirst calls that
        // follow place the file sources ahead of them.
        super.initPropertySources();

        configurePropertySources(this);
    }

}
