/*
 * Shows one SheetItemViewModel as a title and a subtitle. newInstance stores the model in the
 * argument bundle under "PARCELABLE_VIEW_MODEL", onCreate reads it back, and onViewCreated writes
 * its fields into the inflated layout, so the fragment has to be created through newInstance.
 */
package com.dallatix.lamborghini.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dallatix.extensions.fromHtml
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.dataSource.SheetItemViewModel
import com.dallatix.utilities.BaseFragment

class GalleryFragment : BaseFragment() {

    private lateinit var mSheetItemViewModel : SheetItemViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the arguments or the key are absent, the lateinit field stays unset, and the first
        // read in onViewCreated throws UninitializedPropertyAccessException.
        arguments?.getParcelable<SheetItemViewModel>("PARCELABLE_VIEW_MODEL")?.let {
            mSheetItemViewModel = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the title goes through fromHtml; the subtitle is set as given.
        view.findViewById<TextView>(R.id.lblTitle).text = mSheetItemViewModel.title.fromHtml
        view.findViewById<TextView>(R.id.lblSubtitle).text = mSheetItemViewModel.subtitle

    }

    companion object {
        fun newInstance(sheetItemViewModel : SheetItemViewModel) =
            GalleryFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("PARCELABLE_VIEW_MODEL", sheetItemViewModel)
                }
            }
    }
}
