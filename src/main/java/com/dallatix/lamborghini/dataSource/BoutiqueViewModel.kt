/*
 * Carries one boutique screen's id, texts and two GalleryViewModel instances, and makes them
 * Parcelable. Reading must mirror writing field for field: the long id, three strings, the two
 * nested galleries, then the last string.
 */
package com.dallatix.lamborghini.dataSource

import android.os.Parcel
import android.os.Parcelable

data class BoutiqueViewModel(val id: Long, val title: String, val subtitle: String, val instruction1: String, val imageSwitcher: GalleryViewModel, val galleryViewModel: GalleryViewModel, val instruction2: String) : Parcelable {
    /**
     * A null string in the parcel throws here because of the non-null assertions. Each gallery is
     * read by GalleryViewModel's own creator, in the order writeToParcel wrote it.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            GalleryViewModel.CREATOR.createFromParcel(parcel),
            GalleryViewModel.CREATOR.createFromParcel(parcel),
            parcel.readString()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(instruction1)
        imageSwitcher.writeToParcel(parcel, 0)
        galleryViewModel.writeToParcel(parcel, 0)
        parcel.writeString(instruction2)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BoutiqueViewModel> {
        override fun createFromParcel(parcel: Parcel): BoutiqueViewModel {
            return BoutiqueViewModel(parcel)
        }

        override fun newArray(size: Int): Array<BoutiqueViewModel?> {
            return arrayOfNulls(size)
        }
    }
}
