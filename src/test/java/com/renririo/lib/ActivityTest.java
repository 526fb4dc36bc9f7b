/*
 * Checks how RenririoActivity ties platform services to its lifecycle and static helpers, using
 * the activity and controller LaunchedGame prepares. Assertions read Robolectric shadows of the
 * application, power manager, environment and looper, and lifecycle steps go through the shared
 * ActivityController.
 */
package com.renririo.lib;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.renririo.lib.billing.GoogleBillingService;
import com.renririo.lib.game.AndroidTrackerParam;
import com.renririo.lib.game.RenririoActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivityTest extends LaunchedGame {
	@Test
	public void createMakesGlViewAndBindsBillingUntilDestroy() throws Exception {
		assertSame(activity.getGLView(), shadowOf(activity).getContentView());
		assertSame(activity, GoogleBillingService.sharedGoogleBilling().getActivity());
		var connection = GoogleBillingService.sharedGoogleBilling().getServiceConnection();
		// The connection is captured before destroy, so the same instance can be looked up among
		// the unbound connections afterwards.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection));
		game.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
	}

	@Test
	public void keptWakeLockFollowsLifecycle() {
		RenririoActivity.setKeepScreenOn(true);
		// The newest wake lock after setKeepScreenOn(true) is the object followed through every
		// later step.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		game.pause();
		assertFalse(lock.isHeld());
		game.resume();
		assertTrue(lock.isHeld());
		RenririoActivity.setKeepScreenOn(false);
		assertFalse(lock.isHeld());
		// Resume reacquires the lock only while the keep flag is set; after setKeepScreenOn(false)
		// a pause and resume leave it released.
		game.pause().resume();
		assertFalse("not kept: resume leaves it released", lock.isHeld());
		RenririoActivity.setKeepScreenOn(true);
		game.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void openUrlStartsViewIntent() {
		RenririoActivity.openUrl("https://example.com/game");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/game", started.getDataString());
	}

	@Test
	public void externalStorageDirectoryIsCreated() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String dir = RenririoActivity.nativeGetExternalStorageDirectory();
		// With storage mounted, the expected path is the package's Android/data files folder under
		// external storage, and the folder must exist on disk.
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/com.renririo.lib/files/", dir);
		assertTrue(new File(dir).isDirectory());
		// When storage is unmounted, the expected result falls back to a folder inside
		// getFilesDir, which must also be created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		dir = RenririoActivity.nativeGetExternalStorageDirectory();
		assertTrue("not mounted: in the app's own files " + dir, dir.startsWith(activity.getFilesDir().getPath() + "/"));
		assertTrue(new File(dir).isDirectory());
	}

	@Test
	public void runInHandlerRunsOnMainThread() throws Exception {
		AtomicReference<Looper> ranOn = new AtomicReference<Looper>();
		// The call comes from another thread, which is joined before the looper is idled, so ranOn
		// is set only if runInHandler posted to the main thread.
		Thread caller = new Thread(() -> activity.runInHandler(() -> ranOn.set(Looper.myLooper())));
		caller.start();
		caller.join();
		idle();
		assertSame(Looper.getMainLooper(), ranOn.get());
	}

	@Test
	public void deviceParams() throws Exception {
		// The IDFA is filled asynchronously, so the test waits until it is non-empty before
		// reading it.
		await(() -> !AndroidTrackerParam.getIDFA().isEmpty());
		assertEquals(0, AndroidTrackerParam.getIDFAStatus());
		assertEquals("Android 35", AndroidTrackerParam.getOS());
		assertEquals("1.0", AndroidTrackerParam.getAppVersion());
		assertEquals(Build.MODEL, AndroidTrackerParam.getDeviceModel());
		assertEquals(0, AndroidTrackerParam.isKindleFire());
		assertNotNull(AndroidTrackerParam.getMacAddress());
		assertNotNull(AndroidTrackerParam.getIDTelefonia());
	}
}
