package br.com.belvenix.velotrack.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.google.android.gms.maps.model.LatLng;

import java.net.UnknownHostException;

/**
 * Bottom panel that names a new point of interest at the "lat"/"lgn" arguments, where
 * PrincipalActivity draws a preview circle while the panel is open.
 */
public class PointOfInterestAddFragment extends Fragment {

    private LatLng point;

    private EditText name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        point = new LatLng((Double) getArguments().getSerializable("lat"), (Double) getArguments().getSerializable("lgn"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_of_interest_add, container, false);

        name = view.findViewById(R.id.poi_add_name);
        view.findViewById(R.id.poi_add_save).setOnClickListener(v -> save());
        view.findViewById(R.id.poi_add_cancel).setOnClickListener(v -> close());

        return view;
    }

    private void save() {
        final String interestPointName = name.getText().toString().trim();

        if (interestPointName.length() == 0) {
            Toast.makeText(getActivity(), "Informe o nome do ponto de interesse.", Toast.LENGTH_LONG).show();
            return;
        }

        final PrincipalActivity activity = (PrincipalActivity) getActivity();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Usuario user = VelotrackSession.getInstance(activity).carregar();
                    final boolean success = WebServiceVelotrack.getInstance(activity)
                            .addPointOfInterest(user.getCustomerId(), user.getDescUidRetorno(), interestPointName, point);

                    activity.runOnUiThread(() -> {
                        if (success) {
                            close();
                            activity.getPointsOfInterest();
                        } else {
                            Toast.makeText(activity, "Não foi possível salvar o ponto de interesse.", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (UnknownHostException e) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show());
                }
            }
        }).start();
    }

    /**
     * Removes the panel; the second call to openPointOfInterestAddFragment drops the preview
     * circle and clears poiFragmentIsShown.
     */
    private void close() {
        PrincipalActivity activity = (PrincipalActivity) getActivity();

        getParentFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                .remove(this)
                .commit();

        activity.openPointOfInterestAddFragment(point);
    }
}
