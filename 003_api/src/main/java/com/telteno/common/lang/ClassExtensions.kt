package com.telteno.common.lang

/**
 * Without RETAIN_CLASS_REFERENCE, callerClass throws UnsupportedOperationException.
 */
private val stackWalker: StackWalker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

/**
 * Returns the class whose code calls this function, e.g. for
 * `LoggerFactory.getLogger(ClassExtensionsKt.thisClass())`.
 */
fun thisClass(): Class<*> = stackWalker.callerClass
