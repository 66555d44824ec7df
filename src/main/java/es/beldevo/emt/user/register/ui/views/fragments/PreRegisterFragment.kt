/*
 * Holds the first registration step, where the user enters an email, a password and its
 * confirmation. In onCreateView each field gets a Validator with its rules and is also validated
 * when focus changes. On the register click the keyboard is hidden and all three fields are
 * validated again. Only when every field passes does the fragment send the email and password to
 * preRegister on the view model of the hosting RegisterActivity. The binding is shared state that
 * exists only from onCreateView until onDestroyView.
 */
package es.beldevo.emt.user.register.ui.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import base.ClickHandler
import app.ticket.databinding.PreRegisterBinding
import app.dialogs.DialogHelper
import es.beldevo.emt.R
import es.beldevo.emt.user.register.ui.views.RegisterActivity
import app.ui.allTrue
import app.ui.bindFocusValidation
import app.ui.bindValidator
import app.ui.hasNoNulls
import app.ui.validateTagged
import validation.EmailRule
import validation.MatchFieldRule
import validation.NotBlankRule
import validation.RegexRule
import validation.Validator

class PreRegisterFragment : BaseFragment(), ClickHandler<Any> {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null outside the view's lifetime;
     * every access therefore goes through ?.
     */
    private var binding: PreRegisterBinding? = null

    companion object {
        private val TAG = PreRegisterFragment::class.java.simpleName
    }

    //region Click actions

    override fun onClick(view: View, data: Any?) {

        when (view.id) {
            R.id.btnBack -> {
                (activity as? RegisterActivity)?.navigateBack()
            }

            R.id.btnRegistrar -> {
                val email = binding?.etEmail?.text?.toString()
                val pass = binding?.etPassword?.text?.toString()

                // Hide keyboard for validations
                DialogHelper.getInstance().hideKeyboard(requireActivity(), binding?.etPassword)
                // If the binding is gone, both texts are null and the click does nothing.
                if (listOf(email, pass).hasNoNulls()) {
                    // Do the validations
                    val valid = listOf(binding?.etEmail!!.validateTagged(), binding?.etPassword!!.validateTagged(), binding?.etConfirmPassword!!.validateTagged())
                    if (valid.allTrue()) {
                        (activity as? RegisterActivity)?.getViewModel()?.preRegister(email!!, pass!!)
                    }
                }
            }
        }
    }

    //endregion

    //region Class behaviour

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        binding = PreRegisterBinding.inflate(inflater, container, false)

        binding?.setClickHandler(this)
        binding?.etEmail?.apply {
            // Rules are added in order, so the blank check comes before the email format check.
            bindValidator(
                Validator()
                    .addRule(NotBlankRule(getString(R.string.mandatory_field)))
                    .addRule(EmailRule(getString(R.string.invalid_mail)))
            )
        }

        binding?.etPassword?.apply {
            bindValidator(
                Validator()
                    .addRule(NotBlankRule(getString(R.string.mandatory_field)))
                    .addRule(RegexRule(getString(R.string.passwordFullPattern), getString(R.string.password_invalid)))
            )
        }

        binding?.etConfirmPassword?.apply {
            bindValidator(
                Validator()
                    .addRule(NotBlankRule(getString(R.string.mandatory_field)))
                    .addRule(MatchFieldRule(binding?.etPassword, getString(R.string.different_passwords)))
            )
        }

        // Add focus listeners for validations
        binding?.etEmail?.apply {
            // Focus changes also run validation, so errors can appear before the register button
            // is pressed.
            bindFocusValidation()
        }
        binding?.etPassword?.apply {
            bindFocusValidation()
        }
        binding?.etConfirmPassword?.apply {
            bindFocusValidation()
        }

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps this fragment from holding on to views after they are
        // destroyed.
        binding = null
    }

    //endregion
}
