/*
 * Client-side API error. resolveCode folds raw codes into shared ones: 20001, 20002, 20004 and
 * 20005 become 1, 20014 becomes 2 and 20017 becomes 3. A set override wins instead as 100 plus it,
 * so 7 gives 107, and -1 means no override.
 */
package app.errors3

class ClientException(code: Int) : ApiException(code) {

    constructor(code: Int, overrideCode: Int) : this(code) {
        this.overrideCode = overrideCode
    }

    var overrideCode = -1

    val effectiveCode
        get() = resolveCode(true)

    fun resolveCode(useOverride: Boolean): Int {

        if (useOverride && overrideCode != -1) {
            return 100 + overrideCode
        }

        // Several raw error codes collapse into shared codes
        return when (code) {
            20001,
            20002,
            20004,
            20005 -> 1
            20014 -> 2
            20017 -> 3
            else -> code
        }
    }

    companion object
}
