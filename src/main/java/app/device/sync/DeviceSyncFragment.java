package app.device.sync;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.device.DeviceActivity;
import com.melmelin.magnummobile.device.DeviceStatus;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;

import common.AppState;

import n1.g_2;
import n1.i_2;
import n1.j_2;
import n1.k_2;

import q1.d_2;

import r1.e_2;

public class DeviceSyncFragment extends Fragment implements
        androidx.core.app.a_2.c_2, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private LineChart chart;
    private SeekBar sb_ping;
    private TextView sb_ping_tv;
    private DeviceActivity deviceActivity;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private Switch switchInversion;
    /**
     * Inflated once in r0 and reused; later calls to r0 return this same view with its chart and
     * listeners.
     */
    private View view=null;

    /**
     * Both arguments are ignored; the result depends only on the chart's left axis.
     */
    private float getLeftAxisValue(e_2 dataSet, d_2 provider)
    {
        return chart.getAxisLeft().l();
    }

    /**
     * Each sample becomes a point with its array index as x, so 100 samples give x from 0 to 99.
     * The points of the first data set are replaced in place.
     */
    private void setChartData(int[] raw_signal)
    {
        ArrayList<i_2> values=new ArrayList<>();
        for(int i = 0; i< raw_signal.length; i++)
        {
            values.add(new i_2(i,(float)raw_signal[i]));
        }
        k_2 set=(k_2)(((j_2)chart.getData()).e(0));
        set.w0(values);
        ((j_2)chart.getData()).r();
        chart.s();
        chart.invalidate();
    }

    @Override
    public void n0(Bundle savedInstanceState)
    {
        super.n0(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each progress step is 1/20 ms, so progress 50 shows "2.5 мс".
        sb_ping_tv.setText(progress / 20.0 + " мс");
        chart.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Settings are sent only when the user lets go of the thumb, not on every step.
        pushSettings(AppState.deviceStatus);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        pushSettings(AppState.deviceStatus);
    }

    /**
     * extraEnabled stays true while controls are set from device data, so listener callbacks do
     * not send those values back through pushSettings. It is cleared on both the normal path and
     * the ClassCastException path.
     */
    public void loadSettings(DeviceStatus status)
    {
        status.extraEnabled=true;
        try
        {
            setChartData(status.rawBuffer);
            if(status.extendedFormat)
                deviceActivity.updateLoadStatus(8,"Идет загрузка данных...");
            chart.invalidate();

            // Control values are copied only after the fragment became visible, which sets
            // extendedFormat.
            if(status.extendedFormat)
            {
                sb_ping.setProgress(status.limitB);
                onProgressChanged(sb_ping,status.limitB,false);
                switchInversion.setChecked(status.limitA==1);
            }

            // Listeners are attached only after the first values are set. The flag is then
            // cleared, so this block runs once per visibility change.
            if(status.extendedFormat)
            {
                status.extendedFormat=false;
                switchInversion.setOnCheckedChangeListener(this);
                sb_ping.setOnSeekBarChangeListener(this);
                if(status.protocol== DeviceStatus.ProtocolVersion.Magnum30)
                    switchInversion.setVisibility(View.VISIBLE);
                else
                    switchInversion.setVisibility(View.GONE);
            }
            status.extraEnabled=false;
        }
        catch (ClassCastException e1)
        {
            status.extraEnabled=false;
        }

    }

    @Override
    public View r0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation is skipped when a cached view exists.
        if(view==null)
        {
            view = inflater.inflate(R.layout.settings_device_sync, container, false);

            sb_ping_tv = view.findViewById(R.id.tvPing);
            sb_ping = view.findViewById(R.id.sbPing);
            chart = view.findViewById(R.id.chart1);
            switchInversion = view.findViewById(R.id.switchInversion);

            chart.Q(0,0,0,0);
            chart.getDescription().g(false);
            chart.setTouchEnabled(false);

            // disable scaling and dragging
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);

            chart.setPinchZoom(false);

            chart.setDrawGridBackground(false);
            chart.setMaxHighlightDistance(300);

            k_2 set1 = new k_2(new ArrayList<i_2>(),"DataSet 1");

            set1.F0(k_2.a_2.CUBIC_BEZIER);
            set1.C0(0.2f);
            set1.z0(false);
            set1.D0(false);
            set1.A0(3f);
            set1.B0(4f);
            set1.r0(Color.rgb(0,185,100));
            set1.y0(false);
            set1.E0(this::getLeftAxisValue);

            g_2<e_2> data = new j_2(set1);
            data.t(9f);
            data.s(false);

            // set data
            chart.setData(data);

            m1.a_2 xAxis = chart.getXAxis();
            xAxis.E(135f);
            xAxis.F(0f);
            xAxis.H(false);
            xAxis.G(false);
            xAxis.D();

            m1.a_2 leftAxis = chart.getAxisLeft();
            leftAxis.E(255f);
            leftAxis.F(0f);
            leftAxis.G(false);
            leftAxis.H(false);
            chart.getAxisRight().g(false);
            chart.getLegend().g(false);

            // deviceActivity stays null until this point, and y1 checks for that.
            deviceActivity=(DeviceActivity) i();

        }
        return view;
    }

    private void pushSettings(DeviceStatus st)
    {
        // Skipped while loadSettings is writing controls from device data.
        if(!st.extraEnabled)
        {
            if(switchInversion.isChecked())
                st.limitA =1;
            else
                st.limitA =0;
            // The cast keeps only the low 8 bits of the progress value.
            st.limitB =(byte)sb_ping.getProgress();
            deviceActivity.changesPending=true;
            deviceActivity.sendCommand(st.buildConfigPacket());
        }
    }

    @Override
    public void y1(boolean isVisibleToUser)
    {
        super.y1(isVisibleToUser);
        // Fresh data is requested each time the tab is shown, once the view exists.
        if (isVisibleToUser)
        {
            if(deviceActivity!=null)
            {
                AppState.deviceStatus.extendedFormat =true;
                deviceActivity.updateLoadStatus(0,"Идет загрузка данных...");
            }
        }
    }
}
