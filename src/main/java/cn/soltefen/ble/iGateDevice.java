/*
 * Manages the GATT link to one Android BluetoothDevice and forwards its events to an
 * iGateDeviceCallBacks listener. connect() creates the BluetoothGatt with the inner gattCallback.
 * On connection that callback may start service discovery, and discovery collects the data,
 * control, alert and tx-power characteristics. With autoBond, discovery schedules a 500 ms timer
 * that reports deviceServiceBonding. The caller then drives bondStep through continueBonding or
 * setPairState, and each successful descriptor write moves to the next notification until
 * deviceServiceBond is reported. On disconnection the gatt is closed and dropped, and
 * characteristic references and bond progress are cleared.
 */
package cn.soltefen.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class iGateDevice {

	private BluetoothDevice device = null;
	private BluetoothGatt gatt = null;
	private boolean connected = false;
	/**
	 * When true, a successful connection starts discoverServices at once; otherwise the caller
	 * must call bondService to discover.
	 */
	private boolean discoverOnConnect = false;	
	/**
	 * Set only by setPairState and read only there, as the first of its conditions for starting
	 * bonding.
	 */
	private boolean paired = false;
	private Context context;
	private iGateDeviceCallBacks callbacks;
    private UUID serviceUuid;	
    /**
     * Moves Idle to Connected on link up, to Bonded on the first successful descriptor write, and
     * back to Idle on disconnection.
     */
    private iGateCallBacks.iGateDeviceState state = iGateCallBacks.iGateDeviceState.iGateDeviceStateIdle;

    private BluetoothGattCharacteristic rxCharacteristic;   //phone read iGate data
    private BluetoothGattCharacteristic txCharacteristic;   //phone sending data to iGate
    private BluetoothGattCharacteristic ctrRxCharacteristic;   //phone register notify for ctr
    private BluetoothGattCharacteristic ctrTxCharacteristic;   //phone sending data to iGate for ctr

    //below provide to smartphone for he's other proprietary service
    private BluetoothGattCharacteristic immediateAlertCharacteristic;
    private BluetoothGattCharacteristic linkLossCharacteristic;
    private BluetoothGattCharacteristic txPowerCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Replaced by the gatt's service list on each successful discovery.
     */
    private List<BluetoothGattService> services;

    /**
     * Picks what discovery does next: true schedules the delayed bonding callback, false reports
     * deviceServiceBonding at once.
     */
    private boolean autoBond=true;
    /**
     * Incremented by continueBonding and set back to 0 by resetState.
     */
    private int bondAttempts=0;
    /**
     * Bonding progress: 0 means the rx notification is next, 1 the ctr rx notification, and 2 or
     * more reports bonded. It advances only in onDescriptorWrite.
     */
    private int bondStage;
    
	public iGateDevice(Context context,UUID serviceUuid, BluetoothDevice device,  boolean doDiscoverOnConnect, iGateDeviceCallBacks callbacks, boolean autoBond) {
		super();
		this.context=context;
		this.device=device;
		this.callbacks=callbacks;
		this.serviceUuid=serviceUuid;
		this.discoverOnConnect=doDiscoverOnConnect;
		bondStage=0;

		this.autoBond=autoBond;
		this.rxCharacteristic = null;
		this.ctrRxCharacteristic = null;
}	
	
	public BluetoothDevice getBluetoothDevice() {
		return device;
	} 
		
	
	/**
	 * An existing gatt is reconnected and its result returned. Otherwise connectGatt is called
	 * with autoConnect false and true is returned without checking the outcome.
	 */
	public boolean connect() {
		if(gatt!=null) {
			return gatt.connect();
		}
		else {
			gatt = device.connectGatt(context, false, gattCallback);
		}
		return true;
	}
	
	//与iGate断开
	public void disconnect() {
		// Only requests the disconnect; the gatt is closed later, when the callback sees
		// STATE_DISCONNECTED.
		if(this.gatt!=null) {
			this.gatt.disconnect();
		}
	}
	
	public void bondService() {
		// With a gatt present, discovery starts now. Without one, a connection is started instead,
		// and discovery then follows only if discoverOnConnect is set.
		if(gatt!=null) {
			Log.i("iGateDevice", "start discover service");
			gatt.discoverServices();
		}
		else {
			gatt = device.connectGatt(context, false, gattCallback);
		}
	}
	
	/**
	 * Runs on the java.util.Timer background thread, not on the Bluetooth callback thread.
	 */
	class BondingTask extends TimerTask {
		public void run(){
		   callbacks.deviceServiceBonding(device);
		}
	}
	
	public void sendData(byte[] data) {
		// Nothing is sent before discovery finds the tx characteristic; the writeCharacteristic
		// result is ignored, and discovery set the write type to no-response.
		if(txCharacteristic!=null && gatt!=null) {
			txCharacteristic.setValue(data);
			gatt.writeCharacteristic(txCharacteristic);
		}
	}
		
	public void sendRawCtr(byte[] data) {
		// Uses the same pattern as sendData, but on the control channel.
		if(ctrTxCharacteristic!=null && gatt!=null) {
			ctrTxCharacteristic.setValue(data);
			gatt.writeCharacteristic(ctrTxCharacteristic);
		}
	}
	
	//配置过程中的配对完成状态通知
	public void setPairState(boolean pairFinished) {
		this.paired = pairFinished;
		// Bonding starts only from stage 0 with rx discovered, so a call at stage 1 or later, or
		// before discovery, does nothing.
		if(paired && this.rxCharacteristic!=null && bondStage==0) {
			bondStep();
		}
	}
	
	public void continueBonding() {
		bondAttempts++;
		// Each branch calls bondStep, so the next step does not depend on autoBond or the system
		// bond state.
		if(autoBond) {
			if((device.getBondState() == BluetoothDevice.BOND_BONDED)) { //paired version				
				this.bondStep();			
			}
			else {				
				this.bondStep();
			}
		} 
		else
		{
			this.bondStep();
		}
	}
	
	/**
	 * Called on every connection-state change, so after a reconnect no characteristic is usable
	 * and bonding restarts at stage 0 until discovery runs again.
	 */
	private void resetState() {
		rxCharacteristic = null;
		txCharacteristic = null;
		
		ctrRxCharacteristic = null;
		ctrTxCharacteristic = null;
		
		immediateAlertCharacteristic = null;
		linkLossCharacteristic = null;
		txPowerCharacteristic = null;
		
		bondStage=0;
		bondAttempts =0;
	}
	
	/**
	 * Trace: stage 0 writes the rx CCCD, and its success moves to 1. At 1 the ctr rx CCCD is
	 * written if present, else control falls into default. After that write succeeds, stage 2
	 * reaches default. If a characteristic has no CCCD, no descriptor write happens and the stage
	 * never advances.
	 */
	private void bondStep() {
		switch(bondStage) {
			case 0: //Serial data notify
			   //write 0x01 to rx 0x2902
				 enableNotify(rxCharacteristic, true);
	             break;
			case 1: 
				  //register notify on ctr rx; a device without it is bonded on data alone
				  if(ctrRxCharacteristic!=null) {
					  enableNotify(ctrRxCharacteristic, true);
					  break;
				  }
				  // fall through
			default:
				// Reached at stage 1 without ctr rx, or at stage 2 and beyond.
				callbacks.deviceServiceBond(device);	
		}		
	}
	
	/**
	 * @return the state
	 */
	public iGateCallBacks.iGateDeviceState getState() {
		return state;
	}
	
	
	/**
	 * The return value only says the request was issued; the value arrives later through
	 * onReadRemoteRssi as deviceRssiReport.
	 */
	public boolean getRemoteRssi() {
		if(gatt!=null) {
			return gatt.readRemoteRssi();
		}
		else {
			return false;
		}		
	}
	
	public String getName() {
		return device.getName();	
	}
	
	//only reports whether the ctr channel is available; the name is not written
	public boolean  setName(String name) {
		if(this.ctrTxCharacteristic!=null && this.gatt!=null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns false while the battery characteristic or gatt is null.
	 */
	public boolean getBatteryLevel() {
		if(batteryCharacteristic!=null && gatt!=null) {
			return gatt.readCharacteristic(batteryCharacteristic);
		}
		else {
			return false;
		}		
	}	
	
	public boolean getIBeaconMajorNumber() {
		return true;
	}	
	
	public boolean getIBeaconMinorNumber() {
		return true;
	}
	
	public boolean getIBeaconAdvertiseInterval() {
		return true;
	}
	
	public boolean getIBeaconPowerlevelAtOneMeter() {
		return true;
	}
	
	public boolean setIBeaconMajorNumber(short majorNum) {
		return true;
	}
	
	public boolean setIBeaconMinorNumber(short minorNum) {
		return true;
	}
	
	public boolean setIBeaconUUID128(String uuid) {
		return true;
	}
	
	public boolean setIBeaconAdvertiseInterval(short interval) {
		return true;
	}
	
	public boolean setIBeaconPowerlevelAtOneMeter(short level) {
		return true;
	}
	
	public boolean getAioLevel(int aioType) {
		return true;
	}
	
	public boolean setImmediateAlertLevel(byte alertLevel) {
		// The level is written as a single byte.
		if(immediateAlertCharacteristic!=null && gatt!=null) {
			immediateAlertCharacteristic.setValue(new byte[]{alertLevel});
			return gatt.writeCharacteristic(immediateAlertCharacteristic);
		}
		else {
			return false;
		}		
	}
	
	public boolean getLinklossAlertLevel() {
		// The value arrives through onCharacteristicRead, which reports its first byte as
		// deviceLinkLossAlertLevelReport.
		Log.i("iGateDevice", "getLinklossAlertLevel");
		if(linkLossCharacteristic!=null && gatt!=null) {
			return gatt.readCharacteristic(linkLossCharacteristic);
		}
		else {
			return false;
		}		
	}	
	
	public boolean setLinklossAlertLevel(byte alertLevel) {
		if(linkLossCharacteristic!=null && gatt!=null) {
			linkLossCharacteristic.setValue(new byte[]{alertLevel});
			return gatt.writeCharacteristic(linkLossCharacteristic);
		}
		else {
			return false;
		}		
	}
	
	public boolean getTxPower() {
		// The value arrives through onCharacteristicRead as deviceTxPowerReport, carrying the
		// first byte.
		if(txPowerCharacteristic!=null && gatt!=null) {
			return gatt.readCharacteristic(txPowerCharacteristic);
		}
		else {
			return false;
		}		
	}	

    //BLE Full ACI call backs
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {    
    	// The status argument is ignored. Any state other than connected or disconnected still
    	// clears characteristics without changing state.
    	@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		resetState();
    		if (newState == BluetoothProfile.STATE_CONNECTED) {
    			connected = true;    			
    			state = iGateCallBacks.iGateDeviceState.iGateDeviceStateConnected;    			
    			callbacks.deviceConnected(device);
    			if(discoverOnConnect) {
    				// Uses the stored gatt field rather than the parameter.
    				iGateDevice.this.gatt.discoverServices(); 
    			}
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            	resetBondStage();
            	// The gatt is closed and dropped, so a later connect() creates a new one. A pending
            	// bonding task is cancelled with the link.
            	if (timer != null)
            		timer.cancel();
            	// Closing frees the client, and nulling the field makes the next connect() build a
            	// fresh gatt instead of reconnecting.
            	iGateDevice.this.gatt.close();
            	iGateDevice.this.gatt = null;
            	connected = false;
            	state = iGateCallBacks.iGateDeviceState.iGateDeviceStateIdle;
            	callbacks.deviceDisconnected(device);        
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
           Log.i("iGateDevice","service discovered done");
           // Failed discovery leaves the characteristics null, so sends and reads keep doing
           // nothing.
           if(status == BluetoothGatt.GATT_SUCCESS) {        	   
        	   if(services !=null && services.size() > 0) {
        		   services.clear();
        	   }

        	   if(iGateDevice.this.gatt !=null) {
        		  services = iGateDevice.this.gatt.getServices(); 
        	   }
          
        	   // In the proprietary service each characteristic is matched against three
        	   // alternative UUIDs for data and three for control. A readable one becomes rx;
        	   // otherwise one that supports write-without-response becomes tx. A later match
        	   // overwrites an earlier one.
        	   for (BluetoothGattService serv : services) {        	   
        		   if(serv.getUuid().equals(serviceUuid)) { //find proprietary service
        			   List<BluetoothGattCharacteristic> chars = serv.getCharacteristics();
        			   for (BluetoothGattCharacteristic ch : chars) {        
        				   if( ch.getUuid().equals(UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb")) || 
        			       ch.getUuid().equals(UUID.fromString("81eb77bd-89b8-4494-8a09-7f83d986ddc7")) ||
        				   ch.getUuid().equals(UUID.fromString("803C3B1F-D300-1120-0530-33A62B7838C9")))
        				   {
        					   if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
        						   rxCharacteristic = ch;
        						   Log.i("iGateDevice", "Rx char found");     	                      
        					   } 
        					   else if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
        						   txCharacteristic = ch;
        						   txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        						   Log.i("iGateDevice", "Tx char found");
        					   }
        					   // Skips the control check once the UUID has been classified as
        					   // data.
        					   continue;
        				   }
	        				   if( ch.getUuid().equals(UUID.fromString("00002a4f-0000-1000-8000-00805f9b34fb")) || 
        		        	   ch.getUuid().equals(UUID.fromString("6c1cef07-3377-410e-b231-47f76c5a39e1")) ||
        		        	   ch.getUuid().equals(UUID.fromString("702C3B1F-5700-1120-0530-33A62B7838C9")))
        		           {
        		        	   if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
        		        		   ctrRxCharacteristic = ch;
        		        		   Log.i("iGateDevice", "CtrRx char found"); 	        	    
        		        	   } else if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
        		        		   ctrTxCharacteristic = ch;
        		        		   ctrTxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        		        		   Log.i("iGateDevice", "CtrTx char found"); 
        		        	   } 
        		        	   continue;
        		           } 
        			   } 
        		   } 
        		   else if(serv.getUuid().equals(UUID.fromString("00001802-0000-1000-8000-00805F9B34FB"))) { //imm alert service
        			   List<BluetoothGattCharacteristic> chars = serv.getCharacteristics();
        			   for (BluetoothGattCharacteristic ch : chars) {
	        	           if( ch.getUuid().equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"))) {
	        	        	   if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
	        	        		   immediateAlertCharacteristic = ch;
	        	        		   Log.i("iGateDevice", "Imm alert char found");
	        	        	   }
	        	           }
        			   }
        		   }        		   
        		   else if(serv.getUuid().equals(UUID.fromString("00001803-0000-1000-8000-00805F9B34FB"))) { //link loss service
        			   List<BluetoothGattCharacteristic> chars = serv.getCharacteristics();
        			   for (BluetoothGattCharacteristic ch : chars) {
	        	           if( ch.getUuid().equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"))) {
	        	        	   if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
	        	        		   linkLossCharacteristic = ch;
	        	        		   
	        	        		   Log.i("iGateDevice", "link loss alert char found");
	        	        	   }
	        	           }
        			   }
        		   }
        		   else if(serv.getUuid().equals(UUID.fromString("00001804-0000-1000-8000-00805F9B34FB"))) { //tx power service
        			   List<BluetoothGattCharacteristic> chars = serv.getCharacteristics();
        			   for (BluetoothGattCharacteristic ch : chars) {
	        	           if( ch.getUuid().equals(UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb"))) {
	        	        	   if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
	        	        		   txPowerCharacteristic = ch;
	        	        		   Log.i("iGateDevice", "tx power char found");
	        	        	   }
	        	           }        			   
        			   }
        		   }
        	   }
        
        	   // Only stage 0 starts bonding, so a repeated discovery mid-bond does not restart
        	   // it. Any earlier timer is cancelled first. Without rx the link is dropped, and the
        	   // disconnect callback then closes the gatt.
        	   if(autoBond) {	            	
        		   Log.i("iGateDevice", "set notify for lolli");
        		   if (bondStage == 0) {
        			   if (timer != null)
        				   timer.cancel();
        			   if (rxCharacteristic != null) {
        				   // A cancelled Timer cannot schedule again, so a new one is created each
        				   // time.
        				   timer = new Timer();
        				   bondingTask = new BondingTask();
        				   timer.schedule(bondingTask, 500);
        			   } else {
        				   disconnect();
        			   }
        		   }
        	   }
        	   else {
        		   // Without autoBond the caller is told at once, on the Bluetooth callback
        		   // thread.
        		   callbacks.deviceServiceBonding(device);
        	   }
           }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
    	    // Results are told apart by UUID. Both alert services use the same UUID, and
    	    // getLinklossAlertLevel is the only read of it here, so it is reported as link loss.
    	    if (status == BluetoothGatt.GATT_SUCCESS) {  
    	    	byte[] data = characteristic.getValue();
    	    	
    	    	if(characteristic.getUuid().equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"))) {
    	    		 callbacks.deviceLinkLossAlertLevelReport(device, data[0]);
    	    	} else if(characteristic.getUuid().equals(UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb"))) {
    	    		 callbacks.deviceTxPowerReport(device, data[0]);
    	    	}
    	    }    		
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                 BluetoothGattCharacteristic characteristic, int status) {
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            // Matched by reference to the stored objects, so after resetState nulls them, late
            // notifications are dropped.
            if(characteristic==rxCharacteristic) {
           	    callbacks.deviceReceivedData(device, data);
            } 
            else if(characteristic==ctrRxCharacteristic) {
            	callbacks.deviceReceivedCtr(device, data);
            }        
        }
        
        @Override
    	public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status) {
        	// The status argument is not checked before reporting.
        	callbacks.deviceRssiReport(device, rssi); 		
    	}
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    	    // Every successful descriptor write advances the stage, and enableNotify is the only
    	    // source here. A failure leaves the stage unchanged and nothing retries it.
    	    if (status == BluetoothGatt.GATT_SUCCESS) {
    	    	state = iGateCallBacks.iGateDeviceState.iGateDeviceStateBonded;
    	    	advanceBondStage();
    	    	bondStep();
    	    }
    	    else {
    	    	Log.i("iGateDevice", "set notification not success");
    	    }
        }
    };
 	    
    /**
     * Cancelled on disconnection and before each new schedule, so at most one bonding task is
     * pending.
     */
    Timer timer;
    BondingTask bondingTask;
 
    /**
     * Two steps are needed: setCharacteristicNotification enables local delivery, and the CCCD
     * write makes the remote device send. A failed first step is only logged, and the descriptor
     * is written anyway.
     */
    private void enableNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
    	Log.i("iGateDevice", "set notify");
    	boolean ret = gatt.setCharacteristicNotification(characteristic, enable);
        if (!ret) {
            Log.i("iGateDevice", "Seting proper notification status for characteristic failed!");    
        } 
        
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(UUID
                .fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (cccd != null) {
        	cccd.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The write's completion drives bonding through onDescriptorWrite; its return value is
            // ignored.
            gatt.writeDescriptor(cccd);
        }
    }	
    
    private void resetBondStage() {
    	// Called on disconnection along with resetState, which also zeroes the stage.
    	bondStage=0;
    }    
       
    private void advanceBondStage() {
    	bondStage++;
    }
}
