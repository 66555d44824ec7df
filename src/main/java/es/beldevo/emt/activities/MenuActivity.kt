/*
 * Draws the menu as rows of a LinearLayout. showEntries builds a list of MenuEntry pairs, each a
 * string resource and the action for a tap. It clears the layout and inflates one
 * simple_list_item_1 row per entry, wired to that action. onCreate draws the logged-out list at
 * once and redraws it each time UserViewModel's identifiedLiveData emits. Most entries log a home
 * event with AnalyticsTracker before starting their screen.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.core.AnalyticsTracker
import app.core.PreferencesStore
import app.viewmodel.user.UserViewModel
import es.beldevo.emt.R
import es.beldevo.emt.user.login.ui.views.LoginActivity
import es.beldevo.emt.user.personalarea.ui.view.PersonalAreaActivity
import es.beldevo.emt.zalvoto.ZalvoToActivity

/**
 * The menu of the home toolbar (MainActivity's right button): a list of the screens that the home
 * pages do not open. The account entries follow the session: login while nobody is logged in,
 * the personal area's options once someone is. Holy Week is listed only while it is activated.
 */
class MenuActivity : BaseActivity() {

    /**
     * text is a string resource id; action runs when the row is tapped.
     */
    private class MenuEntry(val text: Int, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.menu_activity)
        setTitleResource(R.string.menu_opciones)

        val menuList = findViewById<LinearLayout>(R.id.menuList)
        /**
         * The logged-out entries are shown first, so the screen is not empty before the LiveData
         * emits.
         */
        showEntries(menuList, false)

        val userViewModel = ViewModelProvider(this).get(UserViewModel::class.java)
        /**
         * A null value counts as logged out. If identifiedLiveData itself is null, nothing is
         * observed and the logged-out list stays.
         */
        userViewModel.identifiedLiveData?.observe(this, Observer { loggedIn: Boolean? ->
            showEntries(menuList, loggedIn == true)
        })
    }

    private fun showEntries(menuList: LinearLayout, loggedIn: Boolean) {
        val list = mutableListOf<MenuEntry>()
        if (loggedIn) {
            list.add(MenuEntry(R.string.sub_title_toolbar_change_password) { openPersonalArea("CHANGE_PASSWORD") })
            list.add(MenuEntry(R.string.menu_eliminar_cuenta) { openPersonalArea("DELETE_ACCOUNT") })
        } else {
            list.add(MenuEntry(R.string.menu_iniciar_sesion) {
                startActivity(Intent(this, LoginActivity::class.java))
                // The login screen slides up from the bottom while this screen stays in place.
                overridePendingTransition(R.anim.from_bottom_to_top, R.anim.nothing)
            })
        }
        list.add(MenuEntry(R.string.zalvoTo) {
            track(AnalyticsTracker.HomeEvent.BILLETESQR)
            startActivity(Intent(this, ZalvoToActivity::class.java))
        })
        list.add(MenuEntry(R.string.avisos) {
            track(AnalyticsTracker.HomeEvent.AVISOS)
            startActivity(Intent(this, AvisosActivity::class.java).putExtra("globalNotices", true))
        })
        list.add(MenuEntry(R.string.bici) {
            track(AnalyticsTracker.HomeEvent.BICICLETAS)
            startActivity(Intent(this, ListadoEstacionesBicicletasActivity::class.java))
        })
        list.add(MenuEntry(R.string.desfibriladores) {
            track(AnalyticsTracker.HomeEvent.DESFIBRILADORES)
            startActivity(Intent(this, DEAsActivity::class.java))
        })
        // The setting is read on each redraw, so a change shows the next time the list is built.
        if (PreferencesStore.getInstance(this).isHolyWeekActivationEnabled) {
            list.add(MenuEntry(R.string.home_semana_santa) {
                track(AnalyticsTracker.HomeEvent.TRONOS)
                startActivity(Intent(this, CofradiasActivity::class.java))
            })
        }
        list.add(MenuEntry(R.string.ajustes) {
            track(AnalyticsTracker.HomeEvent.AJUSTES)
            startActivity(Intent(this, AjustesActivity::class.java))
        })
        // This entry logs no analytics event. The web screen gets its address and title through
        // the "URL" and "TITLE" extras.
        list.add(MenuEntry(R.string.menu_politica_privacidad) {
            val intent = Intent(this, InformacionWebActivity::class.java)
            intent.putExtra("URL", PRIVACY_URL)
            intent.putExtra("TITLE", getString(R.string.menu_politica_privacidad))
            startActivity(intent)
        })

        // Each redraw replaces the rows, so a change of session does not add duplicate entries.
        menuList.removeAllViews()
        for (entry in list) {
            // Inflated against menuList for its layout parameters but not attached, because
            // addView attaches it below.
            val row = layoutInflater.inflate(android.R.layout.simple_list_item_1, menuList, false) as TextView
            row.setText(entry.text)
            row.setOnClickListener { entry.action() }
            menuList.addView(row)
        }
    }

    private fun track(event: AnalyticsTracker.HomeEvent) {
        AnalyticsTracker.getInstance().trackHome(applicationContext, event)
    }

    /**
     * PersonalAreaActivity shows the option given in its "OPTION" extra, a constant of its
     * PersonalAreaOption enum.
     */
    private fun openPersonalArea(option: String) {
        // valueOf throws IllegalArgumentException for a name that is not an enum constant. The two
        // callers pass "CHANGE_PASSWORD" and "DELETE_ACCOUNT".
        startActivity(Intent(this, PersonalAreaActivity::class.java).putExtra("OPTION", PersonalAreaActivity.PersonalAreaOption.valueOf(option)))
    }

    companion object {
        private const val PRIVACY_URL = "https://info.transit.example/transit/app/app_politica_privacidad.html"
    }
}
