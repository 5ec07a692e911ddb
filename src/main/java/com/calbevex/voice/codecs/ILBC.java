package com.calbevex.voice.codecs;

/**
 * Registered under payload number 98, with a default setting of "never".
 */
class ILBC extends CodecBase implements Codec {

	ILBC() {
		super();
		this.CODEC_NAME = "ilbc";
		this.CODEC_USER_NAME = "ilbc";
		this.CODEC_DESCRIPTION = "13kbit";
		this.CODEC_NUMBER = 98;
		this.CODEC_DEFAULT_SETTING = "never";
		// Runs only after every CODEC_ fields is set, so update() sees this codec's values.
		this.update();
	}

	private final static int DEFAULT_COMPRESSION = 6;

	void load() {
		// loadLibrary throws before super.load() when the native library is missing. Any Throwable
		// is printed, not rethrown.
		try {
			System.loadLibrary("ilbc_jni");
			super.load();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void init() {
		load();
		// The context opens only if loading succeeded.
		if (this.isLoaded()) {
			open(DEFAULT_COMPRESSION);
		}
	}

	/**
	 * Open codec context
	 * 
	 * @mode: codec mode
	 */
	public native int open(int mode);

	/**
	 * Encode samples into frames
	 * 
	 * @samples_ptr: samples to be encoded
	 * @samples_num: numbers of sample
	 * @frames_ptr: buffer for storing encoded frames
	 * @frames_size: size of the frame buffer
	 */
	@Override
	public native int encode(short[] samples_ptr, int samples_num,
			byte[] frames_ptr, int frames_size);

	/**
	 * Decode frames into samples
	 * 
	 * @frames_ptr: Frames to be decoded
	 * @samples_ptr: out params - buffer for storing decoded samples
	 * @frames_size: Frame size
	 */
	@Override
	public native int decode(byte[] frames_ptr, short[] samples_ptr,
			int frames_size);

	/**
	 * Close codec context
	 */
	@Override
	public native void close();
};
