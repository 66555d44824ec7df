package base

import androidx.fragment.app.Fragment

/**
 * Base of the user screens' fragments (login, register, password and personal area flows). They
 * reach their host activity through `activity` and bind their own layouts, so it adds nothing to
 * Fragment.
 */
abstract class BaseFragment : Fragment()
