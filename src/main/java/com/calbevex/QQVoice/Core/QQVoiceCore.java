/*
 * Runs one SIP client for the app: it builds the SIP stack from stored settings, registers with
 * the server, places and answers calls, and reports results to CoreService. getInstance creates
 * the single instance, whose constructor calls start(). start() resolves the server, configures
 * SipStack, and creates the SipProvider, the CallAgent and the RegisterAgent, then begins
 * listening. The agents report back through the listener callbacks, which update the static state
 * and callState fields, schedule the SIPTimerReceiver alarm and hold or release a partial wake
 * lock. Every path that ends a call resets callState to IDLE and calls listen() again.
 */
package com.calbevex.QQVoice.Core;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.calbevex.QQVoice.Common.AlarmUtil;
import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Common.Util;
import com.calbevex.QQVoice.Pre.LoginView;
import com.calbevex.QQVoice.receiver.SIPTimerReceiver;
import com.calbevex.QQVoice.utils.Logger;
import com.calbevex.QQVoice.utils.QQVoiceLogHelper;
import com.calbevex.voice.VoiceCore;
import com.calbevex.zoolu.net.IpAddress;
import com.calbevex.zoolu.net.SocketAddress;
import com.calbevex.zoolu.sip.provider.SipProvider;
import com.calbevex.zoolu.sip.provider.SipStack;

import java.net.UnknownHostException;

/**
 * Implements both agent listener interfaces, so the agents built in start() report back into this
 * single instance.
 */
public class QQVoiceCore implements RegisterAgentListener, CallAgentListener {
    /**
     * Registration result codes; onRegisterFailure passes its int code straight to
     * CoreService.onRegEvent, while a success is reported as 200.
     */
    public static final int SIPREG_OK = 0;
    public static final int SIPREG_ERR = 1;
    public static final int SIPREG_AUTHERR = 2;
    public static final int SIPREG_NOACCOUNT = 3;
    public static final int SIPREG_TIMEOUT = 4;

    /**
     * Values for state; this class assigns only OFFLINE, ONLINE and REGING.
     */
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_REGING = 2;
    public static final int STATE_UNREGING = 3;

    /**
     * Event codes sent to CoreService.onCallEvent together with the call number.
     */
    public static final int CALL_IN = 0;
    public static final int CALL_RING = 1;
    public static final int CALL_ANSWER = 2;
    public static final int CALL_HANGUP = 3;
    public static final int CALL_END = 4;
    public static final int CALL_FAIL = 5;

    /**
     * Values for callState; CALLSTATE_HOLD is never assigned in this class.
     */
    public static final int CALLSTATE_IDLE = 0;
    public static final int CALLSTATE_INCOMING = 1;
    public static final int CALLSTATE_OUTGOING = 2;
    public static final int CALLSTATE_RINGING = 3;
    public static final int CALLSTATE_ON = 4;
    public static final int CALLSTATE_HOLD = 5;

    /**
     * Static, so other classes can read it: register() sets REGING, onRegisterSuccess sets ONLINE,
     * and a failure or unRegister sets OFFLINE.
     */
    public static int state = STATE_OFFLINE;
    /**
     * Gates call(), answerCall(), sendDTMF() and most call callbacks; each path that ends a call
     * puts it back to IDLE.
     */
    public static int callState = CALLSTATE_IDLE;

    private static final String TAG = "sip";

    private RegisterAgent ra;
    private CallAgent ca;
    /**
     * Whether onRetryRegister may still switch the server domain; start() sets it to true each
     * time it builds the stack.
     */
    private boolean retryRDS = true;
    /**
     * Last status seen by changeStatus, kept apart from callState; it is used only to drop
     * repeated statuses and to listen again on IDLE.
     */
    private int caState;

    // SipProvider
    public SipProvider sipProvider;
    private static QQVoiceCore core = null;

