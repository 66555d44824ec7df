/*
 * Binds the fragment_password_recovery layout by hand. The constructor maps the tree into four
 * slots, keeps the two buttons and the e-mail field, and asks for a rebind. The first
 * executeBindings hooks both buttons to onClick, which hands the view and null data to the click
 * handler. The listeners are the only thing bound, so a single boolean, listenersSet, takes the
 * place of dirty flags: invalidateAll clears it and executeBindings sets it once.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;

import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of fragment_password_recovery, the first step of the password recovery (stands in for the
 * class that the data binding compiler generates; this build runs none): slot 0 the root, 1 the send
 * button, 2 the back button, the e-mail field by id. Both buttons report to the click handler.
 */
public class FragmentPasswordRecoveryBinding extends ViewDataBinding implements callback.ClickListenerImpl.Listener {
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    // The e-mail field has an id instead of a binding tag, so this map places it in slot 3.
    sViewsWithIds.put(R.id.txtEmail, 3);
  }

  @NonNull
  public final Button btnEnviar;
  @NonNull
  public final Button btnBack;
  @NonNull
  public final TextInputEditText emailInput;

  @Nullable
  private ClickHandler clickHandler;
  private boolean listenersSet;

  public FragmentPasswordRecoveryBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 4 slots: the root, the two buttons and the e-mail field.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
  }

  private FragmentPasswordRecoveryBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    btnEnviar = (Button) bindings[1];
    btnEnviar.setTag(null);
    btnBack = (Button) bindings[2];
    btnBack.setTag(null);
    emailInput = (TextInputEditText) bindings[3];
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    // Clears listenersSet, so the first pass attaches the listeners.
    invalidateAll();
  }

  @NonNull
  public static FragmentPasswordRecoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<FragmentPasswordRecoveryBinding>inflateInternal(inflater, R.layout.fragment_password_recovery, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Nullable
  public ClickHandler getClickHandler() {
    return clickHandler;
  }

  /**
   * Only read when a click arrives, so no rebind is needed.
   */
  public void setClickHandler(@Nullable ClickHandler clickHandler) {
    this.clickHandler = clickHandler;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Uses the same lock with which executeBindings checks and sets the flag. An invalidate that
      // arrives after a pass has set the flag therefore leads to another pass.
      listenersSet = false;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return !listenersSet;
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
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      // Later passes attach nothing until invalidateAll clears the flag again. hasPendingBindings
      // already reports false in that state.
      if (listenersSet) {
        return;
      }
      listenersSet = true;
    }
    btnEnviar.setOnClickListener(new callback.ClickListenerImpl(this, 1));
    btnBack.setOnClickListener(new callback.ClickListenerImpl(this, 2));
  }

  @Override
  public final void onClick(int sourceId, View view) {
    // A click that arrives with no handler set is ignored.
    ClickHandler handler = clickHandler;
    if (handler != null) {
      handler.onClick(view, null);
    }
  }
}
