/*
 * Receives system and custom broadcasts and turns each action into one or more Runnable tasks from
 * this package, queued through PPTaskExecutor.a.a(context). The executor method depends on the
 * task family: a for batch, schedule, log and detect count tasks, b for beacon tasks, c for Wi-Fi
 * tasks and e for location and geo area tasks. onReceive checks PPSdkPrefs.a.q before dispatching,
 * and several handlers check it again. Most work runs inside the queued tasks, but
 * replacedPackageActionRun does its location log migration directly inside onReceive.
 */
package jp.evvetro.android.tasks

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.text.TextUtils

import jp.evvetro.android.constants.PPIntentConstants

import jp.evvetro.android.c.e_2 as PPDetectionManager
import jp.evvetro.android.d.b.h_2 as PPLocationLogBean
import jp.evvetro.android.d.e.c_2 as PPGeoAreaDao
import jp.evvetro.android.d.e.d_2 as PPLocationLogDao
import jp.evvetro.android.j.a.a_2 as PPBeaconPrefs
import jp.evvetro.android.j.a.b_2 as PPAppPrefs
import jp.evvetro.android.j.a.d_2 as PPBatchPrefs
import jp.evvetro.android.j.a.f_2 as PPGeoPrefs
import jp.evvetro.android.j.a.g_2 as PPLocationPrefs
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.k as PPLocationUtil
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.j.q as PPVersionUtil
import jp.evvetro.android.j.s as PPStringUtil
import jp.evvetro.android.j.u as PPUpdateUtil
import jp.evvetro.android.tasks.r as PPTaskExecutor

import org.json.JSONArray
import org.json.JSONObject

class PPScheduleReceiver : BroadcastReceiver() {

