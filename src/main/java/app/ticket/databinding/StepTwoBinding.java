/*
 * Binding for a registration step screen whose root holds one intermediate_step include, kept as a
 * ContentBinding. The constructor maps two slots, links the include and invalidates both bindings.
 * executeBindings takes the dirty bits and pushes values into the include: the click handler when
 * it or a full rebind is pending, and fixed texts, a resource string and visibility flags only on
 * a full rebind. Lifecycle owner and pending checks are passed on to the include.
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

public class StepTwoBinding extends StepBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;

    static {
        // The root, slot 0, holds the include whose binding fills slot 1, which gives the two
        // slots passed to mapBindings; no views are looked up by id.
        includes = new ViewDataBinding.IncludedLayouts(2);
        includes.setIncludes(0,
                new String[]{"intermediate_step"},
                new int[]{1},
                new int[]{R.layout.intermediate_step});
    }

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = null;
    }

    @Nullable
    private final ContentBinding intermediateStepBinding;

    @NonNull
    private final ConstraintLayout rootLayout;

    /**
     * Bit 0x1 means the click handler changed and 0x2 a full rebind; the initial -1 keeps the
     * binding pending until the first pass.
     */
    private long dirtyFlags = -1L;

    public StepTwoBinding(@Nullable DataBindingComponent root, @NonNull View view) {
        this(root, view, mapBindings(root, view, 2, includes, sViewsWithIds));
    }

    private StepTwoBinding(DataBindingComponent root, View view, Object[] objects) {
        // Passes 0 observed fields, so onFieldChange has nothing to route and returns false.
        super(root, view, 0);
        // Bind the variables to the corresponding UI elements
        intermediateStepBinding = (ContentBinding) objects[1];

        setContainedBinding(intermediateStepBinding); // attach bound view

        rootLayout = (ConstraintLayout) objects[0];
        rootLayout.setTag(null);
        setRootTag(view);

        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {

            if (dirtyFlags != 0) {
                return true;
            }

        }

        // Work still pending in the include counts even when this binding's own flags are clear.
        return intermediateStepBinding.hasPendingBindings();
    }

    @Override
    protected boolean onFieldChange(int localFieldID, Object field, int fieldID) {
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        intermediateStepBinding.setLifecycleOwner(lifecycleOwner); // forward the same lifecycle owner to the included binding
    }

    @Override
    public void setClickHandler(@Nullable ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;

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
            dirtyFlags = 0x2L;
        }

        intermediateStepBinding.invalidateAll();

        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;

        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        ClickHandler clickHandler = this.clickHandler;

        // Mask 0x3 covers both bits: after setClickHandler alone (flags 0x1) only the listener is
        // refreshed, while a full rebind (0x2) refreshes it as well.
        if ((0x3L & dirtyFlags) != 0) {
            intermediateStepBinding.setListener(clickHandler);
        }

        // These values never change, so they are set only on a full rebind; the subtitle string is
        // read from resources through the root view.
        if ((dirtyFlags & 0x2L) != 0) {
            intermediateStepBinding.setTitle("Pulsa el botón inferior para poder acceder a la aplicación.");
            intermediateStepBinding.setSubtitle(getRoot().getResources().getString(R.string.btn_login));
            intermediateStepBinding.setShowProgress(Boolean.TRUE);
            intermediateStepBinding.setShowContent(Boolean.FALSE);
            intermediateStepBinding.setButtonText("¡Enhorabuena, tú constraseña se ha actualizado!");
        }

        // Applies the values just set on the include within this same pass.
        executeBindingsOn(intermediateStepBinding);
    }
}
