/*
 * Main activity of a Cocos2d-x game that wires platform services to the engine. onCreate publishes
 * itself in the static instanc used by the helper classes, starts the advertising-ID fetch, hands
 * the GL view to MtmNativeHelper and binds the billing service. Lifecycle callbacks route results
 * to billing and Facebook, pass intents to the push handler, and keep a screen wake lock in step
 * with pause and resume. Static methods give native code access to storage paths, URLs and the
 * keep-screen-on setting.
 */
package com.renririo.lib.game;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.renririo.lib.billing.AmazonBilling;
import com.renririo.lib.billing.GoogleBillingService;
import com.renririo.lib.facebook.CFacebook;
import com.renririo.lib.facebook.FacebookFactory;
import com.renririo.lib.mixpanel.MixpanleHelper;
import com.renririo.lib.push.GCMIntentServiceExtended;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class RenririoActivity extends Cocos2dxActivity {
	public static RenririoActivity instanc = null;
	public static int mainIcon = 0;
	public static String mainClassName = "";

	public Boolean isPause = false;
	public Boolean mIsHasFreedom = false;

	private Cocos2dxGLSurfaceView glView = null;

	private Handler renririoHandler = null;

	/**
	 * Runs a push-message check once, after a delay, on a Timer thread, then cancels the timer so
	 * its thread ends.
	 */
	private class DelayInit {
		Timer mTimer = null;
		Intent mIntent = null;

		public DelayInit(Intent aIntent, int seconds) {
			mTimer = new Timer();
			// The delay is given in seconds; onStart passes 1, which gives 1000 ms.
			mTimer.schedule(new RemindTask(), seconds * 1000);
			mIntent = aIntent;
		}

		class RemindTask extends TimerTask {
			public void run() {
				GCMIntentServiceExtended.checkMessage(mIntent);
				mTimer.cancel();
			}
		}

	}

	public static native String getUID();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before the calls below, since AndroidTrackerParam and the other helpers read
		// instanc.
		instanc = this;

		AndroidTrackerParam.getIdThread();
		MixpanleHelper.setContext(this);
		
		// glView is assigned in onCreateView, so it is non-null here only if that ran inside
		// super.onCreate.
		MtmNativeHelper.setGLSurfaceView(getGLView(), this);

		GoogleBillingService.sharedGoogleBilling().setActivity(this);
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billingIntent.setPackage("com.android.vending");
		bindService(billingIntent, GoogleBillingService.sharedGoogleBilling().getServiceConnection(), Context.BIND_AUTO_CREATE);
		AmazonBilling.shared().setActivity(this);

		// Created in onCreate, so it is bound to the main thread's looper. runInHandler uses it to
		// run Runnables there, and calling runInHandler before onCreate fails because the handler
		// is still null.
		renririoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Runnable r = (Runnable) msg.obj;
				if (r != null)
					r.run();
			}
		};
	}

	public void runInHandler(Runnable r) {
		Message msg = new Message();
		msg.what = 0;
		msg.obj = r;
		renririoHandler.sendMessage(msg);
	}

	public Boolean isHasFreedom() {
		// Returns false without reading mIsHasFreedom.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// пробуем задержать инициализацию уведомлений
		new DelayInit(this.getIntent(), 1);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing gets the result first; only when billing does not handle it do the superclass
		// and Facebook see it.
		if (GoogleBillingService.sharedGoogleBilling().handleActivityResult(
				requestCode, resultCode, data) == false) {
			super.onActivityResult(requestCode, resultCode, data);
			try {
				FacebookFactory.getObject(0).getFacebook()
						.authorizeCallback(requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		// The lock is released but mWakelockAcquiring stays set, so onResume acquires it again.
		synchronized (WAKE_LOCK) {
			if (mWakelockAcquiring && mWakeLock != null && mWakeLock.isHeld()) {
				Log.v("RenririoActivity", "Releasing wakelock. onPause()");
				mWakeLock.release();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CFacebook.activateApp(RenririoActivity.this);
		isPause = false;
		synchronized (WAKE_LOCK) {
			if (mWakelockAcquiring && mWakeLock != null && !mWakeLock.isHeld()) {
				Log.v("RenririoActivity", "Acquiring wakelock. onResume()");
				mWakeLock.acquire();
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The push handler sees the new intent before the superclass processes it.
		GCMIntentServiceExtended.checkMessage(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		MixpanleHelper.flush();
		super.onDestroy();
		if (GoogleBillingService.sharedGoogleBilling().getServiceConnection() != null)
			unbindService(GoogleBillingService.sharedGoogleBilling()
					.getServiceConnection());

		synchronized (WAKE_LOCK) {
			if (mWakelockAcquiring && mWakeLock != null && mWakeLock.isHeld()) {
				Log.v("RenririoActivity", "Releasing wakelock. onDestroy()");
				mWakeLock.release();
			}
		}
	}

	public static String nativeGetExternalStorageDirectory() {
		return instanc.getExternalStorageDirectory();
	}

	public String getExternalStorageDirectory() {
		String externalDir = "";

		String state = Environment.getExternalStorageState();

		File storageRoot = null;

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			storageRoot = Environment.getExternalStorageDirectory();
		} else {
			storageRoot = getFilesDir();
		}

		// With storage mounted this yields "<storage root>/Android/data/<package>/files/";
		// otherwise the same suffix goes under the internal files directory. The path always ends
		// with a slash.
		externalDir = storageRoot.getAbsolutePath() + "/Android/data/"
				+ getPackageName() + "/files/";

		File filesDir = new File(externalDir);

		if (!filesDir.exists())
			filesDir.mkdirs();

		return externalDir;
	}

	public static void openUrl(String aUrl) {
		try {
			Uri uri = Uri.parse(aUrl);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
			// Any failure, such as no app being able to handle the URI, is caught and printed.
			instanc.startActivity(marketIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static PowerManager.WakeLock mWakeLock;
	/**
	 * True while setKeepScreenOn(true) is in effect; the pause, resume and destroy handlers act on
	 * the lock only when it is set.
	 */
	private static boolean mWakelockAcquiring = false;
	/**
	 * The class object serves as the monitor, shared by every thread that touches the static
	 * wake-lock fields.
	 */
	private static final Object WAKE_LOCK = RenririoActivity.class;
	private static final String WAKELOCK_KEY = "RenririoActivity_Wake";

	@SuppressWarnings("deprecation")
	public static void setKeepScreenOn(boolean aKeepScreenOn) {
		synchronized (WAKE_LOCK) {
			// Created lazily on first use, which needs instanc to be set.
			if (mWakeLock == null) {
				final PowerManager pm = (PowerManager) instanc.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, WAKELOCK_KEY);
			}

			if (mWakeLock != null) {
				if (aKeepScreenOn) {
					if (!mWakeLock.isHeld()) {
						Log.v("RenririoActivity", "Acquiring wakelock");
						mWakeLock.acquire();
						mWakelockAcquiring = true;
					}
				} else {
					if (mWakeLock.isHeld()) {
						Log.v("RenririoActivity", "Releasing wakelock");
						mWakeLock.release();
						mWakelockAcquiring = false;
					}
				}
			} else {
				Log.e("RenririoActivity", "Wakelock reference is null");
			}
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {       
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		glView = glSurfaceView;

		// Requests RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}
	
	public Cocos2dxGLSurfaceView getGLView() {
		return glView;
	}
}
