package com.calbevex.voice.media;

/**
 * The Java media path of a call, as VoiceCore drives it.
 */
public interface MediaLauncher {
	boolean startMedia();

	boolean stopMedia();

	void setSpeaker(boolean isOn);

	void muteMedia(boolean mute);

	/** true for the in-call audio mode, false for normal */
	void setMode(boolean isCallingMode);
}
