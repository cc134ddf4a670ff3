/*
 * Shows a device's raw signal buffer as a fixed-scale line chart and lets the user edit two sync
 * settings: ping through a seek bar and inversion through a switch. onCreateView builds the chart
 * once. loadSettings then copies a DeviceStatus into the chart and controls, while pushSettings
 * writes the control values back into AppState.deviceStatus and sends a config packet through the
 * host DeviceActivity. When the page is shown, setUserVisibleHint sets extendedFormat on the
 * shared status, and the next loadSettings uses that flag to apply ping and inversion, attach
 * listeners and clear it. The updatingUi flag on the same status keeps these programmatic updates
 * from being sent back.
 */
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

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.components.AxisBase;

public class DeviceSyncFragment extends Fragment implements
        androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private LineChart chart;
    private SeekBar sb_ping;
    private TextView sb_ping_tv;
    /**
     * Host activity, cast from getActivity in onCreateView; used to show the load status and to
     * send config packets.
     */
    private DeviceActivity deviceActivity;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private Switch switchInversion;
    /**
     * Inflated once in onCreateView and reused; later calls to onCreateView return this same view with its chart and
     * listeners.
     */
    private View view=null;

    /**
     * Fill formatter bound in onCreateView. It ignores both arguments and returns the left axis
     * minimum, which onCreateView sets to 0, so any fill would reach the bottom of the chart.
     */
    private float getLeftAxisValue(ILineDataSet dataSet, LineDataProvider provider)
    {
        return chart.getAxisLeft().getAxisMinimum();
    }

    /**
     * Replaces the points of the single data set created in onCreateView, so it must run after
     * that setup. Sample i becomes point (i, value): {10, 200} gives (0,10) and (1,200). The axes
     * are fixed at 0..135 on x and 0..255 on y, so a buffer of 136 samples spans the full width.
     */
    private void setChartData(int[] raw_signal)
    {
        ArrayList<Entry> values=new ArrayList<>();
        for(int i = 0; i< raw_signal.length; i++)
        {
            values.add(new Entry(i,(float)raw_signal[i]));
        }
        // These casts can throw ClassCastException, which loadSettings catches.
        LineDataSet set=(LineDataSet)(((LineData)chart.getData()).getDataSetByIndex(0));
        set.setEntries(values);
        ((LineData)chart.getData()).notifyDataChanged();
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is shown in steps of one twentieth, so progress 30 reads 1.5 мс.
        sb_ping_tv.setText(progress / 20.0 + " мс");
        chart.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Settings are sent only when the user lets go of the bar, so one drag produces one packet
        // rather than one per step.
        pushSettings(AppState.deviceStatus);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle of the inversion switch sends the settings at once.
        pushSettings(AppState.deviceStatus);
    }

    /**
     * updatingUi stays true while controls are set from device data, so listener callbacks do
     * not send those values back through pushSettings. It is cleared on both the normal path and
     * the ClassCastException path.
     */
    public void loadSettings(DeviceStatus status)
    {
        status.updatingUi=true;
        try
        {
            // The chart is refreshed on every call; the blocks below run only while extendedFormat
            // is set by setUserVisibleHint.
            setChartData(status.rawBuffer);
            if(status.extendedFormat)
                deviceActivity.updateLoadStatus(View.GONE,"Идет загрузка данных...");
            chart.invalidate();

            if(status.extendedFormat)
            {
                sb_ping.setProgress(status.ping);
                // Called directly so the label shows the loaded value even when setProgress
                // reports no change, for example when the bar already holds that value or its
                // listener is not attached yet.
                onProgressChanged(sb_ping,status.ping,false);
                switchInversion.setChecked(status.inversion==1);
            }

            if(status.extendedFormat)
            {
                // Clearing the flag makes later calls refresh only the chart until the page is
                // shown again.
                status.extendedFormat=false;
                // Listeners are attached only after the first values are applied; each later
                // attach replaces the previous listener with this same fragment.
                switchInversion.setOnCheckedChangeListener(this);
                sb_ping.setOnSeekBarChangeListener(this);
                // The inversion switch is shown only for the Magnum30 protocol.
                if(status.protocol== DeviceStatus.ProtocolVersion.Magnum30)
                    switchInversion.setVisibility(View.VISIBLE);
                else
                    switchInversion.setVisibility(View.GONE);
            }
            status.updatingUi=false;
        }
        catch (ClassCastException e1)
        {
            // A failed cast in setChartData skips the remaining steps but still has to clear
            // updatingUi, or pushSettings would drop every later user change.
            status.updatingUi=false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached view, so chart setup and the deviceActivity assignment happen once per
        // fragment instance.
        if(view==null)
        {
            view = inflater.inflate(R.layout.settings_device_sync, container, false);

            sb_ping_tv = view.findViewById(R.id.tvPing);
            sb_ping = view.findViewById(R.id.sbPing);
            chart = view.findViewById(R.id.chart1);
            switchInversion = view.findViewById(R.id.switchInversion);

            // Zero offsets let the line use the whole view with no margins.
            chart.setViewPortOffsets(0,0,0,0);
            chart.getDescription().setEnabled(false);
            chart.setTouchEnabled(false);

            // disable scaling and dragging
            chart.setDragEnabled(false);
            chart.setScaleEnabled(false);

            chart.setPinchZoom(false);

            chart.setDrawGridBackground(false);
            chart.setMaxHighlightDistance(300);

            LineDataSet set1 = new LineDataSet(new ArrayList<Entry>(),"DataSet 1");

            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(0.2f);
            set1.setDrawFilled(false);
            set1.setDrawCircles(false);
            set1.setLineWidth(3f);
            set1.setCircleRadius(4f);
            set1.setColor(Color.rgb(0,185,100));
            set1.setDrawHorizontalHighlightIndicator(false);
            // Bound as a method reference; see getLeftAxisValue.
            set1.setFillFormatter(this::getLeftAxisValue);

            ChartData<ILineDataSet> data = new LineData(set1);
            data.setValueTextSize(9f);
            data.setDrawValues(false);

            // set data
            chart.setData(data);

            AxisBase xAxis = chart.getXAxis();
            // Fixed ranges keep the scale stable between updates: x spans sample indexes 0 to 135
            // and y spans values 0 to 255.
            xAxis.setAxisMaximum(135f);
            xAxis.setAxisMinimum(0f);
            xAxis.setDrawLabels(false);
            xAxis.setDrawGridLines(false);
            xAxis.removeAllLimitLines();

            AxisBase leftAxis = chart.getAxisLeft();
            leftAxis.setAxisMaximum(255f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setDrawGridLines(false);
            leftAxis.setDrawLabels(false);
            chart.getAxisRight().setEnabled(false);
            chart.getLegend().setEnabled(false);

            // deviceActivity stays null until this point, and setUserVisibleHint checks for that.
            deviceActivity=(DeviceActivity) getActivity();

        }
        return view;
    }

    /**
     * Writes the controls into the shared status, sets the host's changesPending flag and sends
     * the built config packet. It is skipped while loadSettings is setting the controls.
     */
    private void pushSettings(DeviceStatus st)
    {
        if(!st.updatingUi)
        {
            // Inversion is stored as 1 when the switch is on and 0 when off, matching the
            // inversion==1 test in loadSettings.
            if(switchInversion.isChecked())
                st.inversion =1;
            else
                st.inversion =0;
            // The narrowing cast keeps the low 8 bits: progress 100 stays 100, while 200 becomes
            // -56.
            st.ping =(byte)sb_ping.getProgress();
            deviceActivity.changesPending=true;
            deviceActivity.sendCommand(st.buildConfigPacket());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a page that became visible and whose view exists (deviceActivity non-null) requests
        // a full load; hidden pages and pages not yet created do nothing here.
        if (isVisibleToUser)
        {
            if(deviceActivity!=null)
            {
                // This flag makes the next loadSettings apply ping and inversion and hide this
                // loading status.
                AppState.deviceStatus.extendedFormat =true;
                deviceActivity.updateLoadStatus(View.VISIBLE,"Идет загрузка данных...");
            }
        }
    }
}
