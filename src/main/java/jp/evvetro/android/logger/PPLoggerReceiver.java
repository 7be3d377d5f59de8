/*
 * Receives the broadcasts that drive the logger's scheduling. Each broadcast first initializes
 * a_2.a and stops if the logger-enable setting is off or cannot be read. Boot, package replacement
 * and clock or time zone changes then set an alarm through d_2.a two minutes ahead. The custom
 * PP_LOGGER_ACTION is handed to PPLoggerReceiverTask on a new thread, and any other action is
 * ignored.
 */
package jp.evvetro.android.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

import jp.evvetro.android.f.i_2;
import jp.evvetro.android.logger.c.a_2;

/**
 * 定期実行タイミングを制御します
 * 各command(アクション)をブロードキャストにより各所から受け取り、アラームを制御します
 */
public final class PPLoggerReceiver extends BroadcastReceiver {

    /**
     * OS起動・アプリ更新・時刻変更の後、タスクを再開するまでの遅延時間
     */
    private static final long TASK_RESTART_DELAY_TIME = 120 * 1000L;

    /**
     * 次動作タイミングまで空ける時間
     */
    private static final long NEXT_DO_DELAY_TIME = 20 * 1000L;

    public static final Companion Companion = new Companion(null);

    /**
     * ブロードキャストを受信し、アクションに応じて処理します
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            a_2 logger = a_2.a;
            logger.a(context, "DEBUG", "LoggerLogInitialization");
            try {
                PPLoggerCfgManager pPLoggerCfgManager = PPLoggerCfgManager.Companion.getManager(context);
                // A disabled logger ends handling here, before the action is examined.
                if (!pPLoggerCfgManager.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
                    return;
                }
            } catch (NullPointerException ne) {
                // A NullPointerException while reading the setting also goes to a_2.a.a with the
                // class and method names, whereas other exceptions go only to i_2.a. Both cases
                // stop handling.
                a_2.a.a(PPLoggerReceiver.class.getName(), "onReceive", ne);

                // エラー送信
                i_2.a(context, jp.evvetro.android.e.a.b_2.a(ne), null, 4, null);

                return;
            } catch (Exception e) {
                // 設定を取得できなかった場合はエラー送信して終了
                i_2.a(context, jp.evvetro.android.e.a.b_2.a(e), null, 4, null);

                return;
            }

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                    || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {

                // OS起動、アプリ更新、時刻変更時

                logger.a("[PPLoggerReceiver][onReceive] action:" + intent.getAction());

                // タスク再開用のアラームを設定
                d_2 schedule = d_2.a;
                Calendar now = Calendar.getInstance(Locale.ENGLISH);
                // Example: at 10:00:00.000 the alarm is set for 10:02:00.000, which is now plus
                // 120000 ms.
                schedule.a(context, now.getTimeInMillis() + TASK_RESTART_DELAY_TIME);

                return;
            }
            if ("jp.evvetro.android.logger.action.PP_LOGGER_ACTION".equals(intent.getAction())) {
                // ANRを防ぐため新しいスレッドで処理する
                Thread thread = new Thread(new PPLoggerReceiverTask(intent, context));
                // onReceive returns without waiting for the thread to finish.
                thread.start();
            }
        } catch (Exception e) {
            // Catches anything thrown by the steps above, so the receiver itself does not throw.
            a_2.a.a("[PPLoggerReceiver][onReceive]: " + e.getMessage(), e);
        }
    }

    /**
     * Kotlin の companion object
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
