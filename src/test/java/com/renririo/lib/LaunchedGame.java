/*
 * Sets the activity's static main class and icon, registers PlayStore, and drives a fresh activity
 * to resumed before each test, then runs pending main-looper work. The helpers read GameNative's
 * queue, run the looper, and poll conditions that other threads satisfy.
 */
package com.renririo.lib;

import android.os.Looper;

import com.renririo.game.GameNative;
import com.renririo.game.PlayStore;
import com.renririo.lib.game.RenririoActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches RenririoActivity as Android does, with the stand-in Play Store bound for billing. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedGame {
	protected ActivityController<RenririoActivity> game;
	protected RenririoActivity activity;

	@Before
	public void launch() {
		RenririoActivity.mainClassName = RenririoActivity.class.getName();
		RenririoActivity.mainIcon = android.R.drawable.star_on;
		PlayStore.register(RuntimeEnvironment.getApplication());
		game = Robolectric.buildActivity(RenririoActivity.class).create().start().resume();
		activity = game.get();
		idle();
		// Cleared after the idle, so callbacks caused by startup are dropped and each test sees
		// only its own calls.
		GameNative.clear();
	}

	protected static String nextCall() throws InterruptedException {
		return GameNative.next(5000);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work on other threads, running the main looper meanwhile. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Tries up to 250 rounds of 20 ms, about five seconds, idling the main looper each round;
		// the final assert fails if the condition still does not hold.
		for (int i = 0; i < 250 && !done.getAsBoolean(); ++i) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
