/*
 * Abstract binding for the change-password screen that exposes the submit button, an included logo
 * binding, three text-input layouts with their edit fields, and a bindable click handler that a
 * subclass applies. The inflate methods build it from the change_password_fragment layout, and the
 * shorter one passes the default binding component.
 */
package app.ticket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.beldevo.emt.R;

import base.ClickHandler;

public abstract class ChangePasswordFragmentBinding extends ViewDataBinding {
  @NonNull
  public final Button submitButton;

  @NonNull
  public final LogoBinding includedLogo;

  @NonNull
  public final TextInputLayout actualPasswordLayout;

  @NonNull
  public final TextInputLayout newPasswordLayout;

  @NonNull
  public final TextInputLayout repeatPasswordLayout;

  @NonNull
  public final TextInputEditText currentPassword;

  @NonNull
  public final TextInputEditText newPassword;

  @NonNull
  public final TextInputEditText confirmPassword;

  /**
   * Held for subclasses; setViewModel is the only writer declared here, and no getter exists.
   */
  @Bindable
  protected ClickHandler mViewModel;

  /**
   * The parameters actualPasswordInput, newPasswordInput and repeatPasswordInput are stored as
   * currentPassword, newPassword and confirmPassword, so callers must pass the edit fields in
   * current, new, repeat order; all three share a type, so a swap would still compile.
   */
  protected ChangePasswordFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button submitButton, LogoBinding includedLogo,
      TextInputLayout actualPasswordLayout, TextInputLayout newPasswordLayout,
      TextInputLayout repeatPasswordLayout, TextInputEditText actualPasswordInput,
      TextInputEditText newPasswordInput, TextInputEditText repeatPasswordInput) {
    super(_bindingComponent, _root, _localFieldCount);
    this.submitButton = submitButton;
    this.includedLogo = includedLogo;
    this.actualPasswordLayout = actualPasswordLayout;
    this.newPasswordLayout = newPasswordLayout;
    this.repeatPasswordLayout = repeatPasswordLayout;
    this.currentPassword = actualPasswordInput;
    this.newPassword = newPasswordInput;
    this.confirmPassword = repeatPasswordInput;
  }

  public abstract void setViewModel(@Nullable ClickHandler viewModel);

  @NonNull
  public static ChangePasswordFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ChangePasswordFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflation goes through the library, which creates the binding registered for this layout id;
    // the result is typed as this class.
    return ViewDataBinding.<ChangePasswordFragmentBinding>inflateInternal(inflater, R.layout.change_password_fragment, root, attachToRoot, component);
  }
}
