package ru.zenrenix.taxophone.provider.push_provider;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Stands in for the push messaging service's delivery, which the code names none of and which is
 * not served here: a message comes as the broadcast {@link #ACTION}, its data as string extras.
 * "type" tells the kind: "news"; "vtm_change" with the service id in "vtm_id"; "order" with
 * "order_id". The data is kept in PushManager, and the notification's tap opens MainActivity
 * (through the start screen in a process that has not loaded the services yet), which handles it.
 */
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION = "ru.zenrenix.taxophone.PUSH";
    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        int text;
        if ("news".equals(type)) {
            PushManager.getInstance().setPendingNews();
            text = R.string.push_news;
        } else if ("vtm_change".equals(type)) {
            PushManager.getInstance().setVtmChangePushData(intent.getStringExtra("vtm_id"));
            text = R.string.push_vtm_change;
        } else if ("order".equals(type)) {
            Map<String, String> data = new HashMap<>();
            for (String key : intent.getExtras().keySet()) {
                data.put(key, intent.getStringExtra(key));
            }
            PushManager.getInstance().setOrderPushData(data);
            text = R.string.push_order;
        } else {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.activity_about_company_push), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A process that has not loaded the services yet (started for this message) goes through the
        // start screen, which loads them and opens MainActivity.
        Class<?> screen = OrderManager.getInstance().isStateEmpty() ? InitialActivity.class : MainActivity.class;
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, screen),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(0, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_new_releases)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
