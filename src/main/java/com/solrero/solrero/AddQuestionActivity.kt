/*
 * Lets the user pick a photo through a cropping screen, tag it with three category spinners and
 * submit it as a new pending question. Tapping the photo area checks permissions and then opens
 * the cropper, and onActivityResult stores the cropped URI in getImageGallery and shows a preview.
 * The done button hands that URI to backgroundCompressImage, which decodes and JPEG-compresses the
 * image on a worker thread. Its onPostExecute calls uploadImageToFirebase, which uploads the
 * bytes and hands the upload's success to UploadSuccessListener, whose chain saves the question
 * and opens MainActivity. The
 * spinners are chained: a category1 choice installs a listener on category2, and that listener
 * refills the list behind category3's adapter.
 */
package com.solrero.solrero

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream

class AddQuestionActivity : AppCompatActivity() {

    /**
     * Set only by checkPermissions once all three permissions are granted; while false, tapping
     * the photo area runs the permission check instead of opening the cropper.
     */
    var permission = false
    /**
     * Holds the cropped image URI from onActivityResult; the done button refuses to submit while
     * this is null.
     */
    var getImageGallery: Uri? = null
    /**
     * Called on the main thread from onPostExecute with the compressed JPEG bytes. The push key is
     * generated locally before any upload, so one key names the storage path and the question
     * node.
     */
    private fun uploadImageToFirebase(result: ByteArray?) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // The !! throws if no user is signed in, so this screen needs an authenticated user.
        val userId = FirebaseAuth.getInstance().currentUser!!.uid
        val pushId = FirebaseDatabase.getInstance().getReference("questions").push().key
        val referencePushId = FirebaseDatabase.getInstance().getReference("questions")
            .child(pushId.toString())
        val addPhotoRef = storageRef.child("images/questions/$pushId/question_image")
        val uploadTask = addPhotoRef.putBytes(result!!)
        uploadTask.addOnSuccessListener(UploadSuccessListener(this, userId, pushId.toString(), referencePushId))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_question)
        // myList is the live backing list of category3's adapter; both spinner listeners clear and
        // refill this same instance and call notifyDataSetChanged, so it must never be replaced by
        // a new list.
        val myList = ArrayList<String>()
        val tytMatematik = resources.getStringArray(R.array.tyt_matematik)
        val tytGeometri = resources.getStringArray(R.array.tyt_geometri)
        val aytMatematik = resources.getStringArray(R.array.ayt_matematik)
        val aytGeometri = resources.getStringArray(R.array.ayt_geometri)
        val adapter = ArrayAdapter(this, R.layout.spinner_item, myList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val category3 = findViewById<Spinner>(R.id.spinner_add_question_category_3)
        category3.setAdapter(adapter)

        val buttonBack = findViewById<ImageView>(R.id.imageView_add_question_back)
        buttonBack.setOnClickListener(View.OnClickListener { v: View? -> onBackPressed() })

        val category1 = findViewById<Spinner>(R.id.spinner_add_question_category_1)
        // Each category1 selection installs a new listener on category2 that captures the chosen
        // position.
        category1.setOnItemSelectedListener(
            CategoryItemSelectedListener(
                this,
                myList,
                tytMatematik,
                adapter,
                tytGeometri,
                aytMatematik,
                aytGeometri
            )
        )
        val pngLayout = findViewById<LinearLayout>(R.id.linearLayout_add_question_photo)
        pngLayout.setOnClickListener(View.OnClickListener { v: View? ->
            if (permission) {
                // The cropper reports back through onActivityResult, where request code CROP_IMAGE_ACTIVITY_REQUEST_CODE is
                // checked.
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this@AddQuestionActivity)
            } else {
                checkPermissions()
            }
        })
        val doneAddQuestion = findViewById<ImageView>(R.id.imageView_add_question_done)
        doneAddQuestion.setOnClickListener(View.OnClickListener {
            // Making the button unclickable and showing the progress bar stops a second tap from
            // starting another compression and upload.
            if (getImageGallery != null) {
                val addQuestionDone = findViewById<ImageView>(R.id.imageView_add_question_done)
                addQuestionDone.isClickable = false
                val progressBar = findViewById<ProgressBar>(R.id.progressBar_add_question)
                progressBar.visibility = View.VISIBLE
                imageCompress(getImageGallery!!)
            } else {
                Toast.makeText(this, getString(R.string.select_a_photo_error), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Only a successful crop replaces the stored URI; a cancelled crop keeps the previous photo
     * and preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { // result from the image cropper
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                getImageGallery = result.uri
                val questionPhoto = findViewById<ImageView>(R.id.imageView_add_question_question_photo)
                questionPhoto.setImageURI(result.uri)
            }
        }
    }

    private fun imageCompress(uri: Uri) {
        val bcm = backgroundCompressImage(this)
        bcm.execute(uri)
    }

    /**
     * Decodes the image off the main thread, compresses it, and delivers the bytes back to the
     * activity it holds a reference to.
     */
    class backgroundCompressImage(activity: AddQuestionActivity): AsyncTask<Uri, Double, ByteArray?>() {
        private var activity: AddQuestionActivity = activity
        var myBitmap: Bitmap? = null

        /**
         * Supplying a bitmap up front makes doInBackground skip decoding from the URI.
         */
        constructor(activity: AddQuestionActivity, bitmap: Bitmap) : this(activity) {
            myBitmap = bitmap
        }

        override fun doInBackground(vararg uri: Uri?): ByteArray? {
            if (myBitmap == null) {
                myBitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, uri[0])
            }
            // 90 is the JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
            return convertBitmapToByte(myBitmap, 90)
        }

        /**
         * With a null bitmap the compress call is skipped and an empty array is returned, never
         * null.
         */
        private fun convertBitmapToByte(myBitmap: Bitmap?, quality: Int): ByteArray {
            val stream = ByteArrayOutputStream()
            myBitmap?.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            return stream.toByteArray()
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            activity.uploadImageToFirebase(result)
        }

    }

    /**
     * When all three permissions are already granted, the flag is set and the photo area's click
     * is replayed, so the cropper opens on the same tap.
     */
    private fun checkPermissions() {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        if (ContextCompat.checkSelfPermission(
                this,
                permissions[0]
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                permissions[1]
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                permissions[2]
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            permission = true
            val pngLayout = findViewById<LinearLayout>(R.id.linearLayout_add_question_photo)
            // callOnClick reruns the photo area's listener, which now sees permission as true.
            pngLayout.callOnClick()
        } else {
            // Request code 150 is the one matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                permissions,
                150
            )
        }
    }

    /**
     * A full grant opens the cropper directly but leaves permission false, so the next tap goes
     * through checkPermissions, which then finds everything granted and sets it.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 150) {
            // grantResults is empty when the permission request was interrupted
            if (grantResults.size >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
            } else {
                Toast.makeText(this, getString(R.string.get_permission), Toast.LENGTH_SHORT).show()
            }
        }
    }

}

/**
 * Listener for category1; carries the shared list, its adapter and the four topic arrays so the
 * category2 listener it creates can refill category3.
 */
internal class SpinnerCategoryListener(
    private val activity: AddQuestionActivity,
    val myList: ArrayList<String>,
    val tytMatematik: Array<String>,
    val adapter: ArrayAdapter<String>,
    val tytGeometri: Array<String>,
    val aytMatematik: Array<String>,
    val aytGeometri: Array<String>
) :
    AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // the topic list depends on the first category's selection
        val category2 = activity.findViewById<Spinner>(R.id.spinner_add_question_category_2)
        category2.onItemSelectedListener = CategorySpinnerItemListener(this, position)
    }
}
