/*
 * Connects the tickets layout to a click handler and a last-update date. Setters store a value,
 * set its dirty bit and schedule a rebind. executeBindings attaches four click listeners on the
 * invalidate-all pass, and formats the date into a text view whenever the date or that pass is
 * pending. Each button's ClickListenerImpl carries a source id and calls back into onClick here,
 * which forwards the clicked view to whatever handler is stored at click time.
 */
package app.ticket.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import callback.ClickListenerImpl;

import base.ClickHandler;
import ui.TextDateAdapter;

import es.beldevo.emt.R;

/**
 * Binds the tickets layout. It implements ClickListenerImpl.Listener so all four buttons funnel into
 * handleClick with their callback id.
 */
public class TicketsBindingImpl extends TicketsBinding implements ClickListenerImpl.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Seven children are found by id into slots 6 to 12. Slots 1 to 5 hold the four buttons
        // and the last-update text, and slot 0 holds the root, giving the 13 slots passed to
        // mapBindings.
        sViewsWithIds.put(R.id.options, 6);
        sViewsWithIds.put(R.id.viewSwitcher, 7);
        sViewsWithIds.put(R.id.textViewTitle, 8);
        sViewsWithIds.put(R.id.textViewMessage1, 9);
        sViewsWithIds.put(R.id.textViewMessage2, 10);
        sViewsWithIds.put(R.id.recyclerView, 11);
        sViewsWithIds.put(R.id.waitLayout, 12);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout2;
    @NonNull
    private final android.widget.TextView textViewLastUpdate;
    // listeners
    private final android.view.View.OnClickListener mCallback2;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback1;

    public TicketsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private TicketsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[5]
            , (android.widget.ImageButton) bindings[1]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.ImageButton) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[11]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ViewSwitcher) bindings[7]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[12]
            );
        // The button tags were only needed to locate the views and are cleared. The last-update
        // text is kept in its own field because TicketsBinding has no field for it.
        this.sortButton.setTag(null);
        this.filterButton.setTag(null);
        this.refreshButton.setTag(null);
        this.shareButton.setTag(null);
        this.rootLayout2 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout2.setTag(null);
        this.textViewLastUpdate = (android.widget.TextView) bindings[2];
        this.textViewLastUpdate.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new ClickListenerImpl(this, 2);
        mCallback4 = new ClickListenerImpl(this, 4);
        mCallback3 = new ClickListenerImpl(this, 3);
        mCallback1 = new ClickListenerImpl(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the invalidate-all bit; on its own it makes executeBindings attach the
                // listeners, and it also satisfies the 0x5 date mask.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 7 is the date and id 1 the handler; the casts throw if a caller passes another type
        // under these ids.
        if (7 == variableId) {
            setLastUpdate((java.util.Date) variable);
        }
        else if (1 == variableId) {
            setListener((ClickHandler) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setLastUpdate(@Nullable java.util.Date Value) {
        this.lastUpdate = Value;
        synchronized(this) {
            // Bit 0x1 selects the date; after only this setter, the pass rewrites the text but
            // leaves the listeners alone.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    @Override
    public void setListener(@Nullable ClickHandler Value) {
        this.listener = Value;
        synchronized(this) {
            // Bit 0x2 is set, but no step in executeBindings tests it. The handler is read at
            // click time, so a new one takes effect without a rebind.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.util.Date lastUpdateValue = this.lastUpdate;
        // The mask 0x5 joins the date bit 0x1 and the invalidate-all bit 0x4.
        long lastUpdateDirty = dirtyFlags & 0x5L;

        if (lastUpdateDirty != 0) {
            boolean lastUpdateIsNull = lastUpdateValue == null;
            if (lastUpdateDirty != 0) {
                // record whether lastUpdate is null
                dirtyFlags |= lastUpdateIsNull ? 0x10L : 0x8L;
            }
        }
        // The listeners depend on no bound value, so they are attached only on the 0x4 pass,
        // either after construction or after invalidateAll.
        if ((dirtyFlags & 0x4L) != 0) {
            this.sortButton.setOnClickListener(mCallback4);
            this.filterButton.setOnClickListener(mCallback1);
            this.refreshButton.setOnClickListener(mCallback3);
            this.shareButton.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // The text is made visible on every date pass, even when the date is null. The pattern
            // string is read from resources each time and handed to the adapter with the date.
            this.textViewLastUpdate.setVisibility(android.view.View.VISIBLE);
            TextDateAdapter.setDateText(textViewLastUpdate, lastUpdateValue, textViewLastUpdate.getResources().getString(R.string.tickets_last_update_date_pattern));
        }
    }
    // callback impls
    @Override
    public final void onClick(int sourceId , View callbackArg_0) {
        // All four ids behave alike. The handler is read once into a local so it cannot turn null
        // between the check and the call. The handler receives the clicked view with null as its
        // second argument, so it tells the buttons apart by the view.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // listener
                ClickHandler listener = this.listener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0, null);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // listener
                ClickHandler listener = this.listener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0, null);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // listener
                ClickHandler listener = this.listener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0, null);
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // listener
                ClickHandler listener = this.listener;
                // listener != null
                boolean listenerJavaLangObjectNull = false;
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.onClick(callbackArg_0, null);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): lastUpdate
        flag 1 (0x2L): listener
        flag 2 (0x4L): null
        flag 3 (0x8L): lastUpdate == null false
        flag 4 (0x10L): lastUpdate == null true
    flag mapping end*/
}
