/*
 * Drives the alerts list, an alert's detail and the mute form against the test server. The list
 * splits alerts into unread and read with a pair of radio buttons. Tapping an alert opens its
 * detail, which marks it read with a PUT. The mute form checks the motive, end date and end time
 * in that order, then posts a deactivation and returns the alert id. A second test checks that the
 * list sends the app to login when no user is stored.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Alerta;

/** The alerts list, an alert's detail (marked read on opening) and muting it. */
public class AlertasActivityTest extends AppTestCase {

    @Test
    public void alertsSplitOpenAndMute() throws Exception {
        login();
        // setup runs create, start and resume, so the list begins loading at once.
        AlertasActivity alertas = Robolectric.buildActivity(AlertasActivity.class).setup().get();
        ListView list = alertas.findViewById(R.id.lista_alertas);
        // Unread: an empty and a null read date; read: one with a date.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(7001, ((Alerta) list.getAdapter().getItem(0)).getId());
        assertEquals(7002, ((Alerta) list.getAdapter().getItem(1)).getId());
        alertas.findViewById(R.id.radio_alertas_read).performClick();
        // The count is checked right after the click with no wait. The radio buttons therefore
        // filter the alerts already loaded, with no new request.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(7003, ((Alerta) list.getAdapter().getItem(0)).getId());
        // Switching back to unread puts alert 7001 at position 0 for the tap below.
        alertas.findViewById(R.id.radio_alertas_unread).performClick();

        shadowOf(list).performItemClick(0);
        // The tap only records the started intent. The detail screen is built from that intent
        // further down.
        Intent open = shadowOf(alertas).getNextStartedActivity();
        // Back from the detail the list reloads; a layout pass while it loads keeps the shown list.
        shadowOf(alertas).receiveResult(open, Activity.RESULT_OK, null);
        // This waits on the server's request log, not on the looper. A second GET shows the reload
        // has started while its result has not yet been posted to the list.
        while (server.requests("GET", "/customer/10/alerts").size() < 2) {
            Thread.sleep(20);
        }
        // Forces a measure and layout at a fixed 480 by 800 while the reload is still running. The
        // adapter must still report the two alerts already shown.
        list.forceLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getCount());
        // Lets the reload finish so that none of it runs into the detail screen below.
        settle();

        assertEquals(AlertaDetalheActivity.class.getName(), open.getComponent().getClassName());
        AlertaDetalheActivity detail = Robolectric.buildActivity(AlertaDetalheActivity.class, open).setup().get();
        assertEquals("Excesso de velocidade", text(detail, R.id.activity_alerta_detalhe_type));
        assertEquals("Placa: FLK3A21", text(detail, R.id.activity_alerta_detalhe_vehicle_plate));
        // No loading dialog is left over the alert from the list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Opening the detail sends the PUT that marks alert 7001 read, in the background.
        waitFor(() -> server.requests("PUT", "/customer/10/alerts/7001").size() == 1);

        detail.findViewById(R.id.activity_alerta_detalhe_silent).performClick();
        // The mute button starts the form for a result, which the detail screen receives later.
        ShadowActivity.IntentForResult mute = shadowOf(detail).getNextStartedActivityForResult();
        AlertaSilenciarActivity silenciar = Robolectric.buildActivity(AlertaSilenciarActivity.class, mute.intent)
                .setup().get();
        Spinner spinner = silenciar.spinnerAlertMotive;
        // The motives load in the background. Three rows means the "nothing selected" row plus two
        // motives.
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 3);
        View save = silenciar.findViewById(R.id.activity_alerta_silenciar_salvar);
        // Each tap of save below comes with one more field filled in, so the required-field
        // messages appear one at a time: motive, then end date, then end time.
        save.performClick();
        assertMessage("É necessário informar o motivo para silenciar o alerta.");
        // Position 2 is the second motive, after the "nothing selected" row.
        spinner.setSelection(2);
        // A condition that is already true still runs the main looper once. This delivers the
        // spinner's selection before the next save.
        waitFor(() -> true);
        save.performClick();
        assertMessage("É necessário informar a data fim para silenciar o alerta.");
        ((TextView) silenciar.findViewById(R.id.activity_alerta_silenciar_end_date)).setText("31/12/2030");
        save.performClick();
        assertMessage("É necessário informar a hora fim para silenciar o alerta.");
        ((TextView) silenciar.findViewById(R.id.activity_alerta_silenciar_end_time)).setText("18:30");
        save.performClick();
        waitFor(silenciar::isFinishing);

        JSONObject sent = server.requests("POST", "/customer/10/alertDeactivation").get(0).json();
        assertEquals(2, sent.getLong("idalertmotive"));
        assertEquals(3, sent.getLong("idalerttype"));
        // The end date and time are joined into one value, with the seconds set to 59:
        // "31/12/2030" and "18:30" become "31/12/2030 18:30:59".
        assertEquals("31/12/2030 18:30:59", sent.getString("end_date"));
        assertEquals(Activity.RESULT_OK, shadowOf(silenciar).getResultCode());
        Intent result = shadowOf(silenciar).getResultIntent();
        // The result hands the alert id back to the detail screen.
        assertEquals(7001, result.getLongExtra("idalert", 0));

        shadowOf(detail).receiveResult(mute.intent, Activity.RESULT_OK, result);
        waitFor(() -> detail.findViewById(R.id.activity_alerta_detalhe_silent).getVisibility() == View.INVISIBLE);
        // There is a single GET for alert 7001 over the whole test, made after the mute result. So
        // the detail opened from the list did not fetch the alert itself.
        assertEquals(1, server.requests("GET", "/customer/10/alerts/7001").size());

        // With no network the motives' failure is told and no loading dialog is left.
        offline();
        // The same form intent is rebuilt after offline(), so the motives request now fails at
        // name resolution.
        Robolectric.buildActivity(AlertaSilenciarActivity.class, mute.intent).setup();
        // String.valueOf lets a null title compare as unequal instead of throwing while the wait
        // goes on.
        waitFor(() -> "Falha na comunicação".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        settle();
        // Every dialog shown so far is checked, not only the latest, since another dialog may have
        // opened after the progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void alertsWithoutUserOpenLogin() {
        // There is no login here, so the session holds no user and the screen's check starts the
        // login screen.
        AlertasActivity alertas = Robolectric.buildActivity(AlertasActivity.class).setup().get();
        Intent next = shadowOf(alertas).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login intent carries CLEAR_TOP. With this flag, screens above an existing login
        // instance are dropped instead of a new one stacking on top.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the title and message of the latest alert dialog, then dismisses it so it does not
     * stay over the form for the next tap.
     */
    private static void assertMessage(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Campo obrigatório", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }
}
