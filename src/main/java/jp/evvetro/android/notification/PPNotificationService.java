/*
 * Handles the opening of a notification. Each start command reads the URL, receiver id, title and
 * message extras, may open the URL in a viewing activity, and passes the open event to b_2.a. It
 * then queues a Runnable through r.a for the i_2.a and e_2.a calls and stops itself. Binding is
 * not supported.
 */
package jp.evvetro.android.notification;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import jp.evvetro.android.constants.PPIntentConstants;
import jp.evvetro.android.d.e.e_2;
import jp.evvetro.android.f.i_2;
import jp.evvetro.android.j.l;
import jp.evvetro.android.tasks.r;

/**
 * 通知開封後に呼び出されるサービスクラス
 */
public final class PPNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes binding impossible; the service is only ever started.
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent can arrive when the system restarts the service. There is no work then,
        // so the service stops and is not restarted again.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            l log = l.a;
            log.a(getApplicationContext());

            log.b("[PPNotificationService][onStartCommand] 通知開封");

            // 通知開封時の処理
            final String url = intent.getStringExtra(PPIntentConstants.PP_INTENT_NOTIFICATION_URL);
            // A missing receiver id becomes -1, and the string "-1" is then passed to every later
            // call.
            final long receiverId = intent.getLongExtra(PPIntentConstants.PP_INTENT_NOTIFICATION_RECEIVER, -1);
            final String title = intent.getStringExtra(PPIntentConstants.PP_INTENT_NOTIFICATION_TITLE);
            final String message = intent.getStringExtra(PPIntentConstants.PP_INTENT_NOTIFICATION_MESSAGE);

            // URLがあれば画面遷移
            jp.evvetro.android.j.b_2 util = jp.evvetro.android.j.b_2.a;
            // The URL is opened only when e(context) is false and the URL is non-empty.
            if (!util.e(getApplicationContext()) && !TextUtils.isEmpty(url)) {
                transitionUriIntent(url);
            }

            // logタスクの実行
            b_2 notificationTask = b_2.a;
            // The event is recorded with the open-notification action type; the last three
            // arguments are null.
            notificationTask.a(getApplicationContext(), PPIntentConstants.PP_INTENT_NOTIFICATION_ACTION_TYPE_OPEN_NOTIFICATION,
                    String.valueOf(receiverId), title, message, url, null, null, null);

            final Runnable task = new Runnable() {
                @Override
                public final void run() {
                    try {
                        i_2 stateHandler = i_2.a;
                        Context context = getApplicationContext();
                        // This runs when r.a.a(context).f executes the task. Exceptions here go to
                        // l.a.b and stay inside the task.
                        stateHandler.a(context, String.valueOf(receiverId), title, message);

                        e_2 receiverStore = e_2.a;
                        receiverStore.b(context, String.valueOf(receiverId));
                    } catch (Exception e) {
                        l.a.b("[PPNotificationService][onStartCommand] run : " + e.getMessage(), e);
                    }
                }
            };

            // 通知タスクを非同期で実行する
            r.a.a(getApplicationContext()).f(task);

            // The service stops right after queuing the task, without waiting for it to finish.
            this.stopSelf();

        } catch (Exception e) {
            l log = l.a;
            log.b("[PPNotificationService][onStartCommand] : " + e.getMessage(), e);
        }
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * 画面遷移処理
     */
    private void transitionUriIntent(String url) {
        // Only ActivityNotFoundException, raised when no activity can handle the URI, is caught
        // here. Other exceptions reach the catch in onStartCommand.
        try {
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service context rather than an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            l log = l.a;
            log.b("Cannot start activity with url:" + url, e);
            // エラー送信
            i_2.a(getApplicationContext(), jp.evvetro.android.e.a.b_2.a(e), null, 4, null);
        }
    }
}
