/*
 * Counts ad impressions and clicks per network ID and uploads them as one JSON report. init must
 * run first: it copies the context, stats URL, country, locale and platform values from the
 * AdManager into static fields that the record and send methods read. The singleton keeps the
 * counters as in-memory JSON objects and writes each updated map to the AD_STATS preferences after
 * every record. sendStatistics wraps both maps and the static values under the package name,
 * resets everything through clearCounters, and posts the snapshot on an AsyncTask.
 */
package com.talrira.fsadsdk.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AdStatisticRecorder {

	private static final String CLICKS = "clicks";
	private static final String IMPRESSIONS = "impressions";
	private static final String AD_STATS = "AD_STATS";
	protected static Context applicationContext;
	private static final AdStatisticRecorder recorderInstance = new AdStatisticRecorder();
	private JSONObject impressionCounters = new JSONObject();
	private JSONObject clickCounters = new JSONObject();
	/**
	 * Seconds since the epoch of the latest recorded click or impression, or 0 after a clear or
	 * before any record.
	 */
	private long timestamp = 0L;
	private static String packageName = "";
	private static String baseUrl = null;
	private static String networkCountry = null;
	private static String simCountry = null;
	private static String locale = null;
	private static String platform = null;

	public static void init(AdManager adManager, String pkgName) {

		// The activity serves as the context for every later preferences call, so a record or
		// clear made before init fails on the null context and is only logged.
		applicationContext = adManager.getActivity();
		baseUrl = adManager.getBaseAddress() + "api/stats";
		packageName = pkgName;
		networkCountry = adManager.getNetworkMcc();
		simCountry = adManager.getSimMcc();
		locale = adManager.Locale();
		platform = adManager.getPlatformName();
		AdUtils.log("Started AdStatisticsRecorder with locales; network: "
				+ networkCountry + " sim: " + simCountry + " locale: " + locale);
	}

	public static AdStatisticRecorder instance() {
		return recorderInstance;
	}

	/**
	 * The in-memory maps and timestamp are reset before storage is touched, so they end up empty
	 * even when clearing the preferences fails. Returns the commit result, or false on an
	 * exception.
	 */
	public boolean clearCounters() {
		boolean result = false;
		AdUtils.log("Clearing ad statistic counters");
		impressionCounters = new JSONObject();
		clickCounters = new JSONObject();
		timestamp = 0;

		try {
			SharedPreferences settings = applicationContext
					.getSharedPreferences(AD_STATS,
							applicationContext.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			result = editor.clear().commit();
		} catch (Exception e) {
			AdUtils.log("Could not clear ad statistic settings: "
					+ e.getMessage());
			return false;
		}
		return result;

	}

	public void recordClick(String networkId) {
		try {
			SharedPreferences stats = applicationContext.getSharedPreferences(
					AD_STATS, applicationContext.MODE_PRIVATE);
			SharedPreferences.Editor statsEditor = stats.edit();
			// Starts at 1 for a network not yet seen, otherwise takes the stored count plus one,
			// so an ID holding 2 becomes 3.
			int clickCount = 1;
			if (clickCounters.has(networkId))
				clickCount = clickCounters.getInt(networkId) + 1;

			clickCounters.put(networkId, clickCount);

			statsEditor.putString(CLICKS, clickCounters.toString());
			statsEditor.commit();
			timestamp = System.currentTimeMillis() / 1000;

			AdUtils.log("Recording click for network: " + networkId
					+ " with count: " + clickCount);

		} catch (Exception e) {
			AdUtils.log("Could not record click for network: " + networkId
					+ ", error: " + e.getMessage());
		}
	}

	public void recordImpression(String networkId) {
		try {
			SharedPreferences stats = applicationContext.getSharedPreferences(
					AD_STATS, applicationContext.MODE_PRIVATE);
			SharedPreferences.Editor statsEditor = stats.edit();
			int impressionCount = 1;

			if (impressionCounters.has(networkId))
				impressionCount = impressionCounters.getInt(networkId) + 1;

			impressionCounters.put(networkId, impressionCount);

			statsEditor.putString(IMPRESSIONS, impressionCounters.toString());
			statsEditor.commit();
			timestamp = System.currentTimeMillis() / 1000;

			AdUtils.log("Recording impression for network: " + networkId
					+ " with count: " + impressionCount);

		} catch (Exception e) {
			AdUtils.log("Could not record impression for network: " + networkId
					+ ", error: " + e.getMessage());

		}
	}

	public void sendStatistics() {

		JSONObject statistics = new JSONObject();
		JSONObject statsContent = new JSONObject();

		try {
			statsContent.put("platform", platform);
			// Sent as 0 when nothing was recorded since the last clear.
			statsContent.put("timestamp", this.timestamp);

			if (networkCountry != null)
				statsContent.put("networkCountry", networkCountry);

			if (simCountry != null)
				statsContent.put("simCountry", simCountry);

			if (locale != null)
				statsContent.put("locale", locale);

			statsContent.put(IMPRESSIONS, impressionCounters);
			statsContent.put(CLICKS, clickCounters);
			statistics.put(packageName, statsContent);

		} catch (JSONException e) {
			AdUtils.log("Could not send statistics: " + e.getMessage());
		}

		try {
			// Counters are cleared before the upload starts, and the serialized snapshot is what
			// gets sent. Records made during the upload go into the next report, and a failed post
			// does not restore the cleared counts.
			clearCounters();
			AdUtils.log("Sending statistics string to server: "
					+ statistics.toString());
			AdStatisticSender sender = new AdStatisticSender();
			sender.execute(statistics.toString());
		} catch (Exception e) {
		}

	}

	/**
	 * Posts the statistics JSON to the server in the background.
	 */
	private class AdStatisticSender extends AsyncTask<String, Void, Void> {

		/**
		 * Runs off the main thread. params[0] is the JSON string from sendStatistics, posted as
		 * the request body to the stats URL, and the response is not examined.
		 */
		@Override
		protected Void doInBackground(String... params) {

			AdUtils.log("Sending Ad Statistics to " + baseUrl);

			AdUtils.log("Recorded stats: " + params[0]);

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(baseUrl);

			try {
				post.setHeader("Content-Type", "application/json");
				StringEntity se = new StringEntity(params[0]);
				se.setContentType("application/json");

				post.setEntity(se);

				client.execute(post);

			} catch (Exception e) {
				AdUtils.log("Could not send ad statistic to ther server: "
						+ e.getMessage());
			}

			return null;
		}
	}
}
