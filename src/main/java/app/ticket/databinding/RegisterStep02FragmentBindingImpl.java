/*
 * Concrete binding for the second registration step that fills an included content binding with
 * fixed texts and flags and hands it the current click handler. Bit 1 of dirtyFlags marks a new
 * view model and bit 2 a full invalidation. executeBindings copies and clears the bits under the
 * lock, pushes only what they call for, then runs the included binding's own pass.
 */
package app.ticket.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import es.beldevo.emt.R;

import base.ClickHandler;

public class RegisterStep02FragmentBindingImpl extends RegisterStep02FragmentBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Two slots: slot 0 is the root layout, and the intermediate_step include placed in it yields
    // its binding in slot 1.
    sIncludes = new ViewDataBinding.IncludedLayouts(2);
    sIncludes.setIncludes(0, 
    new String[] {"intermediate_step"},
    new int[] {1},
    new int[] {R.layout.intermediate_step});
    sViewsWithIds = null;
  }

  // views
  @NonNull
  private final ConstraintLayout rootLayout;
  @Nullable
  private final ContentBinding intermediateStep;

  private long dirtyFlags = -1L;
  public RegisterStep02FragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private RegisterStep02FragmentBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // A field count of 0 means nothing is observed, which is why onFieldChange always returns
    // false.
    super(bindingComponent, root, 0
        );
    this.intermediateStep = (ContentBinding) bindings[1];
    setContainedBinding(this.intermediateStep);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        dirtyFlags = 2L;
    }
    // Also invalidates the included binding, so both refresh fully on the next pass.
    intermediateStep.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    if (intermediateStep.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (3 == variableId) {
      setViewModel((ClickHandler) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable ClickHandler ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      dirtyFlags |= 1L;
    }
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    intermediateStep.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    ClickHandler viewModel = mViewModel;
    // Mask 3 covers both bits, so the listener is refreshed after either a new view model or a
    // full invalidation; for example, flags 1 give 1 & 3 = 1 and the handler is passed on.
    if ((dirtyFlags & 3L) != 0) {
        intermediateStep.setListener(viewModel);
    }
    // The fixed strings and flags go out only on full invalidation: after setViewModel alone,
    // flags 1 & 2 = 0 and this block is skipped.
    if ((dirtyFlags & 2L) != 0) {
        intermediateStep.setTitle(getRoot().getResources().getString(R.string.register_step_02_message));
        intermediateStep.setSubtitle(getRoot().getResources().getString(R.string.btn_cerrar));
        intermediateStep.setShowProgress(true);
        intermediateStep.setShowContent(false);
        intermediateStep.setButtonText(getRoot().getResources().getString(R.string.register_step_02_title));
        intermediateStep.setDetail(getRoot().getResources().getString(R.string.register_step_02_info));
    }
    // Runs the child's pending bindings now, so the values just set reach its views in the same
    // pass.
    ViewDataBinding.executeBindingsOn(intermediateStep);
  }
}
