/*
 * Abstract binding for a login screen layout, holding a click-handler variable plus final
 * references to its buttons, the included logo binding, a progress container and two text inputs
 * with their layouts. A subclass such as LoginBindingImpl maps the views, passes them through the
 * constructor, and implements setClickHandler so that it stores the handler and schedules a
 * rebind.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import base.ClickHandler;

public abstract class LoginBinding extends ViewDataBinding {

    /**
     * Protected so the implementing subclass can read it; LoginBindingImpl reads it when a click
     * arrives, so clicks always use the handler set most recently.
     */
    @Bindable
    protected ClickHandler clickHandler;

    // views
    @NonNull
    public final Button backButton;

    @NonNull
    public final ImageButton togglePasswordButton;

    @NonNull
    public final Button forgotButton;

    @NonNull
    public final Button registerButton;

    @NonNull
    public final LogoBinding logoLayout;

    @NonNull
    public final FrameLayout progressContainer;

    // containers
    @NonNull
    public final TextInputLayout userLayout;

    @NonNull
    public final TextInputLayout passwordLayout;

    // placeholders
    @NonNull
    public final TextInputEditText emailInput;

    @NonNull
    public final TextInputEditText passwordInput;

    /**
     * The userInput argument is stored as emailInput, so callers put the view mapped for the user
     * text field into that slot.
     */
    protected LoginBinding(Object root, View view, int index, Button backButton, ImageButton togglePasswordButton, Button forgotButton,
                           Button registerButton, LogoBinding logoLayout, FrameLayout progressContainer, TextInputLayout userLayout,
                           TextInputLayout passwordLayout, TextInputEditText userInput, TextInputEditText passwordInput) {
        super(root, view, index);

        this.backButton = backButton;
        this.togglePasswordButton = togglePasswordButton;
        this.forgotButton = forgotButton;
        this.registerButton = registerButton;
        this.logoLayout = logoLayout;
        this.progressContainer = progressContainer;
        this.userLayout = userLayout;
        this.passwordLayout = passwordLayout;
        this.emailInput = userInput;
        this.passwordInput = passwordInput;
    }

    public abstract void setClickHandler(@Nullable ClickHandler handler);
}
