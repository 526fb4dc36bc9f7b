/*
 * Records app install, login, payment, custom and user-info events for an attribution server, and
 * shows server-chosen image banners in a WebView dialog. init must run first: it stores the
 * activity, app group and secret key in the shared MtmConfig and builds the main-looper Handler
 * that showAdByEvent posts to. Each event method builds a JSON payload with getParams and passes
 * it to sendRequest, which signs it and posts it on a new thread. Every successful response
 * (status 0) goes to onGetBanner, which refreshes the banner event list, URL and images before any
 * per-request callback runs. install either marks the app organic (empty referrer) or asks the
 * server for a track id, and later events are sent only once a track id is held.
 */
package com.renririo.lib.mtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MtmTracker {

	/**
	 * Seconds an event must wait after showing a banner before it can show another; 1800 is 30
	 * minutes.
	 */
	private static final int kBannerTimeOut = 1800;
	private static final String kBaseServerUrl = "https://tracker-api.example";
	/**
	 * Milliseconds, used for both the connect and the socket read timeout.
	 */
	private static final int kRequestTimeOut = 30000;

	private static MtmTracker inst = null;

	/**
	 * Banner state is replaced by onGetBanner after each successful response and consumed by
	 * showAdByEvent; both methods are synchronized on this instance.
	 */
	private ArrayList<JSONObject> imagesForBannerList = new ArrayList<JSONObject>();
	private ArrayList<String> bannerEventsList = new ArrayList<String>();
	private String bannerUrl = "";
	/**
	 * Maps an event name to the epoch second after which it may show a banner again.
	 */
	private Map<String, Integer> bannerEventsLastShow = new HashMap<String, Integer>();

	private MtmTrackerListener listener = null;
	private MtmConfig mTrackerParam = new MtmConfig();

	/**
	 * Null until init runs; showAdByEvent posts banner work through it.
	 */
	private Handler handlerMainLoop = null;

	private Random randomizer = new Random();

	private interface MtmTrackerRequestResult {
		void onResponse(JSONObject response);
	}

	public interface MtmTrackerListener {
		void onPartnerInfoReceived();
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static MtmTracker shared() {
		if (inst == null)
			inst = new MtmTracker();
		return inst;
	}

	public void setListener(MtmTrackerListener aListener) {
		listener = aListener;
	}

	public MtmConfig getConfig() {
		return mTrackerParam;
	}

	public void init(final Activity aActivity, final String aAppGroup,
			final String aKey) {
		mTrackerParam.setActivity(aActivity);
		mTrackerParam.setSecretKey(aKey);
		mTrackerParam.setAppGroup(aAppGroup);

		// Each message carries a Runnable in obj, which then runs on the main thread; request
		// threads use this to build banner dialogs on the UI thread.
		handlerMainLoop = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Runnable runnable = (Runnable) msg.obj;
				if (runnable != null)
					runnable.run();
			}
		};
	}

	/**
	 * Null and empty both count as no track id.
	 */
	public boolean hasTrackId() {
		String trackId = mTrackerParam.getTrackId();
		return trackId != null && !trackId.equals("");
	}

	/**
	 * Organic means tracking is switched on but no track id was received, as happens when install
	 * finds an empty referrer.
	 */
	private boolean isOrganic() {
		return mTrackerParam.getIsTrack() && !hasTrackId();
	}

	/**
	 * Gate for every event except install, so nothing is sent until a track id is stored.
	 */
	private boolean canSendEvents() {
		return mTrackerParam.getActivity() != null
				&& mTrackerParam.getSecretKey() != null
				&& mTrackerParam.getAppGroup() != null && hasTrackId();
	}

	/**
	 * Takes the values once, and only for an organic install; the flag is set first, so later
	 * calls are ignored.
	 */
	public void setOrganicParams(int created, int lastLog, int payCount,
			float money) {
		if (mTrackerParam.getActivity() != null
				&& mTrackerParam.getIsTrack() && !hasTrackId()
				&& !mTrackerParam.getFlagOrganicParams()) {
			mTrackerParam.setFlagOrganicParams();
			mTrackerParam.setCreated(created);
			mTrackerParam.setLastLog(lastLog);
			mTrackerParam.setMoney(money);
			mTrackerParam.setPayCount(payCount);
		}
	}

	/**
	 * Collects installed package names containing the fixed substring; returns null if the package
	 * query throws, and getParams then omits deviceApps.
	 */
	private JSONArray getApplicationNameList() {
		JSONArray apps = new JSONArray();
		try {
			final PackageManager pm = mTrackerParam.getActivity()
					.getPackageManager();
			List<ApplicationInfo> packages = pm
					.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : packages) {
				if (packageInfo.packageName.contains("renririo")) {
					apps.put(packageInfo.packageName);
				}
			}

		} catch (Exception e) {
			apps = null;
		}

		return apps;
	}

	/**
	 * Takes the longer screen side so orientation does not matter: 1280x720 gives 1280, so "big";
	 * 480x320 gives "small".
	 */
	private String getBannerSize() {
		Activity context = getConfig().getActivity();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int screenHeight = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels
				: metrics.heightPixels;
		return (screenHeight > 600) ? "big" : "small";
	}

	/**
	 * Shared payload for every request; returns null on any failure, so sendRequest skips the
	 * request, and callers that add fields first land in their own catch block and send nothing.
	 */
	private JSONObject getParams() {
		JSONObject param = new JSONObject();
		try {
			if (mTrackerParam.getUserId() != null)
				param.put("userId", mTrackerParam.getUserId());

			if (mTrackerParam.getSocId() != null)
				param.put("socId", mTrackerParam.getSocId());

			if (hasTrackId())
				param.put("trackId", mTrackerParam.getTrackId());

			JSONArray deviceApps = getApplicationNameList();
			if (deviceApps != null)
				param.put("deviceApps", deviceApps);

			param.put("screen", getBannerSize());
			param.put("ua", mTrackerParam.getUserAgent());
			param.put("deviceId", mTrackerParam.getUid());
			param.put("UDID", mTrackerParam.getUDID());
			param.put("ID_TELEFONIA", mTrackerParam.getIDTelefonia());
			param.put("MAC", mTrackerParam.getMacAddress());
			param.put("deviceType", mTrackerParam.getDeviceType());
			param.put("deviceModel", mTrackerParam.getDeviceModel());
			param.put("OS", mTrackerParam.getOS());
			param.put("advertisingIdentifier", mTrackerParam.getIDFA());
			param.put("statusAdvertising", mTrackerParam.getIDFAStatus());

		} catch (Exception e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}

	private HttpPost createHttpPost(String urlPath, JSONObject params) {
		// The server base can be overridden with the mtm.server system property.
		HttpPost httpPost = new HttpPost(System.getProperty("mtm.server", kBaseServerUrl) + urlPath);
		try {
			// The sign field is the MD5 of the Base64 payload followed by the secret key; the same
			// Base64 string is sent as params together with the app group id.
			String baseEncodeString = Base64.encode(params.toString()
					.getBytes());
			String signSource = baseEncodeString + mTrackerParam.getSecretKey();
			String sign = MD5.encode(signSource);

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);
			nameValuePairs.add(new BasicNameValuePair("snsig", sign));
			nameValuePairs.add(new BasicNameValuePair("params",
					baseEncodeString));
			nameValuePairs.add(new BasicNameValuePair("appGroupId",
					mTrackerParam.getAppGroup()));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (Exception e) {
			e.printStackTrace();
			httpPost = null;
		}
		return httpPost;
	}

	/**
	 * Returns the whole body with line breaks dropped, or null on any exception; the reader and
	 * connection manager are closed even if reading fails.
	 */
	private String getResponseByRequest(HttpPost postRequest) {
		try {
			String result = "";

			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
					kRequestTimeOut);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),
					kRequestTimeOut);
			HttpResponse response = httpClient.execute(postRequest);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent())));

			String output;
			try {
				while ((output = br.readLine()) != null) {
					result += output;
				}
			} finally {
				br.close();
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Null params send nothing. Each call starts its own thread, so responses can arrive in any
	 * order and callbacks run off the main thread.
	 */
	private void sendRequest(final String urlPath, final JSONObject params,
			final MtmTrackerRequestResult resultListener) {
		if (params != null) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					HttpPost httpPost = createHttpPost(urlPath, params);
					if (httpPost != null) {
						String result = getResponseByRequest(httpPost);
						if (result == null)
							return;

						JSONObject json;
						try {
							json = new JSONObject(result);
							// A missing status reads as 1, so only an explicit 0 counts as
							// success.
							int status = json.optInt("status", 1);
							if (status == 0) {
								JSONObject response = json
										.optJSONObject("response");
								if (response != null) {
									// Banner data is refreshed on every successful endpoint,
									// before the caller's callback.
									onGetBanner(response);
									if (resultListener != null)
										resultListener.onResponse(response);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			};
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * isTrack is set by install on an empty referrer or by a tracked install response, so later
	 * calls go to login.
	 */
	public void track() {
		if (getConfig().getIsTrack())
			login();
		else
			install();
	}

	/**
	 * The ids are stored even when nothing can be sent yet, and go into every later payload.
	 */
	public void setUserInfo(String aUserId, String aSocId) {
		mTrackerParam.setUserId(aUserId);
		mTrackerParam.setSocId(aSocId);

		if (canSendEvents()) {
			try {
				JSONObject param = getParams();
				sendRequest("/Event/updateUserInfo", param, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void install() {
		if (mTrackerParam.getActivity() != null
				&& mTrackerParam.getSecretKey() != null
				&& mTrackerParam.getAppGroup() != null) {

			// An empty referrer counts as organic: nothing is sent, tracking is switched on with
			// creation time now, and login then stays silent because there is no track id.
			if (mTrackerParam.getReferrer().compareTo("") == 0) {
				mTrackerParam.setIsTrack(true);
				mTrackerParam.setCreated((int) (System.currentTimeMillis() / 1000L));
			} else {
				try {
					JSONObject param = getParams();
					param.put("tm", mTrackerParam.getTrackingType());
					param.put("referrer", mTrackerParam.getReferrer());

					sendRequest("/Event/install", param,
							new MtmTrackerRequestResult() {
								@Override
								public void onResponse(JSONObject result) {
									onInstallRequest(result);
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void login() {
		// Last login time is updated even when the event is not sent.
		mTrackerParam.setLastLog((int) (System.currentTimeMillis() / 1000L));
		if (isOrganic() == false && canSendEvents()) {
			try {
				JSONObject param = getParams();
				sendRequest("/Event/login", param, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void customEvent(final String aEvent) {
		// Events the server asked to save are recorded by onCustomEvent and are not sent again.
		if (canSendEvents() && !mTrackerParam.getCustomEvent(aEvent)) {
			try {
				JSONObject param = getParams();
				param.put("event", aEvent);
				sendRequest("/Event/custom", param,
						new MtmTrackerRequestResult() {
							@Override
							public void onResponse(JSONObject result) {
								onCustomEvent(result);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void payment(float aMoney) {
		// Totals grow locally even when nothing can be sent; only this single amount goes in the
		// payload.
		mTrackerParam.setPayCount(mTrackerParam.getPayCount() + 1);
		mTrackerParam.setMoney(mTrackerParam.getMoney() + aMoney);

		if (canSendEvents()) {
			try {
				JSONObject param = getParams();
				param.put("money", aMoney);
				sendRequest("/Event/payment", param, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must run on the main thread; showAdByEvent posts it through the handler.
	 */
	private void showBannerWithUrl(String url) {
		final Context context = getConfig().getActivity();
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		WebView wv = new WebView(context);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.loadUrl(url);
		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming move events stops the page from scrolling while taps still reach the
				// WebView.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});

		MtmWebViewClient wvc = new MtmWebViewClient();
		wv.setWebViewClient(wvc);

		alert.setView(wv);
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		// Banner takes 80% of the shorter screen side with a 14:9 aspect ratio
		float bannerWidth;
		float bannerHeight;
		// Landscape 1920x1080 gives height 864 and width about 1344; portrait 1080x1920 gives
		// width 864 and height about 1344.
		if (metrics.widthPixels > metrics.heightPixels) {
			bannerHeight = metrics.heightPixels * 0.8f;
			bannerWidth = bannerHeight * 1.5555556f;
		} else {
			bannerWidth = metrics.widthPixels * 0.8f;
			bannerHeight = bannerWidth * 1.5555556f;
		}

		// The client needs the pixel width to zoom the page once it has loaded.
		wvc.setParams(context, alertDialog, (int) bannerWidth);

		ViewGroup.LayoutParams lp = wv.getLayoutParams();
		lp.height = (int) bannerHeight;
		lp.width = (int) bannerWidth;
		wv.setLayoutParams(lp);
	}

	/**
	 * If the event is in the server list and its cooldown has passed, draws images at random until
	 * one is under its show limit, counts that show, starts a 30-minute cooldown, posts the dialog
	 * to the main thread and removes one occurrence of the event. Returns true only when a banner
	 * was queued.
	 */
	public synchronized boolean showAdByEvent(String aEvent) {
		int index = bannerEventsList.lastIndexOf(aEvent);
		if (index != -1) {
			Integer lastShow = bannerEventsLastShow.get(aEvent);
			int nowTime = (int) (System.currentTimeMillis() / 1000L);
			if (lastShow == null || lastShow < nowTime) {
				int countImageForBanners = imagesForBannerList.size();
				// Runs at most the starting image count; each miss removes the drawn image, so
				// every pass draws from a smaller, non-empty list.
				for (int i = 0; i < countImageForBanners; ++i) {
					int randomIndex = randomizer
							.nextInt(imagesForBannerList.size());
					JSONObject imgData = imagesForBannerList.get(randomIndex);

					// Missing id or limit reads as 0, and a limit of 0 never shows.
					int imgId = imgData.optInt("id", 0);
					int imgLimit = imgData.optInt("show_limit", 0);

					int countShows = mTrackerParam.getCountBannerShow(imgId);
					if (countShows < imgLimit) {

						mTrackerParam
								.setCountBannerShow(imgId, countShows + 1);
						bannerEventsLastShow.remove(aEvent);
						bannerEventsLastShow.put(aEvent, nowTime
								+ kBannerTimeOut);

						final int imgIdFinal = imgId;
						Message msg = new Message();
						msg.what = 0;
						msg.obj = new Runnable() {
							@Override
							public void run() {
								// The image id is appended straight to the server-given base URL.
								showBannerWithUrl(bannerUrl + imgIdFinal);
							}
						};
						handlerMainLoop.sendMessage(msg);
						bannerEventsList.remove(index);
						return true;
					}

					imagesForBannerList.remove(randomIndex);
				}
			}
		}

		return false;
	}

	/**
	 * Only a true "track" changes state. Fields are set in order, so if trackInfo or its keys are
	 * missing, the track flag and creation time are already stored but no track id is.
	 */
	private void onInstallRequest(JSONObject response) {
		try {
			Boolean isTrack = response.getBoolean("track");
			if (isTrack) {
				mTrackerParam.setIsTrack(isTrack);
				mTrackerParam
						.setCreated((int) (System.currentTimeMillis() / 1000L));
				JSONObject trackInfo = response.getJSONObject("trackInfo");
				if (trackInfo != null) {
					String trackId = trackInfo.getString("trackId");
					mTrackerParam.setTrackId(trackId);

					String partnerInfo = trackInfo.getString("partnerInfo");
					mTrackerParam.setPartnerInfo(partnerInfo);
					if (listener != null)
						listener.onPartnerInfoReceived();
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onCustomEvent(JSONObject response) {
		try {
			Boolean isSave = response.getBoolean("save");
			if (isSave) {
				String event = response.getString("event");
				if (event != null)
					mTrackerParam.setCustomEvent(event);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the event and image lists only when the response holds a banner object; otherwise
	 * the previous banner data stays.
	 */
	private synchronized void onGetBanner(JSONObject response) {
		try {
			JSONObject banner = response.optJSONObject("banner");
			if (banner != null) {
				JSONArray array = banner.optJSONArray("events");
				bannerEventsList = new ArrayList<String>();
				int len = (array != null) ? array.length() : 0;
				if (array != null) {
					for (int i = 0; i < len; i++) {
						// Elements are stored in string form, so numeric entries match events by
						// their text.
						bannerEventsList.add(array.get(i).toString());
					}
				}

				bannerUrl = banner.optString("url");
				JSONArray imgsArray = banner.optJSONArray("imgs");
				imagesForBannerList = new ArrayList<JSONObject>();
				if (imgsArray != null) {
					for (int i = 0; i < imgsArray.length(); ++i)
						imagesForBannerList.add(imgsArray.optJSONObject(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any navigation in the banner closes the dialog and opens the link in an external activity;
	 * after load, the page is zoomed to the banner width.
	 */
	private class MtmWebViewClient extends WebViewClient {
		private AlertDialog dialog = null;
		private Context context = null;
		private int bannerWidth = 0;

		/**
		 * Must be called before the page finishes loading, since both callbacks use these fields.
		 */
		public void setParams(Context c, AlertDialog d, int w) {
			dialog = d;
			context = c;
			bannerWidth = w;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			dialog.dismiss();
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(url)));
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			// Zoom the page so its content fits the banner width
			float scale = bannerWidth / metrics.density;
			view.loadUrl("javascript:" + "var scale = " + scale
					+ " / document.body.scrollWidth; "
					+ "document.body.style.zoom = scale;");
		}
	}
}
