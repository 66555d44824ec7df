/*
 * Copies an emission response DTO's error codes, emission instant, token and expiration date into
 * an Emission model.
 */
package app.mapper

import app.data.model.Emission
import app.ticket.dto.ResponseEmissionDTO

object ContactMapper {

    fun toModel(from: ResponseEmissionDTO): Emission {
        return Emission (
            from.codError,
            from.processError,
            from.emissionInstant,
            from.emissionToken,
            from.expirationDate
        )
    }

}
