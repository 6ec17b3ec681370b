/*
 * Drives FitHealthPlugin end to end under Robolectric, through Capacitor's JS bridge, against the
 * Health Connect stub. Each test gets a fresh stub with its records cleared. Each call sends a
 * bridge message with a new callback id, then pumps the main looper until the reply for that id
 * shows up, and answers either its data or its error message. The permission tests change what the
 * client sees through grant and answer. The workout and sleep tests inspect or seed
 * HealthConnect.records.
 */
package ma.fitvie.app

import android.health.connect.datatypes.*
import android.os.Looper
import com.getcapacitor.MessageHandler
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.HealthConnect

@RunWith(RobolectricTestRunner::class)
class FitHealthPluginTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and bridge,
     * built before start() runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Increments per call, so a reply can only match the call that asked for it.
     */
    private var id = 0

    @Before
    fun start() = HealthConnect.install()

    /**
     * Tries up to 250 times, about five seconds of 20 ms sleeps, returning the first non-null
     * value. Each try idles the main looper first, so posted callbacks run, and the sleep gives
     * other threads time to finish.
     */
    private fun <T : Any> await(what: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Calls the plugin as the page does, through Capacitor's JS bridge; answers Capacitor's reply, data or error. */
    private fun call(method: String, options: String, user: () -> Unit = {}): String {
        val web = shadowOf(activity.bridge.webView)
        val cb = "${++id}"
        (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"type":"message","callbackId":"$cb","pluginId":"FitHealth","methodName":"$method","options":$options}"""
        )
        // Runs while the call is still pending, so a test can answer the permission dialog that
        // the call opened.
        user()
        // The shadow keeps only the last evaluated script, so it is matched by callback id.
        val reply = await { web.lastEvaluatedJavascript?.takeIf { "\"callbackId\":\"$cb\"" in it } }
        // Strips the "window.Capacitor.fromNative(" prefix and the final ")" to leave the JSON. A
        // call that resolves with no data yields "", as saveWorkout expects.
        return JSONObject(reply.removePrefix("window.Capacitor.fromNative(").dropLast(1)).run {
            if (getBoolean("success")) optString("data") else getJSONObject("error").getString("message")
        }
    }

    @Test
    fun checkHealthWithoutHealthConnectRejects() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        assertEquals("Health Connect indisponible", call("checkHealth", """{"permissions":["READ_SLEEP"]}"""))
    }

    @Test
    fun checkHealthAnswersGrantedPermissions() {
        HealthConnect.grant("android.permission.health.READ_SLEEP")
        // The unknown "NOPE" is simply absent from the answer.
        assertEquals("""{"permissions":{"READ_SLEEP":true,"WRITE_EXERCISE":false}}""",
            call("checkHealth", """{"permissions":["READ_SLEEP","WRITE_EXERCISE","NOPE"]}"""))
    }

    @Test
    fun requestHealthAnswersTheUsersChoice() {
        val asked = """{"permissions":["WRITE_EXERCISE","WRITE_ACTIVE_CALORIES"]}"""
        val reply = call("requestHealth", asked) {
            await { shadowOf(activity).lastRequestedPermission }
            HealthConnect.answer(activity, "android.permission.health.WRITE_EXERCISE")
        }
        assertEquals("""{"permissions":{"WRITE_EXERCISE":true,"WRITE_ACTIVE_CALORIES":false}}""", reply)
        // A second check shows that the user's choice persisted.
        assertEquals(reply, call("checkHealth", asked))
    }

    @Test
    fun saveWorkoutWritesSessionAndCalories() {
        assertEquals("", call("saveWorkout",
            """{"start":"2026-03-01T07:00:00Z","end":"2026-03-01T07:45:00Z","title":"Jambes","type":"hiit","kcal":320.5}"""))
        val session = HealthConnect.records[0] as ExerciseSessionRecord
        val kcal = HealthConnect.records[1] as ActiveCaloriesBurnedRecord
        // The id is the start in epoch milliseconds: 2026-03-01T07:00Z is 1772348400000. 320.5
        // kcal is 320500 calories.
        assertEquals(
            listOf(ExerciseSessionType.EXERCISE_SESSION_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING, "Jambes", "fitvie-1772348400000", 320500.0, "fitvie-1772348400000-kcal"),
            listOf(session.exerciseType, session.title, session.metadata.clientRecordId, kcal.energy.inCalories, kcal.metadata.clientRecordId)
        )
    }

    @Test
    fun saveWorkoutDefaultsAndMissingStart() {
        call("saveWorkout", """{"start":"2026-03-01T07:00:00Z","end":"2026-03-01T07:45:00Z"}""")
        val session = HealthConnect.records.single() as ExerciseSessionRecord
        assertEquals(ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING, session.exerciseType)
        assertEquals("Séance FitVie", session.title)
        assertEquals("Début manquant", call("saveWorkout", """{"end":"2026-03-01T07:45:00Z"}"""))
    }

    @Test
    fun readSleepAnswersTheNightsInTheInterval() {
        val tracker = Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName("com.example.sleep").build()).build()
        // The night of the 9th falls past the queried end, the 8th, so it is left out. 8 hours
        // gives 480 minutes, and 59 min 59 s rounds down to 59.
        for ((from, to) in listOf("01T22:00:00" to "02T06:00:00", "02T23:00:00" to "02T23:59:59", "09T22:00:00" to "10T06:00:00"))
            HealthConnect.records += SleepSessionRecord.Builder(tracker, Instant.parse("2026-03-${from}Z"), Instant.parse("2026-03-${to}Z")).build()
        assertEquals(
            """{"sessions":[{"start":"2026-03-01T22:00:00Z","end":"2026-03-02T06:00:00Z","minutes":480,"source":"com.example.sleep"},""" +
                """{"start":"2026-03-02T23:00:00Z","end":"2026-03-02T23:59:59Z","minutes":59,"source":"com.example.sleep"}]}""",
            call("readSleep", """{"start":"2026-03-01T00:00:00Z","end":"2026-03-08T00:00:00Z"}""")
        )
        // A missing end is rejected with the plugin's message.
        assertEquals("Fin manquante", call("readSleep", """{"start":"2026-03-01T00:00:00Z"}"""))
    }
}
