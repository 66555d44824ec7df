package callback;

import android.view.View;

/**
 * Click listener of a data binding: forwards a click on one of the layout's views to the binding
 * with the number that identifies that view (the data binding compiler generates this class for
 * each app; this build has no such step).
 */
public final class ClickListenerImpl implements View.OnClickListener {

    final Listener listener;
    final int sourceId;

    public ClickListenerImpl(Listener listener, int sourceId) {
        this.listener = listener;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        listener.onClick(sourceId, view);
    }

    public interface Listener {
        void onClick(int sourceId, View view);
    }
}
