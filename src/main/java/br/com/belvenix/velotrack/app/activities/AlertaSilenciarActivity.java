/*
 * Lets the user silence one alert, received in the starting Intent under "Alerta", until a chosen
 * date and time and for a reason picked from a list fetched from the web service. onCreate binds
 * the views and starts TaskLoadAlertMotive, which stores mAlertMotives and then fills the spinner.
 * onItemSelected maps the spinner position back into that list to set idAlertMotiveSelected. The
 * date and time dialog fragments call back onDateSet and onTimeSet, which write the two TextViews
 * that onClick validates and joins into an AlertDeactivation. TaskSaveAlertInactivation sends that
 * object and, on success, finishes with RESULT_OK carrying the alert id.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.AlertDeactivation;
import br.com.belvenix.velotrack.app.bean.AlertMotive;
import br.com.belvenix.velotrack.app.bean.Alerta;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.components.NothingSelectedSpinnerAdapter;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AlertaSilenciarActivity extends VelotrackBaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {

	public static String TAG = "AlertaSilenciarAty";

	private TextView mTextViewDescription;

	private Alerta alerta;

	private List<AlertMotive> mAlertMotives;

	public AlertDeactivation alertDeactivation;

	public Spinner spinnerAlertMotive;

	private TextView mTextViewVehicleDescription;

	private TextView mTextViewAlertType;

	private TextView mTextViewEndDate;

	private TextView mTextViewEndTime;

	private Button mBtnSave;

	private Button mBtnCancel;

	/**
	 * -1 means no reason is chosen. onClick refuses to save while it holds -1, and both
	 * onItemSelected and onNothingSelected can put it back to -1.
	 */
	private long idAlertMotiveSelected = -1;

	private TaskLoadAlertMotive mTaskLoadAlertMotive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerta_silenciar);
		initActivity();
		loadSession();

		// The caller must supply an Alerta under the key "Alerta", because it is dereferenced just
		// below and again when the deactivation is built and when the result is returned.
		this.alerta = (Alerta) getIntent().getSerializableExtra("Alerta");

		mBtnSave = findViewById(R.id.activity_alerta_silenciar_salvar);
		mBtnCancel = findViewById(R.id.activity_alerta_silenciar_cancelar);

		mTextViewVehicleDescription = findViewById(R.id.activity_alerta_silenciar_vehicle_description);
		mTextViewAlertType = findViewById(R.id.activity_alerta_silenciar_type);
		spinnerAlertMotive = findViewById(R.id.activity_alerta_silenciar_idalertmotive);
		mTextViewEndDate = findViewById(R.id.activity_alerta_silenciar_end_date);
		mTextViewEndTime = findViewById(R.id.activity_alerta_silenciar_end_time);
		mTextViewDescription = findViewById(R.id.activity_alerta_silenciar_description);

		mTextViewVehicleDescription.setText(this.alerta.getVehicleDescription());
		mTextViewAlertType.setText(this.alerta.getType());

		mBtnSave.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mTextViewEndDate.setOnClickListener(this);
		mTextViewEndTime.setOnClickListener(this);
		spinnerAlertMotive.setOnItemSelectedListener(this);

		startLoading();

		// The motives load off the UI thread. Until the task finishes, mAlertMotives is null and
		// the spinner has no adapter.
		mTaskLoadAlertMotive = new TaskLoadAlertMotive();
		mTaskLoadAlertMotive.execute();

	}

	public void onClick(View view) {
		if (view == mBtnSave) {

			if (idAlertMotiveSelected == -1) {
				AppHelper.showMessage("É necessário informar o motivo para silenciar o alerta.", "Campo obrigatório", this);
				return;
			}

			// Date and time are both required. In this class only onDateSet and onTimeSet write
			// these two fields.
			if (mTextViewEndDate.getText().equals("__/__/____")) {
				AppHelper.showMessage("É necessário informar a data fim para silenciar o alerta.", "Campo obrigatório", this);
				return;
			}

			if (mTextViewEndTime.getText().equals("__:__")) {
				AppHelper.showMessage("É necessário informar a hora fim para silenciar o alerta.", "Campo obrigatório", this);
				return;
			}

			// alertDeactivation is kept in a field, not a local, because TaskSaveAlertInactivation
			// reads it from its background thread.
			alertDeactivation = new AlertDeactivation();
			alertDeactivation.setIddevice(alerta.getIddevice());
			alertDeactivation.setIdalerttype(alerta.getIdalerttype());
			alertDeactivation.setIduser(this.usuarioLogado.getId());
			alertDeactivation.setIdalertmotive(this.idAlertMotiveSelected);
			alertDeactivation.setDescription(this.mTextViewDescription.getText().toString());
			// Builds "dd/MM/yyyy HH:mm:59", e.g. "05/03/2024 18:30:59", so the silence lasts
			// through the whole chosen minute.
			alertDeactivation.setEnd_date(this.mTextViewEndDate.getText() + " " + this.mTextViewEndTime.getText() + ":59");

			new TaskSaveAlertInactivation().execute();

		} else if (view == mBtnCancel) {
			finish();
		} else if (view == mTextViewEndDate) {
			showDatePicker();
		} else if (view == mTextViewEndTime) {
			showTimePicker();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alertas, menu);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_voltar) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This assumes the inflated menu has at least one item. That item is retitled here, and
		// onOptionsItemSelected finishes the activity for the home arrow or action_voltar.
		menu.getItem(0).setTitle("Voltar");
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens on today's date with the calendar view hidden. Its host is cast to
	 * AlertaSilenciarActivity, which receives onDateSet, so it can only be shown from this
	 * activity.
	 */
	public static class DatePickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(getActivity(), (AlertaSilenciarActivity) getActivity(), year, month, day);
			dialog.getDatePicker().setCalendarViewShown(false);
			return dialog;
		}
	}

	/**
	 * Opens at the current time in 24-hour mode, matching the two-digit hour that onTimeSet writes
	 * and that onClick appends to the end date.
	 */
	public static class TimePickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			return new TimePickerDialog(getActivity(), (AlertaSilenciarActivity) getActivity(), hour, minute, true);
		}
	}

	public void showDatePicker() {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public void showTimePicker() {
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(getSupportFragmentManager(), "timePicker");
	}

	/**
	 * monthOfYear is zero-based, hence the +1. For example, 2024, 2, 5 becomes "05/03/2024", the
	 * dd/MM/yyyy form that onClick concatenates with the time. The text is written only while the
	 * picker view is shown.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (view.isShown()) {
			this.mTextViewEndDate.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear + 1) + "/"
					+ String.format("%02d", year));
		}
	}

	/**
	 * Formats HH:mm. For example, 9 and 5 become "09:05", and onClick later appends ":59".
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (view.isShown()) {
			this.mTextViewEndTime.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
		}
	}

	/**
	 * The code treats id -1 as the prompt row added by NothingSelectedSpinnerAdapter. Any other
	 * position is taken as one past the motive's index, so position 3 selects
	 * mAlertMotives.get(2).
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (id == -1) {
			idAlertMotiveSelected = -1;
		} else {
			idAlertMotiveSelected = mAlertMotives.get(position - 1).getId();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		idAlertMotiveSelected = -1;
	}

	/**
	 * Labels are added in the same order as mAlertMotives, which is what makes the position - 1
	 * lookup in onItemSelected land on the right motive. The list must already be loaded, and
	 * because this touches a view it runs on the UI thread.
	 */
	private void populateSpinner() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < mAlertMotives.size(); i++) {
			labels.add(mAlertMotives.get(i).getDescription());
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerAlertMotive.setAdapter(new NothingSelectedSpinnerAdapter(spinnerAdapter, R.layout.spinner_idalertmotive_nodefault, this));
	}

	/**
	 * Fetches the motives with the session user's credentials, then queues populateSpinner on the
	 * UI thread. Both failure paths hide the loading state and post the same network message.
	 */
	public class TaskLoadAlertMotive extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "PRE TaskLoadAlertMotive EXECUTE");
			super.onPreExecute();

			if (isCancelled()) {
				return;
			}

			// The loading view is posted through mHandler rather than shown directly.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showLoading();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (isCancelled()) {
					return null;
				}

				Log.i(TAG, "BACK TaskLoadAlertMotive START");

				Usuario usuario = VelotrackSession.getInstance(getApplicationContext()).carregar();
				// The field is assigned on the background thread before populateSpinner is queued,
				// so the spinner is built from the fresh list.
				mAlertMotives = mWebServiceVelotrack.alertMotives(usuario.getDescUidRetorno(), usuario.getId(), usuario.getCustomerId());

				Log.i(TAG, "BACK TaskLoadAlertMotive END");

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						populateSpinner();
					}
				});

				// Called from the background thread, not through mHandler as showLoading is. The
				// handlers below hide it when an exception is thrown.
				hideLoading();

				if (isCancelled()) {
					return null;
				}
			} catch (final UnknownHostException e) {
				hideLoading();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AppHelper.showMessage(
								"Não foi possivel recuperar os motivos para silenciar um alerta. Verifique sua conexão de rede e tente novamente.",
								"Falha na comunicação", AlertaSilenciarActivity.this);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				hideLoading();
				mHandler.post(() -> AppHelper.showMessage(
						"Não foi possivel recuperar os motivos para silenciar um alerta. Verifique sua conexão de rede e tente novamente.",
						"Falha na comunicação", AlertaSilenciarActivity.this));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}

			Log.i(TAG, "POST ALERTAS SILENCIAR EXECUTE");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "TASK ALERTAS SILENCIAR CANCELLED");
		}
	}

	/**
	 * Sends alertDeactivation, which onClick built, and reads the JSON reply. On error it stays
	 * open and shows the server's message; otherwise it returns the alert id to the caller and
	 * finishes.
	 */
	public class TaskSaveAlertInactivation extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "PRE TaskLoadAlertMotive EXECUTE");
			super.onPreExecute();

			if (isCancelled()) {
				return;
			}

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showLoading("Silenciando o alerta. Aguarde...");
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (isCancelled()) {
					return null;
				}

				Log.i(TAG, "BACK TaskLoadAlertMotive START");

				Usuario usuario = VelotrackSession.getInstance(getApplicationContext()).carregar();

				JSONObject result = mWebServiceVelotrack.saveAlertDeactivation(usuario.getDescUidRetorno(), usuario.getCustomerId(),
						alertDeactivation);

				Log.i(TAG, "BACK TaskLoadAlertMotive END");

				hideLoading();

				// The reply must carry "erro", and "msg" when erro is true. A missing key makes
				// org.json throw, which lands in the generic catch below.
				if (result.getBoolean("erro")) {
					final String errorMessage = result.getString("msg");

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							AppHelper.showMessage(errorMessage, "Falha", AlertaSilenciarActivity.this);
						}
					});
				} else {
					// The id goes back under "idalert" with RESULT_OK, so the starting activity
					// can tell which alert was silenced.
					Intent it = new Intent();
					it.putExtra("idalert", alerta.getId());
					setResult(RESULT_OK, it);
					finish();
				}

				if (isCancelled()) {
					return null;
				}
			} catch (Exception e) {
				hideLoading();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AppHelper.showMessage(
								"Não foi possivel silenciar o alerta. Verifique sua conexão de rede e tente novamente.",
								"Falha na comunicação", AlertaSilenciarActivity.this);
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}

			Log.i(TAG, "POST ALERTAS SILENCIAR EXECUTE");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "TASK ALERTAS SILENCIAR CANCELLED");
		}
	}
}
