/*
 * Java front end to a native voice engine. initLib loads the shared libraries, runs NativeInit,
 * then creates and initializes the engine. start opens one channel and sets it up in a fixed
 * order: audio processing, playout, local receiver and listen, then destination, codec and send.
 * stop undoes these steps and deletes the channel, and terminate calls stop before shutting the
 * engine down. The current channel and the playout flag are shared between start, stop and the
 * tone, mute and volume helpers, which pass the stored channel straight to native code.
 */
package com.calbevex.voice.media;

import android.content.Context;
import android.util.Log;

import com.calbevex.voice.VoiceCore;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * WebRTC Android Native API
 * 
 */
public class GIPSVoiceEngineAPI {
    /**
     * Holds -1 when no channel exists. stop resets it to -1, and after a failed CreateChannel it
     * keeps the negative value that call returned.
     */
    private int voiceChannel = -1;
    private boolean voERunning = false;
    private static final String TAG = "WEBRTC";
    private static final int SEND_CODEC_FRAMERATE = 15;
    private static final int RECEIVE_CODEC_FRAMERATE = 15;
    private static final int INIT_BITRATE = 500;
    /**
     * Records whether start turned on playout, so stop knows whether to call StopPlayout or
     * StopPlayingFileAsMicrophone.
     */
    private boolean isPlayout = true;

    private int volumeLevel = 255;

    /**
     * These three flags are passed to the native echo, gain and noise switches each time start
     * runs.
     */
    private boolean enableAGC = true;
    private boolean enableAECM = true;
    private boolean enableNS = true;

    /**
     * Init WebRTC Engine
     */
    public boolean initLib() {
        // Becomes true only when all three libraries load, NativeInit succeeds and setup returns
        // 0.
        boolean isGIPSLoadSuccess = false;

        if (VoiceCore.LOG_ENABLE) Log.d("GIPS Voice", "Loading GIPS Voice...");
        try {
        	// Loaded one by one in this order, with gipsvoice last, so each library is in the
        	// process before the next one is loaded.
        	System.loadLibrary("stlport_shared");
        	System.loadLibrary("audio_preprocessing");
            System.loadLibrary("gipsvoice");
            if (VoiceCore.LOG_ENABLE) Log.d("GIPS Voice", "Calling NativeInit()...");
            if (!NativeInit()) {
                if (VoiceCore.LOG_ENABLE) Log.e("GIPS Voice", "Native init failed");
            } else {
                if (VoiceCore.LOG_ENABLE) Log.d("GIPS Voice", "Native init successful");
                if (setup() < 0) {
                	if (VoiceCore.LOG_ENABLE) Log.e("GIPSVoiceEngineAPI", "can't init VoiceEngine");
                } else {
                    isGIPSLoadSuccess = true;
                }
            }
        } catch (Error e) {
            if (VoiceCore.LOG_ENABLE) Log.e("GIPS Voice Error:",
                    "WARNING: Could not load libvoiceengine.so");
            e.printStackTrace();
        } catch (Exception e) {
            if (VoiceCore.LOG_ENABLE) Log.e("GIPS Voice Exception:",
                    "WARNING: Could not load libvoiceengine.so");
            e.printStackTrace();
        }
        return isGIPSLoadSuccess;
    }

    /**
     * Init Voice Engine
     */
    private int setup() {
        int res = -1;
        // The result of Create is not checked, so only Init's return value decides whether setup
        // succeeds.
        Create(null);
        if (Init() != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE init failed");
        } else {
            res = 0;
        }
        return res;
    }

