/*
 * Web fragment for push-notification info whose newInstance takes a non-null URL. A URL being
 * ready needs no further action, while a missing URL makes the InformacionNotificacionPushActivity
 * host show a load error.
 */
package app.raltaza

import es.beldevo.emt.activities.InformacionNotificacionPushActivity

class PushInfoWebFragment: BaseWebFragment() {

    override fun onUrlReady() {

    }

    override fun onNoUrl() {
        (activity as InformacionNotificacionPushActivity).showLoadError()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object PushInfoWebFragmentFactory {

        fun newInstance(url: String): PushInfoWebFragment {
            val fragment = PushInfoWebFragment()

            fragment.setUrl(url)

            return fragment
        }
    }

}
