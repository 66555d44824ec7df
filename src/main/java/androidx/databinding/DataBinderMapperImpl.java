/*
 * Maps layout resource ids to hand-written binding classes and back. getDataBinder turns the id
 * into a resource name with layoutName, checks the root view's tag against that name, and only
 * then constructs the binding. getLayoutId goes the other way: it cuts the name out of a tag and
 * scans LAYOUTS for the id whose layoutName matches. LAYOUTS, layoutName and the switch in
 * getDataBinder list the same layouts three times and must be changed together.
 */
package androidx.databinding;

import android.view.View;

import app.ticket.databinding.LoginBindingImpl;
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

    /**
     * Package-private, so only classes in androidx.databinding can create the mapper; it keeps no
     * instance state, so one instance can serve every lookup.
     */
    DataBinderMapperImpl() {
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // The name is looked up before the view is touched, so an id outside layoutName's cases
        // returns null without reading or checking the tag.
        String name = layoutName(layoutId);
        if (name == null) {
            return null;
        }
        // Reached only for a known layout, so a view from an unmapped layout that has no tag still
        // gets null rather than this exception.
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // For R.layout.login_activity the root's tag must be exactly "layout/login_activity_0". A
        // tag such as "layout/login_activity_1", or one naming another layout, throws here before
        // any binding class is constructed.
        if (!("layout/" + name + "_0").equals(tag)) {
            throw new IllegalArgumentException("The tag for " + name + " is invalid. Received: " + tag);
        }
        // Each case needs a matching case in layoutName, or the method returns null before it gets
        // here. A layout that has a name but no case of its own falls to default and gets a
        // NavigationBindingImpl.
        switch (layoutId) {
            case R.layout.login_activity:
                return new LoginBindingImpl(component, view);
            case R.layout.include_emt_logo:
                return new LogoBindingImpl(component, view);
            case R.layout.change_password_fragment:
                return new app.ticket.databinding.ChangePasswordFragmentBindingImpl(component, view);
            case R.layout.delete_account_fragment:
                return new app.ticket.databinding.DeleteAccountBindingImpl(component, view);
            case R.layout.empty_fragment:
                return new app.ticket.databinding.EmptyFragmentBinding(component, view);
            case R.layout.register_step_01_fragment:
                return new app.ticket.databinding.PreRegisterBindingImpl(component, view);
            case R.layout.register_step_02_fragment:
                return new app.ticket.databinding.RegisterStep02FragmentBindingImpl(component, view);
            case R.layout.intermediate_step:
                return new app.ticket.databinding.ContentBindingImpl(component, view);
            case R.layout.fragment_password_recovery:
                return new databinding.FragmentPasswordRecoveryBinding(component, view);
            case R.layout.change_password:
                return new databinding.ChangePasswordBinding(component, view);
            case R.layout.password_recovery_confirmed:
                return new databinding.PasswordRecoveryConfirmedBinding(component, view);
            case R.layout.change_password_confirmed:
                return new app.ticket.databinding.StepTwoBinding(component, view);
            case R.layout.list_item_dea:
                return new app.ticket.databinding.DeaListItemBinding(component, view);
            case R.layout.qr_tickets_list_fragment:
                return new app.ticket.databinding.TicketsBindingImpl(component, view);
            case R.layout.qr_tickets_detail_fragment:
                return new app.ticket.databinding.TicketDetailBindingImpl(component, view);
            case R.layout.qr_tickets_list_payments_fragment:
                return new app.ticket.databinding.TicketsListBindingImpl(component, view);
            case R.layout.qr_tickets_list_availables_fragment:
                return new app.ticket.databinding.RecyclerFragmentBinding(component, view);
            case R.layout.qr_tickets_emission_fragment:
                return new app.ticket.databinding.ProgressDialogContainerBinding(component, view);
            case R.layout.list_item_ticket_qr:
                return new app.ticket.databinding.TicketItemBinding(component, view);
            case R.layout.list_item_available:
                return new app.ticket.databinding.ListItemAvailableBinding(component, view);
            case R.layout.list_item_payment:
                return new app.ticket.databinding.ListItemPaymentBinding(component, view);
            // Reached only for recover_password_activity, register_activity and
            // personal_area_activity, because every other id has its own case or has already
            // returned null.
            default:
                // recover_password_activity, register_activity, personal_area_activity: an app bar and a nav host
                return new NavigationBindingImpl(component, view);
        }
    }

    /**
     * Returns null for every layoutId, whatever the array holds.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no bound layout has a <merge> root
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Example: "layout/list_item_dea_0" passes both checks, gives the name "list_item_dea" and
        // returns R.layout.list_item_dea. A null tag or one without the prefix or suffix skips the
        // scan.
        if (tag != null && tag.startsWith("layout/") && tag.endsWith("_0")) {
            // Drops the 7 characters of "layout/" and the 2 of "_0". The prefix ends in '/' and
            // the suffix starts with '_', so they cannot overlap and the range is never negative;
            // "layout/_0" gives an empty name that matches nothing.
            String name = tag.substring("layout/".length(), tag.length() - 2);
            // Linear scan through all 24 ids. The names in layoutName are distinct, so at most one
            // id matches.
            for (int layoutId : LAYOUTS) {
                if (name.equals(layoutName(layoutId))) {
                    return layoutId;
                }
            }
        }
        // 0 for a null or malformed tag and for a name that no entry in LAYOUTS has.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // there is no BR class: the bindings use their variable ids as numbers
        return null;
    }

    /**
     * The ids getLayoutId can return. An id left out here is never found from a tag, even if
     * layoutName and getDataBinder handle it.
     */
    private static final int[] LAYOUTS = {
        R.layout.login_activity,
        R.layout.include_emt_logo,
        R.layout.recover_password_activity,
        R.layout.register_activity,
        R.layout.personal_area_activity,
        R.layout.change_password_fragment,
        R.layout.delete_account_fragment,
        R.layout.empty_fragment,
        R.layout.register_step_01_fragment,
        R.layout.register_step_02_fragment,
        R.layout.intermediate_step,
        R.layout.fragment_password_recovery,
        R.layout.change_password,
        R.layout.password_recovery_confirmed,
        R.layout.change_password_confirmed,
        R.layout.list_item_dea,
        R.layout.qr_tickets_list_fragment,
        R.layout.qr_tickets_detail_fragment,
        R.layout.qr_tickets_list_payments_fragment,
        R.layout.qr_tickets_list_availables_fragment,
        R.layout.qr_tickets_emission_fragment,
        R.layout.list_item_ticket_qr,
        R.layout.list_item_available,
        R.layout.list_item_payment,
    };

    /**
     * The resource name of the layout, used both to build the expected root tag and to match tags
     * in getLayoutId. It returns null for any id outside these 24 cases.
     */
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
            case R.layout.personal_area_activity:
                return "personal_area_activity";
            case R.layout.change_password_fragment:
                return "change_password_fragment";
            case R.layout.delete_account_fragment:
                return "delete_account_fragment";
            case R.layout.empty_fragment:
                return "empty_fragment";
            case R.layout.register_step_01_fragment:
                return "register_step_01_fragment";
            case R.layout.register_step_02_fragment:
                return "register_step_02_fragment";
            case R.layout.intermediate_step:
                return "intermediate_step";
            case R.layout.fragment_password_recovery:
                return "fragment_password_recovery";
            case R.layout.change_password:
                return "change_password";
            case R.layout.password_recovery_confirmed:
                return "password_recovery_confirmed";
            case R.layout.change_password_confirmed:
                return "change_password_confirmed";
            case R.layout.list_item_dea:
                return "list_item_dea";
            case R.layout.qr_tickets_list_fragment:
                return "qr_tickets_list_fragment";
            case R.layout.qr_tickets_detail_fragment:
                return "qr_tickets_detail_fragment";
            case R.layout.qr_tickets_list_payments_fragment:
                return "qr_tickets_list_payments_fragment";
            case R.layout.qr_tickets_list_availables_fragment:
                return "qr_tickets_list_availables_fragment";
            case R.layout.qr_tickets_emission_fragment:
                return "qr_tickets_emission_fragment";
            case R.layout.list_item_ticket_qr:
                return "list_item_ticket_qr";
            case R.layout.list_item_available:
                return "list_item_available";
            case R.layout.list_item_payment:
                return "list_item_payment";
            default:
                return null;
        }
    }
}
