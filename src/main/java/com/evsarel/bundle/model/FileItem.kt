/*
 * Holds one listed file's name, sizes, path, optional bitmap and modification date, and flattens
 * it into a Parcel so it can be passed between Android components. writeToParcel and
 * Creator.createFromParcel must handle the fields in the same order. Each of the two nullable
 * fields is preceded by an int flag.
 */
package com.evsarel.bundle.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

class FileItem(
    var name: String,
    val sizeInKb: Long,
    val formattedSizeInMb: String,
    val path: String,
    val drawable: Bitmap?,
    val lastModifiedDate: Long?,
    val lastModifiedFormattedDate: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(name)
        parcel.writeLong(sizeInKb)
        parcel.writeString(formattedSizeInMb)
        parcel.writeString(path)
        // The 1/0 marker tells the reader whether bitmap data follows. Without it, a null bitmap
        // would shift every later read.
        parcel.writeInt(
            if (drawable != null) 1 else 0
        )
        if (drawable != null) {
            drawable.writeToParcel(parcel, 0)
        }
        parcel.writeInt(
            if (lastModifiedDate != null) 1 else 0
        )
        if (lastModifiedDate != null) {
            parcel.writeLong(lastModifiedDate)
        }
        parcel.writeString(lastModifiedFormattedDate)
    }

    class Creator : Parcelable.Creator<FileItem> {
        /**
         * Reads fields in exactly the order writeToParcel wrote them. A zero flag means the bitmap
         * or date was skipped, so that field becomes null.
         */
        override fun createFromParcel(parcel: Parcel): FileItem {
            return FileItem(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() != 0) {
                    Bitmap.CREATOR.createFromParcel(parcel)
                } else {
                    null
                },
                if (parcel.readInt() != 0) {
                    parcel.readLong()
                } else {
                    null
                },
                parcel.readString()!!
            )
        }

        override fun newArray(i: Int): Array<FileItem?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileItem> = Creator()
    }
}
