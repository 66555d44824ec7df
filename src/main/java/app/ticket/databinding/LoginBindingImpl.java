/*
 * Concrete login binding. The constructor maps the layout into a twelve-slot array, passes the
 * views to LoginBinding, and creates four ClickListenerImpl objects with distinct indexes that
 * come back through onClick. State changes set bits in dirtyFlags under the object lock and call
 * requestRebind. executeBindings later takes and clears those bits, attaches the listeners on a
 * full rebind, and runs the nested logo binding, which also receives the lifecycle owner and
 * invalidation.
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

import es.beldevo.emt.R;

import base.ClickHandler;

import callback.ClickListenerImpl;

public class LoginBindingImpl extends LoginBinding implements ClickListenerImpl.Listener {

    // identifies the nested layout
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;

    static {
        // Twelve matches the array size given to mapBindings; the view at index 2 (the footer)
        // holds the logo include, whose binding is stored at index 6.
        includes = new ViewDataBinding.IncludedLayouts(12);
        includes.setIncludes(2,
                new String[]{"include_emt_logo"},
                new int[]{6},
                new int[]{R.layout.include_emt_logo});
    }

    // indexes of the views with ids
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Views found by id get fixed slots 7 to 11; the constructor casts those slots, so these
        // numbers must stay in step with its argument order.
        sViewsWithIds.put(R.id.pseudoToolbar, 7);
        sViewsWithIds.put(R.id.textInputLayoutUser, 8);
        sViewsWithIds.put(R.id.txtUser, 9);
        sViewsWithIds.put(R.id.textInputLayoutPassword, 10);
        sViewsWithIds.put(R.id.txtPass, 11);
    }

    // root view
    @NonNull
    private final ConstraintLayout rootLayout;

    // nested layouts
    @NonNull
    private final ConstraintLayout footerLayout;

    // click listeners
    @Nullable
    private final View.OnClickListener clickListener3;

    @Nullable
    private final View.OnClickListener clickListener4;

    @Nullable
    private final View.OnClickListener clickListener1;

    @Nullable
    private final View.OnClickListener clickListener2;

    /**
     * Starts with every bit set so the binding counts as pending before invalidateAll resets it;
     * 0x1 marks a logo change, 0x2 the click handler and 0x4 a full rebind.
     */
    private long dirtyFlags = -1L;

    public LoginBindingImpl(@Nullable DataBindingComponent root, @NonNull View view) {
        this(root, view, mapBindings(root, view, 12, includes, sViewsWithIds));
    }

    private LoginBindingImpl(DataBindingComponent root, View view, Object[] objects) {
        // The 1 reserves one observed-field slot, local id 0, which onFieldChange routes to
        // onLogoChanged; the array indexes must match both static tables.
        super(root, view, 1,
                (Button) objects[3],
                (ImageButton) objects[1],
                (Button) objects[4],
                (Button) objects[5],
                (LogoBinding) objects[6],
                (FrameLayout) objects[7],
                (TextInputLayout) objects[8],
                (TextInputLayout) objects[10],
                (TextInputEditText) objects[9],
                (TextInputEditText) objects[11]);

        backButton.setTag(null);
        togglePasswordButton.setTag(null);
        forgotButton.setTag(null);
        registerButton.setTag(null);

        // Links the nested logo binding to this one so its rebind requests and pending work go
        // through this binding.
        setContainedBinding(logoLayout);

        rootLayout = (ConstraintLayout) objects[0];
        rootLayout.setTag(null);

        footerLayout = (ConstraintLayout) objects[2];
        footerLayout.setTag(null);

        setRootTag(view);

        // The number given here is the index onClick receives; executeBindings gives 2 to the back
        // button, 1 to the password toggle, 3 to forgot and 4 to register.
        clickListener3 = new ClickListenerImpl(this, 3);
        clickListener4 = new ClickListenerImpl(this, 4);
        clickListener1 = new ClickListenerImpl(this, 1);
        clickListener2 = new ClickListenerImpl(this, 2);

        invalidateAll();
    }

    private boolean onLogoChanged(LogoBinding logo, int fieldId) {
        // Only field id 0 marks the logo dirty; any other id returns false and leaves the flags
        // unchanged.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }

        // Pending work in the nested logo binding also counts, even when this binding's own flags
        // are clear.
        return logoLayout.hasPendingBindings();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onLogoChanged((LogoBinding) object, fieldId);
        }

        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        super.setLifecycleOwner(owner); // send event to this layout
        logoLayout.setLifecycleOwner(owner); // attach nested layout with whatever lifecycle owner root layout is using
    }

    @Override
    public void setClickHandler(@Nullable ClickHandler clickHandler) {
        // The handler is read only at click time, so bit 0x2 just keeps hasPendingBindings true;
        // executeBindings attaches listeners only under bit 0x4.
        this.clickHandler = clickHandler;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }

        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;

        // Variable id 3 is the click handler; any other id returns false.
        if (3 == variableId) {
            setClickHandler((ClickHandler) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so earlier bits are replaced by the full-rebind bit that
            // makes executeBindings attach all four listeners.
            dirtyFlags = 0x04L;
        }

        logoLayout.invalidateAll();

        requestRebind();
    }

    @Override
    public final void onClick(int index, View v) {
        // Every case does the same thing, passing the clicked view and a null value to the handler
        // if one is set, so the handler must tell the buttons apart by the view.
        switch (index) {
            case 1: {
                ClickHandler cH = this.clickHandler;
                boolean cond = cH != null;

                if (cond) {
                    cH.onClick(v, null);
                }

                break;
            }
            case 2: {
                ClickHandler cH = this.clickHandler;
                boolean cond = cH != null;

                if (cond) {
                    cH.onClick(v, null);
                }

                break;
            }
            case 3: {
                ClickHandler cH = this.clickHandler;
                boolean cond = cH != null;

                if (cond) {
                    cH.onClick(v, null);
                }

                break;
            }
            case 4: {
                ClickHandler cH = this.clickHandler;
                boolean cond = cH != null;

                if (cond) {
                    cH.onClick(v, null);
                }

                break;
            }
        }
    }

    @Override
    protected void executeBindings() { // Job of this method is applying relationships between View Components, Inputs and Targets
        long dirtyFlags;
        synchronized (this) { // Make sure this code is executed by a single thread at any given time
            // Copying and zeroing under the lock means a change made during binding sets fresh
            // bits that the next pass will see.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        if ((dirtyFlags & 0x4L) != 0) {
            backButton.setOnClickListener(clickListener2);
            togglePasswordButton.setOnClickListener(clickListener1);
            forgotButton.setOnClickListener(clickListener3);
            registerButton.setOnClickListener(clickListener4);
        }

        executeBindingsOn(logoLayout);
    }
}
