/*
 * Holds the views of a ticket list screen, plus a bound click handler. The views are a
 * ViewSwitcher with a wait layout, a RecyclerView, and title and message texts. The constructor
 * keeps the views located by TicketsListBindingImpl, which also stores the handler.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import base.ClickHandler;

public abstract class TicketsListBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView messageView;

  @NonNull
  public final ViewSwitcher viewSwitcher;

  @NonNull
  public final ConstraintLayout waitLayout;

  /**
   * Stored by the subclass setter; no view reads it during a rebind.
   */
  @Bindable
  protected ClickHandler listener;

  protected TicketsListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView, TextView titleView, TextView messageView, ViewSwitcher viewSwitcher,
      ConstraintLayout waitLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
    this.titleView = titleView;
    this.messageView = messageView;
    this.viewSwitcher = viewSwitcher;
    this.waitLayout = waitLayout;
  }
}
