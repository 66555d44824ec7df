/*
 * Abstract binding for a ticket detail layout. It exposes the header, content and footer
 * containers, the buttons, an image, five rows and three labels, plus three bindable values: a
 * click handler, a TravelPass item and a Date. It declares setters for those values but holds no
 * logic and no inflate methods; a subclass supplies the views and applies the values.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.ticket.TravelPass;

import base.ClickHandler;

import java.util.Date;

public abstract class TicketDetailBinding extends ViewDataBinding {
  @NonNull
  public final Button actionButton;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final ConstraintLayout footerLayout;

  @NonNull
  public final RelativeLayout firstRow;

  @NonNull
  public final RelativeLayout secondRow;

  @NonNull
  public final RelativeLayout thirdRow;

  @NonNull
  public final RelativeLayout fourthRow;

  @NonNull
  public final RelativeLayout fifthRow;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  /**
   * Stored for the subclass, which writes it through setViewModel; no getter is declared.
   */
  @Bindable
  protected ClickHandler mViewModel;

  /**
   * Written through setItemModel, whose annotation allows null.
   */
  @Bindable
  protected TravelPass mItemModel;

  /**
   * Written through setDate; the setter's annotation allows a null date.
   */
  @Bindable
  protected Date mDate;

  /**
   * Parameters are assigned by position, so menuButton is stored as refreshButton and iconImage as
   * qrImage. Callers must keep this exact order, because many parameters share a type and a swap
   * would still compile.
   */
  protected TicketDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button actionButton, ConstraintLayout headerLayout, ConstraintLayout contentLayout,
      TextView titleText, TextView subtitleText, ImageButton closeButton, ImageButton menuButton,
      ImageView iconImage, ConstraintLayout footerLayout, RelativeLayout firstRow,
      RelativeLayout secondRow, RelativeLayout thirdRow, RelativeLayout fourthRow,
      RelativeLayout fifthRow, TextView firstLabel, TextView secondLabel, TextView thirdLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionButton = actionButton;
    this.headerLayout = headerLayout;
    this.contentLayout = contentLayout;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.closeButton = closeButton;
    this.refreshButton = menuButton;
    this.qrImage = iconImage;
    this.footerLayout = footerLayout;
    this.firstRow = firstRow;
    this.secondRow = secondRow;
    this.thirdRow = thirdRow;
    this.fourthRow = fourthRow;
    this.fifthRow = fifthRow;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.thirdLabel = thirdLabel;
  }

  public abstract void setViewModel(@Nullable ClickHandler viewModel);

  public abstract void setItemModel(@Nullable TravelPass itemModel);

  public abstract void setDate(@Nullable Date date);
}
