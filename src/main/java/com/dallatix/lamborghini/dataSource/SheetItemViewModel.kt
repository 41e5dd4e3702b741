/*
 * Describes one sheet entry with texts, audio and image locations, and a Floor. It parcels all
 * eight fields in declaration order. The Floor enum travels as its constant name and is restored
 * with Floor.valueOf, so the writing and reading sides must agree on the constant names.
 */
package com.dallatix.lamborghini.dataSource

import android.os.Parcel
import android.os.Parcelable

data class SheetItemViewModel(
    val id: Long,
    val title: String,
    val subtitle: String,
    val description: String,
    val audioPath: String,
    val imagePath: String,
    val imageUrl: String,
    val floor: Floor
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(description)
        dest.writeString(audioPath)
        dest.writeString(imagePath)
        dest.writeString(imageUrl)
        // Writing the name rather than the ordinal keeps the stored value independent of the order
        // of the constants.
        dest.writeString(floor.name)
    }

    companion object CREATOR : Parcelable.Creator<SheetItemViewModel> {
        override fun createFromParcel(parcel: Parcel): SheetItemViewModel {
            return SheetItemViewModel(
                id = parcel.readLong(),
                title = parcel.readString()!!,
                subtitle = parcel.readString()!!,
                description = parcel.readString()!!,
                audioPath = parcel.readString()!!,
                imagePath = parcel.readString()!!,
                imageUrl = parcel.readString()!!,
                floor = Floor.valueOf(parcel.readString()!!)
            )
        }

        /**
         * Returns a typed array of the requested size filled with nulls, as Parcelable.Creator
         * requires for array unmarshalling.
         */
        override fun newArray(size: Int): Array<SheetItemViewModel?> {
            return Array(size) { null }
        }
    }
}
