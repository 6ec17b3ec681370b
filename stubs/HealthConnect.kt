// Stand-in for the phone's Health Connect system service, which can't run here (not the project's
// code): it publishes the "healthconnect" service that the real connect-client looks for, keeps the
// permissions that the user grants, and, as a Robolectric shadow of HealthConnectManager, keeps the
// records that the client inserts and answers its reads.
package stubs

import android.app.Activity
import android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.health.connect.*
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

@Implements(HealthConnectManager::class, minSdk = 34)
class HealthConnect {
    @Implementation
    fun insertRecords(list: List<Record>, executor: Executor, out: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        list.forEach { it.metadata.setId(UUID.randomUUID().toString()) }
        records += list
        executor.execute { out.onResult(InsertRecordsResponse(list)) }
    }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, out: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val range = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter as TimeInstantRangeFilter
        val found = records.filterIsInstance(request.recordType)
            .filter { it is IntervalRecord && it.startTime >= range.startTime && it.endTime <= range.endTime }
        executor.execute { out.onResult(ReadRecordsResponse(found, -1)) }
    }

    companion object {
        /** What the phone keeps, from this app and others. */
        val records = mutableListOf<Record>()

        /** Makes Health Connect available, with no records yet. */
        fun install() {
            records.clear()
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
        }

        /** Grants the app these permissions, as the client and checkSelfPermission see them. */
        fun grant(vararg names: String) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*names)
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            val asked = info.requestedPermissions!!
            info.requestedPermissionsFlags = IntArray(asked.size) {
                (info.requestedPermissionsFlags?.get(it) ?: 0) or if (asked[it] in names) REQUESTED_PERMISSION_GRANTED else 0
            }
        }

        /** The system's dialog: the user grants [granted] of what was asked last, and refuses the rest. */
        fun answer(activity: Activity, vararg granted: String) {
            val asked = shadowOf(activity).lastRequestedPermission
            grant(*granted)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                asked.requestedPermissions.map { if (it in granted) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray())
        }
    }
}
