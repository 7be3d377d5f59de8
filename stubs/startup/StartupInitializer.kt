// Stand-in for the start-up initializer of the app's SDKs (the tree lacks it). The only SDK here
// that needs the application at start is the remote config stand-in, through FirebaseApp.
package startup

import android.app.Application
import com.google.firebase.FirebaseApp

object StartupInitializer {
    fun initialize(application: Application) {
        FirebaseApp.initializeApp(application)
    }
}
