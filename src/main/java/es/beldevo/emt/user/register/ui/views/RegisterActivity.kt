/*
 * Hosts the registration navigation graph and reacts to RegisterViewModel results. Loading shows a
 * dialog, an error shows an alert, and success dismisses the dialog and moves to the
 * preregistration-confirmed screen. Back handling closes the activity from the pre-register screen
 * and from any unlisted destination. From the confirmed screen it goes back within the graph
 * instead. The view model comes from ViewModelProvider, so it outlives configuration changes of
 * this activity.
 */
package es.beldevo.emt.user.register.ui.views

import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.ticket.databinding.NavigationBinding
import app.ui.navigateToAction
import viewmodel.StateHolder
import es.beldevo.emt.R
import es.beldevo.emt.user.common.AbstractUserActivity
import register.RegisterViewModel

class RegisterActivity : AbstractUserActivity() {

    /* ********************************************
   *            PRIVATE ATTRIBUTES
   ******************************************** */

    private var binding: NavigationBinding? = null
    private var viewModel: RegisterViewModel? = null
    private var navController: NavController? = null

    /* ********************************************
   *            BACK NAVIGATION
   ******************************************** */

    fun navigateBack() {
        // When there is no controller or current destination, this method finishes the activity,
        // whereas onBackPressed falls back to the default behaviour.
        navController?.currentDestination?.let { destination ->
            when (destination.id) {
                R.id.pre_register_fragment ->
                    finish()

                // From the confirmed screen, the back stack is popped to return to the previous
                // destination instead of closing the activity.
                R.id.preregistration_confirmed_fragment ->
                    navController?.popBackStack()

                else ->
                    finish()
            }
        } ?: finish()
    }

    override fun onBackPressed() {
        navController?.currentDestination?.let { destination ->
            when (destination.id) {
                R.id.pre_register_fragment ->
                    finish()

                R.id.preregistration_confirmed_fragment ->
                    super.onBackPressed()

                else ->
                    finish()
            }
        } ?: super.onBackPressed()
    }

    /* ********************************************
  *            OVERRIDE METHODS
  ******************************************** */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.binding = DataBindingUtil.setContentView<NavigationBinding>(this, R.layout.register_activity)

        // The controller is null if the nav host fragment is missing; navigation calls then do
        // nothing.
        navController =
                (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment?)?.navController

        // The view model is set up after the controller lookup, because the READY branch navigates
        // through navController.
        initViewModel()
    }

    /* ********************************************
   *                 VIEW MODEL
   ******************************************** */

    fun getViewModel(): RegisterViewModel? {
        return viewModel
    }

    fun initViewModel() {
        viewModel = ViewModelProvider(this).get(RegisterViewModel::class.java)
        // The observer is tied to the activity's lifecycle, so results arrive only while it is
        // active.
        viewModel?.resultLiveData?.observe(this) { t ->
            if (t != null) {
                when (t.viewModel) {
                    StateHolder.LoadState.READY -> {
                        // On success the dialog is dismissed before navigating forward.
                        dismissDialog()
                        navigateToPreRegistrationConfirmed()
                    }
                    StateHolder.LoadState.LOADING -> {
                        showDialog()
                    }
                    StateHolder.LoadState.ERROR -> {
                        showAlert(getErrorMessage(t.code, t.message))
                    }
                    else -> {}
                }
                // This runs after every non-null result, whatever its state, so each result
                // reaches this handler's switch once before being cleared.
                viewModel?.clearResult()
            }
        }
    }

    /* ********************************************
   *                 NAVIGATION
   ******************************************** */

    private fun navigateToPreRegistrationConfirmed() {
        navController?.let {
            // The forward move uses the graph action id rather than a destination id.
            navigateToAction(it, R.id.navigation_to_pre_registration_confirmed)
        }
    }

}
