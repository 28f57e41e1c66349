/*
 * Stores each newly issued Firebase Cloud Messaging token through SessionManager. Incoming
 * messages are only passed to the base class, and no notification is built here.
 */
package com.example.messapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Просто сохраняем токен.
        SessionManager(this).saveFcmToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
    }

    companion object {
        private const val CHANNEL_ID = "messapp_messages"
        private const val CHANNEL_NAME = "Сообщения"
    }
}
