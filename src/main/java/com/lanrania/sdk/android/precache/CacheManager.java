/*
 * Keeps a local cache of campaigns in two stores: files under a "BC" folder in the app's external
 * cache directory, and JSON text in two SharedPreferences files. The constructor creates that
 * folder and records its path. Each getter reads a stored string, parses it with json-simple, and
 * returns a fresh empty container when the key is absent or parsing fails. Each setter serializes
 * the value and commits it. Read-modify-write helpers such as updateCampaignStatus combine the
 * two. Campaign status is a list of one-entry maps whose order sets play order, and
 * getNextCampaignToPlay walks that list to pick and record the next campaign.
 */
package com.lanrania.sdk.android.precache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanrania.sdk.android.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The results of JSONParser.parse are cast to generic List and Map types, so those casts are
 * unchecked.
 */
@SuppressWarnings("unchecked")
public class CacheManager {

	/**
	 * Names of the two preference files; GLOBAL_ASSETS_MAP lives in the global assets file, and
	 * every other key below lives in the campaigns file.
	 */
	private final String SHARED_PREFERENCES_CAMPAIGNS = "shared_preferences_campaigns";
	private final String SHARED_PREFERENCES_GLOBAL_ASSETS = "shared_preferences_global_assets";

	private final String CAMPAIGNS_MAP = "campaigns_map";
	private final String GLOBAL_ASSETS_MAP = "global_assets_map";
	private final String CAMPAIGNS_ASSETS_MAP = "campaigns_assets_map";
	private final String CAMPAIGNS_STATUS_MAP = "campaigns_status_map";
	private final String CURRENT_PLAYED_CAMPAIGN_ID = "current_played_campaign_id";
	private final String CURRENT_PLAYED_CAMPAIGN_POSITION = "current_played_campaign_position";
	private final String USER_ID = "user_id";
	private final String APPLICATION_KEY = "application_key";
	private final String BLOCKING_CAMPAIGNS = "blocking_campaigns";
	private static final String INDEX_HTML = "index.html";
	private String rootDirectoryPath;
	public static final String BC_DIRECTORY_NAME = "BC";
	public static final String IS_DIRECTORY_NAME = "IS";
	public static final String CAMPAING_STATUS_INIT = "CAMPAING_STATUS_INIT";
	public static final String CAMPAING_STATUS_IN_PROGRESS = "CAMPAING_STATUS_IN_PROGRESS";
	public static final String CAMPAING_STATUS_CACHED = "CAMPAING_STATUS_CACHED";
	public static final String CAMPAING_STATUS_DELETED = "CAMPAING_STATUS_DELETED";
	public static final String CAMPAING_STATUS_BROKEN = "CAMPAING_STATUS_BROKEN";
	/**
	 * Every method that uses this reassigns it first, so it only holds whichever preference file
	 * was opened last and nothing relies on its earlier value.
	 */
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	/**
	 * Written by isExternalStorageAvailable(); a read-only mount sets the first flag but not the
	 * second.
	 */
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Read once when the instance is built, so the instance isExternalStorageAvailable() reports
	 * the mount state at construction, not at call time.
	 */
	private String state = Environment.getExternalStorageState();

	private static final String TAG = "CacheManager";

