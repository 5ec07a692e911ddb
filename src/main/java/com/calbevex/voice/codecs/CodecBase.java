package com.calbevex.voice.codecs;

/**
 * The fields a codec describes itself with, and whether its implementation is loaded.
 */
class CodecBase {
	protected String CODEC_NAME;
	protected String CODEC_USER_NAME;
	protected String CODEC_DESCRIPTION;
	protected int CODEC_NUMBER;
	protected String CODEC_DEFAULT_SETTING = "always";

	private boolean loaded = false;
	private boolean enabled = true;

	/** Takes the values set by the subclass: a default setting of "never" disables the codec. */
	void update() {
		enabled = !"never".equals(CODEC_DEFAULT_SETTING);
	}

	void load() {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int number() {
		return CODEC_NUMBER;
	}

	public String name() {
		return CODEC_NAME;
	}

	public void init() {
		load();
	}

	public void close() {
	}
}
