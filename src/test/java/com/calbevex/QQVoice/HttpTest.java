package com.calbevex.QQVoice;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calbevex.QQVoice.Common.HttpInterface;
import com.calbevex.QQVoice.Pre.LoginView;
import com.calbevex.QQVoice.entity.BlanceResult;
import com.calbevex.QQVoice.parsers.ParserUtil;
import com.calbevex.standin.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpTest extends AppTest {

	@Test
	public void signedRequestsAreAnsweredAndAWrongSignatureRefused() throws Exception {
		AccountServer.Account a = loggedIn("13200000001", "pw");
		a.balance = 8.5;
		BlanceResult ok = ParserUtil.getInstance().parserBlance(HttpInterface.getInstance().getBlanceResult(a.uid, a.password));
		assertTrue(ok.isViald());
		assertEquals("8.50", ok.getBlance());
		BlanceResult wrong = ParserUtil.getInstance().parserBlance(HttpInterface.getInstance().getBlanceResult(a.uid, "NOT-THE-KEY"));
		assertEquals(2, wrong.getResult());
		assertTrue(standIns.account.log.contains("getbalance: wrong sign"));
	}

	@Test
	public void unknownAccountIsShownAsSuch() throws Exception {
		LoginView login = started(LoginView.class, new Intent());
		((EditText) login.findViewById(R.id.login_name)).setText("13200009999");
		((EditText) login.findViewById(R.id.login_passwd)).setText("pw");
		login.findViewById(R.id.login_button).performClick();
		String expected = app.getString(R.string.login_account_not_exist);
		// waitFor keeps checking until the latest dialog shows that message.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& expected.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
	}

	@Test
	public void loginReportGoesToLog2email() throws Exception {
		HttpInterface.getInstance().sendLoginReport("810001", "register timed out");
		assertTrue(standIns.account.log.toString().contains("report QQVoice login report"));
		assertTrue(standIns.account.log.toString().contains("register timed out"));
	}
}
