/*
 * Shows a list of vehicles with a filter on vehicle code. Tapping a row returns that vehicle's
 * code as the activity result and closes the activity. itens holds the full list and filteredItens
 * holds the rows the adapter shows; searchLists and resetItens switch between them and redraw. The
 * adapter is built in onCreate and attached in onCreateView, which runs later. It inflates the
 * same layouts as AllVehiclesFragment.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.bean.Veiculo;

import java.util.ArrayList;
import java.util.List;

public class OutsideVahiclesFragment extends Fragment {

    private List<Veiculo> itens;
    /**
     * Same reference as itens until searchLists builds a new list; adapter and click positions
     * index into it.
     */
    private List<Veiculo> filteredItens;
    /** Created in onCreate over this instance's list. */
    private BaseAdapter mAdapter;
    private LayoutInflater mInflater;

    /** Used when the system recreates the fragment; the list starts empty. */
    public OutsideVahiclesFragment() {
        this(new ArrayList<>());
    }

    public OutsideVahiclesFragment(List<Veiculo> itens) {
        this.itens = itens;
        // The given list is kept as is, not copied, so both fields start out identical.
        this.filteredItens = itens;
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate(R.layout.fragment_allvehicles, container, false);
        // Keeps this instance and its lists across configuration changes such as rotation.
        setRetainInstance(true);

        ListView listView = v.findViewById(R.id.list_allvehicles);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter, so it indexes the filtered list, not the
                // full one.
                Veiculo selectedItem = filteredItens.get(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("vehicle_code", selectedItem.getVehicleCode());
                // VEICULOS_RESULT_CODE with extra "vehicle_code" is what the caller reads.
                getActivity().setResult(PrincipalActivity.VEICULOS_RESULT_CODE, resultIntent);
                getActivity().finish();
            }
        });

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
                // Inflates a row only when no recycled view is offered; the Holder kept in the tag
                // avoids repeated lookups.
                if (view == null) {
                    holder = new Holder();
                    view = mInflater.inflate(R.layout.lista_veiculos_item, null);
                    holder.nome = view.findViewById(R.id.lista_veiculos_item_nome);
                    holder.address = view.findViewById(R.id.lista_veiculos_item_address);
                    view.setTag(holder);
                } else {
                    holder = (Holder) view.getTag();
                }
                // Code "ABC1234" and description "Truck" show as "ABC1234 - Truck".
                holder.nome.setText(item.getVehicleCode() + " - " + item.getDescription());
                holder.nome.setTextColor(item.getColor());
                holder.address.setText(item.getLocation());
                return view;
            }

        };

        mAdapter.notifyDataSetChanged();
    }

    public void searchLists(CharSequence s) {

        // Filters the full list each time, ignoring case and looking only at the code. "bc1"
        // matches "ABC1234", and an empty string keeps every vehicle in a new list.
        filteredItens = new ArrayList<>();

        for (Veiculo item: itens) {

            if (item.getVehicleCode().toLowerCase().contains(s.toString().toLowerCase())) filteredItens.add(item);

        }

        mAdapter.notifyDataSetChanged();
    }

    public void resetItens() {
        // Shows the full list again by sharing its reference.
        filteredItens = itens;
        mAdapter.notifyDataSetChanged();
    }

    private class Holder {

        TextView nome;
        TextView address;
    }
}
