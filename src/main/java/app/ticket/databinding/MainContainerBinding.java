/*
 * Binding for a layout made of a root ConstraintLayout, an app bar and a fragment container, with
 * no variables. The constructor maps three slots, hands the app bar and container to
 * AppBarContainerBinding and invalidates once. Its only state is a dirty flag, which
 * executeBindings clears without touching any view.
 */
package app.ticket.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.appbar.AppBarLayout;

import es.beldevo.emt.R;

public class MainContainerBinding extends AppBarContainerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 1 and 2 come from these ids and slot 0 is the root, matching the three-slot array
        // given to mapBindings.
        sViewsWithIds.put(R.id.appBarLayout, 1);
        sViewsWithIds.put(R.id.navHostFragment, 2);
    }

    @NonNull
    private final ConstraintLayout rootLayout;

    /**
     * Stays non-zero until the first executeBindings, so hasPendingBindings reports true until
     * then.
     */
    private long dirtyFlags = -1L;

    public MainContainerBinding(@Nullable DataBindingComponent root, @NonNull View view) {
        this(root, view, mapBindings(root, view, 3, includes, sViewsWithIds));
    }

    private MainContainerBinding(DataBindingComponent root, View view, Object[] objects) {
        super(root, view, 0,
                (AppBarLayout) objects[1],
                (FragmentContainerView) objects[2]);

        rootLayout = (ConstraintLayout) objects[0];
        rootLayout.setTag(null);

        setRootTag(view);

        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    /**
     * The constructor reserves no observed fields (it passes 0), so there are no changes to handle
     * here.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object field, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // the layout declares no variables
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets the single bit so hasPendingBindings turns true again until the next
            // executeBindings pass.
            dirtyFlags = 0x1L;
        }

        requestRebind();
    }

    @Override
    protected void executeBindings() { // no bindings to apply; only the dirty flags are cleared
        synchronized (this) { // Make sure this code is executed by a single thread at any given time
            dirtyFlags = 0;
        }
    }
}
