/*
 * Plays one video at a time in a SurfaceView placed over the SDL layout at a given rectangle, and
 * reports the end of playback to native code. _targetState records what the caller asked for and
 * _state what the player has reached, both guarded by _lock; each deferred step checks
 * _targetState, so a stop or terminate issued midway takes effect at the next step. A start sets
 * the request and posts a layout operation that adds the surface; surface creation builds,
 * prepares and starts a MediaPlayer. Surface destruction saves the position and releases the
 * player, so a recreated surface resumes there. onVideoStopped is the common exit that removes the
 * surface, releases the player and notifies native code.
 */
package com.lorrario.nativeui;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorrario.hero.MainActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.libsdl.app.SDLActivity;

public class VideoPlayer {
    private static final String TAG = "VideoPlayer";

    /**
     * setVolume takes 0 to MAX_VOLUME, scaled to the player's 0 to 1 range: 50 becomes 0.5 on each
     * channel.
     */
    private static final int MAX_VOLUME = 100;

    private int _volume = 0;

    private MediaPlayer _player = null;

    /**
     * UNPREPARED lasts from player creation until start succeeds. PLAYING stays set through a
     * surface loss while _player is null, which tells surfaceCreated to rebuild the player.
     */
    private enum PlayerState {
        NULL,
        UNPREPARED,
        PLAYING
    }

    /**
     * TERMINATE is never cleared by onVideoStopped, so after terminate neither start method
     * accepts a new video.
     */
    private enum TargetState {
        NULL,
        PLAYING,
        TERMINATE
    }

    private final Object _lock = new Object();
    private PlayerState _state = PlayerState.NULL;
    private TargetState _targetState = TargetState.NULL;

    private String _assetFile = null;
    private String _fsFile = null;
    private Rect _videoRect = null;
    private SurfaceView _videoSurface = null;
    /**
     * Milliseconds saved when the surface is destroyed mid-play; the next startPlaying applies it
     * and sets it back to 0.
     */
    private int _seekTo = 0;

    /**
     * Runs through MainActivity.postLayoutOperation; if the video was stopped before the layout
     * pass, no surface is added and the stop is reported directly.
     */
    private SDLActivity.LayoutOperation layoutOperation = new SDLActivity.LayoutOperation() {
        @Override
        public void handleLayout(ViewGroup layout) {
            synchronized (_lock) {
                //must be called when player is in NULL state
                assert (_state == PlayerState.NULL);
                assert (_videoRect != null);

                if (_targetState == TargetState.PLAYING) {
                    _videoSurface = new SurfaceView(MainActivity.getContext());
                    // The rect was built with right = x + width and bottom = y + height, so
                    // width() and height() give back the requested size, and the margins place it
                    // at x, y.
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(_videoRect.width(), _videoRect.height());
                    param.leftMargin = _videoRect.left;
                    param.topMargin = _videoRect.top;
                    layout.addView(_videoSurface, param);

                    _videoSurface.requestFocus();
                    _videoSurface.setZOrderOnTop(true);
                    _videoSurface.setZOrderMediaOverlay(true);
                    // The player is created only once this surface exists, in surfaceCreated.
                    _videoSurface.getHolder().addCallback(surfCallback);
                } else {
                    onVideoStopped();
                }
            }
        }
    };

    private SurfaceHolder.Callback surfCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d (TAG, "Surface changed");
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d (TAG, "Surface destroyed");
            synchronized (_lock) {
                if (_state == PlayerState.PLAYING) {
                    assert (_player != null);
                    // The position is kept and the player released, but _state stays PLAYING so
                    // the next surfaceCreated rebuilds the player and seeks back. Example: losing
                    // the surface at 12000 ms makes the new player resume at 12000 ms.
                    _seekTo = _player.getCurrentPosition();
                    unsyncReleasePlayer();
                }
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "Surface created");
            boolean needPrepare = false;

            synchronized (_lock) {
                // UNPREPARED is excluded, so a creation callback arriving while a prepare is
                // running does not build a second player.
                if (_state == PlayerState.NULL || _state == PlayerState.PLAYING) {
                    if (_targetState == TargetState.PLAYING) {
                        unsyncCreatePlayer(holder);
                        // _player is null here if setting the source failed, because onError has
                        // already released it.
                        if (_player != null) {
                            needPrepare = true;
                        }
                    } else {
                        onVideoStopped();
                    }
                }
            }

