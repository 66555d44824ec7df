/*
 * Collects a new password, its confirmation and a verification code, validates them, and asks the
 * hosting RecoveryPasswordActivity's shared view model to apply the change. The view model's
 * message value is shown on screen and later sent as the email argument, so the host must be that
 * activity with its message set. Validators are attached once when the view is created and run
 * again on focus changes and on submit. The outcome comes back through the activity's new-password
 * status observer, not through this fragment.
 */
package es.beldevo.emt.user.password.ui.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dialogs.DialogHelper
import databinding.ChangePasswordBinding
import app.ui.allTrue
import app.ui.bindFocusValidation
import app.ui.bindValidator
import app.ui.validateTagged
import es.beldevo.emt.R
import es.beldevo.emt.user.password.ui.views.RecoveryPasswordActivity
import base.BaseFragment
import base.ClickHandler
import validation.MatchFieldRule
import validation.MinLengthRule
import validation.NotBlankRule
import validation.RegexRule
import validation.Validator

class ChangePasswordFragment: BaseFragment(), ClickHandler<Any> {

    companion object {
        private val TAG: String = ChangePasswordFragment::class.java.simpleName
    }

    private var binding: ChangePasswordBinding ?= null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        binding = ChangePasswordBinding.inflate(inflater, container, false)
        // A task-root activity has nothing to go back to, so a close cross replaces the back
        // button.
        activity?.let {
            if (it.isTaskRoot) {
                binding?.btnBack?.visibility = View.GONE
                binding?.btnCrossClose?.visibility = View.VISIBLE
            }
            else {
                binding?.btnBack?.visibility = View.VISIBLE
                binding?.btnCrossClose?.visibility = View.GONE
            }
        }

        binding?.setClickHandler(this)

        val message = (activity as? RecoveryPasswordActivity)?.viewModel?.message?.value
        binding?.setMessage(message)

        binding?.newPassword?.bindValidator(
            Validator()
                .addRule(NotBlankRule(getString(R.string.mandatory_field)))
                .addRule(RegexRule(getString(R.string.passwordFullPattern), getString(R.string.password_invalid)))
        )
        // The confirmation rule receives the new-password field itself so the two entries can be
        // matched.
        binding?.confirmPassword?.bindValidator(
            Validator()
                .addRule(NotBlankRule(getString(R.string.mandatory_field)))
                .addRule(MatchFieldRule(binding?.newPassword, getString(R.string.different_passwords)))
        )
        // The code must be non-blank and must also pass a minimum-length rule set to six.
        binding?.code?.bindValidator(
            Validator()
                .addRule(NotBlankRule(getString(R.string.mandatory_field)))
                .addRule(MinLengthRule(6, getString(R.string.invalid_code)))
        )
        binding?.newPassword?.bindFocusValidation()
        binding?.confirmPassword?.bindFocusValidation()
        binding?.code?.bindFocusValidation()

        return binding?.root
    }

    /**
     * Clearing the binding releases the destroyed views. onClick unwraps it with !!, so clicks
     * must arrive only while the view exists.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onClick(view: View, item: Any?) {
        when (view.id){
            R.id.btnCrossClose ->{
                // finishAndRemoveTask closes the activity and also removes its task from the
                // recent tasks list.
                activity?.finishAndRemoveTask()
            }
            R.id.btnBack -> activity?.onBackPressed()
            R.id.btnChangePassword ->{
                DialogHelper.getInstance().hideKeyboard(requireActivity(), binding?.newPassword)
                // All three fields are validated before the results are combined, so every invalid
                // field shows its error at once. For example, with a blank code and a valid
                // password pair, only the code is flagged and no request is sent.
                val valNewPassword = binding?.newPassword!!.validateTagged()
                val valConfirmPassword = binding?.confirmPassword!!.validateTagged()
                val valCode = binding?.code!!.validateTagged()

                val isValid = listOf(valNewPassword, valConfirmPassword, valCode).allTrue()
                if (isValid) {
                    // Continue with your change-password flow
                    val email = (activity as? RecoveryPasswordActivity)?.viewModel?.message?.value
                    val password = binding?.newPassword?.text?.toString()
                    val code = binding?.code?.text?.toString()
                    (activity as RecoveryPasswordActivity).viewModel?.newPassword(email!!, password!!, code!!)
                }
            }
        }
    }

}
