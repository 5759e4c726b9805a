/*
 * Models a posted question with its author's name and profile image, up to three category strings,
 * follower and answer counts, a split posting time plus a timestamp, a description, ids and a
 * right_answer string. It implements Parcelable: writeToParcel writes all 18 properties, and the
 * nested Creator, exposed as CREATOR, rebuilds a Question by reading them back through the full
 * constructor. Values carry no names in the parcel, so the write order, the read order and the
 * constructor's parameter order must stay identical.
 */
package com.solrero.solrero.Models

import android.os.Parcel
import android.os.Parcelable

class Question : Parcelable {

    var profile_image : String = ""
    var user_name : String = ""
    var status : String = ""
    var question_photo : String = ""
    var category_1 : String = ""
    var category_2 : String = ""
    var category_3 : String = ""
    var follower_count : Int = 0
    var answer_count : Int = 0
    var month : Int = 0
    var day : Int = 0
    var hour : Int = 0
    var minute : Int = 0
    var timestamp : String = ""
    var description : String = ""
    var user_id : String = ""
    var question_id : String = ""
    var right_answer : String = ""

    constructor(profile_image : String,
                user_name : String,
                status : String,
                question_photo : String,
                category_1 : String,
                category_2 : String,
                category_3 : String,
                follower_count : Int,
                answer_count : Int,
                month : Int,
                day : Int,
                hour : Int,
                minute : Int,
                timestamp : String,
                description : String,
                user_id : String,
                question_id : String,
                right_answer : String) {

        this.profile_image = profile_image
        this.user_name = user_name
        this.status = status
        this.question_photo = question_photo
        this.category_1 = category_1
        this.category_2 = category_2
        this.category_3 = category_3
        this.follower_count = follower_count
        this.answer_count = answer_count
        this.month = month
        this.day = day
        this.hour = hour
        this.minute = minute
        this.timestamp = timestamp
        this.description = description
        this.user_id = user_id
        this.question_id = question_id
        this.right_answer = right_answer

    }

    constructor()

    /**
     * Returns 0, so no special contents such as file descriptors are reported for this object.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes seven strings, then six ints from follower_count to minute, then five strings; flags
     * is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(profile_image)
        parcel.writeString(user_name)
        parcel.writeString(status)
        parcel.writeString(question_photo)
        parcel.writeString(category_1)
        parcel.writeString(category_2)
        parcel.writeString(category_3)
        parcel.writeInt(follower_count)
        parcel.writeInt(answer_count)
        parcel.writeInt(month)
        parcel.writeInt(day)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
        parcel.writeString(timestamp)
        parcel.writeString(description)
        parcel.writeString(user_id)
        parcel.writeString(question_id)
        parcel.writeString(right_answer)
    }

    class Creator : Parcelable.Creator<Question> {
        // Reads the fields in the order writeToParcel writes them
        override fun createFromParcel(src: Parcel): Question {
            // Arguments are evaluated left to right and each read advances the parcel, so the
            // eighth value read lands in follower_count. Adding a property means changing this
            // call, writeToParcel and the constructor together.
            return Question(src.readString(), src.readString(), src.readString(), src.readString(), src.readString(),
                    src.readString(), src.readString(), src.readInt(), src.readInt(), src.readInt(), src.readInt(),
                    src.readInt(), src.readInt(), src.readString(), src.readString(), src.readString(), src.readString(),
                    src.readString())
        }
        /**
         * Returns an array of the given size filled with nulls, so size 3 gives three null slots.
         */
        override fun newArray(size: Int): Array<Question?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
    @JvmField val CREATOR : Parcelable.Creator<Question> = Creator()
}
}
