package com.talrira.fsadsdk.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * All device information concerning the game.
 */
public class DeviceCapabilities {

	//Key for supported Hardware Architecture.
	public static final String CPU_ARCHITECTURE = "cpu";
	//Key for supported Android Version.
	public static final String ANDROID_VERSION = "drdver";
	//Key for supported resolutions.
	public static final String DEVICE_RESOLUTION = "res"; //320x240, 600x400,..
	//Key for the device models.
	public static final String DEVICE_MODEL = "device"; //nexus_7_2013
	//Key for supported devices.
	public static final String DEVICE_TYPE = "device_type"; //phone/tablet
	
	//Map with all device capabilities.
	static Map<String,String> mCapabilities = new HashMap<String,String>()
	{{ 
		// All five keys start with empty values, so the map and the request string carry every key
		// before detection runs.
		put(CPU_ARCHITECTURE,""); 
		put(ANDROID_VERSION,"");
		put(DEVICE_RESOLUTION,"");
		put(DEVICE_MODEL,"");
		put(DEVICE_TYPE,"");
	}};
	
	/**
	 * Retrieve all device information.
	 * @param pActivity The Activity
	 */
	@SuppressLint("NewApi")
	public static void detectCapabilities(Activity pActivity)
    {
    	// The map is cleared first, so if a step below throws, the keys after it are absent rather
    	// than empty.
    	mCapabilities.clear();
        try
        {                      	
        	//Get CPU Architecture
        	String arch = System.getProperty("os.arch").toLowerCase();
        	mCapabilities.put(CPU_ARCHITECTURE, arch);      	
            
        	//Get Android Version
        	mCapabilities.put(ANDROID_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        	
        	//Get device name
        	mCapabilities.put(DEVICE_MODEL, getDeviceModel().replaceAll(" ", "_"));
        	
        	//Resolution
        	int width;
        	int height;
        	Point size = new Point();
			WindowManager w = pActivity.getWindowManager();
			// Display.getSize exists from API 13; older versions fall back to the display's own
			// width and height.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				w.getDefaultDisplay().getSize(size);
				width = size.x;
				height = size.y;
			}
			else
			{
				Display d = w.getDefaultDisplay();
				width = d.getWidth();
				height = d.getHeight();
			}

			mCapabilities.put(DEVICE_RESOLUTION, width+"x"+height);
			
			//Device type
			mCapabilities.put(DEVICE_TYPE, getDeviceType(pActivity));
 
         }
         catch(Exception e)
         {
        	AdUtils.log("Problem determining device capabilities");
        	e.printStackTrace();
         }
    }
	
	/**
	 * Return the device capabilities as a map.
	 * @return The device capabilities
	 */
	public static Map<String,String> getDeviceCapabilitiesAsMap(){
		return mCapabilities;
	}
	
	/**
	 * All device information as request params.
	 * @return Device information
	 */
	public static String getDeviceCapabilitiesAsRequestParams(){
		String devcap = "";
		boolean notFirst = false;
		// Entries follow HashMap iteration order, which is not fixed, giving for example
		// "cpu=armv7l&res=1080x1920&...". The flag puts "&" before every entry but the first.
		for (Map.Entry<String, String> entry : mCapabilities.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			
			if(notFirst) {
				devcap+="&";
			}	

			notFirst = true;
			
			devcap+=(key+"="+value);


		}
		return devcap;	
	}
	
	/**
	 * Return the upper-case device model, prefixed by the manufacturer if the model doesn't start with it.
	 * @return Device model
	 */
	static String getDeviceModel()
    {
		String manufacturer = Build.MANUFACTURER.toUpperCase();
	    String model = Build.MODEL.toUpperCase();
	    // For example, manufacturer "FOO" with model "BAR 2" gives "FOO BAR 2", while model "FOO
	    // BAR 2" is returned as is. detectCapabilities then turns the spaces into underscores.
	    if (model.startsWith(manufacturer)) {
	        return model;
	    } else {
	        return manufacturer + " " + model;
	    }
    }
	
	public static String getDeviceType(Context activity){
		
		int screenSize = activity.getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK;

		String deviceType = "";
		// The masked size is 1 small, 2 normal, 3 large, 4 xlarge or 0 undefined, so undefined
		// counts as a phone.
		if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			//smartphone
			deviceType = "phone";
		}else{
			//tablet
			deviceType = "tablet";
		}

		return deviceType;
		
	}
	
	public static boolean isUnitySupported(){
		String cpuarch = mCapabilities.get(CPU_ARCHITECTURE);
		// This is a substring match, so "armv7l" also counts. It relies on detectCapabilities
		// having filled the map.
		if (cpuarch.contains("armv7")) {
			return true;
		}else{
			return false;
		}
	}
}
