/*
 * Turns each incoming push message into a system notification. onMessageReceived reads the ticker,
 * body and title from the data payload and passes them, with the whole data map, to
 * sendNotification. sendNotification builds a tap intent for AlertaDetalheActivity, creates a
 * notification channel on Android 8 and later, and posts the notification under a random id. Only
 * the data map is read; any notification block in the message is not used here.
 */
package br.com.belvenix.velotrack.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.AlertaDetalheActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class AppFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "AppFcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d("mensagem1", "Message data payload: " + message.getData());
        Log.d("mensagem1", "mensagem FireBase");

        // A key absent from the payload yields null, and the builder below receives that null as
        // its text.
        String ticker = message.getData().get("ticker");
        String body = message.getData().get("body");
        String title = message.getData().get("title");

        sendNotification(ticker, body, title, message.getData());

    }

    private void sendNotification(String ticker, String body, String title, Map<String, String> param) {

        Intent notificationIntent = new Intent(this, AlertaDetalheActivity.class);

        // Only messages whose type is "alert" carry an id; for other types the activity gets no
        // "idalert" extra, sees 0 and takes its path that reads an "Alerta" extra instead.
        if (param.get("type").equals("alert")) {
            notificationIntent.putExtra("idalert", Long.parseLong(param.get("idalert")));
        }

        // A random request code keeps each PendingIntent distinct; with FLAG_UPDATE_CURRENT a
        // shared code would overwrite the extras of notifications already shown, so an older one
        // would open the newest alert.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = null;

        // From Android 8 a notification must name a channel; creating the channel on every message
        // does no harm because the system keeps an existing channel with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "Velotrack";
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Velotrack",
                    NotificationManager.IMPORTANCE_HIGH
            );

            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);


            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(contentIntent);

        } else {
            builder = new NotificationCompat.Builder(this)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(contentIntent);
        }

        // A random id gives each message its own notification rather than replacing the previous
        // one.
        notificationManager.notify(new Random().nextInt(), builder.build());
    }
}
