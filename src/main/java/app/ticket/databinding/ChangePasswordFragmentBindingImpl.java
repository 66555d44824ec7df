/*
 * Concrete change-password binding that maps the inflated tree, wires the submit button to a click
 * callback, and forwards lifecycle, invalidation and pending checks to the included logo binding.
 * A bitmask tracks changes: 1 for a logo field change, 2 for a new view model and 4 for a full
 * invalidation. executeBindings takes and clears the mask under the lock, attaches the listener
 * only on full invalidation, then runs the logo's own bindings.
 */
package app.ticket.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.beldevo.emt.R;

import base.ClickHandler;

public class ChangePasswordFragmentBindingImpl extends ChangePasswordFragmentBinding implements callback.ClickListenerImpl.Listener {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Ten slots: 0 is the scroll view, 1 the root layout, 2 the submit button, 3 the logo binding,
    // and 4 to 9 the input layouts and fields; the logo include sits under slot 1 and its binding
    // goes to slot 3.
    sIncludes = new ViewDataBinding.IncludedLayouts(10);
    sIncludes.setIncludes(1, 
    new String[] {"include_emt_logo"},
    new int[] {3},
    new int[] {R.layout.include_emt_logo});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.textInputLayoutActualPassword, 4);
    sViewsWithIds.put(R.id.txtActualPass, 5);
    sViewsWithIds.put(R.id.textInputLayoutNewPassword, 6);
    sViewsWithIds.put(R.id.txtNewPass, 7);
    sViewsWithIds.put(R.id.textInputLayoutRepetirPassword, 8);
    sViewsWithIds.put(R.id.txtRepeatPass, 9);
  }

  // views
  @NonNull
  private final ScrollView scrollView;
  @NonNull
  private final ConstraintLayout rootLayout;

  // listeners
  @Nullable
  private final android.view.View.OnClickListener mCallback1;

  private long dirtyFlags = -1L;
  public ChangePasswordFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }
  private ChangePasswordFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // A local field count of 1 reserves field id 0 for observing the included logo binding, which
    // onFieldChange handles.
    super(bindingComponent, root, 1
        , (Button) bindings[2]
        , (LogoBinding) bindings[3]
        , (TextInputLayout) bindings[4]
        , (TextInputLayout) bindings[6]
        , (TextInputLayout) bindings[8]
        , (TextInputEditText) bindings[5]
        , (TextInputEditText) bindings[7]
        , (TextInputEditText) bindings[9]
        );
    this.submitButton.setTag(null);
    setContainedBinding(this.includedLogo);
    this.scrollView = (ScrollView) bindings[0];
    this.scrollView.setTag(null);
    this.rootLayout = (ConstraintLayout) bindings[1];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // listeners
    mCallback1 = new callback.ClickListenerImpl(this, 1);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Setting only bit 4 drops the other bits, since a full pass covers them.
        dirtyFlags = 4L;
    }
    includedLogo.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    if (includedLogo.hasPendingBindings()) {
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
      // The listener reads mViewModel at the moment of a click, so this bit triggers no view
      // update in executeBindings.
      dirtyFlags |= 2L;
    }
    notifyPropertyChanged(3);
    super.requestRebind();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    includedLogo.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeIncludedLogo((LogoBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeIncludedLogo(LogoBinding IncludedLogo, int fieldId) {
    // Only field id 0 of the logo marks this binding dirty, with bit 1; any other field id is
    // ignored and returns false.
    if (fieldId == 0) {
      synchronized(this) {
          dirtyFlags |= 1L;
          return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    // Bit 4 is set only by invalidateAll, so the listener is attached on the first pass and after
    // later full invalidations; a mask of just 2 skips this step.
    if ((dirtyFlags & 4L) != 0) {
        submitButton.setOnClickListener(mCallback1);
    }
    ViewDataBinding.executeBindingsOn(includedLogo);
  }
  // callback impls
  @Override
  public final void onClick(int sourceId , android.view.View callbackArg_0) {
    // localize variables for thread safety
    ClickHandler viewModel = mViewModel;

    // With no view model set, the click does nothing; the second argument passed on is always
    // null.
    if (viewModel != null) {
      viewModel.onClick(callbackArg_0, null);
    }
  }
}
