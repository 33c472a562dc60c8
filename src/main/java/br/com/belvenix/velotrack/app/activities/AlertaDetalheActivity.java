/*
 * Shows the details of a single alert and marks it read on the server. onCreate binds the views,
 * then either fetches the alert by the "idalert" extra through TaskLoadAlert or binds an Alerta
 * object passed as a Serializable extra. loadAlert fills the screen and, for an unread alert,
 * starts TaskAlertAsReaded, which reads the alerta field set just before. The mute button opens
 * AlertaSilenciarActivity, and a RESULT_OK reply reloads the alert; the flags idalert,
 * clearIdAlert and updateAlerts then decide where the back action goes and whether the caller gets
 * a result.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Alerta;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;

public class AlertaDetalheActivity extends VelotrackBaseActivity implements View.OnClickListener {
    public static String TAG = "AlertaDetalheAty";
    /**
     * Nonzero while the screen was opened by alert id, as the notification tap does; back then
     * goes to PrincipalActivity. It is set from the intent or from the mute screen's result, and
     * reset to 0 by loadAlert when clearIdAlert is set.
     */
    private long idalert = 0;

    private TextView textViewData;
    private TextView textViewDataLeituraLabel;
    private TextView textViewDataLeitura;
    private TextView textViewType;
    private TextView textViewDescription;
    private TextView textViewVehicleCode;
    private TextView textViewVehiclePlate;
    private TextView textViewVehicleDescription;
    private TextView textViewVehicleDriver;

    private TextView textViewAddress;
    private Button btnSilenciar;
    private Button btnMarcarComoLido;
    private Alerta alerta;
    private TaskAlertAsReaded mTaskSetAsReaded;

    /**
     * Request code that ties a result in onActivityResult to the mute screen started in onClick.
     */
    static final int SILENCIAR_ACTIVITY = 1000;
    /**
     * Marks the next loadAlert as the one that follows a reload after muting.
     */
    public boolean clearIdAlert = false;
    /**
     * True once this screen has changed an alert by marking it read or muting it; back then
     * returns RESULT_OK to the caller and clears the flag.
     */
    public boolean updateAlerts = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alerta_detalhe);
        initActivity();
        loadSession();

        btnMarcarComoLido = findViewById(R.id.activity_alerta_detalhe_set_as_readed);
        btnMarcarComoLido.setOnClickListener(this);

        btnSilenciar = findViewById(R.id.activity_alerta_detalhe_silent);
        btnSilenciar.setOnClickListener(this);

        textViewData = findViewById(R.id.activity_alerta_detalhe_data);
        textViewDataLeituraLabel = findViewById(R.id.activity_alerta_detalhe_data_leitura_label);
        textViewDataLeitura = findViewById(R.id.activity_alerta_detalhe_data_leitura);
        textViewType = findViewById(R.id.activity_alerta_detalhe_type);
        textViewDescription = findViewById(R.id.activity_alerta_detalhe_description);
        textViewVehicleCode = findViewById(R.id.activity_alerta_detalhe_vehicle_code);
        textViewVehiclePlate = findViewById(R.id.activity_alerta_detalhe_vehicle_plate);
        textViewVehicleDescription = findViewById(R.id.activity_alerta_detalhe_vehicle_description);
        textViewVehicleDriver = findViewById(R.id.activity_alerta_detalhe_vehicle_driver);

        textViewAddress = findViewById(R.id.activity_alerta_detalhe_address);

        // Shown until the alert is bound: TaskLoadAlert hides it, the Serializable path below.
        startLoading();

        // The assignment sits in the condition: a missing extra gives the default 0, so any id
        // above 0 loads from the server, while 0 or a negative value falls back to the Alerta
        // extra, which is already complete and needs no network call.
        if ((idalert = getIntent().getLongExtra("idalert", 0)) > 0) {
            reloadAlert();
        } else {
            loadAlert((Alerta) getIntent().getSerializableExtra("Alerta"));
            hideLoading();
        }
    }

    public void reloadAlert() {
        TaskLoadAlert mTaskLoadAlert = new TaskLoadAlert();
        mTaskLoadAlert.execute();
    }

    public void loadAlert(Alerta alerta) {
        // Assigned first because TaskAlertAsReaded, started further down, reads this.alerta for
        // the id it sends.
        this.alerta = alerta;
        this.textViewData.setText(alerta.getDate());
        this.textViewType.setText(alerta.getType());
        this.textViewDescription.setText(alerta.getAlert());
        this.textViewVehicleCode.setText("Código: " + alerta.getVehicleCode());
        this.textViewVehiclePlate.setText("Placa: " + alerta.getVehiclePlate());
        this.textViewVehicleDescription.setText("Descrição: " + alerta.getVehicleDescription());
        this.textViewVehicleDriver.setText(alerta.getVehicleDriver());
        this.textViewAddress.setText(alerta.getAddress());

        // The mark-as-read button stays hidden in every case; an unread alert is marked read
        // automatically just below.
        this.btnMarcarComoLido.setVisibility(View.INVISIBLE);

        if (alerta.isReaded()) {
            this.textViewDataLeitura.setText(alerta.getReadDate());
            this.textViewDataLeituraLabel.setVisibility(View.VISIBLE);
            this.textViewDataLeitura.setVisibility(View.VISIBLE);
        } else {
            this.textViewDataLeituraLabel.setVisibility(View.GONE);
            this.textViewDataLeitura.setVisibility(View.GONE);
            // Marking the alert read changes the alert list, so back will report RESULT_OK.
            this.updateAlerts = true;
            mTaskSetAsReaded = new TaskAlertAsReaded();
            mTaskSetAsReaded.execute();
        }

        if (alerta.isMuted()) {
            this.btnSilenciar.setVisibility(View.INVISIBLE);
        } else {
            this.btnSilenciar.setVisibility(View.VISIBLE);
        }

        // Runs once, after a reload caused by muting: idalert goes back to 0, so back then
        // finishes with a result instead of opening PrincipalActivity.
        if (clearIdAlert) {
            clearIdAlert = false;
            idalert = 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == this.btnSilenciar) {
            Intent alertaSilenciarActivity = new Intent(this, AlertaSilenciarActivity.class);
            // Passes the currently bound alert, so the button only has something to send after
            // loadAlert has run.
            alertaSilenciarActivity.putExtra("Alerta", alerta);
            startActivityForResult(alertaSilenciarActivity, SILENCIAR_ACTIVITY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SILENCIAR_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // The mute screen replies with the id of the alert to fetch again; a missing extra
                // gives 0, which the reload then sends as the id.
                idalert = data.getLongExtra("idalert", 0);

                clearIdAlert = true;
                updateAlerts = true;
                reloadAlert();
            }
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

        int id = item.getItemId();

        // Both the toolbar up arrow and the menu's back item land here. When opened by id, the
        // screen clears back to PrincipalActivity with NEW_TASK and CLEAR_TOP; otherwise it
        // finishes, first setting RESULT_OK once if an alert changed.
        if (id == android.R.id.home || id == R.id.action_voltar) {
            if (idalert > 0) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), PrincipalActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                if (updateAlerts) {
                    updateAlerts = false;
                    setResult(Activity.RESULT_OK, new Intent());
                }
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void controlarActionBar() {
        // Invalidating the menu makes the system call onPrepareOptionsMenu again.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on the alertas menu having at least one item; the first item is retitled every
        // time the menu is prepared.
        MenuItem miVoltar = menu.getItem(0);

        miVoltar.setTitle("Voltar");

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fire-and-forget call that marks the bound alert read for the session user; its result is not
     * checked and nothing on screen changes afterwards.
     */
    public class TaskAlertAsReaded extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "PRE TaskAlertAsReaded EXECUTE");
            super.onPreExecute();
            if (isCancelled()) {
                return;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (isCancelled()) {
                    return null;
                }

                Log.i(TAG, "BACK TaskAlertAsReaded START");

                // The user is loaded from the saved session on each run, giving the ids that the
                // web service call takes.
                Usuario usuario = VelotrackSession.getInstance(getApplicationContext()).carregar();

                mWebServiceVelotrack.marcaAlertaComoLido(
                        AlertaDetalheActivity.this.alerta.getId(),
                        usuario.getId(),
                        usuario.getCustomerId(),
                        usuario.getDescUidRetorno()
                );

                Log.i(TAG, "BACK TaskAlertAsReaded END");
                if (isCancelled()) {
                    return null;
                }

            } catch (final UnknownHostException e) {
                // An unknown host is reported through a posted Runnable rather than directly from
                // doInBackground; other exceptions are only printed.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        AppHelper.showMessage(
                                "Não foi possivel recuperar a localização dos seus veiculos. " +
                                        "Verifique sua conexão de rede e tente novamente.",
                                "Falha na comunicação",
                                AlertaDetalheActivity.this);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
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
     * Fetches the alert by idalert for the session user and binds it on the UI thread; a null
     * reply closes the screen.
     */
    public class TaskLoadAlert extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "PRE TaskAlertAsReaded EXECUTE");
            super.onPreExecute();

            if (isCancelled()) {
                return;
            }

            // Shows the loading view again, which matters on reloads after muting, when the view
            // started in onCreate has long been hidden.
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

                Log.i(TAG, "BACK TaskLoadAlert START");

                Usuario usuario = VelotrackSession.getInstance(getApplicationContext()).carregar();

                final Alerta alerta = mWebServiceVelotrack.alerta(
                        usuario.getDescUidRetorno(),
                        usuario.getId(),
                        usuario.getCustomerId(),
                        idalert
                );

                // A null reply closes the screen instead of binding empty fields.
                if (alerta == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {

                    // loadAlert runs on the UI thread because it touches views and may start
                    // TaskAlertAsReaded, and an AsyncTask must be started from that thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAlert(alerta);
                            hideLoading();
                        }
                    });
                }

                Log.i(TAG, "BACK TaskLoadAlert END");
                if (isCancelled()) {
                    return null;
                }

            } catch (final UnknownHostException e) {
                // On any failure the loading view is hidden so the screen does not stay blocked;
                // for an unknown host a message is also posted.
                hideLoading();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        AppHelper.showMessage(
                                "Não foi possivel recuperar os dados do alerta. " +
                                        "Verifique sua conexão de rede e tente novamente.",
                                "Falha na comunicação",
                                AlertaDetalheActivity.this);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
            }

            return null;
        }

        /**
         * onPostExecute and onCancelled only log; all binding already happened through
         * runOnUiThread inside doInBackground.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }
            Log.i(TAG, "GET ALERT EXECUTE");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "GET ALERT CANCELLED");
        }
    }
}
