/*
 * Edits a Fence object in place and saves it through the web service, either as a new fence or as
 * a change to an existing one. The constructor picks the mode: a fence with no name is treated as
 * new. onCreate copies the fence into the form, and onClick copies the form back into the same
 * object, checks the speed, adds the country prefix to the phone number, then starts the add or
 * edit task. Each task loads the session user and calls the service off the main thread. It then
 * asks PrincipalActivity to reload its fences and closes the dialog, even when the call threw.
 */
package br.com.belvenix.velotrack.app.components;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatEditText;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.bean.Fence;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.util.List;

public class AddFenceDialog extends Dialog implements View.OnClickListener {

    private final PrincipalActivity activity;
    private final Fence fence;
    /**
     * Decides which task runs on save and whether the button is relabelled; only the constructor
     * changes it.
     */
    private Boolean isNew = true;
    private AppCompatEditText editName, editSpeed, editWhatsapp;
    private CheckBox checkBoxIn, checkBoxOut, checkBoxSpeed;
    private final WebServiceVelotrack mWebServiceVelotrack;

    public AddFenceDialog(Activity activity, Fence fence) {
        super(activity);
        // The host must be a PrincipalActivity, or the cast fails while the dialog is being built;
        // its getFences is called after every save.
        this.activity = (PrincipalActivity) activity;
        this.fence = fence;
        if (fence.getName() != null) isNew = false;
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(activity);
    }

    private void add() {
        new TaskAddFence().execute();
    }

    private void edit() {
        new TaskEditFence().execute();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_fence_dialog);

        editName = findViewById(R.id.name_field);
        editSpeed = findViewById(R.id.speed_field);
        editWhatsapp = findViewById(R.id.whatsapp_field);
        checkBoxIn = findViewById(R.id.checkbox_in);
        checkBoxOut = findViewById(R.id.checkbox_out);
        checkBoxSpeed = findViewById(R.id.checkbox_speed);
        Button btn_create = findViewById(R.id.btn_create);

        editName.setText(fence.getName());
        // Initial visibility follows whether a speed is stored, not the state of the speed
        // checkbox; the listener below takes over once the box is clicked.
        if (fence.getSpeed() != null) {
            editSpeed.setText(fence.getSpeed().toString());
            editSpeed.setVisibility(View.VISIBLE);
        } else {
            editSpeed.setVisibility(View.GONE);
        }

        // The stored number may be null (a new fence) or the literal text "null"; both are kept out
        // of the field.
        if(fence.getWhatsapp() != null && !fence.getWhatsapp().equals("null")) {
            editWhatsapp.setText(fence.getWhatsapp());
        }

        checkBoxIn.setChecked(fence.isAlertIn());
        checkBoxOut.setChecked(fence.isAlertOut());
        checkBoxSpeed.setChecked(fence.isAlertSpeed());

        checkBoxSpeed.setOnClickListener(view -> {
            if (checkBoxSpeed.isChecked()) {
                editSpeed.setVisibility(View.VISIBLE);
            } else {
                editSpeed.setVisibility(View.GONE);
            }
        });

        // A new fence keeps the button label from the layout.
        if (!isNew) btn_create.setText("Editar");

        btn_create.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_create) {
            // Name and alert flags are written to the fence before the speed check, so a rejected
            // speed still leaves them changed on the object.
            fence.setName(editName.getText().toString());
            fence.setAlertIn(checkBoxIn.isChecked());
            fence.setAlertOut(checkBoxOut.isChecked());
            fence.setAlertSpeed(checkBoxSpeed.isChecked());
            // Speed is only read when its box is checked; an empty or non-numeric field is asked
            // for again and nothing is sent.
            if (checkBoxSpeed.isChecked()) {
                try {
                    // For example "80" gives 80, while "" or "80 km" throws. With the box
                    // unchecked the fence keeps whatever speed it already had.
                    int speedLimit = Integer.parseInt(editSpeed.getText().toString());
                    fence.setSpeed(speedLimit);
                } catch (NumberFormatException e) {
                    AppHelper.showMessage("É necessário informar a velocidade máxima.", "Campo obrigatório", activity);
                    return;
                }
            }
            String whatsapp = editWhatsapp.getText().toString();
            // An empty field leaves the fence's previous number untouched. A number such as
            // "11999990000" is stored as "+5511999990000"; text containing "+55" anywhere is
            // stored as typed.
            if(!whatsapp.isEmpty()) {
                if(whatsapp.contains("+55")) {
                    fence.setWhatsapp(whatsapp);
                } else {
                    whatsapp = "+55" + whatsapp;
                    fence.setWhatsapp(whatsapp);
                }
            }
            // Both paths return at once; the dialog stays open until the task's onPostExecute
            // dismisses it.
            if (isNew) {
                add();
            } else {
                edit();
            }
        } else {
            dismiss();
        }
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        super.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    public class TaskAddFence extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Usuario usuario = VelotrackSession.getInstance(activity).carregar();
                mWebServiceVelotrack.addFence(usuario.getDescUidRetorno(), usuario.getCustomerId(), fence);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Atualize a lista de fences
            activity.getFences();
            // Dismissed after the refresh request, whether or not the save succeeded.
            dismiss();
        }
    }

    public class TaskEditFence extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Usuario usuario = VelotrackSession.getInstance(activity).carregar();
                mWebServiceVelotrack.editFence(usuario.getDescUidRetorno(), usuario.getCustomerId(), fence);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Atualize a lista de fences
            activity.getFences();
            dismiss();
        }
    }
}
