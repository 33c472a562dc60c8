/*
 * Lets the user pick a start and end date-time for filtering a vehicle's routes, then returns them
 * to the host activity as its result. The vehicle arrives serialized in the fragment arguments and
 * is restored in onCreate. Tapping either grid sets startDate to choose the target field and opens
 * a date dialog. Its callback writes "dd/MM/yyyy" and opens a time dialog, whose callback appends
 * " HH:mm". Both nested dialogs find this fragment by its container id, so it must be the fragment
 * shown there. The filter button returns the device id and both texts, then finishes the activity.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.util.Serializador;

import java.util.Calendar;

public class VeiculoFiltroRotasFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private Veiculo mVeiculo;
    private GridLayout gridDataInicial;
    private GridLayout gridDataFinal;
    private TextView textViewDataInicial;
    private TextView textViewDataFinal;
    private Button botaoFiltrar;
    /**
     * Chooses which text view the date and time callbacks write to; true means the start field.
     * onTimeSet sets it back to true after each completed pick, and TimePickerFragment reads it to
     * choose 00:00 or 23:59 as the default.
     */
    private Boolean startDate = true;

    /**
     * Stores the vehicle as the "veiculo" byte array in the arguments, which the framework keeps
     * across fragment re-creation; onCreate reads it back under the same key.
     */
    public static VeiculoFiltroRotasFragment newInstance(Veiculo veiculo) {
        Serializador<Veiculo> serializador = new Serializador<Veiculo>();

        VeiculoFiltroRotasFragment fragment = new VeiculoFiltroRotasFragment();
        Bundle args = new Bundle();
        args.putByteArray("veiculo", serializador.serializarObjeto(veiculo));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; data comes
     * only through newInstance's arguments.
     */
    public VeiculoFiltroRotasFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Serializador<Veiculo> serializador = new Serializador<Veiculo>();
            mVeiculo = serializador.deserializarObjeto(getArguments().getByteArray("veiculo"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filtro_rotas, container, false);

        gridDataInicial = view.findViewById(R.id.fragment_filtro_rotas_grid_data_inicio);
        gridDataFinal = view.findViewById(R.id.fragment_filtro_rotas_grid_data_fim);
        textViewDataInicial = view.findViewById(R.id.fragment_filtro_rotas_data_inicio);
        textViewDataFinal = view.findViewById(R.id.fragment_filtro_rotas_data_fim);
        botaoFiltrar = view.findViewById(R.id.fragment_filtro_rotas_botao_filtrar);

        gridDataInicial.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startDate = true;
                showDatePicker();
            }
        });

        gridDataFinal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startDate = false;
                showDatePicker();
            }
        });

        botaoFiltrar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // A complete value "DD/MM/YYYY HH:mm" is 16 characters, while a date without a
                // time is 10, so a pick abandoned at the time dialog is rejected here.
                if (textViewDataInicial.getText().length() != 16) {
                    Toast.makeText(getActivity(), "É necessário selecionar a data e hora inicial.", Toast.LENGTH_LONG).show();
                } else if (textViewDataFinal.getText().length() != 16) {
                    Toast.makeText(getActivity(), "É necessário selecionar a data e hora final.", Toast.LENGTH_LONG).show();
                } else {

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("iddevice", mVeiculo.getIdDevice());
                    // The extras carry the displayed CharSequence exactly as shown, not parsed
                    // date values.
                    returnIntent.putExtra("startDate", textViewDataInicial.getText());
                    returnIntent.putExtra("endDate", textViewDataFinal.getText());
                    // setResult followed by finish hands RESULT_OK and these extras to whichever
                    // activity started the host for a result.
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
        if(view.isShown()){
            TextView tv = (startDate) ? textViewDataInicial : textViewDataFinal;
            // DatePicker months are zero-based, hence month+1; day 5 and month 0 give "05/01/"
            // followed by the year. setText replaces any earlier value, including a time from a
            // previous pick.
            tv.setText(String.format("%02d", day) + "/" + String.format("%02d", month+1) + "/" + String.format("%02d", year));
            // Chaining into the time picker means a time is only ever appended to a freshly
            // written date.
            showTimePicker();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(view.isShown()) {
            TextView tv = (startDate) ? textViewDataInicial : textViewDataFinal;
            // Appends to the date already written; hour 9 and minute 5 add " 09:05", which brings
            // the text to the 16 characters the filter button checks.
            tv.setText(tv.getText() + " " + String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
            // Resetting means a later pick targets the start field unless the end grid is tapped
            // again.
            startDate = true;
        }
    }

    public void showDatePicker() {
        DialogFragment date = new DatePickerFragment();
        // Shown through the same fragment manager the dialogs later search for this fragment by
        // id.
        date.show(getFragmentManager(), "datePicker");
    }

    public void showTimePicker() {
        DialogFragment time = new TimePickerFragment();
        time.show(getFragmentManager(), "timePicker");
    }

    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens on today's date; Calendar.MONTH is zero-based, matching what
            // DatePickerDialog expects.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (VeiculoFiltroRotasFragment) getFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo), year, month, day);
            // Hides the calendar view so the date is chosen with the spinners only.
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
            return datePickerDialog;
        }
    }

    public static class TimePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Looks up the host fragment in the espaco_fragments_veiculo container; it serves both
            // as the time-set listener and as the source of startDate.
            VeiculoFiltroRotasFragment fragment = (VeiculoFiltroRotasFragment) getFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo);

            // A 24-hour dialog that defaults to 00:00 for the start and 23:59 for the end, so an
            // untouched end time covers the whole final day.
            return new TimePickerDialog(getActivity(), fragment, (fragment.startDate) ? 0 : 23, (fragment.startDate) ? 0 : 59, true);
        }
    }
}
