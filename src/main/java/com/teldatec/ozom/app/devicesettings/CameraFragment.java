package com.teldatec.ozom.app.devicesettings;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.MainActivity;
import com.teldatec.ozom.app.R;
import com.teldatec.ozom.helpers.PhoneCheck;
import com.teldatec.ozom.helpers.audio.AudioRecorder;
import com.teldatec.ozom.helpers.views.MjpegView;
import com.teldatec.ozom.helpers.views.VerticalSeekBar;
import com.teldatec.ozom.model.Account;
import com.teldatec.ozom.model.Constants;
import com.teldatec.ozom.model.Endpoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;
import org.videolan.libvlc.media.VideoView;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

/**
 * Implements the surface and IVLCVout callbacks itself, so the fragment is registered on the
 * holder in initLibVlc and on the video output in createLibVlcPlayer, and removed from the output
 * again in releasePlayer.
 */
public class CameraFragment extends DialogFragment implements SurfaceHolder.Callback, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {
    private static final String TAG = CameraFragment.class.getSimpleName();

    private View rootView;
    private VideoView videoView;

    /**
     * MJPEG viewer consulted by the receiver's "mjpeg" branches: a device update starts playback
     * only while it is null, and a start error stops it if present.
     */
    private MjpegView mjpegStreamer;

    private String deviceId;
    private String deviceName = "";

    /**
     * Address played by createLibVlcPlayer. Set from the "url" argument, from
     * onStartStreamingReceived broadcasts, or replaced by defaultUrl when useDefaultUrl is set;
     * when it contains "rtsp", the RTSP-over-TCP arguments and media options are added.
     */
    private String streamUrl;

    /**
     * Last pan and tilt positions parsed by setSliders. Releasing one slider sends its own new
     * progress together with the other axis's stored value, so moving pan keeps tilt at the
     * position the device last reported, and the reverse.
     */
    private int panValue = 0;
    private int tiltValue = 0;

    /**
     * Values taken from the endpoint's "C38B" map; setSliders reads the keys pmax, pmin, pan,
     * tmax, tmin and tilt. Comes first from the "panTiltValues" argument and is replaced on every
     * onDeviceReceived broadcast for this device.
     */
    private HashMap<String, String> panTiltValues;
    private LinearLayout progressLayout;
    private CountDownTimer countDownTimer;
    /**
     * Empty until sendH264Request sets it to "h264". The receiver branches on "mjpeg" or "h264" to
     * decide how to react to start errors and device updates.
     */
    private String streamType = "";
    private boolean panTilt;
    private boolean sendAudio;

    private boolean wasPlaying = false;

    /**
     * Countdown time remaining when the current recording began. The record button sets it to -1
     * and the next tick stores the remaining time; a recording is then cancelled once 10000 ms of
     * countdown have passed. Example: a tick at 75000 stores 75000, and the tick at 65000 gives a
     * difference of 10000 and cancels. At its initial 0 the difference is negative and never
     * triggers.
     */
    private long lastTickMillis;

    private boolean recordEnabled = true;

    private final String username = "admin";
    private final String password = "";
    private LibVLC libVlc;

    /**
     * When true, startPlayback plays defaultUrl instead of the address received by broadcast.
     */
    private boolean useDefaultUrl = false;
    private boolean useRtspTcp = true;
    private String defaultUrl = "https://archive.org/download/Pbtestfilemp4videotestmp4/video_test.mp4";

    /**
     * Failures counted by handleStreamFailure. With maxRetries 10, failures one to ten each
     * request a new stream; the eleventh resets the count to 0 and closes the camera with an error
     * popup. The continue button also resets it to 0.
     */
    private int retryCount = 0;
    private int maxRetries = 10;
    private boolean snapshotShown = false;
    private String thumbnailBase64 = "";
    private boolean loadingShown = false;
    private boolean streamRequested = false;
    private boolean surfaceReady = true;
    /**
     * True from startCountdown until onFinish or cancelCountdown; startCountdown uses it to decide
     * between a first start and a restart from 90 seconds.
     */
    private boolean countdownRunning = false;
    /**
     * Set by attemptRestartingStream so that duplicate requests are skipped while one is
     * outstanding; cleared when an onStartStreamingReceived or onStartStreamingError broadcast for
     * the current gateway arrives.
     */
    private boolean restarting = false;
    private boolean playbackStarted = false;
    private boolean useLibVlc = true;
    /**
     * When false, playback starts no countdown timer and label, and cleanupPlayer skips
     * cancelCountdown.
     */
    private boolean showCountdown = true;
    private boolean loadingWheelEnabled = true;
    /**
     * RTSP and caching settings that createLibVlcPlayer turns into LibVLC arguments and Media
     * options; for example networkCachingMs 2000 becomes ":network-caching=2000" and the buffer
     * size becomes ":rtsp-frame-buffer-size=200000000".
     */
    private boolean rtspBufferEnabled = true;
    private int rtspFrameBufferSize = 200000000;
    private boolean networkCachingEnabled = true;
    private int networkCachingMs = 2000;

    /**
     * Bound to the main looper, so a message posted from onResume runs startPlayback on the UI
     * thread after onResume has returned. The message content is ignored, and startPlayback does
     * not read its layout argument.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            startPlayback((FrameLayout) null);
        }
    };

    /**
     * Row holding the record, cancel and send buttons; shown by setLoadingState only once a stream
     * plays and sendAudio is set, and hidden during loading, failure and after the countdown.
     */
    private LinearLayout recordLayout;
    private AudioRecorder audioRecorder;

    private FrameLayout containerLayout;
    private SeekBar panSlider;
    private VerticalSeekBar tiltSlider;
    private ImageButton goHomeButton;

    /**
     * Holder of the VideoView surface, set by initLibVlc or by the fallback in createLibVlcPlayer,
     * and cleared only by releasePlayer(true), which also releases libVlc.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Last known video size from onNewVideoLayout or surfaceChanged. Zeroed on release, so setSize
     * returns early until a new layout arrives.
     */
    private int videoWidth;
    private int videoHeight;
    MediaController mediaController;
    private MediaPlayer mediaPlayer;

    /**
     * One listener for the fragment's lifetime, attached to each new MediaPlayer; releasePlayer
     * detaches it before stopping, so events raised by the stop do not reach it.
     */
    private MediaPlayer.EventListener playerEventListener = new MyPlayerListener(this);

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public CameraFragment() {
        mediaController = null;
    }

    /**
     * Holds the fragment through a WeakReference, so the listener registered on the player does
     * not by itself keep the fragment reachable.
     */
    private static class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<CameraFragment> activityRef;

        public MyPlayerListener(CameraFragment playerActivity) {
            activityRef = new WeakReference<CameraFragment>(playerActivity);
        }

        public void handleEvent(MediaPlayer.Event event) {
            CameraFragment activity = this.activityRef.get();
            // The first event type ends the loading phase: the snapshot and wheel hide, the record
            // row appears if sendAudio is set, and the countdown and pan/tilt listeners start. The
            // next two both count as failures and go through the retry logic. Apart from the
            // logged time-change event, other types are ignored.
            switch (event.type) {
                case 274:
                    activity.setLoadingState(false, false, true);
                    if (activity.showCountdown) {
                        activity.startCountdown();
                    }
                    activity.setupPanTiltListeners();
                    break;
                case 266:
                    activity.handleStreamFailure();
                    break;
                case 265:
                    activity.handleStreamFailure();
                    break;
                case 267:
                    Log.i(CameraFragment.TAG, "MyPlayerListener - onEvent - MediaPlayer.Event.TimeChanged");
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent event) {
            // Narrows the generic VLCEvent to a player event so its type can be switched on.
            handleEvent((MediaPlayer.Event) event);
        }
    }

