/*
 * Holds the views of a content screen together with the values bound to them. The views are close
 * and action buttons, title, subtitle and detail texts, a progress bar, a container and a nested
 * logo binding. Subclasses pass the located views into the constructor, which keeps them as final
 * public fields. Subclasses also implement the abstract setters, which store a click handler,
 * progress and content visibility flags, three texts and a button label.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import base.ClickHandler;

public abstract class ContentBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final Button actionButton;

  /**
   * A nested binding with its own views and dirty state, not a plain view, so the logo part is
   * refreshed by that binding's own pass.
   */
  @NonNull
  public final LogoBinding logoBinding;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout containerLayout;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView detailView;

  @Bindable
  protected ClickHandler listener;

  /**
   * Boolean objects rather than primitives, so a setter may receive null; how null is treated is
   * left to the implementing subclass.
   */
  @Bindable
  protected Boolean showProgress;

  @Bindable
  protected Boolean showContent;

  @Bindable
  protected String titleText;

  @Bindable
  protected String subtitleText;

  @Bindable
  protected String detailText;

  @Bindable
  protected String buttonText;

  protected ContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton closeButton, Button actionButton, LogoBinding logoBinding,
      LinearLayout contentLayout, ProgressBar progressBar, FrameLayout containerLayout,
      TextView titleView, TextView subtitleView, TextView detailView) {
    // The superclass receives the root view and the count of observed fields before any view
    // reference is stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.closeButton = closeButton;
    this.actionButton = actionButton;
    this.logoBinding = logoBinding;
    this.contentLayout = contentLayout;
    this.progressBar = progressBar;
    this.containerLayout = containerLayout;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.detailView = detailView;
  }

  /**
   * The setters are abstract; the implementing subclass decides which views each value updates and
   * when.
   */
  public abstract void setListener(@Nullable ClickHandler listener);

  public abstract void setShowProgress(@Nullable Boolean showProgress);

  public abstract void setShowContent(@Nullable Boolean showContent);

  public abstract void setTitle(@Nullable String title);

  public abstract void setSubtitle(@Nullable String subtitle);

  public abstract void setDetail(@Nullable String detail);

  public abstract void setButtonText(@Nullable String buttonText);
}
