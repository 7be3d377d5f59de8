/*
 * Runs the logger's scheduled jobs. When the system fires a job, onStartJob checks two conditions
 * through i_2.a, and if they pass it moves the work to a new thread. That thread reads the job
 * kind from the job's extras and, for JOB_KIND_LOG_TASK, calls jobDoTask. jobDoTask reads the
 * network flag, stores the current time under an action name chosen by that flag, and hands the
 * flag to f_2.a. The worker thread reports completion through jobFinished, and onStopJob asks the
 * system to reschedule a job that was interrupted.
 */
package jp.evvetro.android.logger;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.Date;

import jp.evvetro.android.j.a.g_2;
import jp.evvetro.android.j.a.i_2;
import jp.evvetro.android.j.b_2;
import jp.evvetro.android.logger.c.a_2;
import jp.evvetro.android.logger.g.f_2;

/**
 * JobSchedulerが時間になった時に呼び出されるjobService
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class PPLoggerJobService extends JobService {

    /*
   * 定数定義
   */
    /**
     * ネットワークに接続するJobのID：2432
     */
    public static final int LOGGER_JOB_ID_TASK_NETWORK = 2432;

    /**
     * ネットワークに接続しないJobのID：2433
     */
    public static final int LOGGER_JOB_ID_TASK_NOT_NETWORK = 2433;

    /**
     * Extras key for the job kind. A missing key reads as 0 through getInt, which matches no kind,
     * so no task runs.
     */
    public static final String BUNDLE_JOB_KIND = "BUNDLE_JOB_KIND";
    public static final int JOB_KIND_LOG_TASK = 1;

    public static final String BUNDLE_JOB_TASK_NETWORK_FLAG = "BUNDLE_JOB_TASK_NETWORK_FLAG";
    /**
     * 0 marks a network job and 1 a non-network one. Readers compare against 0, so any other
     * stored value also counts as non-network.
     */
    public static final int JOB_TASK_NETWORK_FLAG_TRUE = 0;
    public static final int JOB_TASK_NETWORK_FLAG_FALSE = 1;

    public static final Companion Companion = new Companion(null);

    @Override
    public void onCreate() {
        super.onCreate();

        a_2 logger = a_2.a;
        // a_2.a is initialized with the application context before this service first uses it.
        logger.a(getApplicationContext(), "DEBUG", "LoggerLogInitialization");

        logger.a("[PPLoggerJobService] onCreate.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        a_2.a.a("[PPLoggerJobService] onDestroy.");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        a_2 logger = a_2.a;
        logger.a("[PPLoggerJobService] onStartJob start. jobId:" + params.getJobId());

        // Jobを実行するか判定
        i_2 instance = i_2.a;
        Context context = getApplicationContext();
        // Work runs only when i_2.a.l(context) is false and i_2.a.a(context) is true. Otherwise
        // false is returned, which tells the system the job is done with nothing pending.
        if (!instance.l(context)) {
            if (instance.a(context)) {
                Thread thread = new Thread(new Runnable() {
                    public final void run() {
                        try {
                            PersistableBundle persistableBundle = params.getExtras();
                            int jobKind = persistableBundle.getInt(BUNDLE_JOB_KIND);

                            a_2 logger = a_2.a;
                            logger.a("[PPLoggerJobService] jobKind: " + jobKind);

                            // When b_2.a.d(context) is true, g_2.a.a receives the job id before
                            // the task runs.
                            boolean isChina = b_2.a.d(context);
                            if (isChina) {
                                g_2.a.a(context, params.getJobId());
                            }

                            if (JOB_KIND_LOG_TASK == jobKind) {
                                // ログタスク
                                jobDoTask(persistableBundle);
                            }

                            logger.a("[PPLoggerJobService] onStartJob end. jobId:" + params.getJobId());

                        } catch (Exception e) {
                            a_2.a.a("[PPLoggerJobService][onStartJob]: " + e.getMessage(), e);
                        } finally {
                            // This runs on success and on any Exception, so every job started here
                            // is reported finished. Passing false means the system does not
                            // reschedule it.
                            jobFinished(params, false);
                        }

                    }
                });
                thread.start();

                // Returning true tells the system the job keeps running on the thread until
                // jobFinished is called.
                return true;
            }
        }
        return false;
    }


    /**
     * Called when the system stops a running job early; returning true asks the system to
     * reschedule it. The network flag is read here only to build the message.
     */
    @Override
    public boolean onStopJob(JobParameters params) {

        // ジョブの種類、ログ送信タスクの場合はNetwork判定
        a_2 logger = a_2.a;
        logger.a("[PPLoggerJobService] onStopJob.");

        PersistableBundle persistableBundle = params.getExtras();

        int jobKind = persistableBundle.getInt(BUNDLE_JOB_KIND);

        boolean isNetwork;

        if (persistableBundle.containsKey(BUNDLE_JOB_TASK_NETWORK_FLAG)) {
            isNetwork =
                    (JOB_TASK_NETWORK_FLAG_TRUE == persistableBundle.getInt(BUNDLE_JOB_TASK_NETWORK_FLAG));
            logger.a("[PPLoggerJobService] onStopJob. isNetwork: " + isNetwork);
        }

        logger.a("[PPLoggerJobService] onStopJob. jobKind: " + jobKind);

        // タスクをリスケ
        return true;

    }

    /**
     * 最終実行時刻を記録し、ログタスクを実行します
     *
     * @param persistableBundle JOB周りの設定情報
     */
    private void jobDoTask(PersistableBundle persistableBundle) {
        // A bundle without the flag defaults to the network job. Example: flag 1 gives
        // targetIsNetwork false and the action do_task_not_network_job, while flag 0 or no flag
        // gives do_task_network_job.
        boolean targetIsNetwork = true;
        if (persistableBundle.containsKey(BUNDLE_JOB_TASK_NETWORK_FLAG)) {
            targetIsNetwork = (JOB_TASK_NETWORK_FLAG_TRUE == persistableBundle.getInt(BUNDLE_JOB_TASK_NETWORK_FLAG));
        }

        String action = targetIsNetwork ? "do_task_network_job"
                : "do_task_not_network_job";
        // The current epoch milliseconds are stored under that action name before the task starts,
        // so the record exists even if f_2.a.a then throws.
        Context context = getApplicationContext();
        // 最終実行時刻を記録
        new jp.evvetro.android.logger.h.a.a_2(context).a(action, new Date().getTime());

        // タスク起動
        f_2 scheduler = f_2.a;

        scheduler.a(context, targetIsNetwork);
    }

    /**
     * Kotlin の companion object
     */
    public static final class Companion {
        /**
         * Holder with only constructors; the public overload ignores its marker argument and
         * delegates to this one.
         */
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