	/**
	 * rootDirectoryPath is set here only if external storage and its cache directory exist at this
	 * moment; otherwise it stays null.
	 */
	public CacheManager(Context context) {
		mContext = context;
		createRootDirectory();
	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- Utils -------------------------------------
	// -------------------------------------------------------------------------------

	private void clearCachedCampaigns() {
		// Clears every key in the campaigns file, not only CAMPAIGNS_MAP, so the user id,
		// application key, status list, blocking campaigns and current-played values are lost too.
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	private void clearCachedGlobalAssets() {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_GLOBAL_ASSETS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Deletes depth-first: children go before their parent because File.delete removes only files
	 * and empty directories. On the first child that fails it returns false, leaving the remaining
	 * entries and the parent in place. For a plain file it skips the loop and deletes the file.
	 */
	private static boolean deleteDirectory(File directoryFile) {
		if (directoryFile.isDirectory()) {
			String[] children = directoryFile.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(new File(directoryFile,
						children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		Logger.i(TAG, "deleteDirectory(" + directoryFile.getName() + ")");
		return directoryFile.delete();
	}

	/**
	 * Returns null when external storage or its cache dir is unavailable. Every caller either
	 * checks the result for null or checks both first.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		File directoryFile = null;
		// Check for external storage availability which is preferred
		if (isExternalStorageAvailable() && getExternalCacheDir(context) != null) {
			String cachePath = getExternalCacheDir(context).getPath();
			directoryFile = new File(cachePath + File.separator + uniqueName);
		}
		return directoryFile;
	}

	/**
	 * Android returns null here when no external cache directory can be used, which is why callers
	 * check it for null.
	 */
	private static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	/**
	 * Unlike the instance method, this reads the mount state fresh on each call and does not use
	 * context; read-only media still counts as available.
	 */
	public static boolean isExternalStorageAvailable(Context context) {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Replaces the whole stored campaign map with this one; callers first read the current map
	 * with getCampaignsTimeStampMap and then change it.
	 */
	private void setCachedCampaigns(Map<String, String> campaignsMap) {

		String campaignsString = JSONValue.toJSONString(campaignsMap);

		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();

		editor.putString(CAMPAIGNS_MAP, campaignsString);
		editor.commit();
	}

	private void setCachedGlobalAssets(Map<String, String> globalAssetsHashMap) {

		String globalAssetsHashMapString = JSONValue
				.toJSONString(globalAssetsHashMap);

		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_GLOBAL_ASSETS, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(GLOBAL_ASSETS_MAP, globalAssetsHashMapString);
		editor.commit();

	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- Directory ----------------------------------
	// -------------------------------------------------------------------------------

	public String createCampaignDirectory(String campaignID) {
		// Relies on createRootDirectory having set rootDirectoryPath; when it is null, File treats
		// campaignID as a path on its own. mkdir makes only one level, so the root folder must
		// already exist. The path is returned whether or not mkdir succeeds.
		File campaignDirectory = new File(getRootDirectoryPath(), campaignID);
		if (!campaignDirectory.exists()) {
			campaignDirectory.mkdir();
		}
		return campaignDirectory.getPath();
	}

	public void createRootDirectory() {
		// getDiskCacheDir is non-null whenever this condition holds, so rootDirectory can be used
		// without a null check.
		if (isExternalStorageAvailable() && getExternalCacheDir(mContext) != null) {
			File rootDirectory = getDiskCacheDir(mContext, BC_DIRECTORY_NAME);
			if (!rootDirectory.exists()) {
				rootDirectory.mkdir();
			}
			setRootDirectoryPath(rootDirectory.getPath());
		}
	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- Delete -------------------------------------
	// -------------------------------------------------------------------------------

	public void deleteAllCachedData() {
		// Files are removed before the preference files are cleared; if the root folder does not
		// exist, preferences are left untouched.
		File rootCacheDir = getDiskCacheDir(mContext, BC_DIRECTORY_NAME);
		if (rootCacheDir != null) {
			if (rootCacheDir.exists()) {
				deleteDirectory(rootCacheDir);
				clearCachedCampaigns();
				clearCachedGlobalAssets();
				Logger.i(TAG, "Delete all cache data");
			}
		}
	}

	/**
	 * Returns false both when the folder is absent and when a nested delete fails, so callers
	 * cannot tell these cases apart.
	 */
	public synchronized boolean deleteCampaign(String campaignId) {
		File campaignDirectory = getDiskCacheDir(mContext, BC_DIRECTORY_NAME
				+ File.separator + campaignId);
		if (campaignDirectory != null) {
			if (campaignDirectory.exists()) {
				return deleteDirectory(campaignDirectory);
			}
		}
		return false;
	}

	/**
	 * Order: files first, then the timestamp entry, then the status. The status entry stays in the
	 * list marked DELETED, so getNextCampaignToPlay skips it.
	 */
	public void deleteCampaignSync(String campaignID) {
		deleteCampaign(campaignID);
		removeCachedCampaign(campaignID);
		updateCampaignStatus(campaignID, CAMPAING_STATUS_DELETED);

	}

	/**
	 * Uses a single File.delete rather than deleteDirectory, so it removes a file directly under
	 * BC, or an empty folder, but nothing nested.
	 */
	public void deleteGlobalAsset(String fileName) {
		File rootCacheDir = getDiskCacheDir(mContext, BC_DIRECTORY_NAME
				+ File.separator + fileName);
		if (rootCacheDir != null) {
			if (rootCacheDir.exists()) {
				rootCacheDir.delete();
			}
		}
	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- Get ---------------------------------------
	// -------------------------------------------------------------------------------

	public String getApplicationKey() {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		return mSharedPreferences.getString(APPLICATION_KEY,
				null);
	}

	/**
	 * Returns a non-null list; it is empty when nothing is stored or parsing fails.
	 */
	public List<Campaign> getBlockingCampaignsArray() {
		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);

		String blockingCampaignsArrayString = mSharedPreferences.getString(
				BLOCKING_CAMPAIGNS, null);

		List<Campaign> blockingCampaignsArray = new ArrayList<Campaign>();
		JSONParser parser = new JSONParser();

		if (blockingCampaignsArrayString != null) {
			try {
				// On a parse error the assignment does not happen, and the empty list made above
				// is returned. Each stored JSON object is read back as a Campaign.
				blockingCampaignsArray = (List<Campaign>) parser
						.parse(blockingCampaignsArrayString, new ContainerFactory() {
							public Map createObjectContainer() {
								return new Campaign();
							}

							public List creatArrayContainer() {
								return new ArrayList<Campaign>();
							}
						});
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			blockingCampaignsArray = new ArrayList<Campaign>();
		}
		return blockingCampaignsArray;
	}

	/**
	 * Returns the map written by setCachedGlobalAsset, from the key passed there to a file name;
	 * it is empty when nothing is stored or the stored text does not parse.
	 */
	public Map<String, String> getCachedGlobalAssets() {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_GLOBAL_ASSETS, Context.MODE_PRIVATE);
		String globalAssetsString = mSharedPreferences.getString(
				GLOBAL_ASSETS_MAP, null);

		Map<String, String> globalAssetHashMap = new HashMap<String, String>();
		JSONParser parser = new JSONParser();
		if (globalAssetsString != null) {
			try {
				globalAssetHashMap = (Map<String, String>) parser
						.parse(globalAssetsString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return globalAssetHashMap;
	}

	/**
	 * Looks only one level deep in BC/campaingID and matches the name case-insensitively, so
	 * "INDEX.HTML" is found too. Returns null when storage, the folder or the file is missing.
	 */
	public File getCampaignIndexHtmlFileFromCache(String campaingID) {
		File bc_directory = getDiskCacheDir(mContext, BC_DIRECTORY_NAME
				+ File.separator + campaingID);
		if (bc_directory != null) {
			if (bc_directory.exists() && bc_directory.isDirectory()) {
				File[] files = bc_directory.listFiles();
				if (files != null && files.length > 0) {
					for (File currFile : files) {
						if (INDEX_HTML.equalsIgnoreCase(currFile.getName())) {
							return currFile;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the status of the first one-entry map that holds campaignID, or null if none does.
	 */
	public String getCampaignStatus(String campaignID) {
		String campaignStatus = null;
		List<Map<String, String>> campaignsStatusList = getCampaignsStatusList();
		for (Map<String, String> campaigns : campaignsStatusList) {
			if (campaigns.containsKey(campaignID)) {
				campaignStatus = campaigns.get(campaignID);
				break;
			}
		}
		return campaignStatus;
	}

	/**
	 * Campaign id maps to a list of asset names, as written by setCampaignsAssetsMap; it is empty
	 * when absent or unparsable.
	 */
	public Map<String, List<String>> getCampaignsAssetsMap() {
		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);
		String campaignsAssetsMapString = mSharedPreferences.getString(
				CAMPAIGNS_ASSETS_MAP, null);
		Map<String, List<String>> campaignsAssetsMap = new HashMap<String, List<String>>();
		JSONParser parser = new JSONParser();
		if (campaignsAssetsMapString != null) {
			try {
				campaignsAssetsMap = (Map<String, List<String>>) parser
						.parse(campaignsAssetsMapString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			campaignsAssetsMap = new HashMap<String, List<String>>();
		}
		return campaignsAssetsMap;
	}

	/**
	 * Counts the entries in each subfolder of BC, one level deep. Plain files in BC are skipped.
	 * Example: BC/42 holding three files gives {"42": 3}.
	 */
	public Map<String, Integer> getCampaignsMapFromCache() {
		Map<String, Integer> campaignsInCacheMap = new HashMap<String, Integer>();
		File rootCacheDir = getDiskCacheDir(mContext, BC_DIRECTORY_NAME);
		if (rootCacheDir != null) {
			File[] cachedCampaignFolders = rootCacheDir.listFiles();
			if (cachedCampaignFolders != null
					&& cachedCampaignFolders.length > 0) {
				for (File file : cachedCampaignFolders) {
					if (file.isDirectory()) {
						int numberOfAssets = file.listFiles().length;
						campaignsInCacheMap.put(file.getName(),
								numberOfAssets);
					}
				}
			}
		}
		return campaignsInCacheMap;
	}

	/**
	 * Each element is a one-entry map from campaign id to one of the CAMPAING_STATUS_* values, and
	 * list order is play order.
	 */
	public List<Map<String, String>> getCampaignsStatusList() {
		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);
		String campaignsStatusMapString = mSharedPreferences.getString(
				CAMPAIGNS_STATUS_MAP, null);

		List<Map<String, String>> campaignsStatusList = new ArrayList<Map<String, String>>();
		JSONParser parser = new JSONParser();
		if (campaignsStatusMapString != null) {
			try {
				campaignsStatusList = (List<Map<String, String>>) parser
						.parse(campaignsStatusMapString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			campaignsStatusList = new ArrayList<Map<String, String>>();
		}
		return campaignsStatusList;
	}

	/**
	 * Reads the map stored under CAMPAIGNS_MAP, from campaign id to the timestamp string passed to
	 * setCampaignsTimeStampMap.
	 */
	public Map<String, String> getCampaignsTimeStampMap() {
		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);
		String campaignsMapString = mSharedPreferences.getString(CAMPAIGNS_MAP,
				null);

		Map<String, String> campaignsMap = new HashMap<String, String>();
		JSONParser parser = new JSONParser();
		if (campaignsMapString != null) {
			try {
				campaignsMap = (Map<String, String>) parser
						.parse(campaignsMapString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return campaignsMap;
	}

	public String getCurrentPlayedCampaignID() {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		return mSharedPreferences
				.getString(CURRENT_PLAYED_CAMPAIGN_ID, null);
	}

	public int getCurrentPlayedCampaignPosition() {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		// Returns 0 when no position has been stored, the same value as the first list entry.
		return mSharedPreferences.getInt(
				CURRENT_PLAYED_CAMPAIGN_POSITION, 0);
	}

	/**
	 * Lists only plain files directly in BC; the subfolders, which are campaign folders, are left
	 * out.
	 */
	public List<String> getGlobalAssetsListFromCache() {
		List<String> globalAssetsList = new ArrayList<String>();
		File rootCacheDir = getDiskCacheDir(mContext, BC_DIRECTORY_NAME);
		if (rootCacheDir != null) {
			File[] globalAssetsArray = rootCacheDir.listFiles();
			if (globalAssetsArray != null && globalAssetsArray.length > 0) {
				for (File file : globalAssetsArray) {
					if (!file.isDirectory()) {
						globalAssetsList.add(file.getName());
					}
				}
			}
		}
		return globalAssetsList;
	}

	/**
	 * Picks the first entry whose status equals CAMPAING_STATUS_CACHED, ignoring case, and stores
	 * its index and id before returning the id. Example: [{"a":INIT},{"b":CACHED}] stores position
	 * 1 and id "b", then returns "b". Returns null, storing nothing, when no entry is cached.
	 */
	public String getNextCampaignToPlay() {
		List<Map<String, String>> campaignsStatusList = getCampaignsStatusList();
		if (campaignsStatusList != null && !campaignsStatusList.isEmpty()) {
			int index = 0;
			for (Map<String, String> campaign : campaignsStatusList) {
				// Takes the first key of each map, since each status entry holds exactly one id.
				String key = campaign.keySet().iterator().next();
				if (CAMPAING_STATUS_CACHED.equalsIgnoreCase(campaign.get(key))) {
					setCurrentPlayedCampaignPosition(index);
					setCurrentPlayedCampaignID(key);
					return key;
				}
				index++;
			}
		}
		return null;
	}

	public String getRootDirectoryPath() {
		return rootDirectoryPath;
	}

	public String getUserID() {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		return mSharedPreferences.getString(USER_ID, null);
	}

	/**
	 * Returns 1 if BC/campaignID exists as a directory and 0 otherwise, whatever the folder
	 * contains.
	 */
	public int isCampaignCached(String campaignID) {
		File campaignDirectory = getDiskCacheDir(mContext, BC_DIRECTORY_NAME
				+ File.separator + campaignID);
		if (campaignDirectory != null) {
			if (campaignDirectory.exists() && campaignDirectory.isDirectory()) {
				return 1;
			}
		}
		return 0;
	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- Is Available ------------------------------
	// -------------------------------------------------------------------------------

	public boolean isExternalStorageAvailable() {
		// Read-only media also counts as available here, even though the writeable flag stays
		// false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		return mExternalStorageAvailable;
	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- Remove ------------------------------
	// -------------------------------------------------------------------------------

	public void removeCachedCampaign(String campaignID) {
		// A missing id leaves the map unchanged, but it is still written back.
		Map<String, String> campaignsTimeStampMap = getCampaignsTimeStampMap();
		campaignsTimeStampMap.remove(campaignID);
		setCachedCampaigns(campaignsTimeStampMap);
	}

	public void removeCachedGlobalAsset(String globalAssetUrl) {
		Map<String, String> cachedGlobalAssetsMap = getCachedGlobalAssets();
		cachedGlobalAssetsMap.remove(globalAssetUrl);

		setCachedGlobalAssets(cachedGlobalAssetsMap);
	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- Set ---------------------------------------
	// -------------------------------------------------------------------------------

	public void setApplicationKey(String applicationKey) {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(APPLICATION_KEY, applicationKey);
		editor.commit();
	}

	public void setBlockingCampaignsArray(BlockingQueue<Campaign> queue) {

		// The queue is serialized as is; getBlockingCampaignsArray parses this text back into a
		// List of Campaign maps.
		String blockingCampaignsArrayString = JSONValue.toJSONString(queue);

		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();

		editor.putString(BLOCKING_CAMPAIGNS, blockingCampaignsArrayString);
		editor.commit();
	}

	public void setCachedGlobalAsset(String globalAssetUrl,
			String globalAssetfileName) {
		// Adds or overwrites one entry; any other writes to the same key in between are lost,
		// because the whole map is read and rewritten.
		Map<String, String> cachedGlobalAssetsMap = getCachedGlobalAssets();
		cachedGlobalAssetsMap.put(globalAssetUrl, globalAssetfileName);

		setCachedGlobalAssets(cachedGlobalAssetsMap);
	}

	public void setCampaignsAssetsMap(
			Map<String, List<String>> campaignsAssetsMap) {
		String campaignsAssetsMapString = JSONValue
				.toJSONString(campaignsAssetsMap);
		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(CAMPAIGNS_ASSETS_MAP, campaignsAssetsMapString);
		editor.commit();
	}

	public void setCampaignsStatusList(
			List<Map<String, String>> campaignsStatusList) {

		String campaginsStatusListString = JSONValue
				.toJSONString(campaignsStatusList);
		mSharedPreferences = mContext.getApplicationContext()
				.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(CAMPAIGNS_STATUS_MAP, campaginsStatusListString);
		editor.commit();
	}

	public void setCampaignsTimeStampMap(String campaignID, String timestamp) {
		// Set Cached campaigns
		Map<String, String> campaignsTimeStampMap = getCampaignsTimeStampMap();
		campaignsTimeStampMap.put(String.valueOf(campaignID), timestamp);
		setCachedCampaigns(campaignsTimeStampMap);
	}

	public void setCurrentPlayedCampaignID(String currentPlayedCampaignID) {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(CURRENT_PLAYED_CAMPAIGN_ID,
				currentPlayedCampaignID);
		editor.commit();
	}

	public void setCurrentPlayedCampaignPosition(int currentPlayedCampaignPosition) {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(CURRENT_PLAYED_CAMPAIGN_POSITION,
				currentPlayedCampaignPosition);
		editor.commit();
	}

	public void setRootDirectoryPath(String rootDirectoryPath) {
		this.rootDirectoryPath = rootDirectoryPath;
	}

	public void setUserID(String userID) {
		mSharedPreferences = mContext.getSharedPreferences(
				SHARED_PREFERENCES_CAMPAIGNS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(USER_ID, userID);
		editor.commit();
	}

	/**
	 * Changes only the first map that holds campaignID. If no map holds it, the list is still
	 * written back, so an absent key becomes "[]".
	 */
	public void updateCampaignStatus(String campaignID, String newStatus) {
		List<Map<String, String>> campaignsStatusList = getCampaignsStatusList();
		for (Map<String, String> campaigns : campaignsStatusList) {
			if (campaigns.containsKey(campaignID)) {
				campaigns.put(campaignID, newStatus);
				break;
			}
		}
		setCampaignsStatusList(campaignsStatusList);
	}

	// -------------------------------------------------------------------------------
	// ----------------------------------- write ---------------------------------------
	// -------------------------------------------------------------------------------

	public boolean writeFileToSDCard(String fileContent, String fileName) {
		// fileName is used as a full path. A missing parent folder or a write error makes this
		// return false instead of throwing.
		File myFile = new File(fileName);
		boolean result;
		try {

			// try-with-resources closes the writer, and through it the file stream, even when
			// write throws; characters are encoded with the platform default charset.
			try (OutputStreamWriter myOutWriter = new OutputStreamWriter(
					new FileOutputStream(myFile))) {
				myOutWriter.write(fileContent);
				myOutWriter.flush();
			}
			result = true;
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;

	}
}
