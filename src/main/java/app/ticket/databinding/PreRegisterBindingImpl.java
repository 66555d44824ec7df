/*
 * Binds the pre-registration layout and sends clicks from its two buttons to the click handler.
 * The public constructor maps the layout into twelve slots and the private one hands them to the
 * superclass. It then adopts the included logo binding as a child, creates two ClickListenerImpl
 * listeners and calls invalidateAll. The dirtyFlags field is shared by every method: bit 1 marks a
 * logo field change, bit 2 a new click handler and bit 4 a full invalidation. executeBindings
 * reads and clears those flags under the lock, attaches the listeners only when bit 4 is set, and
 * then runs the logo's bindings.
 */
package app.ticket.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of register_step_01_fragment (stands in for the class that the data binding compiler
 * generates; this build runs none). Slots: 0 root, 1 back button, 2 register button, 3 the frame
 * holding the logo include (4); the rest by id. Both buttons report to the click handler with no data.
 */
public class PreRegisterBindingImpl extends PreRegisterBinding implements callback.ClickListenerImpl.Listener {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // The twelve slots are split this way: slots 0 to 4 hold the root, the two buttons, the
        // frame and the include, and slots 5 to 11 hold the views that have ids but no
        // expressions. The include listed for slot 3 is placed at slot 4.
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        sIncludes.setIncludes(3,
                new String[]{"include_emt_logo"},
                new int[]{4},
                new int[]{R.layout.include_emt_logo});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.pseudoToolbar, 5);
        sViewsWithIds.put(R.id.textInputLayoutUser, 6);
        sViewsWithIds.put(R.id.txtUser, 7);
        sViewsWithIds.put(R.id.textInputLayoutPassword, 8);
        sViewsWithIds.put(R.id.txtPass, 9);
        sViewsWithIds.put(R.id.textInputLayoutRepetirPassword, 10);
        sViewsWithIds.put(R.id.txtRepeatPass, 11);
    }

    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    private final FrameLayout logoFrame;
    @NonNull
    private final View.OnClickListener backListener;
    @NonNull
    private final View.OnClickListener nextListener;

    /**
     * The value -1 sets every bit, so the binding counts as pending until the constructor's
     * invalidateAll overwrites it with 4.
     */
    private long dirtyFlags = -1L;

    public PreRegisterBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private PreRegisterBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 means there is one observable field, id 0, which onFieldChange
        // handles. Note that the slots are passed out of order: the input layouts are 6, 8 and 10,
        // ahead of the edit texts at 7, 9 and 11.
        super(bindingComponent, root, 1,
                (ImageButton) bindings[1],
                (Button) bindings[2],
                (LogoBinding) bindings[4],
                (FrameLayout) bindings[5],
                (TextInputLayout) bindings[6],
                (TextInputLayout) bindings[8],
                (TextInputLayout) bindings[10],
                (TextInputEditText) bindings[7],
                (TextInputEditText) bindings[9],
                (TextInputEditText) bindings[11]);
        toggleButton.setTag(null);
        nextButton.setTag(null);
        // This makes the logo binding a child of this one, so the logo's rebinds and lifecycle
        // follow this binding.
        setContainedBinding(logoLayout);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        logoFrame = (FrameLayout) bindings[3];
        logoFrame.setTag(null);
        setRootTag(root);
        backListener = new callback.ClickListenerImpl(this, 1);
        nextListener = new callback.ClickListenerImpl(this, 2);
        // This call must stay last. invalidateAll calls into logoLayout, and the rebind it
        // requests attaches backListener and nextListener, so all three must already be assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This is a plain assignment, not an OR. It clears bits 1 and 2 and leaves only 4, the
            // bit that attaches the listeners.
            dirtyFlags = 4L;
        }
        logoLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included logo binding also counts as pending here.
        return logoLayout.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only variable id 3 is accepted. Any other id returns false, which tells the caller the
        // variable does not belong to this layout.
        if (3 == variableId) {
            setClickHandler((ClickHandler) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setClickHandler(@Nullable ClickHandler handler) {
        this.clickHandler = handler;
        synchronized (this) {
            // Bit 2 only records the change. executeBindings never tests it, because onClick reads
            // the handler at the moment of the click.
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        logoLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Both ids must be 0 to mark bit 1. Any other combination changes nothing and returns
        // false.
        if (localFieldId == 0 && fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // The listeners depend on no variable, so they are attached only on a full invalidation.
        if ((dirtyFlags & 4L) != 0) {
            // backListener, index 1, is attached to toggleButton, and nextListener, index 2, to
            // nextButton.
            toggleButton.setOnClickListener(backListener);
            nextButton.setOnClickListener(nextListener);
        }
        executeBindingsOn(logoLayout);
    }

    @Override
    public final void onClick(int sourceId, View view) {
        // sourceId is not read, so both buttons act alike and differ only by the view passed on.
        // The handler is copied into a local so the null check and the call use the same value.
        ClickHandler handler = clickHandler;
        if (handler != null) {
            handler.onClick(view, null);
        }
    }
}
