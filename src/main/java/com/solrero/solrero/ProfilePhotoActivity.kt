/*
 * Lets the signed-in user crop a profile photo, compress it to JPEG and upload it to Firebase
 * Storage, then save its download URL in the user's database record and open MainActivity. The add
 * button first passes a permission check in getPermission_2 and then opens the cropper.
 * onActivityResult stores the cropped URI in getImageGallery and shows a preview. The done button
 * hands that URI to backgroundCompressImage, which compresses it off the main thread and calls
 * uploadImageToFirebase from onPostExecute. If no photo was picked, done goes straight to
 * MainActivity.
 */
package com.solrero.solrero

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayOutputStream

class ProfilePhotoActivity: AppCompatActivity() {
    /**
     * Set only by a successful crop in onActivityResult; while null, the done button skips
     * compression and upload.
     */
    var getImageGallery: Uri? = null
    /**
     * Becomes true only in getPermission_2 when all three permissions are granted; from then on
     * the add button opens the cropper directly.
     */
    var permission = false

    /**
     * Decodes the image in doInBackground, compresses it at JPEG quality 90, and passes the bytes
     * back to the activity in onPostExecute, which runs on the main thread, so the upload code can
     * touch views.
     */
    class backgroundCompressImage: AsyncTask<android.net.Uri, Double, ByteArray> {
        private var activity: ProfilePhotoActivity

        var myBitmap: Bitmap? = null

        // Firebase'e belirli bir boyutta göndermemiz gerektigi icin kullanilir.
        constructor(activity: ProfilePhotoActivity) {
            this.activity = activity
        }

        /**
         * With a bitmap already supplied, doInBackground skips decoding the URI.
         */
        constructor(activity: ProfilePhotoActivity, myBitmap: Bitmap): this(activity) {
            this.myBitmap = myBitmap
        }

        /**
         * Only the first URI is read; any others passed to execute are ignored.
         */
        override fun doInBackground(vararg p0: Uri?): ByteArray? {
            if (myBitmap == null) {
                myBitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, p0[0])
            }
            return convertBitmapToByte(myBitmap, 90)
        }

        /**
         * i is the JPEG quality from 0 to 100. If myBitmap is null, nothing is written and an
         * empty array is returned.
         */
        private fun convertBitmapToByte(myBitmap: Bitmap?, i: Int): ByteArray? {
            var byteArrayOutputStream = ByteArrayOutputStream()
            myBitmap?.compress(Bitmap.CompressFormat.JPEG, i, byteArrayOutputStream)
            return byteArrayOutputStream.toByteArray()
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            activity.uploadImageToFirebase(result)
        }
    }

    /**
     * Runs three async steps in a chain: put the bytes in Storage, fetch their download URL, then
     * write that URL to the database. One shared onFailure listener is attached to each step. It
     * needs a signed-in user and non-null bytes, because both are forced with !!.
     */
    private fun uploadImageToFirebase(imageInByte: ByteArray?) {
        findViewById<ProgressBar>(R.id.progressBar_photo_activity).visibility = View.VISIBLE
        // The done button is disabled during the upload so a second tap can't start a parallel
        // upload; onFailure enables it again.
        findViewById<ImageView>(R.id.imageView_profile_photo_activity_done).isClickable = false

        // Cloud Store deki referans.
        val firebaseStore = FirebaseStorage.getInstance()
        val firebaseStoreRef = firebaseStore.reference

        // Fotografi yuklemek istedigimiz kullanicinin uid sine ihtiyacimiz var.
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser!!
        val id = user.uid

        // The path is fixed per uid, so a new upload writes over the previous profile image at the
        // same location.
        val childReference = firebaseStoreRef.child("images/user/"+id+"/profile_image")
        val uploadTask = childReference.putBytes(imageInByte!!)
        // Same key name, profile_image, that ProfileUserListener reads to show the photo.
        val downloadReference = FirebaseDatabase.getInstance().getReference("user").child(id).child("profile_image")
        // Yukleme, adres ya da kayit basarisiz olursa tekrar denenebilsin.
        val onFailure = OnFailureListener {
            findViewById<ProgressBar>(R.id.progressBar_photo_activity).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.imageView_profile_photo_activity_done).isClickable = true
            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
        }

        uploadTask.addOnSuccessListener { snapshot ->
            snapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener { task ->
                val profileImageUrl = task.toString()
                downloadReference.setValue(profileImageUrl).addOnCompleteListener {
                    // On failure the chained failure listener restores the UI, so this branch only
                    // handles success.
                    if (it.isSuccessful) {
                        findViewById<ProgressBar>(R.id.progressBar_photo_activity).visibility = View.INVISIBLE
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        // finish removes this screen, so Back from MainActivity won't return here.
                        finish()
                    }
                }.addOnFailureListener(onFailure)
            }.addOnFailureListener(onFailure)
        }.addOnFailureListener(onFailure)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_photo)

        findViewById<ImageView>(R.id.imageView_profile_photo_back).setOnClickListener {
            this.onBackPressed()
        }

        // Crop image action basladi.
        findViewById<ImageView>(R.id.imageView_profile_photo_add).setOnClickListener {
            if (permission) {
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
            } else {
                getPermission_2()
            }
        }

        // With a cropped photo, the done button starts compression and then the upload; without
        // one, it skips to MainActivity.
        findViewById<ImageView>(R.id.imageView_profile_photo_activity_done).setOnClickListener {
            getImageGallery?.let { it1 ->
                imageCompress(it1)
            } ?: Intent(this, MainActivity::class.java).also { intent ->
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and a cancelled crop leave getImageGallery and the preview
        // unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                getImageGallery = result.uri // Fotografin yolu alinir.
                findViewById<CircleImageView>(R.id.imageView_profile_activity_photo).setImageURI(result.uri)
            }
        }
    }

    private fun imageCompress(getImageGallery: Uri) {
        val compressImage = backgroundCompressImage(this)
        compressImage.execute(getImageGallery)
    }

    /**
     * Needs storage read, storage write and camera permissions together. If all three are already
     * held, it sets the flag and clicks the add button again. Otherwise it asks for them with
     * request code 150, which onRequestPermissionsResult matches.
     */
    private fun getPermission_2() {
        val permissionsString = arrayOf(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA
        )

        if ((ContextCompat.checkSelfPermission(this, permissionsString[0]) ==
                    PackageManager.PERMISSION_GRANTED) &&
            (ContextCompat.checkSelfPermission(this, permissionsString[1]) ==
                    PackageManager.PERMISSION_GRANTED) &&
            (ContextCompat.checkSelfPermission(this, permissionsString[2]) ==
                    PackageManager.PERMISSION_GRANTED)) {
            permission = true

            // The click re-enters the add listener, which now sees permission as true and opens
            // the cropper.
            findViewById<ImageView>(R.id.imageView_profile_photo_add).callOnClick()
        } else {
            //Izinleri Iste
            ActivityCompat.requestPermissions(this, permissionsString, 150)
        }
    }

    /**
     * The results are checked by index in the same order as permissionsString. On a grant the
     * cropper opens here directly, but permission stays false, so the next add tap goes through
     * getPermission_2 again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when(requestCode) {
            150 -> {
                // Istek iptal edilirse sonuc dizileri bos gelir
                if (grantResults.size >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
                } else {
                    Toast.makeText(this, getString(R.string.get_permission), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
