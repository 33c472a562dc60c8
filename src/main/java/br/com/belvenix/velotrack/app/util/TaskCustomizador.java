/*
 * Fetches the splash settings on a background thread, then colours the calling screen's support
 * action bar with the splash colour. The screen passed to execute is cast to Context for the web
 * service call and must supply a Handler. Only an AppCompatActivity that has an action bar gets
 * painted.
 */
package br.com.belvenix.velotrack.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.Models.Splash;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;

/**
 * Loads the company's splash data and paints the screen's action bar with its colour.
 */
public class TaskCustomizador extends AsyncTask<VelotrackInterface, Void, Splash> {

    private VelotrackInterface mTela;

    @Override
    protected Splash doInBackground(VelotrackInterface... telas) {
        // Only the first argument is used. It is kept in the field so that onPostExecute, which
        // receives only the result, can still reach the screen.
        mTela = telas[0];
        try {
            return WebServiceVelotrack.getInstance((Context) mTela).getSplash();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Splash splash) {
        // A failed request or a splash without a colour leaves the action bar as it is.
        if (splash == null || splash.color == null) {
            return;
        }
        mTela.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mTela instanceof AppCompatActivity) {
                    ActionBar actionBar = ((AppCompatActivity) mTela).getSupportActionBar();
                    if (actionBar != null) {
                        // Color.parseColor accepts forms such as "#RRGGBB". A value it cannot
                        // parse throws IllegalArgumentException inside this runnable.
                        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(splash.color)));
                    }
                }
            }
        });
    }
}
