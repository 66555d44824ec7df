/*
 * Holds direct references to the eight views of one defibrillator row, found by id once when the
 * binding is built. The adapter writes to these views itself, so every binding hook is a no-op and
 * nothing is ever pending.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import es.beldevo.emt.R;

/**
 * Binding of a defibrillator row (list_item_dea) for DesfibriladorAdapter, in place of the class that the
 * data binding processor would generate. It has no variables: the adapter sets the views itself.
 */
public class DeaListItemBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout itemContainer;
    @NonNull
    public final TextView tvBus;
    @NonNull
    public final TextView tvDistance;
    @NonNull
    public final TextView tvDeaClosest;
    @NonNull
    public final TextView tvDeaType;
    @NonNull
    public final TextView tvNavigate;
    @NonNull
    public final LinearLayout callGroup;
    @NonNull
    public final TextView tvCall;

    public DeaListItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The layout's root must be a LinearLayout or this cast throws.
        this.itemContainer = (LinearLayout) root;
        // findViewById returns null for an id absent from list_item_dea, so these ids must stay in
        // that layout.
        this.tvBus = root.findViewById(R.id.tvBus);
        this.tvDistance = root.findViewById(R.id.tvDistance);
        this.tvDeaClosest = root.findViewById(R.id.tvDeaClosest);
        this.tvDeaType = root.findViewById(R.id.tvDeaType);
        this.tvNavigate = root.findViewById(R.id.tvNavigate);
        this.callGroup = root.findViewById(R.id.callGroup);
        this.tvCall = root.findViewById(R.id.tvCall);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing can be pending, since no setter exists to mark a change.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Every variable id is refused with false, as the row has no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
