/*
 * Shows one trip's details, with the Trip arriving as the serializable Intent extra "trip".
 * onCreate fills the text rows right away through populateFields. The route map is drawn in a
 * separate asynchronous chain: getMapAsync, then loadMap, then the map-loaded callback, then
 * drawTrip. drawTrip first fetches the coordinates on a worker thread and then calls itself again
 * on the UI thread to draw them. placeList is shared by the fetch thread, drawTrip and the map
 * button, which hands the list to PrincipalActivity through SessionCache.
 */
package br.com.belvenix.velotrack.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TripDetailActivity extends AppCompatActivity {

    /**
     * Read once from the Intent; populateFields and drawTrip both dereference it, so the activity
     * cannot start without the "trip" extra.
     */
    private Trip trip;

    private AppCompatTextView txtStart;
    private AppCompatTextView txtStartTime;
    private AppCompatTextView txtEnd;
    private AppCompatTextView txtEndTime;
    private AppCompatTextView txtDistance;
    private AppCompatTextView txtPositions;
    private AppCompatTextView txtHarshAccel;
    private AppCompatTextView txtHarshBreaks;
    private AppCompatTextView txtCost;
    private AppCompatTextView txtFuel;
    private AppCompatTextView txtFuelAverage;
    private AppCompatTextView txtSpeed;
    private AppCompatTextView txtSpeedMax;
    private AppCompatTextView txtSpeedMaxMoving;
    private AppCompatTextView txtTimeOn;
    private AppCompatTextView txtTimeRunning;
    private AppCompatTextView txtTimeStopped;
    private AppCompatTextView txtTimeWithoutGps;
    private AppCompatTextView txtTimeMaxSpeed;

    PrincipalActivity activity;
    private GoogleMap map;

    /**
     * Stays null until the coordinate fetch returns; drawTrip uses null to mean "not fetched yet".
     * It is written on a worker thread and read on the UI thread.
     */
    private List<Place> placeList;
    private WebServiceVelotrack mWebServiceVelotrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);

        // Needs a theme that supplies an action bar, since the result of getSupportActionBar() is
        // used without a check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        trip = (Trip) getIntent().getSerializableExtra("trip");
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);

        txtStart = findViewById(R.id.txt_start);
        txtStartTime = findViewById(R.id.txt_start_time);
        txtEnd = findViewById(R.id.txt_end);
        txtEndTime = findViewById(R.id.txt_end_time);
        txtPositions = findViewById(R.id.txt_positions);
        txtHarshAccel = findViewById(R.id.txt_acc);
        txtHarshBreaks = findViewById(R.id.txt_breaks);
        txtCost = findViewById(R.id.txt_cost);
        txtFuel = findViewById(R.id.txt_fuel);
        txtFuelAverage = findViewById(R.id.txt_fuel_average);
        txtSpeed = findViewById(R.id.txt_speed);
        txtSpeedMax = findViewById(R.id.txt_max_speed);
        txtSpeedMaxMoving = findViewById(R.id.txt_max_speed_moving);
        txtTimeOn = findViewById(R.id.txt_time_on);
        txtTimeRunning = findViewById(R.id.txt_time_running);
        txtTimeStopped = findViewById(R.id.txt_time_stopped);
        txtTimeWithoutGps = findViewById(R.id.txt_time_gps_off);
        txtTimeMaxSpeed = findViewById(R.id.txt_time_max_speed);
        txtDistance = findViewById(R.id.txt_distance);

        // The map fragment comes from the layout, and its GoogleMap is only handed over later in
        // onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);

        final AppCompatButton layoutMap = findViewById(R.id.map_layout);

        layoutMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever placeList holds at the moment of the tap, which is null if the
                // fetch has not finished or has failed.
                SessionCache.getInstance().setPlaces(placeList);
                Intent it = new Intent(TripDetailActivity.this, PrincipalActivity.class);
                startActivity(it);
            }
        });

        // The callback fires later on the main thread, so the map field is null until then;
        // loadMap must not run before this point.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                map = googleMap;
                loadMap();

            }
        });

        // The text rows do not depend on the map, so they are filled without waiting for it.
        populateFields();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // The up arrow closes this screen and returns to whatever activity started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drawing waits for onMapLoaded because newLatLngBounds with padding needs the map view to
     * have been laid out; moving the camera any earlier can throw.
     */
    private void loadMap() {
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
               drawTrip();
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        });
    }

    /**
     * Each value is either written to its TextView or the row holding it (the view's parent) is
     * hidden. The "missing" value depends on the field: 0 for counts, "" for most strings, and
     * "00:00" for the running, stopped, no-GPS and max-speed times. For example, fuel "" with
     * average "5 km/l" hides only the fuel row, while both empty hides the whole section three
     * levels up.
     */
    private void populateFields() {

        // A ParseException from getStartHour skips the end time as well, so both keep the layout's
        // default text.
        try {
            txtStartTime.setText(trip.getStartHour());
            txtEndTime.setText(trip.getEndHour());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The start and end places must be non-null; there is no fallback for them.
        txtStart.setText(trip.startPlace.address);
        txtEnd.setText(trip.endPlace.address);

        if(trip.distance != 0){
            // distance is in metres and is divided by 1000 to show km, so 1500 gives "1.5 km".
            txtDistance.setText(String.valueOf(trip.distance/1000).concat(" km"));
        } else {
            ((View) txtDistance.getParent()).setVisibility(View.GONE);
        }

        if(trip.transactionQuantity != 0){
            txtPositions.setText(String.valueOf(trip.transactionQuantity));
        } else {
            ((View) txtPositions.getParent()).setVisibility(View.GONE);
        }

        if(trip.harshAccelQuantity != 0){
            txtHarshAccel.setText(String.valueOf(trip.harshAccelQuantity));
        } else {
            ((View) txtHarshAccel.getParent()).setVisibility(View.GONE);
        }

        if(trip.harshBreakQuantity != 0){
            txtHarshBreaks.setText(String.valueOf(trip.harshBreakQuantity));
        } else {
            ((View) txtHarshBreaks.getParent()).setVisibility(View.GONE);
        }

        // The string getters must not return null, because equals is called on their results. The
        // cost block hides its grandparent, not just the row.
        if(!trip.getCostEstimate().equals("")){
            txtCost.setText(trip.getCostEstimate());
        } else {
            ((View) txtCost.getParent().getParent()).setVisibility(View.GONE);
        }

        // The fuel section is hidden only when both fuel values are empty; the single rows are
        // still handled below.
        if(trip.getFuelEstimate().equals("") && trip.getAverageFuelEstimate().equals("")){
            ((View) txtFuelAverage.getParent().getParent().getParent()).setVisibility(View.GONE);
        }

        if(!trip.getFuelEstimate().equals("")){
            txtFuel.setText(trip.getFuelEstimate());
        } else {
            ((View) txtFuel.getParent()).setVisibility(View.GONE);
        }

        if(!trip.getAverageFuelEstimate().equals("")){
            txtFuelAverage.setText(trip.getAverageFuelEstimate());
        } else {
            ((View) txtFuelAverage.getParent()).setVisibility(View.GONE);
        }

        // The speed section is hidden only if all three speed strings are empty.
        if(trip.getAverageSpeed().equals("") && trip.getMaxSpeed().equals("") && trip.getAverageMovingSpeed().equals("")){
            ((View) txtSpeedMaxMoving.getParent().getParent().getParent()).setVisibility(View.GONE);
        }

        if(!trip.getAverageSpeed().equals("")){
            txtSpeed.setText(trip.getAverageSpeed());
        } else {
            ((View) txtSpeed.getParent()).setVisibility(View.GONE);
        }

        if(!trip.getMaxSpeed().equals("")){
            txtSpeedMax.setText(trip.getMaxSpeed());
        } else {
            ((View) txtSpeedMax.getParent()).setVisibility(View.GONE);
        }

        if(!trip.getAverageMovingSpeed().equals("")){
            txtSpeedMaxMoving.setText(trip.getAverageMovingSpeed());
        } else {
            ((View) txtSpeedMaxMoving.getParent()).setVisibility(View.GONE);
        }

        if(!trip.getDurationTime().equals("")){
            txtTimeOn.setText(trip.getDurationTime());
        } else {
            ((View) txtTimeOn.getParent()).setVisibility(View.GONE);
        }

        // These four durations count as missing only when they equal "00:00"; an empty string
        // would be shown as blank text.
        if(!trip.getRunningTime().equals("00:00")){
            txtTimeRunning.setText(trip.getRunningTime());
        } else {
            ((View) txtTimeRunning.getParent()).setVisibility(View.GONE);
        }

        if(!trip.getStoppedTime().equals("00:00")){
            txtTimeStopped.setText(trip.getStoppedTime());
        } else {
            ((View) txtTimeStopped.getParent()).setVisibility(View.GONE);
        }

        if(!trip.getWithoutGpsTime().equals("00:00")){
            txtTimeWithoutGps.setText(trip.getWithoutGpsTime());
        } else {
            ((View) txtTimeWithoutGps.getParent()).setVisibility(View.GONE);
        }

        if(!trip.getMaxSpeedTime().equals("00:00")){
            txtTimeMaxSpeed.setText(trip.getMaxSpeedTime());
        } else {
            ((View) txtTimeMaxSpeed.getParent()).setVisibility(View.GONE);
        }

    }


    /**
     * Runs on the map's loaded callback. The coordinates are fetched with the stored user's
     * credentials on a worker thread, which then runs drawTrip again on the UI thread.
     */
    private void drawTrip() {

        // The session user is loaded on both passes, but only the first pass uses it, for the
        // customer id and return uid of the request.
        Usuario user = VelotrackSession.getInstance(this).carregar();

        if (placeList == null) {
            // The network call runs off the main thread; every UI effect of it goes back through
            // runOnUiThread.
            new Thread(() -> {
                try {
                    placeList = mWebServiceVelotrack.getTripCoordinate(user.getCustomerId(), trip.id, user.getDescUidRetorno());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // Only UnknownHostException is caught here, and it shows a connectivity toast;
                    // placeList then stays null.
                    runOnUiThread(() -> Toast.makeText(this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show());
                }
                // The redraw is requested only after a successful fetch, so the second pass skips
                // this branch and draws. A failed fetch just leaves the map empty.
                if (placeList != null) runOnUiThread(this::drawTrip);
            }).start();
            return;
        }

        // A trip with no recorded positions has no route to draw.
        if (placeList.isEmpty()) return;

        ArrayList<LatLng> positions = new ArrayList<>();
        PolylineOptions line = new PolylineOptions();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // The first point gets the start icon and the last gets the finish icon. With a single
        // point, i == 0 matches first, so only the start marker appears.
        for (int i = 0; i < placeList.size(); i++) {
            Place place = placeList.get(i);
            LatLng position = new LatLng(place.latitude, place.longitude);
            if (i == 0) map.addMarker(
                    new MarkerOptions().position(position)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_start)));
            else if (i == placeList.size() - 1) map.addMarker(
                    new MarkerOptions().position(position)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_finish)));

            // Every point, including the marked ends, feeds both the camera bounds and the
            // polyline.
            boundsBuilder.include(position);
            positions.add(position);

        }

        // 100 is the padding in pixels around the bounds.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100);

        line.addAll(positions);
        line.width(5);
        line.color(Color.RED);
        map.addPolyline(line);
        // The camera moves after the line is added, fitting all points inside the padded bounds.
        map.moveCamera(cu);

    }

}
