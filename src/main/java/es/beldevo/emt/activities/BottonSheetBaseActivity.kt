package es.beldevo.emt.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.Aviso
import app.core.AppLog
import java.sql.SQLException

/**
 * Base class for activities wich contains BottomSheetViews for showing Avisos
 * Class contains a reference to the app class.
 *
 */
abstract class BottonSheetBaseActivity : BaseActivity() {
    /**
     * Uses the runtime subclass name, so log entries show the concrete activity.
     */
    private val TAG = this::class.java.simpleName

    var app: EmtApp? = null
        private set

    /**
     * Avisos vars
     * We keep the Avisos (avisos) and the id of the current Aviso in the bottom sheet
     */

    private var bottomSheetLayout: LinearLayout? = null
    private var aSheetBehavior: BottomSheetBehavior<*>? = null
    private var hasAvisos: Boolean = false
    /**
     * Any unaccepted aviso sets hasAvisos and initialises the sheet. Once set, hasAvisos is never
     * reset to false here.
     */
    var avisos: List<Aviso>? = null
        set(value) {
            field = value
            value?.let { avisosList ->
                avisosList.forEach { aviso -> if (!aviso.isAceptadoFlag) {
                    hasAvisos = true
                    initBottomSheet()
                }  }
            }
        }
    private var avisoId: Long? = null

    private fun initBottomSheet() {
        // Guarded because both onStart and the avisos setter call this. Only the first call that
        // finds the layout wires up the listeners.
        if (aSheetBehavior == null) {
            bottomSheetLayout = findViewById<LinearLayout>(R.id.bottomSheetAvisos)

            // If the layout has no bottomSheetAvisos, no behaviour is created, and showUnreadAviso
            // then returns without showing anything.
            bottomSheetLayout?.let {
                it.setOnClickListener {view -> onSheetClick(view)}
                aSheetBehavior = BottomSheetBehavior.from(it).also { behavior ->
                    val ibAceptar = findViewById<ImageButton>(R.id.ibAceptar)
                    ibAceptar.setOnClickListener { view -> acceptAviso(view) }
                    behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onStateChanged(bottomSheet: View, i: Int) {
                            // The sheet stays expanded when the user tries to drag it
                            if (i == BottomSheetBehavior.STATE_DRAGGING) {
                                aSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                            }
                        }
                        override fun onSlide(bottomSheet: View, v: Float) {}
                    })

                    val llBottomSheet = findViewById<View>(R.id.bottomSheet_ll)
                    llBottomSheet.setOnClickListener { view -> openAvisoInfo(view) }
                }
            }
        }
    }

    private fun onSheetClick(view : View) {
        // Consumes the click so it does not reach the views below the sheet
    }
    /**
     * Method called when the user press cerrar button in the BottomSheetView
     *
     * @param v
     */
    // Aceptado el aviso
    private fun acceptAviso(v: View) {
        aSheetBehavior!!.setState(BottomSheetBehavior.STATE_COLLAPSED)
        // Esconder el bottom sheet
        bottomSheetLayout!!.setVisibility(View.GONE)
        // Marcar como aceptado
        avisos?.let { avisosList ->
            for (aviso in avisosList) {
                // Only the aviso currently on the sheet (avisoId) is accepted. It is marked in
                // memory before being persisted, so a SQLException is only logged and the aviso is
                // still not shown again.
                if (!aviso.isAceptadoFlag && aviso.identifier == avisoId) {
                    aviso.aceptado = true

                    try {
                        app!!.getOrInitDataService()!!.aceptarAviso(avisoId)
                    } catch (e: SQLException) {
                        AppLog.logException(TAG, e)
                    }

                    // Stays null until showAviso assigns the next aviso. openAvisoInfo relies on
                    // it being set.
                    avisoId = null
                    break
                }
            }
        }
        // Si hay alguno mas ssin marcar mostrarlo
        showUnreadAviso()
    }

    /**
     * Method called when the user press the Bottomsheet
     * We call the intent for launching the info aviso activty
     * @param v
     */
    private fun openAvisoInfo(v: View) {
        val intentViewAviso = Intent(app, InformacionAvisoActivity::class.java)
        val bundle = Bundle()
        // Requires that showAviso has already set avisoId. The "idAviso" key must match the key
        // the receiving activity reads.
        bundle.putLong("idAviso", avisoId!!)
        intentViewAviso.putExtras(bundle)
        startActivity(intentViewAviso)
    }

    private fun postShowAviso(aviso: Aviso) {
        //show the bottomSheetView
        runOnUiThread { showAviso(aviso) }
    }

    /**
     * We here show a pending Aviso in the bottomsheet
     * @param aviso
     */
    private fun showAviso(aviso: Aviso) {
        // The id is recorded even if making the sheet visible throws. Such exceptions are
        // swallowed.
        avisoId = aviso.identifier
        try {
            bottomSheetLayout!!.setVisibility(View.VISIBLE)
            aSheetBehavior!!.setState(BottomSheetBehavior.STATE_EXPANDED)
        } catch (e:Exception){}
    }

    /**
     * Keeps a reference to the app class
     */
    @SuppressLint("NewApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigned after super.onCreate, so app is null during the base class's onCreate.
        app = application as EmtApp
    }

    public override fun onPause() {
        super.onPause()
        aSheetBehavior?.let {
            // An expanded sheet is hidden on pause. On resume, showUnreadAviso shows the first
            // unaccepted aviso again.
            if (it.state == BottomSheetBehavior.STATE_EXPANDED) {
                it.setState(BottomSheetBehavior.STATE_COLLAPSED)
                bottomSheetLayout!!.setVisibility(View.GONE)
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // onStart has already called loadContent, so when hasAvisos is true the content loads
        // twice on start.
        if (hasAvisos) loadContent()
        showUnreadAviso()
    }

    public override fun onStart() {
        super.onStart()
        // init the BottomSheet
        initBottomSheet()
        loadContent()
    }

    /**
     * Loads the content of the activity.
     */
    abstract fun loadContent()

    /**
     * Puts the first not accepted Aviso in the bottomsheet
     */
    open fun showUnreadAviso() {
        val avisos = avisos
        // Does nothing until avisos is assigned and the sheet has been initialised.
        if (avisos.isNullOrEmpty()) return
        if (aSheetBehavior == null) return

        for (aviso in avisos) {
            if (!aviso.isAceptadoFlag) {
                val tvTitulo = findViewById<TextView>(R.id.bottomSheet_ll_titulo)
                val tvCuerpo = findViewById<TextView>(R.id.bottomSheet_ll_texto)
                val titulo = aviso.titulo ?: ""
                // A null or empty title hides the title view instead of showing a blank line.
                tvTitulo.setVisibility(if ("" == titulo) View.GONE else View.VISIBLE)
                tvTitulo.setText(titulo)
                tvTitulo.setContentDescription(getString(R.string.aviso) + " : " + titulo)
                tvCuerpo.setText(aviso.texto)
                // Only the first unaccepted aviso is shown. The 250 ms delay is applied before
                // display, which postShowAviso routes to the UI thread.
                Handler().postDelayed({ postShowAviso(aviso) }, 250)
                break
            }
        }
    }

}
