/*
 * Carries out a PP_LOGGER_ACTION broadcast away from the receiver's thread, branching on the
 * job_check_alarm extra and on whether the device is at API 21 or higher. On API 21 and up it
 * calls f_2.a (d for a check alarm, b otherwise) and then d_2.a.a(context). Below API 21 a check
 * alarm does nothing, and any other broadcast sets an alarm for the next time returned by f_2.a.a.
 * The intent and context come in through the constructor and are kept in final fields.
 */
package jp.evvetro.android.logger;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import jp.evvetro.android.logger.c.a_2;
import jp.evvetro.android.logger.g.f_2;

/**
 * Receiver のタスクを実行するクラス
 */
public final class PPLoggerReceiverTask implements Runnable {

    public final Intent intent;
    public final Context context;

    public PPLoggerReceiverTask(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            // 起動されたのがJob生存確認用Alarmだったかどうかで処理を変える
            final boolean isJobCheckAlarm = intent.getBooleanExtra("job_check_alarm", false);
            if (isJobCheckAlarm) {
                a_2 logger = a_2.a;
                logger.a("[PPLoggerReceiver][onReceive] Jobチェック用アラーム起動.");
                // if Job Scheduler is enable to setting(Android5.0 up over)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    f_2 scheduler = f_2.a;
                    scheduler.d(context);
                    d_2.a.a(context);
                } else {
                    a_2.a.a("[PPLoggerReceiver][onReceive]] 4系以下は何もしない");
                    return;
                }
            } else {
                // if Job Scheduler is enable to setting(Android5.0 up over)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Jobの登録
                    a_2 logger = a_2.a;
                    logger.a("[PPLoggerReceiver][onReceive] 全タスクのJob登録.");

                    f_2 scheduler = f_2.a;
                    scheduler.b(context);
                    d_2.a.a(context);
                } else {
                    // 次回実行時刻でアラームを設定

                    f_2 scheduler = f_2.a;
                    Context applicationContext = context.getApplicationContext();
                    // A result of -1 means there is no next time, and no alarm is set.
                    long nextDoActionMSec = scheduler.a(applicationContext);
                    if (-1L != nextDoActionMSec) {
                        // 現在時刻から最低20秒空ける
                        Calendar now = Calendar.getInstance(Locale.ENGLISH);
                        // Example: if now is 1000000 ms and the next time is 1005000 ms, the alarm
                        // goes to 1020000 ms; a next time of 1030000 ms is kept as it is.
                        nextDoActionMSec = Math.max(nextDoActionMSec, now.getTimeInMillis() + 20 * 1000L);
                        d_2.a.a(context, nextDoActionMSec);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the thread here after being passed to a_2.a.
            a_2.a.a("[PPLoggerReceiver][onReceive][thread] : " + e.getMessage(), e);
        }
    }
}
