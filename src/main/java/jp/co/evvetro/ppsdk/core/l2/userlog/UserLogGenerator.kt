/*
 * Builds a "user" log record describing the user, device and app state and stores it in the log
 * database. Two paths trigger it: a periodic task job and a hook that runs before the log sender
 * sends. The job acts only after updateState has seen the WORK state and the configured interval
 * has passed since the last stored log. Each generation runs the registered userLogCallbacks,
 * builds three JSON segments, and skips storing when identical segments were built under a second
 * earlier. The lock serializes generation and callback registration, and building the app segment
 * blocks until a Play services location-settings check completes.
 */
package jp.co.evvetro.ppsdk.core.l2.userlog

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.HandlerThread
import android.telephony.TelephonyManager

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch

import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserLogGeneratorIF

import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructing an instance registers the periodic job and the before-send hook at once. sdkReady
 * starts false, so the job does nothing until updateState sees WORK.
 */
class UserLogGenerator (private val sdkContext: PP3CSDKContextIF) : PP3CUserLogGeneratorIF{

    /**
     * Written only by updateState: true in WORK, left unchanged during LOADING, false in any other
     * state.
     */
    private var sdkReady: Boolean = false

    /**
     * Kept only in memory together with lastLogItem for the one-second duplicate check. They start
     * at 0 and null, so the first call after construction never skips.
     */
    private var lastGenerateTime: Long = 0
    private var lastLogItem : JSONObject? = null

    /**
     * Guards callback registration and the whole of generateUserLog, so two generations never
     * interleave.
     */
    private val lock = Any()

    init {
        // JOB
        val task: PP3CBaseTask = UserLogGenerateTask(this)
        // These two job IDs go into the generator job's pre-task list, and the task manager
        // interprets that list.
        task.mPreTasks.add(PP3CTaskManagerIF.JOB_GET_ADID)
        task.mPreTasks.add(PP3CTaskManagerIF.JOB_UPDATE_DEVICE_TOKEN)
        sdkContext.taskManager.addTask(task, false)

        // The hook returns true whether generateUserLog stored a log, skipped it as a duplicate or
        // failed to register it.
        sdkContext.logSenderManager.addBeforeLogSendCallback("GenerateUserLogCallback") {
            generateUserLog()
            true
        }
    }

    /**
     * Registering under an existing ID replaces the earlier callback. The map lives in the
     * companion object, so every instance shares it.
     */
    override fun addUserLogGeneratorCallback(callBackId: String, userLogGeneratorCallback: () -> Unit){
        // Under the lock that generateUserLog iterates the callbacks with.
        synchronized(lock) { userLogCallbacks[callBackId] = userLogGeneratorCallback }
    }
    /**
     * Removing an ID that is not registered changes nothing.
     */
    override fun delUserLogGeneratorCallback(callBackId: String){
        synchronized(lock) { userLogCallbacks.remove(callBackId) }
    }

    /**
     * Job body run by the task manager under JOB_USERLOG_GENERATOR; it reads the generator's
     * private state directly.
     */
    class UserLogGenerateTask(private val generator: UserLogGenerator) : PP3CBaseTask(PP3CTaskManagerIF.JOB_USERLOG_GENERATOR) {

        override fun doTask(context: Context): Int {
            // ターゲットタスク動作条件設定
            if(!generator.sdkReady){
                // Returns 1 on every path, whether or not a log was generated.
                return 1
            }

            //　利用者情報レポート間隔設定
            val currentTime = Date().time
            // Despite the key name, this preference holds the epoch-ms time of the last
            // successfully stored user log, written by generateUserLog. It reads 0 if it was never
            // written, which makes the first run generate.
            val intervalTime = (generator.sdkContext.sharePreferenceAccessor.getLong("user_log_create_interval", 0))
            // The remote value is in seconds, with a default of 86,400 (one day). For example,
            // 3600 becomes 3,600,000 ms.
            val reportInterval = (generator.sdkContext.remoteConfigAccessor.getValue("debug.userlog_create_interval", Int::class.java, 1 *60*60*24) ?: (1 * 60 * 60 * 24)) * 1000L
            val diffTime = currentTime - intervalTime
            // Example: last stored at 1,000,000 and now 1,500,000 with a 3,600,000 interval gives
            // a diff of 500,000, which is below the interval, so nothing happens. A negative diff,
            // from a stored time ahead of the current clock, forces generation.
            if (diffTime >= reportInterval || diffTime < 0){
                generator.generateUserLog()
            }

            return 1
        }
    }

