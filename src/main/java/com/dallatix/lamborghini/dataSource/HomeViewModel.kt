/*
 * Groups four text fields with two image galleries and parcels them in a fixed sequence: four
 * strings, then the top gallery, then the bottom gallery. Each nested gallery writes its own count
 * prefix, so createFromParcel can read the two lists back to back from the same Parcel.
 */
package com.dallatix.lamborghini.dataSource

import android.os.Parcel
import android.os.Parcelable

data class HomeViewModel(
    var title: String = "",
    var subtitle: String = "",
    val topTitle: String = "",
    val topSubtitle: String = "",
    var topImages: GalleryViewModel = GalleryViewModel(arrayListOf()),
    var bottomImages: GalleryViewModel = GalleryViewModel(arrayListOf()),
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(topTitle)
        dest.writeString(topSubtitle)
        // The nested galleries are written without any header, so the read side must call
        // GalleryViewModel.createFromParcel in this same top-then-bottom order.
        topImages.writeToParcel(dest, 0)
        bottomImages.writeToParcel(dest, 0)
    }

    companion object CREATOR : Parcelable.Creator<HomeViewModel> {
        override fun createFromParcel(parcel: Parcel): HomeViewModel {
            return HomeViewModel(
                title = parcel.readString()!!,
                subtitle = parcel.readString()!!,
                topTitle = parcel.readString()!!,
                topSubtitle = parcel.readString()!!,
                topImages = GalleryViewModel.createFromParcel(parcel),
                bottomImages = GalleryViewModel.createFromParcel(parcel),
            )
        }

        override fun newArray(size: Int): Array<HomeViewModel?> {
            return Array(size) { null }
        }
    }
}
