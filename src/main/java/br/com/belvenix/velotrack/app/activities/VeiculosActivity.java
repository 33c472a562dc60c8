/*
 * Lets the user filter and pick a vehicle from a list passed in serialized form. onCreate turns
 * the "veiculos" byte array back into a list and hands it to an AllVehiclesFragment placed in the
 * container. It then wires the search field so that every text change filters that fragment's
 * lists.
 */
package br.com.belvenix.velotrack.app.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.fragments.AllVehiclesFragment;
import br.com.belvenix.velotrack.app.util.Serializador;

import java.util.List;

/**
 * Vehicle picker: a search field over AllVehiclesFragment, which returns the chosen vehicle's code
 * with result code PrincipalActivity.VEICULOS_RESULT_CODE.
 */
public class VeiculosActivity extends AppCompatActivity {

    private AllVehiclesFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veiculos);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra holds bytes produced by Serializador, so the caller has to serialize the list
        // with the same class.
        List<Veiculo> veiculos = new Serializador<Veiculo>().deserializarLista(getIntent().getByteArrayExtra("veiculos"));

        // Kept in a field because the search listener calls the fragment directly.
        mFragment = new AllVehiclesFragment(veiculos);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.veiculos_container, mFragment)
                .commit();

        EditText busca = findViewById(R.id.veiculos_busca);
        busca.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field restores the full list instead of searching for an empty
                // string; any other text, even a single character, runs a search.
                if (s.length() == 0) {
                    mFragment.resetItens();
                } else {
                    mFragment.searchLists(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
