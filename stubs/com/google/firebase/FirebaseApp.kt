// Stand-in for Firebase's app object (Firebase is not served by any registry here): it holds the
// application context for the remote config stand-in.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp {
            return FirebaseApp(context.applicationContext).also { instance = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = instance ?: throw IllegalStateException("FirebaseApp is not initialized")
    }
}
