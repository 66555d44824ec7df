package app.core

/**
 * Stateless hex helpers, reached through the companion object.
 */
class HexUtils {
    companion object {
        /**
         * Reads two characters per byte, so an odd trailing character is ignored, and a non-hex
         * pair throws NumberFormatException. "0AFF" gives [0x0A, 0xFF].
         */
        fun hexToBytes(hexStringToConvert: String): ByteArray {  // Introduce un String hexadecimal y obtén un bytes array
            val bytes = ByteArray(hexStringToConvert.length / 2)
            for (i in bytes.indices) {
                val index = i * 2
                val j = hexStringToConvert.substring(index, index + 2).toInt(16)
                bytes[i] = j.toByte()
            }
            return bytes
        }
        /**
         * Needs at least 4 bytes or indexing fails. UID 04 A1 B2 C3 D4 reverses to D4C3B2A1,
         * giving 3569595041; the result is never negative.
         */
        fun nfcIdToLong(nfcID: ByteArray): Long { // Introduce el uid de la tarjeta NFC y obtén un número con sus últimos 4 bytes en orden inverso
            val reversedBytes = ByteArray(4)
            for (i in 0..3) {
                reversedBytes[i] = nfcID[nfcID.size - 1 - i]
            }
            return bytesToHex(reversedBytes).split(" ").joinToString("").toLong(16)
        }
        /**
         * Big-endian, left-padded with zero bytes: ("1A2B", 4) gives 00 00 1A 2B. Higher bytes
         * that don't fit are dropped.
         */
        fun hexToFixedBytes(value: String, bytesLength: Int): ByteArray { // introduce un String hexadecimal y obtén un bytes array con longitud bytesLength
            val result = ByteArray(bytesLength)
            val num = value.toLong(16)
            for (i in 0 until bytesLength) {
                result[i] = ((num ushr (8 * (bytesLength - 1 - i))) and 0xFF).toByte()
            }
            return result
        }
        /**
         * Each byte, negative ones included, becomes exactly two uppercase digits.
         */
        fun bytesToHex(buffer: ByteArray): String { // Introduce un bytes array y obtén un String hexadecimal
            val builder = StringBuilder()
            for (b in buffer) {
                builder.append(String.format("%02x", b, 0xff))
            }
            return builder.toString().uppercase()
        }
    }
}
