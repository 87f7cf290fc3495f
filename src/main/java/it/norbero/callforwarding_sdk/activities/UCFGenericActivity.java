package it.norbero.callforwarding_sdk.activities;

import android.content.Intent;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;

/*
	UCFGenericActivity is the base of the app's screens. While a screen is in front it receives the
	registration changes and, since the service shows no incoming-call notification then, it opens
	the incoming call screen itself for a call that starts ringing.
 */

public abstract class UCFGenericActivity extends UCFBaseActivity implements IRegistrationChangedListener {

	private final ICallChangedListener mCallChangedListener = new ICallChangedListener() {
		@Override
		public void onCallTerminated() {
		}

		@Override
		public void onIncomingCall() {
			startActivity(new Intent(UCFGenericActivity.this, UCFCustoms.getActivityToLaunchOnIncomingReceived(UCFGenericActivity.this)));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		if (UCFManager.isInstanciated()) {
			UCFManager.getInstance().addListener(this);
			UCFCallManager.getInstance().addListener(mCallChangedListener);
		}
	}

	@Override
	protected void onPause() {
		if (UCFManager.isInstanciated()) {
			UCFManager.getInstance().removeListener(this);
			UCFCallManager.getInstance().removeListener(mCallChangedListener);
		}

		super.onPause();
	}

	@Override
	public void registrationChanged(ERegistrationStatus status) {
	}

	/**
	 * No update service is reachable from this app, so no update is ever offered.
	 */
	public void checkAppUpdate() {
	}
}
