/*
 * Pairs a Bluetooth device with an integer connection state code and a Context, and turns a state
 * code into a localized status string through the context's string resources.
 */
package com.valdetor.ioslightui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BlueDeviceSate{
	private   BluetoothDevice device;
	private   int  state;
	/**
	 * The no-argument constructor leaves this null, so getStateString needs an instance built with
	 * the three-argument constructor.
	 */
	private Context mContext;
	public BlueDeviceSate(){
		
	}
	public BlueDeviceSate(BluetoothDevice device,int state,Context mContext){
		this.device=device;
		this.state=state;
		this.mContext=mContext;
	}
 
	public BluetoothDevice getDevice() {
		return device;
	}
	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Reads the state of the argument, not of this instance, but resolves the text with this
	 * instance's context. Codes 1 to 4 map to a2dp_ strings, 5 to blue_pair, and 11 to 14 to spp_
	 * strings.
	 */
	public String getStateString(BlueDeviceSate device){
		String StateString = null;
		switch (device.state) {
		case 5:
			StateString = mContext.getString(R.string.blue_pair);
			break;
		case 2:
			StateString = mContext.getString(R.string.a2dp_connectioning);
			break;
		case 4:
			StateString = mContext.getString(R.string.a2dp_connection_fial);
			break;
		case 1:
			StateString = mContext.getString(R.string.a2dp_connectioned);
			break;
		case 3:
			StateString =mContext.getString(R.string.a2dp_deconnection);
			break;
		case 12:
			StateString = mContext.getString(R.string.spp_connectioning);
			break;
		case 14:
			StateString = mContext.getString(R.string.spp_connection_fial);
			break;
		case 11:
			StateString = mContext.getString(R.string.spp_connectioned);
			break;
		case 13:
			StateString = mContext.getString(R.string.spp_deconnection);
			break;

		// Any other code, including 0, falls back to content_state_none.
		default:
			StateString = mContext.getString(R.string.content_state_none);
			break;
		}
		return StateString;
	}
	
	
}
