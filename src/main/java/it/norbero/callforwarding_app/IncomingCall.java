/*
 * Shows a ringing call with the caller name, animated arrows and two sliders to accept or reject
 * it. For calls that are not intercom calls, it can show an early-media video preview. Accepting
 * unmutes the microphone, answers the call and replaces this screen with InCall; rejecting
 * declines the call and finishes. Accept and reject commands from an audio device go through the
 * same two methods, but only while a call is still ringing. The video view is attached in onCreate
 * and onResume and released in onPause, under a lock on the view.
 */
package it.norbero.callforwarding_app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.norbero.callforwarding_app.views.Slider;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFIncomingCallActivity;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.logger.Log;

public class IncomingCall extends UCFIncomingCallActivity {

    /**
     * Stays null for intercom calls, so onResume, onPause and onDestroy skip the video work for
     * them.
     */
    private TextureView mVideoView;

    private LinearLayout mViewCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Creating IncomingCall activity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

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

        String callerName = UCFCallManager.getInstance().getRingingCallerName();
        // Cuts the name to the configured maximum length, as on the in-call screen.
        callerName = callerName.substring(0, Math.min(callerName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        ((TextView)findViewById(R.id.callerName)).setText(callerName);

        ((Slider) findViewById(R.id.accept)).setOnTriggerListener(this::acceptCall);
        ((Slider) findViewById(R.id.reject)).setOnTriggerListener(this::rejectCall);

        // Animation

        ImageView image=findViewById(R.id.greenarrows);
        // The background must be set before it is read, and the cast requires each drawable to be
        // an AnimationDrawable.
        image.setBackgroundResource(R.drawable.greenarrows_animation);
        AnimationDrawable animationGreenArrows=(AnimationDrawable) image.getBackground();
        image=findViewById(R.id.redarrows);
        image.setBackgroundResource(R.drawable.redarrows_animation);
        AnimationDrawable animationRedArrows=(AnimationDrawable) image.getBackground();
        animationGreenArrows.start();
        animationRedArrows.start();

        // Intercom calls hide the video frame and never attach the video view or the camera
        // button.
        if (UCFCallManager.getInstance().isRingingCallIntercom()) {
            findViewById(R.id.video_frame).setVisibility(View.INVISIBLE);
        } else {
            mVideoView = findViewById(R.id.videoSurface);
            UCFManager.getInstance().setVideoView(mVideoView);

            mViewCamera = findViewById(R.id.viewCamera);
            // Tapping asks the SDK to accept early media, then swaps the camera button for the
            // live video surface.
            mViewCamera.setOnClickListener(v -> {
                UCFCallManager.getInstance().acceptEarlyMediaOnRingingCall();
                mViewCamera.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
            });

            // Early media already running shows the video at once. Otherwise the camera button is
            // shown only if early media is allowed.
            if (UCFCallManager.getInstance().getRingingCallStatus() == ECallStatus.IncomingEarlyMedia) {
                mViewCamera.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
            } else if (UCFCallManager.getInstance().isEarlyMediaAllowed()) {
                mViewCamera.setVisibility(View.VISIBLE);
            } else {
                mViewCamera.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d("Resuming IncomingCall activity");

        super.onResume();
        if (mVideoView != null) {
            synchronized (mVideoView) {
                UCFManager.getInstance().setVideoView(mVideoView);
            }
        }
    }

    void acceptCall() {
      Log.d("Accepting call...");
      // Unmutes before answering, so the call always starts with the microphone on whatever state
      // was last stored.
      UCFManager.getInstance().setMuted(false);

      //accept
      if (UCFCallManager.getInstance().answerRingingCall()){
          // Runs only if answering succeeded; otherwise the ringing screen stays open.
          finish();
          startActivity(new Intent().setClass(this, InCall.class));
      }
  }

  void rejectCall() {
      Log.d("Rejecting call...");
        // Decline
      UCFCallManager.getInstance().declineCall();
      // Tells the activity that started this one that the call was handled, then closes the
      // screen.
      setResult(RESULT_OK);
      finish();
  }

  @Override
  public void onCallTerminated(){
        super.onCallTerminated();
        finish();
  }

    @Override
    public void onAudioDeviceCommandChanged(IAudioDeviceCommandListener.EAudioDeviceCommand command) {
        if (command == IAudioDeviceCommandListener.EAudioDeviceCommand.ACCEPT_CALL) {
            // Checks that the call is still ringing, so a late command cannot act on a call that
            // was already answered or ended.
            if (UCFCallManager.getInstance().isCallRinging()) {
                acceptCall();
            }
        } else if (command == IAudioDeviceCommandListener.EAudioDeviceCommand.REJECT_CALL) {
            if (UCFCallManager.getInstance().isCallRinging()) {
                rejectCall();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d("Pausing IncomingCall activity");

        if (mVideoView != null) {
            synchronized (mVideoView) {
                // Releases the video view while the screen is paused; onResume attaches it again.
                UCFManager.getInstance().resetVideoView();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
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