    /**
     * Returns the number from registerLog, or -1 when the call is skipped as a duplicate.
     */
    override fun generateUserLog():Long{
        // 同期状態を確保する
        synchronized(lock) {
            // Callbacks run first, on the caller's thread and inside the lock, so anything they
            // update is in place before the segments below are built.
            for( (_, value) in userLogCallbacks){
                value.invoke()
            }
            val userLog = JSONObject()
            val now = System.currentTimeMillis()

            val userSegment = buildUserInfo()
            val deviceSegment = buildDeviceInfo()
            val appSegment = buildAppInfo()

            // 前回生成時から1秒以内でかつ
            if( now-lastGenerateTime <= 1000 && lastLogItem!=null){
                // Segmentが全く同じ場合は生成をスキップし、DBに格納しない
                if( !((userSegment.toString() != lastLogItem!!.get("user").toString()) || (deviceSegment.toString()!=lastLogItem!!.get("device").toString()) || (appSegment.toString()!=lastLogItem!!.get("app").toString())) ) {
                    // Only the three segments are compared, as strings; time and log_idx are not.
                    // Example: two calls 400 ms apart with identical segments make the second
                    // return -1, and neither the DB nor the in-memory state changes.
                    return -1
                }
            }
            userLog.put("type", "user")
            userLog.put("time", now)
            userLog.put("log_idx", sdkContext.sharePreferenceAccessor.getLogIdx())
            userLog.put("user", userSegment)
            userLog.put("device", deviceSegment)
            userLog.put("app", appSegment)
            val generateLogNo = sdkContext.logDBAccessor.registerLog("user",userLog.toString(), true)
            // ログの生成に成功した場合
            if( generateLogNo > -1 ){
                // Only a successful store resets the periodic interval. After a failed store the
                // preference is untouched, so the job tries again on its next run.
                sdkContext.sharePreferenceAccessor.putLong("user_log_create_interval",Date().time)
            }
            // These are updated even when registerLog failed, so an identical retry within one
            // second is skipped.
            lastGenerateTime = now
            lastLogItem = userLog

            return generateLogNo
        }
    }

    override fun updateState(sdkThread: HandlerThread) {
        when (sdkContext.ppsdkStateAccessor.ppSdkState) {
            PP3CPPSdkState.WORK -> {
                // データ準備完了待ち
                this.sdkReady = true
            }
            // LOADING keeps the previous flag, so a resume neither starts nor stops generation.
            PP3CPPSdkState.LOADING -> {
                // 復帰時は前のステータス管理を継承
            }
            else -> {
                this.sdkReady = false
            }
        }
    }

    /**
     *  ユーザ情報のSegmentを作成して返却する
     */
    private fun buildUserInfo() : JSONObject {
        val userSegment = JSONObject()
        userSegment.put("log_link_id", sdkContext.userDataAccessor.getLogLinkId())

        val segmentData = sdkContext.userDataAccessor.getUserSegmentAll()

        var allCnt = 0
        val segmentObj = JSONArray()


        // 全てのKey-Valueについて処理する
        for((key,value) in segmentData){
            allCnt++

            val segment = JSONObject()
            // Each value is wrapped in a one-element array; for example, key "k" with value 5
            // becomes {"key":"k","values":[5]}.
            val values = JSONArray()
            values.put(value)

            segment.put("key", key)
            segment.put("values", values)
            segmentObj.put(segment)
        }

        // When there are no entries, the segments key is left out instead of being sent as an
        // empty array.
        if(allCnt>0){
            userSegment.put("segments",segmentObj)
        }

        // ADID fields are sent only when an ADID version is configured. adid_AD_ID additionally
        // requires getKeyFlag to report true for its preference key.
        if (sdkContext.appSettingAccessor.getAdidVer() != null) {
            userSegment.put("adid", sdkContext.userDataAccessor.getAdid())
            userSegment.put("ad_tracking_limit", sdkContext.userDataAccessor.getAdTrackingLimit())

            if (sdkContext.sharePreferenceAccessor.getKeyFlag(PP3CConst.PREF_KEY_ADID_AD_ID)) {
                userSegment.put("adid_AD_ID", sdkContext.sharePreferenceAccessor.getBoolean(PP3CConst.PREF_KEY_ADID_AD_ID, false))
            }
        }

        val oldUUID = sdkContext.userDataAccessor.getOlduuid()
        // o_uuid is omitted for both null and empty values.
        if (oldUUID != null && oldUUID.isNotEmpty()) {
            userSegment.put("o_uuid", oldUUID)
        }
        return userSegment
    }

    /**
     *  端末情報のSegmentを作成して返却する
     */
    private fun buildDeviceInfo(): JSONObject {

        val deviceSegment = JSONObject()
        // Telephony Managerの取得
        val manager = sdkContext.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The operator code and name are added below only when they are non-empty strings.
        val mccAndMnc = manager.simOperator // operator Code
        val operatorName = manager.networkOperatorName

        val zoneOffset = try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat("Z", Locale.US).format(Date())
        } catch (e: Exception) {
            null
        }

