/*
 * Abstract binding for the delete-account screen that exposes a confirm button and a checkbox,
 * plus two bindable values: a click handler and a string. Subclasses implement the setters. The
 * getters here return the stored fields, and inflate uses the delete_account_fragment layout.
 */
package app.ticket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import es.beldevo.emt.R;

import base.ClickHandler;

public abstract class DeleteAccountBinding extends ViewDataBinding {
  @NonNull
  public final Button confirmButton;

  @NonNull
  public final CheckBox confirmCheckBox;

  @Bindable
  protected ClickHandler mViewModel;

  /**
   * getMessage reads this field and setMessage writes it, so the message accessors and
   * mAccountName refer to the same value.
   */
  @Bindable
  protected String mAccountName;

  protected DeleteAccountBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button confirmButton, CheckBox confirmCheckBox) {
    super(_bindingComponent, _root, _localFieldCount);
    this.confirmButton = confirmButton;
    this.confirmCheckBox = confirmCheckBox;
  }

  public abstract void setClickHandler(@Nullable ClickHandler viewModel);

  /**
   * Returns whatever setClickHandler last stored in mViewModel, or null if it was never set.
   */
  @Nullable
  public ClickHandler getClickHandler() {
    return mViewModel;
  }

  public abstract void setMessage(@Nullable String accountName);

  @Nullable
  public String getMessage() {
    return mAccountName;
  }

  @NonNull
  public static DeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component, then delegates to the four-argument inflate.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DeleteAccountBinding>inflateInternal(inflater, R.layout.delete_account_fragment, root, attachToRoot, component);
  }
}
