package es.beldevo.emt.recharge

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import java.io.IOException

/**
 * Stands in for a MIFARE Classic 1K transport card held to the phone (test code only): the card's
 * sectors live in memory, each sector guarded by its key A (read) and key B (write), as the
 * operator's card service knows them. Robolectric's own shadow of the tag technology base class
 * handles connect/close; this shadow answers MifareClassic's authentication, reads and writes.
 */
@Implements(MifareClassic::class)
class ShadowMifareCard : ShadowBasicTagTechnology() {

    /** A card: its tag id, its two keys and its 64 blocks of 16 bytes. */
    class Card(val id: ByteArray, val keyA: ByteArray, val keyB: ByteArray) {
        val blocks = Array(64) { n -> ByteArray(16) { i -> (n * 16 + i).toByte() } }
        var present = true

        /** The tag a phone dispatches when the card comes near: NFC-A (SAK 0x08, 1K) with MIFARE Classic. */
        fun tag(): Tag {
            val nfcA = Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(0x04, 0x00)) }
            // TagTechnology.NFC_A = 1, TagTechnology.MIFARE_CLASSIC = 8
            return Tag.createMockTag(id, intArrayOf(1, 8), arrayOf(nfcA, Bundle()), 0L)
        }
    }

    companion object {
        val cards = HashMap<String, Card>()
        fun hold(card: Card) { cards[String(card.id, Charsets.ISO_8859_1)] = card }
    }

    @RealObject lateinit var real: MifareClassic
    private var authenticated = -1
    private var canWrite = false

    private fun card(): Card {
        val card = cards[String(real.tag.id, Charsets.ISO_8859_1)]
        if (card == null || !card.present) throw IOException("Tag was lost.")
        return card
    }

    @Implementation
    fun authenticateSectorWithKeyA(sector: Int, key: ByteArray): Boolean {
        val card = card()
        authenticated = if (key.contentEquals(card.keyA) || key.contentEquals(card.keyB)) sector else -1
        canWrite = key.contentEquals(card.keyB)
        return authenticated == sector
    }

    @Implementation
    fun authenticateSectorWithKeyB(sector: Int, key: ByteArray): Boolean = authenticateSectorWithKeyA(sector, key)

    @Implementation
    fun readBlock(block: Int): ByteArray {
        val card = card()
        if (block / 4 != authenticated) throw IOException("Transceive failed")
        return card.blocks[block].copyOf()
    }

    @Implementation
    fun writeBlock(block: Int, data: ByteArray) {
        val card = card()
        if (block / 4 != authenticated || !canWrite) throw IOException("Transceive failed")
        card.blocks[block] = data.copyOf(16)
    }
}
