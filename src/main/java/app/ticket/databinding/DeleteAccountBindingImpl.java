/*
 * Binds a click handler and a message string onto the account-deletion screen, tracking changes as
 * dirty bits: 1 handler, 2 message, 4 full invalidate. Setters set their bit and request a rebind.
 * executeBindings then writes the message, and only on a full invalidate does it attach the
 * confirm button's listener, which looks up the handler at click time.
 */
package app.ticket.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of delete_account_fragment (stands in for the class that the data binding compiler
 * generates; this build runs none): slot 0 the root, slot 1 the text showing the message (the
 * account's e-mail), the confirm button and checkbox found by id. A click on the confirm button
 * reaches the click handler with no data.
 */
public class DeleteAccountBindingImpl extends DeleteAccountBinding implements callback.ClickListenerImpl.Listener {
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Maps the confirm button and checkbox ids to slots 2 and 3, so mapBindings finds those views
    // by id rather than by tag.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.btnConfirmar, 2);
    sViewsWithIds.put(R.id.cbConfirmar, 3);
  }

  @NonNull
  private final ConstraintLayout rootLayout;
  @NonNull
  private final TextView messageView;
  @NonNull
  private final View.OnClickListener mCallback1;

  /**
   * The constructor's invalidateAll overwrites this with 4 before any binding runs.
   */
  private long dirtyFlags = -1L;

  public DeleteAccountBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private DeleteAccountBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (Button) bindings[2], (CheckBox) bindings[3]);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.messageView = (TextView) bindings[1];
    this.messageView.setTag(null);
    setRootTag(root);
    mCallback1 = new callback.ClickListenerImpl(this, 1);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirtyFlags = 4L;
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
    if (3 == variableId) {
      setClickHandler((ClickHandler) variable);
      return true;
    }
    return false;
  }

  @Override
  public void setClickHandler(@Nullable ClickHandler viewModel) {
    this.mViewModel = viewModel;
    synchronized (this) {
      dirtyFlags |= 1L;
    }
    // Tells property observers that id 3, the handler, changed; no view needs an update, since the
    // listener reads mViewModel when clicked.
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  public void setMessage(@Nullable String accountName) {
    this.mAccountName = accountName;
    synchronized (this) {
      dirtyFlags |= 2L;
    }
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    // Example: setMessage alone leaves the flags at 2; 2 & 6 is non-zero, so the text is written,
    // and 2 & 4 is zero, so the listener is left as it was. A handler change (bit 1) matches
    // neither mask.
    if ((dirtyFlags & 6L) != 0) {
      messageView.setText(mAccountName);
    }
    if ((dirtyFlags & 4L) != 0) {
      confirmButton.setOnClickListener(mCallback1);
    }
  }

  @Override
  public final void onClick(int sourceId, View view) {
    // A null handler makes the click do nothing; the handler always receives null data.
    ClickHandler handler = mViewModel;
    if (handler != null) {
      handler.onClick(view, null);
    }
  }
}