    /**
     * True only after start() has built both agents, and cleared by stop(); runTimer without force
     * does nothing while it is false.
     */
    private boolean isStart = false;
    private String callNumber;
    private PowerManager.WakeLock pwLock;

    private CoreConfig coreConfig = CoreConfig.getInstance();
    private VoiceCore voiceCore;

    /**
     * start() failures are caught inside start(), so construction still returns; isStart stays
     * false and later register() or call() tries start() again.
     */
    private QQVoiceCore() {
        voiceCore = VoiceCore.getInstance(coreConfig.getContext());
        start();
    }

    public static synchronized QQVoiceCore getInstance() {
        if (core == null)
            core = new QQVoiceCore();
        return core;
    }

    public boolean start() {
        boolean result = false;

        // An already built stack is reused; a stop() clears isStart, so the next start() builds
        // new agents and a new provider.
        if (isStart && ca != null && ra != null) {
            return true;
        }

        retryRDS = true;

        try {
            coreConfig.username = ConfigUtil.getString("Number", "");
            coreConfig.passwd = ConfigUtil.getString("Password").toUpperCase(); //sip认证密码转为全大写
            // The realm is the resolved server string from getServer, which also stores it under
            // "Server".
            coreConfig.realm = getServer();
            // Configure the SIP stack
            SipStack.init(null);
            SipStack.debug_level = 0;
            SipStack.max_retransmission_timeout = 4000;
            SipStack.default_transport_protocols = new String[]{ConfigUtil.getString("protocol", "udp")};
            SipStack.default_port = ConfigUtil.getInt("port", CoreConfig.DEFAULT_LOCALPORT);
            SipStack.ua_info = CoreConfig.QQVOICE_VERSION;
            SipStack.qua_info = getQUserAgent();

            IpAddress.setLocalIpAddress();
            // The provider binds the port that Util.getAvailablePort returns for the configured
            // default; getContactURL reads that port, so the contact has to be built after the
            // provider.
            int avaiPort = Util.getAvailablePort(SipStack.default_port);
            sipProvider = new SipProvider(IpAddress.localIpAddress, avaiPort);
            coreConfig.contact_url = getContactURL(coreConfig.username);

            // The from address is the "fromuser" setting, or the username when that is empty;
            // without an '@' the realm is appended, so "1001" with realm R becomes "1001@R".
            if (ConfigUtil.getString("fromuser", "").length() == 0) {
                coreConfig.from_url = coreConfig.username;
            } else {
                coreConfig.from_url = ConfigUtil.getString("fromuser", "");
            }

            if (coreConfig.from_url.indexOf("@") < 0)
                coreConfig.from_url = coreConfig.from_url + "@" + coreConfig.realm;
            // The service identifier is passed to RegisterAgent only when mmtel is on; otherwise
            // it stays null.
            String icsi = null;
            if (coreConfig.mmtel) {
                icsi = "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"";
            }
            ca = new CallAgent(sipProvider, this, coreConfig);

            ra = new RegisterAgent(sipProvider, coreConfig.from_url, coreConfig.contact_url, coreConfig.username, coreConfig.realm, coreConfig.passwd,
                    this, coreConfig, coreConfig.qvalue, icsi);
            // Resets caState so the first status from the new CallAgent is not dropped as a
            // repeat.
            caState = CALLSTATE_IDLE;
            listen();
        } catch (Exception e) {
            e.printStackTrace();
            QQVoiceLogHelper.getInstance().addLogInfo("sip start error:" + e.getMessage());

            isStart = false;
            return false;
        }

        // Both agents are assigned in the try block whenever no exception is thrown, so reaching
        // this point marks the core as started.
        if (ca != null && ra != null) {
            result = true;
            isStart = true;
        } else {
            result = false;
            isStart = false;
        }

        return result;
    }

