/*
 * Holds a progress bar and title, subtitle and detail text views, with the three strings bound to
 * them. The constructor keeps the views located by LoadingBindingImpl, whose setters store the
 * strings and refresh the texts.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

public abstract class LoadingBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView detailView;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView titleView;

  /**
   * Read by executeBindings in LoadingBindingImpl and written by its setters.
   */
  @Bindable
  protected String titleText;

  @Bindable
  protected String subtitleText;

  @Bindable
  protected String detailText;

  protected LoadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressBar, TextView detailView, TextView subtitleView, TextView titleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressBar = progressBar;
    this.detailView = detailView;
    this.subtitleView = subtitleView;
    this.titleView = titleView;
  }
}
