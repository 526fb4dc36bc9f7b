/*
 * Connects native game code to the MtmTracker singleton: static methods pass user info, events and
 * payments through, and getters hand config values back as plain ints and strings.
 * setGLSurfaceView must run first, since it stores the GL view and context that the referrer
 * dialog and the partner-info callback depend on. It also registers the listener that triggers
 * that callback. Most calls check that the config has a secret key and otherwise do nothing or
 * return a default.
 */
package com.renririo.lib.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.widget.EditText;

import com.renririo.lib.mtm.MtmTracker;
import com.renririo.lib.mtm.ReceiverInstall;

import java.io.IOException;

public class MtmNativeHelper {
    private static GLSurfaceView glSurfaceView = null;
    private static Context context = null;

    public static void showDebugWindowReferrer() {

    	// The dialog is shown only while no track ID exists and a context has been stored;
    	// otherwise the call does nothing.
    	if (!MtmTracker.shared().hasTrackId() && context != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setTitle("Enter referrer");
			final EditText input = new EditText(context);
			alert.setView(input);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
								String referrerString = input.getText().toString();

								// Empty input is ignored, so pressing Ok on a blank field neither
								// saves nor installs.
								if(referrerString != null && !referrerString.isEmpty()) {
									try {
								        // If saving throws IOException, install is skipped and the
								        // error is only printed.
								        ReceiverInstall.saveReferrer(context, referrerString);
								        MtmTracker.shared().install();
								    } catch (IOException e1) {
									    e1.printStackTrace();
									}
								}
			  				  }
			 });

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			      						// Canceled.
			    }
			 });
					  
			alert.create().show();
		}
    }
    
    public static void setGLSurfaceView(GLSurfaceView aSurfaceView, Context aContext) {
        glSurfaceView = aSurfaceView;
        context = aContext;
        
        // Replaces whatever listener the tracker had, so each partner-info event is routed to
        // partnerInfoReceived.
        MtmTracker.shared().setListener(new MtmTracker.MtmTrackerListener() {
            @Override
            public void onPartnerInfoReceived() {
                MtmNativeHelper.partnerInfoReceived();
            }
        });
    }

    public static void nativeSetUserInfo(String aUserId, String aSocId){
        MtmTracker.shared().setUserInfo(aUserId, aSocId);
    }

    public static void nativeCustomEvent(String aEvent){
        MtmTracker.shared().customEvent(aEvent);
    }

    public static void showAdByEvent(String aEvent) {
        MtmTracker.shared().showAdByEvent(aEvent);
    }

    public static int nativeGetIsTrack(){
        // Without a secret key this reports tracking as on (1) instead of reading the config.
        if(MtmTracker.shared().getConfig().getSecretKey() != null) {
            Boolean isTrack = MtmTracker.shared().getConfig().getIsTrack();
            return isTrack ? 1 : 0;
        }
        return 1;
    }

    public static String nativeGetPartnerInfo() {
        if(MtmTracker.shared().getConfig().getSecretKey() == null) return "";
        return MtmTracker.shared().getConfig().getPartnerInfo();
    }

    public static String nativeGetTrackId() {
        if(MtmTracker.shared().getConfig().getSecretKey() == null) return "";
        String res = MtmTracker.shared().getConfig().getTrackId();
        // A null track ID becomes "", so native code always gets a string.
        return res != null ? res : "";
    }

    public static void nativeTrack() {
        if(MtmTracker.shared().getConfig().getSecretKey() != null)
            MtmTracker.shared().track();
    }

    public static void nativePayment(float aMoney) {
        if(MtmTracker.shared().getConfig().getSecretKey() != null)
            MtmTracker.shared().payment(aMoney);
    }

    public static void partnerInfoReceived() {
        if (glSurfaceView != null) {
            // queueEvent runs the native callback on the GL thread; if no view was stored, the
            // event is dropped.
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        MtmNativeHelper.onPartnerInfoReceived();
                    }
                    catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void setOrganicParams(int created, int lastLog, int payCount, float money) {
    	MtmTracker.shared().setOrganicParams(created, lastLog, payCount, money);
    }
    
    private static native void onPartnerInfoReceived();
}
