/*
 * Retrofit callback for sending a notification that only writes to the log. A failure logs a fixed
 * tag and text, and a response logs the whole response. Both use the error log level.
 */
package com.solrero.solrero

import android.util.Log
import com.solrero.solrero.Notification.FCMModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationCallback : Callback<Response<FCMModel>> {
    override fun onFailure(call: Call<Response<FCMModel>>, t: Throwable) {
        Log.e("RETROFIT","HATA")
    }

    override fun onResponse(call: Call<Response<FCMModel>>, response: Response<Response<FCMModel>>) {
        Log.e("RETROFIT", "BASARILI " + response)
    }


}
