/*
 * Installs a response validator that turns any status of 300 or more into a typed exception.
 * Before throwing, it saves the call and marks the copy with VALIDATE_MARK, so the exception
 * carries a readable response.
 */
package net.ellazo

import io.ktor.client.HttpClientConfig
import io.ktor.client.call.save
import io.ktor.client.features.HttpResponseValidator
import io.ktor.util.AttributeKey
import kotlinx.io.core.use

// Marks a call whose response was already validated, so the saved copy is not validated again
val VALIDATE_MARK = AttributeKey<Unit>("ValidateMark")

fun HttpClientConfig<*>.addDefaultResponseValidation() {
    HttpResponseValidator {
        validateResponse { response ->
            val statusCode = response.status.value
            val originCall = response.call

            // Statuses below 300 pass untouched; for example, 302 leads to RedirectException and
            // 404 to ClientRequestException.
            if (statusCode < 300 || originCall.attributes.contains(VALIDATE_MARK)) {
                return@validateResponse
            }

            // use closes the original response when the exception leaves this block.
            response.use {
                val subject = originCall.save()
                    .apply { attributes.put(VALIDATE_MARK, Unit) }
                val clientExceptionResponse = subject.response
                when (statusCode) {
                    in 300..399 -> throw RedirectException(clientExceptionResponse)
                    in 400..499 -> throw ClientRequestException(clientExceptionResponse)
                    in 500..599 -> throw ServerErrorException(clientExceptionResponse)
                    in 600..Int.MAX_VALUE -> throw BadResponseException(clientExceptionResponse)
                }
            }
        }
    }
}
