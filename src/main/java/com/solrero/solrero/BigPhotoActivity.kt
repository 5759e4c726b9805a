/*
 * Shows one photo full screen: it reads the image URL from the launching intent, has Picasso load
 * it into the large image view, and offers a back arrow.
 */
package com.solrero.solrero

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso

class BigPhotoActivity : AppCompatActivity() {

    lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_big_photo)



        findViewById<ImageView>(R.id.imageView_big_photo_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                onBackPressed()
            }
        })

        // The launching intent must carry this extra; if it is missing, the !! throws and onCreate
        // fails.
        url = intent.getStringExtra(QuestionDetailActivity.URL_KEY)!!
        Picasso.get().load(url).into(findViewById<ImageView>(R.id.imageView_big_photo_image))
    }
}
