package booking.model

import java.io.Serializable
import u0.a_2
import u0.c_2

/**
 * Open because FareInfo extends it.
 */
open class ReservationInfo : Serializable {

    @c_2("code")
    @a_2
    val code: Long? = null

    /**
     * days is private and nothing in this class reads it.
     */
    @c_2("days")
    @a_2
    private val days: Int? = null

    @c_2("error")
    @a_2
    val error: Int? = null

    @c_2("name")
    @a_2
    val name: String? = null

    @c_2("trips")
    @a_2
    val trips: Int? = null

    @c_2("warning")
    @a_2
    val warning: Int? = null

    @c_2("mssg")
    @a_2
    val mssg: String? = null

    @c_2("mssgCheck")
    @a_2
    val mssgCheck: String? = null

    companion object
}
