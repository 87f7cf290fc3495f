/*
 * Drives the active call screen: caller name, video, door and gate commands, hang-up, mute,
 * speaker and Bluetooth routing, and a call quality indicator. onCreate wires the views, attaches
 * the video view and starts QualityHandler, which polls the call quality every second until
 * onDestroy stops it. The video view is attached again in onResume and released in onPause under
 * the same lock. Speaker and Bluetooth taps update the buttons at once but apply the audio route
 * 100 ms later on the UI thread, and onAudioOutputChanged later syncs the buttons to the route
 * actually in use. A configuration change finishes the activity and starts it again with the same
 * intent.
 */
package it.norbero.callforwarding_app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.norbero.callforwarding_sdk.UCFBluetoothManager;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFInCallActivity;
import it.norbero.callforwarding_sdk.core.ECallQuality;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

public class InCall extends UCFInCallActivity implements View.OnClickListener  {

    /**
     * Lets the anonymous runnables and timer tasks reach the activity, where this would mean the
     * inner object.
     */
    private final Activity inCallActivity = this;
    private TextureView mVideoView;

    private ImageButton quality;
    private TextView toast;

    private QualityHandler handler;

    /**
     * Static, so the value is shared across instances, but onCreate reloads it from UCFManager and
     * onResume pushes it back.
     */
    private static boolean isMuted;

    /**
     * Replaced on each speaker or Bluetooth tap; cancelling the old timer drops a route change
     * that has not run yet.
     */
    Timer audioButtonsTimer = new Timer();

    private ImageButton speaker;
    private ImageButton bluetooth;
    private ConstraintLayout mute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("InCall onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        // force keyguard off only while inside the app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        findViewById(R.id.hangUp).setOnClickListener(this);
        findViewById(R.id.door).setOnClickListener(this);
        findViewById(R.id.gate).setOnClickListener(this);

        toast = findViewById(R.id.quality_toast);

        mute = findViewById(R.id.mute);
        mute.setOnClickListener(this);

        speaker = findViewById(R.id.speaker_toggle);
        // Speaker starts selected; onAudioOutputChanged corrects it once the real route is
        // reported.
        speaker.setSelected(true);
        speaker.setOnClickListener(this);

        bluetooth = findViewById(R.id.bluetooth_toggle);
        bluetooth.setOnClickListener(this);
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            bluetooth.setVisibility(View.VISIBLE);
            // Bluetooth also starts selected when a headset is available, until the route is
            // reported.
            bluetooth.setSelected(true);
        } else {
            bluetooth.setVisibility(View.GONE);
        }

        quality = findViewById(R.id.quality);
        quality.setOnClickListener(this);

        String callerName = UCFCallManager.getInstance().getActiveCallerName();
        // Cuts the name to the configured maximum length. With a 30-character name and a limit of
        // 20, the first 20 characters are shown; shorter names are unchanged.
        callerName = callerName.substring(0, Math.min(callerName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        ((TextView)findViewById(R.id.callerName)).setText(callerName);

        UCFCallManager.getInstance().autoRouteAudio(this);

        isMuted = UCFManager.getInstance().isMuted();
        mute.setSelected(isMuted);

        // Hide video view for intercom calls
        if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom()) {
            // INVISIBLE keeps the frame's space in the layout; onCallRequestAccepted makes it
            // visible again.
            findViewById(R.id.video_frame).setVisibility(View.INVISIBLE);
        }

        mVideoView = findViewById(R.id.videoSurface);
        UCFManager.getInstance().setVideoView(mVideoView);

        // Starts the polling loop that onDestroy stops through handler.destroy.
        runQualityHandler();
    }

    @Override
    protected void onResume() {
        Log.d("InCall onResume");
        super.onResume();
        if (mVideoView != null) {
            // Locks on the view object, the same lock onPause holds while resetting it.
            synchronized (mVideoView) {
                UCFManager.getInstance().setVideoView(mVideoView);
            }
        }

        // Reapplies the stored mute state to the call each time the screen comes back.
        UCFManager.getInstance().setMuted(isMuted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the current audio output before the activity finishes and restarts with the same
        // intent. The old instance's onDestroy repeats this if the call is still active.
        UCFCallManager.getInstance().mantainAudioOutput();

        finish();
        startActivity(getIntent());
    }

    /**
     * Reuses the handler if it already exists and posts the runnable to start polling.
     */
    private void runQualityHandler(){
        if(handler == null){
            handler = new QualityHandler();
        }
        handler.start();
    }

    /**
     * Created in onCreate with the default constructor, so it runs on the UI thread's looper,
     * where touching the views is allowed.
     */
    private class QualityHandler extends Handler{

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Quality values other than Low, Medium and High leave the icon and toast colour
                // unchanged.
                ECallQuality currentQuality = UCFCallManager.getInstance().getActiveCallCurrentQuality();
                switch (currentQuality){
                    case Low:
                        toast.setTextColor(ContextCompat.getColor(inCallActivity,R.color.quality_red));
                        quality.setImageResource(R.drawable.call_quality_low);
                        break;

                    case Medium:
                        toast.setTextColor(ContextCompat.getColor(inCallActivity,R.color.quality_yellow));
                        quality.setImageResource(R.drawable.call_quality_medium);
                        break;

                    case High:
                        toast.setTextColor(ContextCompat.getColor(inCallActivity,R.color.quality_green));
                        quality.setImageResource(R.drawable.call_quality_high);
                        break;
                }

                // Reposts itself every 1000 ms; the loop stops only when destroy removes the
                // pending runnable.
                postDelayed(this, 1000);
            }
        };

