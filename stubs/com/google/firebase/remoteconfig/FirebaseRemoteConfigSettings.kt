// Stand-in for Firebase Remote Config's settings (Firebase is not served by any registry here);
// the app builds it with no options.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}
