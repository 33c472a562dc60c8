/*
 * Runs the main map screen, which shows the user's position, tracked vehicles, points of interest
 * and fences, and lets the user pick map positions for fences, new points, Street View or
 * navigation. Data is fetched on plain background threads through the shared WebServiceVelotrack
 * instance, stored in activity fields, and then drawn by posting back to the UI thread. Mode flags
 * such as isCenterPinShown, isRouteShown, vehicleFragmentIsShown and poiFragmentIsShown decide
 * what the top button, the back key and map taps do. Following a vehicle chains a Timer, then an
 * AsyncTask, then an in-app broadcast, and finally DeviceInfoReceiver, which animates the vehicle
 * marker. Nothing can be drawn until onMapReady has assigned mMap.
 */
package br.com.belvenix.velotrack.app.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.Models.PointInterest;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Coordinate;
import br.com.belvenix.velotrack.app.bean.Fence;
import br.com.belvenix.velotrack.app.bean.Ponto;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.components.AddFenceDialog;
import br.com.belvenix.velotrack.app.fragments.ChooseMapDialogFragment;
import br.com.belvenix.velotrack.app.fragments.PointOfInterestAddFragment;
import br.com.belvenix.velotrack.app.fragments.PointOfInterestDetailFragment;
import br.com.belvenix.velotrack.app.fragments.VehicleFragment;
import br.com.belvenix.velotrack.app.interfaces.CommunicationInterface;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.ContactService;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.GCMUtil;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MainActivity
 */

public class PrincipalActivity extends AppCompatActivity implements VelotrackInterface, CommunicationInterface {
    /**
     * Request code that onCreate passes to requestAllPermissionsNeeded. onRequestPermissionsResult
     * only reacts to this code, so a permission request made with any other code gets no
     * follow-up.
     */
    public static final int MY_PERMISSIONS_REQUEST = 42;
    public static String TAG = "PrincipalActivity";

    // Codigos de requisicoes para a activity VeiculosActivity
    public static final int VEICULOS_RESULT_CODE = 100;
    /**
     * Request code for the route filter screen. onActivityResult expects RESULT_OK together with
     * the iddevice, startDate and endDate extras, and then loads that route.
     */
    public static final int RESULT_CODE_ROUTE_FILTER = 101;

    // limite de horas para considerar o dispositivo offline
    private long mDeviceOfflineHours = 24;
    /**
     * Session holder reused by onResume (check) and blockAccess (reloading the user for its login
     * message).
     */
    private VelotrackSession mVelotrackSession;
    private WebServiceVelotrack mWebServiceVelotrack;

    /**
     * User loaded from the session in onCreate. onCreate reads its active flag at once, so the
     * session must already hold a user when this screen opens.
     */
    private Usuario mUsuario;
    /**
     * Vehicle list that getAll and getVehicles replace wholesale from a background thread. It is
     * also restored from saved state in onMapReady, and read by drawVehicles, centerMap and the
     * marker click lookup. Several readers reset a null list to an empty one before they loop over
     * it.
     */
    private List<Veiculo> mVeiculos;
    /**
     * Null until the first getAll or getPointsOfInterest call returns. drawPointOfInterests and
     * the circle click listener loop over it.
     */
    private List<PointInterest> mPointsOfInterest;
    /**
     * Null until getAll or getFences returns. drawFences iterates it, and the polygon click
     * listener looks up a fence by its stored polygon.
     */
    private List<Fence> mFences;
    private Handler mHandler;
    /**
     * Last best location from AppHelper. When it is null, no user marker is drawn and centerMap
     * frames only the vehicles.
     */
    Location mLocation;
    /**
     * Only set when a saved bundle carried latitude and longitude. onSaveInstanceState writes it
     * back, so it survives further recreations.
     */
    Location mCurrentLocation;

    /**
     * Route points that getVehicleRoutes fills and drawVehicleRoutes draws. Item count-2 is the
     * point before the current one in the drawing loop.
     */
    private List<Coordinate> mCoordinates;
    // objeto exibido no mapa
    private Veiculo mVeiculoExibir = null;
    /**
     * A single progress dialog shared by every loader. It is not reference counted, so the first
     * stopLoading closes it even while other requests are still running.
     */
    private ProgressDialog mDialogCarregando;

    // Mapa
    private Timer mTimer;
    /**
     * Marker that DeviceInfoReceiver placed for the followed vehicle on its last update. It is
     * removed before the next one is added, so only one animated marker exists at a time.
     */
    public Marker mTemporaryMarker;
    private Timer mTimerAlerts;
    private double lat;
    private Circle newCircle;

    /**
     * Bearing of the followed marker at the end of the last animation frame. A freshly added
     * marker starts with this rotation, so the vehicle does not snap back to north between
     * updates.
     */
    public float last_rotation;

    /**
     * Timer and task that drive follow mode. focarVeiculo creates a new pair each time, because a
     * cancelled Timer cannot be scheduled again. refreshMap nulls both fields when it leaves
     * follow mode.
     */
    public Timer mTimerManager;
    public TimerRealTime mTimerRealTime;

    //Follow on real-time
    private ImageView centerPin;
    /**
     * Positions collected by TaskCarregarDados while following a vehicle. It is created in
     * focarVeiculo and cleared by removePolylines.
     */
    private ArrayList<LatLng> vehicleLocationsOnFollow;
    private LatLng previousLocation;
    /**
     * Segment list of the latest follow update. The animation runnable reads it by index, so a
     * newer update that replaces this field also changes what a running animation walks over.
     */
    private List<LatLng> polylineList;
    private Marker marker;
    /**
     * Shared animation state: the current segment ends, the interpolation fraction v with its
     * resulting lat/lng, and the index/next cursor. These are fields rather than locals, so
     * overlapping animations share them.
     */
    private LatLng startPosition,endPosition;
    private float v;
    private double lng;
    private Handler handler;
    private int index, next;
    /**
     * Fetched in getAll and passed to every VehicleFragment as the permite_panico argument.
     */
    public boolean permite_panico=false;

    /**
     * Turns the vehicle list into a byte array for the VeiculosActivity intent.
     */
    private Serializador<Veiculo> veiculoSerializador;

    /**
     * Vehicle markers from the last drawVehicles call. DeviceInfoReceiver finds a vehicle's marker
     * here by its title, which is the vehicle code.
     */
    public List<Marker> mMarkers = new ArrayList<>();
    /**
     * Fence polygons from the last drawFences call. They are removed before each redraw.
     */
    public List<Polygon> mPoligons = new ArrayList<>();
    /**
     * Route lines drawn during follow mode. removePolylines removes them together with the
     * collected positions.
     */
    private ArrayList<Polyline> allPolylinesOnFollow = new ArrayList<>();
    /**
     * Null until onMapReady runs. Every draw method dereferences it without a check, so they
     * depend on the map callback having arrived.
     */
    public GoogleMap mMap;
    private SupportMapFragment mMapView;

    private FloatingActionMenu bottomMenuButton;
    private FloatingActionButton currentLocationButton;
    private FloatingActionButton topMenuButton;
    /**
     * Track which bottom panel is open. The open* methods use them as toggles, and the marker and
     * circle listeners use them to choose between opening a panel and swapping its content.
     */
    public boolean poiFragmentIsShown = false;
    public boolean vehicleFragmentIsShown = false;
    private Button addFenceButton;
    private Button readySelectLocationButton;
    /**
     * True while the user is choosing a map position with the center pin. The top button then
     * resets the screen, and long clicks are ignored.
     */
    private Boolean isCenterPinShown = false;
    /**
     * Fence being built in startAddFence. Each press of addFenceButton appends one point to it.
     */
    private Fence createFence;
    /**
     * Preview polygon of createFence. It is replaced on each new point and removed by resetScreen.
     */
    private Polygon createFencePoly;
    /**
     * True while a route is drawn (from getVehicleRoutes or displayPlaces). onResume then skips
     * its refresh, and the top button redraws the normal map.
     */
    private boolean isRouteShown = false;

    public MenuItem menuItemAlerts;

    /**
     * Map-type radio group, declared public.
     */
    public RadioGroup mRadioGroupMapa;

    /**
     * Receiver and filter made in onCreate. onResume registers them and onDestroy unregisters
     * them.
     */
    public DeviceInfoReceiver mDeviceInfoReceiver;
    public IntentFilter mIntentFilter;

