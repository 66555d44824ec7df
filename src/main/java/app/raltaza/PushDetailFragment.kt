/*
 * Shows a push notification's title and long text. The text is rendered from HTML inside a
 * justified span. The notification is set only by newInstance and kept in a plain field, not in
 * arguments, so it is null after the system recreates the fragment. In that case, and whenever
 * null is passed in, the host InformacionNotificacionPushActivity is asked to show a load error.
 */
package app.raltaza

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import es.beldevo.emt.R
import es.beldevo.emt.activities.InformacionNotificacionPushActivity
import es.beldevo.emt.model.NotificacionPush

class PushDetailFragment: Fragment() {

    private var notification: NotificacionPush? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.detalle_notificacion_push_fragment, container, false)
        val notif = notification

        if (notif != null) {
            // A missing title shows as empty text.
            val s = notif.titulo ?: ""
            val descripcion = if (notif.textoLargo != null) {
                Html.fromHtml(
                    "<span style=\"text-align:justify; \">" + notif.textoLargo + "</span>")
            } else {
                // A missing long text renders as a span holding only a space, so the description
                // area is blank rather than left unset.
                Html.fromHtml( "<span style=\"text-align:justify; \"> </span>")
            }
            view.findViewById<TextView>(R.id.titulo).text = s
            view.findViewById<TextView>(R.id.descripcion).text = descripcion
        } else {
            (activity as InformacionNotificacionPushActivity).showLoadError()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object PushDetailFragmentFactory {

        fun newInstance(push: NotificacionPush?): PushDetailFragment {
            val fragment = PushDetailFragment()
            fragment.notification = push
            return fragment
        }
    }
}
