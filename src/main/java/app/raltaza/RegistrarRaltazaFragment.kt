/*
 * Lets the user type a six-digit activation code, checks it locally with a check-digit rule, then
 * registers it with the server together with the device's ANDROID_ID and the default locale. The
 * fragment is its own Retrofit callback. The text watcher stores the code in activationCode before
 * starting the async call, and onResponse saves that stored code to private preferences when the
 * server answers with codigo "00". On success a confirm dialog carries a DialogRedirectCallback,
 * whose confirmation relaunches RaltazaActivity and finishes the current activity; every other
 * outcome only shows a message dialog.
 */
package app.raltaza

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import app.core.AppLog
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.net.EmtCoreClient
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.activities.RaltazaActivity
import es.beldevo.emt.model.RespuestaParadaDemanda
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class RegistrarRaltazaFragment : Fragment(), Callback<RespuestaParadaDemanda> {
    /**
     * Set just before the registration call and read back in onResponse, so the code saved to
     * preferences is the one that was sent.
     */
    private var activationCode: String? = null

    /**
     * Dialog callback used after a successful registration; confirming starts RaltazaActivity and
     * closes the activity that hosted the dialog.
     */
    class DialogRedirectCallback(private val activity: BaseActivity) : DialogCallback() {
        override fun onConfirm() {
            // The relaunch is posted with a 50 ms delay through a Handler bound to the calling
            // thread's looper, so it runs after onConfirm has returned rather than inside it.
            Handler().postDelayed({ openRaltaza(activity) }, 50)
        }

        private fun openRaltaza(activity: BaseActivity) {
            activity.startActivity(
                Intent(
                    activity,
                    RaltazaActivity::class.java
                )
            )
            // Finishing right after starting the new activity removes the hosting activity from
            // the back stack.
            activity.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.registrar_invidente, container, false)
        val searchView = view.findViewById<SearchView>(R.id.activationView)
        // The SearchView serves as the code field; its internal close button, plate and text field
        // are looked up by their framework ids so they can be restyled.
        searchView.findViewById<View>(R.id.search_close_btn).contentDescription =
            "Borrar c\u00f3digo de activaci\u00f3n"
        searchView.findViewById<View>(R.id.search_plate).setBackgroundColor(android.graphics.Color.TRANSPARENT)
        val editText = searchView.findViewById<EditText>(R.id.search_src_text)!!
        // Capping input at six characters means onTextChanged never sees more than six, so
        // validation runs once when the code is complete.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
        editText.gravity = Gravity.CENTER
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // The text field and the close button are both sized to the accessibility minimum
        // dimension.
        editText.layoutParams.height =
            resources.getDimensionPixelSize(R.dimen.accesibility_min_dimension)
        val closeButtonParams = searchView.findViewById<View>(R.id.search_close_btn).layoutParams
        closeButtonParams.height =
            resources.getDimensionPixelSize(R.dimen.accesibility_min_dimension)
        closeButtonParams.width =
            resources.getDimensionPixelSize(R.dimen.accesibility_min_dimension)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // Validation runs only when exactly six characters are present; shorter input is
                // ignored.
                if (charSequence.toString().length == 6) {
                    val str = charSequence.toString()
                    val chars = str.toCharArray()
                    val paj = intArrayOf(
                        chars[0].toString().toInt(),
                        chars[1].toString().toInt(),
                        chars[2].toString().toInt(),
                        chars[3].toString().toInt(),
                        chars[4].toString().toInt(),
                        chars[5].toString().toInt()
                    )
                    // Digits 3 and 5 of the code are a check value computed from the other four
                    val mat = "" + chars[2] + chars[4]
                    val wrong: Int
                    var resf: Int
                    // Worked example: for code 126354 the other digits are 1, 2, 3, 4, so tuc =
                    // (1234 + 4736) % 10000 = 5970, wrong = 0 + 9 * 10 + 75 = 165 and resf = 65,
                    // giving "65", which matches chars[2] = '6' and chars[4] = '5', so the code is
                    // accepted.
                    val tuc = (paj[0] * 1000 + paj[1] * 100 + paj[3] * 10 + paj[5] + 4736) % 10000
                    wrong = tuc % 10 + tuc / 100 % 10 * 10 + 75
                    resf =
                        wrong % 100
                    // resf lies in 0..99, and writing tens and units separately always yields two
                    // characters, so 7 becomes "07" and compares against both check digits.
                    val housPay = "" + resf / 10 + resf % 10
                    if (housPay == mat) {
                        val lang = Locale.getDefault().toString()
                        val activity = getActivity()
                        if (activity != null) {
                            val context = activity.application
                            // Device identifier sent along with the code and the locale string,
                            // such as "es_ES".
                            val id = Settings.Secure.getString(
                                context.contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                            activationCode = str
                            // The answer comes back to this fragment through onResponse or
                            // onFailure.
                            EmtCoreClient(activity).registrarInvidenteAsync(str, id, lang, this@RegistrarRaltazaFragment)
                        }
                    } else DialogHelper.getInstance().showMessage(
                        getActivity(),
                        getString(R.string.raltaza_aviso_dialogo),
                        getString(R.string.registrar_raltaza_codigo_incorrecto)
                    )
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResponse(call: Call<RespuestaParadaDemanda>, response: Response<RespuestaParadaDemanda>) {
        // Returns silently when the fragment is no longer attached; otherwise the progress
        // indicator is hidden on every answer.
        val activity = getActivity() as RaltazaActivity? ?: return
        val application = activity.application as EmtApp
        activity?.hideProgress()
        val respuestaParadaDemanda = response.body()
        // Analizamos el código de la respuesta y en función de éste mostramos el correspondiente error y mensaje por
        // pantalla
        respuestaParadaDemanda?.let {
            // "00" is the only code treated as success; any other code shows the server's mensaje
            // as an error.
            if (respuestaParadaDemanda.codigo == "00") {
                // Guardamos el código de activación en las preferencias
                application.getSharedPreferences("ACTIVATION_CODE", Context.MODE_PRIVATE).edit()
                    .apply {
                        putString("ACTIVATION_CODE", activationCode)
                        apply()
                    }

                // Avisamos al usuario del éxito y volvemos a la actividad de raltaza
                DialogHelper.getInstance().showConfirmDialog(
                    activity!!,
                    activity.getString(R.string.raltaza_aviso_dialogo),
                    respuestaParadaDemanda.mensaje,
                    activity.getString(R.string.aceptar),
                    null,
                    DialogRedirectCallback(activity)
                )
            } else {
                // Avisamos del fracaso
                DialogHelper.getInstance().showMessage(
                    activity!!, activity.getString(R.string.raltaza_aviso_dialogo),
                    respuestaParadaDemanda.mensaje
                )
            }
        } ?: DialogHelper.getInstance().showMessage(
            activity!!, activity.getString(R.string.raltaza_aviso_dialogo),
            activity.getString(R.string.registrar_raltaza_task_error)
        )
    }

    companion object {
        fun create(): RegistrarRaltazaFragment {
            return RegistrarRaltazaFragment()
        }
    }

    /**
     * A failed call is logged and the user is told that registration could not be completed.
     */
    override fun onFailure(call: Call<RespuestaParadaDemanda>, t: Throwable) {
        AppLog.logError( javaClass.name, "registrarRaltazaAsync", "onFaliure: " + t.message )
        // Logging happens before the attachment check, so failures are recorded even after the
        // fragment has been detached.
        val activity = getActivity() as RaltazaActivity? ?: return
        activity.hideProgress()
        DialogHelper.getInstance().showMessage(
            activity, activity.getString(R.string.raltaza_aviso_dialogo),
            activity.getString(R.string.registrar_raltaza_task_error)
        )
    }

}
