package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import org.aopalliance.intercept.MethodInvocation
import org.reactivestreams.Publisher
import org.springframework.aop.ClassFilter
import org.springframework.aop.support.AopUtils
import org.springframework.core.MethodClassKey
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.ReactiveSecurityContextHolder
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Advisors apply only to classes in [packageName] and its subpackages.
 */
internal fun packageClassFilter(packageName: String) = ClassFilter { it.name.startsWith("$packageName.") }

/**
 * Methods returning a Publisher are left to the reactive advisors, all others to the blocking ones.
 */
internal fun Method.returnsPublisher() = Publisher::class.java.isAssignableFrom(returnType)

/**
 * The method itself and every method with the same signature declared in [targetClass], its
 * superclasses and all their interfaces, so annotations on interface methods count too.
 */
internal fun classTreeMethods(method: Method, targetClass: Class<*>): List<Method> {
    // The linked set keeps the search order, target class first, and stops interfaces reached by
    // several paths from being visited twice.
    val types = LinkedHashSet<Class<*>>()
    collectTypes(targetClass, types)
    // The declaring class may lie outside the target class's hierarchy, so its supertypes are
    // added as well.
    collectTypes(method.declaringClass, types)
    // distinct drops the method itself when it is found again as declared in its own class.
    return (listOf(method) + types.mapNotNull { declaredMethod(it, method) }).distinct()
}

/**
 * add returns false for a type already seen, which ends the recursion. A null superclass, past
 * Object or on an interface, ends it too.
 */
private fun collectTypes(type: Class<*>?, types: MutableSet<Class<*>>) {
    if (type != null && types.add(type)) {
        collectTypes(type.superclass, types)
        type.interfaces.forEach { collectTypes(it, types) }
    }
}

private fun declaredMethod(type: Class<*>, method: Method): Method? =
    try {
        // Only methods declared in this type itself, of any visibility, with exactly the same
        // parameter types. Inherited ones are reached through the walk over supertypes.
        type.getDeclaredMethod(method.name, *method.parameterTypes)
    } catch (e: NoSuchMethodException) {
        null
    }

/**
 * Uses the class behind any proxy, and falls back to the declaring class when there is no target
 * object.
 */
internal fun targetClass(invocation: MethodInvocation): Class<*> =
    invocation.getThis()?.let { AopUtils.getTargetClass(it) } ?: invocation.method.declaringClass

/**
 * Indices of the parameters annotated with the given type anywhere in the class tree, cached per
 * method and target class.
 */
internal class AnnotatedParameters(private val annotationType: Class<out Annotation>) {
    /**
     * Keyed by method and target class, since the same method can gain different parameter
     * annotations through different class trees.
     */
    private val cache = ConcurrentHashMap<MethodClassKey, List<Int>>()

    fun indices(method: Method, targetClass: Class<*>): List<Int> =
        cache.computeIfAbsent(MethodClassKey(method, targetClass)) {
            // Indices from all tree methods are merged, then kept once and in parameter order,
            // e.g. [0, 2].
            classTreeMethods(method, targetClass)
                .flatMap { m ->
                    m.parameterAnnotations.withIndex()
                        .filter { (_, annotations) -> annotations.any(annotationType::isInstance) }
                        .map { it.index }
                }
                .distinct()
                .sorted()
        }

    /**
     * The non-null values of the annotated parameters of the invocation.
     */
    fun values(invocation: MethodInvocation): List<Any> =
        indices(invocation.method, targetClass(invocation)).mapNotNull { invocation.arguments[it] }
}

/**
 * Returns a publisher of the method's return type that first runs [check] with the subscriber's
 * authentication and subscribes to the method's result only if the check passes. The check fails
 * with its error or by emitting false (then AccessDeniedException); no authentication is denied
 * too, while an empty check result passes.
 */
@Suppress("UNCHECKED_CAST")
internal fun proceedAfterCheck(invocation: MethodInvocation, check: (Authentication) -> Mono<Boolean>): Publisher<Any> {
    // Nothing here runs until the returned publisher is subscribed, so the authentication is read
    // from the subscriber's Reactor context.
    val checked = ReactiveSecurityContextHolder.getContext()
        .flatMap { Mono.justOrEmpty(it.authentication) }
        .switchIfEmpty(Mono.defer { Mono.error<Authentication>(AccessDeniedException("Access denied: not authenticated")) })
        .flatMap { check(it) }
        .flatMap { granted -> if (granted) Mono.empty<Void>() else Mono.error<Void>(AccessDeniedException("Access denied")) }
        .then()
    // A Mono return type needs a Mono back, because callers receive this publisher as the declared
    // type. Every other publisher is returned as a Flux.
    return if (Mono::class.java.isAssignableFrom(invocation.method.returnType)) {
        // defer calls the method only after the check completes, and once per subscription.
        checked.then(Mono.defer { invocation.proceed() as Mono<Any> })
    } else {
        checked.thenMany(Flux.defer { invocation.proceed() as Publisher<Any> })
    }
}
