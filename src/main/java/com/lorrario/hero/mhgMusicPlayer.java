/*
 * Plays one music track at a time through a single MediaPlayer and tracks its lifecycle by hand in
 * _state, guarded by _sync, so that caller threads and player callbacks agree on what may happen
 * next. mhgMusicPlayFile resets the player, sets the source from an app asset or else from the raw
 * path, and prepares asynchronously. The prepared listener seeks to the requested start position,
 * and the seek-complete listener then starts playback unless a pause arrived meanwhile. The
 * completion listener counts down repeats and either restarts the track or resets the player and
 * tells native code through notifyStoped.
 */
package com.lorrario.hero;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

class mhgMusicPlayer {
	private static String TAG = "mhgMusicPlayer";
	
	/**
	 * States assigned by this class's own calls. PausedOnPreparation marks a pause requested while
	 * prepareAsync is still running. Unknown is entered when a player call throws
	 * IllegalStateException.
	 */
	private enum MediaPlayerState {
		Idle,
	    Initialized,
	    Prepared,
	    Preparing,
	    Started,
	    Stopped,
	    Paused,
	    PausedOnPreparation,
	    PlaybackCompleted,
	    End,
	    Error,
	    Unknown,
	    Released
	}
	
	/**
	 * Created eagerly and set to null by mhgMusicRelease; later calls check for the Released state
	 * before touching it.
	 */
	private MediaPlayer _mediaPlayer = new MediaPlayer();
	private final Object _sync = new Object();
	private MediaPlayerState _state = MediaPlayerState.Idle;
	
	/**
	 * Kept even when the player can't take it, so mhgMusicGetVolume reports the last requested
	 * level; 1.0 is full volume on both channels.
	 */
	private double _volume = 1.0;
	/**
	 * Plays left, decremented at each completion; -10 is never decremented and so loops without
	 * end.
	 */
	private int _repeatCount = 0;
	private AssetManager _assetManager;
	/**
	 * Position in milliseconds to seek to once preparation finishes.
	 */
	private int _fromPosition = 0;
	
	/**
	 * Listeners are attached first so they are in place for the first prepareAsync. Any failure is
	 * only logged; if _assetManager stays null, openFile throws inside mhgMusicPlayFile and that
	 * call returns false.
	 */
	public mhgMusicPlayer () {
		try {
			setupListeners();
			_assetManager = MainActivity.getInstance().getApplicationContext().getAssets();
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mediaPlayer.setVolume((float)_volume, (float)_volume);
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in constructor");
		}
	}
	
