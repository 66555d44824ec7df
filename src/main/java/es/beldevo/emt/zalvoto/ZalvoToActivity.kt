package es.beldevo.emt.zalvoto

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.data.model.Preemission
import app.dialogs.DialogCallback
import app.dialogs.DialogHelper
import app.zalvoto.ZalvoToViewModel
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity
import es.beldevo.emt.user.login.ui.views.LoginActivity
import es.beldevo.emt.zalvoto.views.fragments.DetailTicketFragment
import es.beldevo.emt.zalvoto.views.fragments.EmissionFragment
import es.beldevo.emt.zalvoto.views.fragments.ListAvailablesFragment
import es.beldevo.emt.zalvoto.views.fragments.ListTicketsFragment
import es.beldevo.emt.zalvoto.views.fragments.PaymentListFragment

/**
 * QR tickets screen (opened from the menu): hosts the ticket fragments in one container, starting
 * with the user's tickets, and holds the ZalvoToViewModel they share. A purchase goes through
 * the fares list, the pre-emission (agent login), the payment page (PayTicketQRActivity) and the
 * emission.
 */
class ZalvoToActivity : BaseActivity() {

    var viewModel: ZalvoToViewModel? = null
        private set

    /**
     * Whether a user is signed in (DataStoreManager's user name), kept up to date from the view
     * model.
     */
    var isIdentified = false
        private set

    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zalvoto_activity)
        setTitleResource(R.string.zalvoTo)

        val model = ViewModelProvider(this).get(ZalvoToViewModel::class.java)
        viewModel = model
        model.connected.observe(this) { identified ->
            isIdentified = identified == true
            invalidateOptionsMenu()
        }
        model.loadingPurchase.observe(this) { loading ->
            if (loading == true) showDialog() else dismissDialog()
        }
        model.purchase.observe(this) { preemission -> preemission?.let { startPayment(it) } }
        model.payment.observe(this) { emission -> emission?.let { onEmitted() } }

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.frameLayout, ListTicketsFragment())
                .commit()
            model.reloadTickets()
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun navigateToDetail(id: Long) {
        viewModel?.loadTicket(id, isIdentified)
        showFragment(DetailTicketFragment())
    }

    fun navigateToPayments() {
        viewModel?.loadPayments()
        showFragment(PaymentListFragment())
    }

    /**
     * The add button: a purchase needs a signed-in user, so an anonymous one is offered the login
     * screen instead of the fares.
     */
    fun checkIdentification() {
        if (isIdentified) {
            viewModel?.loadAvailables()
            showFragment(ListAvailablesFragment())
        } else {
            DialogHelper.getInstance().showConfirmDialog(
                this,
                getString(R.string.aviso),
                getString(R.string.tickets_identification_required),
                getString(R.string.dialog_session_expired_identify),
                getString(R.string.cancelar),
                object : DialogCallback() {
                    override fun onConfirm() {
                        startActivity(Intent(this@ZalvoToActivity, LoginActivity::class.java))
                    }
                }
            )
        }
    }

    /**
     * Back to the previous fragment, or out of the screen from the first one.
     */
    fun navigateUp() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    fun showDialog() {
        if (progressDialog == null) {
            progressDialog = DialogHelper.getInstance().createSpinnerDialog(this, themeResId)
        }
        progressDialog?.takeIf { !it.isShowing && !isFinishing }?.show()
    }

    fun dismissDialog() {
        progressDialog?.takeIf { it.isShowing }?.dismiss()
    }

    fun startAnimationRefresh(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.refresh))
    }

    fun stopAnimationRefresh(view: View) {
        view.clearAnimation()
    }

    /**
     * The pre-emission is done: the fare is paid on the payment page.
     */
    private fun startPayment(preemission: Preemission) {
        val intent = Intent(this, PayTicketQRActivity::class.java)
            .putExtra("url", (System.getProperty("emt.server") ?: "https://www.transit.example") + "/mobile/recargaFromAppQR.html")
            .putExtra("device", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
            .putExtra("title", preemission.title?.toString())
            .putExtra("titleName", preemission.titleName)
            .putExtra("ticketNumber", preemission.ticketNumber?.toString())
            .putExtra("price", preemission.price?.toString())
        @Suppress("DEPRECATION")
        startActivityForResult(intent, PAYMENT_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PAYMENT_REQUEST) return
        val reference = data?.getStringExtra("referenciaEMT")
        if (resultCode == Activity.RESULT_OK && data?.getBooleanExtra("result", false) == true && reference != null) {
            // Paid: the ticket is issued while the emission screen waits.
            showFragment(EmissionFragment())
            viewModel?.endShopping(data.getStringExtra("referenciaTPV") ?: "", reference)
        } else {
            // Not paid (or the page was left): the server is told and the user warned.
            if (reference != null && data != null) {
                val code = data.getStringExtra("Ds_Response")?.toIntOrNull() ?: 1000
                viewModel?.registerPaymentFailed(reference, code, "Pago no realizado (paso ${data.getIntExtra("pasoDelPago", 0)})")
            }
            DialogHelper.getInstance().showMessage(this, getString(R.string.aviso), getString(R.string.tickets_payment_not_done))
        }
    }

    /**
     * The ticket is issued and stored: back to the list, refreshed.
     */
    private fun onEmitted() {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        viewModel?.loadTicketsByExpirationDate()
    }

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }

    companion object {
        private const val PAYMENT_REQUEST = 1
    }
}