        void start(){
            post(runnable);
        }

        void destroy(){
            // Removes the pending runnable, which ends the loop because nothing reposts it.
            removeCallbacks(runnable);
        }
    }

    @Override
    public void onCallRequestAccepted() {
        super.onCallRequestAccepted();
        findViewById(R.id.video_frame).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallTerminated() {
        super.onCallTerminated();
        // Closes the screen as soon as the SDK reports the call has ended.
        finish();
    }

    @Override
    public void onAudioOutputChanged(IAudioOutputChangedListener.EAudioOutput output) {
        Log.d("Audio output changed to ", output);

        // Syncs the buttons to the route actually in use. Bluetooth is always shown for the
        // Bluetooth route; for every other route it is shown, unselected, only when a headset is
        // available.
        switch (output) {
            case EarSpeaker:
            case Headset:
                speaker.setSelected(false);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
            case Speaker:
                speaker.setSelected(true);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
            case Bluetooth:
                speaker.setSelected(false);
                bluetooth.setVisibility(View.VISIBLE);
                bluetooth.setSelected(true);
                break;
            case None:
            default:
                speaker.setSelected(false);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onAudioDeviceCommandChanged(IAudioDeviceCommandListener.EAudioDeviceCommand command) {
        // Other device commands are ignored. The call is ended only if one is still active, and
        // the screen then closes with the same result as the hang-up button.
        if (command == IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL) {
            if (UCFCallManager.getInstance().isCallActive())
                UCFCallManager.getInstance().terminateActiveCall();
            setResult(Main.RESULT_HIDE_HOME);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.door :
                Log.d("Open door button pressed");
                UCFCallManager.getInstance().openDoor();
                // The command is sent in both cases; the intercom check only chooses which toast
                // to show.
                if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom())
                    Toast.makeText(getApplicationContext(), getString(R.string.incall_command_not_valid), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.incall_open_door_command_sent), Toast.LENGTH_SHORT).show();
                break;
            case R.id.gate :
                Log.d("Open gate button pressed");
                UCFCallManager.getInstance().openGate();
                if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom())
                    Toast.makeText(getApplicationContext(), getString(R.string.incall_command_not_valid), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.incall_open_gate_command_sent), Toast.LENGTH_SHORT).show();
                break;
            case R.id.hangUp :
                Log.d("HangUp button pressed");
                UCFCallManager.getInstance().terminateActiveCall();
                // The result is handed to whichever activity started this one for a result.
                setResult(Main.RESULT_HIDE_HOME);
                finish();
                break;
            case R.id.mute :
                Log.d("Mute button pressed");
                // Flips the stored state, applies it to the call and mirrors it on the button.
                isMuted = !isMuted;
                UCFManager.getInstance().setMuted(isMuted);
                mute.setSelected(isMuted);
                break;
            case R.id.speaker_toggle:
                // Selecting one route deselects the other. Rapid taps within 100 ms cancel the
                // pending change, so only the last state is applied. For example, two quick
                // speaker taps leave both buttons off, and the audio goes to the receiver.
                speaker.setSelected(!speaker.isSelected());
                bluetooth.setSelected(false);
                if (audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }
                audioButtonsTimer = new java.util.Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;
            case R.id.bluetooth_toggle:
                bluetooth.setSelected(!bluetooth.isSelected());
                speaker.setSelected(false);
                if (audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }
                audioButtonsTimer = new java.util.Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;
            case R.id.quality:
                // The quality label fades in over 500 ms. Its fade-out starts at 3000 ms and lasts
                // 500 ms, so it is fully gone about 3.5 s after the tap.
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(500);
                fadeIn.setInterpolator(new LinearInterpolator());

                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(500);
                fadeOut.setStartOffset(3000);
                fadeOut.setInterpolator(new LinearInterpolator());

                AnimationSet animation = new AnimationSet(this, null);
                animation.addAnimation(fadeIn);
                animation.addAnimation(fadeOut);
                toast.startAnimation(animation);
                break;
        }
    }

    /**
     * The task runs on the timer thread and hands the work to the UI thread. It reads the button
     * states when it runs, not when the tap happened.
     */
    private TimerTask createTimerTask() {
        return new TimerTask() {
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (speaker.isSelected())
                        UCFCallManager.getInstance().routeAudioToSpeaker(inCallActivity);
                    else if (bluetooth.isSelected())
                        UCFCallManager.getInstance().routeAudioToBluetooth(inCallActivity);
                    else
                        UCFCallManager.getInstance().routeAudioToReceiver(inCallActivity);

                    // Cancels the timer after the route is applied, which ends the timer's thread.
                    if (audioButtonsTimer != null) {
                        audioButtonsTimer.cancel();
                        audioButtonsTimer.purge();
                    }
                });
            }
        };
    }

    @Override
    public void onPause() {
        if (mVideoView != null) {
            synchronized (mVideoView) {
                UCFManager.getInstance().resetVideoView();
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("InCall onDestroy");
        // Stops a pending route change so it cannot run after the activity is gone.
        if (audioButtonsTimer != null) {
            audioButtonsTimer.cancel();
            audioButtonsTimer.purge();
        }

        // The call manager is only used if UCFManager still has an instance.
        if (UCFManager.isInstanciated() && UCFCallManager.getInstance().isCallActive()) {
            UCFCallManager.getInstance().mantainAudioOutput();
        }

        if(handler != null){
            handler.destroy();
        }

        if (mVideoView != null) {
            mVideoView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Not calling **super**, disables back button in current screen.
    }
}
