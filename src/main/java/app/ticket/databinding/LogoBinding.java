package app.ticket.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of the logo block (include_emt_logo) that the user screens include. It has no variables.
 */
public abstract class LogoBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imgLogo;

    protected LogoBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView imgLogo) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imgLogo = imgLogo;
    }
}
