/*
 * Abstract binding base that exposes an app bar and a fragment container from one layout; a
 * subclass such as MainContainerBinding maps both views and hands them in through the protected
 * constructor.
 */
package app.ticket.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.appbar.AppBarLayout;

public abstract class AppBarContainerBinding extends ViewDataBinding {

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final FragmentContainerView fragmentContainer;

    protected AppBarContainerBinding(Object root, View view, int index, AppBarLayout appBar, FragmentContainerView fragmentContainer) {
        super(root, view, index);
        this.appBar = appBar;
        this.fragmentContainer = fragmentContainer;
    }
}
