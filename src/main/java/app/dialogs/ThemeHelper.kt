package app.dialogs

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Menu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import es.beldevo.emt.R
import es.beldevo.emt.activities.BaseActivity

/**
 * Reads the ThemeColor and ThemeDrawable attributes of one of the app's themes (AppTheme.Normal,
 * the contrast themes...), whichever theme the context itself is using.
 */
class ThemeHelper private constructor() {

    /**
     * The colour that attr holds in the theme themeResId; 0 when the theme does not define it.
     */
    fun getThemeColor(context: Context, themeResId: Int, attr: Int): Int {
        val typedArray = context.obtainStyledAttributes(themeResId, intArrayOf(attr))
        val color = typedArray.getColor(0, 0)
        typedArray.recycle()
        return color
    }

    /**
     * The drawable resource id that attr names in the theme themeResId; 0 when the theme does not
     * define it.
     */
    fun getResourceFromAttr(context: Context, themeResId: Int, attr: Int): Int {
        val typedArray = context.obtainStyledAttributes(themeResId, intArrayOf(attr))
        val resourceId = typedArray.getResourceId(0, 0)
        typedArray.recycle()
        return resourceId
    }

    /**
     * The drawable that attr names in the theme themeResId.
     */
    fun getThemedDrawable(context: Context, themeResId: Int, attr: Int): Drawable? {
        return ContextCompat.getDrawable(context, getResourceFromAttr(context, themeResId, attr))
    }

    /**
     * Tints the icons of the menu's items with the ThemeColorAzul of the activity's theme, the
     * colour of the toolbar icons.
     */
    fun applyMenuTheme(activity: BaseActivity, menu: Menu) {
        val color = getThemeColor(activity, activity.themeResId, R.attr.ThemeColorAzul)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.icon?.let { icon ->
                val tinted = DrawableCompat.wrap(icon).mutate()
                DrawableCompat.setTint(tinted, color)
                item.icon = tinted
            }
        }
    }

    /**
     * Tints the drawable (an action view's icon) with color, as applyMenuTheme does for menu icons.
     */
    fun applyToDrawable(activity: BaseActivity, drawable: Drawable, color: Int) {
        DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color)
    }

    companion object {
        private var instance: ThemeHelper? = null

        @Synchronized
        fun getInstance(): ThemeHelper {
            if (instance == null) {
                instance = ThemeHelper()
            }
            return instance as ThemeHelper
        }
    }
}
