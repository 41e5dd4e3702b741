/*
 * Wraps a list of gallery items and parcels it as an Int count followed by each item in order,
 * delegating every element to GalleryItemViewModel's write and create methods. The count prefix
 * lets a reader stop exactly at the end of this list.
 */
package com.dallatix.lamborghini.dataSource

import android.os.Parcel
import android.os.Parcelable

data class GalleryViewModel(
    val itemViewModelList: ArrayList<GalleryItemViewModel>
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(itemViewModelList.size)
        for (item in itemViewModelList) {
            item.writeToParcel(dest, flags = 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<GalleryViewModel> {
        override fun createFromParcel(parcel: Parcel): GalleryViewModel {
            var size = parcel.readInt()
            val itemViewModelList = ArrayList<GalleryItemViewModel>(size)

            // The loop counts down from the stored size: with 2 it reads two items and stops at 0,
            // while a size of 0 reads nothing.
            while (size != 0) {
                itemViewModelList.add(GalleryItemViewModel.CREATOR.createFromParcel(parcel))
                size--
            }

            return GalleryViewModel(itemViewModelList)
        }

        override fun newArray(size: Int): Array<GalleryViewModel?> {
            return Array(size) { null }
        }
    }
}
