package ma.fitvie.app

import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FitHealthPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var id = 0

    /** Calls the plugin as the page does, through Capacitor's JS bridge, and returns Capacitor's reply. */
    private fun call(method: String, options: String = "{}"): JSONObject {
        val web = shadowOf(activity.bridge.webView)
        val cb = "${++id}"
        (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"type":"message","callbackId":"$cb","pluginId":"FitHealth","methodName":"$method","options":$options}"""
        )
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = web.lastEvaluatedJavascript ?: ""
            if (js.startsWith("window.Capacitor.fromNative(") && "\"callbackId\":\"$cb\"" in js)
                return JSONObject(js.substringAfter("(").dropLast(1))
            Thread.sleep(20)
        }
        throw AssertionError("no reply to $method")
    }

    @Test
    fun checkHealthWithoutHealthConnectRejects() {
        val reply = call("checkHealth", """{"permissions":["READ_SLEEP"]}""")
        assertEquals(false, reply.getBoolean("success"))
        assertEquals("Health Connect indisponible", reply.getJSONObject("error").getString("message"))
    }
}
