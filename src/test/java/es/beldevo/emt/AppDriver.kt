package es.beldevo.emt

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.io.File

/**
 * Drives the app as a user would, under Robolectric: starts the launcher activity that the manifest
 * names (Robolectric has already created the manifest's Application), follows the activities it starts,
 * taps views by id name or text, types, picks menu items, presses back and lets the looper and the
 * server replacement's answers run. Used by the start command (AppRun) and by the job tests.
 */
class AppDriver {

    private val stack = ArrayList<ActivityController<out Activity>>()

    val activity: Activity get() = stack.last().get()

    /** Starts the launcher activity of the manifest and waits for what it starts. */
    fun start(waitMs: Long = 3000): AppDriver {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        // a phone always has an ANDROID_ID (the stop-on-demand requests send it); Robolectric's has none
        if (android.provider.Settings.Secure.getString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        }
        open(Intent(launch).setClassName(app, name))
        return waitFor(waitMs)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /**
     * Runs the main looper for up to [ms] of real time, its clock moving with it (so that delayed posts
     * run), so that background work and network answers land.
     */
    fun waitFor(ms: Long = 1000): AppDriver {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            follow()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        follow()
        return this
    }

    /** Opens the activities that were started and drops the finished ones. */
    private fun follow() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component == null) continue // a browser, the dialer, settings...: outside the app
            if (next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
                while (stack.size > 0 && stack.last().get().javaClass.name != next.component!!.className) {
                    stack.removeAt(stack.size - 1).pause().stop().destroy()
                }
                // as Android does: a singleTop target gets the intent; a standard one is finished and created anew
                val singleTop = next.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ||
                    app.packageManager.getActivityInfo(next.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                if (stack.isNotEmpty() && singleTop) { stack.last().newIntent(next); continue }
                if (stack.isNotEmpty()) stack.removeAt(stack.size - 1).pause().stop().destroy()
            }
            open(next)
        }
        while (stack.size > 1 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().resume()
        }
        val finished = stack.filter { it.get().isFinishing && it !== stack.last() }
        stack.removeAll(finished.toSet())
    }

    private fun roots(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        val decor = activity.window.decorView
        return if (dialog != null && dialog.isShowing) listOf(dialog.window!!.decorView, decor) else listOf(decor)
    }

    /** The first visible view, in the shown dialog first, whose id name or text is [target]. */
    fun find(target: String): View? {
        val id = activity.resources.getIdentifier(target, "id", activity.packageName)
        for (root in roots()) {
            if (id != 0) root.findViewById<View>(id)?.let { if (it.isShown) return it }
            views(root).firstOrNull { it is TextView && it.isShown && it.text.toString().equals(target, true) }?.let { return it }
        }
        return null
    }

    fun tap(target: String): AppDriver {
        var view: View? = find(target) ?: error("no view '$target' on ${screen()}")
        while (view != null && !view.isClickable) view = view.parent as? View
        (view ?: find(target)!!).performClick()
        return waitFor(500)
    }

    fun type(target: String, text: String): AppDriver {
        (find(target) as? EditText ?: error("no field '$target' on ${screen()}")).setText(text)
        return waitFor(100)
    }

    /** Types [text] into a search view or a field and submits it, as the keyboard's search/enter key does. */
    fun submit(target: String, text: String): AppDriver {
        when (val view = find(target)) {
            is androidx.appcompat.widget.SearchView -> view.setQuery(text, true)
            is android.widget.SearchView -> view.setQuery(text, true)
            is EditText -> { view.setText(text); view.onEditorAction(view.imeOptions and android.view.inputmethod.EditorInfo.IME_MASK_ACTION) }
            else -> error("no search view or field '$target' on ${screen()}")
        }
        return waitFor(500)
    }

    fun menu(idName: String): AppDriver {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        shadowOf(activity).clickMenuItem(id)
        return waitFor(500)
    }

    fun back(): AppDriver {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.onBackPressed() else activity.onBackPressed()
        return waitFor(500)
    }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** The texts a user sees: in the shown dialog, then on the screen. */
    fun texts(): List<String> = roots().flatMap { root ->
        views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }.toList()
    }

    fun title(): String = ((activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title ?: "").toString()

    fun screen(): String = "${activity.javaClass.simpleName} \"${title()}\": ${texts().joinToString(" | ")}"

    /** Saves a PNG of the screen (and of the dialog shown over it). */
    fun png(file: File): File {
        file.parentFile?.mkdirs()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val d = dialog.window!!.decorView
            canvas.save()
            canvas.translate(((decor.width - d.width) / 2).toFloat(), ((decor.height - d.height) / 2).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /** Starts the server replacement and points the app's clients at it (before the Application starts). */
        fun startServer(): String = StubServer.start(0)
    }
}
