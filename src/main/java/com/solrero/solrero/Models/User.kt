/*
 * Holds a user's phone, id, name, profile image string, token, title and age, all as strings, and
 * makes them Parcelable. writeToParcel writes the seven strings in declaration order. The nested
 * Creator, published as the static CREATOR field, reads them back in that same order into the full
 * constructor.
 */
package com.solrero.solrero.Models

import android.os.Parcel
import android.os.Parcelable

class User : Parcelable {

    var phone : String = ""
    var user_id : String = ""
    var name : String = ""
    var profile_image : String = ""
    var token : String = ""
    var title : String = ""
    var age : String = ""



    constructor(phone : String,
                user_id : String,
                name : String,
                profile_image : String,
                token : String,
                title : String,
                age : String) {

        this.phone = phone
        this.user_id = user_id
        this.name = name
        this.profile_image = profile_image
        this.token = token
        this.title = title
        this.age = age

    }

    /**
     * Leaves all seven properties as empty strings.
     */
    constructor()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes only strings, so age travels as text; flags is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(phone)
        parcel.writeString(user_id)
        parcel.writeString(name)
        parcel.writeString(profile_image)
        parcel.writeString(token)
        parcel.writeString(title)
        parcel.writeString(age)

    }

    class Creator : Parcelable.Creator<User> {
        // Reads the fields in the order writeToParcel writes them
        override fun createFromParcel(src: Parcel): User {
            return User(src.readString(), src.readString(), src.readString(), src.readString(), src.readString(),
                    src.readString(), src.readString())
        }
        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR : Parcelable.Creator<User> = Creator()
    }
}
