/*
 * Wraps the phone's default Bluetooth adapter: isEnabled reads its state, and setEnabled asks it
 * to switch and tells one optional listener when the request was taken.
 */
package com.galnovio.aring.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * The phone's own Bluetooth adapter, switched on and off for a profile.
 */
public class LocalBluetoothDevice {

	public interface Listener {
		void onEnabledChanged(boolean enabled);
	}

	private final BluetoothAdapter mAdapter;
	private Listener mListener;

	private LocalBluetoothDevice(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	public static LocalBluetoothDevice initLocalDevice(Context context) {
		return new LocalBluetoothDevice(BluetoothAdapter.getDefaultAdapter());
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean isEnabled() {
		// A phone without an adapter reads as off.
		return mAdapter != null && mAdapter.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		// enable and disable return true once the switch has begun, so the listener hears of an
		// accepted request, not a finished change.
		boolean started = enabled ? mAdapter.enable() : mAdapter.disable();
		if (started && mListener != null) {
			mListener.onEnabledChanged(enabled);
		}
	}
}
