/*
 * Shows one FareItem in a row and reports row taps. setItem stores the fare and marks the binding
 * dirty, and executeBindings writes the title, quantity and price into the three text views. The
 * root's click listener, set once in the constructor, passes the current item to the current
 * handler.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.Locale;

import app.ticket.FareItem;
import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of list_item_available (one fare that the server offers), in the form the data binding
 * generator gives it: the fare's title, trips and price; a tap on the row (itemList) hands the
 * FareItem to the handler.
 */
public class ListItemAvailableBinding extends ViewDataBinding {
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView tripsView;
    @NonNull
    public final TextView fareView;

    @Nullable
    private FareItem item;
    @Nullable
    private ClickHandler<FareItem> handler;
    /**
     * Starts true, so the first executeBindings pass runs.
     */
    private boolean dirty = true;

    public ListItemAvailableBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        titleView = root.findViewById(R.id.textViewTitle);
        tripsView = root.findViewById(R.id.textViewTrips);
        fareView = root.findViewById(R.id.textViewFare);
        root.setTag(null);
        setRootTag(root);
        root.setOnClickListener(v -> {
            if (handler != null) {
                handler.onClick(v, item);
            }
        });
    }

    public void setItem(@Nullable FareItem item) {
        this.item = item;
        dirty = true;
        requestRebind();
    }

    /**
     * Does not mark the binding dirty: the click listener reads handler and item at tap time, so
     * no view changes.
     */
    public void setHandler(@Nullable ClickHandler<FareItem> handler) {
        this.handler = handler;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Variable ids are not used; callers go through setItem and setHandler.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        FareItem item = this.item;
        dirty = false;
        // With no item, the views keep whatever they last showed.
        if (item == null) {
            return;
        }
        titleView.setText(item.getTitle());
        tripsView.setText(String.valueOf(item.getQuantity()));
        // Two decimals in the device locale: a price of 1.5 shows as 1.50 € where the locale uses
        // a point, or 1,50 € where it uses a comma.
        fareView.setText(String.format(Locale.getDefault(), "%.2f €", item.getPrice()));
    }
}
