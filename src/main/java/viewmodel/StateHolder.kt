/*
 * Mutable holder of a LoadState plus error code (0 meaning none), message and optional data.
 */
package viewmodel

open class StateHolder<T>(
    var viewModel: LoadState?,
    var code: Int? = NO_ERROR,
    var message: String? = "",
    var data: T? = null,

    ) {
    companion object {
        const val NO_ERROR = 0
    }

    enum class LoadState {
        LOADING,
        READY,
        ERROR,
    }
}
