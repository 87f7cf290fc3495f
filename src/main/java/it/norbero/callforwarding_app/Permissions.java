/*
 * Runs a screen with no layout of its own that checks a fixed set of runtime permissions and
 * reports whether all are granted to UCFManager. The set is storage write, audio recording, camera
 * and phone state, plus Bluetooth scan and connect from Android 12 (API 31). Control goes from
 * onCreate to checkAndRequest, which either finishes or calls request to open the system dialog.
 * The answer arrives in onRequestPermissionsResult, which retries after a delay, finishes, or
 * moves on to the battery optimization exemption. Whether each permission was asked before is kept
 * through UCFCustoms. The static helpers take any Activity, so they can be used without opening
 * this screen.
 */
package it.norbero.callforwarding_app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.ArrayList;

public class Permissions extends Activity {
	/**
	 * Request code for the permission dialog; onRequestPermissionsResult ignores results with any
	 * other code.
	 */
	private final static int UCF_PERMISSIONS = 204;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("[Permissions] onCreate");
		
		// Without a UCFManager instance nothing is checked, and this method does not finish the
		// activity.
		if (UCFManager.isInstanciated()) {
			checkAndRequest();
		}
	}
	
	@Override
    protected void onResume() {
		Log.i("[Permissions] onResume");

        super.onResume();
	}

	void checkAndRequest() {
		Log.d("[Permissions] Checking and requesting...");

		boolean isRequestNeeded = isRequestNeeded(this);

		// The manager is told the current grant state before deciding, so it is updated even when
		// the activity then just finishes.
		UCFManager.getInstance().permissionsUpdate(allPermissionsGranted(this));

		if (isRequestNeeded) {
			Log.d("[Permissions] Request is needed, so performing request...");

			request();
		}
		else {
			Log.d("[Permissions] Request is not needed, finishing...");

			finish();
		}
	}
	
	/**
	 * Static so other screens can decide whether to launch this activity.
	 */
	public static boolean isRequestNeeded(Activity activity) {
		boolean allPermissionsGranted = allPermissionsGranted(activity);
		boolean isFirstTimeAskingForPermissions = firstTimeAskingForPermissions();
		boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(activity);
		
		// Example: on first launch with camera denied, the first clause is true. After one denial
		// the first-time flag is false but the rationale is true, so the result is true. After a
		// permanent denial both are false and the result is false, which stops further prompts.
		boolean isRequestNeeded = (!allPermissionsGranted && isFirstTimeAskingForPermissions) || shouldShowRequestPermissionRationale;

		Log.d("[Permissions] isRequestNeeded ",isRequestNeeded, " with: allPermissionsGranted ", allPermissionsGranted, " firstTimeAskingForPermissions ", isFirstTimeAskingForPermissions, " shouldShowRequestPermissionRationale ", shouldShowRequestPermissionRationale);

		return isRequestNeeded;
	}
	
	public static boolean allPermissionsGranted(Activity activity) {
		// Starts true and is set false by any denied check; no later check can set it back to
		// true.
		boolean allPermissionsGranted = true;

		int writeStoragePermission = activity.getPackageManager().checkPermission(
	        	Manifest.permission.WRITE_EXTERNAL_STORAGE,
				activity.getPackageName()
	        );
		Log.i("[Permissions] Write external storage permission is " + (writeStoragePermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		allPermissionsGranted = writeStoragePermission == PackageManager.PERMISSION_GRANTED ? allPermissionsGranted : false;

		int recordAudioPermission = activity.getPackageManager().checkPermission(
				Manifest.permission.RECORD_AUDIO,
				activity.getPackageName()
			);
		Log.i("[Permissions] Record audio permission is " + (recordAudioPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		allPermissionsGranted = recordAudioPermission == PackageManager.PERMISSION_GRANTED ? allPermissionsGranted : false;

		int cameraPermission = activity.getPackageManager().checkPermission(
				Manifest.permission.CAMERA,
				activity.getPackageName()
			);
		Log.i("[Permissions] Camera permission is " + (cameraPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		allPermissionsGranted = cameraPermission == PackageManager.PERMISSION_GRANTED ? allPermissionsGranted : false;

		int readPhoneStatePermission = activity.getPackageManager().checkPermission(
				Manifest.permission.READ_PHONE_STATE,
				activity.getPackageName()
			);
		Log.i("[Permissions] Phone state permission is " + (readPhoneStatePermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		allPermissionsGranted = readPhoneStatePermission == PackageManager.PERMISSION_GRANTED ? allPermissionsGranted : false;
		
		// BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31, so older devices are judged
		// on the other four alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			int bluetoothScanPermission = activity.getPackageManager().checkPermission(
					Manifest.permission.BLUETOOTH_SCAN,
					activity.getPackageName()
				);
			Log.i("[Permissions] Bluetooth scan permission is " + (bluetoothScanPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
			allPermissionsGranted = bluetoothScanPermission == PackageManager.PERMISSION_GRANTED ? allPermissionsGranted : false;
			
			int bluetoothConnectPermission = activity.getPackageManager().checkPermission(
					Manifest.permission.BLUETOOTH_CONNECT,
					activity.getPackageName()
				);
			Log.i("[Permissions] Bluetooth connect permission is " + (bluetoothConnectPermission == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
			allPermissionsGranted = bluetoothConnectPermission == PackageManager.PERMISSION_GRANTED ? allPermissionsGranted : false;
		}

		return allPermissionsGranted;
	}

	/**
	 * True if UCFCustoms reports any one of the permissions as not yet asked; the Bluetooth pair
	 * counts only from API 31.
	 */
	static boolean firstTimeAskingForPermissions() {
		boolean firstTimeAskingForPermissionForBluetooth = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			firstTimeAskingForPermissionForBluetooth = UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.BLUETOOTH_SCAN) || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.BLUETOOTH_CONNECT);
		}
		
		return UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.RECORD_AUDIO) || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.CAMERA) || UCFCustoms.getInstance().firstTimeAskingForPermission(Manifest.permission.READ_PHONE_STATE) || firstTimeAskingForPermissionForBluetooth;
	}

	/**
	 * True if the system would show a rationale for any of the permissions, which means at least
	 * one was denied but not permanently.
	 */
	static boolean shouldShowRequestPermissionRationale(Activity activity) {
		boolean shouldShowRequestPermissionRationaleForBluetooth = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			shouldShowRequestPermissionRationaleForBluetooth = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT);
		}
		
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE) || shouldShowRequestPermissionRationaleForBluetooth;
	}

	/**
	 * Marks every permission as asked, so firstTimeAskingForPermissions can turn false and
	 * isRequestNeeded then rests on the rationale alone.
	 */
	void permissionsHaveBeenAsked() {
		UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.RECORD_AUDIO);
		UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.CAMERA);
		UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.READ_PHONE_STATE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.BLUETOOTH_SCAN);
			UCFCustoms.getInstance().permissionHasBeenAsked(Manifest.permission.BLUETOOTH_CONNECT);
		}
	}

	void request() {
		Log.d("[Permissions] Requesting permissions...");

		// Only permissions not yet granted are added, so the dialog never asks again for one the
		// user already allowed.
		ArrayList<String> permissionsToRequest = new ArrayList<>();

		if (getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
	        permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
	        permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
		}
		if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
	        permissionsToRequest.add(Manifest.permission.CAMERA);
		}
		if (getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
	        permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_SCAN, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
		        permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
			}
			if (getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_CONNECT, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
		        permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
		}

		// With an empty list no dialog opens and this method does not finish the activity.
		if (permissionsToRequest.size() > 0) {
			ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), UCF_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i("[Permissions] On request permissions result!");

		// Assumes grantResults lines up index by index with permissions.
		for (int i=0; i<permissions.length; i++) {
			Log.i("[Permissions] " + permissions[i] + " is " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
		}

		if (requestCode == UCF_PERMISSIONS) {
			// The grant state is read again from the package manager, not from grantResults, so it
			// also covers permissions that were not in this request.
			UCFManager.getInstance().permissionsUpdate(allPermissionsGranted(this));

			boolean isRequestNeeded = isRequestNeeded(this);

			if (isRequestNeeded) {
				Log.i("[Permissions] Request needed!");

				// Must run before the next checkAndRequest, or the first-time clause of
				// isRequestNeeded would stay true and keep prompting.
				if (firstTimeAskingForPermissions()) {
					permissionsHaveBeenAsked();
				}

				// With a rationale pending, the whole check runs again half a second later.
				// Otherwise the remaining denials are permanent and the activity closes.
				if (shouldShowRequestPermissionRationale(this)) {
					// delay permissions request
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							checkAndRequest();
						}
					};
					// The Handler is tied to the current thread's Looper, so checkAndRequest runs
					// on the same thread after 500 ms.
					handler.postDelayed(r, 500);
				}
				else {
					finish();
				}
			}
			else {
				Log.i("[Permissions] Request not needed!");
				
				// This is reached only when no more permission request is needed.
				checkAndRequestIgnoreBatteryOptimization();
			}
		}
    }

    public void checkAndRequestIgnoreBatteryOptimization() {
		// The battery optimization settings used here exist from API 23. Below that, this method
		// does nothing and does not finish the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent intent = new Intent();
			String packageName = this.getPackageName();
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			
			// The system prompt opens only if the app is not already exempt; in both cases the
			// activity finishes right after.
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				// The package: URI targets the prompt at this app rather than at the general
				// settings list.
				intent.setData(Uri.parse("package:" + packageName));
				this.startActivity(intent);
			}

			this.finish();
		}
	}
}
