package com.dallatix.lamborghini.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.dataSource.SheetItemViewModel
import com.dallatix.utilities.BaseFragment

/**
 * A fragment that shows the image of a [SheetItemViewModel].
 * Use the {@link CarFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
class CarFragment : BaseFragment() {

    private lateinit var mSheetItemViewModel: SheetItemViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The item is read under the key newInstance writes. If arguments or the parcelable are
        // missing, mSheetItemViewModel stays uninitialised and reading it in onViewCreated
        // throws, so instances must come from newInstance.
        arguments?.let {
            it.getParcelable<SheetItemViewModel>("PARCELABLE_VIEW_MODEL")?.run {
                mSheetItemViewModel = this
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageView = requireView().findViewById<ImageView>(R.id.image)
        // The image at imagePath is loaded into the same view looked up above, with the load tied
        // to that view's context.
        Glide
            .with(imageView.context)
            .load(mSheetItemViewModel.imagePath)
            .into(requireView().findViewById(R.id.image))
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param sheetItemViewModel The item to show.
         * @return A new instance of fragment CarFragment.
         */
        fun newInstance(sheetItemViewModel: SheetItemViewModel) =
            CarFragment().apply {
                // This key must match the one onCreate reads.
                arguments = Bundle().apply {
                    putParcelable("PARCELABLE_VIEW_MODEL", sheetItemViewModel)
                }
            }
    }
}
