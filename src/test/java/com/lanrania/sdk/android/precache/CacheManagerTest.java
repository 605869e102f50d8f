/*
 * Tests CacheManager on Robolectric's application context. The cases are campaign folders under
 * the cache root, a context with no external cache folder, the blocking-campaign queue,
 * per-campaign statuses with the choice of the next campaign to play, and the global-asset map.
 * Each test makes its own CacheManager, and the last test reads the map back through a second
 * instance, so the map outlives the object that wrote it.
 */
package com.lanrania.sdk.android.precache;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void mountExternalStorage() {
		// External storage is marked as mounted before each test, so the cache tests run with a
		// mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void campaignDirectoryIsCreatedAndDeleted() {
		CacheManager cache = new CacheManager(context);
		File dir = new File(cache.createCampaignDirectory("c1"));
		assertEquals(new File(cache.getRootDirectoryPath()), dir.getParentFile());
		assertTrue(dir.isDirectory());
		// isCampaignCached answers with an int: 1 once the folder exists and 0 after
		// deleteCampaign has removed it, when a second delete of the same campaign returns false.
		assertEquals(1, cache.isCampaignCached("c1"));
		assertTrue(cache.deleteCampaign("c1"));
		assertEquals(0, cache.isCampaignCached("c1"));
		assertFalse(cache.deleteCampaign("c1"));
	}

	@Test
	public void withoutAnExternalCacheDirNothingIsCached() {
		// A context whose getExternalCacheDir returns null leaves the cache without a root: the
		// path is null and a delete returns false without throwing.
		CacheManager cache = new CacheManager(new ContextWrapper(context) {
			@Override
			public File getExternalCacheDir() {
				return null;
			}
		});
		assertNull(cache.getRootDirectoryPath());
		assertFalse(cache.deleteCampaign("c1"));
	}

	@Test
	public void blockingCampaignsAreReadBackAsCampaigns() {
		CacheManager cache = new CacheManager(context);
		Campaign campaign = new Campaign();
		campaign.put("id", "c1");
		cache.setBlockingCampaignsArray(new LinkedBlockingQueue<Campaign>(Arrays.asList(campaign)));
		assertEquals("c1", cache.getBlockingCampaignsArray().get(0).get("id"));
	}

	@Test
	public void campaignStatusIsUpdatedAndPicksTheNextCachedCampaign() {
		CacheManager cache = new CacheManager(context);
		List<Map<String, String>> statuses = new ArrayList<Map<String, String>>();
		for (String id : new String[] { "a", "b", "c" }) {
			Map<String, String> entry = new HashMap<String, String>();
			entry.put(id, CacheManager.CAMPAING_STATUS_INIT);
			statuses.add(entry);
		}
		cache.setCampaignsStatusList(statuses);
		// All three campaigns have the INIT status, so none is cached and nothing comes back to
		// play.
		assertNull(cache.getNextCampaignToPlay());

		cache.updateCampaignStatus("c", CacheManager.CAMPAING_STATUS_CACHED);
		assertEquals(CacheManager.CAMPAING_STATUS_CACHED, cache.getCampaignStatus("c"));
		// Once c is cached it is the one picked, and it becomes the current campaign at index 2,
		// its place in the list a, b, c.
		assertEquals("c", cache.getNextCampaignToPlay());
		assertEquals("c", cache.getCurrentPlayedCampaignID());
		assertEquals(2, cache.getCurrentPlayedCampaignPosition());

		// deleteCampaignSync marks the status as DELETED, while an id that is not in the list,
		// such as x, has no status at all.
		cache.deleteCampaignSync("c");
		assertEquals(CacheManager.CAMPAING_STATUS_DELETED, cache.getCampaignStatus("c"));
		assertNull(cache.getCampaignStatus("x"));
	}

	@Test
	public void globalAssetsMapIsStoredAndRead() {
		CacheManager cache = new CacheManager(context);
		cache.setCachedGlobalAsset("http://a/1.png", "1.png");
		cache.setCachedGlobalAsset("http://a/2.png", "2.png");
		cache.removeCachedGlobalAsset("http://a/1.png");
		// Read through a fresh CacheManager: of the two assets stored, the removed 1.png is gone
		// and only the 2.png mapping is left.
		Map<String, String> assets = new CacheManager(context).getCachedGlobalAssets();
		assertEquals(1, assets.size());
		assertEquals("2.png", assets.get("http://a/2.png"));
	}
}
