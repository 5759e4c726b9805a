package com.solrero.solrero.Notification

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * Retrofit interface for sending Firebase Cloud Messaging notifications.
 */

interface FCMInterface {

    /**
     * Posts the given message as the request body, with the given headers.
     */

    @POST("send")
    fun sendNotification ( @HeaderMap headers: Map<String, String>,
                           @Body notificationMessage : FCMModel ) : Call<Response<FCMModel>>


}
