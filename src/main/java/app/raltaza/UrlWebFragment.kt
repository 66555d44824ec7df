package app.raltaza

/**
 * Web fragment whose newInstance accepts a null URL. A set URL leads to onContentLoaded and a null
 * URL leads to onLoadError, and both methods have empty bodies.
 */
class UrlWebFragment: BaseWebFragment() {

    override fun onUrlReady() {
        onContentLoaded()
    }

    override fun onNoUrl() {
        onLoadError()
    }

    fun onContentLoaded() {

    }

    fun onLoadError() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object UrlWebFragmentFactory {

        fun newInstance(url: String?): UrlWebFragment {
            val fragment = UrlWebFragment()

            fragment.setUrl(url)

            return fragment
        }
    }

}
