package androidx.databinding;

import android.view.View;

import app.ticket.databinding.LoginBinding2;
import app.ticket.databinding.LogoBindingImpl;
import app.ticket.databinding.NavigationBindingImpl;
import es.beldevo.emt.R;

/**
 * Stands in for the mapper that the data binding annotation processor generates in each app (this
 * Maven build runs no annotation processor). DataBindingUtil creates it to find the binding class of
 * a layout: the layouts listed here are bound by the app's hand-written bindings. A layout's root
 * carries the tag "layout/<name>_0", checked as the generated mapper does.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    DataBinderMapperImpl() {
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        String name = layoutName(layoutId);
        if (name == null) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (!("layout/" + name + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + name + " is invalid. Received: " + tag);
        }
        switch (layoutId) {
            case R.layout.login_activity:
                return new LoginBinding2(component, view);
            case R.layout.include_emt_logo:
                return new LogoBindingImpl(component, view);
            default:
                // recover_password_activity and register_activity: an app bar and a nav host
                return new NavigationBindingImpl(component, view);
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no bound layout has a <merge> root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag != null && tag.startsWith("layout/") && tag.endsWith("_0")) {
            String name = tag.substring("layout/".length(), tag.length() - 2);
            for (int layoutId : LAYOUTS) {
                if (name.equals(layoutName(layoutId))) {
                    return layoutId;
                }
            }
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // there is no BR class: the bindings use their variable ids as numbers
        return null;
    }

    private static final int[] LAYOUTS = {
        R.layout.login_activity,
        R.layout.include_emt_logo,
        R.layout.recover_password_activity,
        R.layout.register_activity,
    };

    private static String layoutName(int layoutId) {
        switch (layoutId) {
            case R.layout.login_activity:
                return "login_activity";
            case R.layout.include_emt_logo:
                return "include_emt_logo";
            case R.layout.recover_password_activity:
                return "recover_password_activity";
            case R.layout.register_activity:
                return "register_activity";
            default:
                return null;
        }
    }
}
