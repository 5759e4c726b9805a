/*
 * Holds one answer to a question as mutable properties: its text, a photo string, the ids of its
 * user and question, a like count, a month, day, hour and minute split kept alongside a separate
 * timestamp string, and a status. Unlike Question and User, it is not Parcelable.
 */
package com.solrero.solrero.Models

class Answer {
    var text : String = ""
    var answer_photo : String = ""
    var user_id : String = ""
    var question_id : String = ""
    var answer_id : String = ""
    var like_count : Int = 0
    var month : Int = 0
    var day : Int = 0
    var hour : Int = 0
    var minute : Int = 0
    var timestamp : String = ""
    var status : String = ""


    constructor(text : String,
                answer_photo : String,

                user_id : String,
                question_id : String,
                answer_id : String,
                like_count : Int,
                month : Int,
                day : Int,
                hour : Int,
                minute : Int,
                timestamp : String,
                status : String) {

        this.text = text
        this.answer_photo = answer_photo

        this.user_id = user_id
        this.question_id = question_id
        this.answer_id = answer_id
        this.like_count = like_count
        this.month = month
        this.day = day
        this.hour = hour
        this.minute = minute
        this.timestamp = timestamp
        this.status = status

    }

    /**
     * Leaves every property at its declared default, which is empty strings and zero counts and
     * time parts.
     */
    constructor()

}
