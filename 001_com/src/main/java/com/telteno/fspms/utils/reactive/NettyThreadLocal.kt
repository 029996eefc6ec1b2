/*
 * Kotlin property delegate over Netty's FastThreadLocal: each thread runs the supplier on its
 * first read and keeps its own value afterwards, which setValue replaces for that thread only.
 */
package com.telteno.fspms.utils.reactive

import io.netty.util.concurrent.FastThreadLocal
import kotlin.reflect.KProperty

class NettyThreadLocal<R, T>(private val initialValueSupplier: () -> T) : FastThreadLocal<T>() {

    override fun initialValue(): T = initialValueSupplier.invoke()

    operator fun getValue(thisRef: R, property: KProperty<*>): T = get()

    operator fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        set(value)
    }
}
