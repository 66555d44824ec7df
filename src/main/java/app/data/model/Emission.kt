/*
 * Data class for an emission reply: error code, message, instant, token and expiry.
 */
package app.data.model

import java.util.Date

data class Emission(
        val codError: Int,
        val processError: String?,
        val emissionInstant: Date?,
        val emissionToken: String?,
        val expirationDate: Date?)