    /**
     * Stop Voice Engine
     */
    public synchronized void stop() {
        try {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE StopVoiceEngine");
            int ch = voiceChannel;
            if(ch != -1) {
	            if (StopListen(ch) != 0) {
	            	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE stop listen failed");
	            } else {
	            	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE stop listen success");
	            }
	
	            // When start ran with playout off, stop ends file playback as the microphone
	            // source instead of ending playout.
	            if (isPlayout) {
	                if (StopPlayout(ch) != 0) {
	                	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE stop playout failed");
	                } else {
	                	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE stop playout success");
	                }
	            } else {
	                StopPlayingFileAsMicrophone(ch);
	            }
	
	            if (StopSend(ch) != 0) {
	            	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE stop send failed");
	            } else {
	            	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE stop send success!");
	            }
	            // voiceChannel can still hold a negative value other than -1 after CreateChannel
	            // fails, so DeleteChannel runs only for a real index.
	            if (ch >= 0) {
	                if (DeleteChannel(ch) != 0) {
	                	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE delete channel failed!");
	                } else {
	                	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE delete channel success!");
	                }
	            }
            }
        } catch (Error e) {
            if (VoiceCore.LOG_ENABLE) Log.e("GIPS Voice Error:",
                    "WARNING: stop error!");
            e.printStackTrace();
        } catch (Exception e) {
        	if (VoiceCore.LOG_ENABLE) Log.e("GIPS Voice Exception:",
                    "WARNING: stop failed!");
            e.printStackTrace();
        }
        // These resets come after the try block, so they run even when a native call threw.
        isPlayout = true;
        voERunning = false;
        voiceChannel = -1;
    }

    /**
     * Start Voice Engine (with playout connect)
     * 
     * @param localPort
     * @param remoteAddr
     * @param remotePort
     * @param payloadType
     * @return 0 on success, -1 if no channel could be created
     */
    public int start(int localPort, String remoteAddr, int remotePort, int payloadType) {
        // Same as the full start, with playout turned on.
        return start(localPort, remoteAddr, remotePort, payloadType, true);
    }

    /**
     * Start Voice Engine
     * @param localPort
     * @param remoteAddr
     * @param remotePort
     * @param payloadType
     * @param playout
     * @return 0 on success, -1 if no channel could be created
     */
    public int start(int localPort, String remoteAddr, int remotePort, int payloadType, boolean playout) {
        // Set before the channel is created, so it reflects the request even if start fails.
        isPlayout = playout;
        voiceChannel = CreateChannel();
        if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE Create Channel:" + voiceChannel);
        // On failure start returns -1 and leaves voERunning as it was.
        if (voiceChannel < 0) {
            if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE create channel failed");
            return -1;
        }
        if (VoiceCore.LOG_ENABLE) Log.e(
        					TAG,
        					"VoE StartVoiceEngine" + voiceChannel
                            + "V" + localPort + "V" + remoteAddr
                            + "V" + remotePort + "V" + payloadType
                           );

        // A failing setup step is only logged. Once a channel exists, start still returns 0 and
        // marks the engine as running.
        if (SetECStatus(enableAECM) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE set EC Status failed");
        }

        if (SetAGCStatus(enableAGC) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE set AGC Status failed");
        }

        if (SetNSStatus(enableNS) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE set NS Status failed");

        }

        if (playout) {
            if (StartPlayout(voiceChannel) != 0) {
            	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE start playout failed");

            }
        }
        // The local port is bound and listening before the send destination, codec and StartSend
        // are set, so incoming audio can be received from the start.
        if (SetLocalReceiver(voiceChannel, localPort) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE set local receiver failed");
        }

        if (StartListen(voiceChannel) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE start listen failed");
        }
        if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE start listen end");

        if (SetSendDestination(voiceChannel, remotePort, remoteAddr) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE set send  destination failed");
        }

        if (SetSendCodec(voiceChannel, payloadType) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE set send codec failed");

        }
        if (StartSend(voiceChannel) != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE start send failed");
        }

        if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE start send end");
        if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE start end");

        voERunning = true;
        return 0;
    }

    /**
     * Does something only after a start with playout off. The flag is set even when there is no
     * channel, so a later stop calls StopPlayout.
     */
    public void startPlayout() {
        if (!isPlayout) {
            isPlayout = true;
            if (voiceChannel != -1) {
                if (StartPlayout(voiceChannel) != 0) {
                	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE start playout failed");
                }
            }
        }
    }

