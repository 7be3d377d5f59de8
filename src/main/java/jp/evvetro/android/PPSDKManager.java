/*
 * Static entry point the host app calls to start and stop the SDK service, switch geofence, beacon
 * and Wi-Fi detection on and off, query their state, and pass on Firebase messaging callbacks and
 * permission results. Most methods hand the work to a singleton: SdkEngine, TaskRunnerHolder,
 * ServiceStateManager, DeviceTokenStore or SettingsStore. Every method body runs inside a try
 * block that catches any Exception and logs it through Logger. Where a value is returned, the
 * result is then false or null, so callers see a failure only as that default. The start methods
 * and the Firebase callbacks all go through TaskRunnerHolder.getInstance().a(context); the start
 * methods make that call before SdkEngine is reached.
 */
package jp.evvetro.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import jp.evvetro.android.c.SdkEngine;
import jp.evvetro.android.j.a.DeviceTokenStore;
import jp.evvetro.android.j.a.ServiceStateManager;
import jp.evvetro.android.j.a.SettingsStore;
import jp.evvetro.android.j.Logger;
import jp.evvetro.android.tasks.TaskRunnerHolder;

/**
*   SDK制御用 静的クラス
*/
public final class PPSDKManager
{
    /** パーミッションリクエストコード 位置情報 */
    public static final int    PERMISSION_LOCATION_REQUEST_CODE       = 62301;

    /** パーミッションリクエストコード ストレージ */
    public static final int    PERMISSION_STORAGE_REQUEST_CODE        = 62302;

    /**
     * Kept as a single public instance even though every member shown here is static, so none of
     * the methods needs it.
     */
    public static final PPSDKManager INSTANCE = new PPSDKManager();

    /**
     * Private so that INSTANCE stays the only object of this class.
     */
    private PPSDKManager()
    {

    }

    /**
     * PP-SDKサービスを開始する
     * @param activity アクティビティ
     * @param ppAppId　App ID
     * @param ppSDKManagerListener リスナー
     */
    public static void serviceStartWithAppId(final Activity activity, final String ppAppId, final PPSDKManagerListener ppSDKManagerListener)
    {
        // The runner holder gets the application context first; if that call throws, the catch
        // below logs it and SdkEngine.a is never called.
        try
        {
            TaskRunnerHolder.getInstance().a( activity.getApplicationContext() );

            // The Activity itself, not its application context, goes to SdkEngine here, while the
            // holder call above received the application context.
            SdkEngine.getInstance().a( activity, ppAppId, ppSDKManagerListener );
        }
        catch ( Exception e )
        {
            // Only Exception subclasses are caught, so an Error still reaches the host app; a null
            // activity throws NullPointerException at getApplicationContext and ends up here.
            Logger.getInstance().b("[PPSDKManager][serviceStartWithAppId(Activity)]: "  + e.getMessage(), e );
        }
    }

