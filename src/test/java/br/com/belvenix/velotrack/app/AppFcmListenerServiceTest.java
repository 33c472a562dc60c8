/*
 * Tests push handling from both ends. An alert message given to the messaging service must post
 * exactly one notification. Its intent must open that alert's detail screen, which then fetches
 * the alert from the test server. Opening the map screen twice must send the device token only
 * once. Each test logs in first so that the session holds a user.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import br.com.belvenix.velotrack.app.activities.AlertaDetalheActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;

/** Push: an alert message's notification opens that alert; the map registers the token once. */
public class AppFcmListenerServiceTest extends AppTestCase {

    @Test
    public void alertMessageNotifiesAndOpensTheAlert() throws Exception {
        login();
        // The message's data map carries the message type, the alert id as a string, and the
        // notification's title and body.
        Robolectric.buildService(AppFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(
                Map.of("type", "alert", "idalert", "7002", "title", "Alerta", "body", "Ignição ligada às 22:47")));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlertaDetalheActivity.class.getName(), open.getComponent().getClassName());
        // The id arrives as the string "7002" but must be put into the intent as a long.
        // getLongExtra returns the default 0 for an extra of any other type.
        assertEquals(7002, open.getLongExtra("idalert", 0));

        AlertaDetalheActivity detail = Robolectric.buildActivity(AlertaDetalheActivity.class, open).setup().get();
        TextView type = detail.findViewById(R.id.activity_alerta_detalhe_type);
        // The detail screen loads in the background. Polling the main looper lets its result post
        // back to the view.
        waitFor(() -> type.getText().length() > 0);
        assertEquals("Ignição ligada fora de horário", type.getText().toString());
        // A single GET for this alert, made by the detail screen when it opens.
        assertEquals(1, server.requests("GET", "/customer/10/alerts/7002").size());
    }

    @Test
    public void mapRegistersThePushTokenOnce() throws Exception {
        login();
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        // The first map screen registers the token in the background, so the test waits for the
        // POST instead of checking at once.
        waitFor(() -> server.requests("POST", "/mobile/101/token").size() == 1);
        assertEquals("android", server.requests("POST", "/mobile/101/token").get(0).json().getString("type"));

        PrincipalActivity again = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        waitFor(() -> again.mMap != null);
        // The token task runs on the serial executor, so this runs after it.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // The second map screen is ready and the executor has drained, yet the POST count is still
        // one. So the token was not sent again.
        assertEquals(1, server.requests("POST", "/mobile/101/token").size());
    }
}
