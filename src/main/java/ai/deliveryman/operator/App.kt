/*
 * The application: loads the Store from its file, sets up the hub link, then starts Power's
 * battery and shutdown handling.
 */
package ai.deliveryman.operator

import android.app.Application
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.load(File(filesDir, "store.json"))
        Hub.init(this)
        Power.register(this)
    }
}
