/*
 * Carries a list of sheet items through a Parcel by writing the item count and then each item in
 * list order; the creator must read them back in exactly that order.
 */
package com.dallatix.lamborghini.dataSource

import android.os.Parcel
import android.os.Parcelable

data class SheetViewModel(val itemViewModelList: ArrayList<SheetItemViewModel>)
    : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(itemViewModelList.size)
        for(model in itemViewModelList) {
            model.writeToParcel(dest, 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<SheetViewModel> {
        override fun createFromParcel(parcel: Parcel): SheetViewModel {
            // The count comes first, so a list of 3 items is read as 3 followed by three item
            // records.
            val listSize =  parcel.readInt()
            val list = ArrayList<SheetItemViewModel>(listSize).apply {
                repeat (listSize) {
                    add(SheetItemViewModel.createFromParcel(parcel))
                }
            }
            return SheetViewModel(list)
        }

        override fun newArray(size: Int): Array<SheetViewModel?> {
            return arrayOfNulls(size)
        }
    }
}
