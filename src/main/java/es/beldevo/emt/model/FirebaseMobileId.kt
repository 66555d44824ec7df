/*
 * FirebaseMobileId is a holder for a single nullable id string.
 */
package es.beldevo.emt.model

class FirebaseMobileId {

    var id: String? = null

    internal constructor(id: String) {
        this.id = id
    }

    internal constructor()
}
