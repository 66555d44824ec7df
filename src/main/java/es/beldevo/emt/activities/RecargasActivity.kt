/*
 * Lists the stored cards and routes the actions on them. onCreate binds the shared repository and
 * the toolbar, and each onResume reloads the list. refreshCardList creates the adapter once; on
 * later calls it refills the adapter's own list from cards. Tapping a card opens a bottom sheet to
 * edit it, delete it after confirmation, or view its history. The add menu item opens the form.
 */
package es.beldevo.emt.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.core.AppLog
import app.database.TransitRepository
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.model.TarjetaEMT
import java.sql.SQLException

class RecargasActivity : BaseActivity() {
    lateinit var context: EmtApp
    /**
     * Set to true in onCreate, so the title, the item clicks and the extra sent to the form all
     * take the card-list path.
     */
    private var cardListOrTopUp: Boolean? = true
    val tag: String = RecargasActivity::class.java.simpleName
    /**
     * Repository rows in display order; item clicks index into this list, so it must stay in the
     * same order as the adapter's list.
     */
    private val cards = ArrayList<TarjetaEMT>()

    companion object {
        // Shared by all instances and assigned in onCreate; calling refreshCardList before then
        // throws, because the lateinit property is still unset.
        lateinit var dataService: TransitRepository
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = application as EmtApp
        dataService = context.getOrInitDataService()!!

        setContentView(R.layout.recargas_activity)

        cardListOrTopUp = true

        if (cardListOrTopUp!!) {
            setToolbarTitle(getString(R.string.recargas_opcion_tarjetas_title))
        }

        reconfigureToolBar(
            null,
            getString(R.string.recargas_subtitulo_tarjetas_disponibles)
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so changes made in the form show up on return.
        refreshCardList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_add, menu)
        ThemeHelper.getInstance().applyMenuTheme(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> {
                val nuevaTarjeta = Intent(context, RecargaFormActivity::class.java)
                // Tells the form whether any card is stored yet.
                nuevaTarjeta.putExtra("sin_tarjetas", cards.isEmpty())
                nuevaTarjeta.putExtra("ACTION_CARD_LIST_OR_TOP_UP_POST", cardListOrTopUp)
                startActivity(nuevaTarjeta)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun refreshCardList() {
        val listView = findViewById<ListView>(android.R.id.list)

        try {
            cards.clear()
            // Clears the list before reloading it, so repeated resumes do not duplicate rows.
            cards.addAll(dataService.findAllTarjetas())

            if (listView.adapter == null) {
                // The adapter gets a copy. updateCards clears its own list before adding aux, so
                // if the adapter shared its list with cards, updateCards(cards) would empty both
                // and add nothing.
                listView.adapter = RecargasArrayAdapter(this, cards.toMutableList(), this.themeResId)
                listView.emptyView = findViewById(android.R.id.empty)

                listView.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, position, _ ->
                        if (cardListOrTopUp!!) {
                            showCardOptions(cards[position])
                        }
                    }
            } else {
                (listView.adapter as RecargasArrayAdapter).updateCards(cards)
            }
        } catch (e: SQLException) {
            AppLog.logException(tag, e)
        }
    }

    private fun showCardOptions(emt: TarjetaEMT) {
        DialogHelper.getInstance().createBottomSheetList(
            this, getString(R.string.opciones_tarjeta_emt),
            arrayOf(
                getString(R.string.editar_tarjeta_recarga),
                getString(R.string.borrar_tarjeta_recarga),
                getString(R.string.historico_tarjeta_recarga)
            ),
            null,
            { _, _, which, _ ->
                when (which) {
                    // The indexes follow the order of the three labels: 0 edits, 1 deletes and 2
                    // shows the history.
                    0 -> {
                        val recargaTarjeta = Intent(
                            context,
                            RecargaFormActivity::class.java
                        )
                        recargaTarjeta.putExtra(
                            "id_tarjeta",
                            emt.identificador
                        )
                        recargaTarjeta.putExtra(
                            "ACTION_CARD_LIST_OR_TOP_UP_POST",
                            cardListOrTopUp
                        )
                        startActivity(recargaTarjeta)
                    }

                    1 -> DialogHelper.getInstance().showConfirmDialog(
                        this@RecargasActivity,
                        getString(R.string.aviso),
                        getString(R.string.confirma_borrado),
                        getString(R.string.aceptar),
                        getString(R.string.cancelar),
                        object : DialogCallback() {
                            override fun onConfirm() {
                                try {
                                    dataService.deleteTarjeta(
                                        emt.identificador
                                    )
                                } catch (e: SQLException) {
                                    AppLog.logException(tag, e)
                                }
                                // Runs even when the delete fails, so the list shows what the
                                // repository actually holds.
                                refreshCardList()
                            }
                        })

                    2 -> {
                        val historico = Intent(context, HistoricoRecargasActivity::class.java)
                        // Number and check digit are joined with no separator: 1234 and 5 give
                        // 12345.
                        val numTarjeta =
                            String.format("%s%s", emt.numero, emt.dd)
                        historico.putExtra(
                            "num_tarjeta",
                            numTarjeta
                        )
                        startActivity(historico)
                    }
                }
            }).show()
    }

    /**
     * Adaptador que muestra las tarjetas en la lista
     */
    private inner class RecargasArrayAdapter(
        context: Context,
        listaTarjetas: MutableList<TarjetaEMT>,
        themeResId: Int
    ) :
        ArrayAdapter<TarjetaEMT>(context, R.layout.tarjeta_item, listaTarjetas) {
        /**
         * This is the same list passed to ArrayAdapter, so clearing and refilling it changes what
         * the base adapter counts and draws.
         */
        private val tarjetas: MutableList<TarjetaEMT> = listaTarjetas

        fun updateCards(aux: MutableList<TarjetaEMT>) {
            tarjetas.clear()
            tarjetas.addAll(aux)
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView

            // Reuses a recycled row when the ListView offers one and inflates a new row only
            // otherwise.
            if (v == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(R.layout.tarjeta_item, parent, false)
            }

            // Obtenemos la tarjeta según su posición
            val emt = tarjetas[position]

            if (emt != null) {
                // Obtenemos las vistas que da a conocer el layout de la tarjeta
                val txtIdentificador = v.findViewById<TextView>(R.id.tvNombreTarjeta)
                val txtCodigo1 = v.findViewById<TextView>(R.id.tvCodigo1)
                val txtCodigo2 = v.findViewById<TextView>(R.id.tvCodigo2)
                val txtTipoTarjeta = v.findViewById<TextView>(R.id.tvTipoBono)

                // Seteamos en pantalla el contenido de cada tarjeta
                txtIdentificador.text = emt.nombre
                txtCodigo1.text = emt.numero
                txtCodigo2.text = emt.dd
                txtTipoTarjeta.text = emt.tipo
            }

            return v
        }
    }
}
