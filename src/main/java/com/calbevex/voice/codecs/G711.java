/*
 * Converts between 16-bit linear samples and G.711 bytes, one byte per sample each way, choosing
 * A-law or mu-law by the flag given at construction.
 */
package com.calbevex.voice.codecs;

/**
 * ITU-T G.711: one byte a sample, A-law (PCMA, payload 8) or mu-law (PCMU, payload 0).
 */
class G711 extends CodecBase implements Codec {
	private final boolean alaw;

	G711(boolean alaw) {
		super();
		this.alaw = alaw;
		this.CODEC_NAME = alaw ? "PCMA" : "PCMU";
		this.CODEC_USER_NAME = alaw ? "PCMA" : "PCMU";
		this.CODEC_DESCRIPTION = "64kbit";
		this.CODEC_NUMBER = alaw ? 8 : 0;
		this.update();
	}

	public int encode(short[] samples, int samples_num, byte[] frames, int frames_size) {
		// Encodes only as many samples as the output has room for and returns that count; decode
		// is bounded the same way by the sample array's length.
		int n = Math.min(samples_num, frames_size);
		for (int i = 0; i < n; i++) {
			frames[i] = alaw ? linear2alaw(samples[i]) : linear2ulaw(samples[i]);
		}
		return n;
	}

	public int decode(byte[] frames, short[] samples, int frames_size) {
		int n = Math.min(frames_size, samples.length);
		for (int i = 0; i < n; i++) {
			samples[i] = alaw ? alaw2linear(frames[i]) : ulaw2linear(frames[i]);
		}
		return n;
	}

	/**
	 * Example: pcm 1000 gives v 125, segment 2 (the first with 125 <= 127), aval 0x2f and byte
	 * 0xfa; alaw2linear(0xfa) returns 1008.
	 */
	static byte linear2alaw(short pcm) {
		int mask = 0xd5;
		int v = pcm >> 3;
		if (v < 0) {
			mask = 0x55;
			v = -v - 1;
		}
		int seg = 0;
		while (seg < 8 && v > (0x20 << seg) - 1) seg++;
		if (seg >= 8) return (byte) (0x7f ^ mask);
		int aval = (seg << 4) | ((seg < 2 ? v >> 1 : v >> seg) & 0x0f);
		return (byte) (aval ^ mask);
	}

	static short alaw2linear(byte a) {
		int v = (a ^ 0x55) & 0xff;
		int exponent = (v >> 4) & 0x07;
		int mantissa = v & 0x0f;
		int s = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
		return (short) ((v & 0x80) != 0 ? s : -s);
	}

	static byte linear2ulaw(short pcm) {
		int sign = (pcm >> 8) & 0x80;
		int s = sign != 0 ? -pcm : pcm;
		// Clipping at 32635 keeps the biased value within 32767. Example: pcm 1000 biases to 1132,
		// exponent 3, mantissa 1, byte 0xce; ulaw2linear(0xce) returns 988.
		if (s > 32635) s = 32635;
		s += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
		int mantissa = (s >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	static short ulaw2linear(byte u) {
		int v = ~u & 0xff;
		int exponent = (v >> 4) & 0x07;
		int s = ((((v & 0x0f) << 3) + 0x84) << exponent) - 0x84;
		return (short) ((v & 0x80) != 0 ? -s : s);
	}
}
