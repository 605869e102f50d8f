/*
 * Rotates through an ordered list of video ad providers for one group ID, keeping a current
 * provider and its index. playVideoAd tries each provider at most once per call through showAd,
 * which moves on whenever the current provider reports it can't show, resets the new provider's
 * show count and counts each successful play. pause and resume reach only the current provider.
 * VideoManager adds to the live list returned by getProviders and may replace it after sorting.
 */
package com.talrira.fsadsdk.advertising.video;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;

import java.util.ArrayList;

public class VideoAdProviderGroup {

    private int mGroupID;
    private String mPriorityString = "";
    private ArrayList<VideoAdProvider> mVideoAdProviders = new ArrayList<VideoAdProvider>();
    private VideoAdProvider mCurrentProvider = null;
    private int mCurrentProviderIndex = 0;

    public VideoAdProviderGroup(int groupID) {
        mGroupID = groupID;
    }

    /**
     * Advances before reading, so with three providers index 2 wraps to 0; a null or empty list
     * gives null and leaves the index unchanged.
     */
    private VideoAdProvider getNextProvider() {
        VideoAdProvider provider = null;

        if (mVideoAdProviders != null && mVideoAdProviders.size() != 0) {
            mCurrentProviderIndex = (mCurrentProviderIndex + 1) % mVideoAdProviders.size();
            provider = mVideoAdProviders.get(mCurrentProviderIndex);
        }
        return provider;
    }

    /**
     * Plays only when the provider has campaigns and playVideo returns true; otherwise it returns
     * false without advancing and leaves that to playVideoAd. The list must not be empty when a
     * switch of provider happens here.
     */
    private boolean showAd() {
        boolean ret = false;

        if (mVideoAdProviders != null) {
            AdUtils.log("Video:  prov size " + mVideoAdProviders.size() + " index " + mCurrentProviderIndex);
            if (mVideoAdProviders.size() > mCurrentProviderIndex) {

                // get next provider if the current one is missing or can't show
                if (mCurrentProvider == null || !mCurrentProvider.canShow()) {
                    mCurrentProvider = getNextProvider();
                    mCurrentProvider.resetShowCount();
                    AdUtils.log("Video: show count exceeded, next");
                }
                if (mCurrentProvider == null) {
                    AdUtils.log("Video: provider null");
                } else if (mCurrentProvider.hasCampaigns()) {
                    AdUtils.log("Video: playing from " + mCurrentProvider.getName());
                    if (mCurrentProvider.playVideo()) {
                        mCurrentProvider.increaseShowCount();
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    public void addProvider(VideoAdProvider provider) {
        mVideoAdProviders.add(provider);
    }

    public String getPriorityString() {
        return mPriorityString;
    }

    public ArrayList<VideoAdProvider> getProviders() {
        return mVideoAdProviders;
    }

    public int getGroupID() {
        return mGroupID;
    }

    /**
     * Pauses current provider
     */
    public void pause() {
        if (mVideoAdProviders != null && mVideoAdProviders.size() > mCurrentProviderIndex && mCurrentProvider != null) {
            mCurrentProvider.pause();
        }
    }

    /**
     * Plays a video from the active providers
     */
    public boolean playVideoAd() {
        boolean ret = false;
        int providerCount = getProviders().size();
        // On the first call the provider at the current index is used as is, without advancing.
        if (mCurrentProvider == null && providerCount > mCurrentProviderIndex) {
            mCurrentProvider = mVideoAdProviders.get(mCurrentProviderIndex);
        }
        // Example with providers A, B, C from index 0: if every attempt fails, B is tried after A,
        // then C, and after three failures the current provider has wrapped back to A and false is
        // returned. The list must not be empty; VideoManager.showVideoAd checks this first.
        for (int i = 0; i < providerCount; i++) {
            if (showAd()) {
                AdUtils.log("Video: ad successful");
                ret = true;
                break;
            }
            AdUtils.log("Video: Ad failed, get next provider");
            mCurrentProvider = getNextProvider();
            mCurrentProvider.resetShowCount();
        }
        return ret;
    }

    /**
     * Only the index returns to 0; mCurrentProvider is kept, so the next play may still start with
     * it.
     */
    public void restartProviders() {
        mCurrentProviderIndex = 0;
    }

    /**
     * Resumes current provider
     *
     * @param activity The active activity
     */
    public void resume(Activity activity) {
        if (mVideoAdProviders != null && mVideoAdProviders.size() > mCurrentProviderIndex && mCurrentProvider != null) {
            AdUtils.log("Resuming video Ad ");
            mCurrentProvider.resume(activity);
        }
    }

    public void setPriorityString(String priorityString) {
        mPriorityString = priorityString;
    }

    /**
     * Replaces the list without changing the index or the current provider.
     */
    public void setProviders(ArrayList<VideoAdProvider> providers) {
        this.mVideoAdProviders = providers;
    }


    /**
     * True as soon as any provider reports campaigns; a null list gives false.
     */
    public boolean hasCampaigns() {
        boolean ret = false;
        if (mVideoAdProviders != null) {
            AdUtils.log("Providers found " + mVideoAdProviders.size());
            for (VideoAdProvider vap : mVideoAdProviders) {
                AdUtils.log(vap.getName() + " has campaigns: " + vap.hasCampaigns());
                if (vap.hasCampaigns()) {
                    ret = true;
                    break;
                }
            }
        } else {
            AdUtils.log("No video providers");
        }
        return ret;
    }
}
