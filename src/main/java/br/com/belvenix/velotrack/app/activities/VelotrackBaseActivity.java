package br.com.belvenix.velotrack.app.activities;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

/**
 * Base of the screens that share the UI handler, the web service, the logged-in user and a
 * loading dialog. Subclasses call initActivity right after setContentView, then loadSession.
 */
public abstract class VelotrackBaseActivity extends AppCompatActivity {

    protected Handler mHandler;

    protected WebServiceVelotrack mWebServiceVelotrack;

    protected Menu mMenu;

    protected Usuario usuarioLogado;

    private ProgressDialog mDialogCarregando;

    protected void initActivity() {
        // A Handler made without a looper binds to the calling thread's looper, which is the main
        // one when called from onCreate.
        mHandler = new Handler();
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDialogCarregando = new ProgressDialog(this);
        mDialogCarregando.setMessage(getString(R.string.obtendo_informacoes_aguarde));
        // The dialog cannot be cancelled, so it stays until hideLoading.
        mDialogCarregando.setCancelable(false);
    }

    protected void loadSession() {
        // This is null when no user is stored; screens that read usuarioLogado call this in
        // onCreate.
        usuarioLogado = VelotrackSession.getInstance(this).carregar();
    }

    protected void startLoading() {
        showLoading();
    }

    protected void showLoading() {
        showLoading(getString(R.string.obtendo_informacoes_aguarde));
    }

    protected void showLoading(String message) {
        // One dialog serves every call, so the message is set again each time.
        mDialogCarregando.setMessage(message);
        mDialogCarregando.show();
    }

    /**
     * Also called from worker threads: Dialog.dismiss posts itself to the dialog's own thread.
     */
    protected void hideLoading() {
        mDialogCarregando.dismiss();
    }
}
