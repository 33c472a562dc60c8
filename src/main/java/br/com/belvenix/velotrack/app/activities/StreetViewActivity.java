/*
 * Opens a Street View panorama at a position passed as text. onCreate splits the "coordenadas"
 * extra and builds a LatLng from it. Once the panorama fragment in the layout reports ready, it
 * moves the panorama to that point.
 */
package br.com.belvenix.velotrack.app.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Street View panorama at the point in the "coordenadas" extra, written as "pos,lat,lng".
 */
public class StreetViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Field 0 is skipped; only the second and third fields are read. For example,
        // "pos,-23.55,-46.63" gives latitude -23.55 and longitude -46.63.
        String[] coordenadas = getIntent().getStringExtra("coordenadas").split(",");
        final LatLng posicao = new LatLng(Double.parseDouble(coordenadas[1]), Double.parseDouble(coordenadas[2]));

        SupportStreetViewPanoramaFragment fragment = (SupportStreetViewPanoramaFragment)
                getSupportFragmentManager().findFragmentById(R.id.street_view_panorama);

        // The panorama arrives asynchronously, so the position is held in a final local and
        // applied only in the ready callback.
        fragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                panorama.setPosition(posicao);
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
