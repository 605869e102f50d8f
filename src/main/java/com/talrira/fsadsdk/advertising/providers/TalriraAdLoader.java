/*
 * Fetches campaign data in the background. doInBackground builds a campaign URL from the locale
 * country, package name, platform, version code, start-up counts and extra parameters of the
 * AdManager. It then sends a JSON request and parses the response with Campaign.getCampaigns.
 * onPostExecute hands the list to the AdProviderFs given to the constructor. Any exception along
 * the way yields an empty list instead.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.os.AsyncTask;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.providers.Talrira.Campaign;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class TalriraAdLoader extends AsyncTask<AdManager, Void, List<Campaign>>{

    private AdManager mAdManager;
    private int requestCounter = 0;
    private List<Campaign> campaigns = null;
    private AdProviderFs listener = null;

    public TalriraAdLoader(AdProviderFs listener){
        this.listener = listener;
    }

    @Override
    protected List<Campaign> doInBackground(AdManager... params) {
        List<Campaign> result = null;
        try
        {

            // Only the first AdManager passed to execute is used; calling execute with none
            // throws, and the catch below turns that into an empty list.
            mAdManager = params[0];

            String country = mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();
            String packageName = mAdManager.getActivity().getPackageName();
            String platform = mAdManager.getPlatformName();

            String json = null;
            String url = ApiHelper.getCampaignUrl(mAdManager.getBaseAddress(),
                    packageName,
                    country,
                    platform,
                    this.requestCounter,
                    String.valueOf(mAdManager.getCurrentVersionCode()),
                    mAdManager.getStartUpCount(),
                    mAdManager.getStartCountWithVersion(),
                    mAdManager.getAdditionalParameters());

            json = HttpUtils.sendJsonRequest(url);

            AdUtils.log("URL called: " + url);
            AdUtils.log("Response from server is: " + json);

            this.campaigns = Campaign.getCampaigns(json, mAdManager);
            result = this.campaigns;

        }catch (Exception ex){

            ex.printStackTrace();
            AdUtils.log("ERROR: Failed to get campaigns");
            result = new ArrayList<Campaign>();
        }


        return  result;
    }

    @Override
    protected void onPostExecute(List<Campaign> campaigns) {
        // With no listener the fetched campaigns are dropped.
        if(this.listener !=null)
            this.listener.start(campaigns);
    }
}
