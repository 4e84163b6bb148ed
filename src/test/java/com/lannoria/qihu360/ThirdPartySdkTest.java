/*
 * Checks the 360 adapter under Robolectric: each test scripts Matrix replies with Matrix.answer,
 * calls the adapter, then runs the main looper, where Matrix and loginAuth post their results.
 * Result records what the game would receive, and the login tests also wait for the local login
 * server. Matrix keeps answers in a static map, so an answer set earlier stays in force until it
 * is replaced or cleared.
 */
package com.lannoria.qihu360;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.exception.ZenErrorCode;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.server.LoginServer;
import com.lannoria.ttddzzrb.qihoo.R;
import com.qihoopay.insdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartySdkTest {

	private Activity game;
	private ThirdPartySdk sdk;

	// what the game's callback got
	static class Result extends PayCallback {
		/**
		 * Stays 0, with data null, until the callback runs; awaitLogin waits on that null data.
		 */
		int code;
		String data;

		@Override
		public void onFinished(int code, String data) {
			this.code = code;
			this.data = data;
		}
	}

	@Before
	public void setUp() throws Exception {
		// one login server for the whole run: the adapter reads its address once
		if (AppConfig.webServer == null) {
			AppConfig.webServer = "http://127.0.0.1:" + LoginServer.start(0).getAddress().getPort();
		}
		BaseHelper.init(RuntimeEnvironment.getApplication());
		game = Robolectric.setupActivity(Activity.class);
		sdk = ThirdPartySdk.getInstance();
	}

	private void idle() {
		shadowOf(getMainLooper()).idle();
	}

	// runs the main thread until the login server's answer has reached the game
	private void awaitLogin(Result result) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds, sleeping before each idle so the server
		// thread can post; on timeout it returns and leaves the check to the caller.
		for (int i = 0; i < 500 && result.data == null; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private Intent nextScreen() {
		return shadowOf(game).getNextStartedActivity();
	}

	private JSONObject order(String orderId, String notifyUrl) throws JSONException {
		return new JSONObject().put("data", orderId).put("notifyUrl", notifyUrl);
	}

	private Result pay(String orderId, String notifyUrl) throws JSONException {
		Result result = new Result();
		// Pay type 9 and an order of 6.0 times 2 are fixed here, and the tests expect both back: 9
		// from getPayType and an amount of 1200, which is 6.0 × 2 × 100.
		sdk.pay(game, 9, new ZenBuyInfo(6.0, 2, "gold", 7), result, order(orderId, notifyUrl));
		idle();
		return result;
	}

	@Test
	public void initReportsDoneWithTheSdkData() {
		Result result = new Result();
		sdk.init(game, 9, result, new JSONObject());
		idle();
		// 1011 is init finished; Matrix.init always replies with error_code 0 whatever answer()
		// holds, so no answer is scripted.
		assertEquals(1011, result.code);
		assertTrue(result.data.contains("\"error_code\":0"));
	}

	@Test
	public void payOpensThePayScreenAndReportsPaid() throws JSONException {
		Matrix.answer(2, "{\"error_code\":0,\"error_msg\":\"ok\"}");
		Result result = pay("A1", "http://game/notify");
		Intent screen = nextScreen();
		assertEquals(2, screen.getIntExtra("function_code", 0));
		assertEquals("1200", screen.getStringExtra("amount"));
		assertEquals("A1", screen.getStringExtra("app_order_id"));
		assertEquals("http://game/notify", screen.getStringExtra("notify_uri"));
		assertEquals(1021, result.code);
		assertEquals(9, result.getPayType());
	}

	@Test
	public void payErrors() throws JSONException {
		// no order id or no notify URL: 1002 and no screen
		assertEquals(1002, pay(null, "http://game/notify").code);
		assertEquals(1002, pay("A2", null).code);
		assertNull(nextScreen());
		// cancelled, failed, in progress, and an unlisted answer
		int[][] answers = { { -1, 1022 }, { 1, 1023 }, { -2, 1024 }, { 7, 0 } };
		for (int[] answer : answers) {
			Matrix.answer(2, "{\"error_code\":" + answer[0] + ",\"error_msg\":\"m\"}");
			assertEquals(answer[1], pay("A3", "http://game/notify").code);
		}
		assertEquals(game.getString(R.string.data_format_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitFinishesOnQuitThenOnDestroyKills() {
		// which 0 opens the quit screen, function code 9, and leaves the game running; which 2
		// then makes the game finish.
		Matrix.answer(9, "{\"which\":0}");
		sdk.exit(game, true);
		idle();
		assertEquals(9, nextScreen().getIntExtra("function_code", 0));
		assertFalse(game.isFinishing());
		Matrix.answer(9, "{\"which\":2}");
		sdk.exit(game, true);
		idle();
		assertTrue(game.isFinishing());
		sdk.onDestroy();
		idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void selfCheckToastsTheMessage() {
		Matrix.answer(12, "{\"error_code\":0,\"error_msg\":\"self check passed\"}");
		sdk.doSdkSelfCheck(game);
		idle();
		assertEquals("self check passed", ShadowToast.getTextOfLatestToast());
	}

	private void assertLogsIn(int functionCode, String authCode) throws Exception {
		// The auth code rides in the login or switch screen reply; each caller uses its own code
		// because the shared server refuses a code it has already taken.
		Matrix.answer(functionCode, "{\"errno\":0,\"data\":{\"code\":\"" + authCode + "\"}}");
		// Function code 11 answers the anti-addiction query; a ret with one entry avoids the
		// exception toast that an empty ret brings in loginErrors.
		Matrix.answer(11, "{\"error_code\":0,\"content\":{\"ret\":[{\"status\":0}]}}");
		Result result = new Result();
		if (functionCode == 1) {
			sdk.login(game, result);
		} else {
			sdk.switchAccount(game, result);
		}
		assertEquals(functionCode, nextScreen().getIntExtra("function_code", 0));
		awaitLogin(result);
		// the server took that code with a valid sign
		assertEquals(ZenErrorCode.LOGIN_SUCCESS, result.code);
		JSONObject user = new JSONObject(result.data);
		assertEquals("qihoo_" + authCode, user.getString("accountName"));
		// Matrix logs each request's extras under its tag; entry 1, the second request, should be
		// query 11, sent with the id and token from the server's answer.
		String query = ShadowLog.getLogsForTag("Matrix").get(1).msg;
		assertTrue(query.contains("function_code=11"));
		assertTrue(query.contains("qihoo_user_id=" + user.getString("id")));
		assertTrue(query.contains("access_token=" + user.getString("access_token")));
		Intent realName = nextScreen();
		assertEquals(10, realName.getIntExtra("function_code", 0));
		assertEquals(user.getString("id"), realName.getStringExtra("qihoo_user_id"));
	}

	@Test
	public void loginKeepsTheUserAndOpensRealNameRegistration() throws Exception {
		assertLogsIn(1, "code-login");
	}

	@Test
	public void switchAccountLogsInThroughItsOwnScreen() throws Exception {
		assertLogsIn(14, "code-switch");
	}

	@Test
	public void loginErrors() throws Exception {
		// an empty answer shows nothing; errno not 0, then no data, show the format toast; all fail
		Result result;
		// After each answer the toast count equals the answer's index, 0, 1 then 2, since the
		// empty answer shows no toast and the other two show one each.
		String[] answers = { "", "{\"errno\":1}", "{\"errno\":0}" };
		for (int i = 0; i < answers.length; i++) {
			Matrix.answer(1, answers[i]);
			result = new Result();
			sdk.login(game, result);
			// A plain idle is enough only because these failures are expected before any request
			// reaches the server.
			idle();
			assertEquals(i, ShadowToast.shownToastCount());
			assertEquals(ZenErrorCode.LOGIN_FAILED, result.code);
		}
		assertEquals(game.getString(R.string.data_format_error), ShadowToast.getTextOfLatestToast());
		// an empty anti-addiction ret shows the exception toast
		Matrix.answer(1, "{\"errno\":0,\"data\":{\"code\":\"code-spent\"}}");
		Matrix.answer(11, "{\"error_code\":0,\"content\":{\"ret\":[]}}");
		result = new Result();
		sdk.login(game, result);
		awaitLogin(result);
		assertEquals(ZenErrorCode.LOGIN_SUCCESS, result.code);
		assertEquals(game.getString(R.string.anti_addiction_query_exception),
				ShadowToast.getTextOfLatestToast());
		// the server refuses a spent code
		result = new Result();
		// Matrix still answers code-spent for function 1, so this login resends a code the server
		// already took above.
		sdk.login(game, result);
		awaitLogin(result);
		assertEquals(ZenErrorCode.LOGIN_FAILED, result.code);
	}
}
