package com.telteno.common.lang

/**
 * Something identified by an id; enums implementing it are resolved from their ids with
 * [resolveEnum].
 */
interface Entity<T> {
    val id: T
}

/**
 * Returns the constant of the enum whose id equals this value.
 *
 * @throws IllegalArgumentException if there is no such constant
 */
fun <E> Any?.resolveEnum(type: Class<E>): E where E : Enum<E>, E : Entity<*> =
    findEnum(type) { it.id == this } ?: throw IllegalArgumentException("No ${type.simpleName} with id '$this'")

/**
 * Needed because the extension above compiles to the same JVM signature, resolveEnum(Object,
 * Class).
 */
@JvmName("resolveEnumById")
fun <E> resolveEnum(id: Any?, type: Class<E>): E where E : Enum<E>, E : Entity<*> = id.resolveEnum(type)

/**
 * Reified and inline, so Kotlin callers omit the class; Java callers use the Class overloads.
 */
inline fun <reified E> Any?.resolveEnum(): E where E : Enum<E>, E : Entity<*> = resolveEnum(E::class.java)

@JvmName("resolveEnumByIdReified")
inline fun <reified E> resolveEnum(id: Any?): E where E : Enum<E>, E : Entity<*> = id.resolveEnum(E::class.java)

/**
 * Like [resolveEnum], but returns the default value when there is no constant with this id.
 */
fun <E> Any?.resolveEnumQuietly(type: Class<E>, defaultValue: E): E where E : Enum<E>, E : Entity<*> =
    findEnum(type) { it.id == this } ?: defaultValue

/**
 * Same JVM signature clash as resolveEnumById, hence the distinct name.
 */
@JvmName("resolveEnumQuietlyById")
fun <E> resolveEnumQuietly(id: Any?, type: Class<E>, defaultValue: E): E where E : Enum<E>, E : Entity<*> =
    id.resolveEnumQuietly(type, defaultValue)

/**
 * Like [resolveEnum] for string ids, comparing them ignoring case.
 */
fun <E> String?.resolveEnumIgnoreCase(type: Class<E>): E where E : Enum<E>, E : Entity<*> =
    findEnum(type) { (it.id as? String).equals(this, ignoreCase = true) }
        ?: throw IllegalArgumentException("No ${type.simpleName} with id '$this'")

/**
 * Scans the constants in declaration order, so if two share an id the first one wins. A null id
 * matches a constant whose id is null.
 */
private inline fun <E> findEnum(type: Class<E>, predicate: (E) -> Boolean): E? where E : Enum<E>, E : Entity<*> =
    type.enumConstants.firstOrNull(predicate)
