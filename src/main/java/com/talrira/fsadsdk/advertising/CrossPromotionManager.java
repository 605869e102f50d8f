package com.talrira.fsadsdk.advertising;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

/**
 * Loads the cross promotion and shows it at the configured placement.
 */
public class CrossPromotionManager implements ICrossPromotionListener {
 
 	/**
 	 * Events that may trigger a cross promotion.
 	 */
	public enum CrossPromotionEvent {
		EVENT_GAME_COMPLETED,
		EVENT_RECORD_ACHIEVED,
		EVENT_CUSTOM_EVENT_1,
		EVENT_CUSTOM_EVENT_2,
		EVENT_CUSTOM_EVENT_3,
		EVENT_CUSTOM_EVENT_4,
		EVENT_CUSTOM_EVENT_5		
	}
	/**
	 * Most important Instance, that manages everything.
	 */
	private AdManager 	mAdManager;
	/**
	 * The chosen cross promotion.
	 */
	private HtmlCrossPromotionDialog		mHtmlCrossPromotion;
	/**
	 * Current placement Event.
	 */
	private CrossPromotionPlacement		mCurrentPlacement;
	
	/**
	 * Constructor -> set the default value for the placement event.
	 */
	public CrossPromotionManager(AdManager pAdManager)
	{
		mAdManager = pAdManager;
		// Startup is the default placement, so a loaded promotion shows as soon as it arrives
		// unless a setter changes the placement before loading finishes.
		mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_STARTUP;
	}
	
	/**
	 * Each cross promotion has a separate 
	 * number to determine whether it can be shown again
	 * This method generates the full name for this "last shown" count
	 * 
	 * @param pPromotionName Name of the promotion
	 * @return full preference name
	 */
	private String getPromotionPreferenceName(String pPromotionName)
	{		
		// Key for the last-shown time. For example, promotion "abc" is stored under
		// "PromotionLastShown_abc". savePromotionShowTime writes this key and
		// checkIfReshowTimeHasPassed reads it.
		return "PromotionLastShown_"+pPromotionName;
	}
	
	/**
	 * If Html cross promotion is loaded, then show it.
	 */
	private void showCrossPromotion(boolean pIsStartup){
		// Does nothing until a load has been started, so an event arriving before then is dropped,
		// not queued.
		if(mHtmlCrossPromotion != null) {
			mHtmlCrossPromotion.showPromotion(pIsStartup);
		}
	}
	
	/**
	 * Show the cross promotion only, if the right time has passed
	 * @param pPromotionName
	 */
	public boolean checkIfReshowTimeHasPassed(String pPromotionName, int pHoursToWait){
		
		long promotionLastShown = 0;
		
		// Stored as a decimal string of epoch milliseconds, where "0" means never shown. A stored
		// value that is not a number makes parseLong throw NumberFormatException.
		promotionLastShown = Long.parseLong(AdManager.getPrefValueString(mAdManager.getActivity(), getPromotionPreferenceName(pPromotionName), "0"));
		
		
		// A wait of zero hours means show once only: after the first saved show this never returns
		// true again.
		if (promotionLastShown > 0) {
			if (pHoursToWait == 0) {
				return false;
			}
		}
		
		long currentTimeMillis = System.currentTimeMillis();
		long timeSinceShown = currentTimeMillis - promotionLastShown;
	    // Converts hours to milliseconds in long arithmetic; for example, 24 hours gives
	    // 86,400,000 ms. A never-shown promotion (0) always passes, since the current time exceeds
	    // any wait.
	    long completeWaitingMillis = pHoursToWait * 60L * 60 * 1000;
	    // The comparison is strictly greater, so the exact boundary millisecond still counts as
	    // too early.
	    if (timeSinceShown > completeWaitingMillis) {
	        return true;
	    } else {
	    	return false;
	    }
	   
	}
	/**
	 * Load the cross promotion.
	 */
	public void loadCrossPromotion(LinkListener pCallback)
	{
		
		if (mHtmlCrossPromotion != null)
		{
			mHtmlCrossPromotion = null;
		}
		
		mHtmlCrossPromotion = new HtmlCrossPromotionDialog(mAdManager, this, pCallback,this);
		// The startup counter defaults to 1 when it has never been stored.
		mHtmlCrossPromotion.execute(10000L, AdManager.getPrefValueInt(mAdManager.getActivity(), "startup_counter", 1));
		
		
	}
	
	
	
	/**
	 * The cross promotion handler
	 * Will be notified, when cross promotion is loaded
	 */
	@Override
	public void onCrossPromotionLoaded() {
		AdUtils.log("PROMO: on promo loaded, at placement "+mCurrentPlacement);
		// Only the startup placement shows on load. Every other placement waits for the matching
		// onEvent call.
		if (this.mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_STARTUP) {
			//show it immediately
			this.showCrossPromotion(true);
			
		}
	}
	
