package app.ticket.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ticket.Ticket;
import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Binding of list_item_payment (one purchase of the history), in the form the data binding
 * generator gives it: title, status, date and amount of the purchase, its full description as
 * the row's content description; a tap on a row whose purchase has an error text (extra) hands
 * that text to the handler; other rows ignore the tap.
 */
public class ListItemPaymentBinding extends ViewDataBinding {
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView status;
    @NonNull
    public final TextView dateView;
    @NonNull
    public final TextView fareView;

    @Nullable
    private Ticket item;
    @Nullable
    private ClickHandler<String> handler;
    private boolean dirty = true;

    public ListItemPaymentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        titleView = root.findViewById(R.id.textViewTitle);
        status = root.findViewById(R.id.textViewStatus);
        dateView = root.findViewById(R.id.textViewDate);
        fareView = root.findViewById(R.id.textViewFare);
        root.setTag(null);
        setRootTag(root);
        root.setOnClickListener(v -> {
            Ticket ticket = item;
            if (handler != null && ticket != null && ticket.getExtra() != null) {
                handler.onClick(v, ticket.getExtra());
            }
        });
    }

    public void setItem(@Nullable Ticket item) {
        this.item = item;
        dirty = true;
        requestRebind();
    }

    public void setHandler(@Nullable ClickHandler<String> handler) {
        this.handler = handler;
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
        return dirty;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        Ticket item = this.item;
        dirty = false;
        if (item == null) {
            return;
        }
        titleView.setText(item.getTicketNumber() + " " + item.getTitle());
        status.setText(item.getStatus());
        dateView.setText(item.getDate() + " " + item.getTime());
        fareView.setText(item.getAmount());
        getRoot().setContentDescription(item.getContentDescription());
    }
}
