/*
 * Binds password_recovery_confirmed, whose only content is the included intermediate_step. The
 * constructor takes that child binding from slot 1 and registers it as contained. invalidateAll,
 * hasPendingBindings and setLifecycleOwner all pass down to the child. executeBindings fills the
 * child's variables and then runs the child's bindings in the same pass. dirtyFlags holds 1 for a
 * new click handler and 2 for a full pass.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import app.ticket.databinding.ContentBinding;
import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of password_recovery_confirmed, shown once the recovery code has been mailed (stands in
 * for the class that the data binding compiler generates; this build runs none): slot 0 the root,
 * slot 1 the included intermediate_step, given the click handler and this step's texts under the
 * names ContentBindingImpl reads (buttonText the heading, title and detail the messages, subtitle
 * the button; showProgress shows the content).
 */
public class PasswordRecoveryConfirmedBinding extends ViewDataBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  static {
    // The root, index 0, includes one layout, intermediate_step, which goes into slot 1. 2 is the
    // total number of slots.
    sIncludes = new ViewDataBinding.IncludedLayouts(2);
    sIncludes.setIncludes(0,
        new String[] {"intermediate_step"},
        new int[] {1},
        new int[] {R.layout.intermediate_step});
  }

  @NonNull
  private final ContentBinding intermediateStep;
  @Nullable
  private ClickHandler clickHandler;
  private long dirtyFlags = -1L;

  public PasswordRecoveryConfirmedBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // No views are reached by id, so no id map is passed.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, null));
  }

  private PasswordRecoveryConfirmedBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0);
    intermediateStep = (ContentBinding) bindings[1];
    // Makes this binding the child's containing binding, so the child's rebind requests go through
    // this binding.
    setContainedBinding(intermediateStep);
    ((View) bindings[0]).setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @NonNull
  public static PasswordRecoveryConfirmedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<PasswordRecoveryConfirmedBinding>inflateInternal(inflater, R.layout.password_recovery_confirmed, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Unlike the other password bindings, this one copies the handler into the child. A new handler
   * therefore needs a flagged rebind.
   */
  public void setClickHandler(@Nullable ClickHandler clickHandler) {
    this.clickHandler = clickHandler;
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
    // The child is invalidated as well, so a full pass also rebinds its views.
    intermediateStep.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    // Pending if either this binding or the child still has work to do.
    return intermediateStep.hasPendingBindings();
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
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The child gets the same lifecycle owner as this binding.
    intermediateStep.setLifecycleOwner(lifecycleOwner);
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
    // Mask 3: the listener is handed over on a new handler (flag 1) or on a full pass (flag 2).
    if ((dirtyFlags & 3L) != 0) {
      intermediateStep.setListener(clickHandler);
    }
    // The texts are set only on a full pass, from the root view's resources. A handler change
    // alone (flags 1) leaves them untouched.
    if ((dirtyFlags & 2L) != 0) {
      intermediateStep.setButtonText(getRoot().getResources().getString(R.string.password_recovery_title));
      intermediateStep.setTitle(getRoot().getResources().getString(R.string.register_step_02_message));
      intermediateStep.setDetail(getRoot().getResources().getString(R.string.password_recovery_mailed));
      intermediateStep.setSubtitle(getRoot().getResources().getString(R.string.continuar));
      intermediateStep.setShowProgress(Boolean.TRUE);
      intermediateStep.setShowContent(Boolean.FALSE);
    }
    // Runs the child's pending bindings right after its variables are set, so its views update
    // within this pass.
    executeBindingsOn(intermediateStep);
  }
}
