/*
 * Lists one vehicle's trips for a chosen day and opens a trip's detail when tapped. The mData
 * calendar is the shared state: it starts at the current time, and the date label opens a picker
 * seeded from it. onDateSet writes the picked day back into it and reloads. Each reload runs
 * TaskLoadTrips, which queries the web service in the background with the logged-in user and the
 * vehicle's device id, then replaces mTrips and refreshes the adapter. The adapter and the click
 * listener both read mTrips by position, so a reload changes what both show.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Trips of the vehicle in the "veiculo" extra for one day, today at first. A tap opens the trip's
 * detail.
 */
public class TripListActivity extends VelotrackBaseActivity implements DatePickerDialog.OnDateSetListener {

    private Veiculo mVeiculo;

    /**
     * The picker changes only year, month and day; the time of day stays from when the screen was
     * created, and getTime sends that full instant to getTrips.
     */
    private Calendar mData = Calendar.getInstance();

    private TextView mTextViewData;

    /**
     * Starts empty, so the adapter reports zero rows before the first result arrives; each load
     * replaces the list rather than clearing it.
     */
    private List<Trip> mTrips = new ArrayList<Trip>();

    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_list);
        initActivity();
        // Must follow initActivity and come before loadTrips, whose task reads usuarioLogado.
        loadSession();

        mVeiculo = (Veiculo) getIntent().getSerializableExtra("veiculo");

        mTextViewData = findViewById(R.id.trip_list_date);
        mTextViewData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the value passes
                // through unchanged.
                new DatePickerDialog(TripListActivity.this, TripListActivity.this,
                        mData.get(Calendar.YEAR), mData.get(Calendar.MONTH), mData.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        final LayoutInflater inflater = LayoutInflater.from(this);

        mAdapter = new BaseAdapter() {

            public int getCount() {
                return mTrips.size();
            }

            public Trip getItem(int position) {
                return mTrips.get(position);
            }

            public long getItemId(int position) {
                // Ids are row positions, so they refer to different trips after another day is
                // loaded.
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Views are recycled, so a reused row only has its texts overwritten.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_trip, parent, false);
                }

                Trip trip = mTrips.get(position);

                // If an hour cannot be parsed, the stack trace is printed and the row still gets
                // its addresses below.
                try {
                    ((TextView) convertView.findViewById(R.id.item_trip_start_time)).setText(trip.getStartHour());
                    ((TextView) convertView.findViewById(R.id.item_trip_end_time)).setText(trip.getEndHour());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                ((TextView) convertView.findViewById(R.id.item_trip_start)).setText(trip.startPlace.address);
                ((TextView) convertView.findViewById(R.id.item_trip_end)).setText(trip.endPlace.address);

                return convertView;
            }
        };

        ListView lista = findViewById(R.id.trip_list);
        lista.setAdapter(mAdapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TripListActivity.this, TripDetailActivity.class);
                // The detail screen receives the tapped trip under the key "trip".
                intent.putExtra("trip", mTrips.get(position));
                startActivity(intent);
            }
        });

        loadTrips();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The month arrives zero-based and goes straight into Calendar.set; picking March, for
        // example, passes 2.
        mData.set(year, month, dayOfMonth);
        loadTrips();
    }

    private void loadTrips() {
        // The label is updated before the request starts, so it shows the chosen day in dd/MM/yyyy
        // form while the trips load.
        mTextViewData.setText(DateFormat.format("dd/MM/yyyy", mData).toString());
        new TaskLoadTrips().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getTrips returns null on a server error, which is shown like a day without trips.
     */
    private class TaskLoadTrips extends AsyncTask<Void, Void, List<Trip>> {

        /**
         * Tells a failed host lookup apart from a server error, since both leave the result null.
         */
        private boolean semConexao = false;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected List<Trip> doInBackground(Void... params) {
            try {
                return mWebServiceVelotrack.getTrips(usuarioLogado.getCustomerId(), mVeiculo.getIdDevice(),
                        mData.getTime(), usuarioLogado.getDescUidRetorno());
            } catch (UnknownHostException e) {
                semConexao = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Trip> trips) {
            hideLoading();

            // A null from either cause becomes an empty list, so the adapter never holds null.
            mTrips = trips != null ? trips : new ArrayList<Trip>();
            mAdapter.notifyDataSetChanged();

            // Without a connection only the connection toast shows. The "no trips" toast covers a
            // completed request that returned nothing, and also a server error.
            if (semConexao) {
                Toast.makeText(TripListActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
            } else if (mTrips.isEmpty()) {
                Toast.makeText(TripListActivity.this, "Nenhuma viagem encontrada para esta data.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
