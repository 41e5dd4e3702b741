/*
 * Holds one gallery entry's id, three texts and an image path. It writes these fields to an
 * Android Parcel and rebuilds them from one, and GalleryViewModel reuses both methods for each
 * element of its list.
 */
package com.dallatix.lamborghini.dataSource

import android.os.Parcel
import android.os.Parcelable

data class GalleryItemViewModel(
    val id: Long,
    val title: String,
    val subtitle: String,
    val description: String,
    val imagePath: String,
) : Parcelable {

    override fun describeContents() = 0

    /**
     * A Parcel stores values by position, not by name, so this order must match the read order in
     * createFromParcel; reordering one side alone misaligns every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(description)
        dest.writeString(imagePath)
    }

    companion object CREATOR : Parcelable.Creator<GalleryItemViewModel> {
        override fun createFromParcel(parcel: Parcel): GalleryItemViewModel {
            // Each readString result is asserted non-null with !!, so a Parcel holding a null
            // string throws here instead of yielding a null field.
            return GalleryItemViewModel(
                id = parcel.readLong(),
                title = parcel.readString()!!,
                subtitle = parcel.readString()!!,
                description = parcel.readString()!!,
                imagePath = parcel.readString()!!,
            )
        }

        override fun newArray(size: Int) = Array<GalleryItemViewModel?>(size) { null }
    }
}
