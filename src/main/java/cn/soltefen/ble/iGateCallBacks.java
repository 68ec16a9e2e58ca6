/*
 * Defines the events an iGate host sends to the app, keyed by device MAC address except for the
 * raw control event, and the host and device state enums those events carry. Null implements every
 * method with an empty body, so it can be passed when no events are wanted or subclassed to handle
 * only a few.
 */
package cn.soltefen.ble;

import android.bluetooth.BluetoothDevice;

public interface iGateCallBacks {
    /**
     * Init holds until the first change. PoweredOff, Unknown, BluetoothUnsupported and
     * BleUnsupported come from failed initialize checks. Searching and SearchStopped come from
     * starting and stopping a scan, and Connecting from an automatic connect. Idle comes from
     * initialize without pair mode or when the last device drops; Disconnected comes when that
     * drop followed a disconnect request.
     */
    public static enum iGateHostState {
        iGateHostStateInit,
        iGateHostStatePoweredOff,
        iGateHostStateIdle,
        iGateHostStateSearching,
        iGateHostStateSearchStopped,
        iGateHostStateConnecting,
        iGateHostStateDisconnected,
        iGateHostStateUnknown,
        iGateHostStateBluetoothUnsupported,
        iGateHostStateBleUnsupported
    };

    /**
     * iGate reports Idle for an address seen in the current scan but not connected, and Unknown
     * for one it does not track.
     */
    public static enum iGateDeviceState {
        iGateDeviceStateUnknown,
        iGateDeviceStateIdle,
        iGateDeviceStateConnected,
        iGateDeviceStateBonded
    }

    public static class Null implements iGateCallBacks
    {

        @Override
        public void iGateHostDidUpdateState(iGateHostState hostState)
        {

        }

        @Override
        public void iGateDeviceFound(String address, int rssi, byte[] adv_data)
        {

        }

        @Override
        public void iGateDeviceConnected(String address)
        {

        }

        @Override
        public void iGateDeviceServiceBonding(String address)
        {

        }

        @Override
        public void iGateDeviceServiceBonded(String address)
        {

        }

        @Override
        public void iGateDeviceDisConnected(String address)
        {

        }

        @Override
        public void iGateDeviceUpdateRssi(String address, int rssi)
        {

        }

        @Override
        public void iGateDeviceLinkLossAlertLevelReport(String address, byte lost_alert_level)
        {

        }

        @Override
        public void iGateDeviceTxPowerReport(String address, byte tx_power)
        {

        }

        @Override
        public void iGateDeviceReceivedData(String address, byte[] data)
        {

        }

        @Override
        public void iGateDeviceReceivedCtr(BluetoothDevice device, byte[] data)
        {

        }

    }

    public void iGateHostDidUpdateState(iGateHostState hostState);
    /**
     * Sent once per address per scan, with the raw advertisement record.
     */
    public void iGateDeviceFound(final String address, int rssi, byte[] adv_data);
    public void iGateDeviceConnected(final String address);
    public void iGateDeviceServiceBonding(final String address);
    /**
     * Also sent by initialize for tracked devices the system still shows as GATT-connected.
     */
    public void iGateDeviceServiceBonded(final String address);
    public void iGateDeviceDisConnected(final String address);

    public void iGateDeviceUpdateRssi(final String address, int rssi) ;
    public void iGateDeviceLinkLossAlertLevelReport(final String address, byte lost_alert_level) ;

    public void iGateDeviceTxPowerReport(final String address, byte tx_power);

    public void iGateDeviceReceivedData(final String address, byte[] data);
    public void iGateDeviceReceivedCtr(final BluetoothDevice device, byte[] data);


}
