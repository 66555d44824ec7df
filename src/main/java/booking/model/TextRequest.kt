package booking.model

/**
 * uidop is always null, and these fields carry no @SerializedName or @Expose annotations.
 */
class TextRequest(uid: Long?, lang: String) : Request(uid, null, lang) {
    var textOne: String? = null

    var textTwo: String? = null

    var textThree: String? = null

    var textFour: String? = null
}
