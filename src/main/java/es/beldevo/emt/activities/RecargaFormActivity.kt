/*
 * Shows a form for entering a new EMT card or editing a stored one, with a name, two code fields
 * and a bonus type. onCreate reads the intent extras, wires the help, close and save buttons, and
 * then either fills the form from the stored card through loadTarjeta or adjusts the notice text
 * through showAviso. The save button runs saveTarjeta, which checks the fields with validateForm,
 * builds a TarjetaEMT from the field text and then updates or inserts it through cardDao. The
 * activity finishes only after a write that raises no SQLException. A ViewSwitcher flips between
 * the form page and the help page.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import app.core.AnalyticsTracker
import app.core.AppLog
import app.database.TransitRepository
import app.dialogs.DialogHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.TarjetaEMT
import java.sql.SQLException

class RecargaFormActivity : BaseActivity() {
    
    companion object
    
    private var app: EmtApp? = null
    /**
     * Set once in onCreate and dereferenced with !! in loadTarjeta and saveTarjeta, so those must
     * run after onCreate has assigned it.
     */
    private var cardDao: TransitRepository? = null
    
    private var codigo1Text: TextView? = null
    private var codigo2Text: TextView? = null
    private var guardarButton: Button? = null

    /**
     * Chosen in onCreate from whether an id_tarjeta extra was given; it decides whether
     * saveTarjeta updates or inserts.
     */
    private var editing = false
    private val TAG = RecargaFormActivity::class.java.name

    private var nombre: String? = ""

    /**
     * Reads the current text of the four form fields with no checks; callers run validateForm to
     * decide whether the result is stored.
     */
    private fun buildTarjetaFromForm(): TarjetaEMT {
        val nombre = findViewById<EditText>(R.id.etNombre).text.toString()
        val codigo1 = findViewById<TextView>(R.id.etCodigo1).text.toString()
        val codigo2 = findViewById<TextView>(R.id.etCodigo2).text.toString()
        val tipoBono = findViewById<TextView>(R.id.spTipoBono).text.toString()
        // The constructor gets both codes joined, so codigo1 "1234" and codigo2 "5678" give
        // "12345678", while numero and dd keep the two parts separately.
        val tarjeta = TarjetaEMT(codigo1 + codigo2).apply {
            this.nombre = nombre
            numero = codigo1
            dd = codigo2
            tipo = tipoBono
        }
        return tarjeta
    }

    /**
     * Runs in edit mode and forces the notice to the short variant, as showAviso does when cards
     * already exist.
     */
    private fun loadTarjeta(tarjetaRowId: Long?) {
        try{
            findViewById<TextView>(R.id.tvAviso1_1).setText(R.string.aviso_tarjetas_2)
            findViewById<TextView>(R.id.tvAviso1_2).visibility = View.GONE
            val tarjeta = cardDao!!.findTarjetaById(tarjetaRowId)
            // A null result leaves the fields empty, so the user sees a blank edit form.
            if (tarjeta != null) {
                findViewById<EditText>(R.id.etNombre).setText(tarjeta.nombre)
                findViewById<TextView>(R.id.etCodigo1).setText(tarjeta.numero)
                findViewById<TextView>(R.id.etCodigo2).setText(tarjeta.dd)
                findViewById<TextView>(R.id.spTipoBono).text = tarjeta.tipo
            }
        } catch (e: SQLException) {
            AppLog.logException(TAG, e)
            // After a load failure the save button stays disabled, so an update cannot be based on
            // a form that was never filled.
            setSaveEnabled(false)
            DialogHelper.getInstance().showMessage(this, getString(R.string.aviso), e.localizedMessage ?: e.toString())
        }
    }

    private fun showAviso() {
        // The long notice stays visible only when the caller passed sin_tarjetas=true, meaning the
        // user is entering a first card.
        val introduciendoNuevaPorQueNoTiene = intent.getBooleanExtra("sin_tarjetas", false)
        if (!introduciendoNuevaPorQueNoTiene) {
            findViewById<TextView>(R.id.tvAviso1_1).setText(R.string.aviso_tarjetas_2)
            findViewById<TextView>(R.id.tvAviso1_2).visibility = View.GONE
        }
    }

    private fun showInfoAndNext(viewSwitcher: ViewSwitcher, view: View) {
        AnalyticsTracker.getInstance().trackButton(this, AnalyticsTracker.ButtonEvent.INFO_TOP_UP, null)
        viewSwitcher.showNext()
    }

    /**
     * Guarda la tarjeta en base al boton clikado
     * @param saveAndGo guarda la tarjeta y empieza a listar
     * @param prePost indica si el guardado viene del listado de tarjetas o de poste.
     */
    private fun saveTarjeta(tarjetaRowId: Long, saveAndGo: Boolean, prePost: Boolean) {
        if(editing){
            if(validateForm()){
                try{
                    val tarjeta = buildTarjetaFromForm()
                    // The edited card is rebuilt from the form, so it takes the stored
                    // identificador to update the same row. If no row matches the id, nothing is
                    // written and the activity still finishes.
                    val tarjetaAntigua = cardDao!!.findTarjetaById(tarjetaRowId)
                    if (tarjetaAntigua != null){
                        tarjeta.identificador = tarjetaAntigua.identificador
                        cardDao!!.updateTarjeta(tarjeta)
                    }
                }catch(e:SQLException) {
                    AppLog.logException(TAG, e)
                    DialogHelper.getInstance().showMessage(this, getString(R.string.aviso), e.localizedMessage ?: e.toString())
                    return
                }
                // Reached only when no SQLException was thrown, so a failed save keeps the form
                // open.
                finish()
            }
        } else {
            val tarjeta = buildTarjetaFromForm()
            if(validateForm()){
                try{
                    cardDao!!.addTarjeta(tarjeta)
                }catch(e:SQLException) {
                    AppLog.logException(TAG, e)
                    DialogHelper.getInstance().showMessage(this, getString(R.string.aviso), e.localizedMessage ?: e.toString())
                    return
                }
                // saveAndGo carries the sin_tarjetas extra, so only a first card added from an
                // empty list opens RecargasActivity. The prePost flag is passed on to it
                // unchanged.
                if (saveAndGo) {
                    val n = Intent(app, RecargasActivity::class.java)
                    n.putExtra("ACTION_CARD_LIST_OR_TOP_UP_POST", prePost)
                    startActivity(n)
                }
                finish()
            }
        }
    }

    private fun showPreviousPage(viewSwitcher: ViewSwitcher, view: View) {
        viewSwitcher.showPrevious()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = getApplication() as EmtApp
        cardDao = app!!.getOrInitDataService()
        setContentView(R.layout.rec_nueva_tarjeta)
        // A missing extra defaults to true and picks the card-list title instead of the post
        // title.
        val prePost = intent.getBooleanExtra("ACTION_CARD_LIST_OR_TOP_UP_POST", true)
        if(prePost){
            setToolbarTitle((getString(R.string.recargas_opcion_tarjetas_title)))
        } else {
            setToolbarTitle((getString(R.string.recargas_opcion_poste_title)))
        }
        // -1 is the value for "no card given" and puts the form in add mode. Any other value is
        // treated as a row id to edit.
        val tarjetaRowId = intent.getLongExtra("id_tarjeta", -1L)
        val sinTarjetas = intent.getBooleanExtra("sin_tarjetas", false)
        val viewSwitcher = findViewById<ViewSwitcher>(R.id.viewSwitcher)
        val ayuda = findViewById<ImageView>(R.id.ivInfo)
        codigo1Text = findViewById(R.id.etCodigo1)
        codigo2Text = findViewById(R.id.etCodigo2)
        guardarButton = findViewById(R.id.buGuardar)
        val cerrarButton = findViewById<Button>(R.id.buCerrar)
        // One delegate serves both code fields and tells them apart by view id. The field number 1
        // or 2 goes into the spoken pattern, together with the typed value when there is one.
        val delegateInputAccessibilityTarget = object : View.AccessibilityDelegate() {

            override fun onInitializeAccessibilityNodeInfo(
                v: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(v, info)
                if (v is TextView) {
                    val text = v.text.toString()
                    // Both ids are compared here, so codigo1Text and codigo2Text must be assigned
                    // before the delegate is attached a few lines below.
                    if (v.id == codigo1Text!!.id) {
                        if (text.isNotEmpty()) {
                            info.text = getString(R.string.codigo_accesibility_pattern_with_value, 1, text)
                        } else {
                            info.text = getString(R.string.codigo_accesibility_pattern_without_value, 1)
                        }
                    } else if (v.id == codigo2Text!!.id) {
                        if (text.isNotEmpty()) {
                            info.text = getString(R.string.codigo_accesibility_pattern_with_value, 2, text)
                        } else {
                            info.text = getString(R.string.codigo_accesibility_pattern_without_value, 2)
                        }
                    }
                }
            }
        }
        codigo1Text!!.accessibilityDelegate = delegateInputAccessibilityTarget
        codigo2Text!!.accessibilityDelegate = delegateInputAccessibilityTarget

        // Mostrar la ayuda
        ayuda.setOnClickListener { v -> showInfoAndNext(viewSwitcher, v) }

        // Habilita el botón guardar.
        setSaveEnabled(true)

        // Aceptar
        guardarButton!!.setOnClickListener { saveTarjeta(tarjetaRowId, sinTarjetas, prePost) }


        // Visualizar página previa.
        cerrarButton.setOnClickListener { v -> showPreviousPage(viewSwitcher, v) }


        // Diferenciando entre editar la tarjeta y añadir una nueva.
        if (tarjetaRowId == -1L) {
            // No estamos editando, estamos añadiendo una tarjeta.
            editing = false
            showAviso()
            reconfigureToolBar(null, getString(R.string.recargas_subtitulo_nueva_tarjeta))
        } else {
            // Estamos editando la tarjeta.
            editing = true
            loadTarjeta(tarjetaRowId)
            reconfigureToolBar(null, getString(R.string.recargas_subtitulo_editar_tarjeta))
        }
    }

    override fun onPause() {
        super.onPause()
        DialogHelper.getInstance().hideKeyboard(this, findViewById(R.id.etNombre))
    }

    /**
     * Activa o no el botón guardar y continuar.
     */
    fun setSaveEnabled(enabled: Boolean) {
        // The null check lets this run before onCreate has found the button, where it does
        // nothing.
        if (guardarButton != null) guardarButton!!.isEnabled = enabled
    }


    /**
     * Checks the fields in order and stops at the first failure, so the user sees one message at a
     * time. That message is shown in a dialog and focus moves to the field at fault.
     */
    fun validateForm(): Boolean {
        val nombre = findViewById<EditText>(R.id.etNombre)
        val codigo1 = findViewById<TextView>(R.id.etCodigo1)
        val codigo2 = findViewById<TextView>(R.id.etCodigo2)
        var isValid = true
        var title: String? = null
        var message: String? = null
        // This trim removes every character up to and including the space, so control characters
        // alone also count as empty.
        if (nombre.text.toString().trim { it <= ' ' } == "") {
            nombre.requestFocus()
            title = getString(R.string.aviso)
            message = getString(R.string.nombre_vacio)
            isValid = false
        } else if (codigo1.text.toString().trim { it <= ' ' } == "") {
            codigo1.requestFocus()
            title = getString(R.string.aviso)
            message = getString(R.string.tarjeta_vacia)
            isValid = false
        } else if (codigo2.text.toString().trim { it <= ' ' } == "") {
            codigo2.requestFocus()
            title = getString(R.string.aviso)
            message = getString(R.string.tarjeta_vacia)
            isValid = false
        } else if (codigo1.text.toString().trim { it <= ' ' }.length < 2
            || codigo1.text.toString().trim { it <= ' ' }.length > 8
            || codigo2.text.toString().trim { it <= ' ' }.length < 4) {
            codigo1.requestFocus()
            title = getString(R.string.aviso)
            message = getString(R.string.tarjeta_no_valida)
            isValid = false
        }
        // title and message are both set in every branch that clears isValid, so the !! cannot
        // fail here.
        if (!isValid) DialogHelper.getInstance().showMessage(this, title!!, message!!)
        return isValid
    }
}
