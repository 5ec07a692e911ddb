package com.calbevex.voice.codecs;

import java.util.ArrayList;
import java.util.List;

/**
 * The codecs of the media path, in order of preference: iLBC (98, only when its native library
 * loads and its setting allows it), PCMA (8) and PCMU (0).
 */
public class Codecs {
	private static List<Codec> codecs;

	/** A negotiated payload number and the codec for it. */
	public static class Map {
		public final int number;
		public final Codec codec;

		public Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}
	}

	/** The usable codecs; each has been initialised once. */
	public static synchronized List<Codec> getCodecs() {
		if (codecs == null) {
			codecs = new ArrayList<Codec>();
			for (Codec c : new Codec[] { new ILBC(), new G711(true), new G711(false) }) {
				c.init();
				if (c.isLoaded() && ((CodecBase) c).isEnabled()) {
					codecs.add(c);
				}
			}
		}
		return codecs;
	}

	/** The first of the given payload numbers (the peer's order) that a usable codec has, or null. */
	public static Map getCodec(int[] payloads) {
		for (int number : payloads) {
			for (Codec c : getCodecs()) {
				if (c.number() == number) {
					return new Map(number, c);
				}
			}
		}
		return null;
	}
}
