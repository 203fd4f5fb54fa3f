/*
 * Lists the Bluetooth speakers that MainActivity's connector finds, showing each one's name and
 * connection state on two lines. onCreateView builds the adapter over the devices list and wires
 * item taps either to connect or to the disconnect dialog. It registers the discovery listener and
 * only then starts discovery, so no found or state event arrives before the list can take it. Both
 * listener callbacks go through findOrAdd, which keeps one row per device.
 */
package com.valdetor.ioslightui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.factory.IBluzDevice;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The link tab. It lists each speaker that discovery finds with its connection state, connects
 * the one tapped, and offers to disconnect the one that is connected.
 */
public class ScanFragment extends Fragment {
    private MainActivity mainActivity;
    private final ArrayList<BlueDeviceSate> devices = new ArrayList<>();
    private ArrayAdapter<BlueDeviceSate> deviceAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainActivity, or this cast throws.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        // Records the link tab, index 0, as the activity's current tab.
        mainActivity.tabIndex = 0;
        deviceAdapter = new ArrayAdapter<BlueDeviceSate>(mainActivity, android.R.layout.simple_list_item_2,
                android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and fills text1 from toString. Both
                // lines are then overwritten with the device name and its state text.
                View row = super.getView(position, convertView, parent);
                BlueDeviceSate item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.getDevice().getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.getStateString(item));
                return row;
            }
        };
        final IBluzDevice connector = mainActivity.getBluzConnector();
        ListView deviceListView = (ListView) view.findViewById(R.id.scan_listView);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position).getDevice();
                // equals against a null connected device is false, so when nothing is connected
                // every tap connects.
                if (device.equals(connector.getConnectedDevice())) {
                    mainActivity.showDisconncetDialog();
                } else {
                    connector.connect(device);
                }
            }
        });

        connector.setOnDiscoveryListener(new IBluzDevice.OnDiscoveryListener() {
            @Override
            public void onFound(BluetoothDevice device) {
                findOrAdd(device);
                deviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onConnectionStateChanged(BluetoothDevice device, int state) {
                // A state change for a device that is not yet listed adds its row before the state
                // is set.
                findOrAdd(device).setState(state);
                deviceAdapter.notifyDataSetChanged();
            }
        });
        connector.startDiscovery();
        return view;
    }

    /**
     * Each device is listed once: a device found again keeps its row and its state.
     */
    private BlueDeviceSate findOrAdd(BluetoothDevice device) {
        // BluetoothDevice equality is by hardware address, so finding the same address again lands
        // on the same row.
        for (BlueDeviceSate item : devices) {
            if (item.getDevice().equals(device)) {
                return item;
            }
        }
        // New rows start in state 0, which the list shows as not connected.
        BlueDeviceSate item = new BlueDeviceSate(device, 0, mainActivity);
        devices.add(item);
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name must match the one passed to onPageEnd so that the analytics can pair the
        // two calls.
        MobclickAgent.onPageStart("ScanFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ScanFragment");
    }
}
