/*
 * Describes a singleton object for serialization: its kind is OBJECT, and its single element is
 * named after itself.
 */
package kotlinx.serialization.internal

import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.SerialKind
import kotlinx.serialization.UnionKind

internal class ObjectDescriptor(name: String) : SerialClassDescImpl(name) {
    override val kind: SerialKind get() = UnionKind.OBJECT

    init {
        addElement(name)
    }

    /**
     * Any OBJECT descriptor with the same name counts as equal, which is consistent with a hash
     * built from the name alone.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is SerialDescriptor && other.kind === UnionKind.OBJECT && name == other.name

    override fun hashCode() = name.hashCode()

    override fun toString() = "$name()"

    /**
     * Every index, valid or not, returns this descriptor.
     */
    override fun getElementDescriptor(index: Int): SerialDescriptor = this
}
