package es.beldevo.emt.user.password.ui.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import databinding.FragmentPasswordRecoveryBinding
import app.dialogs.DialogHelper
import app.ui.bindFocusValidation
import app.ui.bindValidator
import app.ui.validateTagged
import es.beldevo.emt.R
import es.beldevo.emt.user.password.ui.views.RecoveryPasswordActivity
import base.BaseFragment
import base.ClickHandler
import validation.EmailRule
import validation.NotBlankRule
import validation.Validator

/**
 * Must be hosted by RecoveryPasswordActivity: onClick casts the host to that type for both
 * buttons.
 */
class PasswordRecoveryFragment : BaseFragment(), ClickHandler<Any> {

    /**
     * Set in onCreateView; every later access is null-safe, so code running without a view does
     * nothing.
     */
    private var binding: FragmentPasswordRecoveryBinding? = null

    /*****************************************************************
     * Companion object
     *****************************************************************/

    companion object {
        private val TAG = PasswordRecoveryFragment::class.java.simpleName
    }

    /*****************************************************************
     * BaseFragment
     *****************************************************************/

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to. The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentPasswordRecoveryBinding.inflate(inflater, container, false)
        // Routes the layout's click bindings to onClick below.
        binding?.clickHandler = this
        binding?.emailInput?.let {
            // Email validation
            val mandatory: String = getString(R.string.mandatory_field)
            val email: String = getString(R.string.invalid_mail)
            // The blank rule is added before the email rule, so an empty field is checked against
            // the mandatory-field message as well as the format.
            it.bindValidator(Validator().addRule(NotBlankRule(mandatory))
                .addRule(EmailRule(email)))
        }
        binding?.emailInput?.bindFocusValidation()
        return binding?.root
    }

    /**
     * Called when the view previously created by onCreateView has
     * been detached from the fragment.  The next time the fragment
     * needs to be displayed, a new view will be created.  This is called
     * after onStop() and before onDestroy().  It is called *regardless*
     * of whether onCreateView() returned a non-null view.  Internally it is
     * called after the view's state has been saved but before it has been removed from its parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /*****************************************************************
     * ClickHandler
     *****************************************************************/

    /**
     * Click handler
     *
     * @param view View that received the click event
     * @param actionId Action that must be realized
     */
    override fun onClick(view: View, actionId: Any?) {
        when (view.id) {
            R.id.btnEnviar -> {
                // Plain let, not ?.let: email can be null inside and is checked before use.
                binding?.emailInput?.text?.toString().let { email ->
                    requireActivity().also { hostActivity ->
                        // Ocultar teclado
                        DialogHelper.getInstance().hideKeyboard(hostActivity, binding?.emailInput)
                        // Verificar datos
                        if (email != null && binding?.emailInput!!.validateTagged()) {
                            // Inicio proceso recuperar contraseña
                            (activity as RecoveryPasswordActivity).viewModel?.recoverPassword(email)
                        }
                    }
                }
            }
            R.id.btnBack -> (activity as RecoveryPasswordActivity).navigateBackOrFinish()
        }
    }
}
