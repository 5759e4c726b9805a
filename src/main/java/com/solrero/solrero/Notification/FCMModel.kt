package com.solrero.solrero.Notification

/**
 * Body of a Firebase Cloud Messaging send request.
 * to - the token of the receiving device.
 * data - the payload that MyFirebaseMessagingService reads.
 */

data class FCMModel(val to: String?, val data: Data?) {

    /**
     * header - the title of the notification.
     * content - the text of the notification.
     * type - the id of the related question or user.
     */
    data class Data(val header: String?, val content: String?, val type: String?)
}
