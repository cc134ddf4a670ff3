/*
 * Shows live readings of the current device and lets the user edit its settings, all through the
 * shared AppState.deviceStatus. Incoming packets reach updateUi, which moves six level bars and
 * their markers and updates the alarm and jammer counters every time, but reloads the setting
 * controls only when extendedFormat is set. setUserVisibleHint sets that flag when the page
 * becomes visible, so the next packet causes the full reload, which also attaches the control
 * listeners. User edits on radios, spinners, the seek bar or the apply button go to applyToDevice,
 * which copies all controls into deviceStatus and sends a packet through deviceActivity.
 */
package app.device.sync;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.device.DeviceActivity;
import com.melmelin.magnummobile.device.DeviceStatus;

import java.util.Objects;

import common.AppState;

/**
 * Settings screen for the current device. While updateUi writes device values into the controls,
 * updatingUi is true, so listener callbacks fired by those writes send nothing back.
 */
public class DeviceSettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
        SeekBar.OnSeekBarChangeListener {
    private View rootView = null;
    private DeviceActivity deviceActivity;
    private TextView firmwareText;
    private TextView top3Text;
    private TextView thresholdText;
    private TextView alarmText;
    private TextView jammerText;
    private View divider1, divider2, divider3, divider4, divider5, divider6;
    private View seekDivider;
    private ProgressBar levelBar1, levelBar2, levelBar3, levelBar4, levelBar5, levelBar6;
    private RadioButton txRadio1, txRadio2, txRadio3,
            noiseRadio1, noiseRadio2, jammerRadio1, jammerRadio2,
            gainOneRadio, gainTwoRadio;
    private Spinner volumeSpinner, toneSpinner, durationSpinner;
    private LinearLayout updownLayout, signal3Layout, soundLayout;
    private RadioGroup noiseGroup;
    private ImageView alarmImage, jammerImage;
    private SeekBar updownSeekBar;
    private Button cancelButton;
    /**
     * Read from layout params in onCreateView; setViewOffset treats barHeight as the span of 250
     * steps and each margin as the top position of a marker at level zero.
     */
    private double barHeight, baseMargin, seekMargin;

    // Заповнюємо Spinners з масивів
    private void initSpinner(View rootView, int arr_id, int spinner_id) {
        Spinner spinner = rootView.findViewById(spinner_id);
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(Objects.requireNonNull(getActivity()), arr_id, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Відправка даних в DeviceActivity
    private void applyToDevice(boolean btn_apply, DeviceStatus device) {
        // Поки UI оновлюється з даних пристрою, нічого не відправляємо
        if (device.updatingUi) return;

        // Поріг спрацювання
        device.threshold = (byte) updownSeekBar.getProgress();

        // Рівень передавача (значення на передачу)
        if (txRadio2.isChecked()) {
            // These codes must match the ones updateUi compares against (0, 7, 10). For any other
            // txLevel, updateUi sets none of the three radios checked.
            device.txLevel = 7;
        } else if (txRadio3.isChecked()) {
            device.txLevel = 10;
        } else {
            device.txLevel = 0;
        }

        // Параметри звуку
        device.volume = (byte) volumeSpinner.getSelectedItemPosition();
        // The spinner position itself is stored as the value, and updateUi turns the value back
        // into a position with a clamp, so volume, tone and duration round-trip by index.
        device.tone = (byte) toneSpinner.getSelectedItemPosition();
        device.duration = (byte) durationSpinner.getSelectedItemPosition();

        // Глушилка включена/відключена
        if (jammerRadio2.isChecked()) {
            // Jammer and gain each send 1 for the second radio and 0 otherwise, the two values
            // updateUi compares against.
            device.jammer = 1;
        } else {
            device.jammer = 0;
        }

        // Тип шуму
        if (noiseRadio2.isChecked()) {
            // Sent as 2, but updateUi checks noise radio 2 for any non-zero noise. Every
            // non-zero value therefore reads back as the same choice.
            device.noise = 2;
        } else {
            device.noise = 0;
        }

        // Посилення
        if (gainTwoRadio.isChecked()) {
            device.gain = 1;
        } else {
            device.gain = 0;
        }

        // Set for every send, including those started by listeners, not only by the apply button.
        deviceActivity.changesPending = true;
        // buildStatusPacket gets true only from the apply button in onClick; listener-driven sends
        // pass false. Each call carries every setting, since all fields above are rebuilt from the
        // controls.
        deviceActivity.sendCommand(device.buildStatusPacket(btn_apply));
    }

    // Зміщення позначки рівня
    private void setViewOffset(View element, int level, double offset) {
        // Only the top margin changes; the other three margins are written back as they were.
        ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) element.getLayoutParams();
        // Top margin = offset + barHeight / 250 * level; callers pass negative levels, so higher
        // values move the marker up. Example: barHeight 500, offset 520, level -100 gives 520 -
        // 200 = 320.
        l.setMargins(l.leftMargin, (int) (offset + barHeight / 250.0 * level), l.rightMargin, l.bottomMargin);
        element.setLayoutParams(l);
    }

    // Оновлення UI
    @SuppressLint("SetTextI18n")
    public void updateUi(DeviceStatus device) {
        device.updatingUi = true;
        try {
            // The animated setProgress(int, boolean) overload exists only from API level 24 (N);
            // older releases use the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                levelBar1.setProgress(device.readingR, true);
                levelBar2.setProgress(device.readingS, true);
                levelBar3.setProgress(device.readingT, true);
                levelBar4.setProgress(device.readingU, true);
                levelBar5.setProgress(device.readingV, true);
                levelBar6.setProgress(device.readingW, true);
            } else {
                levelBar1.setProgress(device.readingR);
                levelBar2.setProgress(device.readingS);
                levelBar3.setProgress(device.readingT);
                levelBar4.setProgress(device.readingU);
                levelBar5.setProgress(device.readingV);
                levelBar6.setProgress(device.readingW);
            }
            // Each marker is offset from baseMargin by its matching max field on every packet, not
            // only during the full reload.
            setViewOffset(divider1, -device.maxR, baseMargin);
            setViewOffset(divider2, -device.maxS, baseMargin);
            setViewOffset(divider3, -device.maxT, baseMargin);
            setViewOffset(divider4, -device.maxU, baseMargin);
            setViewOffset(divider5, -device.maxV, baseMargin);
            setViewOffset(divider6, -device.maxW, baseMargin);

            alarmText.setText(String.valueOf(device.alarmCount));
            jammerText.setText(String.valueOf(device.jammerCount));

            // Both indicators swap between the alarm_on and alarm_off drawables according to their
            // active flags.
            alarmImage.setBackground(device.alarmActive ?
                    ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), R.drawable.alarm_on) :
                    ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), R.drawable.alarm_off));
            jammerImage.setBackground(device.jammerActive ?
                    ContextCompat.getDrawable(getActivity(), R.drawable.alarm_on) :
                    ContextCompat.getDrawable(getActivity(), R.drawable.alarm_off));

            // For the old protocol the threshold marker and text follow every packet; other
            // protocols set them only in the full reload below.
            if (device.protocol == DeviceStatus.ProtocolVersion.Old) {
                setViewOffset(seekDivider, -device.threshold, seekMargin);
                thresholdText.setText(String.valueOf(device.threshold));
            }

            // Full reload, done once after setUserVisibleHint sets extendedFormat. Listeners are detached first so
            // that setChecked, setSelection and setProgress trigger no callbacks. This also covers
            // onProgressChanged, which updatingUi does not guard.
            if (device.extendedFormat) {
                jammerRadio1.setOnCheckedChangeListener(null);
                gainOneRadio.setOnCheckedChangeListener(null);
                noiseRadio1.setOnCheckedChangeListener(null);
                jammerRadio2.setOnCheckedChangeListener(null);
                gainTwoRadio.setOnCheckedChangeListener(null);
                noiseRadio2.setOnCheckedChangeListener(null);

                txRadio1.setOnCheckedChangeListener(null);
                txRadio2.setOnCheckedChangeListener(null);
                txRadio3.setOnCheckedChangeListener(null);

                volumeSpinner.setOnItemSelectedListener(null);
                toneSpinner.setOnItemSelectedListener(null);
                durationSpinner.setOnItemSelectedListener(null);

                // Magnum30 shows the noise group, sound block, third signal row and seek bar and
                // hides updownLayout; any other protocol gets the reverse. The cancel button is
                // hidden in both cases.
                if (device.protocol == DeviceStatus.ProtocolVersion.Magnum30) {
                    noiseGroup.setVisibility(View.VISIBLE);
                    soundLayout.setVisibility(View.VISIBLE);

                    cancelButton.setVisibility(View.GONE);

                    top3Text.setVisibility(View.VISIBLE);
                    signal3Layout.setVisibility(View.VISIBLE);
                    updownLayout.setVisibility(View.GONE);
                    updownSeekBar.setVisibility(View.VISIBLE);
                } else {
                    noiseGroup.setVisibility(View.GONE);
                    soundLayout.setVisibility(View.GONE);

                    cancelButton.setVisibility(View.GONE);

                    top3Text.setVisibility(View.GONE);
                    signal3Layout.setVisibility(View.GONE);
                    updownLayout.setVisibility(View.VISIBLE);
                    updownSeekBar.setVisibility(View.GONE);
                }

                updownSeekBar.setOnSeekBarChangeListener(null);

                // Only the seek bar position is clamped to 10..250; the marker and text below use
                // the raw threshold. Example: threshold 5 puts the bar at 10 but shows "5".
                updownSeekBar.setProgress(Math.min(Math.max(device.threshold, 10), 250));
                setViewOffset(seekDivider, -device.threshold, seekMargin);
                thresholdText.setText(String.valueOf(device.threshold));

                // Встановлюємо активний РБ
                txRadio1.setChecked(device.txLevel == 0);
                txRadio2.setChecked(device.txLevel == 7);
                txRadio3.setChecked(device.txLevel == 10);

                // Values are clamped to positions 0..16, 0..15 and 0..7, so a volume of 20 selects
                // position 16. The false argument turns off the selection animation.
                volumeSpinner.setSelection(Math.min(Math.max(device.volume, 0), 16), false);
                toneSpinner.setSelection(Math.min(Math.max(device.tone, 0), 15), false);
                durationSpinner.setSelection(Math.min(Math.max(device.duration, 0), 7), false);

                // Встановлюємо активний перемикач
                jammerRadio1.setChecked(device.jammer == 0);
                gainOneRadio.setChecked(device.gain == 0);
                noiseRadio1.setChecked(device.noise == 0);

                jammerRadio2.setChecked(device.jammer == 1);
                gainTwoRadio.setChecked(device.gain == 1);
                noiseRadio2.setChecked(device.noise != 0);

                // Listeners are attached only here, so radios, spinners and the seek bar send
                // nothing until the first full reload has run.
                jammerRadio1.setOnCheckedChangeListener(this);
                gainOneRadio.setOnCheckedChangeListener(this);
                noiseRadio1.setOnCheckedChangeListener(this);

                jammerRadio2.setOnCheckedChangeListener(this);
                gainTwoRadio.setOnCheckedChangeListener(this);
                noiseRadio2.setOnCheckedChangeListener(this);

                txRadio1.setOnCheckedChangeListener(this);
                txRadio2.setOnCheckedChangeListener(this);
                txRadio3.setOnCheckedChangeListener(this);

                volumeSpinner.setOnItemSelectedListener(this);
                toneSpinner.setOnItemSelectedListener(this);
                durationSpinner.setOnItemSelectedListener(this);

                updownSeekBar.setOnSeekBarChangeListener(this);

                firmwareText.setText("Версия прошивки: " + AppState.firmwareVersion);

                // Cleared so later packets refresh only readings and alarms, until setUserVisibleHint sets it
                // again.
                device.extendedFormat = false;

                // Ends the loading status that setUserVisibleHint started.
                deviceActivity.updateLoadStatus(View.GONE, "Идет загрузка данных...");
            }
            // Cleared on both the normal path and the ClassCastException path, so applyToDevice is
            // not left blocked after a cast failure during the update.
            device.updatingUi = false;
        } catch (ClassCastException e) {
            device.updatingUi = false;
        }
    }

    // Обробка натискань кнопок
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Both buttons get this listener in onCreateView; any other id falls through with no
        // action.
        switch (v.getId()) {
            case R.id.btn_set_alarm:
                applyToDevice(true, AppState.deviceStatus);
                break;
            case R.id.btn_clear_max:
                // Nothing on screen is redrawn here; the next updateUi call shows the state after
                // the reset.
                AppState.deviceStatus.reset();
                break;
        }
    }

    // Слушалка елементів RadioButton
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean onCheckedChanged) {
        // Fires for each attached radio whose state changes, in any group; applyToDevice reads
        // every control, so each call sends the full current settings.
        applyToDevice(false, AppState.deviceStatus);
    }

    // Слушалка елементів Spinner
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The position arguments go unused, since applyToDevice reads all spinners directly.
        applyToDevice(false, AppState.deviceStatus);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    // Слушалка елемента SeekBar
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Moves the marker and text live while dragging without sending; the value goes to the
        // device once, in onStopTrackingTouch.
        setViewOffset(seekDivider, -i, seekMargin);
        thresholdText.setText(String.valueOf(i));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends once when the user releases the thumb, using the final progress.
        applyToDevice(false, AppState.deviceStatus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and field bindings are built once and reused on later onCreateView calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.settings_device_fragment, container, false);

            initSpinner(rootView, R.array.volume_array, R.id.Spinner_Volume);
            initSpinner(rootView, R.array.tone_array, R.id.Spinner_Tone);
            initSpinner(rootView, R.array.duration_array, R.id.Spinner_Duration);

            // Найдем нужные элементы
            firmwareText = rootView.findViewById(R.id.tvFirmwareDevice);

            updownLayout = rootView.findViewById(R.id.llupdown);
            noiseGroup = rootView.findViewById(R.id.RGNoise);
            soundLayout = rootView.findViewById(R.id.llSound);

            cancelButton = rootView.findViewById(R.id.btnCancel);

            updownSeekBar = rootView.findViewById(R.id.seekupdown);
            seekDivider = rootView.findViewById(R.id.div_seek);

            top3Text = rootView.findViewById(R.id.tvTop3);
            signal3Layout = rootView.findViewById(R.id.llSignal3);

            levelBar1 = rootView.findViewById(R.id.pb1);
            levelBar2 = rootView.findViewById(R.id.pb2);
            levelBar3 = rootView.findViewById(R.id.pb3);
            levelBar4 = rootView.findViewById(R.id.pb4);
            levelBar5 = rootView.findViewById(R.id.pb5);
            levelBar6 = rootView.findViewById(R.id.pb6);

            divider1 = rootView.findViewById(R.id.div1);
            divider2 = rootView.findViewById(R.id.div2);
            divider3 = rootView.findViewById(R.id.div3);
            divider4 = rootView.findViewById(R.id.div4);
            divider5 = rootView.findViewById(R.id.div5);
            divider6 = rootView.findViewById(R.id.div6);

            txRadio1 = rootView.findViewById(R.id.RB_TX_1);
            txRadio2 = rootView.findViewById(R.id.RB_TX_2);
            txRadio3 = rootView.findViewById(R.id.RB_TX_3);

            noiseRadio1 = rootView.findViewById(R.id.RB_Noise_1);
            noiseRadio2 = rootView.findViewById(R.id.RB_Noise_2);

            jammerRadio1 = rootView.findViewById(R.id.RB_Jamer_1);
            jammerRadio2 = rootView.findViewById(R.id.RB_Jamer_2);

            gainOneRadio = rootView.findViewById(R.id.RB_Gain_1);
            gainTwoRadio = rootView.findViewById(R.id.RB_Gain_2);

            volumeSpinner = rootView.findViewById(R.id.Spinner_Volume);
            toneSpinner = rootView.findViewById(R.id.Spinner_Tone);
            durationSpinner = rootView.findViewById(R.id.Spinner_Duration);

            thresholdText = rootView.findViewById(R.id.tvThreshold);

            alarmText = rootView.findViewById(R.id.tvAlarm);
            alarmImage = rootView.findViewById(R.id.imageAlarm);

            jammerImage = rootView.findViewById(R.id.imageJammer);
            jammerText = rootView.findViewById(R.id.tvJammer);

            Button btn_clear_max = rootView.findViewById(R.id.btn_clear_max);
            Button btn_set_alarm = rootView.findViewById(R.id.btn_set_alarm);

            // Only the two buttons get listeners here; the remaining controls are wired in the
            // full reload of updateUi.
            btn_clear_max.setOnClickListener(this);
            btn_set_alarm.setOnClickListener(this);

            // Sizes come from layout params, so they are the declared layout values, not measured
            // ones; the top margin of divider6 serves as the zero line for all six markers.
            barHeight = ((ViewGroup.MarginLayoutParams) levelBar1.getLayoutParams()).height;

            baseMargin = ((ViewGroup.MarginLayoutParams) divider6.getLayoutParams()).topMargin;
            seekMargin = ((ViewGroup.MarginLayoutParams) seekDivider.getLayoutParams()).topMargin;

            // Set after all views are found; setUserVisibleHint checks it for null, so a
            // visibility hint before the view exists does nothing.
            deviceActivity = (DeviceActivity) getActivity();

            TextView deviceName = rootView.findViewById(R.id.tvNameDevice);
            deviceName.setText(AppState.deviceName);
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The flag lives on the shared deviceStatus, so it stays set until updateUi consumes it on
        // the next packet.
        if (visible && deviceActivity != null) {
            AppState.deviceStatus.extendedFormat = true;
            // Показуємо завантаження; з наступним пакетом оновлюються всі налаштування
            deviceActivity.updateLoadStatus(View.VISIBLE, "Идет загрузка данных...");
        }
    }
}
