// Plain stand-in for the image cropper's CropImage: asks for an image and hands the picked image back uncropped.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203

    fun activity(): ActivityBuilder = ActivityBuilder()

    // The result of the request: the picked image (null when nothing was picked).
    fun getActivityResult(data: Intent?): ActivityResult = ActivityResult(data?.data)

    class ActivityBuilder {
        // Guidelines only shape a cropping screen, which this stand-in has not.
        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        // The answer arrives in activity.onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        fun start(activity: Activity) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri?)
}
