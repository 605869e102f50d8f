/*
 * Holds one advertising campaign parsed from a JSON response. getCampaigns reads the "campaigns"
 * array, builds one object per entry and returns them sorted by position, ascending. Optional
 * limits default to Integer.MIN_VALUE, and the getters fall back from campaign-level to ad-level
 * values when the campaign value is unset.
 */
package com.talrira.fsadsdk.advertising.providers.Talrira;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign implements Comparable<Campaign>{

	private String campaignType = null;
	private String clickLink = null;
	private String adImage = null;
	private String guid = null;
	private String identifier = null;
	/**
	 * Integer.MIN_VALUE marks a limit the JSON did not set or left empty.
	 */
	private int campaignMaxShowTimes = Integer.MIN_VALUE;
	private int campaignDisplayTime = Integer.MIN_VALUE;
	private int adMaxShowTimes = Integer.MIN_VALUE;
	private int adDisplayTime = Integer.MIN_VALUE;
	private int position = 0;
	private int startCount  = 0;
	private AdManager adManager = null;
	private String imageData = "";
	
	private Campaign(JSONObject json, AdManager adManager)
	{
		this.adManager=adManager;
		parseJson(json);
	}
	
	public static List<Campaign> getCampaigns(String json, AdManager adManager)
	{
		List <Campaign> campaigns = new ArrayList<Campaign>();
		
		// A bad array element ends the loop while campaigns already added are kept and still
		// sorted; an unparsable response yields an empty list.
		try
		{
			JSONObject response = new JSONObject(json);
			JSONArray campaignsJSON = response.getJSONArray("campaigns");
			for (int i=0; i<campaignsJSON.length(); i++)
			{
				campaigns.add(new Campaign(campaignsJSON.getJSONObject(i), adManager));
			}
		}
		catch (Exception e)
		{
			AdUtils.log("Error parsing campaigns: " + e.getMessage());
		}
		Collections.sort(campaigns);
		return campaigns;
	}
	
	private void parseJson(JSONObject json)
	{
		// A missing required key throws and stops parsing, so fields after it keep their defaults;
		// for example, a missing "guid" leaves guid, adImage, identifier, position and startCount
		// unset.
		try
		{
			clickLink = json.getString("click_url");
			campaignType = json.getString("advert_type");
			guid = json.getString("guid");
			adImage = json.getString("ad_image");
			identifier = json.getString("identifier");
			position = json.getInt("position");
			startCount = json.getInt("start_count");
			
			// Empty strings count as absent; a non-numeric value throws and skips the remaining
			// optional fields.
			if(json.has("campaign_max_show_times") && !"".equals(json.getString("campaign_max_show_times")))
				campaignMaxShowTimes = Integer.parseInt(json.getString("campaign_max_show_times"));
			
			if( json.has("campaign_display_time") && !"".equals(json.getString("campaign_display_time")))
				campaignDisplayTime = Integer.parseInt(json.getString("campaign_display_time"));
			
			if(json.has("ad_max_show_times") && !"".equals(json.getString("ad_max_show_times")))
				adMaxShowTimes = Integer.parseInt(json.getString("ad_max_show_times"));
			
			if(json.has("ad_display_time") && !"".equals(json.getString("ad_display_time")))
				adDisplayTime  = Integer.parseInt(json.getString("ad_display_time"));
			
			if(json.has("image_data") && !"".equals(json.getString("image_data")))
				imageData = json.getString("image_data");
			
		}catch(Exception e){
			AdUtils.log("Error parsing response: " + e.getMessage());
		}
	}

	@Override
	public int compareTo(Campaign other) {
		// Equal positions compare as 0, and since the sort is stable, such campaigns keep their
		// JSON order.
		if(position < other.position)
			return -1;
		else if(position == other.position)
			return 0;
		else return 1;
	}

	public String getAdImage() {
		return adImage;
	}
	
	public String getCampaignType() {
		return campaignType;
	}

	public String getClickLink()
	{
		return clickLink;
	}

	/**
	 * For example, campaign_display_time absent and ad_display_time "5" gives 5; if both are
	 * absent the result is Integer.MIN_VALUE.
	 */
	public int getDislayTime() {
		return campaignDisplayTime == Integer.MIN_VALUE ? adDisplayTime : campaignDisplayTime;
	}

	public String getGuid() {
		return guid;
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public String getImageData() {
		return imageData;
	}

	/**
	 * Same fallback as the display time: the campaign limit wins unless it is unset.
	 */
	public int getMaxShowTimes() {
		return campaignMaxShowTimes == Integer.MIN_VALUE ? adMaxShowTimes : campaignMaxShowTimes;
	}

	public int getStartCount() {
		return startCount;
	}
	
	

}