        deviceSegment.put("os_ver", Build.VERSION.RELEASE)
        deviceSegment.put("brand", Build.BRAND)
        deviceSegment.put("model", Build.MODEL)

        // operator Codeの取得
        if(mccAndMnc.isNotEmpty()) {
            deviceSegment.put("network_operator_code",mccAndMnc)
        }

        // operator name
        if(operatorName.isNotEmpty()) {
            deviceSegment.put("network_operator_name",operatorName)
        }

        // org.json's put with a null value removes the key, so time_zone is absent when formatting
        // threw. Otherwise it holds an offset such as "+0900".
        deviceSegment.put("time_zone", zoneOffset)
        // These are the default locale's language and country codes, e.g. "ja" and "JP".
        deviceSegment.put("language", Locale.getDefault().language)
        deviceSegment.put("region", Locale.getDefault().country)

        return deviceSegment
    }

    @SuppressLint("MissingPermission")
    private fun buildAppInfo(): JSONObject {
        val appSegment = JSONObject()
        val pInfo: PackageInfo = sdkContext.applicationContext.packageManager.getPackageInfo(sdkContext.applicationContext.packageName, 0)
        // appVer
        appSegment.put("ver", pInfo.versionName)
        // appBuildInt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode exists from API 28. Older releases fall back to the int versionCode
            // widened to Long.
            appSegment.put("build_int", pInfo.longVersionCode)
        } else {
            appSegment.put("build_int", pInfo.versionCode.toLong())
        }
        // A ppsdk getter that returns null leaves its key out, because put with null removes the
        // mapping.
        val ppSdkInfo = JSONObject()
        // ppmVer
        ppSdkInfo.put("ver",sdkContext.appSettingAccessor.getPpmVer())
        ppSdkInfo.put("start",sdkContext.appSettingAccessor.getPpsdkStart())

        // geofence
        ppSdkInfo.put("geo_ver",sdkContext.appSettingAccessor.getGeoVer())
        ppSdkInfo.put("geo_start",sdkContext.appSettingAccessor.getGeoStart())
        // nm
        ppSdkInfo.put("notice_ver",sdkContext.appSettingAccessor.getNoticeVer())
        ppSdkInfo.put("notice_start",sdkContext.appSettingAccessor.getNoticeStart())
        // beacon
        ppSdkInfo.put("beacon_ver",sdkContext.appSettingAccessor.getBeaconVer())
        ppSdkInfo.put("beacon_start",sdkContext.appSettingAccessor.getBeaconStart())
        // adid
        ppSdkInfo.put("adid_ver",sdkContext.appSettingAccessor.getAdidVer())

        ppSdkInfo.put("debug_ver",sdkContext.appSettingAccessor.getDebugVer())

        appSegment.put("ppsdk",ppSdkInfo)

        // 位置情報
        val locationSegment = JSONObject()
        // isLocationEnabled (API 28(Pie)から使用可能になる)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // enable is reported only on API 28 and later, where isLocationEnabled exists; on
            // older devices the key is absent.
            val lm = sdkContext.applicationContext.getSystemService(Context.LOCATION_SERVICE)as LocationManager
            if (lm.isLocationEnabled) {
                locationSegment.put("enable",true)
            } else {
                locationSegment.put("enable",false)
            }
        }
        if(sdkContext.applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            locationSegment.put("coarse",true)
        }else{
            locationSegment.put("coarse",false)
        }
        if(sdkContext.applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            locationSegment.put("fine",true)
        }else{
            locationSegment.put("fine",false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // bg is reported only on API 29 and later; on earlier devices the key is absent.
            if(sdkContext.applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED){
                locationSegment.put("bg",true)
            }else{
                locationSegment.put("bg",false)
            }
        }
        // The request is built with no location requests added, and it is checked only to read the
        // device's current LocationSettingsStates.
        val reqBuilder = LocationSettingsRequest.Builder()
        val settingsClient = LocationServices.getSettingsClient(sdkContext.applicationContext)
        val checkTask = settingsClient.checkLocationSettings(reqBuilder.build())
        val latch = CountDownLatch(1)
        checkTask.addOnCompleteListener {
            onLocationSettingsComplete(latch, locationSegment, it)
        }
        // await has no timeout. The calling thread stays blocked, still holding the
        // generateUserLog lock, until onLocationSettingsComplete counts down.
        latch.await()
        appSegment.put("loc",locationSegment)

        // The bluetooth segment exists only when a beacon version is configured. Each of its keys
        // is included only when getKeyFlag reports true for that preference.
        if (sdkContext.appSettingAccessor.getBeaconVer() != null) {
            // beacon
            val btSegment = JSONObject()
            if (sdkContext.sharePreferenceAccessor.getKeyFlag(PP3CConst.PREF_KEY_BLUETOOTH_ACCESS) == true) {
                btSegment.put(
                    "access",
                    sdkContext.sharePreferenceAccessor.getBoolean(PP3CConst.PREF_KEY_BLUETOOTH_ACCESS, false)
                )
            }
            if (sdkContext.sharePreferenceAccessor.getKeyFlag(PP3CConst.PREF_KEY_BLUETOOTH_ADMIN) == true) {
                btSegment.put(
                    "admin",
                    sdkContext.sharePreferenceAccessor.getBoolean(PP3CConst.PREF_KEY_BLUETOOTH_ADMIN, false)
                )
            }
            if (sdkContext.sharePreferenceAccessor.getKeyFlag(PP3CConst.PREF_KEY_BLUETOOTH_SCAN) == true) {
                btSegment.put(
                    "scan",
                    sdkContext.sharePreferenceAccessor.getBoolean(PP3CConst.PREF_KEY_BLUETOOTH_SCAN, false)
                )
            }
            if (sdkContext.sharePreferenceAccessor.getKeyFlag(PP3CConst.PREF_KEY_BLUETOOTH_ENABLE) == true) {
                btSegment.put(
                    "enable",
                    sdkContext.sharePreferenceAccessor.getBoolean(PP3CConst.PREF_KEY_BLUETOOTH_ENABLE, false)
                )
            }

            appSegment.put("bluetooth", btSegment)
        }

        // Wi-Fi
        val wifiSegment = JSONObject()
        val wfm = sdkContext.applicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Wi-Fi enable is read only when ACCESS_WIFI_STATE is granted; without that permission
        // only access:false is sent.
        if(sdkContext.applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            wifiSegment.put("access",true)
            if (wfm.isWifiEnabled) {
                wifiSegment.put("enable",true)
            } else {
                wifiSegment.put("enable",false)
            }
        }else{
            wifiSegment.put("access",false)
        }
        if(sdkContext.applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            wifiSegment.put("admin",true)
        }else{
            wifiSegment.put("admin",false)
        }
        appSegment.put("wifi",wifiSegment)

        // push
        val pushSegment = JSONObject()

        val notificationManager = NotificationManagerCompat.from(sdkContext.applicationContext)
        // areNotificationsEnabled reflects whether the user allows this app's notifications,
        // independent of any single channel.
        if(notificationManager.areNotificationsEnabled()){
            pushSegment.put("enable", true)
        }else{
            pushSegment.put("enable", false)
        }

        // If getDeviceToken returns null, device_token is left out of the push segment.
        pushSegment.put("device_token", sdkContext.userDataAccessor.getDeviceToken())
        // ppm_ver is the fixed string "3", separate from the ppsdk ver value in the same app
        // segment.
        pushSegment.put("ppm_ver", "3")
        pushSegment.put("member_id", sdkContext.userDataAccessor.getPushMemberId())

        // push
        appSegment.put("push",pushSegment)
        
        return appSegment
    }

    /**
     * Because userLogCallbacks lives here, one map serves all instances. HashMap gives no defined
     * order, so callbacks must not depend on running before one another.
     */
    companion object {
        /**
         * ユーザログ生成時に動作するコールバック
         */
        val userLogCallbacks = HashMap<String, () -> Unit>()

        /**
         * This is the completion listener for the settings check. task.result throws when the
         * check failed, and the catch absorbs that, leaving gps_usable, network_usable and
         * ble_usable unset; a null states object leaves them unset too. countDown sits after the
         * try, so the waiting thread is released in every case.
         */
        private fun onLocationSettingsComplete(latch: CountDownLatch, locationSegment: JSONObject, task: Task<*>) {
            try{
                val response = task.result as LocationSettingsResponse
                val locStatus = response.locationSettingsStates

                if(locStatus != null){
                    if(locStatus.isGpsUsable){
                        locationSegment.put("gps_usable",true)
                    }else{
                        locationSegment.put("gps_usable",false)
                    }
                    if(locStatus.isNetworkLocationUsable){
                        locationSegment.put("network_usable",true)
                    }else{
                        locationSegment.put("network_usable",false)
                    }
                    if(locStatus.isBleUsable){
                        locationSegment.put("ble_usable",true)
                    }else{
                        locationSegment.put("ble_usable",false)
                    }
                }
            }catch(e : Exception){
            }
            latch.countDown()
        }
    }
}
