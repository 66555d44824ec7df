package viewmodel

open class StateHolder<T>(
    private var data: LoadState?,
    private var code: Int? = NO_ERROR,
    private var message: String? = "",
    private var viewModel: T? = null,

    ) {
    companion object {
        const val NO_ERROR = 0
    }

    /**
     * getData and setData use the viewModel field. getViewModel and setViewModel use the LoadState
     * field.
     */
    fun getData() = viewModel
    fun getCode() = code
    fun getMessage() = message
    fun getViewModel() = data

    fun setData(newData: T?) {
        viewModel = newData
    }

    fun setCode(newCode: Int?) {
        code = newCode
    }

    fun setMessage(newMessage: String?) {
        message = newMessage
    }

    fun setViewModel(newState: LoadState?) {
        data = newState
    }

    enum class LoadState {
        LOADING,
        READY,
        ERROR,
    }
}
