/*
 * Runs the audio side of a call through one of two engines, chosen once when the singleton is
 * built: GIPSVoiceEngineAPI when the SDK level is above 6, the model is not excluded and its
 * library loads, otherwise a JAudioLauncher. start and stop bracket a call, taking and releasing
 * wake and Wi-Fi locks. With GIPS they also raise the voice-call volume to maximum and restore it
 * afterwards, unless the user adjusted the volume in between. Speaker, mute and audio-mode calls
 * go to whichever engine is active, while separate ToneGenerators play keypad tones and a local
 * ringback.
 */
package com.calbevex.voice;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.voice.codecs.Codecs;
import com.calbevex.voice.media.AudioDeviceAndroid;
import com.calbevex.voice.media.GIPSVoiceEngineAPI;
import com.calbevex.voice.media.JAudioLauncher;
import com.calbevex.voice.media.MediaLauncher;
import com.calbevex.voice.media.RtpStreamReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class VoiceCore {
	private Context mContext;
	private boolean isStart;
	private boolean isPlayout = true;
	private int sdkVer;
	private int curVolume;
	private boolean adjustVolume = false;
	private AudioManager audioManager;
	private PowerManager.WakeLock pwLock;
	private WifiManager.WifiLock wwLock;

	public static final int VOICE_NATIVE = 0;
	public static final int VOICE_GIPS = 1;
	public static final int VOICE_SPEEX = 2;

	/**
	 * Static and written by the constructor; every routing method reads it to pick the engine.
	 */
	public static int voiceMode = VOICE_NATIVE;

	public static boolean LOG_ENABLE = false;

	private GIPSVoiceEngineAPI gipsVoice = null;
	private MediaLauncher nativeVoice = null;
	private ToneGenerator toneGenerator;
	private boolean isSpeakerOn = false;
	private boolean isSendTone = false;
	private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();
	private ToneGenerator ringbackPlayer;
	private static VoiceCore core = null;

	private VoiceCore(Context ctx) {
		this.mContext = ctx;
		this.isStart = false;

		sdkVer = Integer.parseInt(android.os.Build.VERSION.SDK);
		String model = Build.MODEL;
		// SDK levels up to 6, and one listed model, always use the native engine and never load
		// the GIPS library.
		if (sdkVer <= 6 || "SCH-i809".equals(model)) { // for 2.0.1
			voiceMode = VOICE_NATIVE;
		} else {
			if (gipsVoice == null) {
				gipsVoice = new GIPSVoiceEngineAPI();
			}
			AudioDeviceAndroid._context = ctx;
			if (gipsVoice.initLib() == true) {
				voiceMode = VOICE_GIPS;
			} else {
				voiceMode = VOICE_NATIVE;
			}
		}

		audioManager = (AudioManager) this.mContext
				.getSystemService(Context.AUDIO_SERVICE);

		try {
			// Volume follows the ring stream's current level scaled to ToneGenerator's 0–100
			// range, so level 5 of 7 gives 5*100/7 = 71. Any failure, including a zero maximum,
			// leaves toneGenerator null, which playKeyTone checks.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_RING,
					audioManager.getStreamVolume(AudioManager.STREAM_RING) * ToneGenerator.MAX_VOLUME
							/ audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
		} catch (Exception e) {

		}

		// Only the ten digits, '#' and '*' have entries, so playKeyTone expects one of these
		// characters.
		mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
		mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
		mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
		mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
		mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
		mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
		mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
		mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
		mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
		mToneMap.put('0', ToneGenerator.TONE_DTMF_0);
		mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
		mToneMap.put('*', ToneGenerator.TONE_DTMF_S);
	}

	/**
	 * Builds the core on the first call; later calls return it and ignore their context.
	 */
	public static VoiceCore getInstance(Context ctx) {
		if (core == null) {
			core = new VoiceCore(ctx);
		}
		return core;
	}

	public boolean init() {
		return true;
	}

	public boolean start(int localPort, String remotedAddress, int remotePort,
			Codecs.Map cm) {
		return start(localPort, remotedAddress, remotePort, cm, true);
	}

	public boolean start(int localPort, String remotedAddress, int remotePort,
			Codecs.Map cm, boolean isplayer) {
		// The locks are requested even when a call is already running; wakeLock does nothing if
		// they are already held.
		wakeLock(true);
		if (isStart) {
			// A repeated start can only turn playout on, and only the GIPS engine is told; a
			// request without playout never turns it off.
			if (!isPlayout && isplayer) {
				if (voiceMode == VOICE_GIPS && gipsVoice != null) {
					gipsVoice.startPlayout();
				}
				isPlayout = true;
			}

			return true;
		} else {
			isPlayout = isplayer;
			if (voiceMode == VOICE_GIPS) {

				// Saves the current voice-call volume before maximizing it, so restoreVolume can
				// put it back in stop.
				maximizeVolume();
				gipsVoice.start(localPort, remotedAddress, remotePort,
						cm.codec.number(), isplayer);
			} else {
				// An existing launcher is reused with its original ports and address; stop clears
				// it, so the next call builds a fresh one.
				if (nativeVoice == null) {
					nativeVoice = new JAudioLauncher(localPort,
							remotedAddress, remotePort, cm);
				}
				nativeVoice.startMedia();
			}

			if (LOG_ENABLE) {
				Log.d("VoiceCore", "start end");
			}

			isStart = true;
		}
		return true;
	}

	public void stop() {
		wakeLock(false);

		if (LOG_ENABLE) {
			Log.d("VoiceCore", "stop...");
		}

		if (isStart) {
			if (LOG_ENABLE) {
				Log.d("VoiceCore", "isStart,so stop! ");
			}
			if (voiceMode == VOICE_GIPS) {
				// The GIPS engine stops on its own thread, so stop returns without waiting and
				// restoreVolume may run before the engine has finished.
				new Thread() {
					public void run() {
						gipsVoice.stop();
					}
				}.start();
				restoreVolume();
			} else {
				if (nativeVoice != null) {
					nativeVoice.stopMedia();
					nativeVoice = null;
				}
			}
		}

		// Cleared even if nothing was running, so the next start begins a new session and volume
		// restoring is re-enabled.
		isStart = false;
		adjustVolume = false;
	}

	public void destroy() {
		wakeLock(false);
		// Only the GIPS engine is terminated here; the native launcher is released in stop.
		if (voiceMode == VOICE_GIPS)
			gipsVoice.terminate();
	}

	public void reset() {
		adjustVolume = false;
		setSpeaker(false);
		setMute(false);
	}

	public void setSpeaker(boolean isOn) {

		if (voiceMode == VOICE_NATIVE) {
			if (nativeVoice != null) {
				nativeVoice.setSpeaker(isOn);
			}
			// for ZTE speaker mode changed
			if (CoreConfig.devMode.startsWith("ZTE")) {
				// Speaker on selects normal mode and speaker off selects in-call mode.
				setAudioMode(!isOn);
			}
		} else {
			SetPlayoutSpeaker(isOn);
		}
	}

	private int SetPlayoutSpeaker(boolean loudspeakerOn) {
		if (loudspeakerOn) {
			// GIPS gain is 8.0 on loudspeaker and 4.0 on the earpiece, set before the audio
			// routing changes.
			gipsVoice.setVolumeRaise(8.0);
		} else {
			gipsVoice.setVolumeRaise(4.0);
		}

		// change the audio mode
		int apiLevel = Integer.parseInt(android.os.Build.VERSION.SDK);
		// At API levels 3 and 4 the speaker is switched by audio mode alone: normal mode for
		// loudspeaker, in-call mode for earpiece.
		if ((3 == apiLevel) || (4 == apiLevel)) {
			// 1.5 and 1.6
			if (loudspeakerOn) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		} else if (android.os.Build.BRAND.equals("Samsung")
				|| android.os.Build.BRAND.equals("samsung")) {
			// following is for samsung devices
			if ((5 == apiLevel) || (6 == apiLevel) || (7 == apiLevel)) {
				// 2.0 to 2.1
				if (loudspeakerOn) {
					// For one brand at API 5 to 7, the mode is set before turning the speakerphone
					// on and after turning it off.
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(loudspeakerOn);
				} else {
					audioManager.setSpeakerphoneOn(loudspeakerOn);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				}
			} else {
				audioManager.setSpeakerphoneOn(loudspeakerOn);
			}
		} else {
			// following is for other brands
			audioManager.setSpeakerphoneOn(loudspeakerOn);
		}
		return 0;
	}

	public String getToneFileName() {
		// The asset is copied into the cache once and the cached file is reused afterwards.
		// Returns an empty string, and leaves no file, if the copy fails.
		File file = mContext.getCacheDir();
		String newFile = file.getAbsolutePath() + "/ringback.wav";
		File f = new File(newFile);
		if (!f.exists()) {
			AssetManager assetManager = mContext.getAssets();
			InputStream inputstream;
			try {
				// Reads the whole asset into memory and writes it out in one step.
				inputstream = assetManager.open("ringback.wav");
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				byte[] bstream = Util.InputStreamToByte(inputstream);
				inputstream.close();
				fos.write(bstream);
				fos.close();
			} catch (IOException e) {
				f.delete();
				return "";
			}
		}
		return newFile;
	}

	public void sendRingTone() {
		if (voiceMode == VOICE_GIPS) {
			// May be an empty string if the asset copy failed; it is passed to playTone as it is.
			String filename = getToneFileName();
			if (gipsVoice != null) {
				gipsVoice.playTone(filename);
			}
		}
	}

	public void stopSendRingTone() {
		if (voiceMode == VOICE_GIPS && gipsVoice != null) {
			gipsVoice.stopPlayTone();
		}
	}

	public void playKeyTone(char key) {
		if (toneGenerator != null) {
			// Cuts off any tone still sounding, then plays the new one for 250 ms.
			toneGenerator.stopTone();
			toneGenerator.startTone(mToneMap.get(key), 250);
		}
	}

	public void setMute(boolean mute) {
		if (voiceMode == VOICE_GIPS) {
			if (gipsVoice != null)
				gipsVoice.muteMic(mute);
		} else {
			if (nativeVoice != null)
				nativeVoice.muteMedia(mute);
		}
	}

	public void setAudioMode(boolean isCallingMode) {
		if (voiceMode == VOICE_NATIVE) {
			int audioMode = AudioManager.MODE_IN_CALL;
			if (isCallingMode == false) {
				audioMode = AudioManager.MODE_NORMAL;
			}

			// RtpStreamReceiver.audioMode is shared static state; the launcher is told only when
			// the mode actually changes, and nothing happens in GIPS mode.
			if (RtpStreamReceiver.audioMode != audioMode) {
				RtpStreamReceiver.audioMode = audioMode;
				if (nativeVoice != null) {
					nativeVoice.setMode(isCallingMode);
				}
			}
		}
	}

	public void ringback(boolean start) {
		synchronized (this) {
			// Repeated start or stop requests are ignored, because the player field records
			// whether ringback is playing.
			if (start && ringbackPlayer == null) {

				boolean isSet = ConfigUtil.getBoolean("bluetooth", false);
				RtpStreamReceiver.enableBluetooth(isSet);

				// Volume is 200 times the ear gain, truncated, so a gain of 0.25 gives 50.
				ringbackPlayer = new ToneGenerator(
						AudioManager.STREAM_VOICE_CALL,
						(int) ((200 * CoreConfig.getEarGain())));
				ringbackPlayer.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
			} else if (!start && ringbackPlayer != null) {
				ringbackPlayer.stopTone();
				ringbackPlayer.release();
				ringbackPlayer = null;
				// Bluetooth stays enabled if a call is still active when ringback stops.
				if (QQVoiceCore.callState == QQVoiceCore.CALLSTATE_IDLE)
					RtpStreamReceiver.enableBluetooth(false);
			}
		}
	}

	public boolean adjustVolume(boolean isUp) {
		boolean isAdjust = false;
		if (voiceMode == VOICE_GIPS) {
			// Marks that the user changed the volume, so stop keeps the user's level instead of
			// restoring the saved one; in native mode nothing is adjusted and the method returns
			// false.
			adjustVolume = true;
			if (isUp) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			} else {
				audioManager
						.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
								AudioManager.ADJUST_LOWER,
								AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			}
			isAdjust = true;
		}

        return isAdjust;
	}

	private void maximizeVolume() {
		curVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		audioManager.setStreamVolume(
				AudioManager.STREAM_VOICE_CALL,
				audioManager
						.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
				0);
	}

	private void restoreVolume() {
		// After a user adjustment, curVolume is left as saved and the stream level is not touched.
		if (adjustVolume)
			return;
		if (curVolume != -1) {
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					curVolume, 0);
		}
		// -1 marks that nothing is left to restore.
		curVolume = -1;
	}

	/**
	 * Synchronized, and both locks are created together only when none is held, so repeated lock
	 * calls acquire them once and a single unlock call frees both.
	 */
	synchronized public void wakeLock(boolean islock) {
		if (islock) {
			if (pwLock == null) {
				// Uses CoreConfig's context, not the one passed to the constructor.
				PowerManager pm = (PowerManager) CoreConfig.getInstance()
						.getContext().getSystemService(Context.POWER_SERVICE);
				WifiManager wm = (WifiManager) CoreConfig.getInstance()
						.getContext()
						.getSystemService(Context.WIFI_SERVICE);
				pwLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"QQVoice.VoiceCore");
				pwLock.acquire();
				wwLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"QQVoice.VoiceCore");
				// Not reference counted, so one release frees the Wi-Fi lock.
				wwLock.setReferenceCounted(false);
				wwLock.acquire();
			}
		} else {
			if (pwLock != null) {
				if (pwLock.isHeld()) {
					pwLock.release();
				}
				pwLock = null;
				if (wwLock != null && wwLock.isHeld())
					wwLock.release();
				wwLock = null;
			}
		}
	}
}
