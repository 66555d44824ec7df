/*
 * Mutable holder for session data: ids, name tables, blocks, status, route lists, and a ready flag
 * that is set once a shared block is stored.
 */
package app.session

import booking.model.Block
import booking.model.FullStatusResponse
import booking.model.OrderedBlock

class SessionData {
    var bytes : ByteArray? = null
    var uid : Long? = null
    var uidop : Long? = null
    var names : HashMap<Int, String>? = null
    var localNames : HashMap<Int, String>? = null
    var blocks : HashMap<Int, Block>? = null
    var sharedBlocks : HashMap<Int, Block>? = null
    var meta: FullStatusResponse? = null
    var routes:List<OrderedBlock>? = null
    var alternatives:List<OrderedBlock>? = null
    var ready = false

    /**
     * Throws if names was never assigned, and returns null for an unknown id.
     */
    fun getName(id: Int): String? {
        return names!![id]
    }

    /**
     * An unset or empty localNames, or an id it lacks, falls back to names. For example,
     * localNames = {} with names = {5: "A"} gives "A".
     */
    fun getLocalizedName(id: Int): String? {
        return localNames?.takeIf {it.isNotEmpty()}?.get(id) ?: getName(id)
    }

    /**
     * sharedBlocks must be assigned first; otherwise the !! throws before ready is set.
     */
    fun putSharedBlock(id: Int, block: Block) {
        sharedBlocks!![id] = block
        ready = true
    }
}
