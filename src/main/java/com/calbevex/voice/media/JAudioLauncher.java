/*
 * Carries one call's audio as RTP over a UDP socket bound to localPort. startMedia starts a
 * receiver thread and a sender thread on that one socket, and stopMedia ends both. The sender
 * records 8 kHz mono audio, applies the mic gain or mute, encodes each frame with the negotiated
 * codec and adds an RTP header. The receiver decodes and plays what arrives. Frame size and gains
 * come from CoreConfig.
 */
package com.calbevex.voice.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.voice.codecs.Codecs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;

/**
 * The Java media path: RTP over UDP on localPort. A sender thread reads the microphone at 8 kHz,
 * encodes frames of CoreConfig.audio_frame_size samples and sends them to the remote address; the
 * RtpStreamReceiver plays what arrives.
 */
public class JAudioLauncher implements MediaLauncher {
	private static final int RTP_HEADER = 12;
	private final String remoteAddr;
	private final int remotePort;
	private final Codecs.Map codecMap;
	private final int frameSize;
	private DatagramSocket socket;
	private RtpStreamReceiver receiver;
	private Thread sender;
	private volatile boolean running;
	private volatile boolean muted;

	public JAudioLauncher(int localPort, String remoteAddr, int remotePort, Codecs.Map cm) {
		this.remoteAddr = remoteAddr;
		this.remotePort = remotePort;
		this.codecMap = cm;
		this.frameSize = CoreConfig.getInstance().audio_frame_size;
		try {
			// On a bind failure the socket stays null and startMedia returns false.
			socket = new DatagramSocket(localPort);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public boolean startMedia() {
		if (running || socket == null) {
			return false;
		}
		running = true;
		receiver = new RtpStreamReceiver(socket, codecMap, frameSize);
		receiver.start();
		sender = new Thread("RtpStreamSender") {
			public void run() {
				send();
			}
		};
		sender.start();
		return true;
	}

	public boolean stopMedia() {
		running = false;
		// Clearing running first and then closing the socket makes a blocked receive or send
		// throw, and both loops print that exception only while running is still set. Each join
		// waits at most a second.
		if (receiver != null) {
			receiver.halt();
		}
		if (socket != null) {
			socket.close();
		}
		try {
			if (sender != null) sender.join(1000);
			if (receiver != null) receiver.join(1000);
		} catch (InterruptedException e) {
		}
		return true;
	}

	public void setSpeaker(boolean isOn) {
		audioManager().setSpeakerphoneOn(isOn);
	}

	public void muteMedia(boolean mute) {
		muted = mute;
	}

	public void setMode(boolean isCallingMode) {
		audioManager().setMode(RtpStreamReceiver.audioMode);
	}

	private static AudioManager audioManager() {
		return (AudioManager) CoreConfig.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	private void send() {
		int minBuf = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer holds at least two frames of 16-bit samples (frameSize * 4 bytes).
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, frameSize * 4));
		short[] samples = new short[frameSize];
		byte[] payload = new byte[frameSize * 2];
		byte[] packet = new byte[RTP_HEADER + payload.length];
		Random random = new Random();
		// Sequence number, timestamp and SSRC start at random values for this stream.
		int seq = random.nextInt(0x10000);
		long timestamp = random.nextInt() & 0xffffffffL;
		int ssrc = random.nextInt();
		// RTP version 2 with no padding, extension or CSRCs; the second byte carries the payload
		// type with the marker bit clear.
		packet[0] = (byte) 0x80;
		packet[1] = (byte) (codecMap.number & 0x7f);
		putInt(packet, 8, ssrc);
		// A frame of 160 samples gives 20 ms.
		long frameMillis = frameSize * 1000L / 8000;
		long next = System.currentTimeMillis();
		try {
			InetAddress dest = InetAddress.getByName(remoteAddr);
			record.startRecording();
			while (running) {
				int n = record.read(samples, 0, frameSize);
				if (n <= 0) {
					// A failed or empty read is sent as a full frame of silence, so sequence and
					// timestamp keep advancing.
					n = frameSize;
					java.util.Arrays.fill(samples, (short) 0);
				}
				float gain = CoreConfig.getMicGain();
				for (int i = 0; i < n; i++) {
					// The gained sample is clamped to the 16-bit range; when muted, the frame is
					// sent as zeros rather than skipped.
					samples[i] = muted ? 0 : (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * gain));
				}
				int len = codecMap.codec.encode(samples, n, payload, payload.length);
				System.arraycopy(payload, 0, packet, RTP_HEADER, len);
				packet[2] = (byte) (seq >> 8);
				packet[3] = (byte) seq;
				putInt(packet, 4, (int) timestamp);
				socket.send(new DatagramPacket(packet, RTP_HEADER + len, dest, remotePort));
				seq = (seq + 1) & 0xffff;
				// The timestamp advances by one per sample, and the sequence number wraps at 16
				// bits.
				timestamp += n;
				// The microphone paces the loop; where a read returns at once, keep the frame rate.
				next += frameMillis;
				long wait = next - System.currentTimeMillis();
				if (wait > 0) Thread.sleep(wait);
			}
		} catch (Exception e) {
			if (running) e.printStackTrace();
		} finally {
			record.stop();
			record.release();
		}
	}

	/**
	 * Writes v big-endian, the byte order of RTP header fields.
	 */
	static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}
}
