/*
 * Holds the views of a layout that includes a progress dialog. The constructor finds each view
 * once by id. The layout has no variables and no observable fields, so every binding method either
 * does nothing or returns false. The nested ProgressDialog class looks up the message text and the
 * lower text inside the included view.
 */
package app.ticket.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import es.beldevo.emt.R;

/**
 * Binding of qr_tickets_emission_fragment, in the form the data binding generator gives it: the
 * included progress layout (dialogo_progreso, id progressDialog) with its message and lower text.
 */
public class ProgressDialogContainerBinding extends ViewDataBinding {
    @NonNull
    public final ProgressDialog progressDialog;

    /**
     * The views of the included dialogo_progreso layout.
     */
    public static final class ProgressDialog {
        @NonNull
        public final TextView messageText;
        @NonNull
        public final TextView inferiorText;

        /**
         * The lookups search only within the included view, so tvMessage and tvInferior are
         * resolved inside that subtree.
         */
        ProgressDialog(View include) {
            messageText = include.findViewById(R.id.tvMessage);
            inferiorText = include.findViewById(R.id.tvInferior);
        }
    }

    public ProgressDialogContainerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // A local field count of 0 means there is nothing to observe.
        super(bindingComponent, root, 0);
        progressDialog = new ProgressDialog(root.findViewById(R.id.progressDialog));
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Every variable id is rejected, because the layout declares none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        // This always returns false, because executeBindings has nothing to apply.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected void executeBindings() {
    }
}
