/*
 * Base class for the app's Robolectric tests. Before each test it points the app's settings at the
 * account and SIP servers of a shared StandIns, grants the permissions the app asks for and
 * installs a contacts provider. After each test it stops the core and clears the app's static
 * singletons so the next test builds them afresh.
 */
package com.calbevex.QQVoice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Core.QQVoiceCore;
import com.calbevex.standin.AccountServer;
import com.calbevex.standin.StandIns;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Runs the app against the account and SIP stand-ins on 127.0.0.1, as the start does: the host
 * grants the manifest's permissions and the settings point the app at the stand-ins.
 */
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = ShadowXmlParse.class)
public abstract class AppTest {
	/**
	 * Created once and shared by every test in the JVM, so tests that change its flags restore
	 * them in finally.
	 */
	protected static StandIns standIns;
	protected Application app;

	@Before
	public void startStandIns() throws Exception {
		if (standIns == null) {
			standIns = new StandIns(0, 0);
		}
		// Recorded DTMF, SIP events and the log are cleared so each test sees only its own.
		standIns.sip.dtmf.clear();
		standIns.sip.events.clear();
		standIns.account.log.clear();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
		org.robolectric.Robolectric.setupContentProvider(com.calbevex.standin.ContactsProviderStandIn.class, android.provider.ContactsContract.AUTHORITY);
		ConfigUtil.setString("HttpServer", standIns.account.baseUrl() + "/cmd");
		ConfigUtil.setString("ServerDomain", "127.0.0.1");
		ConfigUtil.setInt("ServerPort", standIns.sipPort);
		ConfigUtil.setInt("isNewVision", 5);
	}

	/** The app's singletons outlive Robolectric's application; each test starts them afresh. */
	@After
	public void resetSingletons() throws Exception {
		Object logic = reflect(com.calbevex.QQVoice.observer.ThreadLogic.class, "instance");
		// Stops the looper of ThreadLogic's handler, after messages already due, before the
		// instance is dropped.
		if (logic != null) {
			Field handler = logic.getClass().getDeclaredField("handler");
			handler.setAccessible(true);
			((android.os.Handler) handler.get(logic)).getLooper().quitSafely();
		}
		// Stops the core if it is not offline or was ever created; the state fields are then
		// forced back to offline and idle either way.
		if (QQVoiceCore.state != QQVoiceCore.STATE_OFFLINE || reflect(QQVoiceCore.class, "core") != null) {
			QQVoiceCore.getInstance().stop();
		}
		QQVoiceCore.state = QQVoiceCore.STATE_OFFLINE;
		QQVoiceCore.callState = QQVoiceCore.CALLSTATE_IDLE;
		for (String[] f : new String[][] { { "com.calbevex.QQVoice.Core.QQVoiceCore", "core" }, { "com.calbevex.QQVoice.observer.ThreadLogic", "instance" },
				{ "com.calbevex.QQVoice.Core.CoreConfig", "coreConfig" }, { "com.calbevex.voice.VoiceCore", "core" },
				{ "com.calbevex.QQVoice.Contact.ContactManager", "cmInstance" }, { "com.calbevex.QQVoice.More.ComboManager", "cmInstance" },
				{ "com.calbevex.QQVoice.Record.RecordManager", "rmInstance" } }) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			// Nulls each listed static field so no object from this test reaches the next.
			field.set(null, null);
		}
		com.calbevex.QQVoice.Common.Util.acitvitys.clear();
		com.calbevex.QQVoice.Core.CoreReceiver.crContext = null;
	}

	private static Object reflect(Class<?> c, String name) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Idles the main looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails with "timed out" after about 15 seconds. The main looper is paused, so posted
		// main-thread work runs only when it is idled here; the 20 ms sleep lets background
		// threads progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** An account of the stand-in, saved as the logged-in one. */
	protected AccountServer.Account loggedIn(String phone, String password) {
		AccountServer.Account a = standIns.account.addAccount(phone, password);
		ConfigUtil.setString("LoginID", phone);
		// Stores the server's password value, not the plain one passed in, as the login screen
		// would.
		ConfigUtil.setString("Password", a.password);
		ConfigUtil.setString("UID", a.uid);
		ConfigUtil.setString("Number", a.number);
		return a;
	}

	protected Intent nextStarted() {
		// Each call takes the next intent off the queue of started activities, so successive calls
		// see successive launches.
		return shadowOf(app).getNextStartedActivity();
	}

	protected static <T extends Activity> T started(Class<T> c, Intent intent) {
		// setup runs the activity through create, start and resume until it is visible.
		return org.robolectric.Robolectric.buildActivity(c, intent).setup().get();
	}
}
