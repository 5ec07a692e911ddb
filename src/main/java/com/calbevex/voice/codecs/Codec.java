package com.calbevex.voice.codecs;

/**
 * An audio codec of the RTP media path: 16-bit samples at 8 kHz in, payload bytes out.
 */
public interface Codec {
	/** RTP payload number */
	int number();

	String name();

	void init();

	boolean isLoaded();

	/** Returns the number of payload bytes written to frames_ptr. */
	int encode(short[] samples_ptr, int samples_num, byte[] frames_ptr, int frames_size);

	/** Returns the number of samples written to samples_ptr. */
	int decode(byte[] frames_ptr, short[] samples_ptr, int frames_size);

	void close();
}
