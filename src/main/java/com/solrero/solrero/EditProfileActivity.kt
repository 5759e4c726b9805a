/*
 * Lets the signed-in user edit the name, age and profile picture stored under "user/<uid>" in
 * Firebase Realtime Database, and copies the new name and picture URL onto every entry under
 * "questions" whose user_id matches. onCreate loads the current values once to fill the form. It
 * routes the add button through a storage and camera permission check to the crop picker, and on
 * done saves name and age. If no image was picked, done goes straight back to MainActivity.
 * Otherwise the cropped image URI goes to an AsyncTask that compresses it, and the chain ends in
 * uploadImageToFirebase, which navigates only after the new picture URL has been written to the
 * user record.
 */
package com.solrero.solrero

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.solrero.solrero.Models.Question
import com.solrero.solrero.Models.User
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_edit_profile.*

import java.io.ByteArrayOutputStream

class EditProfileActivity : AppCompatActivity() {

    /**
     * Gates the add button: once true, taps go straight to the cropper. Only getPermission_2 sets
     * it, and only when it finds all three permissions already granted.
     */
    var permission = false
    /**
     * URI of the last successful crop from onActivityResult. If it is null when done is tapped,
     * the upload is skipped and only name and age are saved.
     */
    var getImageGallery: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        imageView_edit_profile_back.setOnClickListener {
            onBackPressed()
        }

        imageView_edit_profile_add.setOnClickListener {

            // On a first tap with the flag false, getPermission_2 may find everything granted, set
            // the flag and click this button again, so the cropper still opens on that same tap.
            if (permission)

                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON).start(this)

