/*
 * Drives the 360 adapter as a game would, through init, login, pay, exit and onDestroy, and prints
 * each callback's result and the SDK screens opened rather than asserting anything. It starts the
 * local login server on a free port and fills AppConfig before taking the adapter instance. Before
 * a step whose screen must answer, Matrix.answer scripts the reply. Printer.await then runs the
 * main looper until the callback fires, since replies and login results are posted there.
 */
package com.lannoria.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.qihu360.ThirdPartySdk;
import com.lannoria.server.LoginServer;
import com.qihoopay.insdk.matrix.Matrix;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

// The start, not a test: plays the game's part against the stand-ins under Robolectric.
// Run: mvn -q test -Dtest=GameExample, with the -Dexample.* settings that the README lists.
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	private Activity game;

	/**
	 * Reads the system property example.<name>, so -Dexample.price=9.5 replaces the 6.0 fallback
	 * used for the order below.
	 */
	private static String setting(String name, String fallback) {
		return System.getProperty("example." + name, fallback);
	}

	// prints the SDK screens that opened since the last look
	private void printScreens() {
		Intent screen;
		while ((screen = shadowOf(game).getNextStartedActivity()) != null) {
			// Only a screen that carries an amount extra, such as the pay screen, also prints the
			// amount and order id.
			String amount = screen.getStringExtra("amount");
			System.out.println("screen function_code=" + screen.getIntExtra("function_code", 0)
					+ (amount == null ? "" : " amount=" + amount + " app_order_id="
							+ screen.getStringExtra("app_order_id")));
		}
	}

	// prints what the game's callback for one job gets
	private class Printer extends PayCallback {
		private final String job;
		private boolean done;

		Printer(String job) {
			this.job = job;
		}

		@Override
		public void onFinished(int code, String data) {
			// Printing pending screens first puts them above the result they led to.
			printScreens();
			System.out.println(job + ": " + code + " " + data);
			done = true;
		}

		void await() throws InterruptedException {
			// Waits at most 500 rounds of 10 ms, about 5 seconds, running main-looper tasks each
			// round; if the callback never comes, the wait simply ends.
			for (int i = 0; i < 500 && !done; i++) {
				shadowOf(getMainLooper()).idle();
				Thread.sleep(10);
			}
			// A last idle runs work posted after the callback, so screens opened then are printed
			// as well.
			shadowOf(getMainLooper()).idle();
			printScreens();
		}
	}

	@Test
	public void play() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the server address.
		HttpServer server = LoginServer.start(0);
		AppConfig.webServer = "http://127.0.0.1:" + server.getAddress().getPort();
		AppConfig.channel = "360";
		AppConfig.gameId = "1";
		AppConfig.imei = "000000000000000";
		AppConfig.gameVersion = "1.0";
		AppConfig.deviceName = "robolectric";
		BaseHelper.init(RuntimeEnvironment.getApplication());
		game = Robolectric.setupActivity(Activity.class);
		ThirdPartySdk sdk = ThirdPartySdk.getInstance();

		Printer init = new Printer("init");
		sdk.init(game, 9, init, new JSONObject());
		init.await();

		// the user at the 360 login screen, signing in with the given auth code
		Matrix.answer(1, new JSONObject().put("errno", 0).put("data",
				new JSONObject().put("code", setting("authCode", "demo-code"))).toString());
		Printer login = new Printer("login");
		sdk.login(game, login);
		login.await();

		Printer pay = new Printer("pay");
		// No answer is set for the pay screen, so Matrix replies with its cancelled data.
		sdk.pay(game, 9, new ZenBuyInfo(Double.parseDouble(setting("price", "6.0")),
				Integer.parseInt(setting("count", "2")), setting("product", "gold"), 1), pay,
				new JSONObject().put("data", setting("orderId", "order-1")).put("notifyUrl",
						setting("notifyUrl", "https://game.example/notify")));
		pay.await();
		System.out.println("pay type: " + pay.getPayType());

		// the user at the quit dialog, quitting
		Matrix.answer(9, "{\"which\":2}");
		sdk.exit(game, true);
		shadowOf(getMainLooper()).idle();
		printScreens();
		System.out.println("exit: game finishing " + game.isFinishing());
		sdk.onDestroy();
		shadowOf(getMainLooper()).idle();
		System.out.println("onDestroy: process killed "
				+ ShadowProcess.wasKilled(android.os.Process.myPid()));
		server.stop(0);
	}
}
