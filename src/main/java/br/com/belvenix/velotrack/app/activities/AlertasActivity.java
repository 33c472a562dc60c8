/*
 * Lists the logged-in user's alerts, split into unread and read by a radio group. TaskLoadAlerts
 * fetches every alert, partitions them by read date, and then on the UI thread replaces both lists
 * and points mAlertas at the one that matches the checked button. The adapter always renders
 * whatever mAlertas references. Tapping a row opens AlertaDetalheActivity for a result, and a
 * RESULT_OK return reloads the whole list. The progress dialog is shown before each load and
 * dismissed on success or on failure.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Alerta;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.TaskCustomizador;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class AlertasActivity extends AppCompatActivity implements VelotrackInterface {

	public static String TAG = "Alertas";

	private WebServiceVelotrack mWebServiceVelotrack;

	private Handler mHandler;

	private LayoutInflater mInflater;

	private ProgressDialog mDialogCarregando;

	private VelotrackSession mVelotrackSession;

	private ListView mLista;

	private BaseAdapter mAdapter;

	/**
	 * mAlertas is never a copy; after a load or a radio change it points at mAlertasNovos or
	 * mAlertasLidos. Reassigning the reference and calling notifyDataSetChanged is how the view
	 * switches between them.
	 */
	private List<Alerta> mAlertas = new ArrayList<Alerta>();
	private List<Alerta> mAlertasNovos = new ArrayList<Alerta>();
	private List<Alerta> mAlertasLidos = new ArrayList<Alerta>();

	public RadioGroup mRadioGroup;

	private TaskLoadAlerts mTask;

	/**
	 * Request code that onActivityResult matches to decide whether to reload.
	 */
	static final int ALERTA_DETALHE_ACTIVITY = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alertas);

		mHandler = new Handler();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mInflater = LayoutInflater.from(this);

		startDialogElements();

		mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);
		mVelotrackSession = VelotrackSession.getInstance(this);

		mVelotrackSession.check();

		// Inicializando o adapter
		mAdapter = new BaseAdapter() {

			// Each method reads mAlertas at call time, so once the reference changes the adapter
			// serves the other list. Row ids are the alerts' own ids, not positions.
			public int getCount() {
				return mAlertas.size();
			}

			public Alerta getItem(int position) {
				return mAlertas.get(position);
			}

			public long getItemId(int position) {
				return mAlertas.get(position).getId();
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				Alerta item = mAlertas.get(position);

				Holder holder;

				// This is view recycling: the TextViews are looked up once per inflated row and
				// cached in a Holder through the row's tag.
				if (convertView == null) {
					holder = new Holder();
					convertView = mInflater.inflate(R.layout.lista_alertas_item, null);
					holder.alertType = convertView.findViewById(R.id.lista_alertas_item_alertType);
					holder.nome = convertView.findViewById(R.id.lista_alertas_item_nome);
					convertView.setTag(holder);
				} else {
					holder = (Holder) convertView.getTag();
				}

				// For example, a date "05/03/2024" and a type "Speed" give "05/03/2024 - Speed".
				holder.alertType.setText(item.getDate() + " - " + item.getType());
				holder.nome.setText(item.getAlert());

				return convertView;
			}
		};

		mLista = findViewById(R.id.lista_alertas);
		mLista.setAdapter(mAdapter);

		mLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(AlertasActivity.this, AlertaDetalheActivity.class);
				// The alert is read from mAlertas, the list currently displayed, so the tapped
				// position and the list match.
				it.putExtra("Alerta", mAlertas.get(position));
				startActivityForResult(it, ALERTA_DETALHE_ACTIVITY);
			}
		});

		mRadioGroup = findViewById(R.id.radio_group_alertas);

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id leaves mAlertas unchanged, and the adapter is refreshed anyway.
				switch (checkedId) {
				case R.id.radio_alertas_read:
					mAlertas = mAlertasLidos;
					break;

				case R.id.radio_alertas_unread:
					mAlertas = mAlertasNovos;
					break;
				}

				mAdapter.notifyDataSetChanged();

			}
		});

		loadAlerts();

	}

	public void loadAlerts() {
		mTask = new TaskLoadAlerts();
		mTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the detail screen triggers a full reload; cancelling leaves the
		// lists as they are.
		if (requestCode == ALERTA_DETALHE_ACTIVITY && resultCode == RESULT_OK) {
			loadAlerts();
		}
	}

	private void startDialogElements() {
		mDialogCarregando = new ProgressDialog(this);
		mDialogCarregando.setMessage(getString(R.string.obtendo_informacoes_aguarde));
		mDialogCarregando.setCancelable(false);
	}

	private void mostrarDialogCarregando() {
		mDialogCarregando.show();
	}

	private void esconderDialogCarregando() {
		mDialogCarregando.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		new TaskCustomizador().execute(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alerta_detalhe, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_voltar) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private class Holder {
		TextView alertType;
		TextView nome;
	}

	public class TaskLoadAlerts extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			Log.i("velotrack", "PRE EXECUTE");
			super.onPreExecute();

			if (isCancelled()) {
				return;
			}

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mostrarDialogCarregando();
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (isCancelled()) {
					return null;
				}

				Log.i(TAG, "BACK ALERTAS START");
				Usuario usuario = VelotrackSession.getInstance(getApplicationContext()).carregar();

				// Fresh lists are built so the UI keeps the old ones until the runnable below
				// swaps them in on the UI thread, where the adapter reads them.
				final List<Alerta> novos = new ArrayList<Alerta>();
				// An empty read date marks an alert as unread.
				final List<Alerta> lidos = new ArrayList<Alerta>();

				List<Alerta> result = mWebServiceVelotrack.alertas(usuario.getDescUidRetorno(), usuario.getId(), usuario.getCustomerId());

				for (Alerta item : result) {
					// An empty read date marks an alert as unread.
					if (item.getReadDate().equals("")) {
						novos.add(item);
					} else {
						lidos.add(item);
					}
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAlertasNovos = novos;
						mAlertasLidos = lidos;
						// Any checked id other than the unread button, including none checked,
						// shows the read list.
						if (mRadioGroup.getCheckedRadioButtonId() == R.id.radio_alertas_unread) {
							mAlertas = mAlertasNovos;
						} else {
							mAlertas = mAlertasLidos;
						}

						mAdapter.notifyDataSetChanged();
						// The dialog is dismissed here or in the exception handlers below.
						esconderDialogCarregando();
					}
				});

				Log.i(TAG, "BACK ALERTAS END");

				if (isCancelled()) {
					return null;
				}
			} catch (final UnknownHostException e) {
				// An unresolved host shows a connectivity toast. Other exceptions only print and
				// dismiss the dialog, so the previous lists stay on screen.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(AlertasActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
						esconderDialogCarregando();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(() -> esconderDialogCarregando());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}

			Log.i(TAG, "POST ALERTS EXECUTE");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "TASK ALERTS CANCELLED");
		}
	}

	/**
	 * Returns the Handler created in onCreate, which the load task uses to post dialog work to the
	 * UI thread. It is null before onCreate runs.
	 */
	public Handler getHandler() {
		return mHandler;
	}
}