    /**
     * runTimer(0) must come before isStart is cleared, because runTimer ignores calls once isStart
     * is false; the agents are halted but keep their references.
     */
    public void stop() {
        runTimer(0);

        isStart = false;

        if (ra != null)
            ra.halt();

        if (ca != null)
            ca.hangup();

        if (sipProvider != null)
            sipProvider.halt();
    }

    /**
     * An empty domain setting is replaced by the primary domain and default port, and both are
     * stored. The secondary domain marks the server as non-master. When the domain cannot be
     * resolved, the matching MASTER_SERVER or SLAVE_SERVER constant is used instead. The result is
     * saved under "Server" and returned.
     */
    public String getServer() {
        boolean isMaster = true;
        String curServerDomain = ConfigUtil.getString("ServerDomain", "");
        int curServerPort = ConfigUtil.getInt("ServerPort", CoreConfig.DEFAULT_SERVERPORT);

        if (TextUtils.isEmpty(curServerDomain)) {
            curServerDomain = "sip.voiceapp.example";
            ConfigUtil.setString("ServerDomain", "sip.voiceapp.example");
            ConfigUtil.setInt("ServerPort", CoreConfig.DEFAULT_SERVERPORT);
        }

        if (TextUtils.equals(curServerDomain, "sip1.voiceapp.example")) {
            isMaster = false;
        }

        String server = "";

        try {
            SocketAddress address = new SocketAddress(
                    IpAddress.getByName(curServerDomain), curServerPort);
            server = address.toString();
        } catch (UnknownHostException e) {
            if (isMaster) {
                server = CoreConfig.MASTER_SERVER;
            } else {
                server = CoreConfig.SLAVE_SERVER;
            }
        }

        ConfigUtil.setString("Server", server);
        return server;
    }

    /**
     * Toggles the server domain: any non-empty domain other than the secondary one switches to the
     * secondary domain and SLAVE_SERVERPORT; an empty or secondary domain switches back to the
     * primary domain and its default port.
     */
    public void resetServer() {
        String curServerDomain = ConfigUtil.getString("ServerDomain", "");

        if (!TextUtils.isEmpty(curServerDomain)
                && !TextUtils.equals(curServerDomain, "sip1.voiceapp.example")) {
            ConfigUtil.setString("ServerDomain", "sip1.voiceapp.example");
            ConfigUtil.setInt("ServerPort", CoreConfig.SLAVE_SERVERPORT);
        } else {
            ConfigUtil.setString("ServerDomain", "sip.voiceapp.example");
            ConfigUtil.setInt("ServerPort", CoreConfig.DEFAULT_SERVERPORT);
        }
    }

    /**
     * Holds at most one lock: a repeated acquire does nothing while a lock exists, and a release
     * drops the reference so the next acquire makes a new lock. It is synchronized because
     * register() and the registration callbacks both call it.
     */
    public synchronized void wakeLock(boolean acquire) {
        if (acquire) {
            if (pwLock == null) {
                PowerManager pm = (PowerManager) CoreConfig.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
                pwLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QQVoice.SIPCore");
                pwLock.acquire();
            }
        } else {
            if (pwLock != null) {
                if (pwLock.isHeld()) {
                    pwLock.release();
                }
                pwLock = null;
            }
        }
    }

    public void runTimer(int refresh_time) {
        if (isStart) {
            AlarmUtil.alarm(null, refresh_time, SIPTimerReceiver.class);
        }
    }

    /**
     * With force set, the alarm is scheduled even when the core is not started.
     */
    public void runTimer(int refresh_time, boolean force) {
        if (force) {
            AlarmUtil.alarm(null, refresh_time, SIPTimerReceiver.class);
        } else {
            runTimer(refresh_time);
        }
    }

    /**
     * If start() succeeds, register() sees isStart and does not call start() a second time; if
     * start() fails, register() tries it again.
     */
    public void reStart() {
        stop();
        start();
        register();
    }

    public void listen() {
        if (ca == null)
            ca = new CallAgent(sipProvider, this, coreConfig);
        ca.listen();
    }

