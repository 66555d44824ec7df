/*
 * Fragment that only inflates its EmptyFragmentBinding layout and returns the root view, keeping
 * the binding in a field without attaching it to the parent during inflation.
 */
package es.beldevo.emt.user.common.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ticket.databinding.EmptyFragmentBinding
import base.BaseFragment

class EmptyFragment : BaseFragment() {

    private var binding: EmptyFragmentBinding? = null

    companion object {
        private val TAG = EmptyFragment::class.java.simpleName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        binding = EmptyFragmentBinding.inflate(inflater, container, false)
        return binding?.root
    }
}
