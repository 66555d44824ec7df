/*
 * Shared base for the app's activities: it picks a contrast theme before the platform creates the
 * activity, installs the toolbar as support action bar with an up button, and offers helpers to
 * retitle that bar or return to MainActivity. onCreate must call applyContrastTheme before
 * super.onCreate, and themeColor later resolves its colour lazily from whichever themeResId was
 * chosen. On pause and resume it unregisters the app's receivers when no trajectory controller
 * exists, and on resume it shows a GPS dialog for the two tracking screens.
 */
package es.beldevo.emt.activities

import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import app.dialogs.DialogHelper
import app.dialogs.ThemeHelper
import app.core.PreferencesStore
import app.core.TransitUtils

/**
 * BaseActivity is the base class of the activities of the application.
 *
 * It contains the code which is shared among them (toolbar, contrast theme and navigation to the main screen).
 *
 */
open class BaseActivity : AbstractNotificableActivity(), View.OnClickListener {
    /**
     * Default theme. applyContrastTheme may replace it before super.onCreate, and themeColor
     * resolves its colour from whichever value is set here. Its JVM getter has its own name:
     * getThemeResId() is already a (hidden) method of the platform's ContextThemeWrapper.
     */
    @get:JvmName("getAppThemeResId")
    var themeResId = R.style.AppTheme_Normal

    fun setTitleResource(titleResource: Int) {
        setToolbarTitle(getString(titleResource))
    }

    /**
     * If the layout has no emtToolbar, the title is dropped, but any existing support action bar
     * still gets the up button and its spoken description.
     */
    fun setToolbarTitle(text: String?) {
        val toolbar = findViewById<Toolbar>(R.id.emtToolbar)
        if (toolbar != null) {
            toolbar.setTitle(text)
            setSupportActionBar(toolbar)
        }

        val ab = supportActionBar
        ab?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeActionContentDescription(getString(R.string.back_button))
        }
    }

    /**
     * -1 means not yet resolved, so the colour is looked up once per activity; a resolved colour
     * whose ARGB int is -1 (opaque white) is looked up again on every read.
     */
    private var themeColorValue = -1
    val themeColor: Int
        get() {
            if (themeColorValue == -1) {
                // From API 22 the colour comes from the ThemeColorAzul attribute of the current
                // theme, so contrast themes can change it; older releases always get the fixed
                // _ColorAzul resource.
                themeColorValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    ThemeHelper.getInstance().getThemeColor(this, themeResId, R.attr.ThemeColorAzul)
                else
                    ContextCompat.getColor(this, R.color._ColorAzul)
            }
            return themeColorValue
        }

    /**
     * Opens the MainActivity, clearing the activities above it.
     */
    protected fun navigateToMain() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        // With CLEAR_TOP, if a MainActivity is already in the task, every activity above it is
        // finished, so back from main does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Reconfigure toolbar
     */

    fun reconfigureToolBar(title: String?, subtitle: String? = null) {
        supportActionBar?.let {
            // A null argument leaves the current title or subtitle unchanged, so
            // reconfigureToolBar(null, "x") changes only the subtitle.
            title?.let { title -> it.title = title }
            subtitle?.let { subTitle -> it.subtitle = subTitle }
        }
    }

    fun setHomeUpEnabled(enabled: Boolean) {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(enabled)
            it.setHomeButtonEnabled(enabled )
        }
    }

    /**
     * Puts the description of the up button.
     *
     * @param newContentDescription
     */
    fun setHomeContentDescription(newContentDescription: String) {
        supportActionBar?.setHomeActionContentDescription(newContentDescription)
    }


    override fun onClick(v: View) {}

    /**
     * Contrast 1 and 2 select the high and very high contrast styles; any other value keeps
     * AppTheme_Normal. It must run before any view is inflated for setTheme to take effect.
     */
    open fun applyContrastTheme() {
        when (PreferencesStore.getInstance(this).contrast) {
            1 -> {
                themeResId = R.style.AppTheme_AltoContraste
                setTheme(themeResId)
            }
            2 -> {
                themeResId = R.style.AppTheme_MuyAltoContraste
                setTheme(themeResId)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        window.setFormat(PixelFormat.RGBA_8888)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so the theme chosen here is the one super.onCreate and later setContentView
        // calls use.
        applyContrastTheme()

        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Handle item selection
        when (menuItem.itemId) {
            // Up simply finishes this activity, returning to whatever screen launched it rather
            // than a declared parent.
            android.R.id.home -> finish()
            R.id.action_home -> {
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(menuItem)
        }
        // Reached only for the two handled items; every other id has already returned the
        // superclass result.
        return true
    }

    override fun onPause() {
        super.onPause()
        if (EmtApp.trajectoryController == null) EmtApp.unregisterReceivers()
    }

    override fun onResume() {
        super.onResume()

        // Only these two screens need location, so only they warn when GPS is off; the check
        // repeats on every resume.
        if ((this is TrayectoActivity || this is SeguimientoActivity) && !TransitUtils.isGpsEnabled(this)) {
            DialogHelper.getInstance().showGpsDisabledDialog(this)
        }

        if (EmtApp.trajectoryController == null) EmtApp.unregisterReceivers()
    }
}
