package net.ellazo

import net.ellazo.n_2
import gb.c_2

class ClientRequestException(response: c_2) :
    n_2(response) {
    /**
     * Thrown for status codes 400 to 499 by the default response validation.
     */
    override val message: String = "Client request(" + response.H().I().j() + ") " +
            "invalid: ${response.P()}"
}
