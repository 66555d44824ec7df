/*
 * Holds the one shared BufferPool for borrowing and recycling ByteBuffers.
 */
package buffers

import java.nio.ByteBuffer
import kotlinx.io.pool.ObjectPool

object BufferPools {
    val pool: ObjectPool<ByteBuffer> = BufferPool()
}
