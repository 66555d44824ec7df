/*
 * Abstract base for a QR ticket row binding. It exposes the row's views as public final fields and
 * holds the two bindable variables, the ticket and the click handler. The constructor stores each
 * view exactly as it is passed. A subclass supplies the two setters and decides how the ticket's
 * data reaches the views.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.daimajia.swipe.SwipeLayout;

import app.ticket.TravelPass;
import base.ClickHandler;

/**
 * Base binding of list_item_ticket_qr (a QR ticket row), as the data binding generator writes it
 * for the layout: its views and the two variables, ticket and clickHandler. TicketItemBinding
 * binds them.
 */
public abstract class TicketItemBaseBinding extends ViewDataBinding {
    @NonNull
    public final Button firstButton;
    @NonNull
    public final TextView emissionView;
    @NonNull
    public final TextView expirationView;
    @NonNull
    public final ConstraintLayout cardLayout;
    @NonNull
    public final RelativeLayout firstRow;
    @NonNull
    public final RelativeLayout secondRow;
    @NonNull
    public final RelativeLayout thirdRow;
    @NonNull
    public final RelativeLayout fourthRow;
    @NonNull
    public final SwipeLayout swipeLayout;
    @NonNull
    public final TextView idView;
    @NonNull
    public final TextView tripsView;
    @NonNull
    public final TextView descriptionView;

    /**
     * The ticket whose data fills the row. It is protected so the subclass setter and its bindings
     * can read it.
     */
    @Bindable
    protected TravelPass ticket;

    /**
     * This receives the row's click events; the subclass decides which views report to it.
     */
    @Bindable
    protected ClickHandler clickHandler;

    /**
     * The views are passed in the same order as the fields, and localFieldCount goes straight to
     * the superclass.
     */
    protected TicketItemBaseBinding(Object bindingComponent, View root, int localFieldCount,
            Button firstButton, TextView emissionView, TextView expirationView,
            ConstraintLayout cardLayout, RelativeLayout firstRow, RelativeLayout secondRow,
            RelativeLayout thirdRow, RelativeLayout fourthRow, SwipeLayout swipeLayout,
            TextView idView, TextView tripsView, TextView descriptionView) {
        super(bindingComponent, root, localFieldCount);
        this.firstButton = firstButton;
        this.emissionView = emissionView;
        this.expirationView = expirationView;
        this.cardLayout = cardLayout;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.thirdRow = thirdRow;
        this.fourthRow = fourthRow;
        this.swipeLayout = swipeLayout;
        this.idView = idView;
        this.tripsView = tripsView;
        this.descriptionView = descriptionView;
    }

    /**
     * Implementations store the ticket and are expected to request a rebind, since the row's texts
     * depend on it.
     */
    public abstract void setTicket(@Nullable TravelPass ticket);

    public abstract void setClickHandler(@Nullable ClickHandler clickHandler);
}
