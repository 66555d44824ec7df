/*
 * Exception carrying an integer code that only its constructor sets.
 */
package crypto

class CryptoException(code: Int) : Exception() {
    var code: Int = code
        private set
}
