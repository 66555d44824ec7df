/*
 * Holds the views of a tickets screen: sort, filter, refresh and share buttons, plus a
 * ViewSwitcher with a list, title and message texts and a wait layout. A click handler and a
 * last-update date are kept as bound values. The constructor keeps the views located by
 * TicketsBindingImpl. That subclass's setters store the two values, and its rebind pass attaches
 * the button listeners and writes the date.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import base.ClickHandler;

import java.util.Date;

public abstract class TicketsBinding extends ViewDataBinding {
  @NonNull
  public final Button sortButton;

  @NonNull
  public final ImageButton filterButton;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final ImageButton shareButton;

  /**
   * Holds the child found by the options id; the binding's root view is kept separately in
   * TicketsBindingImpl.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView messageOneView;

  @NonNull
  public final TextView messageTwoView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ViewSwitcher viewSwitcher;

  @NonNull
  public final ConstraintLayout waitLayout;

  @Bindable
  protected ClickHandler listener;

  /**
   * May be null; a null date is still passed to the date text adapter.
   */
  @Bindable
  protected Date lastUpdate;

  protected TicketsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button sortButton, ImageButton filterButton, ImageButton refreshButton,
      ImageButton shareButton, ConstraintLayout rootLayout, RecyclerView recyclerView,
      TextView messageOneView, TextView messageTwoView, TextView titleView,
      ViewSwitcher viewSwitcher, ConstraintLayout waitLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.sortButton = sortButton;
    this.filterButton = filterButton;
    this.refreshButton = refreshButton;
    this.shareButton = shareButton;
    this.rootLayout = rootLayout;
    this.recyclerView = recyclerView;
    this.messageOneView = messageOneView;
    this.messageTwoView = messageTwoView;
    this.titleView = titleView;
    this.viewSwitcher = viewSwitcher;
    this.waitLayout = waitLayout;
  }

  public abstract void setListener(@Nullable ClickHandler listener);

  public abstract void setLastUpdate(@Nullable Date lastUpdate);
}
