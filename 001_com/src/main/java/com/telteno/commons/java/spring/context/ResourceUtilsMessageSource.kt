package com.telteno.commons.java.spring.context

import org.springframework.context.support.ResourceBundleMessageSource

/**
 * Resolves messages from the resource bundle named after [contextClass] (e.g.
 * `com/example/Foo.properties` and its locale variants), loaded with that class's class loader.
 */
class ResourceUtilsMessageSource(contextClass: Class<*>) : ResourceBundleMessageSource() {
    init {
        // The dotted class name is the basename; ResourceBundle turns the dots into path
        // separators.
        setBasename(contextClass.name)
        setBundleClassLoader(contextClass.classLoader)
        // Without this the properties files would be read as ISO-8859-1.
        setDefaultEncoding("UTF-8")
    }
}
