/*
 * Gives script code control of the Bluetooth adapter through jsmethod_ calls: checking support and
 * on/off state, switching it on or off, opening the system settings and listening for state
 * changes. A state receiver set up at construction reports only the final on and off states,
 * ignoring the transitional ones, to the context saved by setStateListener.
 */
package com.dalmetia.simpleBle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SimpleBle extends UZModule {
	private Context context;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The adapter is null on devices without Bluetooth, so every method checks it before use. The
	 * state receiver is registered here, once per module instance, and unregistered in onClean.
	 */
	public SimpleBle(UZWebView webView) {
		super(webView);
		context=webView.getContext();
		mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = getDefaultAdapter(context);
		IntentFilter statusFilter=new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mStatusReceive, statusFilter);
	}
	
    /**
     * Only the first setStateListener caller is kept, so later callers get the current state but
     * no change events.
     */
    private UZModuleContext statusContext;
	private BroadcastReceiver mStatusReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject ret=new JSONObject();
			String action = intent.getAction();
			switch (action){
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				// A missing extra gives 0, which matches none of the cases below and is ignored.
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_ON:
					try {
						ret.put("status", true);
						if (statusContext!=null) {
							statusContext.success(ret, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case BluetoothAdapter.STATE_TURNING_OFF:
					break;

				case BluetoothAdapter.STATE_OFF:
					try {
						ret.put("status", false);
						if (statusContext!=null) {
							statusContext.success(ret, false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onClean() {
		context.unregisterReceiver(mStatusReceive);
	}
	public BluetoothAdapter getDefaultAdapter(Context context){
		BluetoothAdapter adapter=null;
		// API 17 and below use the static adapter and API 18 and above use BluetoothManager, so
		// these branches cover every level.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR1){
			adapter=BluetoothAdapter.getDefaultAdapter();
		}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter=bluetoothManager.getAdapter();
		}
		return adapter;
	}
	
	public void jsmethod_init(UZModuleContext moduleSDK){
		
	}
	public void jsmethod_isOpen(UZModuleContext moduleSDK){
		JSONObject ret=new JSONObject();
		try {
			// False both when the device has no adapter and when the adapter is off.
			ret.put("isOpen", mBluetoothAdapter!=null&&mBluetoothAdapter.isEnabled());
			moduleSDK.success(ret, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void jsmethod_open(UZModuleContext moduleSDK){
		if (mBluetoothAdapter!=null&&!mBluetoothAdapter.isEnabled()) {
			// No reply is sent; the result arrives through the state listener, if one is set.
			mBluetoothAdapter.enable();
		}
	}
	
	public void jsmethod_openBleSetting(UZModuleContext moduleSDK){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// The intent carries a new-task flag, and a missing settings screen is caught and only
		// logged.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void jsmethod_close(UZModuleContext moduleSDK){
		if (mBluetoothAdapter!=null&&mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
		}
	}
	public void jsmethod_isSupport(UZModuleContext moduleSDK){
		JSONObject ret=new JSONObject();
		try {
			// Support here means only that an adapter exists, not that it is switched on.
			if (mBluetoothAdapter==null) {
				ret.put("isSupport", false);
			}else {
				ret.put("isSupport", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reply is sent even if building the JSON failed.
		moduleSDK.success(ret, true);
	}
	public void jsmethod_setStateListener(UZModuleContext moduleSDK){
		if (statusContext==null) {
			statusContext=moduleSDK;
		}
		JSONObject ret=new JSONObject();
		try {
			// The current state is sent right away, before any change event arrives.
			ret.put("status", mBluetoothAdapter!=null&&mBluetoothAdapter.isEnabled());
			moduleSDK.success(ret, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