	/**
	 * Returns true once preparation is under way, not when sound starts; a repeatCount of 0 plays
	 * nothing yet reports success. Example: with repeatCount 2 the first completion drops the
	 * count to 1 and restarts the track from its beginning, not from fromPosition; the second
	 * drops it to 0, resets and calls notifyStoped.
	 */
	public boolean mhgMusicPlayFile(String uri, int repeatCount, int fromPosition) {
		if (repeatCount == 0) {
			return true;
		}
		
		try {
			synchronized(_sync) {
	    		if (_state == MediaPlayerState.Released) {
	    			return false;
	    		}
				
	    		_repeatCount = repeatCount;
	    		_fromPosition = fromPosition;
				// Returns the player to Idle and drops any previous track, since setDataSource is
				// accepted only from Idle.
				reset();
				
				AssetFileDescriptor desc = null;
				boolean result = false;
				try {
					// An asset path is tried first; when the asset can't be opened, openFile
					// returns null and uri is passed to the player as a path or URI instead.
					desc = openFile(uri);
					if (desc != null) {
						_mediaPlayer.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
						closeFile(desc);
					} else {
						_mediaPlayer.setDataSource(uri);
					}
					// Set before prepareAsync because the prepared listener ignores Idle and only
					// goes on to seek from Preparing or PausedOnPreparation.
					_state = MediaPlayerState.Preparing;
					_mediaPlayer.prepareAsync();
					result = true;
				} catch (Exception e) {
					Log.e(TAG, "PLAYING FILE ERROR", e);
					closeFile(desc);
					// A failed source or prepare leaves the player Idle so the next call can start
					// over.
					reset();
				}
				
				return result;
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in play");
		}
		
		return false;
	}

	/**
	 * Preparing counts as playing, so this is true as soon as mhgMusicPlayFile succeeds; Prepared
	 * and PausedOnPreparation do not count.
	 */
	public boolean mhgMusicIsPlaying() {
		try {
	    	synchronized(_sync) {
				if (_state == MediaPlayerState.Started || _state == MediaPlayerState.Preparing) {
					return true;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in isPlaying");
		}
			
		return false;
	}
	
	/**
	 * Pausing an already paused player succeeds again. During preparation the player itself is not
	 * touched; the PausedOnPreparation mark makes the seek-complete listener park the track as
	 * Prepared instead of starting it.
	 */
	public boolean mhgMusicPause() {
		try {
			synchronized(_sync) {
				if (_state == MediaPlayerState.Started || _state == MediaPlayerState.Paused) {
					try {
						_mediaPlayer.pause();
						_state = MediaPlayerState.Paused;
						return true;
					} catch (IllegalStateException e) {
						Log.wtf(TAG, "GOING TO THE UNKNOWN STATE");
						_state = MediaPlayerState.Unknown;
					}
				} else if (_state == MediaPlayerState.Preparing) {
					_state = MediaPlayerState.PausedOnPreparation;
					return true;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in pause");
		}
		
		return false;
	}
	
	/**
	 * Starts a Prepared or Paused player. While preparation is still running, it only clears the
	 * pending pause so the seek-complete listener starts playback itself.
	 */
	public boolean mhgMusicResume() {
		try {
			synchronized(_sync) {
				if (_state == MediaPlayerState.Prepared || _state == MediaPlayerState.Paused) {
					try {
						_mediaPlayer.start();
						_state = MediaPlayerState.Started;
						return true;
					} catch (IllegalStateException e) {
						Log.wtf(TAG, "GOING TO THE UNKNOWN STATE");
						_state = MediaPlayerState.Unknown;
					}
				} else if (_state == MediaPlayerState.PausedOnPreparation) {
					_state = MediaPlayerState.Preparing;
					return true;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in resume");
		}
		
		return false;
	}
	
	public boolean mhgMusicIsPaused() {
		try {
			synchronized(_sync) {
				return _state == MediaPlayerState.Paused;
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in isPaused");
			return false;
		}
	}
	
	/**
	 * Always returns true. The native callback fires only if the state was Started or Preparing,
	 * so stopping an idle or paused player stays silent; _sync is reentrant, so the nested calls
	 * can lock it again.
	 */
	public boolean mhgMusicStop() {
		try {
			synchronized(_sync) {
				boolean wasPlaying = mhgMusicIsPlaying();
				reset();
				if (wasPlaying) {
					notifyStoped();
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in stop");
		}
		
		return true;
	}
	
	/**
	 * Neither playing nor paused, which also covers Prepared, PausedOnPreparation, Unknown and
	 * Released.
	 */
	public boolean mhgMusicIsStopped() {
		return !mhgMusicIsPlaying() && !mhgMusicIsPaused();
	}
	
	/**
	 * If the player rejects the call in its current state, it is reset to Idle, dropping the
	 * track, and the volume is applied again.
	 */
	public boolean mhgMusicSetVolume(double volume) {
		try {
			_volume = volume;
			synchronized(_sync) {
				if (_state != MediaPlayerState.Error && _state != MediaPlayerState.Released) {
					try {
						_mediaPlayer.setVolume((float)_volume, (float)_volume);
					} catch (IllegalStateException e) {
						reset();
						_mediaPlayer.setVolume((float)_volume, (float)_volume);
					}
				} else {
					Log.wtf(TAG, "PALYER IS IN ERROR OR RELEASED STATE");
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in SetVolume");
		}
		
		return true;
	}

	public double mhgMusicGetVolume() {
		return _volume;
	}
	
	/**
	 * Milliseconds into the track, or -1 when mhgMusicIsStopped is true or the player throws.
	 */
	public int mhgMusicGetCurrentPosition() {
		int result = -1;
		try {
			if (!mhgMusicIsStopped()) {
				synchronized(_sync) {
					result = _mediaPlayer.getCurrentPosition();
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in GetCurrentPosition");
		}
		return result;
	}
	
	public void mhgMusicRelease() {
		try {
			synchronized(_sync) {
				// Released is set before release(), so even if release throws, later calls treat
				// the player as gone.
				if (_state != MediaPlayerState.Released) {
					_state = MediaPlayerState.Released;
					_mediaPlayer.release();
					_mediaPlayer = null;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "UNHANDLED EXCEPTION in Release");
		}
	}
	
	private void closeFile(AssetFileDescriptor desc) {
		if (desc != null) {
			try {
				desc.close();
			} catch (IOException e) {
				Log.e(TAG, "ERROR CLOSING FILE");
			}			
		}
	}
	
	/**
	 * Returns null instead of throwing when the asset can't be opened.
	 */
	private AssetFileDescriptor openFile(final String uri) {
		AssetFileDescriptor desc = null;
		try {
			desc = _assetManager.openFd(uri);
		} catch (IOException e) {
			Log.e(TAG, "ERROR OPENING FILE", e);
		}
		return desc;
	}
	
	private void reset() {
		synchronized(_sync) {
			// Skipped once released, because the player is then gone.
			if (_state != MediaPlayerState.Released) {
				_mediaPlayer.reset();
				_state = MediaPlayerState.Idle;
			}
		}
	}
	
	private void setupListeners() {
		_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Log.i(TAG, "SEEKING");
				synchronized(_sync) {
					// A prepare that finishes after a stop, reset or release is ignored; only the
					// states set by play or pause go on to the seek.
					if (_state == MediaPlayerState.Idle 
							|| _state == MediaPlayerState.Initialized
							|| _state == MediaPlayerState.Stopped
							|| _state == MediaPlayerState.Error
							|| _state == MediaPlayerState.Released) {
						return;
					}
					try {
						// The seek happens even for position 0, so every start passes through the
						// seek-complete listener.
						_mediaPlayer.seekTo(_fromPosition);
					} catch (IllegalStateException e) {
						Log.wtf(TAG, "SEEKING FAILED", e);
						_state = MediaPlayerState.Unknown;
					}
				}
			}
		});
		
		_mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				Log.i(TAG, "STARTING");
				synchronized(_sync) {
					// Playback starts here, not in onPrepared, so it begins at _fromPosition; a
					// pending pause leaves the track Prepared for mhgMusicResume.
					if (_state == MediaPlayerState.Preparing) {
						try {
							_mediaPlayer.start();
							_state = MediaPlayerState.Started;
						} catch (IllegalStateException e) {
							Log.wtf(TAG, "STARTING FAILED", e);
							_state = MediaPlayerState.Unknown;
						}
					} else if (_state == MediaPlayerState.PausedOnPreparation) {
						_state = MediaPlayerState.Prepared;
					}
				}
			}
		});
		
		_mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "PLAYING FILE ERROR (" + Integer.toString(what) + " " + Integer.toString(extra) + "). RESETING");
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener; no stop is reported to native code on this path.
				reset();
				return true;
			}
		});
		
		_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			public void onCompletion(MediaPlayer mp) {
				synchronized(_sync) {
					if (_repeatCount != -10) {
						_repeatCount--;
					}
					if (_repeatCount == 0) {
						reset();
						notifyStoped();
					} else if (_state == MediaPlayerState.Prepared || _state == MediaPlayerState.Started) {
						try {
							_mediaPlayer.start();
							_state = MediaPlayerState.Started;
						} catch (IllegalStateException e) {}
					}
				}
			}
		});
	}

	/**
	 * Implemented in native code; called when a stop or the last repeat ends playback.
	 */
	private native void notifyStoped();
}
