package app.raltaza

/**
 * Web fragment that sends BaseWebFragment's result on to onContentLoaded when a URL was set, or to
 * onLoadError when the URL was null; both methods have empty bodies.
 */
class InfoWebFragment: BaseWebFragment() {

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

    companion object InfoWebFragmentFactory {

        fun newInstance(url: String?): InfoWebFragment {
            val fragment = InfoWebFragment()

            fragment.setUrl(url)

            return fragment
        }
    }

}
