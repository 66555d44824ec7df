package app.ticket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import base.ClickHandler;
import es.beldevo.emt.R;

/**
 * Base binding of change_password_confirmed, the last step of the password recovery (stands in for
 * the class that the data binding compiler generates; this build runs none). StepTwoBinding binds
 * it: the included intermediate_step with the click handler and the step's texts.
 */
public abstract class StepBaseBinding extends ViewDataBinding {
  @Bindable
  protected ClickHandler clickHandler;

  protected StepBaseBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setClickHandler(@Nullable ClickHandler clickHandler);

  @NonNull
  public static StepBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<StepBaseBinding>inflateInternal(inflater, R.layout.change_password_confirmed, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
