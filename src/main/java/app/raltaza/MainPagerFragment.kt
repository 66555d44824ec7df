/*
 * Builds the main pager. It works out the screen's diagonal size in inches, decides whether to
 * show a page indicator, and passes both flags to HistoryPagerAdapter together with the child
 * fragment manager. When the indicator is shown, a page-change listener keeps its selected dot in
 * step with the ViewPager. If no activity is attached, the inflated layout is returned without any
 * of this setup.
 */
package app.raltaza

import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.adapter.HistoryPagerAdapter
import app.core.PreferencesStore
import com.rd.PageIndicatorView
import es.beldevo.emt.EmtApp
import es.beldevo.emt.R
import es.beldevo.emt.activities.MainActivity
import kotlin.math.pow
import kotlin.math.sqrt

class MainPagerFragment : Fragment() {

    /**
     * Returns 14 when the holy-week setting in PreferencesStore is on, and 13 otherwise.
     */
    fun getPageLimit(activity: AppCompatActivity): Int {
        return if (PreferencesStore.getInstance(activity.application as EmtApp).isHolyWeekActivationEnabled)
            14
        else
            13
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.main_fragment, container, false)
        val activity = activity

        if (activity != null) {
            val application = activity.application as EmtApp

            // These defaults apply on SDK levels at or below JELLY_BEAN: the indicator is shown
            // and the screen is not treated as large.
            var hasPageIndicator = true
            var is7InchOrMore = false

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                val metrics = DisplayMetrics()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // If no display is available, the metrics stay zero. Then 0 / 0.0 gives NaN,
                    // the comparison below is false, and the screen is not treated as large.
                    activity.display?.getRealMetrics(metrics)
                } else {
                    @Suppress("DEPRECATION")
                    activity.windowManager?.defaultDisplay?.getRealMetrics(metrics)
                }
                val widthPixels = metrics.widthPixels
                val heightPixels = metrics.heightPixels
                val widthDpi = metrics.xdpi.toDouble()
                val heightDpi = metrics.ydpi.toDouble()
                // Example: 1080 x 1920 px at 420 dpi gives about 2.57 x 4.57 inches, a diagonal of
                // about 5.24, which is above the 4.5 threshold, so the flag is true.
                val widthInches = widthPixels / widthDpi
                val heightInches = heightPixels / heightDpi
                val diagonalInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
                is7InchOrMore = diagonalInches > 4.5

                if (activity is MainActivity)
                    // getPageLimit only returns 13 or 14, so this is true whenever the host is a
                    // MainActivity.
                    hasPageIndicator = getPageLimit(activity) > 12
            }

            val viewPagerAdapter = HistoryPagerAdapter(
                childFragmentManager,
                application,
                hasPageIndicator,
                is7InchOrMore
            )

            var pageIndicator: PageIndicatorView? = null
            if (hasPageIndicator) {
                pageIndicator = view.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
                pageIndicator?.visibility = View.VISIBLE
            }

            val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
            viewPager.adapter = viewPagerAdapter
            viewPager.clearOnPageChangeListeners()
            if (hasPageIndicator) {
                viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                    override fun onPageSelected(position: Int) {
                        // The page position goes straight to the indicator, so the adapter's page
                        // count has to match the indicator's dots.
                        pageIndicator?.setSelected(position)
                    }
                })
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object MainPagerFragmentFactory {

        fun newInstance(): MainPagerFragment {
            return MainPagerFragment()
        }
    }
}
