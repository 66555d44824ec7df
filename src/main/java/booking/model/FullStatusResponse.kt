package booking.model

import u0.a_2
import u0.c_2

class FullStatusResponse : Response2() {

    /**
     * This is the only mutable field in this class.
     */
    @c_2("status")
    @a_2
    var status: Status? = null

    @c_2("renew")
    @a_2
    val renew: String? = null

    /**
     * comp uses the ReservationInfo base type; titles uses its FareInfo subclass.
     */
    @c_2("comp")
    @a_2
    val comp: List<ReservationInfo>? = null

    // Titles information
    @c_2("titles")
    @a_2
    val titles: List<FareInfo>? = null

    // Blocks saved
    @c_2("save")
    @a_2
    val save: List<OrderedBlock>? = null

    companion object
}
