/*
 * Drives the map screen after a real login against the test server. Each test changes the server's
 * data where it needs to, opens the map and waits for the first loads to settle. It then uses the
 * buttons, marker taps, the vehicle panel and dialogs, and checks markers, shapes, toasts and the
 * requests the server logged. The private helpers find markers by title, read the panel's texts,
 * tap panel actions by their label and fill in the route filter. Native graphics mode makes marker
 * icons real bitmaps whose pixels can be read.
 */
package br.com.belvenix.velotrack.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.ui.IconGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.stream.IntStream;

import br.com.belvenix.velotrack.app.AppTestCase;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.fragments.VehicleFragment;
import br.com.belvenix.velotrack.app.util.VelotrackSession;
import br.com.belvenix.velotrack.standin.StandInServer;

/**
 * The map screen as the app opens it after login, driven through its buttons and the map's taps
 * against the stand-in server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrincipalActivityTest extends AppTestCase {

    /**
     * The screen under test, set by openMap or built directly by a test.
     */
    private PrincipalActivity map;

    @Test
    public void mapDrawsVehiclesPointsOfInterestAndFences() throws Exception {
        // With the server's 10-hour threshold GHT5B87 (12 h) counts as offline, RTX9C14 (5 h) not.
        server.data().getJSONObject("parameters").put("device_offline_map_hours", 10);
        vehicle(1).put("offline_hours", 12);
        vehicle(2).put("offline_hours", 5);
        // An icon name with no drawable in the app keeps the default icon.
        vehicle(0).put("drive_icon", "truck-blue.png");
        openMap();
        // The vehicles loaded again over the drawn map (no map clear): each still has one marker.
        map.getVehicles();
        settle();
        // Counting by title over all the map's markers would catch a duplicate that the screen's
        // own marker list might not hold.
        assertEquals(1, map.mMap.getMarkers().stream().filter(m -> "FLK3A21".equals(m.getTitle())).count());

        // hasColor looks for at least one pixel of exactly the resource colour anywhere in the
        // icon.
        assertTrue(hasColor(marker("FLK3A21"), R.color.green));
        assertTrue(hasColor(marker("GHT5B87"), R.color.vehicle_black));
        assertTrue(hasColor(marker("RTX9C14"), R.color.red));
        // Points of interest are drawn as circles. The first circle is centred on the first
        // point's coordinates.
        assertEquals(new LatLng(-23.5489, -46.6388), map.mMap.getCircles().get(0).getCenter());
        assertEquals(2, map.mMap.getCircles().size());
        // The two fences in the data are drawn as polygons of four and three points.
        assertEquals(Arrays.asList(4, 3), Arrays.asList(map.mPoligons.get(0).getPoints().size(),
                map.mPoligons.get(1).getPoints().size()));
        // Panic is allowed with the server's default data. A later test turns it off.
        assertTrue(map.permite_panico);
    }

    @Test
    public void inactiveCustomerIsBlockedAndAnUnknownSessionGoesToLogin() throws Exception {
        login();
        // The flag is set after login, so the login itself goes through and only the map sees the
        // inactive customer.
        JSONObject customer = server.data().getJSONObject("customer").put("active", false);
        map = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        settle();
        TextView blocked = map.findViewById(R.id.blocked_message);
        assertEquals(View.VISIBLE, blocked.getVisibility());
        // The blocking text shown is the customer's message from the server, unchanged.
        assertEquals(customer.getString("message"), blocked.getText().toString());

        server.reset(); // the server forgets the uid the app holds
        map.findViewById(R.id.menu_refresh).performClick();
        settle();
        // A refresh that the server rejects for an unknown uid clears the stored user and starts
        // the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(VelotrackSession.getInstance(app).carregar());
    }

    @Test
    public void mapTypeCurrentLocationAndRefreshButtons() throws Exception {
        openMap();
        // Each tap moves to the next map type in this order. After satellite and hybrid, the third
        // tap returns to normal.
        for (int type : new int[] {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL}) {
            map.findViewById(R.id.menu_change_map).performClick();
            assertEquals(type, map.mMap.getMapType());
        }

        map.findViewById(R.id.currentlocation_button).performClick();
        // Without the location permission no position is read, so a toast is shown and the camera
        // stays where it is.
        assertEquals("Localização não disponível no momento", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.6);
        here.setLongitude(-46.7);
        // Sets the shadowed GPS provider's last known fix. The second tap centres the camera on
        // it.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        map.findViewById(R.id.currentlocation_button).performClick();
        assertEquals(new LatLng(-23.6, -46.7), map.mMap.getCameraPosition().target);

        // Moves the vehicle on the server. The refresh reloads the vehicles and moves their
        // marker.
        vehicle(0).put("latitude", -23.5).put("longitude", -46.6);
        map.findViewById(R.id.menu_refresh).performClick();
        settle();
        assertEquals(new LatLng(-23.5, -46.6), marker("FLK3A21").getPosition());

        // With no network the refresh says so and leaves no loading dialog over the map.
        offline();
        map.findViewById(R.id.menu_refresh).performClick();
        settle();
        assertEquals("Verifique sua conexão com a internet", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void vehicleMarkerOpensItsPanelWithInfoCommandsAndPanic() throws Exception {
        openMap();
        vehicle(0).put("address", "Rua Nova, 10 - Centro");
        // The commands listed for model 7. The second is marked blocked and the first is still
        // loading.
        JSONArray commands = server.data().getJSONObject("model_commands").getJSONArray("7");
        commands.getJSONObject(1).put("blocked", true);
        // A command still loading on the server keeps the poll going past its first run.
        commands.getJSONObject(0).put("loading", true);
        openPanel("FLK3A21");
        // Two fetches mean the poll ran again after the panel's first load, because one command is
        // still loading.
        waitFor(() -> server.requests("GET", ".*/devices/5001/model-command").size() == 2);
        // Cleared here so the next poll finds nothing loading and can stop.
        commands.getJSONObject(0).put("loading", false);
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VehicleFragment);
        assertEquals("Carlos Pereira", text(R.id.infocar_driver_name));
        assertEquals("Rua Nova, 10 - Centro", text(R.id.infocar_address));

        clickAction("Desbloquear veículo");
        // A blocked command is refused on the device with a toast, and nothing is sent.
        assertEquals("Comando bloqueado", ShadowToast.getTextOfLatestToast());
        clickAction("Bloquear veículo");
        // Confirming the dialog is what sends the command.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<StandInServer.Request> sent = server.requests("POST", ".*/devices/5001/commands");
        assertEquals(1, sent.size());
        assertEquals("SETBLOCK,1", sent.get(0).json().getString("command"));
        // The command's poll replaces the running one and stops once nothing is loading.
        int polls = server.requests("GET", ".*/devices/5001/model-command").size();
        // The sleep is real time, since the poll runs on its own timer. It must stay longer than
        // the poll's interval for an unchanged count to show that the poll stopped.
        Thread.sleep(5500);
        assertEquals(polls, server.requests("GET", ".*/devices/5001/model-command").size());

        // A second vehicle tapped over the open panel: its own panic and close buttons work.
        openPanel("GHT5B87");
        // The panel now shows the second vehicle's driver.
        assertEquals("Roberto Alves", text(R.id.infocar_driver_name));
        assertEquals(View.VISIBLE, map.findViewById(R.id.vehicle_panic_button).getVisibility());
        map.findViewById(R.id.vehicle_panic_button).performClick();
        settle();
        assertEquals(1, server.requests("POST", ".*/devices/5002/panic").size());
        assertEquals("Panico Ativado Com Sucesso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A panic that the server refuses (its session gone) is not reported as activated.
        server.reset();
        map.findViewById(R.id.vehicle_panic_button).performClick();
        settle();
        assertEquals("Não foi possível ativar o panico no momento, tente novamente.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A single ACTION_DOWN on the slide-down button is enough to close the panel and remove
        // its fragment.
        map.findViewById(R.id.button_slidedown).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        settle();
        assertNull(map.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void routeFilterDrawsTheRouteOfAFullPeriod() throws Exception {
        openMap();
        // A filter for a vehicle without a device id draws nothing and leaves no loading dialog.
        map.onSuccess(new Intent().putExtra("startDate", "15/03/2024 08:00").putExtra("endDate", "15/03/2024 16:40"));
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        openPanel("FLK3A21");
        // A begin value without a time is refused with a toast before any request is made.
        filter("15/03/2024", "");
        assertEquals("É necessário selecionar a data e hora inicial.", ShadowToast.getTextOfLatestToast());
        // A valid period with no positions on the server ends in the empty-period toast.
        filter("16/03/2024 00:00", "16/03/2024 23:59");
        settle();
        assertEquals("Não existem informações para o período selecionado.", ShadowToast.getTextOfLatestToast());

        openPanel("FLK3A21");
        filter("15/03/2024 08:00", "15/03/2024 16:40");
        settle();
        List<Marker> markers = map.mMap.getMarkers();
        assertEquals(7, markers.size());
        // Newest first: 16:40 is the end, 08:00 the start, and 08:20's arrow points north-west to 09:40.
        assertTrue(markers.get(0).getIcon().bitmap.sameAs(label("FIM")));
        // Snippets begin with the position's date and time to the second, so startsWith ignores
        // the rest.
        assertTrue(markers.get(0).getSnippet().startsWith("15/03/2024 16:40:00"));
        assertTrue(markers.get(6).getIcon().bitmap.sameAs(label("INÍCIO")));
        assertTrue(markers.get(6).getSnippet().startsWith("15/03/2024 08:00:00"));
        assertEquals(new LatLng(-23.5560, -46.5990), map.mMap.getPolylines().get(0).getPoints().get(6));
        assertEquals(R.drawable.heading_315, markers.get(5).getIcon().resourceId);
    }

    @Test
    public void followingMovesTheMarkerUntilRefresh() throws Exception {
        openMap();
        openPanel("FLK3A21");
        // The action's label contains a line break and is matched exactly.
        clickAction("Seguir\nveículo");
        settle();
        // Following a vehicle creates the timer manager that polls its position.
        assertNotNull(map.mTimerManager);

        vehicle(0).put("latitude", -23.545).put("longitude", -46.63);
        ((TimerTask) map.mTimerRealTime).run();
        settle();
        vehicle(0).put("latitude", -23.54).put("longitude", -46.625);
        ((TimerTask) map.mTimerRealTime).run();
        settle();
        // Advances the main looper's clock by three seconds, so that posts delayed within that
        // time run before the position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(new LatLng(-23.54, -46.625), map.mTemporaryMarker.getPosition());
        // The followed path is drawn as a polyline that includes the newest position.
        assertTrue(map.mMap.getPolylines().stream().anyMatch(l -> l.getPoints().contains(new LatLng(-23.54, -46.625))));

        map.findViewById(R.id.menu_refresh).performClick();
        // A refresh while following turns it off, announces this with a toast and drops the timer
        // manager.
        assertEquals("Rota em tempo real desativada", ShadowToast.getTextOfLatestToast());
        assertNull(map.mTimerManager);
    }

    @Test
    public void vehicleListReturnsACodeThatOpensItsPanel() throws Exception {
        // Set before the map loads, so the panel later gets the server's refusal of panic.
        server.data().put("panic_allowed", false);
        openMap();
        map.findViewById(R.id.menu_vehicles).performClick();
        ShadowActivity.IntentForResult list = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(VeiculosActivity.class.getName(), list.intent.getComponent().getClassName());
        // The vehicle list's answer is simulated with the result code it returns and the chosen
        // vehicle code as an extra.
        shadowOf(map).receiveResult(list.intent, PrincipalActivity.VEICULOS_RESULT_CODE,
                new Intent().putExtra("vehicle_code", "GHT5B87"));
        settle();
        assertEquals("Roberto Alves", text(R.id.infocar_driver_name));
        // Without the server's permission the panel has no panic button.
        assertEquals(View.GONE, map.findViewById(R.id.vehicle_panic_button).getVisibility());
    }

    @Test
    public void streetViewAndLongPressOpenTheirScreens() throws Exception {
        openMap();
        // The camera target is the point the street view button hands on.
        map.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-23.5, -46.6)));
        map.findViewById(R.id.menu_street).performClick();
        map.findViewById(R.id.button_ready_to_navigate).performClick();
        Intent street = shadowOf(app).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        // The point is passed as "pos," followed by the latitude and longitude joined by a comma.
        assertEquals("pos,-23.5,-46.6", street.getStringExtra("coordenadas"));

        // A long press shows a chooser fragment under the tag used below, with the pressed point
        // in its arguments.
        map.mMap.performMapLongClick(new LatLng(-23.4, -46.5));
        assertEquals(new LatLng(-23.4, -46.5), chosenPoint("Show options of map"));
    }

    @Test
    public void fenceAddedFromThreePointsIsDrawnAndRenamedByATap() throws Exception {
        openMap();
        map.findViewById(R.id.menu_add_fence).performClick();
        // Three camera positions. Each tap of the add button records the current camera target as
        // a fence point.
        double[][] points = {{-23.50, -46.60}, {-23.50, -46.59}, {-23.51, -46.595}};
        for (double[] p : points) {
            map.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(p[0], p[1])));
            map.findViewById(R.id.button_add_fence).performClick();
        }
        map.findViewById(R.id.button_ready_to_navigate).performClick();
        // The speed alert asks for its speed before anything is sent.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkbox_speed).performClick();
        dialog.findViewById(R.id.btn_create).performClick();
        assertEquals("É necessário informar a velocidade máxima.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // There are still two fences on the server, because the refused speed sent nothing.
        assertEquals(2, server.data().getJSONArray("fences").length());
        ((EditText) dialog.findViewById(R.id.speed_field)).setText("60");
        ((EditText) dialog.findViewById(R.id.name_field)).setText("Pátio Norte");
        dialog.findViewById(R.id.btn_create).performClick();
        settle();
        // The new fence is the third entry. The same JSON object is kept so the rename below can
        // be seen in it.
        JSONObject stored = server.data().getJSONArray("fences").getJSONObject(2);
        assertEquals("Pátio Norte", stored.getString("fence"));
        assertEquals(60, stored.getInt("speed"));
        assertEquals(3, stored.getJSONArray("points").length());
        Polygon drawn = map.mPoligons.get(2);
        // The third drawn point is the third camera position, so the point order is kept.
        assertEquals(new LatLng(-23.51, -46.595), drawn.getPoints().get(2));

        // Tapping the polygon opens the fence dialog again, this time for renaming.
        map.mMap.performPolygonClick(drawn);
        saveFence("Pátio Sul");
        // The rename is written into the same stored object, not added as a new fence.
        assertEquals("Pátio Sul", stored.getString("fence"));
    }

    @Test
    public void actionBarHomeShowsTheVersionAndAlertsOpenTheList() throws Exception {
        openMap();
        // The toolbar's home button has no id of its own, so every ImageButton child of the bar is
        // tapped.
        Toolbar bar = map.findViewById(androidx.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertEquals("Version 7.3.3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(map).clickMenuItem(R.id.action_alertas);
        assertEquals(AlertasActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs in and opens the map once its first loads are drawn. */
    private void openMap() throws Exception {
        login();
        map = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // settle waits for the background loads and the posts they make, so markers and shapes are
        // drawn when it returns.
        settle();
    }

    private static JSONObject vehicle(int index) throws Exception {
        return server.data().getJSONArray("vehicles").getJSONObject(index);
    }

    private Marker marker(String code) {
        // Searches only the screen's vehicle markers. get throws when no marker has that title.
        return map.mMarkers.stream().filter(m -> code.equals(m.getTitle())).findFirst().get();
    }

    private boolean hasColor(Marker marker, int color) {
        Bitmap icon = marker.getIcon().bitmap;
        int[] pixels = new int[icon.getWidth() * icon.getHeight()];
        icon.getPixels(pixels, 0, icon.getWidth(), 0, 0, icon.getWidth(), icon.getHeight());
        // The colour is resolved through the screen, so the theme's value is used for the
        // comparison.
        return IntStream.of(pixels).anyMatch(p -> p == map.getColor(color));
    }

    private Bitmap label(String text) {
        // Uses the screen as its context and the same style, so the bitmap matches the app's label
        // for the same text.
        IconGenerator generator = new IconGenerator(map);
        generator.setStyle(IconGenerator.STYLE_WHITE);
        return generator.makeIcon(text);
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private void openPanel(String code) {
        // A tap on a vehicle marker opens that vehicle's panel fragment.
        map.mMap.performMarkerClick(marker(code));
        settle();
    }

    /** Taps the panel's action with this text once the list shows it. */
    private void clickAction(String text) {
        RecyclerView actions = map.findViewById(R.id.recycler_view);
        waitFor(() -> action(actions, text) != null);
        action(actions, text).performClick();
    }

    private static View action(RecyclerView actions, String text) {
        for (int i = 0; i < actions.getChildCount(); i++) {
            // Returns the label view itself, which is what clickAction taps.
            TextView item = actions.getChildAt(i).findViewById(R.id.text_view);
            if (item.getText().toString().equals(text)) {
                return item;
            }
        }
        // Null while no item shows the text yet, which lets clickAction keep waiting.
        return null;
    }

    private void filter(String begin, String end) {
        ((TextView) map.findViewById(R.id.begin_date_routefilter)).setText(begin);
        ((TextView) map.findViewById(R.id.end_date_routefilter)).setText(end);
        map.findViewById(R.id.button_filterroute).performClick();
    }

    /** The point handed to the map-app chooser shown under this tag. */
    private LatLng chosenPoint(String tag) {
        // Runs pending main-thread work so the chooser fragment is committed before the lookup by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = map.getSupportFragmentManager().findFragmentByTag(tag).getArguments();
        // The arguments hold the point as serializable Double values.
        return new LatLng((Double) args.getSerializable("lat"), (Double) args.getSerializable("lng"));
    }

    private void saveFence(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_field)).setText(name);
        // The settle lets the update request finish before the caller checks the stored fence.
        dialog.findViewById(R.id.btn_create).performClick();
        settle();
    }
}
