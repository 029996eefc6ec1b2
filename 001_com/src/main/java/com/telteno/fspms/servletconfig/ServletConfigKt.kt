/*
 * Builds an HTTP invoker exporter for a single service bean.
 */
@file:JvmName("ServletConfigKt")

package com.telteno.fspms.servletconfig

import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerServiceExporter

internal inline fun <reified T> createServiceExporter(serviceBean: T): StreamHttpInvokerServiceExporter {
    val serviceExporter = StreamHttpInvokerServiceExporter()
    serviceExporter.service = serviceBean
    // The interface is the call site's static type T, not the bean's runtime class.
    serviceExporter.serviceInterface = T::class.java
    return serviceExporter
}
