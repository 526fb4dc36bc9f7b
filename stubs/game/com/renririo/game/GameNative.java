// Stand-in for the game's C++ side (cocos2d-x, not rebuilt): Robolectric shadows of the library's
// native callbacks. Each call is printed and recorded as "name(args)" in one queue that tests and
// the example read with a timeout, since the calls arrive on the GL thread.
package com.renririo.game;

import com.renririo.lib.billing.AmazonPurchasingObserver;
import com.renririo.lib.billing.GoogleBillingService;
import com.renririo.lib.facebook.FBDialogListener;
import com.renririo.lib.facebook.FBLoginListener;
import com.renririo.lib.facebook.FBRequestListener;
import com.renririo.lib.game.MtmNativeHelper;
import com.renririo.lib.push.GCMIntentServiceExtended;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class GameNative {
	private static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; ++i) {
			Object arg = args[i];
			call.append(i > 0 ? ", " : "").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
		}
		String text = call.append(')').toString();
		System.out.println("game <- " + text);
		calls.add(text);
	}

	/** The next call the game received, or null when none arrives within the timeout. */
	public static String next(long timeoutMillis) throws InterruptedException {
		return calls.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public static void clear() {
		calls.clear();
	}

	@Implements(GoogleBillingService.class)
	public static class GoogleBilling {
		@Implementation
		protected static void varifyTransaction(String json) {
			record("varifyTransaction", json);
		}
	}

	@Implements(AmazonPurchasingObserver.class)
	public static class AmazonObserver {
		@Implementation
		protected static void varifyTransaction(String json) {
			record("varifyTransaction", json);
		}
	}

	@Implements(MtmNativeHelper.class)
	public static class Tracker {
		@Implementation
		protected static void onPartnerInfoReceived() {
			record("onPartnerInfoReceived");
		}
	}

	@Implements(GCMIntentServiceExtended.class)
	public static class Push {
		@Implementation
		protected static void nativeOnPushMessage(String message) {
			record("nativeOnPushMessage", message);
		}
	}

	@Implements(FBLoginListener.class)
	public static class FacebookLogin {
		@Implementation
		protected static void nativeFbDidLogin(int delegate) {
			record("nativeFbDidLogin", delegate);
		}

		@Implementation
		protected static void nativeFbDidNotLogin(int delegate, int cancel) {
			record("nativeFbDidNotLogin", delegate, cancel);
		}

		@Implementation
		protected static void nativeFbDidLogout(int delegate) {
			record("nativeFbDidLogout", delegate);
		}
	}

	@Implements(FBDialogListener.class)
	public static class FacebookDialog {
		@Implementation
		protected static void nativeFbDialogOnCancel(int delegate) {
			record("nativeFbDialogOnCancel", delegate);
		}

		@Implementation
		protected static void nativeFbDialogOnFail(int delegate, String errorMessage) {
			record("nativeFbDialogOnFail", delegate, errorMessage);
		}

		@Implementation
		protected static void nativeFbDidComplete(String[] params, int delegate) {
			record("nativeFbDidComplete", params, delegate);
		}
	}

	@Implements(FBRequestListener.class)
	public static class FacebookRequest {
		@Implementation
		protected static void nativeFbRequestOnComplete(int requestId, int delegate, String response) {
			record("nativeFbRequestOnComplete", requestId, delegate, response);
		}

		@Implementation
		protected static void nativeFbRequestOnFail(int requestId, int delegate, String errorMessage) {
			record("nativeFbRequestOnFail", requestId, delegate, errorMessage);
		}
	}
}
