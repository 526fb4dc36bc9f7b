/*
 * Holds one shared analytics client, created only after both a context and a token have been
 * given, in either order. Until then track and flush do nothing.
 */
package com.renririo.lib.mixpanel;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class MixpanleHelper{

	private static MixpanelAPI mixPanelApi = null;
    private static Context context = null;
    private static String token = null;
    
    // Creates the API instance once both context and token are known
    private static void init(){
    	// Once the client exists it is kept, so later setContext or setToken calls do not replace
    	// it.
    	if(mixPanelApi == null && context != null && token != null){
    		try {
    			mixPanelApi = MixpanelAPI.getInstance(context, token);
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    public static void setContext(Context aContext){
    	context = aContext;
    	MixpanleHelper.init();
    }

    public static void setToken(String aToken){
    	token = aToken;
    	MixpanleHelper.init();
    }
    
	public static void track(String aEvent, String aJsonParams){
		if(mixPanelApi != null){
			try {
    			// aJsonParams must parse as a JSON object; if parsing fails the event is dropped
    			// and the error printed.
    			JSONObject props = new JSONObject(aJsonParams);
    			mixPanelApi.track(aEvent,props);
    		} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void flush(){
		if(mixPanelApi != null){
			mixPanelApi.flush();
		}
	}
}
