/*
 * Converts between Kotlin and Java class objects.
 */
package app.reflect

import kotlin.reflect.KClass

fun <T : Any> KClass<T>.toJavaClass() = java

/**
 * Non-primitive classes pass through unchanged. A primitive is mapped by its Java name to its
 * boxed class, so Int::class gives java.lang.Integer rather than int, and void gives Void.
 */
fun <T : Any> KClass<T>.toBoxedClass() = (java.takeUnless(Class<*>::isPrimitive) ?: when (java.name) {
    "boolean" -> Boolean::class.javaObjectType
    "byte" -> Byte::class.javaObjectType
    "char" -> Char::class.javaObjectType
    "double" -> Double::class.javaObjectType
    "float" -> Float::class.javaObjectType
    "int" -> Int::class.javaObjectType
    "long" -> Long::class.javaObjectType
    "short" -> Short::class.javaObjectType
    "void" -> Void::class.java
    else -> java
}) as Class<T>

fun <T : Any> Class<T>.toKotlinClass() = kotlin
