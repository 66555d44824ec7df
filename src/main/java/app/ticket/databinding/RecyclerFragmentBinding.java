/*
 * Gives typed access to the one RecyclerView of a list layout. The constructor finds the view once
 * by id and tags the root. With no variables or observable fields, every binding method returns
 * false or does nothing.
 */
package app.ticket.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import es.beldevo.emt.R;

/**
 * Binding of qr_tickets_list_availables_fragment, in the form the data binding generator gives
 * it: the layout has no variables, only its list.
 */
public class RecyclerFragmentBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView recyclerView;

    public RecyclerFragmentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The view is found once here and kept for the binding's lifetime.
        recyclerView = root.findViewById(R.id.recyclerView);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        // This always returns false: there is nothing to bind, so a rebind request never leaves
        // work pending.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected void executeBindings() {
    }
}
