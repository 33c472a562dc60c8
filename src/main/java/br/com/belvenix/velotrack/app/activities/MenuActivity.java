/*
 * Shows the customer's menu buttons in a three-column grid. onCreate builds an empty adapter, then
 * loadMenu shows the loading dialog and fetches the items on a plain worker thread. The fetched
 * list is handed to the adapter on the UI thread. A failed host lookup becomes a toast posted
 * through the base class handler, and the dialog is hidden at the end of the worker run.
 */
package br.com.belvenix.velotrack.app.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.components.MenuRecyclerViewAdapter;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Grid of the customer's menu buttons, fetched from the server for the user in the "user" extra.
 */
public class MenuActivity extends VelotrackBaseActivity {

    private MenuRecyclerViewAdapter mAdapter;

    private Usuario mUsuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Must come before loadMenu, which uses the dialog, handler and web service that
        // initActivity creates.
        initActivity();

        // This screen takes the user from the extra rather than from loadSession; that user's
        // customer id and return uid key the request.
        mUsuario = (Usuario) getIntent().getSerializableExtra("user");

        RecyclerView recyclerView = findViewById(R.id.menu_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new MenuRecyclerViewAdapter(this);
        recyclerView.setAdapter(mAdapter);

        loadMenu();
    }

    private void loadMenu() {
        startLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Written fully qualified because android.view.MenuItem is already imported
                    // for the options menu.
                    final List<br.com.belvenix.velotrack.app.Models.MenuItem> itens =
                            mWebServiceVelotrack.getMenuActions(mUsuario.getCustomerId(), mUsuario.getDescUidRetorno());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setItens(itens);
                        }
                    });
                } catch (UnknownHostException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MenuActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Reached after success and after a failed host lookup alike, so the dialog closes
                // in both cases.
                hideLoading();
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
