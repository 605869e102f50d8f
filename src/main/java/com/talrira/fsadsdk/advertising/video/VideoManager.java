/*
 * Keeps every registered video ad provider in one list and assigns them to groups by ID, creating
 * a group the first time an ID is used. Providers get this manager as their listener, and it
 * relays their cancel, fail and view callbacks to the outer listener if one is set. Lifecycle
 * calls and restarts go to every group, while showVideoAd and hasCampaigns act on a single group.
 * A provider must be added with addVideoAdProvider before addVideoAdProviderToGroup can find it by
 * ID.
 */
package com.talrira.fsadsdk.advertising.video;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.Comparators.VideoAdProviderComparator;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;

import java.util.ArrayList;

public class VideoManager implements IVideoAdListener {

    private IVideoAdListener mVideoAdListener;
    private ArrayList<VideoAdProviderGroup> mVideoAdProviderGroups = new ArrayList<VideoAdProviderGroup>();
    private VideoAdProvider mCurrentVideoAdProvider;
    private ArrayList<VideoAdProvider> mAllVideoAdProviders = new ArrayList<VideoAdProvider>();
    private AdManager mAdManager;

    public VideoManager(AdManager adManager, IVideoAdListener videoAdListener) {
        mVideoAdListener = videoAdListener;
        mAdManager = adManager;
    }

    /**
     * Returns the first group with the ID, or null; callers treat null as an unknown group.
     */
    private VideoAdProviderGroup getGroupByID(int groupID) {
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            if (group.getGroupID() == groupID) {
                return group;
            }
        }
        return null;
    }

    /**
     * The first match wins, so with duplicate IDs later providers are never found;
     * checkIfProviderExists lets callers avoid adding one twice.
     */
    private VideoAdProvider getProviderByID(int providerID) {
        for (VideoAdProvider provider : mAllVideoAdProviders) {
            if (provider.getProviderID() == providerID) {
                return provider;
            }
        }
        return null;
    }

    private int getProviderCountByID(int providerID) {
        return 0;
    }

    public void _debugForceNextProvider() {
    }

    public void _debugForceStayOnCurrentProvider(boolean stay) {
    }

    /**
     * The manager and listener are set before the provider is stored, so its callbacks reach this
     * manager once it is grouped.
     */
    public void addVideoAdProvider(VideoAdProvider videoAdProvider) {
        videoAdProvider.updateName(getProviderCountByID(videoAdProvider.getProviderID()));
        videoAdProvider.setAdManager(mAdManager);
        videoAdProvider.setListener(this);
        mAllVideoAdProviders.add(videoAdProvider);
    }

    /**
     * If no provider has the ID, null is added to the group. The group is looked up again after
     * creation because the new one was appended to the list. Adding the same pair twice puts the
     * provider in the group twice.
     */
    public void addVideoAdProviderToGroup(int providerID, int groupID) {
        VideoAdProvider vap = getProviderByID(providerID);
        VideoAdProviderGroup vapg = getGroupByID(groupID);
        AdUtils.log("Adding vidprovider " + vap + " to group " + groupID);
        if (vapg == null) {
            mVideoAdProviderGroups.add(new VideoAdProviderGroup(groupID));
            vapg = getGroupByID(groupID);
        }
        vapg.getProviders().add(vap);
    }

    /**
     * Check if provider with provided id has already been added to list
     *
     * @param providerID Id of wanted provider
     * @return true, if provider was found, else false
     */
    public boolean checkIfProviderExists(int providerID) {
        boolean ret = false;
        for (VideoAdProvider provider : mAllVideoAdProviders) {
            if (provider.getProviderID() == providerID) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public boolean hasCampaigns(int groupID) {
        boolean ret;

        VideoAdProviderGroup vapg = getGroupByID(groupID);
        if (vapg == null) {
            ret = false;
            AdUtils.log("No such group");
        } else {
            ret = vapg.hasCampaigns();
        }

        return ret;

    }

    /**
     * Counts as enabled only once some group exists; registered providers alone don't count.
     */
    public boolean isEnabled() {
        return mVideoAdProviderGroups.size() > 0;
    }

    /**
     * Relays for provider callbacks; with no outer listener they are dropped.
     */
    @Override
    public void onAdCancelled() {
        if (mVideoAdListener != null) {
            mVideoAdListener.onAdCancelled();
        }
    }

    @Override
    public void onAdFailed() {
        if (mVideoAdListener != null) {
            mVideoAdListener.onAdFailed();
        }
    }

    @Override
    public void onAdViewed() {
        if (mVideoAdListener != null) {
            mVideoAdListener.onAdViewed();
        }
    }

    public void pause() {
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            group.pause();
        }
    }

    /**
     * Reorders the providers of a group by the given priority string
     *
     * @param priorities New priority as String
     * @param groupID    The group for which the provider priority should be modified
     */
    public void reorderProvidersByPriority(String priorities, int groupID) {
        // Does nothing if the group is missing. The sorted list from the comparator replaces the
        // group's list, while the group's index and current provider stay as they were.
        AdUtils.log("New video priorities set " + priorities);
        if (mVideoAdProviderGroups.size() > 0) {
            VideoAdProviderGroup vapg = getGroupByID(groupID);
            if (vapg != null && vapg.getProviders() != null) {
                vapg.setPriorityString(priorities);
                AdUtils.log("Providers before sort " + vapg.getProviders().size());
                AdUtils.log("providers priority " + priorities);
                VideoAdProviderComparator videoAdProviderComparator = new VideoAdProviderComparator(
                        priorities);
                ArrayList<VideoAdProvider> vapl = videoAdProviderComparator.sort(vapg.getProviders());
                vapg.setProviders(vapl);
                AdUtils.log("Providers after sort " + vapg.getProviders().size());
            }
        }
    }

    public void restartProviders() {
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            group.restartProviders();
        }
    }

    public void resume(Activity activity) {
        for (VideoAdProviderGroup group : mVideoAdProviderGroups) {
            group.resume(activity);
        }
    }

    /**
     * Each failure path (unknown group, empty group, or no provider playing) calls onAdFailed once
     * from here and returns false; the empty check also keeps playVideoAd from running on an empty
     * list.
     */
    public boolean showVideoAd(int groupID) {
        boolean ret = false;

        VideoAdProviderGroup vag = getGroupByID(groupID);

        if (vag == null) {
            AdUtils.log("Show video ad failed: no such group " + groupID + "!");
            if (mVideoAdListener != null) {
                mVideoAdListener.onAdFailed();
            }
        } else if (vag.getProviders().size() == 0) {
            AdUtils.log("Show video ad failed: no providers added!");
            if (mVideoAdListener != null) {
                mVideoAdListener.onAdFailed();
            }
        } else if (vag.playVideoAd()) {
            ret = true;
        } else if (mVideoAdListener != null) {
            mVideoAdListener.onAdFailed();
        }


        return ret;
    }

}