    /**
     * 向sip服务器注册
     *
     * @return 向sip服务器注册的结果true/false
     */
    public synchronized boolean register() {
        // Returns true only when ra.register() returns true; state then becomes REGING, and the
        // wake lock is held until onRegisterSuccess or onRegisterFailure releases it. With no
        // network, or when start() fails, it returns false and schedules nothing. When
        // ra.register() returns false or throws, a retry alarm is scheduled after refresh_time.
        boolean result = false;

        //新的注册进程开始，先清空网络访问记录。
        QQVoiceLogHelper.getInstance().clearReportStrBuffer();

        /**
         * 先检查网络，如果网络可用，就去 start，然后注册
         */
        if (Util.checkNetwork(null) && ((isStart && ra != null) || start())) {
            try {
                if (ra != null && ra.register()) {
                    state = STATE_REGING;

                    result = true;
                    QQVoiceLogHelper.getInstance().addLogInfo("start register\u3002\u3002\u3002");
                    wakeLock(true);
                }
            } catch (Exception e) {
                QQVoiceLogHelper.getInstance().addLogInfo(" register error:" + e.getMessage());
                result = false;
                wakeLock(false);
            }

            if (!result)
                runTimer(coreConfig.refresh_time);
        }
        return result;
    }

    /**
     * state is set to OFFLINE before the unregister attempt, so it stays OFFLINE whatever
     * ra.unregister() returns.
     */
    public void unRegister() {
        runTimer(0);
        state = STATE_OFFLINE;
        if (ra != null && ra.unregister())
            state = STATE_OFFLINE;
    }

