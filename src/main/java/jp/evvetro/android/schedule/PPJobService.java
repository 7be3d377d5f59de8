/*
 * Runs background work when the platform's job scheduler starts one of four job IDs, handing it to
 * a shared TaskExecutor so onStartJob can return at once. The two batch IDs go to doBatchTask,
 * which reads a network flag from the job extras. The network path queues authentication and
 * feedback tasks and starts a token request and Adjust pool sending. The other path brings
 * geofence, beacon and WiFi detection into line with permissions and settings, checks the user log
 * and may restart beacon scanning. The two Adjust IDs send one log whose type comes from the
 * extras, and each submitted run ends with jobFinished without rescheduling.
 */
package jp.evvetro.android.schedule;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Date;

import jp.evvetro.android.a.a.BeaconScanStarter;
import jp.evvetro.android.c.DetectionController;
import jp.evvetro.android.f.AdjustLogSender;
import jp.evvetro.android.f.LoginLogCreator;
import jp.evvetro.android.g.AdjustSendPoolWorker;
import jp.evvetro.android.h.e.TokenRequester;
import jp.evvetro.android.j.a.BatchScheduler;
import jp.evvetro.android.j.a.JobCompletionLogger;
import jp.evvetro.android.j.a.JobRecorder;
import jp.evvetro.android.j.a.SdkState;
import jp.evvetro.android.j.Logger;
import jp.evvetro.android.j.NetworkPolicy;
import jp.evvetro.android.j.NetworkStatus;
import jp.evvetro.android.j.PermissionChecker;
import jp.evvetro.android.tasks.BatchTaskRunner;
import jp.evvetro.android.tasks.NotificationTasks;
import jp.evvetro.android.tasks.TaskExecutor;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class PPJobService extends JobService {

    /**
     * Job IDs matched in onStartJob: this one and the next both lead to doBatchTask, the two after
     * them to doSendAdjustLog, and any other ID is only recorded and logged before finishing.
     */
    public static final int PP_JOB_ID_NETWORK_BATCH = 3585;
    public static final int PP_JOB_ID_NOT_NETWORK_BATCH = 3586;
    public static final int PP_JOB_ID_LOG_ADJUSTMENT_IMP = 3588;
    public static final int PP_JOB_ID_LOG_ADJUSTMENT_CLICK = 3589;
    /**
     * Extras key read with getInt in onStartJob; Bundle.getInt returns 0 for a missing key and
     * JOB_NETWORK_FLAG_TRUE is 0, so a batch job without this extra takes the network path.
     */
    public static final String BUNDLE_JOB_TASK_NETWORK_FLAG = "BUNDLE_JOB_TASK_NETWORK_FLAG";
    public static final int JOB_NETWORK_FLAG_TRUE = 0;
    public static final int JOB_NETWORK_FLAG_FALSE = 1;
    /**
     * Built through the marker constructor with null, which simply delegates to the private one.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Synchronized on this service instance, so if two batch runnables run at once on the executor
     * they take turns instead of interleaving detection changes.
     */
    private final synchronized void doBatchTask(final boolean isNetwork) {
        Logger.INSTANCE.b("[PPJobService] doBatchTask : " + isNetwork);

        ArrayList<String> taskNameList = new ArrayList<String>();

        if(isNetwork){

            // These names only run at the end through BatchTaskRunner, after the token request and
            // the Adjust pool call below have returned.
            taskNameList.add("prepare.user.authentication.task");
            taskNameList.add("prepare.send.feedback.task");

            // トークンリクエスト開始
            startGetTokenRequest();

            // オフラインAdjustで保存していたAdjustのログの送信開始判定
            AdjustSendPoolWorker.Companion.a(getApplicationContext()).b();

        }else{

            // This DetectionController call runs only on API 24 and above, before the permission
            // reconciliation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
                DetectionController.Companion.a().a();
            }

            // PPSDKのパーミッションの確認
            checkPermissions(getApplicationContext());

            taskNameList.add("prepare.three.hour.batch.task");



            // When SdkState.l is true (the same check that makes checkPermissions and
            // doSendAdjustLog return early) no user log is considered.
            if (!SdkState.INSTANCE.l(getApplicationContext())) {
                // ユーザーログの作成判定
                Logger.INSTANCE.b("[PPJobService][バッチ]ユーザーログ作成チェック");
                LoginLogCreator.INSTANCE.c(getApplicationContext());
            } else{
                Logger.INSTANCE.b("[PPJobService][バッチ]リモート全停止中はユーザーログを作成しない");
            }


            NotificationTasks.Companion.a(getApplicationContext()).e();


            // バッチでビーコンリスタート制御中時チェック
            if(NotificationTasks.Companion.a(getApplicationContext()).b()){

                // While NotificationTasks.b is true the beacon restart is skipped, and if
                // SdkState.d still reports beacon active, DetectionController.f is called instead.
                Logger.INSTANCE.b("[PPJobService] 検知上限のためビーコンリスタートしない");
                if(SdkState.INSTANCE.d(getApplicationContext())){
                    Logger.INSTANCE.b("[PPJobService] 検知上限中に検知停止してないため、ビーコン停止処理");
                    DetectionController.Companion.a().f(getApplicationContext());
                }

            } else {
                // Runs later on the executor, so it reads SdkState.d again at that moment; its own
                // catch keeps a failed restart to a log line.
                final Runnable beaconRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // [ログ]ビーコンスキャンリスタート
                            Logger.INSTANCE.b("[PPJobService] ビーコンスキャンをリスタート判定.");
                            if (SdkState.INSTANCE.d(getApplicationContext())) {
                                Logger.INSTANCE.b("[PPJobService] ビーコンスキャンをリスタート開始.");
                                BeaconScanStarter scanStarter = new BeaconScanStarter();
                                scanStarter.b(getApplicationContext());
                            }
                        } catch (Exception e) {
                            Logger.INSTANCE.b("[PPJobService]ビーコンスキャンリスタート : " + e.getMessage(), e);
                        }
                    }
                };
                // ビーコンリスタートマルチスレッドの実行
                TaskExecutor.Companion.a(getApplicationContext()).a(beaconRunnable);
            }
        }

        // Runs on both paths with the current epoch milliseconds and the same network flag, before
        // the queued tasks are started.
        BatchScheduler.INSTANCE.a(getApplicationContext(), new Date().getTime(), isNetwork);
        // The list holds two names on the network path and one otherwise; the runner's result is
        // only written to the log.
        Logger.INSTANCE.b("[PPJobService] バッチ実行 : " + BatchTaskRunner.Companion.a(getApplicationContext()).a(taskNameList));
    }


    /**
     * Adjustログ送信処理
     * @param sendLogType
     */
    private final synchronized void doSendAdjustLog(final String sendLogType) {
        Logger.INSTANCE.b("[PPJobService] doSendAdjustLog");

        // When SdkState.l is true nothing is sent; the calling runnable still records completion
        // for the job.
        if (SdkState.INSTANCE.l(getApplicationContext())) {
            Logger.INSTANCE.b("[doSendAdjustLog] PPSDKサービス停止中のためログ送信しない");
            return;
        }

        // 残りの引数は既定値で送信する
        AdjustLogSender.a(AdjustLogSender.Companion.a(getApplicationContext()), sendLogType, 0L, null, 6, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Logger is given the application context here, before the first log line of the service.
        Logger.INSTANCE.a(getApplicationContext());
        Logger.INSTANCE.b("[PPJobService] onCreate.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.INSTANCE.b("[PPJobService] onDestroy.");
    }

    /**
     * Returns false when SdkState.q is false, so the platform treats the job as done without
     * jobFinished; otherwise the work is queued and true tells the platform to wait for
     * jobFinished.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.INSTANCE.b("[PPJobService] onStartJob");

        // OFFのときは早期リターンさせる
        if(!SdkState.INSTANCE.q(getApplicationContext()))return false;

        // Every exception is caught and logged here, and the finally block always reports
        // completion, so one failed job never leaves the platform waiting.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final int jobId = params.getJobId();
                    Logger.INSTANCE.b("[PPJobService] onStartJob jobId:" + jobId + ", isNetwork:" + NetworkStatus.INSTANCE.a(getApplicationContext()));

                    // The job ID is recorded only when NetworkPolicy.d is true, for every ID
                    // including unknown ones.
                    if (NetworkPolicy.INSTANCE.d(getApplicationContext())) {
                        JobRecorder.INSTANCE.a(getApplicationContext(), jobId);
                    }

                    // Example: extras holding flag 1 give isNetwork false, and a job with no
                    // extras map entry gives isNetwork true.
                    if (PP_JOB_ID_NETWORK_BATCH == jobId || PP_JOB_ID_NOT_NETWORK_BATCH == jobId) {
                        // バッチ処理の実行を行う
                        boolean isNetwork = params.getExtras().getInt(BUNDLE_JOB_TASK_NETWORK_FLAG) == JOB_NETWORK_FLAG_TRUE;
                        doBatchTask(isNetwork);
                    } else if (PP_JOB_ID_LOG_ADJUSTMENT_IMP == jobId || PP_JOB_ID_LOG_ADJUSTMENT_CLICK == jobId) {
                        // Adjustをログ送信処理を行う
                        String sendLogType = params.getExtras().getString("intent_key_send_log_type");
                        // ログ種別が無い場合は送信せずに終了する
                        if (sendLogType == null) {
                            // A missing log type jumps to the catch below: it is logged,
                            // JobCompletionLogger is skipped, and the finally block still finishes
                            // the job.
                            throw new NullPointerException();
                        }
                        Logger.INSTANCE.b("[PPJobService] onStartJob sendLogType:" + sendLogType);
                        doSendAdjustLog(sendLogType);

                        // JOBサービスの終了記録を行う
                        JobCompletionLogger.INSTANCE.a(getApplicationContext(), jobId);
                    }

                    Logger.INSTANCE.b("[PPJobService] onStartJob jobId:" + jobId + " end.");

                } catch (Exception e) {
                    Logger.INSTANCE.b("[PPJobService][onStartJob] : " + e.getMessage(), e);
                } finally {
                    // false asks the platform not to reschedule, whether the run succeeded or
                    // threw.
                    jobFinished(params, false);
                }
            }
        };
        TaskExecutor.Companion.a(getApplicationContext()).a(runnable);
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Logger.INSTANCE.b("[PPJobService] onStopJob");

        // false means a job stopped by the platform is not retried; the queued runnable is not
        // cancelled and may still run.
        return false;
    }

    /**
     * PPSDKのパーミッションチェック
     *<ul>
     *   <li>位置情報パーミッション</li>
     *   <li>Bluetoothパーミッション</li>
     *   <li>WiFiパーミッション</li>
     *</ul>
     */
    private final void checkPermissions(final Context context) {
        // PPSDKサービス停止中は処理しない.
        if (SdkState.INSTANCE.l(getApplicationContext())) {
            Logger.INSTANCE.b("[PPJobService][checkPermissions] PPSDKリモート全停止中は処理しない.");
            return;
        }

        // 権限状態取得
        boolean[] permissions = PermissionChecker.INSTANCE.d(context);
        // PermissionChecker.d must return at least three entries, read as geofence, beacon and
        // WiFi in that order; a shorter array throws and ends up in onStartJob's catch.
        boolean geofencePermission = permissions[0];
        boolean beaconPermission = permissions[1];
        boolean wifiPermission = permissions[2];

        Logger.INSTANCE.b("[PPJobService][checkPermissions] 各検知可能有無 ジオ:" + geofencePermission + ", ビーコン:" + beaconPermission + ", WiFi:" + wifiPermission);

        // 各検知機能起動取得
        boolean geofenceActive = SdkState.INSTANCE.g(context);
        boolean beaconActive = SdkState.INSTANCE.d(context);
        boolean wifiActive = SdkState.INSTANCE.j(context);
        Logger.INSTANCE.b("[PPJobService][checkPermissions] ジオ検知起動 :" + geofenceActive);
        Logger.INSTANCE.b("[PPJobService][checkPermissions] ビーコン検知起動 :" + beaconActive);
        Logger.INSTANCE.b("[PPJobService][checkPermissions] WiFi検知起動 :" + wifiActive);

        // Each detector is switched only when availability and the current active state disagree;
        // example: settings on, not blocked, permission granted, but geofence inactive, so l
        // starts it, and if permission is later revoked while active, n stops it.
        boolean isGeofenceAvailable = SdkState.INSTANCE.s(context) && !SdkState.INSTANCE.n(context) && !NotificationTasks.Companion.a(context).a() && geofencePermission;
        if (isGeofenceAvailable && !geofenceActive) {
            Logger.INSTANCE.b("[PPJobService][checkPermissions] ネガティブオン:  GeoArea");
            DetectionController.Companion.a().l(context);
        } else if (!isGeofenceAvailable && geofenceActive) {
            Logger.INSTANCE.b("[PPJobService][checkPermissions] ネガティブオフ:  GeoArea");
            DetectionController.Companion.a().n(context);
        }

        // ビーコンリスタート制御中は起動しない.
        boolean isBeaconAvailable = SdkState.INSTANCE.r(context) && !SdkState.INSTANCE.m(context) && !NotificationTasks.Companion.a(context).b() && beaconPermission;
        // Beacon uses the same rule but is also blocked while NotificationTasks.b is true, the
        // same check doBatchTask uses to skip the beacon restart.
        if (isBeaconAvailable && !beaconActive) {
            Logger.INSTANCE.b("[PPJobService][checkPermissions] ネガティブオン:  Beacon");
            DetectionController.Companion.a().d(context);
        } else if (!isBeaconAvailable && beaconActive) {
            Logger.INSTANCE.b("[PPJobService][checkPermissions] ネガティブオフ:  Beacon");
            DetectionController.Companion.a().f(context);
        }

        // WiFi has no NotificationTasks condition, only its setting, its block flag and its
        // permission.
        boolean isWifiAvailable = SdkState.INSTANCE.t(context) && !SdkState.INSTANCE.o(context) && wifiPermission;
        if (isWifiAvailable && !wifiActive) {
            Logger.INSTANCE.b("[PPJobService][checkPermissions] ネガティブオン:  WiFi");
            DetectionController.Companion.a().h(context);
        } else if (!isWifiAvailable && wifiActive) {
            Logger.INSTANCE.b("[PPJobService][checkPermissions] ネガティブオフ:  WiFi");
            DetectionController.Companion.a().j(context);
        }
    }

    /**
     * トークンリクエストの開始
     */
    private final void startGetTokenRequest() {
        // The boolean from requester.d only picks the log suffix; a failed token request does not
        // stop the rest of the batch.
        TokenRequester requester = new TokenRequester(getApplicationContext());
        String logMessage = "[PPJobService][startGetTokenRequest] gettoken処理 ";
        if (requester.d()) {
            logMessage += "正常終了.";
        } else {
            logMessage += "異常終了.";
        }
        Logger.INSTANCE.b(logMessage);
    }

    /**
     * Companion
     */
    public static final class Companion {
        /**
         * Private so instances come only through the marker constructor below.
         */
        private Companion() {
        }

        /**
         * The marker argument is ignored; it only gives this constructor a distinct signature.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
