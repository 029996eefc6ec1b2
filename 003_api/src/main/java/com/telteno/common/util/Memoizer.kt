package com.telteno.common.util

/**
 * Computes a value on the first get() and keeps it until revalidate() computes it again.
 */
class Memoizer<T>(private val compute: () -> T) {

    @Volatile
    private var holder: Holder<T>? = null

    fun get(): T {
        // The volatile read skips the lock once a holder exists. The Holder wrapper lets a
        // computed null count as computed, so compute() runs at most once per revalidate().
        val current = holder ?: synchronized(this) { holder ?: Holder(compute()).also { holder = it } }
        return current.value
    }

    /**
     * Computes the value again now; get() keeps returning the previous value until this finishes.
     */
    fun revalidate() {
        synchronized(this) {
            holder = Holder(compute())
        }
    }

    private class Holder<T>(val value: T)
}