	/**
	 * Check if Cross promotion can be called by an specific event.
	 * @param pEvent
	 */
	public void onEvent(CrossPromotionEvent pEvent)
	{
		// Each event shows the promotion only when it matches the current placement; all other
		// combinations are ignored. Shows from here pass false, because true is passed only by
		// onCrossPromotionLoaded.
		switch(pEvent)
    	{
	    	case EVENT_GAME_COMPLETED: {
				// in case we registered that a promotion on game completed event,
				// we'll show it. 
				if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_FIRST_GAME) {
					this.showCrossPromotion(false);
				}
				
				break;
			}
	    	case EVENT_RECORD_ACHIEVED: {
				// in case we registered that a promotion on record achieved event,
				// we'll show it. 
	    		if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_RECORD){
	    			this.showCrossPromotion(false);
	    		}
				
				break;
				
			}
	    	case EVENT_CUSTOM_EVENT_1: {
	    		if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT1){
	    			this.showCrossPromotion(false);
	    		}
	    		break;
	    	}
	    	case EVENT_CUSTOM_EVENT_2: {
	    		if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT2){
	    			this.showCrossPromotion(false);
	    		}
	    		break;
	    	}
	    	case EVENT_CUSTOM_EVENT_3: {
	    		if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT3){
	    			this.showCrossPromotion(false);
	    		}
	    		break;
	    	}
	    	case EVENT_CUSTOM_EVENT_4: {
	    		if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT4){
	    			this.showCrossPromotion(false);
	    		}
	    		break;
	    	}
	    	case EVENT_CUSTOM_EVENT_5: {
	    		if (mCurrentPlacement == CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT5){
	    			this.showCrossPromotion(false);
	    		}
	    		break;
	    	}
    	}
	}
	
	/**
	 * Store the time by the name of the last opened cross promotion.
	 * @param pPromotionName
	 */
	public void savePromotionShowTime(String pPromotionName)
	{		
		
		Long now = System.currentTimeMillis();
		
		// Must stay a plain decimal number so Long.parseLong in checkIfReshowTimeHasPassed can
		// read it back.
		String timeString = "" + now;
		
		AdManager.setPrefValueString(mAdManager.getActivity(), getPromotionPreferenceName(pPromotionName), timeString);
		
	}
	
	
	
	
    /**
     * CrossPromotionPlacement enum specifying where
     * to show cross promotions.
     */
    public enum CrossPromotionPlacement {
    	/**
    	 * Show it on the startup
    	 */
    	PLACEMENT_SHOW_ON_STARTUP,
    	/**
    	 * Show it after the first game
    	 */
    	PLACEMENT_SHOW_AFTER_FIRST_GAME,
    	/**
    	 * Show it after the record
    	 */
    	PLACEMENT_SHOW_AFTER_RECORD,
    	/**
    	 * Show it after the custom event 1
    	 */
    	PLACEMENT_SHOW_ON_CUSTOM_EVENT1,
    	/**
    	 * Show it after the custom event 2
    	 */
    	PLACEMENT_SHOW_ON_CUSTOM_EVENT2,
    	/**
    	 * Show it after the custom event 3
    	 */
    	PLACEMENT_SHOW_ON_CUSTOM_EVENT3,
    	/**
    	 * Show it after the custom event 4
    	 */
    	PLACEMENT_SHOW_ON_CUSTOM_EVENT4,
    	/**
    	 * Show it after the custom event 5
    	 */
    	PLACEMENT_SHOW_ON_CUSTOM_EVENT5
        
    };
   
    /**
     * Set the event, which will fire the cross promotion
     * @param pPlacement
     */
    public void setCrossPromotionPlacement(CrossPromotionPlacement pPlacement) {
    	this.mCurrentPlacement = pPlacement;
    	
    }
    
    /**
     * Set the event, which will fire the cross promotion.
     * 1 = startup, 2 = after first game, 3 = after record, 4-8 = custom events 1-5.
     * @param pPlacementInt
     */
    public void setCrossPromotionPlacementInt(int pPlacementInt) {
    	// Numbers outside 1 to 8 leave the current placement unchanged.
    	if (pPlacementInt == 1) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_STARTUP;
    	}else if (pPlacementInt == 2) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_FIRST_GAME;
    	}else if (pPlacementInt == 3) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_AFTER_RECORD;
    	}else if (pPlacementInt == 4) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT1;
    	}else if (pPlacementInt == 5) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT2;
    	}else if (pPlacementInt == 6) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT3;
    	}else if (pPlacementInt == 7) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT4;
    	}else if (pPlacementInt == 8) {
    		this.mCurrentPlacement = CrossPromotionPlacement.PLACEMENT_SHOW_ON_CUSTOM_EVENT5;
    	}
    }
    
}