    public void setVolumeRaise(double rate) {
        SetVolumeRaise(voiceChannel, rate);
    }

    private void RouteAudio(boolean enableSpeaker) {
    }

    public void terminate() {
    	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "StopAll");
        // The channel is stopped and deleted before the engine itself is terminated.
        stop();
        if (Terminate() != 0) {
        	if (VoiceCore.LOG_ENABLE) Log.d(TAG, "VoE terminate failed");
        }
    }

    /**
     * Tries to bind a UDP socket on the local host address, starting at port. Each IOException,
     * including a failed host lookup, moves on to the next port. Example: if 5000 is busy and 5001
     * is free, it returns 5001. It returns -1 once the counter reaches 65535.
     */
    public int checkPortAvailable(int port) {
        int tmpPort = port;
        for (int loopcount = tmpPort; loopcount < 65535; loopcount++) {
            try {
                DatagramSocket sock = new DatagramSocket(tmpPort, InetAddress.getLocalHost());
                sock.close();
            } catch (IOException e) {
                tmpPort++;
                continue;
            }
            return tmpPort;
        }
        return -1;
    }

    public void playTone(String filename) {
        // Null or empty names are ignored. The file loops and is sent in place of the microphone
        // on the current channel.
        if (filename != null && !filename.equals("")) {
            StartPlayingFileAsMicrophone(voiceChannel, filename, true);
        }
    }

    public void stopPlayTone() {
        StopPlayingFileAsMicrophone(voiceChannel);
    }

    /**
     * Passes the stored channel without checking it, so it only works while a channel from start
     * exists.
     */
    public void muteMic(boolean mute) {
        SetInputMute(voiceChannel, mute);
    }

    /**
     * Init Voice Engine
     * @return
     */
    public native boolean Create(Context context);

    /**
     * Delete VoiceEngine
     * @return
     */
    public native boolean Delete();

    /**
     * Init VoiceEngine
     * @return
     */
    public native int Init();
    
    /**
     * Terminate VoiceEngine
     * @return
     */
    public native int Terminate();

    /**
     * Create Channel in Voice Engine
     * @return
     */
    public native int CreateChannel();

    /**
     * Delete Channel in Voice Engine
     * @param channel
     * @return
     */
    public native int DeleteChannel(int channel);

    /**
     * The int results of these native calls are checked against 0 in start and stop, and any other
     * value is logged as a failure.
     */
    public native int SetLocalReceiver(int channel, int port);

    public native int SetSendDestination(int channel, int port, String ipaddr);

    public native int StartListen(int channel);

    public native int StartPlayout(int channel);

    public native int StartSend(int channel);

    public native int StopListen(int channel);

    public native int StopPlayout(int channel);

    public native int StopSend(int channel);

    public native int SetECStatus(boolean state);

    public native int SetAGCStatus(boolean state);

    public native int SetNSStatus(boolean state);

    public native int NumOfCodecs();

    public native int SetSendCodec(int channel, int payloadType);

    public native int SetVolumeRaise(int channel, double rate);

    public native int SetInputMute(int channel, boolean enable);
    
    public native boolean GetInputMute(int channel);
    
    /**
     * Called only from initLib, after the libraries load and before Create and Init.
     */
    private native boolean NativeInit();

    public native int SetSpeakerVolume(int volume);

    public native int SetLoudspeakerStatus(boolean enable);

    public native int
            StartPlayingFileLocally(int channel,
                                    String fileNameUTF8,
                                    boolean loop);

    public native int
            StartPlayingFileAsMicrophone(int channel,
                                         String fileNameUTF8,
                                         boolean loop);

    public native int StopPlayingFileLocally(int channel);

    public native int StopPlayingFileAsMicrophone(int channel);
    
    public native int SetMicrophoneVolume(int level);
    
    public native int GetSpeakerVolume();
    
    public native int GetMicrophoneVolume();
    
    
    
    public native String[] GetCodecs();
    
    

}