    /**
     * Adapter that lets the Android MediaController drive the LibVLC player. LibVLC positions are
     * fractions of the length in ms, so both directions scale by getDuration(): with a length of
     * 60000, a position of 0.25 reports 15000, and seekTo(30000) sets 0.5. Every method returns 0
     * or false, or does nothing, when no player exists.
     */
    private MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {
        public boolean canPause() {
            return true;
        }

        public boolean canSeekBackward() {
            return true;
        }

        public boolean canSeekForward() {
            return true;
        }

        public int getAudioSessionId() {
            return 0;
        }

        public int getBufferPercentage() {
            return 0;
        }

        public int getCurrentPosition() {
            if (CameraFragment.this.mediaPlayer != null) {
                return (int) (mediaPlayer.getPosition() * getDuration());
            }
            return 0;
        }

        public int getDuration() {
            if (CameraFragment.this.mediaPlayer != null) {
                return (int) mediaPlayer.getLength();
            }
            return 0;
        }

        public boolean isPlaying() {
            if (CameraFragment.this.mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
            return false;
        }

        public void pause() {
            if (CameraFragment.this.mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

        public void seekTo(int position) {
            if (CameraFragment.this.mediaPlayer != null) {
                mediaPlayer.setPosition((float) position / getDuration());
            }
        }

        public void start() {
            if (CameraFragment.this.mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.play();
            } else {
                Log.w(TAG, "playerInterface - start - mediaPlayer is null");
            }
        }
    };

    /**
     * Handles the local broadcasts registered in onResume(). Updates for another device or another
     * gateway are ignored.
     */
    private BroadcastReceiver streamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "";

            if (intent.hasExtra("message")) {
                message = intent.getStringExtra("message");
            }

            // A missing "gatewayId" extra stays empty and fails the isEmpty checks in the
            // streaming branches, so such broadcasts are only logged.
            String gatewayId = "";

            if (intent.hasExtra("gatewayId")) {
                gatewayId = intent.getStringExtra("gatewayId");
            }

            if (intent.getAction().equals("onStreamingDetected")) {
                Toast.makeText(context, "onStreamingDetected.", Toast.LENGTH_LONG).show();
            } else if (intent.getAction().equals("onDeviceReceived")) {
                // Device updates are handled only for this fragment's deviceId and only when the
                // current gateway can find that device; a null or empty id on either side ends
                // here without effect.
                String id = intent.getStringExtra("deviceId");

                if (id != null && !id.isEmpty()) {
                    if (CameraFragment.this.deviceId != null && !CameraFragment.this.deviceId.isEmpty()) {
                        if (id.equals(CameraFragment.this.deviceId)) {
                            if (Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().findDevice(id) != null) {
                                Endpoint endpoint = Account.getApiClient().getCurrentGateway().findDevice(id).getControlEndpoint();

                                if (endpoint != null) {
                                    // New pan/tilt values from the "C38B" map replace the stored
                                    // map and move the sliders through setSliders.
                                    if (endpoint.values.containsKey("C38B")) {
                                        HashMap<String, String> panTiltValues = endpoint.values.get("C38B");

                                        if (panTiltValues != null) {
                                            CameraFragment.this.panTiltValues = panTiltValues;
                                            CameraFragment.this.setSliders();
                                        }

                                    }

                                    String status = endpoint.getStreamState();

                                    // For MJPEG streams, a "streaming" state reported by the
                                    // endpoint starts playback when no MJPEG viewer exists yet.
                                    if (!CameraFragment.this.streamType.isEmpty() && CameraFragment.this.streamType.equals("mjpeg")) {
                                        if (status.equals("streaming")) {
                                            if (mjpegStreamer == null) {
                                                CameraFragment.this.startPlayback((FrameLayout) containerLayout);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("onLogout")) {
                // Releases the player, the surface holder and LibVLC, then removes the fragment if
                // it is still attached to an activity.
                CameraFragment.this.cleanupPlayer(true);
                if (CameraFragment.this.getActivity() != null) {
                    CameraFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(CameraFragment.this).commit();
                }
            } else if (intent.getAction().equals("onStartStreamingReceived")) {
                // Only the current gateway's answer is accepted. It clears restarting so a later
                // failure can request again, stores the new URL and thumbnail, and starts
                // playback. A missing url extra keeps the previous streamUrl; a missing thumbnail
                // resets it to empty, so setLoadingState falls back to its built-in image.
                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {
                    restarting = false;

                    if (intent.hasExtra("url")) {
                        String url = intent.getStringExtra("url");
                        CameraFragment.this.streamUrl = url;
                    } else {
                        Log.w(TAG, "BroadcastReceiver - onStartStreamingReceived - url missing !!");
                    }

                    if (intent.hasExtra("thumbnail")) {
                        String thumbnailBase64 = intent.getStringExtra("thumbnail");
                        CameraFragment.this.thumbnailBase64 = thumbnailBase64;
                    } else {
                        CameraFragment.this.thumbnailBase64 = "";
                    }

                    CameraFragment.this.startPlayback((FrameLayout) containerLayout);
                } else {
                    Log.w(TAG, "BroadcastReceiver - onStartStreamingReceived of different gateway or null: " + (gatewayId == null ? "null" : gatewayId));
                }
            } else if (intent.getAction().equals("onStartStreamingError")) {
                if (gatewayId != null && !gatewayId.isEmpty() && Account.getApiClient() != null && Account.getApiClient().getCurrentGateway() != null && Account.getApiClient().getCurrentGateway().getGatewayId() != null && gatewayId.equals(Account.getApiClient().getCurrentGateway().getGatewayId())) {

                    restarting = false;

                    // For MJPEG the camera closes with an error popup straight away. For h264 with
                    // LibVLC the retry logic runs only when no URL is known yet; with a URL the
                    // error is only logged.
                    if (!CameraFragment.this.streamType.isEmpty() && CameraFragment.this.streamType.equals("mjpeg")) {
                        if (mjpegStreamer != null) {
                            mjpegStreamer.stopPlayback();
                        }
                        CameraFragment.this.dismiss();
                        App.showErrorPopup(CameraFragment.this.getActivity().getResources().getString(R.string.error_message_camera_start_streaming_failed_title), CameraFragment.this.getActivity().getResources().getString(R.string.error_message_camera_start_streaming_failed_message), ((MainActivity) App.currentActivity).popupParent);
                    } else if (!CameraFragment.this.streamType.isEmpty() && CameraFragment.this.streamType.equals("h264") && CameraFragment.this.streamType.equals("h264")) {
                        if (CameraFragment.this.useLibVlc) {
                            if (streamUrl == null || streamUrl.isEmpty()) {
                                handleStreamFailure();
                            } else {
                                Log.w(TAG, "BroadcastReceiver - onStartStreamingError - useLibVlc - nothing done - test if sufficient - TODO");
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "BroadcastReceiver - onStartStreamingError of different gateway or null: " + (gatewayId == null ? "null" : gatewayId));
                }
            } else if (intent.getAction().equals("onBackPressed")) {
                // Acts only when getDialog() returns no dialog. The dialog built in onCreateDialog(Bundle) handles back
                // itself.
                if (CameraFragment.this.getDialog() == null) {
                    ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_camera_close_camera, R.string.google_analytics_category_dashboard);
                    CameraFragment.this.closeCamera();
                }
            }
        }
    };

    /**
     * Maps the device's preferred audio output from HWDecoderUtil to a LibVLC module name:
     * OPENSLES gives "opensles_android"; AUDIOTRACK and every other result give
     * "android_audiotrack".
     */
    public static String getAudioOutput() {
        HWDecoderUtil.AudioOutput audioOutput = HWDecoderUtil.getAudioOutputFromDevice();
        int aout = -1;
        if (audioOutput == HWDecoderUtil.AudioOutput.AUDIOTRACK || audioOutput == HWDecoderUtil.AudioOutput.OPENSLES) {
            aout = audioOutput == HWDecoderUtil.AudioOutput.OPENSLES ? 1 : 0;
        }

        if (aout == 1) {
            return "opensles_android";
        } else {
            return "android_audiotrack";
        }
    }

    /**
     * The three buttons drive one AudioRecorder. Record runs it on a new thread, mutes the player
     * and arms the 10-second limit checked in the countdown's onTick; cancel and send restore
     * volume 100 and swap the buttons back, cancel calling cancel() and send calling stop() on the
     * recorder. While idle only the record button is visible.
     */
    private void setupRecordButtons() {
        this.recordLayout.findViewById(R.id.btn_camera_fragment_record).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new Thread(CameraFragment.this.audioRecorder).start();
                CameraFragment.this.mediaPlayer.setVolume(0);
                // -1 marks "start not captured yet"; the next countdown tick stores its remaining
                // time as the moment recording began.
                CameraFragment.this.lastTickMillis = -1L;
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record).setVisibility(View.INVISIBLE);
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_cancel).setVisibility(View.VISIBLE);
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_send).setVisibility(View.VISIBLE);
            }
        });
        this.recordLayout.findViewById(R.id.btn_camera_fragment_record_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CameraFragment.this.mediaPlayer.setVolume(100);
                CameraFragment.this.audioRecorder.cancel();
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record).setVisibility(View.VISIBLE);
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_cancel).setVisibility(View.INVISIBLE);
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_send).setVisibility(View.INVISIBLE);
            }
        });
        this.recordLayout.findViewById(R.id.btn_camera_fragment_record_send).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CameraFragment.this.mediaPlayer.setVolume(100);
                CameraFragment.this.audioRecorder.stop();
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record).setVisibility(View.VISIBLE);
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_cancel).setVisibility(View.INVISIBLE);
                CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_send).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Releases the player but keeps surfaceHolder and the LibVLC instance.
     */
    private void releaseMediaPlayer() {
        releasePlayer(false);
    }

    /**
     * On phones, places the countdown label a fixed dimension above the top edge of a 4:3 video
     * centred in the container; tablets keep the position from the layout. The pan/tilt variant
     * uses its own distance because the sliders take up room.
     */
    private void showCountdownLabel() {
        TextView textViewCountDown = (TextView) this.containerLayout.findViewById(R.id.camera_h264_countdown_text);
        if (textViewCountDown != null) {
            textViewCountDown.setText(getActivity().getResources().getText(R.string.camera_h264_countdown_text_loading));

            if (!App.isTablet()) {
                int cWidth = containerLayout.getWidth();
                int cHeight = containerLayout.getHeight();
                // Height of a 4:3 video filling the container width. Example: a 1080x1600
                // container gives 1080*480/640 = 810, a top edge at 1600/2 - 810/2 = 395, and the
                // label goes the chosen distance above that.
                int g = (cWidth * 480) / 640;
                FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                int h = (cHeight / 2) - (g / 2);

                if (!this.panTilt) {
                    h = h
                            - Math.round(TypedValue
                            .applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    getActivity().getResources()
                                            .getDimension(
                                                    R.dimen.camera_countdown_distance_top),
                                    getActivity().getResources()
                                            .getDisplayMetrics()));
                } else {
                    h = h
                            - Math.round(TypedValue
                            .applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    getActivity().getResources()
                                            .getDimension(
                                                    R.dimen.camera_countdown_distance_top_pan_tilt),
                                    getActivity().getResources()
                                            .getDisplayMetrics()));
                }

                rlp.setMargins(0, h, 0, 0);

                textViewCountDown.setLayoutParams(rlp);
            }

            textViewCountDown.setVisibility(View.VISIBLE);

            textViewCountDown.bringToFront();
        }
    }

    /**
     * Builds the 90-second timer with one-second ticks once and reuses it. Ticks enforce the
     * recording limit and update the label; onFinish stops any recording, hides the record row and
     * pan/tilt controls and hands over to showContinueStreaming. Calling again while it runs
     * restarts it from 90 seconds.
     */
    private void startCountdown() {
        final TextView textViewCountDown = (TextView) rootView.findViewById(R.id.camera_h264_countdown_text);

        if (this.countDownTimer == null) {
            countDownTimer = new CountDownTimer(90000, 1000) {
                public void onTick(long millisUntilFinished) {
                    if (CameraFragment.this.lastTickMillis == -1L) {
                        CameraFragment.this.lastTickMillis = millisUntilFinished;
                    }

                    if (CameraFragment.this.lastTickMillis - millisUntilFinished >= 10000 && CameraFragment.this.audioRecorder.isRecording()) {
                        CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_cancel).performClick();
                    }
                    if (textViewCountDown != null) {
                        // The label shows "00:" followed by the whole seconds left, so 65000 ms
                        // reads "00:65" and 90000 reads "00:90".
                        String ms1 = String.valueOf(millisUntilFinished / 1000);

                        // Below ten seconds the value gets a leading zero (7 becomes "07") and
                        // recording is disabled for the rest of the countdown; setLoadingState
                        // enables it again when the record row is next shown.
                        if (millisUntilFinished / 1000 < 10) {
                            ms1 = "0" + ms1;
                            CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record).setEnabled(false);
                        }

                        textViewCountDown.setText(String.format("00:%s", new Object[]{ms1}));
                        textViewCountDown.bringToFront();
                    } else {
                        Log.w(TAG, "startCountdown countDownTimer onTick - textViewCountDown not found");
                    }
                }

                public void onFinish() {
                    CameraFragment.this.countdownRunning = false;

                    if (textViewCountDown != null) {
                        textViewCountDown.setVisibility(View.GONE);
                    }

                    // stop recording if still recording
                    if (CameraFragment.this.audioRecorder.isRecording()) {
                        CameraFragment.this.recordLayout.findViewById(R.id.btn_camera_fragment_record_cancel).performClick();
                    }

                    CameraFragment.this.recordLayout.setVisibility(View.INVISIBLE);
                    CameraFragment.this.showContinueStreaming();
                    CameraFragment.this.hidePanTiltControls();

                }
            };
        }

        if (countdownRunning == false) {
            countDownTimer.start();
            // Moves the video surface out of the top Z-order so the countdown label and controls
            // in the view hierarchy can be drawn over the video.
            videoView.setZOrderOnTop(false);
            videoView.invalidate();

            if (textViewCountDown != null) {
                textViewCountDown.setVisibility(View.VISIBLE);
                textViewCountDown.bringToFront();
            }

            countdownRunning = true;
        } else if (countdownRunning == true) {
            countDownTimer.cancel();
            countDownTimer.start();

            if (textViewCountDown != null) {
                textViewCountDown.setVisibility(View.VISIBLE);
                textViewCountDown.bringToFront();
            }
        }

    }

    /**
     * Fits the VideoView to the free screen area while keeping the video's aspect ratio. It starts
     * from the display size, removes room for the label, back button, action bar and status bar in
     * landscape and for the sliders, back button and record row, swaps width and height if they
     * disagree with the orientation, then shrinks one side to match the ratio. The surface buffer
     * keeps the video's own resolution.
     */
    private void setSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;

        boolean isPortrait = true;
        // Returns early while the size is unknown (product 0 or 1) or the surface is not set up,
        // but the new size is already stored for later calls such as onConfigurationChanged.
        if (this.videoWidth * this.videoHeight <= 1
                || this.surfaceHolder == null || this.videoView == null) {
            return;
        }

        // get screen size
        int w = width;
        // Starts from the video size. The display branch replaces both values in portrait and in
        // dialog landscape, while embedded landscape keeps the video size and only subtracts the
        // bar heights from the height.
        int h = height;

        if (getActivity() != null
                && getActivity().getResources() != null
                && getActivity().getResources().getConfiguration() != null) {
            isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }

        ViewGroup.LayoutParams lp1 = this.containerLayout.getLayoutParams();
        // Embedded without a dialog, the container is stretched to fill its parent before the
        // sizes are worked out.
        if (getDialog() == null) {
            lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp1.height = ViewGroup.LayoutParams.MATCH_PARENT;

            this.containerLayout.setLayoutParams(lp1);
            this.containerLayout.invalidate();
        }

        if (getActivity() != null
                && getActivity().getWindowManager() != null
                && getActivity().getWindowManager().getDefaultDisplay() != null) {

            android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point surfaceSize = new Point();
            display.getSize(surfaceSize);

            if (isPortrait) {
                // In portrait the width loses a side margin and the height is the full display
                // height.
                w = surfaceSize.x
                        - Math.round(TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                getActivity().getResources()
                                        .getDimension(
                                                R.dimen.login_input_margin_dist),
                                getActivity().getResources()
                                        .getDisplayMetrics()));

                h = surfaceSize.y;

            } else {
                // subtract the heights of the label, the back button, the action bar and the status bar
                TextView lblName = (TextView) rootView.findViewById(R.id.camera_fragment_lbl_name);
                LinearLayout layoutBackButton = (LinearLayout) rootView.findViewById(R.id.layout_btn_camera_fragment_back);
                int subtractHeight = 0;

                if (lblName != null && layoutBackButton != null) {
                    // The action bar height is read from the theme attribute and converted to
                    // pixels by getDimension.
                    TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                    int actionBarHeight = (int) styledAttributes.getDimension(0, 0.0F);
                    styledAttributes.recycle();

                    int currentDimension = (lblName.getVisibility() == View.VISIBLE) ? lblName.getHeight() : 0;
                    currentDimension += (layoutBackButton.getVisibility() == View.VISIBLE) ? layoutBackButton.getHeight() : 0;

                    subtractHeight = currentDimension + actionBarHeight + getStatusBarHeight();
                }

                if (getDialog() != null) {
                    // camera is played as dialog, full screen
                    w = surfaceSize.x;
                    h = surfaceSize.y - subtractHeight;
                } else {
                    h -= subtractHeight;
                }
            }
        } else {
            Log.w(TAG,
                    "setSize - getActivity() == null || getActivity().getWindowManager() == null || getActivity().getWindowManager().getDefaultDisplay() == null");
        }

        // With pan/tilt, room for two slider widths and two slider heights is removed, plus
        // padding on phones; without pan/tilt, three back-button heights are removed. Sliders
        // report 0 until laid out, so showPanTiltControls also installs a layout listener that
        // calls setSize again once they have been measured.
        if (this.panTilt) {
            showPanTiltControls();

            if (this.tiltSlider != null && this.panSlider != null) {
                w -= this.tiltSlider.getWidth() * 2;
                h -= this.panSlider.getHeight() * 2;

                if (PhoneCheck.isPhone()) {
                    w -= Math.round(TypedValue
                            .applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    getActivity().getResources()
                                            .getDimension(
                                                    R.dimen.camera_slider_padding_small),
                                    getActivity().getResources()
                                            .getDisplayMetrics()));
                }
            } else {
                Log.w(TAG,
                        "setSize - this.tiltSlider == null || this.panSlider == null");
            }
        } else {
            Button backButton = (Button) rootView.findViewById(R.id.btn_camera_fragment_back);
            h -= 3 * backButton.getHeight();
        }

        // The record row, when audio sending is possible, reserves twice its height.
        if (this.sendAudio) {
            h -= 2 * this.recordLayout.getHeight();
        }

        // Makes the longer side follow the orientation. Example: portrait with w 1000 and h 800
        // after the subtractions becomes w 800 and h 1000.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int t = w;
            w = h;
            h = t;
        }

        // force camera stream to scale to screen
        float videoAspectRatio = (float) this.videoWidth / this.videoHeight;
        // Example: a 1280x720 video has ratio 1.78; a 1000x1600 area has ratio 0.625, which is
        // smaller, so the height becomes 1000/1.78 = 562 and the view is set to 1000x562.
        float screenAspectRatio = (float) w / h;

        if (screenAspectRatio < videoAspectRatio) {
            // video wider than screen
            h = (int) (w / videoAspectRatio);
        } else if (screenAspectRatio > videoAspectRatio) {
            // video taller than screen
            w = (int) (h * videoAspectRatio);
        }

        // finally set size of surface
        this.surfaceHolder.setFixedSize(this.videoWidth, this.videoHeight);

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        lp.width = w;
        lp.height = h;

        videoView.setLayoutParams(lp);
        videoView.invalidate();
    }

    /**
     * Picks a level from the CPU specs when level is negative: 4 for ARMv6 without ARMv7 or for
     * MIPS, 1 for more than two processors with frequency or BogoMIPS of at least 1200, otherwise
     * 3; unknown specs return the negative input unchanged. Non-negative levels above 4 become 3
     * and others pass through. Example: four processors at frequency 1800 give 1.
     */
    private static int chooseDecoderLevel(int level) {
        if (level < 0) {
            VLCUtil.MachineSpecs machineSpecs = VLCUtil.getMachineSpecs();
            if (machineSpecs == null) {
                return level;
            }
            if ((machineSpecs.hasArmV6 && !machineSpecs.hasArmV7) || machineSpecs.hasMips) {
                return 4;
            }
            if (((machineSpecs.frequency >= 1200.0F) && (machineSpecs.processors > 2))
                    || ((machineSpecs.bogoMIPS >= 1200.0F) && (machineSpecs.processors > 2))) {
                return 1;
            }

            return 3;
        }
        if (level > 4) {
            return 3;
        }
        return level;
    }

    /**
     * Builds a complete playback chain for url on each call: shows the loading overlay, releases
     * the previous player, creates a new LibVLC with timeout and RTSP arguments, a MediaPlayer
     * bound to the VideoView and this fragment's vout callbacks, a MediaController and a Media
     * with per-stream options, then starts playing. Any exception goes to handleStreamFailure and
     * counts toward the retry limit.
     */
    private void createLibVlcPlayer(String url) {
        if (videoView == null) {
            Log.wtf(TAG, "createLibVlcPlayer - mSurface is null");

            videoView = (VideoView) containerLayout.findViewById(R.id.camera_fragment_videoView_surface);
        }

        if (videoView != null) {
            if (videoView.getVisibility() != View.VISIBLE) {
                videoView.setVisibility(View.VISIBLE);
            }

            videoView.bringToFront();
        }

        // Shows the last thumbnail dimmed under the spinner while connecting; passing false leaves
        // the record row's visibility unchanged.
        setLoadingState(true, true, false);
        if (this.showCountdown && this.loadingWheelEnabled) {
            showCountdownLabel();
        }

        releaseMediaPlayer();
        try {
            if (url.length() > 0) {
                // While App.pendingRelogin is set, each attempt shows a toast with its number and
                // the URL; with retryCount 2 it reads "attempt nr: 3".
                if (App.pendingRelogin) {
                    Toast toast = Toast.makeText(this.getActivity(), "attempt nr: " + String.valueOf(this.retryCount + 1) + ": \n" + url, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            } else {
                Log.w(TAG, "createLibVlcPlayer - url length is 0");
            }

            // createLibVlcPlayer using LibVLC
            ArrayList<String> args = new ArrayList<>();

            // Default parameters
            args.add("--ipv4-timeout=5000");
            // Global LibVLC arguments apply to every media this instance plays; the RTSP-over-TCP
            // ones are added only when streamUrl contains "rtsp".
            args.add("--rtp-timeout=5");
            args.add("--rtp-caching=100");

            if (this.streamUrl != null && this.streamUrl.contains("rtsp")) {
                if (this.useRtspTcp) {
                    args.add("--rtsp-tcp");
                    args.add("--no-rtsp-mcast");
                    args.add("--no-rtsp-http");
                    args.add("--no-rtsp-kasenna");
                    args.add("--no-rtsp-wmserver");
                    if (this.rtspBufferEnabled) {
                        args.add("--rtsp-frame-buffer-size=" + this.rtspFrameBufferSize);
                    }
                }
            }

            int decoderLevel = -1;
            try {
                decoderLevel = chooseDecoderLevel(decoderLevel);
            } catch (NumberFormatException e) {

            }

            // -vv raises LibVLC's log verbosity.
            args.add("-vv");

            // The old instance is released only after the new one has been constructed; if
            // construction throws IllegalStateException, libVlc keeps its previous value and is
            // used below.
            try {
                LibVLC newLibVlc = new LibVLC(getContext(), args);
                if (libVlc != null) {
                    libVlc.release();
                }
                libVlc = newLibVlc;
            } catch (IllegalStateException e) {
                Log.e(TAG, "createLibVlcPlayer - Error initializing the libVLC multimedia framework!: " + e.getMessage());
            }

            // init holder if null
            if (surfaceHolder == null && videoView != null && videoView.getHolder() != null) {
                surfaceHolder = videoView.getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
                videoView.setZOrderOnTop(true);
            }

            if (surfaceHolder != null) {
                surfaceHolder.setKeepScreenOn(true);
            } else {
                Log.w(TAG, "createLibVlcPlayer - holder is still null");
            }

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setAudioOutput(getAudioOutput());

            mediaPlayer.setEventListener(playerEventListener);
            // Through attachViews(this) the fragment receives onNewVideoLayout, which drives
            // setSize once the stream's dimensions are known.
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(videoView);

            videoView.setKeepScreenOn(true);

            vout.addCallback(this);
            vout.attachViews(this);

            // The initial window size is the fragment view's width and half its height;
            // onNewVideoLayout later reports the real video size.
            vout.setWindowSize(getView().getWidth(), getView().getHeight() / 2);

            this.mediaController = new MediaController(this.videoView.getContext());
            mediaController.setAnchorView(this.videoView);
            mediaController.setMediaPlayer(this.playerControl);
            videoView.setMediaController(this.mediaController);
            this.mediaController.setEnabled(true);

            // Tapping the video shows the controller for 10000 ms.
            videoView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mediaController != null) {
                        mediaController.show(10000);
                        mediaController.bringToFront();
                    } else {
                        Log.w(TAG, "createLibVlcPlayer - mSurface onClick - mediaController is null");
                    }
                }
            });

            // LocationToUri turns the address string into a Uri. The per-media options repeat the
            // RTSP-over-TCP and frame-buffer settings and add network caching (2000 ms by default)
            // and 1500 ms of file caching.
            Media mMedia = new Media(libVlc, AndroidUtil.LocationToUri(url));

            if (this.streamUrl != null && this.streamUrl.contains("rtsp")) {
                if (this.useRtspTcp) {
                    mMedia.addOption(":rtsp-tcp");
                    if (this.rtspBufferEnabled) {
                        mMedia.addOption(":rtsp-frame-buffer-size=" + this.rtspFrameBufferSize);
                    }
                }
            }
            if (this.networkCachingEnabled) {
                mMedia.addOption(":network-caching=" + this.networkCachingMs);
            }

            mMedia.addOption(":file-caching=1500");

            // Media events are received but not acted on.
            mMedia.setEventListener(new Media.EventListener() {
                public void onEvent(VLCEvent event) {
                    handleEvent((Media.Event) event);
                }

                public void handleEvent(Media.Event event) {
                }

            });

            mediaPlayer.setMedia(mMedia);

            // A new player has just been created above, so it is normally not playing yet when
            // play is called.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.play();
            } else {
                Log.wtf(TAG, "createLibVlcPlayer - mediaPlayer is already playing");
            }
        } catch (Exception e) {
            e.printStackTrace();
            handleStreamFailure();
        }
    }

    /**
     * Tears down in order: stop the view, detach the media listener, detach the player listener so
     * no more events reach the fragment, stop, clear and release the media, remove the vout
     * callback and detach the views, then release the player. With reinitHolder it also drops
     * surfaceHolder and releases libVlc, so the next start builds both again. Nothing happens when
     * libVlc is null, and exceptions are swallowed.
     */
    private void releasePlayer(boolean reinitHolder) {
        if (libVlc != null) {
            try {
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                }

                if (mediaPlayer != null) {
                    Media media = mediaPlayer.getMedia();
                    if (media != null) {
                        media.setEventListener(null);
                    } else {
                        Log.w(TAG, "releasePlayer - media is null");
                    }
                    mediaPlayer.setEventListener(null);
                    mediaPlayer.stop();
                    // The media is detached from the player before it is released, so the player
                    // no longer holds it.
                    mediaPlayer.setMedia(null);
                    if (media != null) {
                        media.release();
                    }
                    if (mediaPlayer.getVLCVout() != null) {
                        IVLCVout vout = mediaPlayer.getVLCVout();
                        vout.removeCallback(this);
                        vout.detachViews();
                    }
                    mediaPlayer.release();

                    mediaPlayer = null;
                }

                if (reinitHolder) {
                    surfaceHolder = null;

                    if (libVlc != null) {
                        libVlc.release();
                        libVlc = null;
                    }
                }

                // Zeroed so setSize ignores calls until a new video layout is reported.
                videoWidth = 0;
                videoHeight = 0;
            } catch (Exception ignored) {
                // ignored
            }
        }

    }

    /**
     * Reads optional arguments, inflates the layout, wires the record buttons and adapts to the
     * hosting mode: inside a dialog it drops the title, fills the screen and shows a back button
     * that calls closeCamera; embedded it gets a dark translucent background and hides the back
     * button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey("deviceId")) {
            this.deviceId = (String) getArguments().get("deviceId");
        }

        if (getArguments() != null && getArguments().containsKey("deviceName")) {
            this.deviceName = (String) getArguments().get("deviceName");
        }

        if (getArguments() != null && getArguments().containsKey("hasPanTiltCluster")) {
            // Boolean.valueOf on the string argument: only a case-insensitive "true" enables
            // pan/tilt, and the values map is read only when this flag key is present.
            this.panTilt = Boolean.valueOf((String) getArguments().get("hasPanTiltCluster")).booleanValue();
            this.panTiltValues = (HashMap<String, String>) getArguments().getSerializable("panTiltValues");
        }

        if (getArguments() != null && getArguments().containsKey("hasSendAudioCapability")) {
            this.sendAudio = Boolean.valueOf((String) getArguments().get("hasSendAudioCapability")).booleanValue();
        }

        if (getArguments() != null && getArguments().containsKey("url")) {
            this.streamUrl = (String) getArguments().get("url");
        }

        this.rootView = inflater.inflate(R.layout.camera_fragment, container, false);

        this.containerLayout = (FrameLayout) this.rootView.findViewById(R.id.camera_fragment_view);
        this.progressLayout = (LinearLayout) this.containerLayout.findViewById(R.id.camera_fragment_layout_progress);

        this.recordLayout = (LinearLayout) this.rootView.findViewById(R.id.layout_camera_fragment_record);

        setupRecordButtons();

        TextView lblName = (TextView) this.rootView.findViewById(R.id.camera_fragment_lbl_name);
        if (lblName != null && this.deviceName != null) {
            lblName.setText(this.deviceName);
        }

        // Must run after recordLayout and progressLayout are looked up, since showLoadingWheel
        // hides the record row and reuses or adds the progress bar in that layout.
        showLoadingWheel();

        // CHECK IF INSIDE DIALOG OR NOT
        LinearLayout layoutBackButton = (LinearLayout) this.rootView.findViewById(R.id.layout_btn_camera_fragment_back);
        android.app.Dialog dialog = getDialog();
        if (dialog != null) {
            // remove the title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);

            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (layoutBackButton != null) {
                layoutBackButton.setVisibility(View.VISIBLE);

                View.OnClickListener backListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        closeCamera();
                    }
                };
                Button backButton = (Button) layoutBackButton.findViewById(R.id.btn_camera_fragment_back);
                if (backButton != null) {
                    backButton.setOnClickListener(backListener);
                }
            }
        } else {
            this.rootView.setBackgroundColor(getResources().getColor(R.color.darktransparent));

            if (layoutBackButton != null) {
                layoutBackButton.setVisibility(View.GONE);
            }
        }

        // The record listeners above read this field only when clicked, so creating the recorder
        // last still gives them this instance.
        this.audioRecorder = new AudioRecorder(this.deviceId, "01", "C38D");

        return this.rootView;
    }

    /**
     * On phones the dialog uses a non-floating style without a title. Also reports a "camera"
     * screen view to the analytics tracker and hides the action bar, which onPause and onStop show
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PhoneCheck.isPhone()) {
            setStyle(STYLE_NO_TITLE, R.style.CustomDialogNotFloating);
        }

        // Get tracker.
        final Tracker tracker = App.getTracker(App.TrackerType.APP_TRACKER);

        // Set screen name.
        tracker.setScreenName("camera");

        // Send a screen view.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }

    /**
     * Does not read its layout parameter. With useDefaultUrl it substitutes defaultUrl, or a fixed
     * RTSP address when that is empty; with useLibVlc it looks up the VideoView and holder again
     * through initLibVlc and builds a new player. When useLibVlc is false nothing plays.
     */
    public void startPlayback(FrameLayout layout) {
        if (this.useDefaultUrl) {
            if (this.defaultUrl == null || this.defaultUrl.isEmpty()) {
                this.defaultUrl = "rtsp://10.33.33.139/play1.sdp";
            }

            this.streamUrl = this.defaultUrl;
        }

        if (this.useLibVlc) {
            initLibVlc();
            createLibVlcPlayer(this.streamUrl);
        }
    }

    /**
     * Three independent switches. sendLayoutVisible shows and re-enables the record row only when
     * sendAudio is set, otherwise hides it, while false leaves the row alone; showWheel toggles
     * the progress overlay; showLatestThumbnail shows the snapshot view with the stored Base64
     * thumbnail or a built-in fallback image. The snapshot view is created on first use, sized to
     * the container or to tablet dimensions, and drawn at 25% opacity.
     */
    public void setLoadingState(boolean showLatestThumbnail, boolean showWheel, boolean sendLayoutVisible) {
        if (sendLayoutVisible) {
            if (this.sendAudio) {
                this.recordLayout.setVisibility(View.VISIBLE);
                this.recordLayout.findViewById(R.id.btn_camera_fragment_record).setEnabled(true);
            } else {
                this.recordLayout.setVisibility(View.INVISIBLE);
            }
        }

        ProgressBar progressBar = (ProgressBar) this.progressLayout.findViewById(R.id.progressBar_loading_wheel);
        if (showWheel && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            this.progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            this.progressLayout.setVisibility(View.GONE);
        }
        ImageView imgView;

        if (this.containerLayout.findViewById(R.id.imageView_camera_snapshot) != null) {
            imgView = (ImageView) this.containerLayout.findViewById(R.id.imageView_camera_snapshot);
        } else {
            imgView = new ImageView(getActivity());
            imgView.setId(R.id.imageView_camera_snapshot);

            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.BOTTOM);
            rlp.gravity = Gravity.CENTER;

            int realImgWidth = 0;
            int realImgHeight = 0;

            if (App.isTablet()) {

                realImgWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.camera_video_tablet_width_smaller);
                realImgHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.camera_video_tablet_height_smaller);

            } else {
                realImgWidth = containerLayout.getWidth();
                realImgHeight = containerLayout.getHeight();
            }

            // With pan/tilt, the snapshot loses a margin in both width and height to leave room
            // for the sliders.
            if (panTilt) {
                realImgWidth -= Math
                        .round(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                getActivity().getResources()
                                        .getDimension(
                                                R.dimen.login_input_margin_dist),
                                getActivity().getResources()
                                        .getDisplayMetrics()));
                realImgHeight -= Math
                        .round(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                getActivity().getResources()
                                        .getDimension(
                                                R.dimen.login_input_margin_dist),
                                getActivity().getResources()
                                        .getDisplayMetrics()));
            }

            rlp.width = realImgWidth;
            rlp.height = realImgHeight;

            imgView.setLayoutParams(rlp);
            imgView.setAlpha(0.25f);

            this.containerLayout.addView(imgView);
        }

        byte[] decodedString;
        if (showLatestThumbnail) {
            if (imgView.getVisibility() != View.VISIBLE) {
                imgView.setVisibility(View.VISIBLE);
            }

            // Fallback image decoded when no thumbnail has been received.
            String base64String = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";
            if (this.thumbnailBase64 != null && !this.thumbnailBase64.isEmpty()) {
                base64String = this.thumbnailBase64;
                decodedString = Base64.decode(base64String, Base64.DEFAULT);
            } else {
                decodedString = Base64.decode(base64String, Base64.DEFAULT);
            }
            // decodeByteArray returns null for bytes it cannot decode, which leaves the snapshot
            // view empty.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imgView.setImageBitmap(decodedByte);

            // The overlay is brought above the snapshot so the spinner and its loading text are
            // not hidden by the image.
            if (showWheel) {
                this.progressLayout.bringToFront();

                TextView textViewLoad = (TextView) this.progressLayout.findViewById(R.id.progressBar_loading_wheel_text);
                if (textViewLoad != null) {
                    textViewLoad.setText(getActivity().getResources().getString(R.string.progressBar_loading_wheel_text_loading));
                    if (textViewLoad.getVisibility() != View.VISIBLE) {
                        textViewLoad.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            imgView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when the resource is
     * not found and the identifier is 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Does nothing while deviceId is null.
     */
    public void requestStreamStart() {
        if (this.deviceId != null) {
            sendH264Request(this.deviceId);
        }
    }

    /**
     * Only one request at a time: while restarting is true, further calls only log. The flag is
     * cleared only by the start-streaming success or error broadcasts for the current gateway, so
     * restarts are skipped until one of them arrives.
     */
    public void attemptRestartingStream() {
        if (!this.restarting) {
            this.restarting = true;
            requestStreamStart();
            showLoadingWheel();
        } else {
            Log.w(TAG, "attemptRestartingStream - is already restarting");
        }
    }

    /**
     * Hides the record row and shows the spinner overlay, adding a centred ProgressBar to
     * progressLayout when it has none. When the fragment is detached, only the row is hidden.
     */
    public void showLoadingWheel() {
        this.recordLayout.setVisibility(View.INVISIBLE);

        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            ProgressBar progressBar = null;

            if (this.progressLayout != null && this.progressLayout.findViewById(R.id.progressBar_loading_wheel) != null) {
                progressBar = (ProgressBar) this.progressLayout.findViewById(R.id.progressBar_loading_wheel);
            } else {
                progressBar = new ProgressBar(this.getActivity().getApplicationContext());
                progressBar.setId(R.id.progressBar_loading_wheel);

                FrameLayout.LayoutParams progressRlp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                progressRlp.gravity = Gravity.CENTER;

                progressBar.setLayoutParams(progressRlp);
                this.progressLayout.addView(progressBar);
            }

            // Make sure overlay and view are visible
            this.progressLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        setLoadingState(false, false, false);
    }

    /**
     * Stops any recording, hides the controller and overlays, releases the player and LibVLC, then
     * leaves: dismiss in dialog mode, otherwise pop the back stack.
     */
    public void closeCamera() {
        if (this.audioRecorder.isRecording()) {
            this.audioRecorder.cancel();
        }

        if (this.mediaController != null) {
            this.mediaController.hide();
        }

        hideLoading();

        cleanupPlayer(true);

        if (getDialog() != null) {
            dismiss();

        } else {
            if (getActivity() != null
                    && getActivity().getSupportFragmentManager() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Looks up each control once and makes it visible only on that first lookup; later calls leave
     * visibility as it is, so controls hidden by hidePanTiltControls stay hidden until
     * setupPanTiltListeners shows them.
     */
    public void showPanTiltControls() {
        if (this.panTilt) {
            if (this.goHomeButton == null) {
                this.goHomeButton = (ImageButton) this.containerLayout.findViewById(R.id.camera_fragment_go_home_button);
                this.goHomeButton.setVisibility(View.VISIBLE);
            }
            if (this.panSlider == null) {
                this.panSlider = (SeekBar) this.containerLayout.findViewById(R.id.camera_fragment_pan_slider);
                this.panSlider.setVisibility(View.VISIBLE);
                // Every layout pass of the pan slider runs setSize with the current video size;
                // setSize returns early while that size is unknown.
                this.panSlider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        CameraFragment.this.setSize(CameraFragment.this.videoWidth, CameraFragment.this.videoHeight);
                    }
                });
            }
            if (this.tiltSlider == null) {
                this.tiltSlider = (VerticalSeekBar) this.containerLayout.findViewById(R.id.camera_fragment_tilt_slider);
                this.tiltSlider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wires the controls once playback has started. The two sliders share one args map, built once
     * with the absolute-move action, device and gateway; each release overwrites pan and tilt and
     * sends the map. The home button sends a separate move command with step "10" and direction
     * "gohome".
     */
    public void setupPanTiltListeners() {
        if (this.panTilt) {
            if (this.goHomeButton == null) {
                this.goHomeButton = (ImageButton) this.containerLayout.findViewById(R.id.camera_fragment_go_home_button);
            }

            if (this.panSlider == null) {
                this.panSlider = (SeekBar) this.containerLayout.findViewById(R.id.camera_fragment_pan_slider);
            }

            if (this.tiltSlider == null) {
                this.tiltSlider = (VerticalSeekBar) this.containerLayout.findViewById(R.id.camera_fragment_tilt_slider);
            }

            final HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("action", Constants.cameraMoveAbsoluteCommand);
            args.put("deviceId", this.deviceId);
            args.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());

            // Callers of setSliders check panTiltValues for null first, as done here.
            if (this.panTiltValues != null) {
                setSliders();
            }

            this.panSlider.setVisibility(View.VISIBLE);
            this.panSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    args.put("pan", String.valueOf(progress));
                    args.put("tilt", String.valueOf(CameraFragment.this.tiltValue));

                    // Only the final position at release is sent, not each intermediate progress
                    // change.
                    Account.getSession().sendObjectAsync(args);
                }
            });
            this.panSlider.bringToFront();

            this.tiltSlider.setVisibility(View.VISIBLE);
            this.tiltSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    args.put("tilt", String.valueOf(progress));
                    args.put("pan", String.valueOf(CameraFragment.this.panValue));

                    Account.getSession().sendObjectAsync(args);
                }
            });
            this.tiltSlider.bringToFront();

            this.goHomeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    HashMap<String, Object> args = new HashMap<String, Object>();

                    args.put("action", Constants.cameraMoveCommand);
                    args.put("deviceId", CameraFragment.this.deviceId);
                    args.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
                    args.put("step", "10");
                    args.put("direction", "gohome");

                    Account.getSession().sendObjectAsync(args);
                }
            });
            this.goHomeButton.setVisibility(View.VISIBLE);
            this.goHomeButton.bringToFront();
        }
    }

    /**
     * Applies the device's ranges and positions to the sliders, with defaults 0..100. Maxima go to
     * the sliders; minima are only logged when non-zero. A position is animated only when it lies
     * within 0..max and differs from the current progress. A non-numeric pmax or tmax throws out
     * of the method, while a non-numeric pan or tilt is caught and printed. Example: pmax "180"
     * and pan "90" set the pan slider's max to 180 and animate it to 90.
     */
    public void setSliders() {
        // pan
        int panMax = 100;
        int panMin = 0;
        int tiltMax = 100;
        int tiltMin = 0;

        if (this.panTiltValues.containsKey("pmax")) {
            panMax = Integer.parseInt(this.panTiltValues.get("pmax"));

            if (this.panSlider != null) {
                this.panSlider.setMax(panMax);
            } else {
                Log.wtf(TAG, "setSliders - setMax - this.panSlider is null");
            }
        }

        if (this.panTiltValues.containsKey("pmin")) {
            panMin = Integer.parseInt(this.panTiltValues.get("pmin"));

            if (panMin != 0) {
                Log.w(TAG, "onTaskCompleted - panMin: " + panMin);
            }
        }

        if (this.panTiltValues.containsKey("pan")) {
            try {
                this.panValue = Integer.parseInt(this.panTiltValues.get("pan"));

                if (this.panSlider != null) {
                    if (this.panValue >= 0 && this.panValue <= panMax) {
                        if (this.panValue != this.panSlider.getProgress()) {
                            // ObjectAnimator exists from API level 11; older platforms jump
                            // straight to the value instead of the one-second decelerating slide.
                            if (Build.VERSION.SDK_INT >= 11) {
                                ObjectAnimator animation = ObjectAnimator.ofInt(this.panSlider, "progress", new int[]{this.panValue});

                                animation.setDuration(1000L);
                                animation.setInterpolator(new DecelerateInterpolator());
                                animation.start();
                            } else {
                                this.panSlider.setProgress(this.panValue);
                            }
                        }
                    }
                } else {
                    Log.wtf(TAG, "setSliders - setProgress - this.panSlider is null");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // tilt
        if (this.panTiltValues.containsKey("tmax")) {
            tiltMax = Integer.parseInt(this.panTiltValues.get("tmax"));

            if (this.tiltSlider != null) {
                this.tiltSlider.setMax(tiltMax);
            } else {
                Log.wtf(TAG, "setSliders - setMax - this.tiltSlider is null");
            }
        }

        if (this.panTiltValues.containsKey("tmin")) {
            tiltMin = Integer.parseInt(this.panTiltValues.get("tmin"));

            if (tiltMin != 0) {
                Log.w(TAG, "onTaskCompleted - tiltMin: " + tiltMin);
            }
        }

        if (this.panTiltValues.containsKey("tilt")) {
            try {
                this.tiltValue = Integer.parseInt(this.panTiltValues.get("tilt"));

                if (this.tiltSlider != null) {
                    if (this.tiltValue >= 0 && this.tiltValue <= tiltMax) {
                        if (this.tiltValue != this.tiltSlider.getProgress()) {
                            if (Build.VERSION.SDK_INT >= 11) {
                                ObjectAnimator animation = ObjectAnimator.ofInt(this.tiltSlider, "progress", new int[]{this.tiltValue});

                                animation.setDuration(1000L);
                                animation.setInterpolator(new DecelerateInterpolator());
                                animation.start();
                            } else {
                                this.tiltSlider.setProgress(this.tiltValue);
                            }
                        }
                    }
                } else {
                    Log.wtf(TAG, "setSliders - setProgress - this.tiltSlider is null");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * INVISIBLE, not GONE, keeps the controls' measured sizes, which setSize subtracts.
     */
    public void hidePanTiltControls() {
        if (this.panTilt) {
            if (this.panSlider != null && this.panSlider.getVisibility() == View.VISIBLE) {
                this.panSlider.setVisibility(View.INVISIBLE);
            }

            if (this.tiltSlider != null && this.tiltSlider.getVisibility() == View.VISIBLE) {
                this.tiltSlider.setVisibility(View.INVISIBLE);
            }

            if (this.goHomeButton != null && this.goHomeButton.getVisibility() == View.VISIBLE) {
                this.goHomeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Looks up the VideoView again and registers this fragment as its holder callback on each
     * call, making the surface translucent and placing it on top for the loading phase.
     */
    public void initLibVlc() {
        videoView = (VideoView) containerLayout.findViewById(R.id.camera_fragment_videoView_surface);

        if (videoView != null) {
            if (videoView.getVisibility() != View.VISIBLE) {
                videoView.setVisibility(View.VISIBLE);
            }

            surfaceHolder = videoView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            videoView.setZOrderOnTop(true);
        } else {
            Log.w(TAG, "initLibVlc - mSurface == null");
        }
    }

    /**
     * Cancels any recording through the cancel button, which also restores the player volume, and
     * hides the record row. Below maxRetries it requests a new stream; once retryCount has reached
     * maxRetries it resets the count, releases everything, dismisses and shows the
     * start-streaming-failed popup.
     */
    public void handleStreamFailure() {
        if (this.audioRecorder.isRecording()) {
            this.recordLayout.findViewById(R.id.btn_camera_fragment_record_cancel).performClick();
        }

        this.recordLayout.setVisibility(View.INVISIBLE);

        if (retryCount < maxRetries) {
            retryCount++;

            attemptRestartingStream();
        } else {
            retryCount = 0;
            cleanupPlayer(true);
            dismiss();
            ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_camera_fail1_ok, R.string.google_analytics_category_dashboard);

            App.showErrorPopup(getActivity().getResources().getString(R.string.error_message_camera_start_streaming_failed_title), getActivity().getResources().getString(R.string.error_message_camera_start_streaming_failed_message), ((MainActivity) App.currentActivity).popupParent);
        }
    }

    /**
     * Stops the timer; CountDownTimer.cancel does not run onFinish, so no continue button appears.
     * Also hides the countdown label and the pan/tilt controls.
     */
    public void cancelCountdown() {
        if (this.countdownRunning) {
            if (this.countDownTimer != null) {
                this.countDownTimer.cancel();
            } else {
                Log.wtf(TAG, "cancelCountdown - countDownTimer is null");
            }

            this.countdownRunning = false;
        }

        TextView textViewCountdown = (TextView) this.containerLayout.findViewById(R.id.camera_h264_countdown_text);

        if (textViewCountdown != null && textViewCountdown.getVisibility() == View.VISIBLE) {
            textViewCountdown.setVisibility(View.GONE);
        }

        hidePanTiltControls();
    }

    /**
     * Runs when the countdown ends: releases the player but keeps LibVLC and the holder, switches
     * the surface to opaque RGBA_8888 on top, hides the snapshot and spinner, and shows the
     * continue button. Its click resets retryCount so the new session gets all ten retries, then
     * requests a new stream.
     */
    public void showContinueStreaming() {
        releaseMediaPlayer();

        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
        videoView.setZOrderOnTop(true);
        videoView.invalidate();

        // Hide the snapshot
        ImageView imgView = new ImageView(getActivity());

        if (this.containerLayout.findViewById(R.id.imageView_camera_snapshot) != null) {
            imgView = (ImageView) this.containerLayout.findViewById(R.id.imageView_camera_snapshot);
            imgView.setVisibility(View.GONE);
        }

        // Hide the progressbar
        this.progressLayout.setVisibility(View.GONE);

        // Show the continue stream button
        if (this.containerLayout.findViewById(R.id.btn_camera_continue_streaming) != null) {
            final Button continueButton = (Button) this.containerLayout.findViewById(R.id.btn_camera_continue_streaming);

            continueButton.setVisibility(View.VISIBLE);

            continueButton.bringToFront();

            continueButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_camera_continue_streaming, R.string.google_analytics_category_dashboard);
                    CameraFragment.this.retryCount = 0;
                    continueButton.setVisibility(View.GONE);
                    CameraFragment.this.attemptRestartingStream();
                }
            });
        }
    }

    /**
     * In dialog mode, back is logged to analytics and closes the camera through closeCamera
     * instead of the default cancel.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(this.getActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                ((MainActivity) App.currentActivity).trackEvent(R.string.google_analytics_action_dashboard_camera_close_camera, R.string.google_analytics_category_dashboard);
                CameraFragment.this.closeCamera();
            }
        };
    }

    /**
     * Uses this.deviceId, not its parameter. Asks the session for an "h264" stream through
     * requestSnapshot and records the kind in streamType for the receiver's branches.
     */
    public void sendH264Request(String deviceID) {
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("deviceId", this.deviceId);
        parameters.put("gatewayId", Account.getApiClient().getCurrentGateway().getGatewayId());
        parameters.put("kind", "h264");
        this.streamType = "h264";

        Account.getSession().requestSnapshot(parameters);
    }

    /**
     * Sets the window size and the fullscreen flag before super.onStart shows the dialog.
     */
    @Override
    public void onStart() {
        android.app.Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // hide the status bar
                window.setFlags(1024, 1024);
            }
        }

        super.onStart();
    }

    /**
     * Shows the action bar again, which onCreate and onResume hid.
     */
    @Override
    public void onStop() {
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();
        super.onStop();
    }

    /**
     * Cancels the countdown first when it is enabled, so its onFinish cannot run against a
     * released player; reInitSurface is passed on to releasePlayer.
     */
    public void cleanupPlayer(boolean reInitSurface) {
        if (this.showCountdown) {
            cancelCountdown();
        }

        releasePlayer(reInitSurface);
    }

    /**
     * Refits the view with the stored video size after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSize(this.videoWidth, this.videoHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Passes the new surface dimensions to setSize, which stores them as videoWidth and
     * videoHeight; only done while libVlc and the surface exist.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.libVlc != null) {
            if (this.surfaceHolder != null) {
                if (this.surfaceHolder.getSurface() != null) {
                    setSize(width, height);
                }
            }
        } else {
            Log.wtf(TAG, "surfaceChanged - libvlc is null");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Skips layouts with width or height 0; otherwise stores and fits the reported size. The
     * visible size and sample aspect values are not used.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height != 0) {
            this.videoWidth = width;
            this.videoHeight = height;

            setSize(this.videoWidth, this.videoHeight);
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    @Override
    public void onResume() {
        // The receiver is registered under six separate filters. The single unregisterReceiver
        // call in onPause() removes all six.
        super.onResume();

        ((android.support.v7.app.AppCompatActivity) this.getActivity()).getSupportActionBar().hide();

        // register for the stream and navigation broadcasts
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.streamReceiver, new IntentFilter("onStreamingDetected"));
        // Each registration adds the same receiver under a further action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.streamReceiver, new IntentFilter("onDeviceReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.streamReceiver, new IntentFilter("onLogout"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.streamReceiver, new IntentFilter("onStartStreamingReceived"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.streamReceiver, new IntentFilter("onStartStreamingError"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.streamReceiver, new IntentFilter("onBackPressed"));

        TextView lblName = (TextView) this.rootView.findViewById(R.id.camera_fragment_lbl_name);

        // An empty name hides the label, which also removes it from the landscape height
        // subtraction in setSize.
        if (this.deviceName != null && !this.deviceName.isEmpty()) {
            lblName.setText(this.deviceName);
        } else {
            lblName.setVisibility(View.GONE);
        }

        // Starts playback only with a known URL and no player that is currently playing; the start
        // is posted through uiHandler instead of running inline.
        if (this.streamUrl != null && (!this.streamUrl.isEmpty()) && (this.mediaPlayer == null || (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()))) {
            this.uiHandler.sendEmptyMessage(1);
        } else {
            Log.i(TAG, "onResume - playback did not start - getDialog() == null: " + (getDialog() == null));
            Log.i(TAG, "onResume - playback did not start - url != null: " + (this.streamUrl != null));
            Log.i(TAG, "onResume - playback did not start - mediaPlayer == null: " + (!(this.mediaPlayer != null)));
        }
    }

    @Override
    public void onPause() {
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().show();

        // Embedded, the player is only paused and the overlays hidden; in dialog mode the camera
        // closes completely. In both cases the receiver is unregistered after super.onPause.
        if (getDialog() == null) {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.pause();
            }

            if (this.mediaController != null) {
                this.mediaController.hide();
            }

            hideLoading();
        } else {
            closeCamera();
        }

        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.streamReceiver);
    }
}
