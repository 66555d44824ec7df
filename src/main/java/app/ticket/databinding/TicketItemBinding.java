/*
 * Binds one TravelPass to a swipeable ticket row. The constructor maps sixteen view slots, passes
 * most of them to TicketItemBaseBinding, keeps four text views of its own and creates two click
 * listeners. setTicket observes the ticket and sets bit 0x1, setClickHandler sets 0x2 and
 * invalidateAll sets 0x4. executeBindings reads the ticket only under 0x1 or 0x4, picks the
 * description text, attaches listeners on a full rebind and writes texts, dates and colours after
 * a ticket change; onClick reads the current ticket and handler.
 */
package app.ticket.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import es.beldevo.emt.R;

import base.ClickHandler;
import ui.TextDateAdapter;

import callback.ClickListenerImpl;

import app.ticket.TravelPass;

import java.util.Date;

public class TicketItemBinding extends TicketItemBaseBinding implements ClickListenerImpl.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Rows 0 to 3 are found by id into slots 12 to 15, while the other slots come from binding
        // tags; the constructor's casts rely on both.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.row0, 12);
        sViewsWithIds.put(R.id.row1, 13);
        sViewsWithIds.put(R.id.row2, 14);
        sViewsWithIds.put(R.id.row3, 15);
    }

    // views
    @NonNull
    private final TextView titleView;

    @NonNull
    private final TextView subtitleView;

    @NonNull
    private final TextView dateView;

    @NonNull
    private final TextView amountView;

    // listeners
    @Nullable
    private final android.view.View.OnClickListener firstClickListener;

    @Nullable
    private final android.view.View.OnClickListener secondClickListener;

    /**
     * Bits are 0x1 for the ticket, 0x2 for the click handler and 0x4 for a full rebind;
     * executeBindings also sets 0x8 or 0x10 locally to pick the description. Starting at -1 keeps
     * the binding pending until the first pass.
     */
    private long dirtyFlags = -1L;

    public TicketItemBinding(@Nullable DataBindingComponent root, @NonNull View view) {
        this(root, view, ViewDataBinding.mapBindings(root, view, 16, includes, sViewsWithIds));
    }

    private TicketItemBinding(DataBindingComponent root, View view, Object[] objects) {
        // The 1 reserves observed-field slot 0 for the ticket; the slot order here must match the
        // parameters of the base class constructor.
        super(root, view, 1,
                (android.widget.Button) objects[1],
                (android.widget.TextView) objects[6],
                (android.widget.TextView) objects[8],
                (androidx.constraintlayout.widget.ConstraintLayout) objects[2],
                (android.widget.RelativeLayout) objects[12],
                (android.widget.RelativeLayout) objects[13],
                (android.widget.RelativeLayout) objects[14],
                (android.widget.RelativeLayout) objects[15],
                (com.daimajia.swipe.SwipeLayout) objects[0],
                (android.widget.TextView) objects[4],
                (android.widget.TextView) objects[10],
                (android.widget.TextView) objects[3]);

        firstButton.setTag(null);
        emissionView.setTag(null);
        expirationView.setTag(null);
        cardLayout.setTag(null);

        titleView = (TextView) objects[11];
        titleView.setTag(null);

        subtitleView = (TextView) objects[5];
        subtitleView.setTag(null);

        dateView = (TextView) objects[7];
        dateView.setTag(null);

        amountView = (TextView) objects[9];
        amountView.setTag(null);

        firstRow.setTag(null);
        idView.setTag(null);
        tripsView.setTag(null);
        descriptionView.setTag(null);

        setRootTag(view);

        // executeBindings puts index 1 on firstButton and index 2 on cardLayout, and onClick
        // switches on those indexes.
        firstClickListener = new ClickListenerImpl(this, 1);
        secondClickListener = new ClickListenerImpl(this, 2);

        invalidateAll();
    }

    private boolean onTicketChanged(TravelPass ticket, int fieldId) {
        // A change reported with field id 0 marks the ticket dirty; other field ids are ignored
        // and return false.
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
            return dirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object field, int fieldId) {
        switch (localFieldId) {
            case 0: {
                return onTicketChanged((TravelPass) field, fieldId);
            }
        }

        return false;
    }

    @Override
    public void setTicket(@Nullable TravelPass ticket) {
        // Registering the ticket as observed field 0 routes its change notifications through
        // onFieldChange to onTicketChanged.
        updateRegistration(0, ticket);

        this.ticket = ticket;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }

        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    public void setClickHandler(@Nullable ClickHandler clickHandler) {
        // Only bit 0x2 is set, and executeBindings does not act on it because onClick reads the
        // handler at click time.
        this.clickHandler = clickHandler;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }

        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;

        // Variable id 18 is the ticket and 1 is the click handler; any other id returns false.
        if (18 == variableId) {
            setTicket((TravelPass) variable);
        } else if (1 == variableId) {
            setClickHandler((ClickHandler) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces all bits with 0x4, which makes executeBindings attach the listeners and
            // also read the ticket, since 0x4 lies inside mask 5.
            dirtyFlags = 0x4L;
        }

        requestRebind();
    }

    @Override
    public final void onClick(int index, View v) {
        switch (index) {
            // Forwards the ticket id only when both the ticket and the handler are set.
            case 1: {
                TravelPass ticket = this.ticket;
                ClickHandler clickHandler = this.clickHandler;
                boolean hasTicket = ticket != null;
                boolean hasClick = clickHandler != null;
                boolean cond = hasClick && hasTicket;

                if (cond) {
                    clickHandler.onClick(v, ticket.getId());
                }

                break;
            }
            case 2: {
                TravelPass ticket = this.ticket;
                boolean hasTicket = ticket != null;
                ClickHandler clickHandler = this.clickHandler;
                boolean hasClick = clickHandler != null;
                // The card forwards a click only for a ticket that is not active; with an active
                // ticket, no ticket or no handler the click does nothing.
                boolean cond = hasTicket && !ticket.isActive() && hasClick;

                if (cond) {
                    clickHandler.onClick(v, ticket.getId());
                }

                break;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        Integer tripsUsed;
        Date expiration;
        String code;
        String trips;
        String id;
        int numberOfTrips0;
        int tripsLeft0;
        Date emission;

        synchronized (this) {
            // Taking and zeroing the bits under the lock lets a change made during binding
            // schedule another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        TravelPass ticket = this.ticket;
        boolean hasCode = false;

        // Mask 5 is bits 0x1 and 0x4; for example flags of 0x2 alone give 0, so nothing is read or
        // written for a handler-only change.
        long flag5First = dirtyFlags & 5L;
        if (flag5First != 0) {
            Integer numberOfTrips;
            Integer tripsLeft;
            long ticketId;

            if (ticket != null) {
                emission = ticket.getEmission();
                tripsUsed = ticket.getTripsUsed();
                expiration = ticket.getExpiration();
                numberOfTrips = ticket.getTripsTotal();
                code = ticket.getCode();
                trips = ticket.getTrips();
                tripsLeft = ticket.getTripsLeft();
                ticketId = ticket.getId();
            } else {
                // With no ticket every value is null and the id is 0, so the id view shows 0.
                ticketId = 0L;
                emission = null;
                tripsUsed = null;
                expiration = null;
                numberOfTrips = null;
                code = null;
                trips = null;
                tripsLeft = null;
            }

            // safeUnbox turns a null count into 0.
            numberOfTrips0 = safeUnbox(numberOfTrips);

            hasCode = code != null;

            tripsLeft0 = safeUnbox(tripsLeft);

            id = String.valueOf(ticketId);

            // Picks 0x10 when the ticket has a code and 0x8 when it does not; the title is read
            // below only under 0x8.
            flag5First = dirtyFlags & 5L;
            if (flag5First != 0) {
                if (hasCode) {
                    dirtyFlags |= 0x10L;
                } else {
                    dirtyFlags |= 0x8L;
                }
            }
        } else {
            tripsLeft0 = 0;
            numberOfTrips0 = 0;
            expiration = null;
            emission = null;
            tripsUsed = null;
            code = null;
            trips = null;
            id = null;
        }

        // the title is only read when the ticket has no code
        String ride = null;
        long flag8Third = dirtyFlags & 8L;
        if (flag8Third != 0 && ticket != null) {
            ride = ticket.getTitle();
        }

        // Example: a ticket whose code is non-null sets 0x10, so the description shows the code;
        // with a null code 0x8 is set and it shows getTitle(). Outside a ticket update the value
        // is dropped, since the views are written only under this same mask.
        long flag5Second = dirtyFlags & 5L;
        if (flag5Second != 0) {
            if (hasCode) {
                ride = code;
            }
        } else {
            ride = null;
        }

        long flag4Second = dirtyFlags & 4L;
        // Listeners are attached only on a full rebind and stay in place across later ticket and
        // handler changes.
        if (flag4Second != 0) {
            firstButton.setOnClickListener(firstClickListener);
            cardLayout.setOnClickListener(secondClickListener);
        }

        if (flag5Second != 0) {
            emissionView.setTextColor(numberOfTrips0);
            // Both dates go through TextDateAdapter with the short date pattern string from
            // resources; a null date is passed on as it is.
            TextDateAdapter.setDateText(emissionView, emission, emissionView.getResources().getString(R.string.tickets_date_pattern_short));
            expirationView.setTextColor(numberOfTrips0);
            TextDateAdapter.setDateText(expirationView, expiration, expirationView.getResources().getString(R.string.tickets_date_pattern_short));
            ViewBindingAdapter.setBackground(cardLayout, Converters.convertColorToDrawable(tripsUsed));

            titleView.setTextColor(numberOfTrips0);
            subtitleView.setTextColor(numberOfTrips0);
            dateView.setTextColor(numberOfTrips0);
            amountView.setTextColor(numberOfTrips0);

            idView.setTextColor(numberOfTrips0);
            // The id view shows the decimal ticket id built by String.valueOf.
            TextViewBindingAdapter.setText(idView, id);

            TextViewBindingAdapter.setText(tripsView, trips);
            tripsView.setTextColor(numberOfTrips0);
            TextViewBindingAdapter.setText(descriptionView, ride);
            descriptionView.setTextColor(tripsLeft0);
        }
    }
}
