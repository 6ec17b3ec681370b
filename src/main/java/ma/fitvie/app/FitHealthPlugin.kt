/*
 * Exposes Health Connect to the app's web layer through Capacitor. Each plugin method first calls
 * client() and rejects when the SDK is unavailable. Checks, writes and reads then run on an IO
 * coroutine, while permission requests go through an activity result launcher registered in
 * load(). asked() turns the app's short permission names into a filtered set, and result() maps a
 * granted set back onto those names for both checkHealth and the launcher callback. requestHealth
 * parks its call in pending so that the callback can resolve it later.
 */
package ma.fitvie.app

import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Capacitor bridge to Health Connect.
 *
 *  - checkHealth   → which permissions are already granted (no dialog)
 *  - requestHealth → open the native "grant access?" dialog
 *  - saveWorkout   → write a finished workout (session + calories burned)
 *  - readSleep     → read sleep sessions for an interval
 */
@CapacitorPlugin(name = "FitHealth")
class FitHealthPlugin : Plugin() {

    // Short permission name (sent from the app) → Health Connect permission string
    private val perms: Map<String, String> = mapOf(
        "WRITE_EXERCISE" to HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        "WRITE_ACTIVE_CALORIES" to HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class),
        "READ_SLEEP" to HealthPermission.getReadPermission(SleepSessionRecord::class)
    )

    /**
     * Stays null until load() registers it, and requestHealth rejects while it is null.
     */
    private var launcher: ActivityResultLauncher<Set<String>>? = null
    /**
     * Holds the call waiting on the dialog together with the short names it asked for, so the
     * answer can be returned under the app's own keys. It is a single slot.
     */
    private var pending: Pair<PluginCall, Set<String>>? = null

    override fun load() {
        super.load()
        launcher = activity.registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted ->
            val p = pending
            // Cleared before resolving, so a later callback finds nothing to resolve.
            pending = null
            p?.first?.resolve(result(p.second, granted))
        }
    }

    /**
     * Returns null unless the SDK status is SDK_AVAILABLE, and every caller rejects with "Health
     * Connect indisponible" in that case.
     */
    private fun client(): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE)
            HealthConnectClient.getOrCreate(context) else null

    private fun result(asked: Set<String>, granted: Set<String>): JSObject {
        val map = JSObject()
        // An asked name is true only when its Health Connect string is in granted. For example,
        // asked {READ_SLEEP} with an empty granted set gives {"permissions":{"READ_SLEEP":false}}.
        // A name missing from perms would read false.
        for (k in asked) map.put(k, perms[k]?.let { it in granted } ?: false)
        return JSObject().apply { put("permissions", map) }
    }

    /**
     * Drops names unknown to perms and removes duplicates. A missing "permissions" array gives an
     * empty set, so the result map is empty.
     */
    private fun asked(call: PluginCall): Set<String> =
        (call.getArray("permissions")?.toList<String>() ?: emptyList())
            .filter { it in perms }
            .toSet()

    @PluginMethod
    fun checkHealth(call: PluginCall) {
        val c = client() ?: return call.reject("Health Connect indisponible")
        val keys = asked(call)
        // getGrantedPermissions is a suspend call, so the lookup runs on an IO coroutine and the
        // call is settled from there.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val granted = c.permissionController.getGrantedPermissions()
                call.resolve(result(keys, granted))
            } catch (e: Exception) {
                call.reject("Vérification impossible : ${e.message}")
            }
        }
    }

    @PluginMethod
    fun requestHealth(call: PluginCall) {
        if (client() == null) return call.reject("Health Connect indisponible")
        val keys = asked(call)
        val l = launcher ?: return call.reject("Demande impossible")
        // Stored before launching so that the callback registered in load() can pair the answer
        // with this call and its keys.
        pending = call to keys
        // The launch is posted to the UI thread, so the plugin method returns before the dialog
        // opens.
        activity.runOnUiThread {
            try {
                l.launch(keys.mapNotNull { perms[it] }.toSet())
            } catch (e: Exception) {
                // No result callback will follow a failed launch, so the slot is cleared here.
                pending = null
                call.reject("Demande impossible : ${e.message}")
            }
        }
    }

    @PluginMethod
    fun saveWorkout(call: PluginCall) {
        val c = client() ?: return call.reject("Health Connect indisponible")
        // Instant.parse needs an ISO-8601 instant. A malformed string throws here, before the
        // coroutine's try block, so it never reaches the reject below.
        val start = Instant.parse(call.getString("start") ?: return call.reject("Début manquant"))
        val end = Instant.parse(call.getString("end") ?: return call.reject("Fin manquante"))
        val title = call.getString("title") ?: "Séance FitVie"
        // The default id comes from the start time. A start of 1000 ms after the epoch gives
        // "fitvie-1000", and the calories record then uses "fitvie-1000-kcal".
        val id = call.getString("id") ?: "fitvie-${start.toEpochMilli()}"
        val kcal = call.getDouble("kcal") ?: 0.0
        // A missing type or any value other than "hiit" or "cardio" is saved as strength training.
        val type = when (call.getString("type")) {
            "hiit" -> ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING
            "cardio" -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
            else -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
        }
        // Device timezone rules; start and end offsets are each resolved from them
        val zone = ZoneId.systemDefault().rules

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val records = buildList<Record> {
                    add(
                        ExerciseSessionRecord(
                            startTime = start, startZoneOffset = zone.getOffset(start),
                            endTime = end, endZoneOffset = zone.getOffset(end),
                            metadata = Metadata.manualEntry(clientRecordId = id),
                            exerciseType = type, title = title
                        )
                    )
                    // A zero, negative or absent kcal skips the calories record, so only the
                    // session is written.
                    if (kcal > 0.0) {
                        add(
                            ActiveCaloriesBurnedRecord(
                                startTime = start, startZoneOffset = zone.getOffset(start),
                                endTime = end, endZoneOffset = zone.getOffset(end),
                                energy = Energy.kilocalories(kcal),
                                metadata = Metadata.manualEntry(clientRecordId = "$id-kcal")
                            )
                        )
                    }
                }
                // Both records go into a single insertRecords call.
                c.insertRecords(records)
                call.resolve()
            } catch (e: Exception) {
                call.reject("Enregistrement impossible : ${e.message}")
            }
        }
    }

    @PluginMethod
    fun readSleep(call: PluginCall) {
        val c = client() ?: return call.reject("Health Connect indisponible")
        val start = Instant.parse(call.getString("start") ?: return call.reject("Début manquant"))
        val end = Instant.parse(call.getString("end") ?: return call.reject("Fin manquante"))
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val res = c.readRecords(
                    ReadRecordsRequest(
                        SleepSessionRecord::class,
                        TimeRangeFilter.between(start, end)
                    )
                )
                val arr = JSArray()
                for (s in res.records) {
                    arr.put(
                        JSObject().apply {
                            put("start", s.startTime.toString())
                            put("end", s.endTime.toString())
                            // Gives whole minutes rounded down from whole seconds. For example, a
                            // session of 7 h 30 min 59 s gives 450.
                            put("minutes", (s.endTime.epochSecond - s.startTime.epochSecond) / 60)
                            // Reports the package of the app that wrote the session, which may not
                            // be this app.
                            put("source", s.metadata.dataOrigin.packageName)
                        }
                    )
                }
                // Returns {"sessions":[...]}, and the array is empty when no session falls in the
                // range.
                call.resolve(JSObject().apply { put("sessions", arr) })
            } catch (e: Exception) {
                call.reject("Lecture du sommeil impossible : ${e.message}")
            }
        }
    }
}
