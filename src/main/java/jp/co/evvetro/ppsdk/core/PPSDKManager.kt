/*
 * Acts as the single entry point the host app uses to start and stop the SDK, switch the beacon,
 * geo and notice services, read and set identifiers and user segments, and drive runtime
 * permission requests. Each call goes through one shared instance, which hands work to a
 * PP3CSDKController and reads or writes through that controller's mSdkContext accessors.
 * serviceStart authenticates on a worker thread, stores the start options, and then either asks
 * for permissions or refreshes the service state. The permission flow resumes in
 * onRequestPermissionsResult, which may ask for background location in a second dialog before
 * calling updateSDKState. Because the instance registers for activity lifecycle callbacks, every
 * resumed activity also refreshes the SDK state.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.ArrayList
import java.util.Date
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.ids.PP3CSDKController
import jp.co.evvetro.ppsdk.core.ids.UserDataManagerImpl
import jp.co.evvetro.ppsdk.core.checkin.CheckInController
import jp.co.evvetro.ppsdk.core.storage.AppSettings
import jp.co.evvetro.ppsdk.core.storage.HttpNetworkAccessor
import jp.co.evvetro.ppsdk.core.storage.SharedPrefsAccessor
import jp.co.evvetro.ppsdk.core.user_information_disclosure.UserInformationDisclosureManager
import jp.co.evvetro.ppsdk.core.util.AppUtil

/**
 * [概要]
 * SDK 共通クラス。
 * アプリ側でSDKの実装を行う場合はこのクラスを利用する。
 */
