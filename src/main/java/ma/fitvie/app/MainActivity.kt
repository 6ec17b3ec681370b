package ma.fitvie.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The app's start: registers the plugin before Capacitor's bridge is built. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(FitHealthPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
