package cn.soltefen.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Events of one iGateDevice, reported to the iGate that made it; iGate passes them on to its
 * iGateCallBacks.
 */
public interface iGateDeviceCallBacks {
    public void deviceConnected(final BluetoothDevice device);
    public void deviceServiceBonding(final BluetoothDevice device);
    public void deviceServiceBond(final BluetoothDevice device);
    public void deviceDisconnected(final BluetoothDevice device);

    /**
     * Both payloads arrive as byte arrays; data comes with deviceReceivedData, the control
     * channel's bytes with deviceReceivedCtr.
     */
    public void deviceReceivedData(final BluetoothDevice device, byte[] data);
    /**
     * rssi is in dBm, so the values are negative, such as -61.
     */
    public void deviceRssiReport(final BluetoothDevice device, int rssi);
    public void deviceLinkLossAlertLevelReport(final BluetoothDevice device, byte lost_alert_level);
    public void deviceTxPowerReport(final BluetoothDevice device, byte tx_power);
    public void deviceReceivedCtr(final BluetoothDevice device, byte[] data);
}
