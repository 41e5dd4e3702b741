package com.dallatix.utilities

import androidx.fragment.app.Fragment

/**
 * Base fragment: finds its listener in the parent fragment first, then in the host activity.
 */
open class BaseFragment : Fragment() {

    fun <T> getTarget(clazz: Class<T>): T? {
        parentFragment?.let { if (clazz.isInstance(it)) return clazz.cast(it) }
        activity?.let { if (clazz.isInstance(it)) return clazz.cast(it) }
        return null
    }
}