    /**
     * Point-of-interest circles that drawPointOfInterests removes before drawing new ones.
     */
    private List<Circle> circles = new ArrayList<>();
    /**
     * Collects the missing permissions into one batch request. A permission for which the platform
     * says a rationale should be shown is instead requested from an OK button in its own dialog,
     * using the same request code. The result of either path arrives in
     * onRequestPermissionsResult.
     */
    public void requestAllPermissionsNeeded(int REQ_CODE) {
        List<String> permissions = new ArrayList<>();
        // The Bluetooth scan and connect permissions are only checked on API 33 (TIRAMISU) and
        // above. On older releases they are never requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        // The contacts and location block only runs when read contacts or fine location is denied.
        // If both are already granted, write contacts is not requested even when it is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {


            // A rationale dialog is not modal for this method: execution continues at once, and
            // the batch request below may also start while the dialog is up.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                new AlertDialog.Builder(this)
                        .setTitle("Permissão para acessar Contatos")
                        .setMessage("Nós precisamos ter acesso à sua lista de contatos para eventualmente adicionarmos contatos da empresa em seu dipositivo, se você permitir.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(PrincipalActivity.this,
                                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                        REQ_CODE);
                            }
                        })
                        .create()
                        .show();
            } else {
                // Read and write contacts are requested together. onRequestPermissionsResult
                // checks write contacts before adding the contacts.
                permissions.add(Manifest.permission.READ_CONTACTS);
                permissions.add(Manifest.permission.WRITE_CONTACTS);
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Permissao para acessar a localizacao")
                        .setMessage("Por favor autorize o acesso a localizacao")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(PrincipalActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQ_CODE);
                            }
                        })
                        .create()
                        .show();
            } else {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

        }

        // An empty list means nothing needed asking outside the rationale dialogs, so no system
        // prompt is shown.
        if (permissions.size() > 0) {
            String[] items = new String[permissions.size()];
            for (int i = 0; i < permissions.size(); i++) items[i] = permissions.get(i);
            ActivityCompat.requestPermissions(this, items, REQ_CODE);
        }
    }

    /**
     * Reacts to the result of the first granted permission in the answer. If write contacts is
     * granted at that moment, the app contacts are added to the device. The loop breaks after the
     * first grant, so at most one add call happens per result. If every permission was denied,
     * nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_REQUEST) {

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        ContactService.addContactsOnDeviceIfNeeded(PrincipalActivity.this);
                    }
                    break;
                }
            }

            return;
        }
    }

    /**
     * Enters position-selection mode for a new point of interest. The top button shows a clear
     * icon, and the bottom menu hides until resetScreen. Confirming uses the camera target, which
     * is the spot under the center pin.
     */
    private void addPointOfInterest() {
        isCenterPinShown = true;

        Drawable icon = this.getApplicationContext().getResources().getDrawable(R.drawable.baseline_clear_white_24dp);
        topMenuButton.setImageDrawable(icon);

        bottomMenuButton.setVisibility(View.GONE);
        enableSelectLocation();

        // resetScreen runs before the add fragment opens, so the pin and buttons are gone while
        // the form is shown.
        readySelectLocationButton.setOnClickListener(view -> {
            resetScreen();
            openPointOfInterestAddFragment(mMap.getCameraPosition().target);
        });
    }

    /**
     * Reloads everything. It takes a fresh device location, leaves follow mode, then refetches all
     * data and recenters the map through getAll(true).
     */
    private void refreshMap() {
        mLocation = AppHelper.getLastBestLocation(this);

        drawUserLocation();
        // When follow mode is not active, the timer fields are null, the first call throws, and
        // the catch skips the rest. So the toast and removePolylines only happen when following
        // was on.
        try {
            mTimerRealTime.cancel();
            mTimerManager.cancel();
            mTimerManager.purge();
            mTimerManager = null;
            mTimerRealTime = null;
            Toast.makeText(this, "Rota em tempo real desativada", Toast.LENGTH_LONG).show();
            removePolylines();
        } catch (Exception e) {}

        getAll(true);
    }

    /**
     * Cycles normal, then satellite, then hybrid, then back to normal. Any other map type is left
     * unchanged.
     */
    private void changeMapStyle() {
        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Starts building a new fence. Each press of addFenceButton appends the current camera target
     * as a Ponto and redraws the preview. The ready button closes selection mode and hands the
     * collected points to AddFenceDialog.
     */
    private void startAddFence() {
        enableSelectLocation();
        rearrangeFloatingButtonsToAction();

        createFence = new Fence();

        addFenceButton.setVisibility(View.VISIBLE);
        // The camera target is the spot under the center pin, so the user pans the map to each
        // corner before pressing.
        addFenceButton.setOnClickListener(view -> {
            LatLng position = mMap.getCameraPosition().target;

            Ponto ponto = new Ponto();

            ponto.setLatitude(position.latitude);
            ponto.setLongitude(position.longitude);

            createFence.getPoints().add(ponto);

            drawCreatingFences();
        });

        // resetScreen removes the preview polygon before the dialog opens. The points stay in
        // createFence, which is passed to the dialog.
        readySelectLocationButton.setOnClickListener(view -> {
            resetScreen();

            AddFenceDialog fenceDialog = new AddFenceDialog(this, createFence);
            fenceDialog.show();

            Window window = fenceDialog.getWindow();
            // The layout is set after show() because the dialog window only gets its size once
            // shown. The result is full width with wrapped height.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        });
    }

    /**
     * Opens the same dialog used for new fences, but filled with an existing fence. It is reached
     * from the polygon click listener.
     */
    private void editFence(Fence fence) {
        AddFenceDialog fenceDialog = new AddFenceDialog(this, fence);
        fenceDialog.show();

        Window window = fenceDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the center pin and ready button and installs camera listeners. The action buttons go
     * grey and disabled while the camera moves, and come back when it is idle. This way a press
     * always records a settled camera target. resetScreen does not remove these listeners.
     */
    private void enableSelectLocation() {
        centerPin.setVisibility(View.VISIBLE);
        readySelectLocationButton.setVisibility(View.VISIBLE);
        isCenterPinShown = true;

        mMap.setOnCameraMoveStartedListener((i) -> {
            readySelectLocationButton.setEnabled(false);
            readySelectLocationButton.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));

            addFenceButton.setEnabled(false);
            addFenceButton.setBackgroundTintList(ColorStateList.valueOf(Color.DKGRAY));
        });

        mMap.setOnCameraIdleListener(() -> {
            readySelectLocationButton.setEnabled(true);
            readySelectLocationButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));

            addFenceButton.setEnabled(true);
            addFenceButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        });
    }

    private void openMenu() {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("user", mUsuario);
        startActivity(intent);
    }

    /**
     * Passes the vehicles serialized as bytes. The result comes back to onActivityResult under
     * VEICULOS_RESULT_CODE.
     */
    private void vehicleList() {
        Intent intent = new Intent(this, VeiculosActivity.class);
        intent.putExtra("veiculos", veiculoSerializador.serializarLista(mVeiculos));
        startActivityForResult(intent, VEICULOS_RESULT_CODE);
    }

    /**
     * Wires the floating buttons, loads the session user and shows or hides the blocked message.
     * It then requests the map asynchronously and opens the loading dialog. Permissions are
     * requested and contacts added, and the device-info receiver is created for onResume to
     * register. The loading dialog stays up until a fetch started from the map callback calls
     * stopLoading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_principal);

        FloatingActionButton changeMapButton = findViewById(R.id.menu_change_map);
        FloatingActionButton vehiclesButton = findViewById(R.id.menu_vehicles);
        FloatingActionButton refreshButton = findViewById(R.id.menu_refresh);
        FloatingActionButton streetButton = findViewById(R.id.menu_street);
        FloatingActionButton navigateButton = findViewById(R.id.menu_navigate);
        FloatingActionButton addFenceMenuButton = findViewById(R.id.menu_add_fence);

        // O botao menu_logout inicia a adicao de ponto de interesse
        FloatingActionButton addPointOfInterestButton = findViewById(R.id.menu_logout);
        topMenuButton = findViewById(R.id.topmenu);
        addFenceButton = findViewById(R.id.button_add_fence);
        readySelectLocationButton = findViewById(R.id.button_ready_to_navigate);

        centerPin = findViewById(R.id.pin_center);

        bottomMenuButton = findViewById(R.id.menu);
        currentLocationButton = findViewById(R.id.currentlocation_button);

        changeMapButton.setOnClickListener(view -> changeMapStyle());

        vehiclesButton.setOnClickListener(view -> vehicleList());

        refreshButton.setOnClickListener(view -> refreshMap());

        // The top button has three roles. It cancels position selection, or leaves a shown route
        // and redraws everything without recentring, or otherwise opens the menu screen.
        topMenuButton.setOnClickListener((view) -> {
            if (isCenterPinShown) {
                resetScreen();
            } else if (isRouteShown) {
                resetScreen();
                drawAll(false);
            } else {
                openMenu();
            }
        });

        streetButton.setOnClickListener(view -> {
            enableSelectLocation();
            rearrangeFloatingButtonsToAction();

            readySelectLocationButton.setOnClickListener(view1 -> {
                resetScreen();
                openStreetView(mMap.getCameraPosition().target);
            });
        });

        navigateButton.setOnClickListener(view -> {
            enableSelectLocation();
            rearrangeFloatingButtonsToAction();

            readySelectLocationButton.setOnClickListener(view1 -> {
                resetScreen();
                LatLng position = mMap.getCameraPosition().target;
                ChooseMapDialogFragment chooseMapDialogFragment = new ChooseMapDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("lat", position.latitude);
                bundle.putSerializable("lng", position.longitude);
                bundle.putSerializable("comeFrom", "navigateTo");
                chooseMapDialogFragment.setArguments(bundle);
                chooseMapDialogFragment.show(getSupportFragmentManager(), "Show options");
            });
        });

        addPointOfInterestButton.setOnClickListener(view -> addPointOfInterest());

        addFenceMenuButton.setOnClickListener(view -> startAddFence());

        currentLocationButton.setOnClickListener(view -> {
            mLocation = AppHelper.getLastBestLocation(this);

            if (mLocation != null) {
                LatLng current = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());

                Float zoom =  mMap.getCameraPosition().zoom;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(current, zoom));
            } else {
                Toast.makeText(getApplicationContext(), "Localização não disponível no momento", Toast.LENGTH_SHORT).show();
            }
        });

        mHandler = new Handler();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        veiculoSerializador = new Serializador<>();

        mWebServiceVelotrack = WebServiceVelotrack.getInstance(PrincipalActivity.this);

        // Obtem o Usuario logado na sessao
        VelotrackSession vs = VelotrackSession.getInstance(this);
        mVelotrackSession = vs;
        mUsuario = vs.carregar();

        mVeiculos = new ArrayList<>();

        // An inactive user still gets the map. blockAccess shows the session's login message over
        // it.
        if (mUsuario.getActive()) {
            unblockAccess();
        } else {
            blockAccess();
        }

        // Map setup errors are only printed. If it fails, mMap stays null, and later draws depend
        // on it.
        try {
            ConfigueMap(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        startDialogElements();
        // The dialog must exist first, because startLoading calls show on mDialogCarregando, which
        // startDialogElements creates.
        startLoading();
        last_rotation =0;
        // The contacts are added right after requesting permissions. onRequestPermissionsResult
        // repeats the call once write contacts has been granted.
        requestAllPermissionsNeeded(MY_PERMISSIONS_REQUEST);
        ContactService.addContactsOnDeviceIfNeeded(PrincipalActivity.this);

        mVeiculoExibir = null;

        // The filter uses the same "device_info" action that TaskCarregarDados broadcasts.
        mDeviceInfoReceiver = new DeviceInfoReceiver();
        mIntentFilter = new IntentFilter("device_info");
    }

    /**
     * Shows places left in SessionCache by another screen. It closes any open bottom panel, draws
     * the places as a route and clears the cache, so they are drawn once. isRouteShown, set by
     * displayPlaces, keeps onResume from refreshing over them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        List<Place> placeList = SessionCache.getInstance().getPlaces();

        if (placeList != null) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down);
            // findFragmentById returns null when the container is empty; there is nothing to remove.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (shown != null) ft.remove(shown);
            ft.commit();

            displayPlaces(placeList);
            SessionCache.getInstance().clearPlaces();
        }
    }

    /**
     * Draws an ordered list of places as a red route, with arrow markers between its ends and text
     * labels at both ends, then fits the camera to all of them. The list needs at least one place,
     * because the bounds step below has nothing to include otherwise.
     */
    private void displayPlaces(List<Place> places) {
        this.isRouteShown = true;
        mMap.clear();
        drawUserLocation();

        rearrangeFloatingButtonsToAction();

        LatLng coordinate;
        List<LatLng> points = new ArrayList<>();
        Integer count = 0;

        for (Place place : places) {
            BitmapDescriptor iconDescriptor;
            count++;

            coordinate = new LatLng(place.latitude, place.longitude);
            points.add(coordinate);

            // Only middle places get an arrow. With four places, counts 2 and 3 get arrows, count
            // 1 is labelled "FIM" and count 4 "INÍCIO".
            if (count > 1 && count < places.size()) {

                //Desenha seta de direcao
                Integer heading = 0;

                Place placePrevious = places.get(count-2);
                LatLng coordinateHeading = new LatLng(placePrevious.latitude, placePrevious.longitude);
                // The heading is computed from this place toward the one before it, giving -180 to
                // 180 degrees. Negative values are moved into 0 to 360, so -20 becomes 340.
                heading = (int) SphericalUtil.computeHeading(coordinate, coordinateHeading);

                if (heading < 0) heading = 180+180+heading;

                // heading/15 is an int division, so Math.round gets an already truncated value and
                // the result rounds down to a multiple of 15. For example 97 gives 6, then 90,
                // which picks the drawable heading_90, and 340 gives 22, then 330.
                heading = Math.round(heading/15);//Valor de heading a cada 15 graus
                heading = heading*15;
                String resource = "heading_"+heading;

                iconDescriptor = BitmapDescriptorFactory.fromResource(getResources().getIdentifier
                        (resource, "drawable", getPackageName()));

            } else {
                IconGenerator iconFactory = new IconGenerator(this);
                iconFactory.setStyle(IconGenerator.STYLE_WHITE);

                Bitmap bitmap = null;

                if (count == 1) {
                    bitmap = iconFactory.makeIcon("FIM");
                } else {
                    bitmap = iconFactory.makeIcon("INÍCIO");
                }

                iconDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            }

            // The adapter shows the marker snippet as plain text inside the default window frame,
            // because getInfoWindow returns null. These markers carry no snippet.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoContents(Marker marker) {
                    TextView mapSnippet = new TextView(PrincipalActivity.this);
                    final String snippet = marker.getSnippet();
                    mapSnippet.setText(snippet);
                    return mapSnippet;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }
            });

            MarkerOptions mo = new MarkerOptions();
            mo.position(coordinate);
            mo.icon(iconDescriptor);

            mMap.addMarker(mo);
        }

        PolylineOptions options = new PolylineOptions();
        options.color(Color.RED);
        options.width(5);
        options.addAll(points);

        mMap.addPolyline(options);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(LatLng point : points){
            builder.include(point);
        }

        // The 100 px padding keeps the end markers clear of the screen edges after the camera is
        // fitted.
        int padding = 100;
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,padding);
        mMap.animateCamera(cu);

        mMap.setOnMarkerClickListener(marker -> {
            // Exibe o info window do marcador
            marker.showInfoWindow();
            return true;
        });
    }

    /**
     * Leaves any selection or route mode. It restores the menu icon and bottom menu, hides the pin
     * and action buttons, clears both mode flags and removes the fence preview polygon. Map
     * objects other than that preview stay where they are.
     */
    private void resetScreen() {
        Drawable icon = this.getApplicationContext().getResources().getDrawable(R.drawable.baseline_menu_white_24);
        topMenuButton.setImageDrawable(icon);

        addFenceButton.setVisibility(View.GONE);
        readySelectLocationButton.setVisibility(View.GONE);
        centerPin.setVisibility(View.GONE);

        bottomMenuButton.close(false);
        bottomMenuButton.setVisibility(View.VISIBLE);
        isCenterPinShown = false;
        isRouteShown = false;

        if (createFencePoly != null) {
            createFencePoly.remove();
        }
    }

    /**
     * Switches the buttons into action mode: a clear icon on top and the bottom menu hidden. The
     * top button's click handler then treats the next press as a cancel.
     */
    private void rearrangeFloatingButtonsToAction() {
        Drawable icon = this.getApplicationContext().getResources().getDrawable(R.drawable.baseline_clear_white_24dp);
        topMenuButton.setImageDrawable(icon);
        bottomMenuButton.setVisibility(View.GONE);
    }

    /**
     * Only acts when a VehicleFragment fills the container. openVehicleFragment, with its flag
     * already set, clears the flag and recenters on the vehicle, and the panel is then removed
     * with a slide-down. super is not called, so back never leaves this screen.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (f instanceof VehicleFragment) {
            VehicleFragment vehicleFragment = (VehicleFragment) f;
            openVehicleFragment(vehicleFragment.getVehicle());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down);
            ft.remove(vehicleFragment).commit();

        }
    }

    /**
     * Checks the session and registers the receiver as not exported, so only broadcasts from
     * inside the app reach it. It then refreshes the map unless a route is being shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.mVelotrackSession.check();
        // TaskCarregarDados sets its package on the intent, which lets that in-app broadcast reach
        // this receiver.
        registerReceiver(mDeviceInfoReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        try{
            // A route drawn by onStart stays until the user closes it with the top button.
            if (!isRouteShown) refreshMap();
        } catch (Exception e){
            Log.d("onResume", e.getMessage());
        }
    }

    /**
     * Handles two results. The vehicle list returns a vehicle code under its own result code, and
     * the matching vehicle's panel is opened. The route filter returns a device id and a date
     * range, and that route is fetched and drawn.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == VEICULOS_RESULT_CODE && resultCode == VEICULOS_RESULT_CODE) {
            final String code = data.getStringExtra("vehicle_code");

            Log.i("velotrack", "data_vehicle_code: " + code);

            // An empty code means nothing was picked. A missing extra leaves code null, and the
            // equals call needs a value.
            if (!code.equals("")) {
                Veiculo veiculo = null;

                if (mVeiculos == null) {
                    mVeiculos = new ArrayList<>();
                }

                // Code matching is exact and case-sensitive. The last vehicle with that code wins.
                for(Veiculo v : mVeiculos) {
                    if (v.getVehicleCode().equals(code)) {
                        veiculo = v;
                    }
                }

                if (veiculo != null) {
                    mVeiculoExibir = veiculo;
                    openVehicleFragment(veiculo);
                }
            }
        } else if (requestCode == RESULT_CODE_ROUTE_FILTER && resultCode == Activity.RESULT_OK) {
            final Long iddevice = data.getLongExtra("iddevice", 0);
            final String startDate = data.getStringExtra("startDate");
            final String endDate = data.getStringExtra("endDate");

            getVehicleRoutes(iddevice, startDate, endDate);
        }
    }

    /**
     * Saves the vehicle list as bytes, plus the restored location if there is one. onMapReady
     * reads both back instead of fetching vehicles again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByteArray("veiculos", new Serializador<Veiculo>().serializarLista(this.mVeiculos));
        if (mCurrentLocation != null) {
            outState.putDouble("latitude", mCurrentLocation.getLatitude());
            outState.putDouble("longitude", mCurrentLocation.getLongitude());
        }
    }

    /**
     * Cancels every timer, which stops follow-mode polling while the screen is hidden. Following
     * only resumes when a new focarVeiculo call builds a new Timer.
     */
    @Override
    protected void onPause() {
        super.onPause();

        pararTimer();
    }

    /**
     * Cancels the timers, closes the loading dialog so it is not left attached to a destroyed
     * window, and unregisters the receiver registered in onResume.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelar todos os timers
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }

        if(mTimerAlerts != null){
            mTimerAlerts.cancel();
            mTimerAlerts = null;
        }

        if(mDialogCarregando != null){
            mDialogCarregando.dismiss();
        }

        pararTimer();

        unregisterReceiver(mDeviceInfoReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);
        menuItemAlerts = menu.findItem(R.id.action_alertas);

        return true;
    }

    /**
     * The home arrow shows an about dialog with the app name and the installed versionName. If the
     * package lookup fails, only a log line is written. The alerts item opens the alerts screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                new AlertDialog.Builder(PrincipalActivity.this)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                        .setNeutralButton("Close", null).show();
            } catch (Exception e) {
                Log.i("INFO", "Package nao localizado");
            }
        } else if (item.getItemId() == R.id.action_alertas) {
            startActivity(new Intent(this, AlertasActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback form of the route-filter result. It reads the same extras as onActivityResult and
     * starts the same route fetch.
     */
    @Override
    public void onSuccess(Intent data) {
        final Long iddevice = data.getLongExtra("iddevice", 0);
        final String startDate = data.getStringExtra("startDate");
        final String endDate = data.getStringExtra("endDate");

        getVehicleRoutes(iddevice, startDate, endDate);
    }

    /**
     * Callback that starts following a vehicle. The code is looked up in mVeiculos like in
     * onActivityResult, and on a match the vehicle becomes mVeiculoExibir and focarVeiculo starts
     * polling. An unknown code does nothing.
     */
    @Override
    public void onFollowVehicle(Intent data) {
        final String code = data.getStringExtra("vehicle_code");

        Log.i("velotrack", "data_vehicle_code: " + code);

        if (!code.equals("")) {
            Veiculo veiculo = null;

            if (mVeiculos == null) {
                mVeiculos = new ArrayList<>();
            }

            for(Veiculo v : mVeiculos) {
                if (v.getVehicleCode().equals(code)) {
                    veiculo = v;
                }
            }

            if (veiculo != null) {
                mVeiculoExibir = veiculo;
                focarVeiculo();
            }
        }
    }

    /**
     * Exposes the main-thread handler that onCreate created.
     */
    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Fits the camera around the user location, if known, and every vehicle, with 100 px padding.
     */
    private void centerMap() {
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        int padding = 100;

        if (mLocation != null) {
            b.include(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
        }

        // exibe os demais veiculos no mapa
        for(Veiculo v: mVeiculos) {
            b.include(new LatLng(v.getLatitude(), v.getLongitude()));
        }

        // Building bounds with no point throws IllegalStateException, so the camera only moves
        // when at least one position was included.
        if ( mLocation != null || !mVeiculos.isEmpty()) {
            LatLngBounds bounds = b.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,padding);
            mMap.moveCamera(cu);
        }
    };

    /**
     * Clears the map and redraws the user, points of interest, vehicles and fences. It then
     * installs the vehicle marker listener again, because route drawing replaces it. Recentering
     * is optional, so leaving a route can keep the current view.
     */
    private void drawAll(Boolean centerMap) {
        mMap.clear();

        drawUserLocation();
        drawPointOfInterests();
        drawVehicles();
        drawFences();

        // Titles are compared trimmed and lower-cased, so "ABC1 " matches code "abc1". A match
        // opens the panel if none is shown, and otherwise swaps the shown panel to this vehicle.
        // Returning true keeps the map from showing an info window or moving to the marker.
        mMap.setOnMarkerClickListener(marker -> {
            final String vehicleMarkerCode = marker.getTitle().trim().toLowerCase();

            Veiculo vehicleOnList = null;

            for(Veiculo v: mVeiculos) {
                if (vehicleMarkerCode.equals(v.getVehicleCode().trim().toLowerCase())) {
                    vehicleOnList = v;
                }
            }

            if (vehicleOnList != null) {
                if (!vehicleFragmentIsShown && !poiFragmentIsShown) {
                    openVehicleFragment(vehicleOnList);
                } else {
                    alternateVehicleFragmentToAnotherVehicle(vehicleOnList);
                }
            }

            return true;
        });

        if (centerMap) {
            centerMap();
        }
    }

    /**
     * Adds the person icon at mLocation. Any tracked marker titled with the current-position
     * string is removed first. When the location is unknown, nothing is drawn.
     */
    private void drawUserLocation() {
        // Adiciona o marcador do usuario que esta solicitando
        if (mLocation != null) {
            for (Marker m : mMarkers) {
                if (m.getTitle() != null && m.getTitle().equals(getString(R.string.posicao_atual)))
                    m.remove();
            }

            LatLng current = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            mMap.addMarker(
                    new MarkerOptions()
                            .position(current)
                            .title(getResources().getString(R.string.posicao_atual))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.baseline_emoji_people_black_48)));
        }
    }

    /**
     * Replaces the circles with one per point of interest, using the point's radius in meters.
     * Deleted points are added as invisible circles. Circles are clickable, and the click listener
     * finds their point by exact center equality.
     */
    private void drawPointOfInterests() {
        for (Circle c : circles) {
            c.remove();
        }

        for (PointInterest point : mPointsOfInterest) {
            Circle circle = mMap.addCircle(new CircleOptions()
                    .center(new LatLng(point.latitude, point.longitude))
                    .radius(point.radius)
                    .strokeWidth(5)
                    .clickable(true)
                    .visible(!point.deleted)
                    .strokeColor(Color.parseColor("#FF0000"))
                    .fillColor(0x55FFCCCC));

            circles.add(circle);
        }
    }

    /**
     * Renders the mark_icon layout, with the label on the given color and the vehicle image, into
     * a bitmap. IconGenerator with a transparent background turns the inflated view into a marker
     * icon.
     */
    private BitmapDescriptor customVehicleMarker(String label, Drawable vehicleImage, int colorId) {
        final View vehicleMarkerView = View.inflate(this, R.layout.mark_icon, null);

        final AppCompatTextView textView = vehicleMarkerView.findViewById(R.id.mark_title);
        final AppCompatImageView imageView = vehicleMarkerView.findViewById(R.id.mark_image);

        textView.setText(label);
        textView.setBackgroundColor(getResources().getColor(colorId));

        imageView.setImageDrawable(vehicleImage);

        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setBackground(this.getDrawable(R.drawable.background_transparent));
        iconFactory.setContentView(vehicleMarkerView);

        return BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon());
    }

    /**
     * Draws one marker per vehicle, titled with its vehicle code, which is how the click listener
     * and DeviceInfoReceiver find it. The marker is rotated by the vehicle angle and drawn with a
     * colored label. The new markers replace mMarkers.
     */
    private void drawVehicles() {
        // The markers of the last drawing are removed, as a redraw may come without a map clear.
        for (Marker m : mMarkers) {
            m.remove();
        }

        mMarkers = new ArrayList<>();

        if (mVeiculos == null) {
            mVeiculos = new ArrayList<>();
        }

        for(Veiculo v: mVeiculos) {
            int iconResource = R.drawable.new_device_on;
            int colorResource = R.color.green;

            // Without a drive icon, the image itself encodes the state: green "on", red "off" when
            // connected is "false" or "NAO", and black "out" past the offline limit. The offline
            // test runs second and wins, so with a limit of 24 a disconnected vehicle offline for
            // 30 hours gets the black "out" icon.
            if (v.getDriveIcon() == null || "null".equals(v.getDriveIcon())) {
                // dispositivo desconectado
                if (v.getConnected().equals("false") || v.getConnected().equals("NAO")) {
                    iconResource = R.drawable.new_device_off;
                    colorResource = R.color.red;
                }

                // dispositivo offline ha mais tempo que o limite definido
                if (v.getOfflineHours() >= mDeviceOfflineHours) {
                    iconResource = R.drawable.new_device_out;
                    colorResource = R.color.vehicle_black;
                }
            } else {
                // The server file name maps to a drawable name, for example "car-red.png" becomes
                // "car_red". getIdentifier returns 0 when no such drawable exists. With a custom
                // icon only the label color shows the state.
                String iconString = v.getDriveIcon().replace("-", "_");
                String resource = iconString.replace(".png", "");

                iconResource = getResources().getIdentifier(resource, "drawable", getPackageName());
                // A name with no drawable in the app keeps the default icon.
                if (iconResource == 0) iconResource = R.drawable.new_device_on;

                if (v.getConnected().equals("false") || v.getConnected().equals("NAO")) {
                    colorResource = R.color.red;
                }

                if (v.getOfflineHours() >= mDeviceOfflineHours) {
                    colorResource = R.color.vehicle_black;
                }
            }

            final Drawable vehicleImage = this.getDrawable(iconResource);
            // The rotation uses only the integer part of the angle.
            final Marker marker = mMap.addMarker(new MarkerOptions()
                    .title(v.getVehicleCode())
                    .position(new LatLng(v.getLatitude(), v.getLongitude()))
                    .rotation(v.getAngle().intValue())
                    .icon(customVehicleMarker(v.getVehicleCode(), vehicleImage, colorResource)));

            mMarkers.add(marker);
        }
    }

    /**
     * Replaces the fence polygons with one per fence that has points. Each polygon is stored on
     * its fence, because the polygon click listener finds the fence by that object's identity.
     */
    private void drawFences() {
        for (Polygon polygon: mPoligons) {
            polygon.remove();
        }

        mPoligons = new ArrayList<>();

        for (Fence fence : mFences) {
            // Fences with no points are skipped, because an empty polygon has nothing to draw or
            // click.
            if (fence.getPoints().size() == 0) continue;

            PolygonOptions options = new PolygonOptions();

            options.strokeColor(0xccFF0000);
            options.strokeWidth(5);
            options.fillColor(0x39FF0000);

            for (Ponto ponto : fence.getPoints()) {
                options.add(ponto.getLatLng());
            }

            Polygon polygon = mMap.addPolygon(options);
            polygon.setClickable(true);
            fence.setPolygon(polygon);

            mPoligons.add(polygon);
        }
    }

    /**
     * Redraws the fence being built from all its points. The old preview is removed first, so only
     * one preview exists. With one or two points the polygon shows as a dot or a line.
     */
    private void drawCreatingFences() {
        if (createFencePoly != null) {
            createFencePoly.remove();
        }

        PolygonOptions options = new PolygonOptions();

        options.strokeColor(Color.parseColor("#FF0000"));
        options.strokeWidth(5);
        options.fillColor(0x55FFCCCC);

        for (Ponto ponto : createFence.getPoints()) {
            options.add(ponto.getLatLng());
        }

        createFencePoly = mMap.addPolygon(options);
    }

    /**
     * Draws a fetched route. The ends get text labels, and middle points get an icon for
     * parked-on, parked-off, a heading arrow or an alert. Each marker carries a snippet with time,
     * vehicle, ignition, speed, and the driver and alert when set. The camera is then fitted to
     * all points.
     */
    private void drawVehicleRoutes() {
        // An empty result closes the loading dialog and shows a message, which also avoids
        // building bounds from no point. The current map stays as it was.
        if (mCoordinates.size() == 0) {
            stopLoading();
            Toast.makeText(PrincipalActivity.this, "Não existem informações para o período selecionado.", Toast.LENGTH_LONG).show();
            return;
        }

        mMap.clear();
        drawUserLocation();

        rearrangeFloatingButtonsToAction();

        LatLng coordinate;
        List<LatLng> points = new ArrayList<>();
        Integer count = 0;

        for (Coordinate coord : mCoordinates) {
            BitmapDescriptor iconDescriptor;
            count++;

            Log.d("printCoordinates", coord.getLatitude().toString()+","+coord.getLongitude().toString());

            coordinate = new LatLng(coord.getLatitude(), coord.getLongitude());
            points.add(coordinate);

            // The first and last coordinates get text labels instead of icons, so a two-point
            // route has only labels.
            if (count > 1 && count < mCoordinates.size()) {
                String resource = "";

                // Speed is compared after truncation, so 0.4 km/h counts as stopped. Stopped
                // points show ignition state instead of direction.
                if (coord.getSpeed().intValue() == 0) {
                    if (coord.getIs_connected()) {
                        resource = "ponto_carro_parado";
                    } else {
                        resource = "ponto_carro_parado_desligado";
                    }
                } else {
                    //Desenha seta de direcao
                    Integer heading = 0;

                    Coordinate coordinatePrevious = mCoordinates.get(count-2);
                    LatLng coordinateHeading = new LatLng(coordinatePrevious.getLatitude(), coordinatePrevious.getLongitude());
                    // Same rounding as in displayPlaces. For example -100 becomes 260, and 260/15
                    // truncates to 17, giving heading_255.
                    heading = (int) SphericalUtil.computeHeading(coordinate, coordinateHeading);

                    if (heading < 0) heading = 180+180+heading;

                    heading = Math.round(heading/15);//Valor de heading a cada 15 graus
                    heading = heading*15;
                    resource = "heading_"+heading;

                    Log.d("printCoordinates", "heading: "+heading);
                }

                Log.d("printCoordinates", coord.getAlert());

                // An alert replaces any stop or heading icon with the "alert" drawable.
                if (!coord.getAlert().equals("")) {
                    resource = "alert";
                }

                Log.d("printCoordinates", resource);

                iconDescriptor = BitmapDescriptorFactory.fromResource(getResources().getIdentifier
                        (resource, "drawable", getPackageName()));

            } else {
                Log.d("printCoordinates", "iconGenerator");
                IconGenerator iconFactory = new IconGenerator(this);
                iconFactory.setStyle(IconGenerator.STYLE_WHITE);

                Bitmap bitmap = null;

                // Count 1, the first coordinate, is labelled "FIM", and the last is labelled
                // "INÍCIO".
                if (count == 1) {
                    bitmap = iconFactory.makeIcon("FIM");
                } else {
                    bitmap = iconFactory.makeIcon("INÍCIO");
                }

                iconDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            }

            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoContents(Marker marker) {
                    TextView mapSnippet = new TextView(PrincipalActivity.this);
                    final String snippet = marker.getSnippet();
                    mapSnippet.setText(snippet);
                    return mapSnippet;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }
            });

            // The snippet uses new lines, which the info-window TextView shows as separate lines.
            // The driver and alert text are passed through AppHelper.wrapText before being
            // appended.
            String markertext = coord.getStart_date()+""
                    +"\nVeículo: "+coord.getVehicle_code()
                    +"\nIgnição: "+(coord.getIs_connected() ? "Ligado" : "Desligado")
                    +"\nVelocidade: "+coord.getSpeed()+"km/h";

            if (!coord.getDriver().equals("")) {
                markertext += "\nMotorista: "+ AppHelper.wrapText(coord.getDriver(), 2);
            }

            if (!coord.getAlert().equals("")) {
                markertext += "\n\n"+AppHelper.wrapText(coord.getAlert(), 4);
            }

            MarkerOptions mo = new MarkerOptions();
            mo.position(coordinate);
            mo.snippet(markertext);
            mo.icon(iconDescriptor);

            mMap.addMarker(mo);
        }

        PolylineOptions options = new PolylineOptions();
        options.color(Color.RED);
        options.width(5);
        options.addAll(points);

        mMap.addPolyline(options);

        // Bounds cover every point, so a route spread over a city zooms out to fit with 100 px
        // padding.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(LatLng point : points){
            builder.include(point);
        }

        int padding = 100;
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,padding);
        mMap.animateCamera(cu);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Exibe o info window do marcador
                marker.showInfoWindow();
                return true;
            }
        });
    }

    /**
     * Fetches the offline limit, points of interest, vehicles, fences and the panic flag in
     * sequence on a new thread, then draws everything on the UI thread. The fields are written off
     * the main thread and read by the draw posted through runOnUiThread.
     */
    private void getAll(final Boolean centerMap) {
        startLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    VelotrackSession vs = VelotrackSession.getInstance(getApplicationContext());
                    final Usuario usuarioSessao = vs.carregar();

                    // The offline limit comes from the server per user and replaces the default of
                    // 24 hours used by the icon rules.
                    mDeviceOfflineHours = mWebServiceVelotrack.getParameterDeviceOffline(usuarioSessao.getDescUidRetorno(), usuarioSessao.getId());
                    mPointsOfInterest = mWebServiceVelotrack.getPointsOfInterest(usuarioSessao.getCustomerId(), usuarioSessao.getDescUidRetorno());
                    mVeiculos = mWebServiceVelotrack.positions(usuarioSessao.getDescUidRetorno(), usuarioSessao.getCustomerId());
                    mFences = mWebServiceVelotrack.fences(usuarioSessao.getDescUidRetorno(), usuarioSessao.getCustomerId());
                    permite_panico = mWebServiceVelotrack.verificaPanico(usuarioSessao.getDescUidRetorno(), usuarioSessao.getCustomerId());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();
                            drawAll(centerMap);
                        }
                    });

                } catch (UnknownHostException uhe) {

                    // Only UnknownHostException is handled here: the dialog closes and a
                    // connectivity toast is shown.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            stopLoading();
                            Toast.makeText(PrincipalActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Refetches only the points of interest and redraws their circles. The other map objects stay
     * as they are.
     */
    public void getPointsOfInterest() {
        startLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    VelotrackSession vs = VelotrackSession.getInstance(getApplicationContext());
                    final Usuario usuarioSessao = vs.carregar();

                    mPointsOfInterest = mWebServiceVelotrack.getPointsOfInterest(usuarioSessao.getCustomerId(), usuarioSessao.getDescUidRetorno());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();

                            drawPointOfInterests();
                        }
                    });

                } catch (UnknownHostException uhe) {

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            stopLoading();
                            Toast.makeText(PrincipalActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Fetches the offline limit and vehicle positions. It blocks access when the list is null or
     * empty, and otherwise unblocks and redraws the vehicle markers. The map callback calls it on
     * a fresh start.
     */
    public void getVehicles() {
        startLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    VelotrackSession vs = VelotrackSession.getInstance(getApplicationContext());
                    final Usuario usuarioSessao = vs.carregar();

                    // Clears the shared SessionCache before loading new positions.
                    SessionCache.getInstance().clear();

                    mDeviceOfflineHours = mWebServiceVelotrack.getParameterDeviceOffline(usuarioSessao.getDescUidRetorno(), usuarioSessao.getId());
                    mVeiculos = mWebServiceVelotrack.positions(usuarioSessao.getDescUidRetorno(), usuarioSessao.getCustomerId());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null list becomes an empty one, so later loops over mVeiculos do
                            // not fail.
                            stopLoading();

                            // Adiciona os veiculos no mapa
                            if (mVeiculos == null) {
                                mVeiculos = new ArrayList<>();
                                blockAccess();
                            } else if (mVeiculos.isEmpty()) {
                                blockAccess();
                            } else {
                                unblockAccess();

                                drawVehicles();
                            }
                        }
                    });

                } catch (UnknownHostException uhe) {
                    stopLoading();

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(PrincipalActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Refetches the fences and redraws their polygons on the UI thread.
     */
    public void getFences() {
        startLoading();

        new Thread(() -> {
            try {
                VelotrackSession vs = VelotrackSession.getInstance(getApplicationContext());
                final Usuario usuarioSessao = vs.carregar();

                mFences = mWebServiceVelotrack.fences(usuarioSessao.getDescUidRetorno(), usuarioSessao.getCustomerId());

                runOnUiThread(() -> {
                    stopLoading();

                    drawFences();
                });

            } catch (UnknownHostException uhe) {
                mHandler.post(() -> {
                    stopLoading();
                    Toast.makeText(PrincipalActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
                });
            }

        }).start();
    }

    /**
     * Loads the coordinates of one device for a date-time range and draws them as a route on the
     * UI thread. isRouteShown is set before drawing, so the top button then works as "leave
     * route".
     */
    private void getVehicleRoutes(final Long idDevice, final String startDate, final String endDate) {
        startLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An idDevice of 0 is what the callers receive when the "iddevice" extra is
                    // missing. The loading dialog opened above is dismissed before returning.
                    if (idDevice == 0) {
                        stopLoading();
                        return;
                    }

                    VelotrackSession vs = VelotrackSession.getInstance(getApplicationContext());
                    final Usuario usuarioSessao = vs.carregar();
                    // The dates must hold the date in characters 0–9 and hours:minutes in
                    // characters 11–15. Shorter strings throw StringIndexOutOfBoundsException. The
                    // start time gets ":00" and the end ":59", so "08:30" as end includes the
                    // whole 08:30 minute.
                    final String start_date = startDate.substring(0,10);
                    final String start_time = startDate.substring(11,16)+":00";
                    final String end_date = endDate.substring(0,10);
                    final String end_time = endDate.substring(11,16) + ":59";

                    mCoordinates = mWebServiceVelotrack.coordinates(usuarioSessao.getDescUidRetorno(), usuarioSessao.getCustomerId(), idDevice, start_date, start_time, end_date, end_time);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLoading();

                            isRouteShown = true;

                            drawVehicleRoutes();
                        }
                    });

                } catch (UnknownHostException uhe) {

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            stopLoading();
                            Toast.makeText(PrincipalActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Requests the map fragment's GoogleMap asynchronously. All map listeners are installed in
     * onMapReady, which also loads vehicles or restores them from saved state, schedules a refresh
     * when tiles load and registers the push token. The name keeps its spelling.
     */
    private void ConfigueMap(final Bundle savedInstanceState) throws Exception {
        // mMap is null until onMapReady, so calls made before the callback arrives find no map.
        mMap = null;

        mMapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                mMap = googleMap;

                // A fresh start fetches vehicles. A recreation restores the vehicles and location
                // from the bundle instead, and drawing waits for the refresh in onMapLoaded.
                if (savedInstanceState == null) {
                    // Carrega os veículos
                    getVehicles();
                } else {
                    // Recuperando os dados do onSaveInstanceState
                    Serializador<Veiculo> sv = new Serializador<Veiculo>();
                    mVeiculos = sv.deserializarLista(savedInstanceState.getByteArray("veiculos"));

                    if (savedInstanceState.containsKey("latitude") &&
                            savedInstanceState.containsKey("longitude")) {
                        double latitude = savedInstanceState.getDouble("latitude");
                        double longitude = savedInstanceState.getDouble("longitude");

                        mCurrentLocation = new Location(LocationManager.GPS_PROVIDER);
                        mCurrentLocation.setLatitude(latitude);
                        mCurrentLocation.setLongitude(longitude);

                    }
                }

                // Same lookup as the listener in drawAll. It is installed here so vehicle taps
                // work before the first drawAll.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        final String vehicleMarkerCode = marker.getTitle().trim().toLowerCase();

                        Veiculo vehicleOnList = null;

                        for(Veiculo v: mVeiculos) {
                            if (vehicleMarkerCode.equals(v.getVehicleCode().trim().toLowerCase())) {
                                vehicleOnList = v;
                            }
                        }

                        if (vehicleOnList != null) {
                            if (!vehicleFragmentIsShown && !poiFragmentIsShown) {
                                openVehicleFragment(vehicleOnList);
                            } else {
                                alternateVehicleFragmentToAnotherVehicle(vehicleOnList);
                            }
                        }

                        return true;
                    }
                });

                // Finds the point of interest whose coordinates equal the circle center exactly.
                // With a panel already open, the first match replaces it and the loop stops. With
                // none open, openPointOfInterestFragment is called for each match, and it toggles
                // its flag on each call.
                mMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
                    @Override
                    public void onCircleClick(Circle circle) {
                        for (PointInterest point : mPointsOfInterest) {
                            LatLng pointCoordinates = new LatLng(point.latitude, point.longitude);
                            if (poiFragmentIsShown || vehicleFragmentIsShown) {
                                if (pointCoordinates.equals(circle.getCenter())) {
                                    alternatePoiFragmentToAnotherPoi(point);
                                    break;
                                }
                            } else if (pointCoordinates.equals(circle.getCenter())) {
                                openPointOfInterestFragment(point);
                            }
                        }
                    }
                });

                // The fence is found by polygon identity, which drawFences set up. A fence whose
                // polygon came from an earlier drawing no longer matches.
                mMap.setOnPolygonClickListener(polygon -> {
                    for (Fence fence : mFences) {
                        if (fence.getPolygon() == polygon) {
                            editFence(fence);
                        }
                    }
                });

                // A long press offers map apps for that spot, with an empty comeFrom, unlike the
                // "navigateTo" used by the navigate button. It is ignored during position
                // selection so it does not interfere with placing the pin.
                mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        if (isCenterPinShown) return;
                        //Bundle dos dados do destino
                        ChooseMapDialogFragment chooseMapDialogFragment = new ChooseMapDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("lat", latLng.latitude);
                        bundle.putSerializable("lng", latLng.longitude);
                        bundle.putSerializable("comeFrom", "");
                        chooseMapDialogFragment.setArguments(bundle);
                        chooseMapDialogFragment.show(getSupportFragmentManager(), "Show options of map");
                    }
                });

                // refreshMap runs once the map tiles are loaded. It fetches everything and centers
                // the camera.
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        refreshMap();
                    }
                });


                try {
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    // Registers the push token on a background task. The catch also covers a
                    // failure to start it.
                    new TaskRegisterToken().execute();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                }

            }
        });
    }

    /**
     * Builds the shared loading dialog. It cannot be cancelled, so only stopLoading can close it.
     */
    private void startDialogElements() {
        mDialogCarregando = new ProgressDialog(this);
        mDialogCarregando.setMessage(getString(R.string.obtendo_informacoes_aguarde));
        mDialogCarregando.setCancelable(false);
    }

    /**
     * Passes the position as a "pos,lat,lng" string in the coordenadas extra.
     */
    public void openStreetView(LatLng position) {
        Intent i = new Intent(getApplicationContext(), StreetViewActivity.class);
        i.putExtra("coordenadas", "pos," + position.latitude+","+ position.longitude);
        startActivity(i);
    }

    /**
     * Returns a compass bearing in degrees, clockwise from north, using one of four quadrant
     * formulas on the absolute differences. For example, from (0,0) to (1,1) gives atan(1/1) = 45,
     * and from (1,0) to (0,1) gives 90 − 45 + 90 = 135. Equal points make 0/0 and give NaN.
     */
    private float getBearing(LatLng startPosition, LatLng endPosition) { //Obtém o ângulo (bearing) entre o ponto inicial e final em graus

        double latdiff = Math.abs(startPosition.latitude - endPosition.latitude);
        double lngdiff = Math.abs(startPosition.longitude - endPosition.longitude);

        // The four branches cover every combination of the two comparisons.
        if(startPosition.latitude < endPosition.latitude && startPosition.longitude < endPosition.longitude){
            return (float) (Math.toDegrees(Math.atan(lngdiff / latdiff)));

        }else if(startPosition.latitude >= endPosition.latitude && startPosition.longitude < endPosition.longitude){
            return (float) ((90-Math.toDegrees(Math.atan(lngdiff / latdiff))+90));

        }else if(startPosition.latitude >= endPosition.latitude && startPosition.longitude >= endPosition.longitude){
            return (float) (180+Math.toDegrees(Math.atan(lngdiff / latdiff)));

        }else if(startPosition.latitude < endPosition.latitude && startPosition.longitude >= endPosition.longitude){
            return (float) (270+(90-Math.toDegrees(Math.atan(lngdiff / latdiff))));

        }

        return -1;
    }

    /**
     * Replaces whatever panel is shown with a new VehicleFragment for this vehicle and moves it
     * into view. The flags only flip when the old panel was a point of interest, and vehicle to
     * vehicle keeps them unchanged. There is no slide animation, unlike opening.
     */
    public void alternateVehicleFragmentToAnotherVehicle(Veiculo vehicle) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        moveObjectTappedToCenterTop(vehicle.getLatitude(), vehicle.getLongitude());

        VehicleFragment vehicleFragment = new VehicleFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("veiculo", vehicle);
        bundle.putBoolean("permite_panico", permite_panico);
        vehicleFragment.setArguments(bundle);

        if (f instanceof PointOfInterestDetailFragment) {
            poiFragmentIsShown = false;
            vehicleFragmentIsShown = true;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, vehicleFragment)
                .commit();
    }

    /**
     * Mirror of the vehicle swap: it shows a point-of-interest detail panel and flips the flags
     * only when the old panel was a vehicle.
     */
    public void alternatePoiFragmentToAnotherPoi(PointInterest pointInterest) {
        moveObjectTappedToCenterTop(pointInterest.latitude, pointInterest.longitude);
        PointOfInterestDetailFragment poiDetailFragmentInstance = new PointOfInterestDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("poi", pointInterest);
        poiDetailFragmentInstance.setArguments(bundle);

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof VehicleFragment) {
            vehicleFragmentIsShown = false;
            poiFragmentIsShown = true;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, poiDetailFragmentInstance)
                .commit();
    }

    /**
     * Moves the camera so the point appears above the center, clear of the bottom panel. With a
     * height of 1800 px, contentFrame is 600 and offset is 900 − 300 = 600. The camera targets the
     * spot 600 px below the point, so the point lands 300 px from the top.
     */
    public void moveObjectTappedToCenterTop(Double lat, Double lgn) {
        //Altera posicionamento do ponto para o centro superior da tela
        final DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int height = dm.heightPixels;
        int contentFrame = height / 3;
        int statusBarHeight = 0;
        int offset = (height / 2) - (contentFrame / 2) - statusBarHeight;

        Projection projection = mMap.getProjection();
        LatLng markerLatLng = new LatLng(lat, lgn);
        Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
        // Adding the offset to y means a spot lower on screen. Centering the camera there pushes
        // the point upward.
        Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y + offset);

        LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);
        CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);

        mMap.animateCamera(center);
    }

    /**
     * Animates the camera to the point. The screen round trip through the projection returns the
     * same position.
     */
    public void moveObjectTappedToCenter(Double lat, Double lgn) {
        //Altera posicionamento do ponto para o centro da tela
        Projection projection = mMap.getProjection();
        LatLng markerLatLng = new LatLng(lat, lgn);
        Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
        Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y);


        LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);
        CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);

        mMap.animateCamera(center);
    }

    /**
     * Works as a toggle on vehicleFragmentIsShown. When closed, it opens a VehicleFragment with
     * the vehicle and panic flag, sliding up and moving the vehicle above center. When open, it
     * only clears the flag and recenters. Removing the panel is left to the caller, as
     * onBackPressed does.
     */
    public void openVehicleFragment(Veiculo v) {
        if(!vehicleFragmentIsShown){
            vehicleFragmentIsShown = true;
            moveObjectTappedToCenterTop(v.getLatitude(), v.getLongitude());
            //Seta o Fragment do Veiculo
            VehicleFragment vehicleFragmentInstance = new VehicleFragment();
            //Bundle
            Bundle bundle = new Bundle();
            bundle.putSerializable("veiculo", v);
            bundle.putBoolean("permite_panico", permite_panico);
            vehicleFragmentInstance.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
            //Cria e executa a transação par abrir o Fragmento
            ft.replace(R.id.fragment_container, vehicleFragmentInstance)
                    .commit();
        } else {
            vehicleFragmentIsShown = false;
            //Altera posicionamento do ponto para o centro da tela
            moveObjectTappedToCenter(v.getLatitude(), v.getLongitude());
        }
    }

    /**
     * Same toggle as openVehicleFragment, for the point-of-interest detail panel and
     * poiFragmentIsShown.
     */
    public void openPointOfInterestFragment(PointInterest poi) {
        if (!poiFragmentIsShown) {
            poiFragmentIsShown = true;
            moveObjectTappedToCenterTop(poi.latitude, poi.longitude);
            //Seta o Fragment do ponto de interesse
            PointOfInterestDetailFragment poiDetailFragmentInstance = new PointOfInterestDetailFragment();
            //Bundle
            Bundle bundle = new Bundle();
            bundle.putSerializable("poi", poi);
            poiDetailFragmentInstance.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
            //Cria e executa a transação par abrir o Fragmento
            ft.replace(R.id.fragment_container, poiDetailFragmentInstance)
                    .commit();
        } else {
            poiFragmentIsShown = false;
            //Altera posicionamento do ponto para o centro da tela
            moveObjectTappedToCenter(poi.latitude, poi.longitude);
        }
    }

    /**
     * Toggles the add form for a new point at the chosen spot. Opening draws a 100 m preview
     * circle and passes the coordinates under "lat" and "lgn". Closing removes the preview and
     * clears the flag, but only when a preview exists.
     */
    public void openPointOfInterestAddFragment(LatLng point) {
        if (!poiFragmentIsShown) {
            poiFragmentIsShown = true;

            // The preview is separate from circles, so drawPointOfInterests does not remove it.
            newCircle = mMap.addCircle(new CircleOptions()
                    .center(point)
                    .radius(100)
                    .strokeWidth(5)
                    .clickable(true)
                    .strokeColor(Color.parseColor("#FF0000"))
                    .fillColor(0x55FFCCCC)
            );

            PointOfInterestAddFragment poiAddFragmentInstance = new PointOfInterestAddFragment();

            Bundle bundle = new Bundle();
            bundle.putSerializable("lat", point.latitude);
            bundle.putSerializable("lgn", point.longitude);
            poiAddFragmentInstance.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);

            ft.replace(R.id.fragment_container, poiAddFragmentInstance)
                    .commit();
        } else {
            if (newCircle != null) {
                newCircle.remove();
                newCircle = null;
                poiFragmentIsShown = false;
            }
        }
    }

    /**
     * Timer task of follow mode. Each tick starts a TaskCarregarDados for mVeiculoExibir.
     */
    private class TimerRealTime extends TimerTask { //REQUISICOES EM TEMPO REAL DO VEICULO
        @Override
        public void run() {
            Log.i("TIMER", "EXECUTANDO TIMER");
            new TaskCarregarDados().execute();
        }
    }

    /**
     * Polls the server for the followed vehicle, passing mVeiculoExibir so deviceInfo can use it.
     * When deviceInfo reports movement, it broadcasts the vehicle code for DeviceInfoReceiver and
     * records the new position. mVeiculoExibir must be set, as focarVeiculo's callers do.
     */
    private class TaskCarregarDados extends AsyncTask<Void, Void, Veiculo> { //REQUISICOES EM TEMPO REAL DO VEICULO
        @Override
        protected Veiculo doInBackground(Void... voids) {

            VelotrackSession vs = VelotrackSession.getInstance(PrincipalActivity.this);
            final Usuario usuarioSessao = vs.carregar();

            // Uses the session user's ids and the followed vehicle's device id. Without movement,
            // no broadcast is sent, so the marker stays put.
            final boolean move = WebServiceVelotrack.getInstance(PrincipalActivity.this).deviceInfo(usuarioSessao.getDescUidRetorno(), usuarioSessao.getId(), usuarioSessao.getCustomerId(), mVeiculoExibir.getIdDevice(), mVeiculoExibir);
                if (move) {
                    final Intent i = new Intent("device_info");
                    i.setPackage(getPackageName());
                    i.putExtra("vehicleCode", mVeiculoExibir.getVehicleCode());
                    sendBroadcast(i);
                    // The first moving update starts the history, and later ones append.
                    // previousLocation being non-null is what lets drawPolylineOnFollowVehicle
                    // draw.
                    if (previousLocation == null) {
                        previousLocation = new LatLng(mVeiculoExibir.getLatitude(), mVeiculoExibir.getLongitude());
                        vehicleLocationsOnFollow.add(previousLocation);
                    } else {
                        Double latitude = mVeiculoExibir.getLatitude();
                        Double longitude = mVeiculoExibir.getLongitude();
                        LatLng newLocation = new LatLng(latitude, longitude);
                        vehicleLocationsOnFollow.add(newLocation);
                        previousLocation = newLocation;
                    }
                }
            return mVeiculoExibir;
        }

    }

    /**
     * Redraws the followed vehicle when a device_info broadcast arrives. It reads the vehicle from
     * SessionCache by code, picks its icon with the same rules as drawVehicles, then either
     * animates a new marker along the vehicle's route segments or places it at its position.
     * Nothing changes unless the cached vehicle's move flag is set.
     */
    public class DeviceInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("device_info")) {
                final String vehicleCode = intent.getStringExtra("vehicleCode");

                Marker markerDelete = null;
                // The last marker titled with this code is the one removed below. Its title is
                // read without a null check.
                for (Marker m : mMarkers) {
                    if (m.getTitle().equals(vehicleCode))  {
                        markerDelete = m;
                    }
                }

                // The vehicle comes from SessionCache, not from mVeiculos, and the code below
                // dereferences it directly.
                Veiculo veiculo = SessionCache.getInstance().getVeiculo(vehicleCode);

                final LatLngBounds.Builder b = new LatLngBounds.Builder();
                int iconResource = R.drawable.new_device_on;
                int colorResource = R.color.green;

                // Same icon and color rules as drawVehicles, including the fallback for an unknown
                // drawable name.
                if (veiculo.getDriveIcon() == null || "null".equals(veiculo.getDriveIcon())) {
                    // dispositivo desconectado
                    if (veiculo.getConnected().equals("false") || veiculo.getConnected().equals("NAO")) {
                        iconResource = R.drawable.new_device_off;
                        colorResource = R.color.red;
                    }

                    // dispositivo offline ha mais tempo que o limite definido
                    if (veiculo.getOfflineHours() >= mDeviceOfflineHours) {
                        iconResource = R.drawable.new_device_out;
                        colorResource = R.color.vehicle_black;
                    }
                } else {
                    String iconString = veiculo.getDriveIcon().replace("-", "_");
                    String resource = iconString.replace(".png", "");

                    iconResource = getResources().getIdentifier(resource, "drawable", getPackageName());
                    if (iconResource == 0) iconResource = R.drawable.new_device_on;

                    if (veiculo.getConnected().equals("false") || veiculo.getConnected().equals("NAO")) {
                        colorResource = R.color.red;
                    }

                    if (veiculo.getOfflineHours() >= mDeviceOfflineHours) {
                        colorResource = R.color.vehicle_black;
                    }
                }

                // The cached move flag gates everything below, so a broadcast for an unmoved
                // vehicle leaves the map as it is.
                final boolean move = veiculo.move;
                final Drawable vehicleImage = PrincipalActivity.this.getDrawable(iconResource);
                final MarkerOptions markerOptions = new MarkerOptions()
                        .title(vehicleCode)
                        .position(new LatLng(veiculo.getLatitude(), veiculo.getLongitude()))
                        .rotation(veiculo.getAngle().intValue())
                        .icon(customVehicleMarker(veiculo.getVehicleCode(), vehicleImage, colorResource));

                if (move) {
                    if (mTemporaryMarker != null) {
                        mTemporaryMarker.remove();
                        Log.i("tracking", "removeu veiculo");
                    }
                    if(markerDelete != null) {
                        markerDelete.remove();
                        Log.i("tracking", "removeu veiculo2");
                    }
                    // criaRotas fills the vehicle's mPolylineList, which becomes polylineList. It
                    // is drawn as a line and then walked by the animation.
                    veiculo.criaRotas();
                    polylineList = veiculo.mPolylineList;
                    drawPolylineOnFollowVehicle(polylineList);
                    // With segment points, the marker starts at the first point and is animated.
                    // With none, the marker goes straight to the vehicle position.
                    if (polylineList.size() > 0) {
                        markerOptions.position(new LatLng(polylineList.get(0).latitude, polylineList.get(0).longitude));
                        Log.i("CAMUPDATE", "Vai movimentar o veiculo");
                        for (LatLng latLng : polylineList) {
                            b.include(latLng);
                        }
                        marker = mMap.addMarker(new MarkerOptions().position(new LatLng(polylineList.get(0).latitude, polylineList.get(0).longitude))
                                .icon(customVehicleMarker(veiculo.getVehicleCode(), vehicleImage, colorResource))
                                .title(vehicleCode));

                       // The new marker starts at last_rotation, so the heading carries over from
                       // the previous update.
                       marker.setRotation(last_rotation);
                       Log.i("tracking", "adicionou1");

                        handler = new Handler();
                        // index starts at -1 so the first run moves it to 0, animating from point
                        // 0 to point 1.
                        index = -1;
                        next = 1;

                        // Anima o marcador ao longo da rota, um trecho por segundo
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each run advances one point and animates one segment over a
                                // second. With 3 points, runs 1 and 2 animate 0→1 and 1→2. Run 3
                                // moves index to 2, which is not below size − 1, so it stops
                                // without posting again. N points give N − 1 segments.
                                if (index < polylineList.size() - 1) {
                                    index++;
                                    next = index + 1;
                                }
                                if (index < polylineList.size() - 1) {
                                    startPosition = polylineList.get(index);
                                    endPosition = polylineList.get(next);
                                    final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                                    valueAnimator.setDuration(1000);
                                    valueAnimator.setInterpolator(new LinearInterpolator());
                                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            v = valueAnimator.getAnimatedFraction();
                                            // Linear interpolation in degrees. At v = 0.25 the
                                            // marker sits a quarter of the way from startPosition
                                            // to endPosition, and the camera follows at the
                                            // current zoom.
                                            lng = v * endPosition.longitude + (1 - v) * startPosition.longitude;
                                            lat = v * endPosition.latitude + (1 - v) * startPosition.latitude;
                                            LatLng newPos = new LatLng(lat, lng);
                                            marker.setPosition(newPos);
                                            marker.setAnchor(0.5f, 0.5f);
                                            // The bearing is measured from the segment start to
                                            // the current position, so the marker turns to face
                                            // the direction of travel.
                                            last_rotation = getBearing(startPosition, newPos);
                                            marker.setRotation(last_rotation);
                                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition
                                                    (new CameraPosition.Builder().target(newPos)
                                                            .zoom(mMap.getCameraPosition().zoom).build()));
                                        }
                                    });
                                    valueAnimator.start();
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        // Bounds of a single point, with 10 px padding, move the camera onto the
                        // vehicle.
                        b.include(new LatLng(veiculo.getLatitude(), veiculo.getLongitude()));
                        final LatLngBounds bounds = b.build();
                        markerOptions.position(new LatLng(veiculo.getLatitude(), veiculo.getLongitude()));

                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                        mMap.moveCamera(cu);

                        marker = mMap.addMarker(markerOptions);
                        Log.i("tracking", "adicionou2");
                    }

                    // The new marker is kept so the next update can remove it. In the animated
                    // branch it is the marker being moved.
                    mTemporaryMarker = marker;
                }
            }
        }
    }

    /**
     * Adds one red line through the given points on the UI thread, at z-index 500 so it stays
     * above other shapes, and keeps it for removePolylines. Nothing is drawn before the map exists
     * or before a first moving position has been recorded.
     */
    private void drawPolylineOnFollowVehicle(final List<LatLng> polyList) {
        if (mMap == null) return;
        if (previousLocation == null) return;

        PrincipalActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PolylineOptions options = new PolylineOptions();

                for (LatLng point : polyList) {
                    options.add(point);
                }

                options.color(Color.parseColor("#d4260f")).width(5);

                Polyline polyline = mMap.addPolyline(options);
                polyline.setZIndex(500);
                allPolylinesOnFollow.add(polyline);
            }
        });
    }

    /**
     * Removes the follow lines and forgets the collected positions. This only happens when at
     * least one line exists, and previousLocation is then reset so the next follow session starts
     * fresh.
     */
    private void removePolylines() {
        if (allPolylinesOnFollow != null && allPolylinesOnFollow.size() > 0) {
            for (Polyline p : allPolylinesOnFollow) {
                p.remove();
            }

            allPolylinesOnFollow.clear();
            vehicleLocationsOnFollow.clear();
            previousLocation = null;
        }
    }

    /**
     * Starts following mVeiculoExibir. It stops any running timers, starts a new position history
     * and polls at once, then every 30 s, and zooms to level 19 on the vehicle's last known
     * position.
     */
    private void focarVeiculo() {
        pararTimer();

        final Veiculo veiculo = mVeiculoExibir;
        vehicleLocationsOnFollow = new ArrayList<>();

        mTimerManager = new Timer();
        mTimerRealTime = new TimerRealTime();
        // An initial delay of 0 makes the first poll run right away. The fixed rate keeps ticks 30
        // 000 ms apart from the schedule, not from each other's end.
        mTimerManager.scheduleAtFixedRate(mTimerRealTime, 0L, 30000); //Puxar informações em tempo real de cada veículo a cada 30 segundos
        Toast.makeText(PrincipalActivity.this, "Rota em tempo real ativada", Toast.LENGTH_LONG).show();

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(veiculo.getLatitude(), veiculo.getLongitude())).zoom(19f).build()));
    }

    /**
     * Show and dismiss act on the one shared dialog. Callers on background threads reach it
     * through runOnUiThread or mHandler, except the catch branch of getVehicles.
     */
    private void startLoading() {
        mDialogCarregando.show();
    }

    private void stopLoading() {
        mDialogCarregando.dismiss();
    }

    /**
     * Cancels every timer that exists. The fields keep their cancelled objects, which cannot be
     * scheduled again, so focarVeiculo builds new ones.
     */
    private void pararTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mTimerAlerts != null) {
            mTimerAlerts.cancel();
        }

        if (mTimerRealTime != null) {
            mTimerRealTime.cancel();
        }

        if (mTimerManager != null) {
            mTimerManager.cancel();
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest value. At density
     * 2.0, 16 dp gives 16 × 2 + 0.5 = 32.5, which truncates to 32.
     */
    private static int convertToPixels(Context context, int nDP)
    {
        return (int) (nDP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Hides the blocked-access message over the map.
     */
    private void unblockAccess() {
        TextView blocked_view = findViewById(R.id.blocked_message);
        blocked_view.setVisibility(View.GONE);
    }

    /**
     * Reloads the user from the session so the message shown is the latest login message.
     */
    private void blockAccess() {
        mUsuario = mVelotrackSession.carregar();
        TextView blocked_view = findViewById(R.id.blocked_message);
        blocked_view.setText(mUsuario.getLoginMessage());
        blocked_view.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the push registration token from a background thread, checking for cancellation before
     * and after its log line. The steps only log, except doInBackground, which does the sending.
     */
    public class TaskRegisterToken extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.i("TaskRegisterToken", "PRE EXECUTE");
            super.onPreExecute();

            if (isCancelled()) {
                return;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }

            Log.i("TaskRegisterToken", "BACK END");

            if (isCancelled()) {
                return null;
            }

            // getClass() here is the task class, so the preferences file is named after
            // TaskRegisterToken, not after the activity.
            final SharedPreferences sharedPreferences = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
            GCMUtil.sendRegistrationToken(PrincipalActivity.this, sharedPreferences);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            if (isCancelled()) {
                return;
            }

            Log.i("TaskRegisterToken", "POST EXECUTE");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.i("TaskRegisterToken", "TASK CANCELLED");
        }
    }
}
