/*
 * IllegalStateException subtype carrying a message supplied by the caller.
 */
package net.ellazo

public class InvalidStateException(message: String): IllegalStateException(message)
