package br.com.belvenix.velotrack.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Offers the map apps for the point in the "lat"/"lng" arguments. With "comeFrom" equal to
 * "navigateTo" the chosen app navigates to the point; otherwise it only shows it.
 */
public class ChooseMapDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Double lat = (Double) getArguments().getSerializable("lat");
        final Double lng = (Double) getArguments().getSerializable("lng");
        final boolean navegar = "navigateTo".equals(getArguments().getSerializable("comeFrom"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Abrir com");
        builder.setItems(new String[] { "Google Maps", "Waze" }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String uri;
                if (which == 0) {
                    uri = navegar ? "google.navigation:q=" + lat + "," + lng
                            : "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
                } else {
                    uri = "https://waze.com/ul?ll=" + lat + "," + lng + (navegar ? "&navigate=yes" : "");
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            }
        });
        return builder.create();
    }
}
