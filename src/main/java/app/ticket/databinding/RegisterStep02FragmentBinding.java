/*
 * Abstract binding for the second registration step. It exposes no views, only a bindable click
 * handler that a subclass applies through setViewModel. Both inflate methods load
 * register_step_02_fragment, and the shorter one supplies the default binding component.
 */
package app.ticket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import es.beldevo.emt.R;

import base.ClickHandler;

public abstract class RegisterStep02FragmentBinding extends ViewDataBinding {
  @Bindable
  protected ClickHandler mViewModel;

  /**
   * Takes no view arguments because the subclass reaches the layout's content through its included
   * binding.
   */
  protected RegisterStep02FragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
      ) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewModel(@Nullable ClickHandler viewModel);

  @NonNull
  public static RegisterStep02FragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RegisterStep02FragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<RegisterStep02FragmentBinding>inflateInternal(inflater, R.layout.register_step_02_fragment, root, attachToRoot, component);
  }
}
