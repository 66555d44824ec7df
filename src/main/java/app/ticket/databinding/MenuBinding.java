/*
 * Abstract binding for a menu layout. It declares four bindable variables (title, subtitle, an
 * enabled flag and a click handler) and keeps final references to an app bar, a divider, a title
 * text view, nine row containers, icons for eight of those rows and a toggle switch. A subclass
 * maps the views, passes them to the constructor in the order it declares, and implements the four
 * abstract setters.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import base.ClickHandler;

public abstract class MenuBinding extends ViewDataBinding {

    @Bindable
    protected String title;

    @Bindable
    protected String subtitle;

    /**
     * A boxed Boolean, so it can hold null as well as true or false; setEnabled accepts null.
     */
    @Bindable
    protected Boolean enabled;

    /**
     * The bindable fields are protected so the implementing subclass can read them when it binds
     * or handles clicks.
     */
    @Bindable
    protected ClickHandler clickHandler;

    // views
    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final ConstraintLayout firstRow;

    @NonNull
    public final ImageView firstIcon;

    @NonNull
    public final ConstraintLayout secondRow;

    @NonNull
    public final ImageView secondIcon;

    @NonNull
    public final ConstraintLayout thirdRow;

    @NonNull
    public final ImageView thirdIcon;

    @NonNull
    public final ConstraintLayout fourthRow;

    @NonNull
    public final ImageView fourthIcon;

    @NonNull
    public final ConstraintLayout fifthRow;

    @NonNull
    public final ImageView fifthIcon;

    /**
     * The sixth row is the only one of the nine without a matching icon field.
     */
    @NonNull
    public final ConstraintLayout sixthRow;

    @NonNull
    public final ConstraintLayout seventhRow;

    @NonNull
    public final ImageView seventhIcon;

    @NonNull
    public final ConstraintLayout eighthRow;

    @NonNull
    public final ImageView eighthIcon;

    @NonNull
    public final ConstraintLayout ninthRow;

    @NonNull
    public final ImageView ninthIcon;

    /**
     * The switch is the only input control among these views; this class does not tie its state to
     * the enabled variable.
     */
    @NonNull
    public final SwitchCompat toggleSwitch;

    /**
     * Arguments follow the order of the rows and their icons, but titleView comes last, after the
     * switch, not where its field is declared; callers must pass the views in this order.
     */
    protected MenuBinding(Object root, View view, int index, AppBarLayout appBar, View divider, ConstraintLayout firstRow,
                           ImageView firstIcon, ConstraintLayout secondRow, ImageView secondIcon, ConstraintLayout thirdRow, ImageView thirdIcon, ConstraintLayout fourthRow,
                           ImageView fourthIcon, ConstraintLayout fifthRow, ImageView fifthIcon, ConstraintLayout sixthRow, ConstraintLayout seventhRow,
                           ImageView seventhIcon, ConstraintLayout eighthRow, ImageView eighthIcon, ConstraintLayout ninthRow, ImageView ninthIcon,
                           SwitchCompat toggleSwitch, TextView titleView) {
        super(root, view, index);

        this.appBar = appBar;
        this.divider = divider;
        this.firstRow = firstRow;
        this.firstIcon = firstIcon;
        this.secondRow = secondRow;
        this.secondIcon = secondIcon;
        this.thirdRow = thirdRow;
        this.thirdIcon = thirdIcon;
        this.fourthRow = fourthRow;
        this.fourthIcon = fourthIcon;
        this.fifthRow = fifthRow;
        this.fifthIcon = fifthIcon;
        this.sixthRow = sixthRow;
        this.seventhRow = seventhRow;
        this.seventhIcon = seventhIcon;
        this.eighthRow = eighthRow;
        this.eighthIcon = eighthIcon;
        this.ninthRow = ninthRow;
        this.ninthIcon = ninthIcon;
        this.toggleSwitch = toggleSwitch;
        this.titleView = titleView;
    }

    /**
     * Each setter takes null; what a null value does depends on the subclass.
     */
    public abstract void setClickHandler(@Nullable ClickHandler handler);
    public abstract void setEnabled(@Nullable Boolean enabled);
    public abstract void setTitle(@Nullable String title);
    public abstract void setSubtitle(@Nullable String subtitle);
}
