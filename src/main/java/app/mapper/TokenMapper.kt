/*
 * Wraps a login response DTO's result and token into an OperationResult model.
 */
package app.mapper

import app.data.model.OperationResult
import app.ticket.dto.ResponseLoginDTO

object TokenMapper {

    fun toModel(from: ResponseLoginDTO): OperationResult {
        return OperationResult (
            from.result,
            from.token
        )
    }
}
