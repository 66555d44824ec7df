package app.ticket.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ticket.TravelPass;
import base.ClickHandler;
import es.beldevo.emt.R;
import ui.TextDateAdapter;

/**
 * Binding of qr_tickets_detail_fragment, in the form the data binding generator gives it: the
 * ticket's title (its alias, else its name), the shared-with note, emission and expiration dates,
 * trips left (and the date of the last check with the server); the share button shows only for a
 * ticket that may be shared. The info, refresh and share buttons hand the ticket's id to the
 * click handler. The layout has no views for the header, footer and row containers.
 */
public class TicketDetailBindingImpl extends TicketDetailBinding {

    private boolean dirty = true;

    public TicketDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0,
                (Button) root.findViewById(R.id.btnShareTicket), null, null,
                (TextView) root.findViewById(R.id.textViewTitle),
                (TextView) root.findViewById(R.id.textViewNote),
                (ImageButton) root.findViewById(R.id.ibInfo),
                (ImageButton) root.findViewById(R.id.ibRecargar),
                (ImageView) root.findViewById(R.id.qrImage), null, null, null, null, null, null,
                (TextView) root.findViewById(R.id.textViewEmission),
                (TextView) root.findViewById(R.id.textViewExpiration),
                (TextView) root.findViewById(R.id.textViewTrips));
        root.setTag(null);
        setRootTag(root);
        View.OnClickListener click = v -> {
            ClickHandler handler = mViewModel;
            TravelPass pass = mItemModel;
            if (handler != null) {
                handler.onClick(v, pass != null ? pass.getId() : null);
            }
        };
        actionButton.setOnClickListener(click);
        closeButton.setOnClickListener(click);
        refreshButton.setOnClickListener(click);
    }

    @Override
    public void setViewModel(@Nullable ClickHandler viewModel) {
        mViewModel = viewModel;
    }

    @Override
    public void setItemModel(@Nullable TravelPass itemModel) {
        mItemModel = itemModel;
        dirty = true;
        requestRebind();
    }

    @Override
    public void setDate(@Nullable Date date) {
        mDate = date;
        dirty = true;
        requestRebind();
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
        TravelPass pass = mItemModel;
        dirty = false;
        if (pass == null) {
            return;
        }
        String pattern = getRoot().getResources().getString(R.string.tickets_date_pattern_short);
        titleText.setText(pass.getCode() != null && !pass.getCode().isEmpty() ? pass.getCode() : pass.getTitle());
        subtitleText.setText(pass.getNote());
        TextDateAdapter.setDateText(firstLabel, pass.getEmission(), pattern);
        TextDateAdapter.setDateText(secondLabel, pass.getExpiration(), pattern);
        String trips = pass.getTrips();
        if (mDate != null) {
            String updatePattern = getRoot().getResources().getString(R.string.tickets_last_update_date_pattern);
            trips = trips + " (" + new SimpleDateFormat(updatePattern, Locale.getDefault()).format(mDate) + ")";
        }
        thirdLabel.setText(trips);
        actionButton.setVisibility(Boolean.TRUE.equals(pass.isRefundable()) ? View.VISIBLE : View.GONE);
    }
}
