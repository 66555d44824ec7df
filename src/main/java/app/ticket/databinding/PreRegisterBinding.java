/*
 * Abstract binding for the first registration step. It holds a click-handler variable plus the
 * toggle and next buttons, the included logo binding, a progress container and three text inputs
 * with their layouts. Callers usually use the three-argument inflate, which picks the default
 * binding component and delegates to the four-argument form. That form inflates
 * register_step_01_fragment through ViewDataBinding and casts the result.
 */
package app.ticket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.beldevo.emt.R;

import base.ClickHandler;

public abstract class PreRegisterBinding extends ViewDataBinding {

    @Bindable
    protected ClickHandler clickHandler;

    // views
    @NonNull
    public final ImageButton toggleButton;

    @NonNull
    public final Button nextButton;

    @NonNull
    public final LogoBinding logoLayout;

    @NonNull
    public final FrameLayout progressContainer;

    // containers
    @NonNull
    public final TextInputLayout emailLayout;

    @NonNull
    public final TextInputLayout passwordLayout;

    @NonNull
    public final TextInputLayout repeatPasswordLayout;

    // placeholders
    @NonNull
    public final TextInputEditText etEmail;

    @NonNull
    public final TextInputEditText etPassword;

    @NonNull
    public final TextInputEditText etConfirmPassword;

    /**
     * The three input arguments are stored under et-prefixed names: emailInput becomes etEmail,
     * passwordInput becomes etPassword and repeatPasswordInput becomes etConfirmPassword.
     */
    protected PreRegisterBinding(Object root, View view, int index, ImageButton toggleButton, Button nextButton,
                                 LogoBinding logoLayout, FrameLayout progressContainer, TextInputLayout emailLayout,
                                 TextInputLayout passwordLayout, TextInputLayout repeatPasswordLayout,
                                 TextInputEditText emailInput, TextInputEditText passwordInput, TextInputEditText repeatPasswordInput) {
        super(root, view, index);

        this.toggleButton = toggleButton;
        this.nextButton = nextButton;
        this.logoLayout = logoLayout;
        this.progressContainer = progressContainer;
        this.emailLayout = emailLayout;
        this.passwordLayout = passwordLayout;
        this.repeatPasswordLayout = repeatPasswordLayout;
        this.etEmail = emailInput;
        this.etPassword = passwordInput;
        this.etConfirmPassword = repeatPasswordInput;
    }

    public abstract void setClickHandler(@Nullable ClickHandler handler);

    @NonNull
    public static PreRegisterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                             boolean attachToParent) {
        // Passing the default component means any binding component set through
        // DataBindingUtil.setDefaultComponent applies to this layout.
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static PreRegisterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                             boolean attachToParent, @Nullable Object component) {

        // The cast succeeds only when the layout's binding is a PreRegisterBinding or a subclass
        // of it, and otherwise throws a ClassCastException; with attachToParent true the inflated
        // view is added to parent.
        return (PreRegisterBinding)
                ViewDataBinding.inflateInternal(inflater, R.layout.register_step_01_fragment, parent, attachToParent, component);
    }
}
