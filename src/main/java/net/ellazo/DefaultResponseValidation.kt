package net.ellazo

import bb.a
import net.ellazo.a
import net.ellazo.m_2
import net.ellazo.n_2
import net.ellazo.q_2
import kb.a_2
import kotlinx.io.core.use

// Marks a call whose response was already validated, so the saved copy is not validated again
val VALIDATE_MARK = a_2<Unit>("ValidateMark")

fun ab.b_2<*>.addDefaultResponseValidation() {
    a {
        c { response ->
            val statusCode = response.P().a0()
            val originCall = response.H()

            // Codes below 300 and calls already marked pass through without checks.
            if (statusCode < 300 || originCall.z().e(VALIDATE_MARK)) {
                return@c
            }

            // use closes the response even when one of the branches throws.
            response.use {
                val subject = originCall.a()
                    .apply { z().c(VALIDATE_MARK, Unit) }
                val clientExceptionResponse = subject.J()
                // Codes below 300 returned earlier, so every reachable code throws here.
                when (statusCode) {
                    in 300..399 -> throw m_2(clientExceptionResponse)
                    in 400..499 -> throw ClientRequestException(clientExceptionResponse)
                    in 500..599 -> throw q_2(clientExceptionResponse)
                    in 600..Int.MAX_VALUE -> throw n_2(clientExceptionResponse)
                }
            }
        }
    }
}
