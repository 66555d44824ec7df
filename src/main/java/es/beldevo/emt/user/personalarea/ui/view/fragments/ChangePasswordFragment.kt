/*
 * Runs a password-change form with three text fields. Each field gets a validator chain when the
 * view is created. The new password must differ from the current one, and the confirmation must
 * match the new one, so some rules read sibling fields of the same binding. On the change button,
 * all three fields are validated and, only if every one passes, the current and new passwords go
 * to the hosting PersonalAreaActivity. The binding exists from onCreateView until onDestroyView,
 * so click handling reads it only through safe calls.
 */
package es.beldevo.emt.user.personalarea.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dialogs.DialogHelper
import app.ticket.databinding.ChangePasswordFragmentBinding
import app.ui.allTrue
import app.ui.bindFocusValidation
import app.ui.bindValidator
import app.ui.hasNoNulls
import app.ui.validateTagged
import validation.MatchFieldRule
import validation.NotBlankRule
import validation.NotMatchFieldRule
import validation.RegexRule
import validation.Validator
import es.beldevo.emt.R
import es.beldevo.emt.user.personalarea.ui.view.PersonalAreaActivity
import base.BaseFragment
import base.ClickHandler

class ChangePasswordFragment : BaseFragment(), ClickHandler<Any> {

    /* ********************************************
    *             BINDING ATTRIBUTES
    ******************************************** */

    private var binding: ChangePasswordFragmentBinding? = null

    /* ********************************************
    *               LIFECYCLE METHODS
    ******************************************** */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? {
        binding = ChangePasswordFragmentBinding.inflate(inflater, container, false)
        // The fragment, which implements ClickHandler, is passed to the layout as its view model
        // variable.
        binding?.setViewModel(this)
        (activity as PersonalAreaActivity).setToolbarTitle(getString(R.string.sub_title_toolbar_change_password))
        // The current password has only one rule: it must not be blank.
        binding?.currentPassword?.bindValidator(Validator()
          .addRule(NotBlankRule(getString(R.string.mandatory_field)))
        )
        // Rules are added in this order: not blank, then the pattern from resources, then
        // different from the current password field. The last rule takes the currentPassword view,
        // which already exists because the binding was inflated above.
        binding?.newPassword?.bindValidator(Validator()
          .addRule(NotBlankRule(getString(R.string.mandatory_field)))
                .addRule(RegexRule(getString(R.string.passwordFullPattern),
                    getString(R.string.password_invalid)))
          .addRule(NotMatchFieldRule(binding?.currentPassword, getString(R.string.new_password_must_be_different)))
        )
        // The confirmation must be non-blank and must match the text of the newPassword field, not
        // a stored value.
        binding?.confirmPassword?.bindValidator(Validator()
          .addRule(NotBlankRule(getString(R.string.mandatory_field)))
          .addRule(MatchFieldRule(binding?.newPassword, getString(R.string.different_passwords)))
        )
        // All three fields also get validation tied to focus changes, not only on submit.
        binding?.currentPassword?.bindFocusValidation()
        binding?.newPassword?.bindFocusValidation()
        binding?.confirmPassword?.bindFocusValidation()

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views, and later clicks see null fields through the
        // safe calls.
        binding = null
    }

    /* ********************************************
   *                 ClickHandler
   ******************************************** */

    override fun onClick(view: View, item: Any?) {
        when (view.id) {
            R.id.btnChangePassword -> {
                val currentPassword = binding?.currentPassword?.text?.toString()
                val newPassword = binding?.newPassword?.text?.toString()
                val confirmPassword = binding?.confirmPassword?.text?.toString()

                // The keyboard is hidden before validation, whether or not the form later passes.
                DialogHelper.getInstance().hideKeyboard(requireActivity(), binding?.currentPassword)

                // A text is null when the binding or its view is gone, for example after
                // onDestroyView; the click then does nothing.
                if (listOf(currentPassword, newPassword, confirmPassword).hasNoNulls()) {
                    // Each field is validated into its own value before the combined check, so all
                    // three are validated, not just those up to the first failure.
                    val isValidCurrentPassword = binding?.currentPassword!!.validateTagged()
                    val isValidNewPassword = binding?.newPassword!!.validateTagged()
                    val isValidConfirmPassword = binding?.confirmPassword!!.validateTagged()

                    // The soft cast means a different host activity skips the request. Only the
                    // current and new passwords are passed; the confirmation is used only for
                    // validation.
                    if (listOf(isValidCurrentPassword, isValidNewPassword, isValidConfirmPassword).allTrue()) {
                        (activity as? PersonalAreaActivity)?.changePassword(
                          currentPassword!!, newPassword!!
                        )
                    }
                }
            }
        }
    }

    /* ********************************************
    *                   COMPANION
    ******************************************** */

    companion object {
        private val TAG = ChangePasswordFragment::class.java.simpleName
    }
}
