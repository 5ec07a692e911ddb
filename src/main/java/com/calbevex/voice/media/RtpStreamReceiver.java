package com.calbevex.voice.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.Core.CoreService;
import com.calbevex.voice.codecs.Codecs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives the RTP stream on the call's socket, decodes each packet with the call's codec and
 * plays it through an AudioTrack on the voice-call stream, with the ear gain applied.
 */
public class RtpStreamReceiver extends Thread {
	/** The AudioManager mode used during a call. */
	public static int audioMode = AudioManager.MODE_IN_CALL;

	private final DatagramSocket socket;
	private final Codecs.Map codecMap;
	private final int frameSize;
	private volatile boolean running = true;

	RtpStreamReceiver(DatagramSocket socket, Codecs.Map codecMap, int frameSize) {
		super("RtpStreamReceiver");
		this.socket = socket;
		this.codecMap = codecMap;
		this.frameSize = frameSize;
	}

	/** Routes call audio to a Bluetooth headset (SCO) when one is available, once the service runs. */
	public static void enableBluetooth(boolean enable) {
		if (CoreService.appContext != null && Bluetooth.isSupported() && (!enable || Bluetooth.isAvailable())) {
			Bluetooth.enable(enable);
		}
	}

	void halt() {
		running = false;
	}

	@Override
	public void run() {
		int minBuf = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, frameSize * 8), AudioTrack.MODE_STREAM);
		byte[] buf = new byte[1500];
		short[] samples = new short[buf.length];
		byte[] pcm = new byte[buf.length * 2];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			track.play();
			while (running) {
				socket.receive(packet);
				int headerLen = 12 + (buf[0] & 0x0f) * 4;
				if (packet.getLength() <= headerLen || (buf[1] & 0x7f) != codecMap.number) {
					continue;
				}
				byte[] payload = new byte[packet.getLength() - headerLen];
				System.arraycopy(buf, headerLen, payload, 0, payload.length);
				int n = codecMap.codec.decode(payload, samples, payload.length);
				float gain = CoreConfig.getEarGain();
				for (int i = 0; i < n; i++) {
					int sample = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * gain));
					pcm[2 * i] = (byte) sample;
					pcm[2 * i + 1] = (byte) (sample >> 8);
				}
				track.write(pcm, 0, 2 * n);
			}
		} catch (Exception e) {
			if (running) e.printStackTrace();
		} finally {
			track.stop();
			track.release();
		}
	}
}
