/*
 * Inflates language_item with no parent and writes the bound item's description into its label.
 * Set item first, then call executePendingBindings.
 */
package com.dallatix.lamborghini.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.dataSource.LanguageItemViewModel

/**
 * Hand-written binding for layout/language_item: shows the item's description.
 */
class LanguageItemBinding private constructor(val root: View) {

    var item: LanguageItemViewModel? = null

    fun executePendingBindings() {
        // The label is looked up again on every call, and a null item clears the text.
        root.findViewById<TextView>(R.id.lblLanguageItem).text = item?.description
    }

    companion object {
        fun inflate(inflater: LayoutInflater): LanguageItemBinding =
            LanguageItemBinding(inflater.inflate(R.layout.language_item, null, false))
    }
}
