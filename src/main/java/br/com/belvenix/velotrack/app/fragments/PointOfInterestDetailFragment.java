package br.com.belvenix.velotrack.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.belvenix.velotrack.app.Models.PointInterest;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;

/**
 * Bottom panel for the point of interest in the "poi" argument: its name and radius can be edited
 * and saved, or the point deleted. Either way the panel closes and the points are reloaded.
 */
public class PointOfInterestDetailFragment extends Fragment {

    private PointInterest poi;

    private EditText name;

    private EditText radius;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        poi = (PointInterest) getArguments().getSerializable("poi");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_of_interest_detail, container, false);

        name = view.findViewById(R.id.poi_detail_name);
        radius = view.findViewById(R.id.poi_detail_radius);
        name.setText(poi.name);
        radius.setText(String.valueOf(poi.radius));

        view.findViewById(R.id.poi_detail_save).setOnClickListener(v -> save());
        view.findViewById(R.id.poi_detail_delete).setOnClickListener(v -> send(true));
        view.findViewById(R.id.poi_detail_close).setOnClickListener(v -> close());

        return view;
    }

    private void save() {
        String newName = name.getText().toString().trim();
        String newRadius = radius.getText().toString().trim();

        if (newName.length() == 0 || newRadius.length() == 0) {
            Toast.makeText(getActivity(), "Informe o nome e o raio do ponto de interesse.", Toast.LENGTH_LONG).show();
            return;
        }

        poi.name = newName;
        poi.radius = Double.parseDouble(newRadius);
        send(false);
    }

    /**
     * Sends the edit, or the deletion, off the main thread; on success closes the panel and
     * reloads the points on the map.
     */
    private void send(final boolean delete) {
        final PrincipalActivity activity = (PrincipalActivity) getActivity();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Usuario user = VelotrackSession.getInstance(activity).carregar();
                    WebServiceVelotrack webService = WebServiceVelotrack.getInstance(activity);
                    final boolean success = delete
                            ? webService.deletePointOfInterest(user.getCustomerId(), user.getDescUidRetorno(), poi)
                            : webService.editPointOfInterest(user.getCustomerId(), user.getDescUidRetorno(), poi);

                    activity.runOnUiThread(() -> {
                        if (success) {
                            close();
                            activity.getPointsOfInterest();
                        } else {
                            Toast.makeText(activity, delete ? "Não foi possível excluir o ponto de interesse."
                                    : "Não foi possível salvar o ponto de interesse.", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (UnknownHostException e) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show());
                }
            }
        }).start();
    }

    private void close() {
        getParentFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                .remove(this)
                .commit();

        ((PrincipalActivity) getActivity()).poiFragmentIsShown = false;
    }
}
