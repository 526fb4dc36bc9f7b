/*
 * Runs the library as one sample session under Robolectric. It launches RenririoActivity from an
 * intent that carries a pushed message and points the tracker at a local TrackerServer. It then
 * prints device parameters and fires tracker, Mixpanel, notification and Facebook calls. Finally
 * it prints each game callback GameNative recorded and destroys the activity. The static main
 * class and icon are set, and PlayStore is registered, before the activity is built, in the same
 * order LaunchedGame uses.
 */
import android.content.Intent;

import com.renririo.game.GameNative;
import com.renririo.game.PlayStore;
import com.renririo.game.TrackerServer;
import com.renririo.lib.facebook.CFacebook;
import com.renririo.lib.facebook.FacebookFactory;
import com.renririo.lib.game.AndroidTrackerParam;
import com.renririo.lib.game.MtmNativeHelper;
import com.renririo.lib.game.RenririoActivity;
import com.renririo.lib.local_notification.LocalNotification;
import com.renririo.lib.mixpanel.MixpanleHelper;
import com.renririo.lib.mtm.MtmTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: launches the game activity under Robolectric and plays the game's C++ side. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void playGame() throws Exception {
		RenririoActivity.mainClassName = RenririoActivity.class.getName();
		RenririoActivity.mainIcon = android.R.drawable.star_on;
		PlayStore.register(RuntimeEnvironment.getApplication());

		// Opened from a pushed message, as a notification tap does
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("message", "Your energy is full");
		ActivityController<RenririoActivity> game = Robolectric.buildActivity(RenririoActivity.class, launch)
				.create().start().resume();
		RenririoActivity activity = game.get();
		System.out.println("activity started: " + activity.getLocalClassName() + ", GL view " + activity.getGLView());

		// The server's address goes into the mtm.server property before MtmTracker.init, and init
		// gets the same secret the server was started with, the order TrackerTest also keeps.
		System.setProperty("mtm.server", TrackerServer.start("example-secret"));
		MtmTracker.shared().init(activity, "example-group", "example-secret");
		MixpanleHelper.setToken("example-token");
		// Gives asynchronous work time to finish before values are printed; ActivityTest has to
		// wait for the IDFA to become non-empty, so it may still print empty here.
		Thread.sleep(200);

		System.out.println("device: model " + AndroidTrackerParam.getDeviceModel() + ", OS " + AndroidTrackerParam.getOS()
				+ ", app " + AndroidTrackerParam.getAppVersion() + ", UDID " + AndroidTrackerParam.getUDID()
				+ ", IDFA " + AndroidTrackerParam.getIDFA() + ", storage " + RenririoActivity.nativeGetExternalStorageDirectory());

		MtmNativeHelper.nativeTrack();
		System.out.println("tracker: isTrack " + MtmNativeHelper.nativeGetIsTrack() + ", trackId '"
				+ MtmNativeHelper.nativeGetTrackId() + "'");
		MixpanleHelper.track("level_start", "{\"level\":1}");
		LocalNotification.scheduleNotification(3600, "Renririo", "Come back and play!");
		System.out.println("notification scheduled in 3600 s");

		FacebookFactory.createObject(0);
		CFacebook.initWithSesionDelegate_("example-app-id", 7, 0);
		System.out.println("facebook session valid: " + CFacebook.isSessionValid_(0) + ", request id "
				+ CFacebook.requestWithGraphPath_("me/friends?fields=id,name", 7, 0));
		// Runs work the calls above posted to the main looper, so that their callbacks get
		// recorded.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		// Each wait lasts up to two seconds, so the loop ends after two seconds with no new call.
		for (String call; (call = GameNative.next(2000)) != null;)
			System.out.println("game callback: " + call);

		game.pause().stop().destroy();
		System.out.println("activity destroyed");
	}
}
