/*
 * Holds a type code and a name and carries them through a Parcel. writeToParcel writes the int and
 * then the string, and the Parcel constructor reads them back in that same order, so the two must
 * change together. copy returns a new instance with the same values.
 */
package com.gardavio.android.armada.sdk

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable info of Armada
 */
class ArmadaInfo : Parcelable {
    private var type: Int = 0
    private var name: String? = null

    fun getType() = type

    fun setType(type: Int) {
        this.type = type
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun getName() = name

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(name)
    }

    constructor()

    protected constructor(parcel: Parcel) {
        type = parcel.readInt()
        name = parcel.readString()
    }

    fun copy(): ArmadaInfo {
        val info = ArmadaInfo()
        info.type = this.type
        info.name = this.name

        return info
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ArmadaInfo> = object : Parcelable.Creator<ArmadaInfo> {
            // Rebuilds an instance through the protected Parcel constructor; Android's Parcelable
            // contract requires this static CREATOR.
            override fun createFromParcel(parcel: Parcel): ArmadaInfo {
                return ArmadaInfo(parcel)
            }

            override fun newArray(size: Int): Array<ArmadaInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
