/*
 * Supplies the pages of a view pager, each a HomeFragment built with arguments for its page number
 * and the large and paginated flags; the paginated flag fixes the page count at two, and otherwise
 * there is one page.
 */
package app.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import es.beldevo.emt.EmtApp

import app.raltaza.HomeFragment

class HistoryPagerAdapter(fm: FragmentManager, private val context: EmtApp, private val paginated: Boolean, private val large: Boolean) : FragmentPagerAdapter(fm) {

    private val pageCount: Int

    init {
        pageCount = if (paginated) {
            2
        } else {
            1
        }
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun getItem(position: Int): Fragment {

        val args = Bundle()
        // Pages are numbered from one, so position 0 gets PAGEARG 1 and position 1 gets 2.
        args.putInt("PAGEARG", position + 1)
        args.putBoolean("LARGEARG", large)
        args.putBoolean("PAGINATEDARG", paginated)


        val fragment = Fragment.instantiate(context, HomeFragment::class.java.name, args)

        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }

}
