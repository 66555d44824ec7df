package booking.model

import java.io.Serializable
import u0.a_2
import u0.c_2

/**
 * All fields are read-only; typeCtl and subtypeCtl are non-null and default to 0, the rest are
 * nullable.
 */
class Status : Serializable {

    @c_2("num")
    @a_2
    val num: Int? = null

    @c_2("control")
    @a_2
    val control: Int? = null

    @c_2("type")
    @a_2
    val type: String? = null

    @c_2("typeCtl")
    @a_2
    val typeCtl: Int = 0

    @c_2("subtypeCtl")
    @a_2
    val subtypeCtl: Int = 0

    @c_2("expiry")
    @a_2
    val expiry: String? = null

    @c_2("mssgEx")
    @a_2
    val mssgEx: Int? = null

    @c_2("title")
    @a_2
    val title: String? = null

    @c_2("trips")
    @a_2
    val trips: Int? = null

    @c_2("mssgTr")
    @a_2
    val mssgTr: Int? = null

    /**
     * init and mssgIn are private and nothing in this class reads them.
     */
    @c_2("init")
    @a_2
    private val init: String? = null

    @c_2("mssgIn")
    @a_2
    private val mssgIn: Int? = null

    @c_2("end")
    @a_2
    val end: String? = null

    @c_2("mssgEnd")
    @a_2
    val mssgEnd: Int? = null

    companion object
}