class PPSDKManager private constructor(context: Context) : Application.ActivityLifecycleCallbacks {
    /**
     * Holds the option keys that the app passes to serviceStart and updateLocationAndCheckIn, plus
     * the lazily created shared instance and the lock that guards its creation.
     */
    @Keep
    companion object {

        /**
         * SDKを開始する際に、常に位置権限のリクエストを行うかをオプション設定で受け取るキーです。
         * パラメータは、false,true を文字列で指定します。
         * 設定は、SDK開始時に永続化され、SDKの停止ではクリアされません。
         * デフォルトは、SDK開始時に未設定の場合に参照し未設定の場合は、リクエスト
         * を行う動きになります。
         */
        const val SDK_START_OPTION_REQUEST_LOCATION_PERMIT = "isRequestLocationPermit"
        /**
         * SDKを開始する際に、常にバックグランド位置情報権限のリクエストを行うかをオプション設定で受け取るキーです。
         * パラメータは、false,true を文字列で指定します。
         * 設定は、SDK開始時に永続化され、SDKの停止ではクリアされません。
         * デフォルトは、SDK開始時に未設定の場合に参照し未設定の場合は、リクエスト
         * を行う動きになります。
         */
        const val SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT = "isRequestBackgroundLocationPermit"
        /**
         * SDKを開始する際に、常にスキャンの処理をする権限のリクエストを行うかをオプション設定で受け取るキーです。
         * パラメータは、false,true を文字列で指定します。
         * 設定は、SDK開始時に永続化され、SDKの停止ではクリアされません。
         * デフォルトは、SDK開始時に未設定の場合に参照し未設定の場合は、リクエスト
         * を行う動きになります。
         */
        const val SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT = "isRequestBluetoothPermit"
        /**
         * SDKを開始する際に、常に通知権限のリクエストを行うかをオプション設定で受け取るキーです。
         * パラメータは、false,true を文字列で指定します。
         * 設定は、SDK開始時に永続化され、SDKの停止ではクリアされません。
         * デフォルトは、SDK開始時に未設定の場合に参照し未設定の場合は、リクエスト
         * を行う動きになります。
         */
        const val SDK_START_OPTION_REQUEST_PUSH_PERMIT = "isRequestPushPermit"
        /**
         * チェックインオプションで、位置情報の精度の利用モードを指定するキーです。
         */
        const val CHECKIN_OPTION_LOCATION_ACCURACY_MODE = "locationAccuracyMode"

        /**
         * PPSDK他の内からSDKを呼び出すための窓口のオブジェクトです。
         */
        private var instance: PPSDKManager? = null
        /**
         * 呼び出し不要になったAPIです。
         */
        @JvmStatic
        @Deprecated("呼び出し不要になったIF", ReplaceWith(""))
        fun init(application: Application) {
        }
        /**
         * Lock object used only by sharedManager, so that concurrent first calls build and
         * register at most one instance.
         */
        private val syncObj = Any()
        /**
         * PPSDK他の共用オブジェクトを取得します。
         * @param context: アプリ共用オブジェクト
         */
        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager {

            // Creating the instance, registering it and updating the context all happen under the
            // lock, and the block's last expression is the instance it returns.
            return synchronized(syncObj) {
                // Only a call that finds no instance builds one; later calls go straight to
                // refreshing the stored application context.
                if (null == instance) {
                    // Any exception thrown while casting to Application or building the manager is
                    // caught and dropped here, and instance then stays null.
                    @Suppress("CAST_NEVER_SUCCEEDS")
                    try {
                        (context.applicationContext as Application).apply {
                            // The manager is built from the application context rather than the
                            // caller's context, so an Activity passed in is not what the
                            // constructor receives.
                            instance = PPSDKManager(context.applicationContext)
                            // This registration is what makes onActivityResumed run for every
                            // activity of the app, so state is refreshed on each resume.
                            this.registerActivityLifecycleCallbacks(instance)
                            instance!!.mSdkController.mSdkContext.let { sdkContext ->
                                sdkContext.debugLogGenerator.generateDebugLog("debug", "初期化 終了", null)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                // Runs on every call, not just the first, so the controller's context always holds
                // the application context from the most recent caller.
                instance!!.mSdkController.mSdkContext.applicationContext = context.applicationContext
                instance!!
            }
        }
    }
    /**
     * SDKの主としての実処理を行うコントローラーオブジェクト。
     */
    private var mSdkController: PP3CSDKController
    /**
     * 認証処理を行うためのスレッド。
     */
    private var mAppAuthThread: Thread? = null
    /**
     * The controller comes from PP3CSDKController.getInstance once per manager, and every API
     * method below works through its mSdkContext.
     */
    init {
        mSdkController = PP3CSDKController.getInstance(context)
    }
    /**
     * SDK起動時にリクエストを行うべき権限の情報の存在をチェックします。
     * @return リクエストを行うべきならtrue。行う必要はない場合falseを返します。
     */
    private fun isRequestSDKPermission() : Boolean {
        // Each flag defaults to true when it is not stored, so the result is false only when all
        // three are stored as false. Example: location=false, bluetooth=false, push unset gives
        // true. The background-location key is not part of this check.
        return mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true)
                || mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, true)
                || mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT, true)
    }

    ////////////////////////////////////////////////////////////////////////
    // 以降SDKの提供するAPI
    ////////////////////////////////////////////////////////////////////////
    /**
     * ユーザセグメント設定情報をクリアします。
     */
    fun clearUserSegment() {
        // Logs first, then removes every user segment entry through the user data manager.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメントクリア", null)

        mSdkController.mSdkContext.userDataManager.clearUserSegmentAll()
    }

    /**
     * SDKのビーコンサービス起動状態の取得します。
     */
    fun getBeaconServiceFlag(): Boolean {
        // apply returns its receiver, so the stored flag is logged and then returned unchanged;
        // the getters below follow the same pattern.
        return mSdkController.mSdkContext.appSettingAccessor.getIsBeaconStart().apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ビーコンサービス起動取得 isBeaconStart:" + this, null)
        }

    }
    /**
     * SDKのデバイストークン情報を取得します。
     */
    fun getDeviceToken(): String? {
        // The nullable token is returned as it is stored, and null is logged as text.
        return mSdkController.mSdkContext.userDataManager.deviceToken.apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン取得 deviceToken:" + this, null)
        }
    }
    /**
     * ジオ起動状態を取得します。
     */
    fun getGeoServiceFlag(): Boolean {
        return mSdkController.mSdkContext.appSettingAccessor.getIsGeoStart().apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ジオサービス起動取得 isGeoStart:" + this, null)
        }

    }
    /**
     * ログ連携IDを取得します。
     * @return ログ連携ID
     */
    fun getLogLinkId(): String? {
        // Returns the value last stored by setLogLinkId, or null if none is stored or it was
        // cleared.
        return mSdkController.mSdkContext.userDataManager.logLinkId.apply {
            // ログレベルデバッグでログ出力（”ログ連携ID取得 logLinkId：{値}”）
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID取得 logLinkId:" + this, null)
        }
    }
    /**
     * 通知サービス起動状態を取得します。
     */
    fun getNoticeServiceFlag(): Boolean {
        // Reads the flag written by setNoticeServiceFlag.
        return mSdkController.mSdkContext.appSettingAccessor.getIsNoticeStart().apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "通知サービス起動取得 isNoticeStart:" + this, null)
        }

    }
    /**
     * PPUUID情報を取得します。
     */
    fun getPPUUID(): String? {
        // Unlike the other identifier getters, the UUID is read from userDataAccessor rather than
        // userDataManager.
        return mSdkController.mSdkContext.userDataAccessor.uuid.apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "UUID取得 uuid:" + this, null)
        }
    }
    /**
     * 配信会員IDを取得します。
     */
    fun getPushMemberId(): String? {
        // Returns the value last accepted by setPushMemberId, or null.
        return mSdkController.mSdkContext.userDataManager.pushMemberId.apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID取得 pushMemberId:" + this, null)
        }
    }
    /**
     * SDKの起動状態を取得します。
     */
    fun getServiceFlag(): Boolean {
        // Reads the ppsdkStart flag, which serviceStart sets to true only after a 200
        // authentication response and serviceStop sets to false.
        return mSdkController.mSdkContext.appSettingAccessor.getIsSDKStart().apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDKサービス起動取得 ppsdkStart:" + this, null)
        }
    }
    /**
     * ユーザーデータハッシュの取得（ユーザセグメント）
     */
    fun getUserSegmentHash(): HashMap<String, String>? {
        // Returns the whole segment map that setUserSegmentWithKey builds up, which may be null.
        return mSdkController.mSdkContext.userDataManager.userSegmentAll.apply {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザーデータハッシュ取得 UserSegmentHash:" + this, null)
        }
    }
    /**
     * ユーザが、SDKの起動状態を変更します。
     */
    fun serviceStop() {
        // The steps run in order: signal the auth thread, drop its reference, persist
        // ppsdkStart=false, then refresh state so running services see the new flag.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK停止 開始", null)
        // APP認証スレッド停止
        mAppAuthThread?.interrupt()
        // interrupt only signals the worker thread. Clearing the reference means the next
        // serviceStart will not interrupt this thread again.
        mAppAuthThread = null
        // ppsdkStartを変更
        mSdkController.mSdkContext.appSettingAccessor.setPpsdkStart(false)
        // 状態更新
        mSdkController.updateSDKState(false)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK停止 終了", null)
    }
    /**
     * ビーコンサービス起動状態の変更を行います。
     */
    fun setBeaconServiceFlag(isBeaconStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ビーコンサービス起動設定 isBeaconStart:" + isBeaconStart, null)

        // Each service setter persists its flag first and then calls updateSDKState(false), so the
        // controller reacts using the new value.
        mSdkController.mSdkContext.appSettingAccessor.setBeaconStart(isBeaconStart)
        // サービス状態更新
        mSdkController.updateSDKState(false)
    }
    /**
     * ジオサービス起動の変更設定を行います。
     */
    fun setGeoServiceFlag(isGeoStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ジオサービス起動設定 isGeoStart:" + isGeoStart, null)

        // Same persist-then-refresh order as the beacon setter.
        mSdkController.mSdkContext.appSettingAccessor.setGeoStart(isGeoStart)
        // サービス状態更新
        mSdkController.updateSDKState(false)
    }
    /**
     * 外部とログを連携する場合の識別子を設定します。
     */
    fun setLogLinkId(logLinkId: String?): Boolean {
        // The old value is logged before validation, so a rejected call still leaves a log line.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID設定 設定前 oldValue:" + mSdkController.mSdkContext.userDataManager.logLinkId, null)

        // null passes and clears the ID. A non-null value longer than 160 characters is rejected
        // with no change, while exactly 160 is accepted. There is no character-set check here,
        // unlike pushMemberId.
        if(logLinkId != null && 160 < logLinkId.length) {
            // 処理終了
            return false
        }

        // Stored only after the length check passes; the read-back below logs whatever the manager
        // now returns.
        mSdkController.mSdkContext.userDataManager.logLinkId = logLinkId
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID設定 設定後 newValue:" + mSdkController.mSdkContext.userDataManager.logLinkId, null)

        // true を返却
        return true
    }
    /**
     * 通達サービス起動状態の変更設定を行います。
     */
    fun setNoticeServiceFlag(isNoticeStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "通知サービス起動設定 isNoticeStart:" + isNoticeStart, null)

        // Same persist-then-refresh order as the beacon and geo setters.
        mSdkController.mSdkContext.appSettingAccessor.setNoticeStart(isNoticeStart)
        // サービス状態更新
        mSdkController.updateSDKState(false)
    }
    /**
     * 配信会員IDを設定します。
     */
    fun setPushMemberId(pushMemberId: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID設定 設定前 oldValue:" + mSdkController.mSdkContext.userDataManager.pushMemberId, null)

        // null is accepted and clears the ID; otherwise validationCheck requires ASCII letters or
        // digits only, up to 128 characters. Example: "abc-1" is rejected because of '-', and
        // false is returned.
        if(pushMemberId != null && !validationCheck(pushMemberId, 128)) {
            // 処理終了
            return false
        }

        // Reached only for null or a valid value; the new value is read back for logging.
        mSdkController.mSdkContext.userDataManager.pushMemberId = pushMemberId
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID設定 設定後 newValue:" + mSdkController.mSdkContext.userDataManager.pushMemberId, null)

        // true を返却
        return true
    }

    /**
     * バックグランド位置情報権限のリクエストの処理を行います。
     * @param activity リクエストを行うアクティビティ
     * @param permitList リクエストを行う権限の一覧
     */
    private fun addRequestBackLocationPermission(activity: Activity, permitList: ArrayList<String>) {

        // Adds ACCESS_BACKGROUND_LOCATION to permitList in place when the rules below allow it.
        // Any exception thrown inside, for example from getApplicationInfo, is dropped and leaves
        // the list as it was.
        try {
            // Below Android 10 there is no separate background-location permission, so nothing is
            // added.
            if (android.os.Build.VERSION_CODES.Q > android.os.Build.VERSION.SDK_INT) {
                return
            }
            // The app's targetSdkVersion is read below, because on Android 11+ the skip rule
            // depends on it.
            val applicationContext = activity.applicationContext
            // 権限のリクエストを行う対象をTargetSDKから確認する
            val applicationInfo = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, 0)

            // From Android 11, background location has to be asked for on its own and only after
            // foreground location, which the two branches below enforce.
            if (android.os.Build.VERSION_CODES.R <= android.os.Build.VERSION.SDK_INT) {
                // 前面の位置情報権限がどちらも許諾されていない場合は、バックグランドのリクエストは行わない。
                if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && android.os.Build.VERSION_CODES.R <= applicationInfo.targetSdkVersion) {
                    // Neither fine nor coarse location is granted and the app targets Android 11
                    // or higher, so a background request would not be shown; nothing is added.
                    return
                } else if (android.os.Build.VERSION_CODES.R <= android.os.Build.VERSION.SDK_INT) {
                    // If fine/coarse or any library permission is already queued, background is
                    // left out of this dialog. onRequestPermissionsResult asks for it alone once
                    // fine location is granted.
                    if(0 != permitList.size) {
                        // 他の権限のリクエストがある場合は、バックグランドのリクエストを追加しない。
                        return
                    }

                }
            }

            // Reached on Android 10, or on Android 11+ with an empty list. Background is added
            // when its option is not stored as false and the permission is still denied. On
            // Android 10 it can therefore be asked for together with fine and coarse location.
            if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                    SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true) && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // Appended last, after fine/coarse and the library permissions.
                permitList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * SDK開始のオプション設定を保存します。
     * @param option オプション設定Map
     */
    private fun saveSdkOption(option: HashMap<String, String>?) {
        // Passing no option map removes all four stored flags, so every permission request falls
        // back to its default of true.
        if (null == option) {
            // The keys persist across serviceStop and are changed only here, on each successful
            // start.
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
            return
        }

        // String.toBoolean gives true only for "true" in any case. Example: "yes" or "1" stores
        // false, which turns that request off.
        if (option.containsKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, option[SDK_START_OPTION_REQUEST_LOCATION_PERMIT]!!.toBoolean())
        } else {
            // A key missing from the map removes any value from an earlier start, rather than
            // keeping it, so the default of true applies again.
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT,
                option[SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT,
                option[SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT,
            option[SDK_START_OPTION_REQUEST_PUSH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
        }
    }
    /**
     * 入力値のvalidationをします。
     */
    private fun validationCheck(checkStr: String, length: Int): Boolean {
        // The pattern uses '*', so an empty string passes; only ASCII letters and digits are
        // allowed, with no spaces or symbols.
        if(!"^[0-9A-Za-z]*$".toRegex().matches(checkStr)) {
            return false
        }
        // length is an inclusive maximum. Example: with length 9, "abcdefghi" passes and
        // "abcdefghij" fails.
        if(length < checkStr.length) {
            return false
        }
        return true
    }
    ////////////////////////////////////////////////////////////////////////
    // 以降SDKの提供するAPI
    ////////////////////////////////////////////////////////////////////////
    /**
     * ユーザセグメント設定情報の取得
     * @param key: 取得するキー
     */
    fun getUserSegmentWithKey(key: String): String? {
        // Unlike the other accessors, this needs the userDataManager to be a UserDataManagerImpl,
        // because of the cast.
        val segment: String? = (mSdkController.mSdkContext.userDataManager as UserDataManagerImpl).getUserSegment(key)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント指定キー取得 key:" + key + ", segment:" + segment, null)

        return segment
    }
    /**
     * ユーザセグメント設定情報の設定
     */
    fun setUserSegmentWithKey(key: String, value: String?): Boolean {
        // The old value is logged before validation, so rejected calls also leave a log line.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 設定前 key:" + key + ", oldValue:"
                + (mSdkController.mSdkContext.userDataManager as UserDataManagerImpl).getUserSegment(key), null)
        // The key must be letters and digits only, at most 9 characters; an empty key passes.
        // Example: "seg_1" fails because of '_'.
        if(!validationCheck(key, 9)) {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 key validation error", null)
            return false
        }
        // A null value skips validation and is passed on to setUserSegment; a non-null value
        // follows the same 9-character alphanumeric rule as the key.
        if(null != value && !validationCheck(value, 9)) {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 value validation error", null)
            return false
        }

        (mSdkController.mSdkContext.userDataManager as UserDataManagerImpl).setUserSegment(key, value)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 設定後 key:" + key + ", newValue:"
                + (mSdkController.mSdkContext.userDataManager as UserDataManagerImpl).getUserSegment(key), null)

        // true means both checks passed and setUserSegment was called.
        return true
    }
    /**
     * ユーザへの位置情報の利用について説明の表示を行います。
     * @param type 表示するUIの種別
     * @param option オプション
     * @param callback ダイアログが閉じられた際のアクションのコールバック情報
     */
    fun showUserInformationDisclosure(activity: Activity, type: PP3CUserInformationDisclosureType, option: HashMap<String, String>, callback: () -> Unit) {
        // Passes all arguments straight to UserInformationDisclosureManager; this manager keeps no
        // state about the dialog.
        UserInformationDisclosureManager.show(activity, type, option, callback)
    }
    /**
     * 位置情報を更新し、必要な場合はチェックイン実行を行います。
     * @param activity: SDKを実行するアプリのActivity
     * @param option: チェックインタイプ指定用のオプション
     * @param callback: 処理結果を返却
     */
    fun updateLocationAndCheckIn(activity: Activity
                                 , option: HashMap<String, String>?
                               , callback: (code: String, message: String, displayType: PPCheckInResult) -> Unit) {
        (mSdkController.mSdkContext.checkInController as CheckInController).updateLocationAndCheckIn(activity, option, callback)
    }
    /**
     * SDKの起動をします。アプリ認証を行い、オプションの処理をします。
     * @param activity: SDKを実行するアプリのActivity
     * @param option: SDK開始のオプション設定
     * @param callback: 処理結果をコールバック
     */
    fun serviceStart(activity: Activity, option: HashMap<String, String>?, callback: (code: String, message: String) -> Unit)
    {
        // 以前の認証処理が終了していない可能性なのでクリア
        mAppAuthThread?.interrupt()
        // The whole start sequence runs on this worker thread, so every callback below is invoked
        // off the caller's thread. Any earlier auth thread was only interrupted just above.
        mAppAuthThread = Thread {
            try {
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                    "debug", "PPSDK起動 開始", null)
                // When no network is available, the network error is reported and nothing is
                // persisted or requested.
                if (!AppUtil.isNetworkAvailable(activity.applicationContext)) {
                    // 処理終了
                    callback(PP3CConst.CALLBACK_ERROR_CODE_NETWORK, PP3CConst.CALLBACK_ERROR_MESSAGE_NETWORK)
                    return@Thread
                }
                // mSdkContext is only given a local name; the steps below use both it and
                // mSdkController.mSdkContext.
                mSdkController.mSdkContext.let { mSdkContext ->
                    // アプリ認証API実行
                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                        "debug", "アプリ認証API 実行前", null)
                    (mSdkContext.networkAccessor as HttpNetworkAccessor)
                        .requestAppAuth(
                            PP3CNetworkAccessorIF.appAuthUrl,
                            activity.applicationContext.packageName,
                            (mSdkContext.appSettingAccessor as AppSettings).appAuthKey
                        ).apply {
                            // requestAppAuth returns a pair of the status code as a string and an
                            // optional payload. "200" is success, "400" and "401" are
                            // authentication errors, and any other code is reported as a network
                            // error.
                            when(this.first) {
                                "200" -> {
                                    // 成功
                                    // アプリ認証の最終時間を保存
                                    (mSdkContext.sharePreferenceAccessor as
                                            SharedPrefsAccessor).putLong("app_auth_last_time",
                                            Date().time)
                                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                                        "debug", "アプリ認証API 実行後 認証成功", null)
                                    // The last-auth time has already been saved above, so it stays
                                    // even if the payload is then rejected. A null payload skips
                                    // setAppAuthInfo, and the start still succeeds.
                                    if(null != this.second) {
                                        // 受け取ったデータを検証＆処理して保存する
                                        try
                                        {
                                            // Any exception from setAppAuthInfo ends the start
                                            // with the auth error code. ppsdkStart is not set and
                                            // the options are not saved.
                                            mSdkController.setAppAuthInfo(this.second!!)
                                        }
                                        catch (e: Exception)
                                        {
                                            mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                                            // 処理終了
                                            callback(PP3CConst.CALLBACK_ERROR_CODE_AUTH, PP3CConst.CALLBACK_ERROR_MESSAGE_AUTH)
                                            return@Thread
                                        }
                                    }
                                    // ppsdkStartを変更
                                    (mSdkContext.appSettingAccessor as AppSettings).setPpsdkStart(true)
                                    // The success callback fires before the options are saved and
                                    // before any permission dialog, so the app hears of success
                                    // while those steps are still to come.
                                    callback(PP3CConst.CALLBACK_CODE_SUCCESS, PP3CConst.CALLBACK_MESSAGE_SDK_START_SUCCESS)
                                    // SDK開始のオプション設定を保存します。
                                    saveSdkOption(option)
                                    // Uses the options just saved. requestPermissionsIfNeeded
                                    // either shows a dialog, whose result path later updates
                                    // state, or updates state itself, so returning here avoids a
                                    // second update.
                                    if(isRequestSDKPermission()) {
                                        // 位置情報権限リクエスト処理へ
                                        requestPermissionsIfNeeded(activity)
                                        return@Thread
                                    }
                                    // 状態更新
                                    mSdkController.updateSDKState(false)
                                }
                                "400" -> {
                                    // A 400 response: the code and payload are logged and the auth
                                    // error is reported, with nothing persisted.
                                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                                        "debug", "アプリ認証API 実行後 認証失敗(Code:"
                                            + this.first + ", Data:" + this.second + ")", null)
                                    callback(PP3CConst.CALLBACK_ERROR_CODE_AUTH, PP3CConst.CALLBACK_ERROR_MESSAGE_AUTH)
                                    return@Thread
                                }
                                "401" -> {
                                    // A 401 response is handled the same way as 400.
                                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                                        "debug", "アプリ認証API 実行後 認証失敗(Code:" +
                                            this.first + ", Data:" + this.second + ")", null)
                                    callback(PP3CConst.CALLBACK_ERROR_CODE_AUTH, PP3CConst.CALLBACK_ERROR_MESSAGE_AUTH)
                                    return@Thread
                                }
                                else -> {
                                    // Any status other than 200, 400 or 401, including transport
                                    // failures encoded in the pair, is reported with the network
                                    // error code.
                                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
                                        "debug", "アプリ認証API 実行後 認証失敗(Code:" +
                                                this.first + ", Data:" + this.second + ")", null)
                                    callback(PP3CConst.CALLBACK_ERROR_CODE_NETWORK, PP3CConst.CALLBACK_ERROR_MESSAGE_NETWORK)
                                    return@Thread
                                }
                            }
                        }
                }
            } catch (e: Exception) {
                // An exception from any step is logged and the thread's interrupt flag is set. No
                // callback is made on this path.
                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)

                try {
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                }
            } finally {
                // Runs on every exit, including each return@Thread, so the end log is always
                // written.
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK起動 終了", null)
            }
        }.apply {
            // The thread is stored before start(), so serviceStop or a later serviceStart can find
            // and interrupt it.
            mAppAuthThread = this
            start()
        }

    }

    /**
     * 位置情報の権限の許諾のステータスに応じて、位置情報・ロケーション通知の機能の起動状態の更新を行います。
     * また、位置情報権限のリクエストを行う必要がある時には、リクエストを行います。
     * @param activity 権限のリクエストの表示をおこなうActivity
     */
    fun requestPermissionsIfNeeded(activity: Activity) {

        // Builds one permission list from three sources: location, library permissions, then
        // background. The order matters because the background step looks at whether the list is
        // empty.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 開始", null)
        try {
            // Fine and coarse location are queued together whenever fine is denied and the option
            // is not stored as false, even if coarse is already granted.
            val permitList: ArrayList<String> = ArrayList<String>().apply {
                if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(
                        SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true) && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 位置情報権限を追加
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    // 粗い位置情報も追加
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }

            // 他のライブラリの権限もリクエストが必要な場合追加処理
            mSdkController.addLibraryPermissionsIfNeeded(permitList)
            // バックグランドの許諾リクエストの追加
            addRequestBackLocationPermission(activity, permitList)

            // When anything is queued, a single dialog is shown with the SDK library request code.
            // The state update then waits for onRequestPermissionsResult.
            if (0 < permitList.size) {
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示(リクエスト権限:" + permitList + ")", null)

                ActivityCompat.requestPermissions(activity, permitList.toTypedArray(),
                    PP3CConst.PERMISSION_REQUEST_CODE_SDK_LIBRARY)
                // Returning here also skips the end log below.
                return
            }

            // 状態更新
            mSdkController.updateSDKState(false)
        } catch (e: Exception) {
        }

        // Reached when nothing was requested, or when an exception in the block was dropped.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 終了", null)
    }

    /**
     * 権限の許諾結果のリクエストのための処理を行います。
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Must be called by the app from its own permission result handler, because the SDK has no
        // other way to see the dialog outcome.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "権限結果処理 開始", null)

        // 表示した権限の種別をログ出力
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "権限ダイアログ結果(requestCode:$requestCode, permissions:${permissions.toList()}, grantResult:${grantResults.toList()}})",
            null)

        // A second dialog for background location is needed only when its option is not stored as
        // false, background is still denied, and fine location is granted. Coarse-only approval
        // does not qualify.
        val isRequestBackgroundPermit =
            mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true) &&
                    PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)

        // Only the result of the SDK library request triggers the follow-up, and only on Android
        // 10+. Example: on Android 11 the user grants fine location, so a background-only dialog
        // follows.
        if(PP3CConst.PERMISSION_REQUEST_CODE_SDK_LIBRARY == requestCode && isRequestBackgroundPermit
            && android.os.Build.VERSION_CODES.Q <= android.os.Build.VERSION.SDK_INT) {
            val permitList: ArrayList<String> = ArrayList<String>().apply {
                add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }

            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示(リクエスト権限:" + permitList + ")", null)
            // The follow-up uses a different request code, so when its result comes back it falls
            // through to the state update below instead of asking again.
            ActivityCompat.requestPermissions(activity, permitList.toTypedArray(), PP3CConst.PERMISSION_REQUEST_CODE_BACKGROUND_LOCATION)
            // The state update and end log wait until the background dialog's result arrives.
            return
        }
        // Reached for the background result, for a library result that needs no follow-up, and for
        // any other request code passed in; state is refreshed in each case.
        mSdkController.updateSDKState(false)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "権限結果処理 終了", null)
    }

    /**
     * ライフサイクルのハンドラ定義。
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // アプリの起動時に走る部分がないので処理必要なし
    }

    /**
     * Each activity resume, from any activity in the app, calls updateSDKState(false), which picks
     * up permission or setting changes made while the app was in the background.
     */
    override fun onActivityResumed(activity: Activity) {
        // アクティビティーが起動した時に走る
        // ログ取得
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "フォアグラウンドイベント(onActivityStarted) activity:" + activity.javaClass.name, null)
        // 状態更新
        mSdkController.updateSDKState(false)
    }

    override fun onActivityPaused(activity: Activity) {
        // SDKが何もすることはないので、アプリがバックグランドになったことの処理は、自身としては何もする必要なし。
    }

    override fun onActivityStopped(activity: Activity) {
        // SDKが何もすることはないので、処理必要なし
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // SDKが何もすることはないので、処理必要なし
    }

    override fun onActivityDestroyed(activity: Activity) {
        // SDKが何もすることはないので、処理必要なし
    }

    override fun onActivityStarted(activity: Activity) {
        // SDKが何もすることはないので、自身としては何もする必要なし。
    }
}