    /**
     * Exceptions from dispatch are caught and logged here, including the NullPointerException
     * thrown for an Intent with no action. Errors are not caught.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (!PPSdkPrefs.a.q(context)) {
                PPLogUtil.a.b("[PPScheduleReceiver][onReceive] SDK起動拒否のため処理終了.")
                return
            }

            onReceiveActionExe(context, intent)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][onReceive] : " + error.message, error)
        }
    }

    private fun onReceiveActionExe(context: Context, intent: Intent) {
        // PPLogUtil.a.a(context) runs before the action is read, for every broadcast that passed
        // the q check.
        PPLogUtil.a.a(context)

        val action = intent.action ?: throw NullPointerException()

        PPLogUtil.a.b("[PPScheduleReceiver] onReceiveActionExe action:$action")

        // Any action not listed here falls to otherAction, which queues the batch scheduler.
        when (action) {
            Intent.ACTION_BOOT_COMPLETED -> bootCompletedRun(context)
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_LOCALE_CHANGED -> timeSetAndLocaleChangedActionRun(context)
            Intent.ACTION_MY_PACKAGE_REPLACED -> replacedPackageActionRun(context)
            LocationManager.PROVIDERS_CHANGED_ACTION -> locationProviderChanged(context)
            "jp.pp.android.schedulemanager.update.time" -> updateScheduleManagerRun(context)
            // EXTRA_STATE defaults to -1. An Intent without it, or with any state other than on or
            // off, matches neither branch and does nothing.
            BluetoothAdapter.ACTION_STATE_CHANGED -> when {
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON -> setUpBeaconDetection(context)
                intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF -> PPDetectionManager.a.a().f(context)
            }
            PPIntentConstants.PP_INTENT_BEACON_DETECT -> startBeaconDetectionRun(context)
            PPIntentConstants.PP_INTENT_BEACON_INTERVAL -> startBeaconDetectIntervalRun(context)
            PPIntentConstants.PP_INTENT_BEACON_DEPART -> departBeaconRun(context)
            PPIntentConstants.PP_INTENT_WIFI_ALARM_ACTION -> wifiDetectionAction(context)
            PPIntentConstants.PP_INTENT_ALARM_ACTION_DETECT_RESET -> resetDetectCountAction(context)
            // If the intent_key_send_log_type extra is missing, this line throws and onReceive
            // only logs the exception, so no task is queued.
            PPIntentConstants.PP_INTENT_ALARM_ACTION_SEND_LOG -> sendLogAdjustmentAlarm(context, intent.getStringExtra("intent_key_send_log_type")!!)
            "jp.pp.android.schedulemanager.batch.job.check" -> executeCheckBatchJob(context)
            "jp.pp.android.location.changed" -> {
                PPLogUtil.a.b("[PPScheduleReceiver] 位置情報更新イベント発生.")
                locationChanged(context, intent)
            }
            PPIntentConstants.PP_INTENT_ALARM_ACTION_GET_S3_LIST -> executeS3ListPeriodicGetAction(context)
            "jp.pp.android.inside.location.changed" -> {
                PPLogUtil.a.b("[PPScheduleReceiver] ジオインサイドプッシュ用位置情報更新イベント発生.")
                insidePushLocationChanged(context, intent)
            }
            else -> otherAction(context)
        }
    }

    /**
     * Queued on executor method e, the same one used by the other location tasks.
     */
    private fun locationProviderChanged(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver][locationProviderChanged]位置情報使用状態が変更された場合のイベント処理")
        val task = LocationProviderChangedTask(context)
        PPTaskExecutor.a.a(context).e(task)
    }

    /**
     * 時刻変更、ロケール変更時の処理の実行.
     *
     * @param context
     */
    private fun timeSetAndLocaleChangedActionRun(context: Context) {
        // Queues work in this order: batch scheduler, batch alarm update, beacon setup, Wi-Fi
        // update, reset count, S3 list, adjustment log check and batch job check. The reset count
        // and S3 list helpers add their own q and API level checks.
        PPLogUtil.a.b("[PPScheduleReceiver] timeSetAndLocaleChangedActionRun")

        if (!PPSdkPrefs.a.q(context)) {
            PPLogUtil.a.b("[PPScheduleReceiver][timeSetAndLocaleChangedActionRun] SDK起動拒否のため処理終了.")
            return
        }

        executeBatchScheduler(context)
        updateBatchAlarm(context)

        // When d is true and PPVersionUtil.a.e() returns at least 500, false is written through
        // PPBeaconPrefs.a.a before SetUpBeaconDetectionTask is queued.
        if (PPSdkPrefs.a.d(context) && PPVersionUtil.a.e() >= 500) {
            PPBeaconPrefs.a.a(context, false)
        }

        setUpBeaconDetection(context)
        updateWiFiDetect(context)
        resetDetectCountAction(context)
        executeS3ListPeriodicGetAction(context)
        confirmSendAdjustmentLog(context)
        executeCheckBatchJob(context)
    }

    /**
     * スケジュールまわりの更新処理の実行.
     */
    private fun updateScheduleManagerRun(context: Context) {
        // Only the batch scheduler is queued for this custom action, as in otherAction.
        executeBatchScheduler(context)
    }

    /**
     * 再起動時の処理の実行.
     *
     * @param context
     */
    private fun bootCompletedRun(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver] bootCompletedRun")

        if (!PPSdkPrefs.a.q(context)) {
            PPLogUtil.a.b("[PPScheduleReceiver][bootCompletedRun] SDK起動拒否のため処理終了.")
            return
        }

        // Boot queues the batch scheduler, reset count, S3 list and batch job check on executor a.
        // Then, depending on flags, it queues a depart beacon run and a geo area update.
        executeBatchScheduler(context)
        resetDetectCountAction(context)
        executeS3ListPeriodicGetAction(context)
        executeCheckBatchJob(context)

        // Same d and version condition as in the time change path. Here it queues
        // DepartBeaconTask, which writes false through PPBeaconPrefs itself, instead of writing
        // the value directly.
        if (PPSdkPrefs.a.d(context) && PPVersionUtil.a.e() >= 500) {
            departBeaconRun(context)
        }

        if (PPSdkPrefs.a.g(context)) {
            val task = GeoAreaUpdateTask(context)
            PPTaskExecutor.a.a(context).e(task)
        }

        // PPLocationUtil.a.f runs last and without any flag check, as it does after a package
        // update.
        PPLocationUtil.a.f(context)
    }

    /**
     * パッケージアップデート時の処理の実行.
     *
     * @param context
     */
    private fun replacedPackageActionRun(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver][replacedPackageActionRun] package replaced")
        // PPAppPrefs.a.K runs before the q check, so it happens even when q returns false.
        PPAppPrefs.a.K(context)

        if (!PPSdkPrefs.a.q(context)) {
            PPLogUtil.a.b("[PPScheduleReceiver][replacedPackageActionRun] SDK起動拒否のため処理終了.")
            return
        }

        PPVersionUtil.a.e(context)
        updateStartPermissions(context)

        // Both PPBatchPrefs calls complete before the alarm update task is queued.
        PPBatchPrefs.a.a(context)
        PPBatchPrefs.a.a(context, 0L, false)

        updateBatchAlarm(context)

        PPUpdateUtil.a.a(context)
        resetDetectCountAction(context)

        // Moves buffered location logs into PPLocationLogDao rows. The buffer from
        // PPLocationPrefs.a.h is read first and, if non-empty, handled as a JSON array. The older
        // value from PPLocationPrefs.a.e is converted only when that buffer is empty.
        try {
            // One bean is reused for every row, so each save gets the value set by d just before
            // it.
            val dataBean = PPLocationLogBean()
            val buffer = PPLocationPrefs.a.h(context)

            if (!TextUtils.isEmpty(buffer)) {
                val array = JSONArray(buffer)

                PPLogUtil.a.b("[PPScheduleReceiver][replacedPackageActionRun] toBeLocationArray length: " + array.length())
                // Each element becomes its own one-element array. For a buffer of [x, y], two rows
                // are saved: [x], then [y].
                for (index in 0 until array.length()) {
                    val locationArray = JSONArray()
                    locationArray.put(array.get(index))

                    dataBean.d(locationArray.toString())

                    PPLocationLogDao.a.a(context, dataBean)
                }

                // Called only after every element was saved. A throw before this point skips the
                // call.
                PPLocationPrefs.a.d(context)
            } else {
                val oldBuffer = PPLocationPrefs.a.e(context)
                if (!TextUtils.isEmpty(oldBuffer)) {
                    if (oldBuffer == null) throw NullPointerException()
                    val locationArray = PPStringUtil.a.a(oldBuffer, "\\|")

                    PPLogUtil.a.b("[PPScheduleReceiver][replacedPackageActionRun] locationArray size: " + locationArray.size)

                    // Each item of this result is passed to PPStringUtil.a.a again with the
                    // underscore pattern. The first four entries of that result become lat, lon,
                    // hor_ac and time, in that order.
                    for (locationValue in locationArray) {
                        val locationObject = JSONObject()
                        val locationValueArray = JSONArray()

                        val valueArray = if (locationValue != null) {
                            PPStringUtil.a.a(locationValue, "\\_")
                        } else {
                            throw NullPointerException()
                        }

                        // An item that yields fewer than four entries makes this indexing throw.
                        // The catch below then ends the migration, and later items are not saved.
                        locationObject.put("lat", valueArray[0])
                        locationObject.put("lon", valueArray[1])
                        locationObject.put("hor_ac", valueArray[2])
                        locationObject.put("time", valueArray[3])

                        locationValueArray.put(locationObject)

                        dataBean.d(locationValueArray.toString())
                        PPLocationLogDao.a.a(context, dataBean)
                    }
                }
            }
        } catch (error: Exception) {
            // A failure in either format is logged here, and the rest of the method still runs.
            error.printStackTrace()
            PPLogUtil.a.b("[PPScheduleReceiver][replacedPackageActionRun] ", error)
        }

        executeS3ListPeriodicGetAction(context)
        PPLocationUtil.a.f(context)

        // Beacon detection is restarted only below API 21, by calling f and then d on
        // PPDetectionManager when both r and d are true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 対象端末のみの処理
            PPLogUtil.a.b("[PPScheduleReceiver][replacedPackageActionRun] 4系OS端末アップデート処理.")
            if (PPSdkPrefs.a.r(context) && PPSdkPrefs.a.d(context)) {
                PPLogUtil.a.b("[PPScheduleReceiver][replacedPackageActionRun] ビーコン起動許可&起動中のため、検知再起動.")
                PPDetectionManager.a.a().f(context)
                PPDetectionManager.a.a().d(context)
            }
        }
    }

    /**
     * Queues ResetDetectCountTask only when q is true and the device runs below API 21. On API 21
     * and above it returns without queuing anything.
     */
    private fun resetDetectCountAction(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver][resetDetectCountAction]")

        if (!PPSdkPrefs.a.q(context)) {
            PPLogUtil.a.b("[PPScheduleReceiver][resetDetectCountAction] SDK起動拒否のため処理終了.")
            return
        }

        // OS端末による切り分け(アラーム登録が不要なOSはここで処理終了).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PPLogUtil.a.b("[PPScheduleReceiver][resetDetectCountAction] 5系以上はアラーム登録不要のため処理終了.")
            return
        }

        val task = ResetDetectCountTask(context)
        PPTaskExecutor.a.a(context).a(task)
    }

    /**
     * Wi-Fi検知処理の実行.
     *
     * @param context
     */
    private fun wifiDetectionAction(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver] wifiDetectionAction")
        // Runs on executor method c, which WifiDetectionUpdateTask also uses.
        val wifiTask = WifiDetectionTask(context)
        PPTaskExecutor.a.a(context).c(wifiTask)
    }

    /**
     * Wi-Fi検知の更新処理.
     *
     * @param context
     */
    private fun updateWiFiDetect(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver] updateWiFiDetect")
        val wifiUpdateTask = WifiDetectionUpdateTask(context)
        PPTaskExecutor.a.a(context).c(wifiUpdateTask)
    }

    /**
     * Beacon検知の待ち受け処理.
     *
     * @param context
     */
    private fun setUpBeaconDetection(context: Context) {
        // The beacon setup, start, interval and depart tasks all go to executor method b.
        val task = SetUpBeaconDetectionTask(context)
        PPTaskExecutor.a.a(context).b(task)
    }

    /**
     * Beacon検知開始のBroadcast受信時の処理実行.
     *
     * @param context
     */
    private fun startBeaconDetectionRun(context: Context) {
        val task = BeaconDetectionTask(context)
        PPTaskExecutor.a.a(context).b(task)
    }

    /**
     * Beacon検知開始インターバル処理の実行.
     *
     * @param context
     */
    private fun startBeaconDetectIntervalRun(context: Context) {
        val task = BeaconDetectIntervalTask(context)
        PPTaskExecutor.a.a(context).b(task)
    }

    /**
     * Beacon滞在判定処理の実行.
     *
     * @param context
     */
    private fun departBeaconRun(context: Context) {
        val task = DepartBeaconTask(context)
        PPTaskExecutor.a.a(context).b(task)
    }

    /**
     * 何かのイベントでスケジュールを更新する場合に用いる更新処理.
     *
     * @param context
     */
    private fun updateBatchAlarm(context: Context) {
        val task = UpdateBatchAlarmTask(context)
        PPTaskExecutor.a.a(context).a(task)
    }

    private fun sendLogAdjustmentAlarm(context: Context, type: String) {
        // type is passed unchanged to SendLogAdjustmentTask, which picks the job id from it.
        PPLogUtil.a.b("[PPScheduleReceiver][sendLogAdjustmentAlarm] 時間調整したログ送信処理: $type")

        val sendLogTask = SendLogAdjustmentTask(context, type)
        PPTaskExecutor.a.a(context).a(sendLogTask)
    }

    /**
     * 時間調整によるログ送信のアラーム設定確認.
     *
     * @param context
     */
    private fun confirmSendAdjustmentLog(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver][confirmSendAdjustmentLog]")

        val task = AdjustmentLogConfirmTask(context)
        PPTaskExecutor.a.a(context).a(task)
    }

    /**
     * バッチ実行チェック処理の実行.
     *
     * @param context
     */
    private fun executeCheckBatchJob(context: Context) {
        PPLogUtil.a.b("[PPScheduleReceiver] executeCheckBatchJob")
        val task = CheckBatchJobTask(context)
        PPTaskExecutor.a.a(context).a(task)
    }

    /**
     * 位置情報更新イベント処理.
     *
     * @param context
     * @param intent
     */
    private fun locationChanged(context: Context, intent: Intent) {
        // The Intent itself is handed to the task, which reads the LocationResult only when it
        // runs.
        val task = LocationChangedTask(context, intent)
        PPTaskExecutor.a.a(context).e(task)
    }

    /**
     * S3リスト自動取得アラーム受信時の処理実行.
     */
    private fun executeS3ListPeriodicGetAction(context: Context) {
        // Same gating as resetDetectCountAction: q must be true and the API level below 21 before
        // S3ListPeriodicGetTask is queued.
        PPLogUtil.a.b("[PPScheduleReceiver][executeS3ListPeriodicGetAction]")

        if (!PPSdkPrefs.a.q(context)) {
            PPLogUtil.a.b("[PPScheduleReceiver][executeS3ListPeriodicGetAction] SDK起動拒否のため処理終了.")
            return
        }

        // OS端末による切り分け(アラーム登録が不要なOSはここで処理終了).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PPLogUtil.a.b("[PPScheduleReceiver][executeS3ListPeriodicGetAction] 5系以上はアラーム登録不要のため処理終了.")
            return
        }

        val task = S3ListPeriodicGetTask(context)
        PPTaskExecutor.a.a(context).a(task)
    }

    /**
     * ジオインサイドプッシュ用の位置情報更新イベント.
     *
     * @param context
     * @param intent
     */
    private fun insidePushLocationChanged(context: Context, intent: Intent) {
        // Uses executor method e like the other location handlers. The inside push gate is checked
        // by the task, not here.
        val task = InsideLocationChangedTask(context, intent)
        PPTaskExecutor.a.a(context).e(task)
    }

    /**
     * その他アクション受信時の処理実行.
     *
     * @param context
     */
    private fun otherAction(context: Context) {
        executeBatchScheduler(context)
    }

    /**
     * スケジュールを管理するバッチ処理の実行.
     *
     * @param context
     */
    private fun executeBatchScheduler(context: Context) {
        // Several handlers share this method, so a single broadcast such as a time change queues
        // this task alongside others.
        val task = BatchSchedulerTask(context)
        PPTaskExecutor.a.a(context).a(task)
    }

    /**
     * 権限による制限をチェック.
     */
    private fun updateStartPermissions(context: Context) {
        // Writes true through PPGeoPrefs.a.a only when g is true and PPGeoAreaDao.a.c returns a
        // count above zero. A count of zero leaves it untouched.
        if (PPSdkPrefs.a.g(context) && PPGeoAreaDao.a.c(context) > 0) {
            PPLogUtil.a.b("[updateStartPermissions] アップデート時、DB登録ジオが存在.")
            PPGeoPrefs.a.a(context, true)
        }
        // On API 26 and above, when j is true, PPDetectionManager.a.a().j is called directly here
        // rather than through a task.
        if (PPSdkPrefs.a.j(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PPDetectionManager.a.a().j(context)
        }
    }
}
