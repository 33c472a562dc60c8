/*
 * Shows the vehicle list with a filter on vehicle code and turns a tap into one of two actions.
 * When the host activity's intent has "panic" set to true, the tapped vehicle's device gets a
 * panic activation through the web service, and the server's message is shown before the activity
 * closes. Otherwise the vehicle code is returned as the activity result. itens holds the full list
 * and filteredItens holds the rows the adapter shows; searchLists and resetItens switch the latter
 * and redraw. onCreate builds the adapter, and onCreateView, which runs after it, attaches the
 * adapter and loads the user, service and handler that the panic task needs.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AllVehiclesFragment extends Fragment {

    private List<Veiculo> itens;
    /**
     * Either the same reference as itens or a new list built by searchLists; adapter and click
     * positions index into it.
     */
    private List<Veiculo> filteredItens;
    /** Created in onCreate over this instance's filteredItens. */
    private BaseAdapter mAdapter;
    private LayoutInflater mInflater;
    private Usuario user;
    private VelotrackSession velotrackSession;
    private Handler handler;
    private WebServiceVelotrack webService;
    /**
     * Set on the main thread just before the panic task starts, and read by that task in the
     * background.
     */
    private Veiculo vehicle;

    /** Used when the system recreates the fragment; the list starts empty. */
    public AllVehiclesFragment() {
        this(new ArrayList<>());
    }

    public AllVehiclesFragment(List<Veiculo> itens) {
        // Both fields share the given list until the first search.
        this.itens = itens;
        this.filteredItens = itens;
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate(R.layout.fragment_allvehicles, container, false);
        // Keeps this instance, and so its lists, across configuration changes such as rotation.
        setRetainInstance(true);

        ListView listView = v.findViewById(R.id.list_allvehicles);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = getActivity().getIntent();
                // Panic mode needs the extra to be present and true; a missing or false extra
                // returns the vehicle instead.
                if (intent.hasExtra("panic") && intent.getBooleanExtra("panic", false)) {
                    vehicle = filteredItens.get(position);
                    new TaskAtivarPanico().execute();
                } else {
                    Veiculo selectedItem = filteredItens.get(position);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("vehicle_code", selectedItem.getVehicleCode());
                    // VEICULOS_RESULT_CODE carries the chosen "vehicle_code" back to the caller.
                    getActivity().setResult(PrincipalActivity.VEICULOS_RESULT_CODE, resultIntent);
                    getActivity().finish();
                }
            }
        });

        handler = new Handler();
        webService = WebServiceVelotrack.getInstance(getActivity());
        velotrackSession = VelotrackSession.getInstance(getActivity());
        // Loaded each time the view is created; the panic task sends this user's ids.
        user = velotrackSession.carregar();

        return v;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(getActivity());

        mAdapter = new BaseAdapter() {
            public int getCount() {
                return filteredItens.size();
            }

            public Veiculo getItem(int position) {
                return filteredItens.get(position);
            }

            public long getItemId(int position) {
                // Row ids are device ids.
                return filteredItens.get(position).getIdDevice();
            }

            public View getView(int position, View view, ViewGroup parent) {
                Holder holder = null;
                Veiculo item = filteredItens.get(position);
                // A row is inflated only when no recycled view is offered; the Holder kept in its
                // tag saves repeated lookups.
                if (view == null) {
                    holder = new Holder();
                    view = mInflater.inflate(R.layout.lista_veiculos_item, null);
                    holder.nome = view.findViewById(R.id.lista_veiculos_item_nome);
                    holder.address = view.findViewById(R.id.lista_veiculos_item_address);
                    view.setTag(holder);
                } else {
                    holder = (Holder) view.getTag();
                }
                // For example, code "ABC1234" and description "Truck" show as "ABC1234 - Truck".
                holder.nome.setText(item.getVehicleCode() + " - " + item.getDescription());
                holder.nome.setTextColor(item.getColor());
                holder.address.setText(item.getLocation());
                return view;
            }

        };

        mAdapter.notifyDataSetChanged();
    }

    public void searchLists(CharSequence s) {

        // Always filters the full list, so the result depends only on the current text. The match
        // ignores case and looks only at the code: "bc1" matches "ABC1234". An empty string
        // matches every vehicle but still builds a new list.
        filteredItens = new ArrayList<>();

        for (Veiculo item: itens) {

            if (item.getVehicleCode().toLowerCase().contains(s.toString().toLowerCase())) filteredItens.add(item);

        }

        mAdapter.notifyDataSetChanged();
    }

    public void resetItens() {
        // Shares the full list's reference again instead of copying it.
        filteredItens = itens;
        mAdapter.notifyDataSetChanged();
    }

    private class Holder {

        TextView nome;
        TextView address;
    }

    private class TaskAtivarPanico extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs off the main thread with the ids of the session user and of the chosen
            // vehicle's device.
            return webService.ativarPanico(user.getDescUidRetorno(), user.getCustomerId(), vehicle.getIdDevice());
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                // A missing "msg" or a null response throws and is only printed; in that case no
                // message shows and the activity stays open.
                String msg = jsonObject.getString("msg");
                // onPostExecute already runs on the main thread; posting runs the toast and finish
                // after the current message.
                handler.post(() -> {
                    Log.i("PANICO", "PANICO1");
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    Log.i("PANICO", "PANICO2");
                    getActivity().finish();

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