            else
                getPermission_2()

        }

        // Throws if nobody is signed in. This uid keys both the user record and the question
        // ownership check.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        imageView_edit_profile_done.setOnClickListener {
            this.progressBar_edit_profile.visibility = View.VISIBLE

            val userRef =
                FirebaseDatabase.getInstance().getReference("user").child(uid)
            //change username on questions
            val questionRef =
                FirebaseDatabase.getInstance().getReference("questions")

            // Both fields must be non-empty. An empty name or an empty age shows the same toast,
            // hides the spinner and returns before anything is written.
            if (this.editText_edit_profile_name.text.length > 0) {

                if (this.editText_edit_profile_age.text.length > 0) {

                    // This read and its name writes run asynchronously. The user-record writes and
                    // the navigation below do not wait for them.
                    questionRef.addListenerForSingleValueEvent(
                        object : ValueEventListener {
                            override fun onCancelled(error: DatabaseError) {
                            }

                            override fun onDataChange(snapshot: DataSnapshot) {
                                for (dataSnap in snapshot.children) {

                                    val question = dataSnap.getValue(Question::class.java)

                                    if (question!!.user_id == uid) {
                                        FirebaseDatabase.getInstance().getReference("questions")
                                            .child(question.question_id).child("user_name")
                                            .setValue(editText_edit_profile_name.text.toString())
                                    }
                                }
                            }

                        })

                    // Name and age are both stored as text strings.
                    userRef.child("name")
                        .setValue(this.editText_edit_profile_name.text.toString())

                    userRef.child("age")
                        .setValue(this.editText_edit_profile_age.text.toString())

                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.empty_error),
                        Toast.LENGTH_SHORT
                    ).show()
                    progressBar_edit_profile.visibility = View.GONE
                    return@setOnClickListener
                }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.empty_error),
                    Toast.LENGTH_SHORT
                ).show()
                progressBar_edit_profile.visibility = View.GONE
                return@setOnClickListener

            }

            // When an image was picked, navigation waits for the end of the upload chain instead
            // of happening here.
            if (getImageGallery != null) {
                imageCompress(getImageGallery!!)
            } else {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }

        // One-time read to prefill the form with the stored profile.
        val ref = FirebaseDatabase.getInstance().getReference("user").child(uid)
        ref.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(snapshot: DataSnapshot) {

                    val user = snapshot.getValue(User::class.java)

                    // An empty profile_image string means no picture, so the bundled placeholder
                    // drawable is shown.
                    if (user!!.profile_image != "") {
                        Picasso.get().load(user.profile_image).into(imageView_edit_profile_image)
                    } else {
                        Picasso.get().load(R.drawable.icon_fake_user)
                            .into(imageView_edit_profile_image)
                    }
                    editText_edit_profile_name.setText(user.name)
                    editText_edit_profile_age.setText(user.age)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the cropper's result is handled. A cancelled crop leaves any earlier
        // getImageGallery value in place.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            val result = CropImage.getActivityResult(data)

            if (resultCode == Activity.RESULT_OK) {

                // The preview updates at once, but nothing is uploaded until done is tapped.
                getImageGallery = result.uri
                imageView_edit_profile_image.setImageURI(result.uri)
            }
        }
    }

    // Compresses the picked image to JPEG bytes, then uploads them
    inner class backgroundCompressImage() : AsyncTask<Uri, Double, ByteArray>() {

        /**
         * When set through the secondary constructor, the URI passed to execute is ignored.
         * imageCompress uses the no-argument constructor, so the bitmap is decoded from the URI.
         */
        var myBitmap: Bitmap? = null

        constructor(bitmap: Bitmap) : this() {
            myBitmap = bitmap
        }

        override fun doInBackground(vararg params: Uri): ByteArray {

            if (myBitmap == null)
                myBitmap = MediaStore.Images.Media.getBitmap(
                    this@EditProfileActivity.contentResolver,
                    params[0]
                )

            // JPEG at quality 90 on a 0–100 scale, trading some detail for a smaller upload.
            return convertBitmapToByte(myBitmap, 90)
        }

        private fun convertBitmapToByte(bitmap: Bitmap?, qualityPercent: Int): ByteArray {

            val stream = ByteArrayOutputStream()
            // If the bitmap is null, compress is skipped and an empty byte array is returned.
            bitmap?.compress(
                Bitmap.CompressFormat.JPEG, qualityPercent, stream
            )
            return stream.toByteArray()
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            // onPostExecute runs on the main thread, so the upload chain and its UI updates start
            // there.
            this@EditProfileActivity.uploadImageToFirebase(result)

        }

    }

    private fun uploadImageToFirebase(result: ByteArray?) {

        val storageReference = FirebaseStorage.getInstance().reference
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The path is fixed per user, so each new upload replaces the previous picture at the same
        // location.
        val addPhoto = storageReference.child("images/user/" + uid + "/profile_image")
        val uploadPhoto = addPhoto.putBytes(result!!)
        val imageRef = FirebaseDatabase.getInstance().getReference("user").child(uid)
            .child("profile_image")
        // On a failed upload, download URL or write the screen stays open to try again
        val onFailure = OnFailureListener {
            progressBar_edit_profile.visibility = View.GONE
            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
        }

        // The steps run strictly in order: upload the bytes, fetch the download URL, write it to
        // the user record, copy it to the matching questions, then open MainActivity. A failure in
        // any of the first three steps reaches the shared onFailure listener.
        uploadPhoto.addOnSuccessListener { task ->

            task.metadata!!.reference!!.downloadUrl
                .addOnSuccessListener {
                    val imageUrl = it.toString()

                    imageRef.setValue(imageUrl)
                        .addOnCompleteListener {

                            // On an unsuccessful write this block does nothing. The failure
                            // listener attached to the same task hides the spinner and shows the
                            // toast.
                            if (it.isSuccessful) {

                                val questionRef =
                                    FirebaseDatabase.getInstance().getReference("questions")

                                questionRef.addListenerForSingleValueEvent(
                                    object : ValueEventListener {
                                        override fun onCancelled(error: DatabaseError) {
                                        }

                                        override fun onDataChange(snapshot: DataSnapshot) {
                                            // Every question is downloaded and filtered on the
                                            // device by user_id. Each match gets its own
                                            // profile_image write.
                                            for (dataSnap in snapshot.children) {

                                                val question = dataSnap.getValue(Question::class.java)

                                                if (question!!.user_id == uid) {
                                                    FirebaseDatabase.getInstance().getReference("questions")
                                                        .child(question.question_id)
                                                        .child("profile_image").setValue(imageUrl)
                                                }
                                            }
                                            // Navigation follows issuing the question writes, not
                                            // their completion.
                                            startActivity(
                                                Intent(
                                                    this@EditProfileActivity,
                                                    MainActivity::class.java
                                                )
                                            )
                                            finish()
                                        }
                                    })
                            }
                        }.addOnFailureListener(onFailure)
                }.addOnFailureListener(onFailure)
        }.addOnFailureListener(onFailure)

    }

    /**
     * Calling execute on the no-argument task makes doInBackground decode the bitmap from this URI
     * off the main thread.
     */
    fun imageCompress(uri: Uri) {

        val compress = backgroundCompressImage()
        compress.execute(uri)
    }

    private fun getPermission_2() {

        // All three permissions are required. The request code 150 must match the check in
        // onRequestPermissionsResult.
        val permission_2 = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )

        if (ContextCompat.checkSelfPermission(this, permission_2[0]) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, permission_2[1]) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, permission_2[2]) == PackageManager.PERMISSION_GRANTED
        ) {
            permission = true
            // Re-enters the add button's listener with the flag now true, which opens the cropper.
            imageView_edit_profile_add.callOnClick()
        } else {
            ActivityCompat.requestPermissions(this, permission_2, 150)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Granting from the dialog opens the cropper directly but leaves permission false, so the
        // next tap checks again through getPermission_2, which then finds everything granted.
        if (requestCode == 150) {

            // The result arrays are empty when the request was cancelled
            if (grantResults.size >= 3
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED
            ) {

                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON).start(this)

            } else {
                Toast.makeText(this, getString(R.string.get_permission), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
