/*
 * Entry screen that either skips straight to PrincipalActivity or asks for credentials. onCreate
 * checks the stored session first; when a user is found it returns before any view, dialog or web
 * service is set up. Otherwise a tap on the button checks the fields and starts TaskLogin.
 * TaskLogin shows a non-cancelable dialog and calls the web service on a background thread. On
 * success it opens the main screen and finishes this one.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;

/**
 * Launcher screen. With a user already stored it goes straight to the map; otherwise it asks for
 * e-mail and password. It is also where an expired session lands.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEmail;

    private EditText mSenha;

    private Button mBtnEntrar;

    private ProgressDialog mDialogCarregando;

    private WebServiceVelotrack mWebServiceVelotrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return matters: on this path the layout, web service and dialog fields stay
        // null.
        if (VelotrackSession.getInstance(this).carregar() != null) {
            abrirPrincipal();
            return;
        }

        setContentView(R.layout.activity_login);

        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);

        mEmail = findViewById(R.id.login_email);
        mSenha = findViewById(R.id.login_password);
        mBtnEntrar = findViewById(R.id.login_entrar);
        // The activity is itself the listener, and this button is the only view registered with
        // it, so onClick needs no view id check.
        mBtnEntrar.setOnClickListener(this);

        mDialogCarregando = new ProgressDialog(this);
        mDialogCarregando.setMessage(getString(R.string.obtendo_informacoes_aguarde));
        mDialogCarregando.setCancelable(false);
    }

    @Override
    public void onClick(View view) {
        String email = mEmail.getText().toString();
        String senha = mSenha.getText().toString();

        // The e-mail is trimmed only for this emptiness check and is sent as typed. The password
        // is checked exactly as typed.
        if (email.trim().length() == 0 || senha.length() == 0) {
            Toast.makeText(this, "Preencha o e-mail e a senha.", Toast.LENGTH_LONG).show();
            return;
        }

        new TaskLogin().execute(email, senha);
    }

    private void abrirPrincipal() {
        startActivity(new Intent(this, PrincipalActivity.class));
        // finish removes the login screen from the back stack, so Back from the main screen does
        // not return here.
        finish();
    }

    /**
     * Logs in off the main thread. login stores the user in the session itself and returns null
     * when the server refuses the credentials.
     */
    private class TaskLogin extends AsyncTask<String, Void, Usuario> {

        /**
         * Set only when the host cannot be resolved. Both that case and refused credentials give
         * null, so onPostExecute uses this flag to choose the message.
         */
        private boolean semConexao = false;

        @Override
        protected void onPreExecute() {
            mDialogCarregando.show();
        }

        @Override
        protected Usuario doInBackground(String... params) {
            try {
                return mWebServiceVelotrack.login(params[0], params[1]);
            } catch (UnknownHostException e) {
                semConexao = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Usuario usuario) {
            // Dismissed before any branch, so the dialog closes whatever the outcome.
            mDialogCarregando.dismiss();

            if (usuario != null) {
                abrirPrincipal();
            } else if (semConexao) {
                Toast.makeText(LoginActivity.this, "Sem conexão com a internet.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(LoginActivity.this, "E-mail ou senha inválidos.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
