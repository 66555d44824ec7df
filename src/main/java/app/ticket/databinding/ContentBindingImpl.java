/*
 * Binds a click handler, four texts and two visibility flags onto the confirmation step's views,
 * and passes both button clicks to the handler. Each setter stores its value, sets dirty bit 1 and
 * requests a rebind; executeBindings then copies every stored value to the views in one pass and
 * runs the logo include's bindings. Bit 2 marks a full invalidate.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of intermediate_step, the confirmation step of the user screens (stands in for the class
 * that the data binding compiler generates; this build runs none). Slots: 0 root, 1 close button,
 * 2 next button, 3 the frame holding the logo include (4), 5 content, 6 progress bar, 7 heading,
 * 8 and 9 the two messages.
 * The including bindings (RegisterStep02FragmentBindingImpl, StepTwoBinding) give their texts under
 * these names: buttonText is the heading, title the first message, detail the second, subtitle the
 * button's label; showProgress shows the content, showContent the progress bar.
 */
public class ContentBindingImpl extends ContentBinding implements callback.ClickListenerImpl.Listener {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  static {
    // Ten slots match the views listed above; slot 3, the frame, declares the include_emt_logo
    // layout, whose binding lands in slot 4 and becomes logoBinding.
    sIncludes = new ViewDataBinding.IncludedLayouts(10);
    sIncludes.setIncludes(3,
        new String[] {"include_emt_logo"},
        new int[] {4},
        new int[] {R.layout.include_emt_logo});
  }

  @NonNull
  private final ConstraintLayout rootLayout;
  @NonNull
  private final View.OnClickListener closeListener;
  @NonNull
  private final View.OnClickListener actionListener;

  /**
   * The constructor's invalidateAll replaces this with 2 before any binding runs.
   */
  private long dirtyFlags = -1L;

  public ContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, null));
  }

  private ContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1,
        (ImageButton) bindings[1],
        (Button) bindings[2],
        (LogoBinding) bindings[4],
        (LinearLayout) bindings[5],
        (ProgressBar) bindings[6],
        (FrameLayout) bindings[3],
        (TextView) bindings[7],
        (TextView) bindings[8],
        (TextView) bindings[9]);
    closeButton.setTag(null);
    actionButton.setTag(null);
    setContainedBinding(logoBinding);
    contentLayout.setTag(null);
    progressBar.setTag(null);
    containerLayout.setTag(null);
    titleView.setTag(null);
    subtitleView.setTag(null);
    detailView.setTag(null);
    rootLayout = (ConstraintLayout) bindings[0];
    rootLayout.setTag(null);
    setRootTag(root);
    // Each listener carries its own id (1 close, 2 next), but onClick ignores that id.
    closeListener = new callback.ClickListenerImpl(this, 1);
    actionListener = new callback.ClickListenerImpl(this, 2);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      dirtyFlags = 2L;
    }
    logoBinding.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return logoBinding.hasPendingBindings();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Only variable id 3, the click handler, is accepted; texts and flags go through their setters
    // alone, and any other id returns false.
    if (3 == variableId) {
      setListener((ClickHandler) variable);
      return true;
    }
    return false;
  }

  private void changed() {
    synchronized (this) {
      // Bit 1 alone rewrites texts and visibility but leaves the click listeners as they are.
      dirtyFlags |= 1L;
    }
    super.requestRebind();
  }

  @Override
  public void setListener(@Nullable ClickHandler listener) {
    this.listener = listener;
    changed();
  }

  @Override
  public void setShowProgress(@Nullable Boolean showProgress) {
    this.showProgress = showProgress;
    changed();
  }

  @Override
  public void setShowContent(@Nullable Boolean showContent) {
    this.showContent = showContent;
    changed();
  }

  @Override
  public void setTitle(@Nullable String title) {
    this.titleText = title;
    changed();
  }

  @Override
  public void setSubtitle(@Nullable String subtitle) {
    this.subtitleText = subtitle;
    changed();
  }

  @Override
  public void setDetail(@Nullable String detail) {
    this.detailText = detail;
    changed();
  }

  @Override
  public void setButtonText(@Nullable String buttonText) {
    this.buttonText = buttonText;
    changed();
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    logoBinding.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      // The flags are read and cleared under the lock, so a setter called while the views are
      // being written sets a fresh bit and asks for another pass.
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    // Listeners are attached only after a full invalidate; a new handler needs no new listener
    // because onClick reads the listener field at click time.
    if ((dirtyFlags & 2L) != 0) {
      closeButton.setOnClickListener(closeListener);
      actionButton.setOnClickListener(actionListener);
    }
    // Example: after setTitle the flags are 1, so 1 & 3 is non-zero and all texts and visibilities
    // are rewritten, while 1 & 2 is zero and the listeners stay.
    if ((dirtyFlags & 3L) != 0) {
      titleView.setText(buttonText);
      subtitleView.setText(titleText);
      detailView.setText(detailText);
      actionButton.setText(subtitleText);
      // A null flag counts as false, so the view stays gone until the flag is set to true.
      contentLayout.setVisibility(Boolean.TRUE.equals(showProgress) ? View.VISIBLE : View.GONE);
      progressBar.setVisibility(Boolean.TRUE.equals(showContent) ? View.VISIBLE : View.GONE);
    }
    executeBindingsOn(logoBinding);
  }

  @Override
  public final void onClick(int sourceId, View view) {
    // With no handler the click does nothing. The handler gets the clicked view and null data, so
    // it tells close from next by the view.
    ClickHandler handler = listener;
    if (handler != null) {
      handler.onClick(view, null);
    }
  }
}
