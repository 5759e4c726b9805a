// Stand-in for the image cropper's CropImageView: only the Guidelines choice the callers name.
package com.theartofdev.edmodo.cropper

object CropImageView {
    enum class Guidelines { ON }
}
