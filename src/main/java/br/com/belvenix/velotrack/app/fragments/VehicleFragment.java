/*
 * Shows one vehicle's details, its remote commands, a route filter, a panic action and a Bluetooth
 * block control as a panel over the map of the hosting PrincipalActivity. Creation starts a 5000
 * ms Timer that runs TaskObterComandos, whose fetched list replaces actions and feeds
 * ActionAdapter; running a confirmed command through TaskExecutarComando restarts that poll.
 * Bluetooth replies arrive in deviceCallback, which moves the shared step field from LOGIN to
 * BLOCK, while a block or unblock tap sets OK_BLOCK. The swipe, slide-down, filter and follow
 * exits each remove the fragment in R.id.fragment_container and cancel the poll, and the picker
 * dialogs find this fragment in that same container.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.DriverModeActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.TripListActivity;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.CommunicationInterface;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;
import br.com.belvenix.velotrack.app.util.OnSwipeTouchListener;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Acts as the listener for both picker dialogs, so onDateSet and onTimeSet receive the user's
 * choices through the DialogFragments below.
 */
public class VehicleFragment extends Fragment implements
		DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {
	private Veiculo vehicle;
	private TextView statusConnection;
	private Button blockOrUnlockButton;
	private Button reconnectButton;
	private BluetoothUtil bluetooth;
	private AppCompatTextView beginDate;
	private AppCompatTextView endDate;
	private AppCompatButton filterRouteButton;
	private ActionAdapter actionAdapter;
	private Handler handler;
	private CommunicationInterface callback;
	/**
	 * Chooses which of beginDate and endDate the picker callbacks write to; onTimeSet resets it to
	 * true after each completed pick.
	 */
	private Boolean isStartDate = true;
	/**
	 * Replaced whole by each poll; the adapter shows it after one leading extra row, and
	 * TaskExecutarComando changes its entries in place.
	 */
	private List<Comando> actions = new ArrayList<>();
	private AppCompatTextView speed;
	/**
	 * The command confirmed in executarComando; TaskExecutarComando reads it in the background and
	 * matches against it afterwards, so a second confirmation replaces it.
	 */
	private Comando action = null;
	private TaskExecutarComando executeActionTask;
	private Usuario user;
	private VelotrackSession velotrackSession;
	private WebServiceVelotrack webService;
	/**
	 * Current stage of the Bluetooth exchange; deviceCallback.onMessage reads each reply according
	 * to it and moves it forward.
	 */
	private BluetoothUtil.Step step;
	private boolean permite_panico = false;

	/**
	 * The command poll; recreated by TaskExecutarComando and cancelled by the exits, by onDestroy
	 * and by a poll that finds nothing loading.
	 */
	private Timer timer;

	private ImageButton vehiclePanicButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the poll below starts, since its first run reads it at once.
		webService = WebServiceVelotrack.getInstance(getActivity());
		if (getArguments() != null) {
			vehicle = (Veiculo) getArguments().getSerializable("veiculo");
			// Swaps the passed vehicle for the SessionCache entry with the same vehicle code, so
			// the rest of the fragment works on that cached object.
			vehicle = SessionCache.getInstance().getVeiculo(vehicle.getVehicleCode());

			permite_panico = getArguments().getBoolean("permite_panico");

			velotrackSession = VelotrackSession.getInstance(getActivity());
			user = velotrackSession.carregar();

			timer = new Timer();
			// Delay 0 runs the first poll at once, then again every 5000 ms until cancelled.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					new TaskObterComandos().execute();
				}
			}, 0, 5000);
		}
	}

	private ImageButton slideDownButton;

	/**
	 * Needs vehicle from onCreate. A Bluetooth MAC equal to the literal text null means no
	 * Bluetooth link: bluetooth stays unset, the label shows it is unavailable and the wheel
	 * button is hidden.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vehicle_detail,
				container, false);

		statusConnection = view.findViewById(R.id.textview_statusbluetooth);
		blockOrUnlockButton = view.findViewById(R.id.button_blockbluetooth);
		reconnectButton = view.findViewById(R.id.button_reconnectbluetooth);
		beginDate = view.findViewById(R.id.begin_date_routefilter);
		endDate = view.findViewById(R.id.end_date_routefilter);
		filterRouteButton = view.findViewById(R.id.button_filterroute);

		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
				RecyclerView.HORIZONTAL, false);
		actionAdapter = new ActionAdapter();
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(actionAdapter);
		setFilterRouterListeners();

		reconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// bluetooth is null when the MAC is the text null; connectDevice returns early in
				// that case as well.
				if (bluetooth != null) {
					connectDevice();
				}
			}
		});

		blockOrUnlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before sending so the device's OK reply is read as an acknowledgement, which
				// then triggers a fresh status request.
				step = BluetoothUtil.Step.OK_BLOCK;
				if (vehicle.isBlocked) {
					bluetooth.unblock();
				} else {
					bluetooth.block();
				}
			}
		});

		Button wheelControlButton = view.findViewById(R.id.button_wheel);
		wheelControlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent i = new Intent(getActivity(), DriverModeActivity.class);
				i.putExtra("veiculo", vehicle);
				getActivity().startActivity(i);
			}
		});


		Button tripsButton = view.findViewById(R.id.btn_trips);
		tripsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent i = new Intent(getContext(), TripListActivity.class);
				i.putExtra("veiculo", vehicle);
				startActivity(i);
			}
		});


		handler = new Handler();
		// Each new view restarts the exchange at LOGIN, so the first reply after connecting is
		// handled as the login step.
		step = BluetoothUtil.Step.LOGIN;
		if (!vehicle.getBluetoothMac().equals("null")) {
			bluetooth = BluetoothUtil.getInstance();
			bluetooth.setEndereco(vehicle.getBluetoothMac().toUpperCase());
			bluetooth.setSenha(vehicle.getBluetoothPassword());
			bluetooth.setDeviceCallback(deviceCallback);
		} else {
			statusConnection.setText("Indisponível");
			statusConnection.setTextColor(0xffdd2c00);
		}
		if (vehicle.getBluetoothMac().equals("null")) {
			wheelControlButton.setVisibility(View.GONE);
		} else {
			wheelControlButton.setVisibility(View.VISIBLE);
		}
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fetches vehicle data in the background and fills the activity's info views when the call
		// succeeds.
		getInfo();

		// A downward swipe closes the panel, asks the activity to open the vehicle panel again for
		// the same vehicle, then stops this fragment's poll.
		getView().setOnTouchListener(new OnSwipeTouchListener(getContext()) {

			@Override
			public void onSwipeBottom() {
				super.onSwipeBottom();
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_down,
								R.anim.slide_out_down)
						.remove(getFragmentManager().findFragmentById(R.id.fragment_container))
						.commit();
				((PrincipalActivity) getActivity())
						.openVehicleFragment(vehicle);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
			}

		});

		PrincipalActivity activity = (PrincipalActivity) getActivity();
		slideDownButton = view.findViewById(R.id.button_slidedown);

		slideDownButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The screen point taken from the vehicle's position is converted straight back
				// unchanged, so the camera is animated to centre on the vehicle before the panel
				// is removed.
				Point point = activity.mMap
						.getProjection().toScreenLocation(
								new LatLng(vehicle.getLatitude(),
										vehicle.getLongitude()));
				point.set(point.x, point.y);

				activity.mMap.animateCamera(CameraUpdateFactory
						.newLatLng(activity.mMap
								.getProjection().fromScreenLocation(point)));
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_down,
								R.anim.slide_out_down)
						.remove(getFragmentManager().findFragmentById(R.id.fragment_container))
						.commit();
				activity.vehicleFragmentIsShown = false;
				// Returning true consumes the touch event.
				return true;
			}
		});

		vehiclePanicButton = view.findViewById(R.id.vehicle_panic_button);
		vehiclePanicButton.setOnClickListener(view1 -> {
			new TaskAtivarPanico().execute();
		});

		// The panic button is hidden here when the arguments do not allow panic.
		if(!permite_panico){
			vehiclePanicButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the screen reconnects, or only refreshes the
		// label when already connected.
		connectDevice();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bluetooth != null) {
			bluetooth.desconectaBluetooth();
		}
		// Ends the poll timer's thread together with the Bluetooth link.
		timer.cancel();
		timer.purge();
		timer = null;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement CommunicationInterface; the route filter and the follow
		// item report to it.
		callback = (CommunicationInterface) getActivity();
	}

	/**
	 * Callbacks from BluetoothUtil; the label and button changes inside them are posted to the
	 * main looper.
	 */
	private DeviceCallback deviceCallback = new DeviceCallback() {

		@Override
		public void onResponse(BluetoothResponse bluetoothResponse) {
		}

		@Override
		public void onMessage(String message) {
			Log.d("BLUETOOTH", "onMessage");
			Log.d("BLUETOOTH", message);
			reconnectButton.setVisibility(View.GONE);
			switch (step) {
				case LOGIN:
					// The first reply in LOGIN goes to loginDevice; the label then shows connected
					// and, 100 ms later, the step moves to BLOCK and the status is requested.
					bluetooth.loginDevice(message);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							statusConnection.setText("Conectado");
							statusConnection.setTextColor(0xff4CAF50);
						}
					});
					final Timer loginTimer = new Timer();
					loginTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							step = BluetoothUtil.Step.BLOCK;
							bluetooth.askBlockStatus();
							// A one-shot timer: its thread ends here.
							loginTimer.cancel();
						}
					}, 100);
					break;
				case BLOCK:
					// Replies without OK are ignored. For a reply such as OK1 the last character
					// is 1, so the button switches to its unblock form; only a final 0 shows the
					// vehicle as unlocked.
					if (!message.contains("OK")) {
						break;
					}
					if (message.substring(message.length() - 1).equals("0")) {
						new Handler(Looper.getMainLooper()).post(() -> setStatusBluetoothUnlocked());
					} else {
						new Handler(Looper.getMainLooper()).post(() -> setStatusBluetoothBlocked());
					}
					break;
				case OK_BLOCK:
					// An acknowledged block or unblock leads straight to a status request, whose
					// reply then lands in the BLOCK case.
					if (!message.contains("OK")) {
						break;
					}
					step = BluetoothUtil.Step.BLOCK;
					bluetooth.askBlockStatus();
					break;
			}
		}

		@Override
		public void onDeviceDisconnected(final BluetoothDevice bluetoothDevice, String message) {
			Log.d("BLUETOOTH", "onDeviceDisconnected");
			// Hides the block button and offers reconnect until onDeviceConnected shows it again.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					statusConnection.setText("Sem conexão");
					statusConnection.setTextColor(0xffdd2c00);
					reconnectButton.setVisibility(View.VISIBLE);
					blockOrUnlockButton.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
			Log.d("BLUETOOTH", "onDeviceConnected");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					reconnectButton.setVisibility(View.GONE);
					blockOrUnlockButton.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onConnectError(BluetoothDevice bluetoothDevice, String message) {
			Log.d("BLUETOOTH", "onConnectError");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					statusConnection.setText("Falha na conexão");
					statusConnection.setTextColor(0xffdd2c00);
					reconnectButton.setVisibility(View.VISIBLE);
					blockOrUnlockButton.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onError(int errorCode) {
			Log.d("BLUETOOTH", "onError");
			// Unlike the other failure callbacks, this one leaves the label colour as it was.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					statusConnection.setText("Sem conexão");
					reconnectButton.setVisibility(View.VISIBLE);
					blockOrUnlockButton.setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * Registers deviceCallback again before anything else, then either connects, refreshes the
	 * label for an existing link, or asks the user to turn Bluetooth on and shows reconnect.
	 */
	private void connectDevice() {
		if (vehicle.getBluetoothMac().equals("null")) {
			return;
		}
		bluetooth.setDeviceCallback(deviceCallback);
		if (bluetooth.isTurnedOn()) {
			// Connects only when the device is not already connected. When connected, only the
			// label is refreshed.
			if (bluetooth.getState() != BluetoothUtil.STATE_CONNECTED) {
				reconnectButton.setVisibility(View.GONE);
				statusConnection.setText("Conectando");
				statusConnection.setTextColor(0xffffeb3b);
				bluetooth.connect();
			} else if (bluetooth.getState() == BluetoothUtil.STATE_CONNECTED) {
				statusConnection.setText("Conectado");
				statusConnection.setTextColor(0xff4CAF50);
			}
		} else {
			statusConnection.setText("Ligue o bluetooth e tente novamente");
			blockOrUnlockButton.setVisibility(View.GONE);
			reconnectButton.setVisibility(View.VISIBLE);
			statusConnection.setTextColor(0xffdd2c00);
		}
	}

	/**
	 * Looks each view up through the activity, not this fragment's view, and writes a field only
	 * when the vehicle value is non-null. Battery readings get a V suffix; a connected value of
	 * SIM colours the plate green and any other value red.
	 */
	private void setInfoVehicle(Veiculo vehicle) {
		Activity activity = getActivity();
		TextView plate = activity.findViewById(R.id.infocar_plate);
		TextView driverName = activity.findViewById(R.id.infocar_driver_name);
		TextView model = activity.findViewById(R.id.infocar_model);
		TextView veiculo_battery = activity.findViewById(R.id.infocar_battery);
		TextView device_battery = activity.findViewById(R.id.device_battery);
		TextView hourMeter = activity.findViewById(R.id.infocar_hourmeter);
		TextView odometer = activity.findViewById(R.id.infocar_odometer);
		TextView address = activity.findViewById(R.id.infocar_address);
		TextView date = activity.findViewById(R.id.date_and_time_vehicle);
		speed = activity.findViewById(R.id.speed);

		if (vehicle.getVehicleCode() != null && plate != null)
			plate.setText(vehicle.getVehicleCode());

		if (vehicle.getDriver() != null) {
			driverName.setText(vehicle.getDriver());
		}
		if (vehicle.getConnected() != null) {
			if (vehicle.getConnected().equals("SIM")) {
				plate.setTextColor(Color.parseColor("#55a649"));
			} else {
				plate.setTextColor(Color.RED);
			}
		}
		if (vehicle.getDescription() != null) {
			model.setText(vehicle.getDescription());
		}
		if (vehicle.getVehicleBattery() != null) {
			veiculo_battery
					.setText(vehicle.getVehicleBattery() + "V");
		}
		if (vehicle.getDeviceBattery() != null) {
			device_battery.setText(vehicle.getDeviceBattery() + "V");
		}
		if (vehicle.getOfflineHours() != null) {
			hourMeter.setText(String.valueOf(vehicle.getOfflineHours()));
		}
		if (vehicle.getCommandDate() != null) {
			date.setText(vehicle.getCommandDate());
		}
		if (vehicle.getOdometer() != null)
			odometer.setText(vehicle.getOdometer());
		if (vehicle.getAddress() != null)
			address.setText(vehicle.getAddress());
		if (vehicle.getSpeed() != null) {
			speed.setText(vehicle.getSpeed());
		}
	}

	private void setFilterRouterListeners() {
		beginDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isStartDate = true;
				showDatePicker();
			}
		});
		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isStartDate = false;
				showDatePicker();
			}
		});
		filterRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A complete value is 16 characters: two-digit day and month and a four-digit year
				// with two slashes make 10, then a space and HH:mm add 6. A date picked without a
				// time has only 10 and is rejected.
				if (beginDate.getText().length() != 16) {
					Toast.makeText(getActivity(),
							"É necessário selecionar a data e hora inicial.",
							Toast.LENGTH_LONG).show();
					return;
				}
				if (endDate.getText().length() != 16) {
					Toast.makeText(getActivity(),
							"É necessário selecionar a data e hora final.",
							Toast.LENGTH_LONG).show();
					return;
				}
				// These extras reach the host through callback.onSuccess, after the panel is
				// removed, the poll stopped and the map centred on the vehicle.
				Intent intent = new Intent();
				intent.putExtra("iddevice", vehicle.getIdDevice());
				intent.putExtra("startDate", beginDate.getText());
				intent.putExtra("endDate", endDate.getText());

				PrincipalActivity activity = (PrincipalActivity) getActivity();
				getFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_down,
								R.anim.slide_out_down)
						.remove(getFragmentManager()
								.findFragmentById(R.id.fragment_container))
						.commit();
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				Point point = activity.mMap
						.getProjection().toScreenLocation(
								new LatLng(vehicle.getLatitude(),
										vehicle.getLongitude()));
				point.set(point.x, point.y);
				activity.mMap.animateCamera(CameraUpdateFactory
						.newLatLng(activity.mMap
								.getProjection().fromScreenLocation(point)));
				activity.vehicleFragmentIsShown = false;
				callback.onSuccess(intent);
			}
		});
	}

	public Veiculo getVehicle() {
		return this.vehicle;
	}

	private class ActionAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
														  int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new RecyclerView.ViewHolder(inflater.inflate(
					R.layout.vehicle_action_item, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
									 int position) {

			AppCompatTextView textView = viewHolder.itemView.findViewById(R.id.text_view);

			// Row 0 is the fixed follow-vehicle item and row n shows actions.get(n - 1); with 3
			// commands there are 4 rows and row 2 shows actions.get(1).
			if (position != 0) {
				final Comando comando = actions.get(position - 1);

				textView.setText(comando.getDescription());
				// A null or empty colour keeps the layout's background; any other value goes to
				// Color.parseColor, which throws on text it cannot parse.
				if (comando.getButtonCollor() != null
						&& !comando.getButtonCollor().equals("")) {
					textView.setBackgroundColor(Color.parseColor(comando
							.getButtonCollor()));
				}

				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						executarComando(comando);
					}
				});
			} else {
				// The follow item closes the panel, hands the vehicle code to the host's
				// onFollowVehicle and stops the poll.
				textView.setBackgroundColor(Color.parseColor("#f5f5f5"));
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.putExtra("vehicle_code", vehicle.getVehicleCode());
						PrincipalActivity activity = (PrincipalActivity) getActivity();
						getFragmentManager()
								.beginTransaction()
								.setCustomAnimations(R.anim.slide_in_down,
										R.anim.slide_out_down)
								.remove(getFragmentManager()
										.findFragmentById(R.id.fragment_container))
								.commit();
						callback.onFollowVehicle(intent);
						activity.vehicleFragmentIsShown = false;
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
					}
				});
				textView.setText("Seguir\nveículo");
			}
		}

		/**
		 * One more than the command count, for the leading follow row.
		 */
		public int getItemCount() {
			return actions.size() + 1;
		}
	}

	/**
	 * A command flagged blocked, as all are while a command request runs, only shows a toast.
	 * Otherwise it is stored in action and, on Sim, any pending or running task is cancelled
	 * before a new TaskExecutarComando starts; Não does nothing.
	 */
	private void executarComando(final Comando action) {
		if (action.isBlocked()) {
			Toast.makeText(getActivity(), "Comando bloqueado",
					Toast.LENGTH_SHORT).show();
			return;
		}

		this.action = action;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(this.action.getTextConfirm());
		builder.setTitle("Confirma a execução do comando "
				+ action.getDescription());
		builder.setCancelable(false);

		builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (executeActionTask != null
						&& (executeActionTask.getStatus() == AsyncTask.Status.RUNNING || executeActionTask
						.getStatus() == AsyncTask.Status.PENDING)) {
					executeActionTask.cancel(true);
				}
				executeActionTask = new TaskExecutarComando();
				executeActionTask.execute();
			}
		});
		builder.show();
	}

	private void getInfo() {
		new Thread(() -> {
			// Loads the user again on the worker thread instead of reading the field; the result
			// is applied only while the fragment still has an activity.
			Usuario user = VelotrackSession.getInstance(getActivity()).carregar();
			final boolean success = webService.info(user.getDescUidRetorno(), user.getCustomerId(),
					vehicle.getIdDevice(), vehicle);
			if (getActivity() != null) {
				getActivity().runOnUiThread(() -> {
					if (success) {
						if (vehicle != null) {
							setInfoVehicle(vehicle);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The button text offers the opposite action, and isBlocked tells the block button's click
	 * which call to send.
	 */
	private void setStatusBluetoothBlocked() {
		blockOrUnlockButton.setText("Desbloquear Veiculo BT");
		blockOrUnlockButton.setTextColor(0xff669900);
		vehicle.isBlocked = true;
	}

	private void setStatusBluetoothUnlocked() {
		blockOrUnlockButton.setText("Bloquear Veiculo BT");
		blockOrUnlockButton.setTextColor(0xffcc0000);
		vehicle.isBlocked = false;
	}

	private void showTimePicker() {
		new TimePickerFragment().show(getFragmentManager(), "timePicker");
	}

	private void showDatePicker() {
		new DatePickerFragment().show(getFragmentManager(), "datePicker");
	}

	/**
	 * Passes the fragment in R.id.fragment_container as the listener, so it depends on a
	 * VehicleFragment occupying that container; the picker's calendar view is turned off.
	 */
	public static class DatePickerFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(getActivity(),
					(VehicleFragment) getFragmentManager()
							.findFragmentById(R.id.fragment_container), year,
					month, day);
			dialog.getDatePicker().setCalendarViewShown(false);
			return dialog;
		}
	}

	public static class TimePickerFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			VehicleFragment fragment = (VehicleFragment) getFragmentManager()
					.findFragmentById(R.id.fragment_container);

			// Start times open at 00:00 and end times at 23:59, in 24-hour format.
			return new TimePickerDialog(getActivity(), fragment,
					fragment.isStartDate ? 0 : 23,
					fragment.isStartDate ? 0 : 59, true);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The picker's month is zero-based, hence month + 1; the date replaces the whole text and
		// the time picker then opens. Example: day 5 and month 0 give 05/01 followed by the year.
		if (view.isShown()) {
			(isStartDate ? beginDate : endDate).setText(String.format("%02d", day)
					+ "/" + String.format("%02d", (month + 1)) + "/"
					+ String.format("%02d", year));
			showTimePicker();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		// Appends a space and HH:mm to the date already written, so hour 8 and minute 5 add 08:05;
		// then resets the selector to the start field.
		if (view.isShown()) {
			(isStartDate ? beginDate : endDate).setText((isStartDate ? beginDate
					: endDate).getText()
					+ " "
					+ String.format("%02d", hour)
					+ ":"
					+ String.format("%02d", minute));
			isStartDate = true;
		}
	}

	private class TaskExecutarComando extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			// The whole step is skipped when handler is null; otherwise every command is flagged
			// blocked, so taps during the request only show a toast.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (Comando comando : actions) {
							comando.setBlocked(true);
						}
					}
				});
				super.onPreExecute();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... args) {
			return webService.executarComando(user.getId(),
					user.getDescUidRetorno(), user.getCustomerId(),
					vehicle.getIdDevice(), action.getCommandText(),
					action.getIdModelCommand());
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The command with the same model id and command text is coloured and flagged loading
			// until the next poll replaces the list.
			for (Comando comando : actions) {
				if (comando.getIdModelCommand() == action.getIdModelCommand()
						&& comando.getCommandText().equals(
						action.getCommandText())) {
					Log.i("velotrack", "achou comando");
					comando.setButtonCollor("#68adde");
					comando.setLoading(true);
				}
			}

			try {

				// A null result, or one without msg, throws here and is only logged, so no toast
				// appears; the poll restart below still runs.
				final String message = result.getString("msg");
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(getActivity(), message,
								Toast.LENGTH_LONG);
						toast.show();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Restarts the 5000 ms poll after a command so its progress is tracked. The running
			// poll is stopped first, so that no timer is left that nothing can cancel.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					new TaskObterComandos().execute();
				}
			}, 0, 5000);

			// Redraws the rows with the flags and colour set above.
			actionAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class TaskObterComandos extends AsyncTask<Void, Void, Void> {

		// The polled list, handed to the adapter on the main thread.
		private List<Comando> polled;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A cancelled task makes no network call.
			if (this.isCancelled()) {
				return null;
			}

			// Each poll reloads vehicle from the arguments and the user from the session before
			// fetching.
			if (getArguments() != null) {
				vehicle = (Veiculo) getArguments().getSerializable("veiculo");

				velotrackSession = VelotrackSession.getInstance(getActivity());
				user = velotrackSession.carregar();

			}

			// Replaces the whole list in onPostExecute, so flags set locally on the old commands
			// do not survive a poll.
			polled = webService.obterComandos(user.getDescUidRetorno(),
					user.getCustomerId(), vehicle.getIdDevice());

			// Polling stops once no command is still loading
			Boolean anyLoading = false;
			for (Comando comando : polled) {
				if (comando.isLoading()) {
					anyLoading = true;
					break;
				}
			}

			// Reads the field, so after TaskExecutarComando it cancels the newest timer. Example:
			// a list whose two commands are both not loading stops the poll after this run, yet
			// the list is still applied below.
			if (!anyLoading && timer != null) {
				timer.cancel();
				timer.purge();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);

			if (this.isCancelled()) {
				return;
			}

			// Assigned on the main thread, where the adapter reads actions.
			actions = polled;
			actionAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Uses the user and vehicle fields; a null result throws at getString and is only logged.
	 */
	private class TaskAtivarPanico extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... args) {
			return webService.ativarPanico(user.getDescUidRetorno(),
					user.getCustomerId(), vehicle.getIdDevice());
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			try {
				final String msg = result.getString("msg");
				
				// A dialog is shown only if the reply has a "msg" field: the success text, or the
				// reply's message when it carries an error. Otherwise the exception is logged.
				handler.post(() -> {

					Log.i("PANICO", "PANICO1");
					
				    // The dialog is built on the UI thread; result.optBoolean reads false when
				    // erro is absent, which selects the success text.
				    getActivity().runOnUiThread(new Runnable() {
				        public void run() {
				    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    		builder.setMessage(result.optBoolean("erro") ? msg : "Panico Ativado Com Sucesso")
				    		       .setPositiveButton("OK", (dialog, id) -> {
				    		       });
				    		builder.create().show();
				        }
				    });
					
					
					Log.i("PANICO", "PANICO2");
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
