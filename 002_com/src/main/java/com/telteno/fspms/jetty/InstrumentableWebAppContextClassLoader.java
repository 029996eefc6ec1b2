/*
 * Loads web application classes through an AspectJ class path that mirrors this loader's URLs, and
 * passes each class's bytes through the registered transformers before defining it. The class path
 * starts from the URLs known at construction, and addURL keeps it in step with later additions.
 * findClass reads the bytes, transforms them, defines the package on first use and then defines
 * the class. A transformer affects only classes loaded after it is added.
 */
package com.telteno.fspms.jetty;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

import org.aspectj.util.FileUtil;
import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.bcel.ClassPathManager;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.springframework.instrument.classloading.WeavingTransformer;

/**
 * Web application class loader that keeps a {@link WeavingTransformer} and an AspectJ {@link ClassPathManager}
 * of its own and uses both in {@link #findClass(String)} to weave classes before defining them.
 */
public class InstrumentableWebAppContextClassLoader
        extends WebAppClassLoader
{
    /** AspectJ class path used to locate class bytes */
    private final ClassPathManager classPath;

    /** Applies the registered {@link java.lang.instrument.ClassFileTransformer}s */
    private final WeavingTransformer weavingTransformer = new WeavingTransformer(this);

    public InstrumentableWebAppContextClassLoader(WebAppClassLoader.Context context)
            throws IOException
    {
        this(null, context);
    }

    public InstrumentableWebAppContextClassLoader(ClassLoader parent, WebAppClassLoader.Context context)
            throws IOException
    {
        super(parent, context);

        // getURLs returns only the URLs registered so far; later ones arrive through addURL.
        this.classPath = new ClassPathManager(FileUtil.makeClasspath(getURLs()), null);
    }

    public void addTransformer(ClassFileTransformer transformer)
    {
        weavingTransformer.addTransformer(transformer);
    }

    @Override
    protected void addURL(URL url)
    {
        super.addURL(url);

        try {
            // A URL that is not a valid URI is rethrown unchecked, because addURL cannot throw
            // checked exceptions.
            classPath.addPath(new File(url.toURI()).getAbsolutePath(), null);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Override base implementation to transform (weave) the class before defining it.
     * Used to apply LoadTimeWeaver functionality.
     */
    @Override
    protected Class  findClass(String name)
            throws ClassNotFoundException
    {
        try {
            byte[] bytes = getBytes(name);
            // A name that is not on the class path yields null and is reported as not found, and
            // read errors are reported the same way.
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }

            return defineClass(name, bytes);
        }
        catch (IOException ex) {
            throw new ClassNotFoundException(name);
        }
    }

    private byte[] getBytes(String name)
            throws IOException
    {
        final ClassPathManager.ClassFile classFile = classPath.find(UnresolvedType.forName(name));
        if (classFile != null) {
            try {
                // The transformers receive the raw bytes, and the array they return is what gets
                // defined.
                return weavingTransformer.transformIfNecessary(name, FileUtil.readAsByteArray(classFile.getInputStream()));
            }
            finally {
                // The finally block releases the class file even if reading or transforming fails.
                classFile.close();
            }
        }
        return null;
    }

    private Class defineClass(String name, byte[] bytes) throws IOException {
        final String packageName = getPackageName(name);
        if (packageName != null) {
            // For com.example.Foo, the package com.example is defined only when it is still
            // missing; a class in the default package has no package name and skips this step.
            Package p = getPackage(packageName);
            if (p == null) {
                // define the package without sealing
                definePackage(packageName, null, null, null, null, null, null, null);
            }
        }

        final CodeSource codeSource = null;
        return defineClass(name, bytes, 0, bytes.length, codeSource);
    }

    private String getPackageName(String className) {
        // The name is split at its final dot, so a.b.C gives a.b, and a name with no dot gives
        // null.
        int offset = className.lastIndexOf('.');
        return (offset == -1 ? null : className.substring(0, offset));
    }
}
