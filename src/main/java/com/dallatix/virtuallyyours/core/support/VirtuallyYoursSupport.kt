package com.dallatix.virtuallyyours.core.support

/** Records which content types the app uses. */
object VirtuallyYoursSupport {

    /** The value given to [usingAllTypes] (0 until then). */
    var usedTypes: Int = 0
        private set

    @JvmStatic
    fun usingAllTypes(types: Int) {
        usedTypes = types
    }
}
