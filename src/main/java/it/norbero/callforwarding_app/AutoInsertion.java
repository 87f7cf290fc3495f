/*
 * Runs the screen for an active auto-insertion call: a video view, door and gate commands, audio
 * routing controls and a call-quality indicator. The screen shows over the lock screen and keeps
 * the screen on. Audio starts closed, with only the next-camera control shown. An open-audio
 * button appears once streams run, and pressing it swaps in the speaker and mute controls.
 * isAudioOpen and isMuted are static, so they survive the finish-and-restart done on configuration
 * changes; hang-up and call termination reset isAudioOpen. Speaker and Bluetooth taps only change
 * button selection, and a Timer task routes audio from that selection 100 ms later. A Handler
 * updates the quality icon and toast colour every second until onDestroy.
 */
package it.norbero.callforwarding_app;

import android.app.Activity;
import android.app.KeyguardManager;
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
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AutoInsertion extends UCFInCallActivity implements View.OnClickListener {
    /**
     * Replaced on each speaker or Bluetooth tap after the old one is cancelled. It is also
     * cancelled by its own task once it fires, and again in onDestroy.
     */
    Timer audioButtonsTimer = new Timer();
    private TextView toast;
    private TextView calleeDeviceName;
    private TextureView mVideoView;
    private ImageButton quality;
    private QualityHandler handler;
    private ImageButton openaudio;
    private ImageButton speaker;
    private ImageButton bluetooth;
    private ConstraintLayout nextCam;
    private ConstraintLayout mute;
    /**
     * Used as the Context inside the Handler runnable and the TimerTask, where this means the
     * inner object.
     */
    private final Activity inCCTVActivity = this;

    /**
     * Static so the values outlive an instance. onCreate reads isAudioOpen to rebuild the closed
     * or open layout after the restart in onConfigurationChanged.
     */
    private static boolean isMuted = false;
    private static boolean isAudioOpen = false;
    /**
     * Per instance, so the open-audio button is revealed at most once for each activity instance.
     */
    private boolean openAudioFirstTimeVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("AutoInsertion onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auto_insertion);

        // From API 27 the activity methods are used for lock-screen display and wake-up. Older
        // versions use the equivalent window flags. Both paths keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        findViewById(R.id.hangUp).setOnClickListener(this);
        findViewById(R.id.door).setOnClickListener(this);
        findViewById(R.id.gate).setOnClickListener(this);

        toast = findViewById(R.id.quality_toast);

        nextCam = findViewById(R.id.nextcam);
        nextCam.setOnClickListener(this);
        mute = findViewById(R.id.mute);
        mute.setOnClickListener(this);
        speaker = findViewById(R.id.speaker_toggle);
        speaker.setOnClickListener(this);
        bluetooth = findViewById(R.id.bluetooth_toggle);
        bluetooth.setOnClickListener(this);
        // Both branches below then set Bluetooth to GONE, so after that its visibility comes from
        // onAudioOutputChanged.
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            bluetooth.setVisibility(View.VISIBLE);
            bluetooth.setSelected(true);
        } else {
            bluetooth.setVisibility(View.GONE);
        }
        quality = findViewById(R.id.quality);
        quality.setOnClickListener(this);
        openaudio = findViewById(R.id.openaudio_toggle);
        openaudio.setOnClickListener(this);
        openaudio.setSelected(true);

        if (isAudioOpen) {
            speaker.setVisibility(View.VISIBLE);
            bluetooth.setVisibility(View.GONE);
            openaudio.setVisibility(View.GONE);
            nextCam.setVisibility(View.GONE);
            mute.setVisibility(View.VISIBLE);
        } else {
            speaker.setVisibility(View.GONE);
            bluetooth.setVisibility(View.GONE);
            openaudio.setVisibility(View.GONE);
            nextCam.setVisibility(View.VISIBLE);
            mute.setVisibility(View.GONE);
        }

        // If streams were already running before this instance existed, the callback may already
        // have fired, so it is run here to reveal the open-audio button.
        if(UCFCallManager.getInstance().getActiveCallStatus()== ECallStatus.StreamsRunning)
            onCallStreamsRunning();

        calleeDeviceName = findViewById(R.id.calleeDeviceName);
        String calleeName =  UCFCallManager.getInstance().getActiveCalleeDeviceName();
        // Cuts the name to the configured maximum length. For example, with a limit of 10, "Main
        // entrance" becomes "Main entra".
        calleeName = calleeName.substring(0, Math.min(calleeName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        calleeDeviceName.setText(calleeName);

        UCFCallManager.getInstance().autoRouteAudio(this);

        // Reads the manager's mute state so the button matches it. onResume pushes the static
        // value back to the manager.
        isMuted = UCFManager.getInstance().isMuted();
        mute.setSelected(isMuted);

        mVideoView = findViewById(R.id.videoSurface);

        UCFManager.getInstance().setVideoView(mVideoView);

        runQualityHandler();
    }

    @Override
    protected void onResume() {
        Log.d("AutoInsertion onResume");
        super.onResume();

        // Locks on the view so this does not interleave with resetVideoView in onPause.
        if(mVideoView != null)
            synchronized (mVideoView) {
                UCFManager.getInstance().setVideoView(mVideoView);
            }

        UCFManager.getInstance().setMuted(isMuted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The activity is restarted, so keep the current audio output
        UCFCallManager.getInstance().mantainAudioOutput();

        this.finish();
        startActivity(getIntent());
    }

    // --- QualityHandler ------------------------------------------------

    private class QualityHandler extends android.os.Handler {
        /**
         * Reposts itself every 1000 ms on this handler's looper until destroy removes it. Quality
         * values other than Low, Medium and High leave the icon and colour unchanged.
         */
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final ECallQuality callQuality = UCFCallManager.getInstance().getActiveCallCurrentQuality();
                switch(callQuality)
                {
                    case Low:
                        toast.setTextColor(ContextCompat.getColor(inCCTVActivity, R.color.quality_red));
                        quality.setImageResource(R.drawable.call_quality_low);
                        break;
                    case Medium:
                        toast.setTextColor(ContextCompat.getColor(inCCTVActivity, R.color.quality_yellow));
                        quality.setImageResource(R.drawable.call_quality_medium);
                        break;
                    case High:
                        toast.setTextColor(ContextCompat.getColor(inCCTVActivity, R.color.quality_green));
                        quality.setImageResource(R.drawable.call_quality_high);
                        break;
                }

                // Rerun this task after 1 second
                postDelayed(this, 1000);
            }
        };

        void start(){
            // Posts the first check right away; after that the runnable schedules itself.
            this.post(runnable);
        }

        void destroy(){
            // Removes the pending repost, which ends the once-per-second loop.
            this.removeCallbacks(runnable);
        }
    }

    private void runQualityHandler() {
        // Reuses an existing handler so repeated calls do not create a second one.
        if(handler == null){
            handler = new QualityHandler();
        }

        handler.start();
    }

    // --- Call events ---------------------------------------------------

    @Override
    public  void onCallRequestAccepted()
    {
        super.onCallRequestAccepted();

        // Refreshes the callee name once the call is accepted, truncated the same way as in
        // onCreate.
        String calleeName = UCFCallManager.getInstance().getActiveCalleeDeviceName();
        calleeName = calleeName.substring(0, Math.min(calleeName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        calleeDeviceName.setText(calleeName);
    }

    @Override
    public void onCallStreamsRunning() {
        // Reveals the button only the first time streams run and only while audio is still closed.
        if(!openAudioFirstTimeVisible && !isAudioOpen){
            openAudioFirstTimeVisible = true;

            openaudio.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCallTerminated() {
        super.onCallTerminated();

        // Resets the static flag so the next call opens with audio closed.
        isAudioOpen = false;
        finish();
    }

    // --- Audio output changes ------------------------------------------

    @Override
    public void onAudioOutputChanged(IAudioOutputChangedListener.EAudioOutput audioOutput) {
        Log.d("Audio output changed to ", audioOutput);
        // While the open-audio button is visible, audio has not been opened. Ignoring the change
        // then keeps the speaker and Bluetooth buttons from being shown early.
        if (openaudio.getVisibility() == View.VISIBLE) {
            return;
        }
        switch (audioOutput) {
            case Speaker:
                speaker.setSelected(true);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                }else{
                    bluetooth.setVisibility(View.GONE);
                }
                break;
            case Bluetooth:
                speaker.setSelected(false);
                if (isAudioOpen) {
                    bluetooth.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the button's space in the layout but hides it until audio is
                    // opened.
                    bluetooth.setVisibility(View.INVISIBLE);
                }
                bluetooth.setSelected(true);
                break;
            default:
                {
                    speaker.setSelected(false);
                    if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                        if (isAudioOpen) {
                            bluetooth.setVisibility(View.VISIBLE);
                        } else {
                            bluetooth.setVisibility(View.INVISIBLE);
                        }
                        bluetooth.setSelected(false);

                    }else{
                        bluetooth.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    // --- Audio device commands -----------------------------------------

    @Override
    public void onAudioDeviceCommandChanged(IAudioDeviceCommandListener.EAudioDeviceCommand command){
        // A terminate command from the audio device ends any active call and closes the screen. It
        // returns RESULT_HIDE_HOME to the caller.
        if (command == IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL) {
            if (UCFCallManager.getInstance().isCallActive()) {
                UCFCallManager.getInstance().terminateActiveCall();
            }
            this.setResult(Main.RESULT_HIDE_HOME);
            this.finish();
        }
    }

    // --- Click methods -------------------------------------------------

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hangUp:
                Log.d("HangUp button pressed");

                // Cleared before terminating, so a later auto-insertion starts with audio closed.
                isAudioOpen = false;

                UCFCallManager.getInstance().terminateActiveCall();
                this.setResult(Main.RESULT_HIDE_HOME);
                this.finish();
                break;
            case R.id.mute:
                Log.d("Mute button pressed");

                // Toggles the static value, so the mute state persists across a configuration
                // restart.
                isMuted = !isMuted;
                UCFManager.getInstance().setMuted(isMuted);
                mute.setSelected(isMuted);
                break;
            case R.id.speaker_toggle:
                ImageButton speakerButton = findViewById(R.id.speaker_toggle);
                // Flips the speaker and clears Bluetooth, so at most one is selected. Cancelling
                // the pending timer first means rapid taps lead to a single routing 100 ms after
                // the last tap.
                speakerButton.setSelected(!speakerButton.isSelected());
                bluetooth.setSelected(false);

                if(audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }

                audioButtonsTimer = new Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;
            case R.id.bluetooth_toggle:
                ImageButton bluetoothButton = findViewById(R.id.bluetooth_toggle);
                // Same as the speaker case, but with the two buttons swapped.
                bluetoothButton.setSelected(!bluetoothButton.isSelected());
                speaker.setSelected(false);

                if(audioButtonsTimer != null) {
                    audioButtonsTimer.cancel();
                    audioButtonsTimer.purge();
                }

                audioButtonsTimer = new Timer();
                audioButtonsTimer.schedule(createTimerTask(), 100);
                break;
            case R.id.quality:
                // The toast fades in over 500 ms and the fade-out starts at 3000 ms and lasts 500
                // ms. It is therefore visible for about 3.5 seconds.
                Animation fadein = new AlphaAnimation(0, 1);
                fadein.setDuration(500);
                fadein.setInterpolator(new LinearInterpolator());
                Animation fadeout = new AlphaAnimation(1, 0);
                fadeout.setDuration(500);
                fadeout.setStartOffset(3000);
                fadeout.setInterpolator(new LinearInterpolator());

                AnimationSet animation = new AnimationSet(this,null);
                animation.addAnimation(fadein);
                animation.addAnimation(fadeout);
                toast.startAnimation(animation);
                break;
            case R.id.door:
                Log.d("Open door button pressed");

                UCFCallManager.getInstance().openDoor();
                Toast.makeText(getApplicationContext(),getString(R.string.incall_open_door_command_sent),Toast.LENGTH_SHORT).show();
                break;
            case R.id.gate:
                Log.d("Open gate button pressed");

                UCFCallManager.getInstance().openGate();
                Toast.makeText(getApplicationContext(),getString(R.string.incall_open_gate_command_sent),Toast.LENGTH_SHORT).show();
                break;
            case R.id.nextcam: {
                Log.d("Nextcam button pressed");
                UCFCallManager.getInstance().nextAutoinsertion();
                break;
            }
            case R.id.openaudio_toggle:
                // Opening audio swaps the closed-audio controls for the speaker and mute controls.
                // Audio is then routed before the SDK is asked to open the auto-insertion audio.
                isAudioOpen = true;

                speaker.setVisibility(View.VISIBLE);
                bluetooth.setVisibility(View.GONE);
                openaudio.setVisibility(View.GONE);
                nextCam.setVisibility(View.GONE);
                mute.setVisibility(View.VISIBLE);

                UCFCallManager.getInstance().autoRouteAudio(this);

                UCFCallManager.getInstance().openAutoinsertionAudio();
                break;
            }
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the button reads and routing are
                // done on the UI thread. If neither button is selected, audio goes to the
                // receiver.
                UIThreadDispatcher.dispatch(() -> {
                    if (speaker.isSelected()) {
                        UCFCallManager.getInstance().routeAudioToSpeaker(inCCTVActivity);
                    } else if (bluetooth.isSelected()) {
                        UCFCallManager.getInstance().routeAudioToBluetooth(inCCTVActivity);
                    } else {
                        UCFCallManager.getInstance().routeAudioToReceiver(inCCTVActivity);
                    }

                    // Cancels the timer once it has fired, which ends its background thread.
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
        // Detaches the video output before pausing, under the same lock used in onResume.
        if(mVideoView != null)
            synchronized (mVideoView) {
                UCFManager.getInstance().resetVideoView();
            }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("AutoInsertion onDestroy");
        if (audioButtonsTimer != null) {
            audioButtonsTimer.cancel();
            audioButtonsTimer.purge();
        }
        // Only if the manager has been instantiated
        if(UCFManager.isInstanciated())
            if (UCFCallManager.getInstance().isCallActive()) {
                UCFCallManager.getInstance().mantainAudioOutput();
            }

        if(handler != null){
            // Stops the quality loop so it no longer touches this activity's views.
            handler.destroy();
        }

        if(mVideoView != null) {
            mVideoView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // do nothing.
    }
}
