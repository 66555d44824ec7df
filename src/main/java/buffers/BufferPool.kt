/*
 * Pools heap ByteBuffers of 4098 bytes and keeps up to 2048 idle; returned buffers are cleared.
 */
package buffers

import java.nio.ByteBuffer
import kotlinx.io.pool.DefaultPool

class BufferPool : DefaultPool<ByteBuffer>(2048) {
    override fun produceInstance(): ByteBuffer = ByteBuffer.allocate(4098)
    override fun clearInstance(instance: ByteBuffer): ByteBuffer = instance.apply { clear() }
}