    /**
     * Returns 0 when the agent accepts the call and 1 when it refuses it. It returns -1 when the
     * core cannot start, the network check fails, the number is empty or not numeric, a call is
     * already in progress, or an exception is thrown. callState is set to OUTGOING before
     * ca.call() so that callbacks arriving during the call see it, and it goes back to IDLE on
     * refusal or exception.
     */
    public int call(String number) {
        int result = -1;

        if ((isStart && ca != null) || start()) {
            try {
                if (Util.checkNetwork(null)) {
                    if (number.length() != 0 && Util.isNumeric(number) && callState == CALLSTATE_IDLE) {
                        callNumber = number;
                        // 拨号号码处理
                        String target = Util.adjustNumber(number);

                        if (ca == null) {
                            ca = new CallAgent(sipProvider, this, coreConfig);
                        }

                        callState = CALLSTATE_OUTGOING;
                        boolean res = ca.call(target, false);

                        if (res) {
                            result = 0;
                        } else {
                            callState = CALLSTATE_IDLE;
                            result = 1;
                        }
                    }
                }
            } catch (Exception e) {
                callState = CALLSTATE_IDLE;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stops audio and ringback, hangs up, listens again and reports CALL_HANGUP; rejectCall skips
     * the ringback stop, and both it and endCall report CALL_END instead.
     */
    public void hangupCall() {
        voiceCore.reset();
        voiceCore.ringback(false);

        callState = CALLSTATE_IDLE;
        if (ca != null) {
            ca.hangup();
        }
        listen();
        CoreService.onCallEvent(CALL_HANGUP, callNumber);
    }

    public void rejectCall() {
        voiceCore.reset();

        callState = CALLSTATE_IDLE;
        if (ca != null)
            ca.hangup();
        listen();
        CoreService.onCallEvent(CALL_END, callNumber);
    }

    public void endCall() {
        voiceCore.reset();
        voiceCore.ringback(false);
        callState = CALLSTATE_IDLE;
        if (ca != null)
            ca.hangup();
        listen();

        CoreService.onCallEvent(CALL_END, callNumber);
    }

    /**
     * Acts only on an incoming call; if accept() returns false, callState stays INCOMING.
     */
    public void answerCall() {
        if (callState == CALLSTATE_INCOMING) {
            if (ca == null)
                ca = new CallAgent(sipProvider, this, coreConfig);
            if (ca.accept()) {
                callState = CALLSTATE_ON;
            }
        }
    }

    /**
     * The tone is sent only while a call is connected, with the fixed value 250 passed to ca.info.
     */
    public void sendDTMF(char tone) {
        if (callState == CALLSTATE_ON && ca != null) {
            ca.info(tone, 250);
        }
    }

    /**
     * Builds UID*version@device*3*5*ip; for example UID "u1" gives "u1*" + version + "@" + device
     * + "*3*5*" + the local IP.
     */
    private String getQUserAgent() {
        String UID = ConfigUtil.getString("UID");
        String DeviceInfo = coreConfig.getDevInfo();
        String LocalIP = coreConfig.getLocalIpAddress();
        String QUserAgent = UID
                + "*"
                + CoreConfig.QQVOICE_VERSION
                + "@"
                + DeviceInfo
                + "*3*5*" + LocalIP;

        return QUserAgent;
    }

    /**
     * Drops any domain part of the username, then appends the local IP, ":port" when the provider
     * port is non-zero, and the transport; "1001@x" becomes "1001@" + IP + ":" + port +
     * ";transport=" + transport.
     */
    private String getContactURL(String username) {
        int p = username.indexOf("@");

        String user = (p != -1) ? username.substring(0, p) : username;

        String contact = user + "@" + IpAddress.localIpAddress + ((sipProvider.getPort() != 0) ? ":" + sipProvider.getPort() : "") + ";transport=" + sipProvider.getDefaultTransport();

        return contact;
    }

    public void check() {

    }

    /**
     * Clears the report buffer so the next failure report starts empty, then schedules the refresh
     * alarm and releases the registration wake lock.
     */
    @Override
    public void onRegisterSuccess() {
        Logger.e(TAG, "SIP REGISTER SUCCESS");

        QQVoiceLogHelper.getInstance().clearReportStrBuffer();
        state = STATE_ONLINE;
        CoreService.onRegEvent(200);
        runTimer(coreConfig.refresh_time);
        wakeLock(false);
    }

    /**
     * The retry alarm is skipped while LoginView.isFirstRegist is set; the failure report is still
     * sent with the buffered log text, and the wake lock is released.
     */
    @Override
    public void onRegisterFailure(int result) {
        Logger.e(TAG, "SIP REGISTER FAIL");
        state = STATE_OFFLINE;
        CoreService.onRegEvent(result);

        if (!LoginView.isFirstRegist) {
            runTimer(coreConfig.refresh_time);
        } else {
            Logger.i(TAG, "this is first regist");
        }

        QQVoiceLogHelper.getInstance().addLogInfo("SIP register failed,Error Code:" + result);

        HttpInterface.getInstance().asyncSendLoginReport(coreConfig.username,
                QQVoiceLogHelper.getInstance().getReportStrBuffer());

        wakeLock(false);
    }

    @Override
    public void onRetryRegister(int result) {
        // Switches to the other server domain and rebuilds the stack, once per cycle. start() sets
        // retryRDS back to true, so the flag is cleared only after the restart succeeds. If
        // start() fails the flag stays set, and the next retry switches again. Once the switch is
        // used, a retry is a failure.
        if (retryRDS) {
            resetServer();
            stop();

            if (!start()) {
                onRegisterFailure(result);
            } else {
                retryRDS = false;
                // register() may already have scheduled its own retry alarm before
                // onRegisterFailure runs here.
                if (!register()) {
                    onRegisterFailure(result);
                } else {
                    retryRDS = false;
                }
            }
        } else {
            onRegisterFailure(result);
        }
    }

    @Override
    public void onStatusChanged(int status, String number) {
        changeStatus(status, number);
    }

    /**
     * Synchronized so that concurrent status reports update caState one at a time; a repeated
     * status returns at once, and only IDLE triggers a new listen().
     */
    private synchronized void changeStatus(int status, String number) {
        if (caState == status)
            return;

        caState = status;

        switch (caState) {
            case CALLSTATE_IDLE:
                listen();
                break;
            case CALLSTATE_INCOMING:
                break;
            case CALLSTATE_OUTGOING:
                break;
            case CALLSTATE_RINGING:
                break;
            case CALLSTATE_ON:
                break;
        }
    }

    /**
     * Records the number for later events; only CALL_IN changes callState, and every event is
     * forwarded.
     */
    @Override
    public void onCallEvent(int event, String number) {
        callNumber = number;

        switch (event) {
            case CALL_IN:
                callState = CALLSTATE_INCOMING;
                break;
            default:
                break;
        }

        CoreService.onCallEvent(event, number);
    }

    /**
     * Ignored unless idle, so a second incoming call during a call produces no event.
     */
    @Override
    public void onCallIncoming(String caller) {
        if (callState == CALLSTATE_IDLE) {
            callNumber = caller;

            callState = CALLSTATE_INCOMING;

            CoreService.onCallEvent(CALL_IN, callNumber);
        }
    }

    @Override
    public void onCallModifying() {

    }

    /**
     * Moves to RINGING only from OUTGOING, so a duplicate ringing report is not sent again.
     */
    @Override
    public void onCallRinging() {
        if (callState == CALLSTATE_OUTGOING) {
            callState = CALLSTATE_RINGING;
            CoreService.onCallEvent(CALL_RING, callNumber);
        }
    }

    /**
     * Accepted only from OUTGOING or RINGING; in any other state nothing is reported.
     */
    @Override
    public void onCallAccepted() {
        if (callState == CALLSTATE_OUTGOING || callState == CALLSTATE_RINGING) {
            callState = CALLSTATE_ON;
            CoreService.onCallEvent(CALL_ANSWER, callNumber);
        }
    }

    @Override
    public void onCallRefused() {
        if (callState == CALLSTATE_OUTGOING || callState == CALLSTATE_RINGING) {
            voiceCore.reset();

            callState = CALLSTATE_IDLE;
            CoreService.onCallEvent(CALL_END, callNumber);
            listen();
        }
    }

    @Override
    public void onCallConfirmed() {

    }

    /**
     * Unlike the other end callbacks, this one runs in any callState and reports CALL_FAIL.
     */
    @Override
    public void onCallTimeout() {
        voiceCore.reset();

        callState = CALLSTATE_IDLE;
        CoreService.onCallEvent(CALL_FAIL, callNumber);
        listen();
    }

    /**
     * Only an incoming call that has not been answered is cancelled; the callback does nothing in
     * any other state.
     */
    @Override
    public void onCallCanceling() {
        if (callState == CALLSTATE_INCOMING) {
            voiceCore.reset();

            callState = CALLSTATE_IDLE;
            CoreService.onCallEvent(CALL_END, callNumber);
            listen();
        }
    }

    /**
     * Only a connected call is closed here, and it is reported as CALL_HANGUP rather than
     * CALL_END.
     */
    @Override
    public void onCallClosing() {
        if (callState == CALLSTATE_ON) {
            voiceCore.reset();

            callState = CALLSTATE_IDLE;
            CoreService.onCallEvent(CALL_HANGUP, callNumber);
            listen();
        }
    }

    /**
     * Only resets audio; callState and listening are left to the other end callbacks.
     */
    @Override
    public void onCallClosed() {
        voiceCore.reset();
    }

    /**
     * Goes through this class's own onCallEvent, which records the number and forwards CALL_END.
     */
    @Override
    public void onCallEnd() {
        voiceCore.reset();

        callState = CALLSTATE_IDLE;
        onCallEvent(CALL_END, callNumber);
        listen();
    }

    /**
     * Rebuilds the whole stack and registers again, using reStart().
     */
    @Override
    public void onReRegister() {
        reStart();
    }
}
