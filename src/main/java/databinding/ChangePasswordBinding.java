/*
 * Binds the change_password layout by hand. The constructor maps the inflated tree into slots,
 * keeps the views in public fields and asks for a first rebind. executeBindings then attaches one
 * listener per button and writes the message text. Every button click reaches onClick, which
 * passes the clicked view and null data to the click handler, so the handler tells the buttons
 * apart by the view. dirtyFlags records what is still to bind: 1 for a changed message and 2 for a
 * full pass. The setters and invalidateAll set these flags under the object's lock, and
 * executeBindings clears them.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;

import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of change_password, the password recovery's step of the code and the new password (stands
 * in for the class that the data binding compiler generates; this build runs none): slot 0 the root,
 * 1 back, 2 close, 3 change-password button, 4 the message (the e-mail the code went to); the fields
 * by id. The three buttons report to the click handler.
 */
public class ChangePasswordBinding extends ViewDataBinding implements callback.ClickListenerImpl.Listener {
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // The three text fields are found by their ids rather than by binding tags. They take slots 5
    // to 7, after the tagged views in slots 0 to 4.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.txtCode, 5);
    sViewsWithIds.put(R.id.txtNewPass, 6);
    sViewsWithIds.put(R.id.txtRepeatPass, 7);
  }

  @NonNull
  public final Button btnBack;
  @NonNull
  public final Button btnCrossClose;
  @NonNull
  public final Button btnChangePassword;
  @NonNull
  public final TextView messageView;
  @NonNull
  public final TextInputEditText code;
  @NonNull
  public final TextInputEditText newPassword;
  @NonNull
  public final TextInputEditText confirmPassword;

  @Nullable
  private ClickHandler clickHandler;
  @Nullable
  private String message;
  /**
   * Starts with every bit set, until the constructor's invalidateAll narrows it to 2.
   */
  private long dirtyFlags = -1L;

  public ChangePasswordBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 8 is the number of slots: the root, the four tagged views and the three fields found by id.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
  }

  private ChangePasswordBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    btnBack = (Button) bindings[1];
    // mapBindings has already used the binding tags to place each view in its slot, so they are
    // cleared.
    btnBack.setTag(null);
    btnCrossClose = (Button) bindings[2];
    btnCrossClose.setTag(null);
    btnChangePassword = (Button) bindings[3];
    btnChangePassword.setTag(null);
    messageView = (TextView) bindings[4];
    messageView.setTag(null);
    code = (TextInputEditText) bindings[5];
    newPassword = (TextInputEditText) bindings[6];
    confirmPassword = (TextInputEditText) bindings[7];
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    // Sets dirtyFlags to 2, so the first pass attaches the listeners and writes the message, which
    // is still null.
    invalidateAll();
  }

  @NonNull
  public static ChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<ChangePasswordBinding>inflateInternal(inflater, R.layout.change_password, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The handler is read only at click time in onClick, so setting it needs no dirty flag and no
   * rebind.
   */
  public void setClickHandler(@Nullable ClickHandler clickHandler) {
    this.clickHandler = clickHandler;
  }

  public void setMessage(@Nullable String message) {
    this.message = message;
    // Shares its lock with executeBindings, which copies and zeroes the flags. A message set
    // during a pass therefore keeps its flag and gets a pass of its own.
    synchronized (this) {
      dirtyFlags |= 1L;
    }
    requestRebind();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirtyFlags = 2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return dirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Only variable id 3 is taken, as the click handler. Any other id returns false, which means
    // the variable is not in this layout.
    if (3 == variableId) {
      setClickHandler((ClickHandler) variable);
      return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are bound, so no field change ever calls for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    if ((dirtyFlags & 2L) != 0) {
      btnBack.setOnClickListener(new callback.ClickListenerImpl(this, 1));
      btnCrossClose.setOnClickListener(new callback.ClickListenerImpl(this, 2));
      btnChangePassword.setOnClickListener(new callback.ClickListenerImpl(this, 3));
    }
    // Mask 3 matches either flag. For example, after setMessage the flags are 1: the listeners are
    // left alone and only the text is set.
    if ((dirtyFlags & 3L) != 0) {
      messageView.setText(message);
    }
  }

  @Override
  public final void onClick(int sourceId, View view) {
    // The handler is read once into a local. With no handler, the click does nothing.
    ClickHandler handler = clickHandler;
    if (handler != null) {
      handler.onClick(view, null);
    }
  }
}
