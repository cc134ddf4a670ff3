/*
 * Backs the scanner dialog's list of Bluetooth LE devices, built from batches of scan results. The
 * rows run as a title, the bonded devices when there are any, a second title, and then the
 * discovered devices or a single empty-message row. getCount, getItem and getItemViewType each
 * rebuild that layout from the sizes of the two lists. updateDevices adds newly seen devices whose
 * advertised name is one of four accepted names. It also refreshes the name and signal strength of
 * known devices, preferring names from AppState.savedDevices. Only device rows are enabled for
 * clicks.
 */
package com.melmelin.magnummobile.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melmelin.magnummobile.R;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;
import common.AppState;
import model.DeviceItem;

class DeviceListAdapter extends BaseAdapter {

    private final ArrayList<DeviceItem> bondedDevices = new ArrayList<>();
    /**
     * Searches bonded devices before discovered ones and returns the first item whose matches
     * accepts the result, or null when none does. The caller creates a new item only on null.
     */
    private DeviceItem findDevice(@NonNull final ScanResult result) {
        for (final DeviceItem device : bondedDevices)
            if (device.matches(result))
                return device;

        for (final DeviceItem device : discoveredDevices)
            if (device.matches(result))
                return device;

        return null;
    }

    /**
     * Public so the dialog can test whether anything was found; within this class only
     * updateDevices adds to it and only clear empties it.
     */
    public final ArrayList<DeviceItem> discoveredDevices = new ArrayList<>();



    /**
     * Empties just the discovered list and leaves bondedDevices as it is, then redraws.
     */
    void clear() {

        discoveredDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Title and empty-message rows cannot be clicked, which keeps item clicks to device positions.
     */
    @Override
    public boolean isEnabled(final int position) {
        return getItemViewType(position) == ROW_DEVICE;
    }

    public void updateDevices(@NonNull final List<ScanResult> devices) {
        for (final ScanResult result : devices) {
            final DeviceItem device = findDevice(result);
            if (device != null) {
                // Stays true unless a saved entry has this device's address. When several entries
                // match, the last one's name wins.
                boolean notsaved = true;
                //  * * * * * * * * * Обновляем  НАЗВАНИЕ найденых устройств  * * * * * * * * *
                for (int i = 0; i < AppState.savedDevices.size(); i++)
                {
                    if(AppState.savedDevices.get(i).address.equals(device.address))
                    {
                        device.name = AppState.savedDevices.get(i).name;
                        notsaved = false;
                    }
                }

                // Without a saved name the advertised name is used. It may be null, which getView
                // shows as the not-available string.
                if(notsaved)
                    device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;

                // Update RSSI value
                device.rssi = result.getRssi();

            } else {
                // An unknown result is added only when its advertised name is one of the four
                // listed. The second constructor argument is true just for the two DFU names.
                if((result.getScanRecord() != null) && (result.getScanRecord().getDeviceName() != null))
                    if(result.getScanRecord().getDeviceName().equals("BLE_MAGNUM_30") || result.getScanRecord().getDeviceName().equals("BLE_MAGNUM_MOBILE") || result.getScanRecord().getDeviceName().equals("DFU_ProgMagnum") || result.getScanRecord().getDeviceName().equals("DFU_AMMagnum"))
                        discoveredDevices.add(new DeviceItem(result, result.getScanRecord().getDeviceName().equals("DFU_ProgMagnum") || result.getScanRecord().getDeviceName().equals("DFU_AMMagnum")));
            }
        }

        // One refresh per batch, after every result in it has been merged.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With nothing bonded, count is 1 and only the discovered part is returned: 2 rows (title
        // and empty message) when nothing was found, or 4 for 3 devices. With 2 bonded and 3
        // discovered it returns 3 + 4 = 7.
        int count = bondedDevices.size() + 1;
        int discoveredCount;
        if (discoveredDevices.isEmpty())
            discoveredCount = 2;
        else discoveredCount = discoveredDevices.size() + 1;

        if(count == 1)
            return discoveredCount;
        else
            return count + discoveredCount;

    }

    @Override
    public Object getItem(final int position) {
        // While nothing is discovered, every position maps to the empty-list string, including the
        // title row at position 0.
        if(discoveredDevices.isEmpty())
            return R.string.scanner_empty;

        final int bondedCount = bondedDevices.size() + 1;
        if (bondedDevices.isEmpty()) {
            if (position == 0)
                return R.string.scanner_subtitle_not_bonded;

            return discoveredDevices.get(position - 1);
        }
        if (position == 0)
            return R.string.scanner_subtitle_bonded;
        // With 2 bonded devices, position 0 is the bonded title and 1 and 2 are bonded devices.
        // Position 3 (bondedCount) is the not-bonded title, and position 4 maps to discovered
        // index 0.
        if (position < bondedCount)
            return bondedDevices.get(position - 1);
        if (position == bondedCount)
            return R.string.scanner_subtitle_not_bonded;

        return discoveredDevices.get(position - bondedCount - 1);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(final int position) {
        if (position == 0)
            return ROW_TITLE;

        final int bondedCount = bondedDevices.size() + 1;
        if (!bondedDevices.isEmpty() && position == bondedCount)
            return ROW_TITLE;

        // The last row is the empty message only while nothing has been discovered.
        if (position == getCount() - 1 && discoveredDevices.isEmpty())
            return ROW_EMPTY;

        return ROW_DEVICE;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        switch (getItemViewType(position)) {
            case ROW_TITLE:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.device_list_title, parent, false);

                ((TextView) convertView).setText((Integer) getItem(position));
                break;
            case ROW_EMPTY:
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.device_list_empty, parent, false);
                break;
            case ROW_DEVICE:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.device_list_row, parent, false);

                    final DeviceViewHolder holder = new DeviceViewHolder();
                    holder.nameView = convertView.findViewById(R.id.name);
                    holder.addressView = convertView.findViewById(R.id.address);
                    holder.rssiView = convertView.findViewById(R.id.rssi);
                    convertView.setTag(holder);
                }

                final DeviceItem item = (DeviceItem) getItem(position);
                final DeviceViewHolder holder = (DeviceViewHolder) convertView.getTag();

                final String name = item.name;
                holder.nameView.setText(name != null ? name : parent.getContext().getString(R.string.not_available));
                holder.addressView.setText(item.device.getAddress());
                if (item.bonded && item.rssi == -1000) {
                    holder.rssiView.setVisibility(View.GONE);
                } else {
                    // Maps RSSI from -127 dBm to +20 dBm onto an image level from 0 to 100. For
                    // example, -60 gives 100 * 67 / 147 = 45.58, which is cut to 45.
                    final int rssiPercent = (int) (100.0f * (127.0f + item.rssi) / (127.0f + 20.0f));
                    holder.rssiView.setImageLevel(rssiPercent);
                    holder.rssiView.setVisibility(View.VISIBLE);
                }
                break;
        }
        return convertView;
    }

    /**
     * Each id must stay below ROW_TYPE_COUNT, because getViewTypeCount reports that count to the
     * list for view recycling.
     */
    private static final int ROW_TITLE = 0;
    private static final int ROW_DEVICE = 1;


    private static final int ROW_EMPTY = 2;
    private static final int ROW_TYPE_COUNT = 3;

    private static class DeviceViewHolder {
        private TextView nameView;
        private TextView addressView;
        private ImageView rssiView;
    }
}