    /**
     * PP-SDKサービスを開始する
     * @param context コンテキスト
     * @param ppAppId　App ID
     * @param ppSDKManagerListener リスナー
     */
    public static void serviceStartWithAppId(final Context context, final String ppAppId, final PPSDKManagerListener ppSDKManagerListener)
    {
        // Same order as the Activity overload: holder first with the application context, then
        // SdkEngine.a with the caller's context as given.
        try
        {
            TaskRunnerHolder.getInstance().a( context.getApplicationContext() );

            SdkEngine.getInstance().a( context, ppAppId, ppSDKManagerListener );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][serviceStartWithAppId(Context)]: " + e.getMessage(), e );
        }
    }

    /**
     * PP-SDKサービスを開始する
     * @param activity　アクティビティ
     * @param ppAppId 　App ID
     * @param ppSDKManagerListener リスナー
     */
    private static void serviceStart(final Activity activity, final String ppAppId, final PPSDKManagerListener ppSDKManagerListener)
    {
        // Same steps as serviceStartWithAppId(Activity) but ends in SdkEngine.b rather than
        // SdkEngine.a.
        try
        {
            TaskRunnerHolder.getInstance().a( activity.getApplicationContext() );

            SdkEngine.getInstance().b( activity, ppAppId, ppSDKManagerListener );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][serviceStartWithAppId(Context)]: {" + e.getMessage(), e );
        }
    }

    /**
     * PP-SDKサービスを停止する
     * @param context　コンテキスト
     */
    public static void serviceStop(final Context context)
    {
        try
        {
            // Only SdkEngine is called; nothing is done to the runner holder set up by the start
            // methods.
            SdkEngine.getInstance().a( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][serviceStop]: " + e.getMessage(), e );
        }
    }

    /**
     * サービスが起動しているか確認します
     * @return true/falseの状態でサービス起動の有無を返します。
     */
    public static boolean isServiceStarted(final Context context){
        // Defaults to false, so a lookup that throws reports the service as not started, and the
        // caller cannot tell that apart from a real false.
        boolean result = false;
        try
        {
            result = ServiceStateManager.getInstance().a( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][isServiceStarted]: " + e.getMessage(), e );
        }
        return result;
    }
    /**
     * ジオエリアが起動しているか確認します
     * @return true/falseの状態でジオエリアの有無を返します。
     */
    public static boolean isGeoAreaStarted(final Context context){

        // As in isServiceStarted, false comes back both when the state is off and when the lookup
        // throws.
        boolean result = false;
        try
        {
            result = ServiceStateManager.getInstance().g(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][isGeoAreaStarted]: "+ e.getMessage(), e );
        }
        return result;
    }
    /**
     * Wifi検知が起動しているか確認します
     * @return true/falseの状態でWifi検知の有無を返します。
     */
    public static boolean isWifiStarted(final Context context){

        boolean result = false;
        try
        {
            result = ServiceStateManager.getInstance().j(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][isWifiStarted]: "+ e.getMessage(), e );
        }

        return result;
    }
    /**
     * ビーコンが起動しているか確認します
     * @return true/falseの状態でビーコンの有無を返します。
     */
    public static boolean isBeaconStarted(final Context context){

        boolean result = false;
        try
        {
            result = ServiceStateManager.getInstance().d(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][isBeaconStarted]: " + e.getMessage(), e );
        }

        return result;
    }

    /**
     * 地理的領域監視(ジオフェンス)による位置イベント検出の開始
     * サービス起動許可がない場合は何もしない
     * @param context コンテキスト
     */
    public static void startGeofenceMonitoring( Context context )
    {
        try
        {

            // The start-permission check comes first; when it fails the method returns before the
            // geo-area flag is written, so a refused start leaves the flag unchanged.
            if ( !ServiceStateManager.getInstance().q( context ) )
            {
                Logger.getInstance().b("[PPSDKManager][startGeofenceMonitoring] PPSDKサービス起動許可がないため、外部検知開始を停止: ジオエリア");
                return;
            }
            // ジオエリアの状態フラグを更新
            ServiceStateManager.getInstance().j( context, true);

            // The flag is written before this call, so if SdkEngine.l throws, the exception is
            // logged but the flag stays true.
            SdkEngine.getInstance().l( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][startGeofenceMonitoring]: "+ e.getMessage(), e );
        }
    }

    /**
     * 地理的領域監視(ジオフェンス)による位置イベント検出の停止
     * @param context コンテキスト
     */
    public static void stopGeofenceMonitoring( Context context )
    {
        try
        {
            // No start-permission check is made on this path, so stopping goes ahead even when
            // starting would be refused.
            SdkEngine.getInstance().m( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][stopGeofenceMonitoring]: " + e.getMessage(), e );
        }
    }

    /**
     * iBeacon検出開始
     * @param context コンテキスト
     */
    public static void startBeaconDetection( Context context )
    {
        try
        {
            // Beacon detection is started without the permission check or state-flag update that
            // startGeofenceMonitoring performs.
            SdkEngine.getInstance().c( context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][startBeaconDetection]: " + e.getMessage(), e );
        }
    }

    /**
     * iBeacon検出を停止する
     * @param context コンテキスト
     */
    public static void stopBeaconDetection( Context context )
    {
        try
        {
            SdkEngine.getInstance().e( context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][stopBeaconDetection]: "+ e.getMessage(), e );
        }
    }

    /**
     * Wi-Fi検出開始
     * Android 8.0 以上の場合は動作しない
     * @param context コンテキスト
     */
    public static void startWifiDetection( Context context )
    {
        try
        {
            // Build.VERSION_CODES.O is API level 26: on a level 26 device the method logs and
            // returns, while on level 25 it goes on to SdkEngine.g.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Logger.getInstance().b("[PPSDKManager][startWifiDetection] Android8.0以上ではWifi検知機能は使用できないため起動不可.");
                return;
            }

            SdkEngine.getInstance().g( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][startWifiDetection]: " + e.getMessage(), e );
        }
    }

    /**
     * Wi-Fi検出停止
     * Android 8.0 以上の場合は何もしない
     * @param context コンテキスト
     */
    public static void stopWifiDetection( Context context )
    {
        try
        {
            // Same API level 26 cut-off as startWifiDetection, so on newer devices neither start
            // nor stop reaches SdkEngine.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Logger.getInstance().b("[PPSDKManager][stopWifiDetection] Android8.0以上ではWifi検知機能は使用できないため何もしない.");
                return;
            }

            SdkEngine.getInstance().i( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][stopWifiDetection]: " + e.getMessage(), e );
        }
    }

    /**
     * 指定したBSSIDのWifiに対する通知を呼び出す
     * @param context コンテキスト
     * @param bssid BSSID
     * @param listener リスナー
     */
    public static void callNotificationForWifi(final Context context, final String bssid, final PPSDKManagerListener listener )
    {
        try
        {
            SdkEngine.getInstance().b( context, bssid, listener );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][callNotificationForWifi]: " + e.getMessage(), e );
        }
    }

    /**
     * 指定したタグの通知を送信する
     * @param context コンテキスト
     * @param ppTagInf 各種Tagデータ
     * @param ppNotificationListener リスナー
     */
    public static void sendTagNotification( final Context context, final PPTagInf ppTagInf, PPNotificationListener ppNotificationListener )
    {
        try
        {
            // Logged before delegating, so the log shows the attempt even when SdkEngine.a then
            // throws.
            Logger.getInstance().b("[PPSDKManager][sendTagNotification]");

            // Any PPTagInf implementation is accepted here, for example a PPWifiTag.
            SdkEngine.getInstance().a( context, ppTagInf, ppNotificationListener );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][sendTagNotification]: " + e.getMessage(), e );
        }
    }

    /**
     * 指定したnoticeIdの通知がクリックされたことを報告する
     * @param context コンテキスト
     * @param noticeId 通知ID
     * @param ppSDKClickUserAppNotificationListener リスナー
     */
    public static void didClickUserAppNotification( final Context context, final String noticeId, PPSDKClickUserAppNotificationListener ppSDKClickUserAppNotificationListener )
    {
        try
        {
            SdkEngine.getInstance().a( context, noticeId, ppSDKClickUserAppNotificationListener );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][didClickUserAppNotification]: " + e.getMessage(), e );
        }
    }

    /**
     * Send中にエラーが生じた時
     */
    public static void onSendError( final String msgId, final Exception e )
    {
        try
        {
            // A failure inside logging is logged with its own trace.
            Logger.getInstance().b("[PPSDKManager][onSendError]:"  + msgId + ", e:" + e.getMessage(), e );
        }
        catch ( Exception e2 )
        {
            // Reached when, for example, e is null: e.getMessage() throws NullPointerException
            // before anything is logged, and that second exception is logged instead.
            Logger.getInstance().b("[PPSDKManager][onSendError]: " + e2.getMessage(), e2 );
        }
    }

    /**
     * デバイストークンを取得します。
     * @param context コンテキスト
     * @return デバイストークン
     */
    public static String getDeviceToken( final Context context )
    {
        // null comes back when the read throws, and also whenever DeviceTokenStore itself returns
        // null, so callers must handle null.
        String deviceToken = null;
        try
        {
            deviceToken = DeviceTokenStore.getInstance().b( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][getDeviceToken]: " + e.getMessage(), e );
        }
        return deviceToken;
    }

    /**
     * PPUUIDを取得します。
     */
    public static String getPPUUID( final Context context )
    {
        String result = null;
        try
        {
             result = SdkEngine.getInstance().k( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][getPPUUID]: " + e.getMessage(), e );
        }
        return result;
    }

    /**
     * 通知に関して通知が有効かどうかを返します
     * @return 通知が有効かどうかを返します
     */
    public static boolean isActiveNotification(final Context context)
    {
        // false both when notifications are off and when the settings read fails.
        boolean isActive = false;
        try
        {
            isActive = SettingsStore.getInstance().u(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][isActiveNotification]: "+ e.getMessage(), e );
        }
        return isActive;
    }

    /**
     * Send後にメッセージのsend処理が行われた時
     */
    public static void onMessageSent(String msgId)
    {
        try
        {
            // String concatenation turns a null msgId into the text null, so a null ID does not
            // make this line throw.
            Logger.getInstance().b("[PPSDKManager][onMessageSent]:" + msgId);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][onMessageSent]: " + e.getMessage(), e );
        }
    }

    /**
     * FCMServerから端末宛にメッセージが送信された時等のイベントを取得する
     */
    public static void onMessageReceived(Context context, RemoteMessage remoteMessage)
    {
        try
        {
            // TaskRunnerHolder.a(context) returns an object here, and the message goes to that
            // object's a; the start methods make the same holder call and ignore its result.
            TaskRunnerHolder.getInstance().a(context).a( remoteMessage );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][onMessageReceived]: " + e.getMessage(), e );
        }
    }

    /**
     * メッセージが削除された時の処理
     */
    public static void onDeletedMessages()
    {
        try
        {
            // Only logs; nothing is forwarded to SdkEngine or the holder.
            Logger.getInstance().b("[PPSDKManager][onDeletedMessages]");
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][onDeletedMessages]: " + e.getMessage(), e );
        }
    }

    /**
     * 新しいtokenが生成された時
     *
     * @param context コンテキスト
     */
    public static void onTokenRefresh(final Context context)
    {
        try
        {
            // Uses the object returned by the holder, as onMessageReceived does, and calls its
            // no-argument b.
            TaskRunnerHolder.getInstance().a( context ).b();
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][onTokenRefresh]: " + e.getMessage(), e );
        }
    }

    /**
     * Passes the request code and both arrays unchanged to SdkEngine, which is how results for
     * codes such as PERMISSION_LOCATION_REQUEST_CODE reach it; no filtering on the code happens
     * here, so results for the app's own request codes are passed on too.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        try
        {
            SdkEngine.getInstance().a( requestCode, permissions, grantResults );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSDKManager][onRequestPermissionsResult]: {" + e.getMessage(), e );
        }
    }
}