            if (needPrepare) {
                try {
                    // prepare blocks until the media is ready, so it runs outside _lock and other
                    // methods can take the lock meanwhile.
                    _player.prepare();
                } catch (IOException e) {
                    onError(e);
                    return;
                }
            }

            synchronized (_lock) {
                if (needPrepare) {
                    Log.i(TAG, "height " + _player.getVideoHeight() + " width " + _player.getVideoWidth());
                    // A video with zero width or height has nothing to show and is handled as an
                    // error.
                    if (_player.getVideoHeight() == 0 || _player.getVideoWidth() == 0) {
                        onError(null);
                    } else {
                        startPlaying();
                    }
                }
            }
        }
    };

    private MediaPlayer.OnCompletionListener onVideoEnd = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            assert (mp == _player);
            onVideoStopped();
        }
    };

    private MediaPlayer.OnErrorListener onVideoError = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            assert (mp == _player);
            onPlayerError(what, extra);
            return true;
        }
    };

    /**
     * Applied at once only while PLAYING; otherwise startPlaying applies the stored value when
     * playback begins.
     */
    public void setVolume(int volume) {
        synchronized (_lock) {
            _volume = volume;
            if (_state == PlayerState.PLAYING && _player != null) {
                float v = (float) _volume / MAX_VOLUME;
                _player.setVolume(v, v);
            }
        }
    }

    /**
     * True from the start request until onVideoStopped, including while the surface is still being
     * set up.
     */
    public boolean isPlaying() {
        synchronized (_lock) {
            return _targetState == TargetState.PLAYING || _state == PlayerState.PLAYING;
        }
    }

    /**
     * Returns false while another video is requested or running, or after terminate. It returns
     * right away, and playback begins once the posted layout operation and the surface callbacks
     * have run.
     */
    public boolean startAssetVideo(String filename, int x, int y, int width, int height) {
        synchronized (_lock) {
            if (_targetState != TargetState.NULL || _state != PlayerState.NULL) {
                return false;
            }

            unsyncClear();

            _targetState = TargetState.PLAYING;
            _assetFile = filename;
            _videoRect = new Rect(x, y, x + width, y + height);
        }
        MainActivity.postLayoutOperation(layoutOperation);
        return true;
    }

    /**
     * Same as startAssetVideo, except that the name is given to MediaPlayer as a file system path.
     */
    public boolean startFileVideo(String filename, int x, int y, int width, int height) {
        synchronized (_lock) {
            if (_targetState != TargetState.NULL || _state != PlayerState.NULL) {
                return false;
            }
            unsyncClear();

            _targetState = TargetState.PLAYING;
            _fsFile = filename;
            _videoRect = new Rect(x, y, x + width, y + height);
        }
        MainActivity.postLayoutOperation(layoutOperation);
        return true;
    }

    /**
     * Returns false when no video is requested. If the player has not reached PLAYING, clearing
     * the target is enough, because the next setup step sees it and stops.
     */
    public boolean stopCurrentVideo() {
        synchronized (_lock) {
            if (_targetState != TargetState.PLAYING) {
                return false;
            }

            _targetState = TargetState.NULL;

            if (_state == PlayerState.PLAYING) {
                // The stop itself runs on the UI thread after a 5 ms delay; the timer cancels
                // itself once it has posted the work.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A completion, error or new video since the stop leaves
                                // nothing to stop.
                                synchronized (_lock) {
                                    if (_state != PlayerState.PLAYING || _targetState != TargetState.NULL) return;
                                }
                                onVideoStopped();
                            }
                        });
                        timer.cancel();
                    }
                }, 5);
            }
        }
        return true;
    }

    /**
     * Blocks all later starts; a video still being set up is stopped at its next step.
     */
    public void terminate() {
        synchronized (_lock) {
            _targetState = TargetState.TERMINATE;

            if (_state == PlayerState.PLAYING) {
                onVideoStopped();
            }
        }
    }

    /////////////
    // PRIVATE

    private void unsyncClear() {
        // Called with _lock held; wipes the previous video's source, area, surface and saved
        // position before a new start.
        _assetFile = null;
        _fsFile = null;
        _videoRect = null;
        _videoSurface = null;
        _seekTo = 0;
    }

    /**
     * Called with _lock held from surfaceCreated once prepare has returned.
     */
    private void startPlaying() {
        _player.setDisplay(_videoSurface.getHolder());
        if (_targetState == TargetState.PLAYING) {
            _player.start();

            // A start that does not leave the player playing is treated as an error.
            if (_player.isPlaying()) {
                _state = PlayerState.PLAYING;

                if (_seekTo > 0) {
                    //MediaPlayer is not in PlaybackCompleted state so it should have duration
                    _player.seekTo(_seekTo);
                    _seekTo = 0;
                }

                //need to restore volume because it will be 1 if we were released
                float v = (float) _volume / MAX_VOLUME;
                _player.setVolume(v, v);
            } else {
                onError(null);
            }
        } else {
            onVideoStopped();
        }
    }

    /**
     * On success _state is left at UNPREPARED; on any source failure onError releases the player
     * and sets the state back to NULL.
     */
    private void unsyncCreatePlayer(SurfaceHolder holder) {
        _player = new MediaPlayer();
        _state = PlayerState.UNPREPARED;

        _player.setScreenOnWhilePlaying(true);
        _player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        _player.setOnCompletionListener(onVideoEnd);
        _player.setOnErrorListener(onVideoError);
        try {
            // The asset takes precedence if both names are set; each start method sets only one,
            // because unsyncClear wipes both first.
            if (_assetFile != null) {
                AssetManager assetManager = MainActivity.getInstance().getApplicationContext().getAssets();
                AssetFileDescriptor fd = null;
                try {
                    fd = assetManager.openFd(_assetFile);
                    _player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    if (fd != null) {
                        fd.close();
                    }
                }
            } else if (_fsFile != null) {
                _player.setDataSource(_fsFile);
            } else {
                throw new Exception("FILE is null");
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    private void onError(Throwable t) {
        if (t != null) {
            Log.e(TAG, "VIDEO ERROR", t);
        } else {
            Log.e(TAG, "VIDEO ERROR");
        }

        onVideoStopped();
    }

    private void onPlayerError(int what, int extra) {
        Log.e(TAG, String.format("VIDEO ERROR %d %d", what, extra));
        onVideoStopped();
    }

    /**
     * Completion, player errors, setup errors, stops and terminate all end here.
     */
    private void onVideoStopped() {
        Log.d(TAG, "video stopped");
        synchronized (_lock) {
            destroyVideoSurface();
            unsyncReleasePlayer();

            _state = PlayerState.NULL;
            // TERMINATE is kept so that no later start is accepted.
            if (_targetState != TargetState.TERMINATE) {
                _targetState = TargetState.NULL;
            }
        }
        // Native code is told only after the local state is reset, so a new start made from that
        // callback is accepted unless terminate was called.
        safe_native_onVideoStopped();
    }

    private void destroyVideoSurface() {
        if (_videoSurface != null) {
            // The field is cleared right away, so the view is captured for the posted removal.
            final SurfaceView surface = _videoSurface;
            MainActivity.postLayoutOperation(new SDLActivity.LayoutOperation() {
                @Override
                public void handleLayout(ViewGroup layout) {
                    // The callback is removed first so that taking the view away does not run
                    // surfaceDestroyed for a player that is already released.
                    surface.getHolder().removeCallback(surfCallback);
                    ViewGroup parent = (ViewGroup) surface.getParent();
                    if (parent != null) {
                        parent.removeView(surface);
                    }
                }
            });
        }

        _videoSurface = null;
    }

    /**
     * Errors from the native call, such as a missing native method, are logged instead of
     * propagating into the player and surface callbacks.
     */
    private void safe_native_onVideoStopped() {
        try {
            native_onVideoStopped();
        } catch (Throwable t) {
            Log.e(TAG, "Can't call native onStop method", t);
        }
    }

    private void unsyncReleasePlayer() {
        if (_player != null) {
            // Listeners are cleared before release so that no late completion or error from this
            // player reaches onVideoStopped.
            _player.setOnCompletionListener(null);
            _player.setOnErrorListener(null);
            _player.release();
        }
        _player = null;
    }

    /**
     * Implemented in native code.
     */
    private native void native_onVideoStopped();
}
