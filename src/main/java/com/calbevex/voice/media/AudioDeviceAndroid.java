package com.calbevex.voice.media;

import android.content.Context;

/**
 * Audio device of the native GIPS engine: holds the context VoiceCore gives it before the engine
 * loads.
 */
public class AudioDeviceAndroid {
	public static Context _context;
}
