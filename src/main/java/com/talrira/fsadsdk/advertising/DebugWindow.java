/*
 * Shows a floating, draggable debug popup over the Activity where a tester picks an ad type
 * (banner, interstitial or video) and sees the current provider name for it. From there they can
 * step to the next provider, request an ad, load an interstitial or force the current provider.
 * Each control forwards to an AdManager debug method keyed by mCurrentAdType and then refreshes
 * the provider label.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fssdk.account.AccountManager;

public class DebugWindow {
	/**
	 * The radio button ids equal the AD_TYPE values below, so the checked id is passed straight to
	 * setCurrentAdType as an ad type; for example, Video id 102 becomes AD_TYPE_VIDEO.
	 */
	private final static int RADIO_BANNER_ID = 100;
	
	private final static int RADIO_INTERSTITIAL_ID = 101;
	private final static int RADIO_VIDEO_ID = 102;

	public final static int AD_TYPE_BANNER = 100;
	public final static int AD_TYPE_INTERSTITIAL = 101;
	public final static int AD_TYPE_VIDEO = 102;
	
	// Debug Window
	private static PopupWindow mPopupWindow;
	private AdManager mAdManager;
	private Handler mMessageHandler;
	/**
	 * When createView builds the popup, this is replaced by the Activity's decor root view, which
	 * then sizes and anchors the popup and is reused by the radio listener.
	 */
	private View mParentView;
	private int mCurrentAdType = AD_TYPE_BANNER;
	
	private TextView mProviderNameText;
	
	private AccountManager mAccountManager;
	
	public DebugWindow(View pParentView, AdManager pAdManager, Handler pHandler) {
		mAdManager = pAdManager;
		mMessageHandler = pHandler;
		mParentView = pParentView;

		createView();
	}

	private void createView() {
		AdUtils.log("creating popup view");
		// The popup field is static, so only one popup exists per process; a later instance
		// returns here without building its controls until dismiss clears the field.
		if (mPopupWindow != null) {
			AdUtils.log("Popup window already created!");
			return;
		}
		
		// Create a simple layout for the debug popup menu
		Activity activity = mAdManager.getActivity();
		TableLayout layout = new TableLayout(activity);

		// Add text field to show current ad provider
		mProviderNameText = new TextView(activity);
		layout.addView(mProviderNameText);
		updateAdProviderName();

		// Button to switch to the next provider
		Button btnNextProvider = new Button(activity);
		btnNextProvider.setText("Next provider");
		btnNextProvider.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pView) {
				nextProvider();
			}
		});
		layout.addView(btnNextProvider);

		// Button to request ad from current provider
		Button btnRequestAd = new Button(activity);
		btnRequestAd.setText("Request ad");
		btnRequestAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pView) {
				requestNextAd();
			}
		});
		
		Button btnLoadAd = new Button(activity);
		btnLoadAd.setText("Load ad");
		btnLoadAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View pView) {
				loadInterstitialAd();
			}
		});
		// Hidden until the Interstitial radio button is checked.
		btnLoadAd.setVisibility(View.GONE);
		
		layout.addView(btnRequestAd);
		layout.addView(btnLoadAd);

		// CheckBox to force current ad provider
		CheckBox cbForceProvider = new CheckBox(activity);
		cbForceProvider.setText("Force provider");
		cbForceProvider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
				forceCurrentProvider(pIsChecked);
			}
		});
		layout.addView(cbForceProvider);

		// Radio Group to set default ad type
		RadioGroup radioGroup = new RadioGroup(activity);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		
		RadioButton rb1 = new RadioButton(activity);
		rb1.setId(RADIO_BANNER_ID);
		rb1.setText("Banner");
		RadioButton rb2 = new RadioButton(activity);
		rb2.setId(RADIO_INTERSTITIAL_ID);
		rb2.setText("Interstitial");
		RadioButton rb3 = new RadioButton(activity);
		rb3.setId(RADIO_VIDEO_ID);
		rb3.setText("Video");
		

		mCurrentAdType = AD_TYPE_BANNER;
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			  public void onCheckedChanged(RadioGroup group, int checkedId) {
			    // Interstitial shows the Load ad button and grows the popup to the full parent
			    // height; other types hide it and use 85%. Width stays at 28%, so a 1080x1920
			    // parent gives 302x1920 or 302x1632.
			    if(checkedId == RADIO_INTERSTITIAL_ID)
			    {
			    	btnLoadAd.setVisibility(View.VISIBLE);
			    	
			    	int width = (int) (mParentView.getWidth() * 0.28f);
					int height = (int) (mParentView.getHeight() * 1.00f);		
					mPopupWindow.update(width, height);
			    }else
			    {
			    	btnLoadAd.setVisibility(View.GONE);
			    	
			    	int width = (int) (mParentView.getWidth() * 0.28f);
					int height = (int) (mParentView.getHeight() * 0.85f);		
					mPopupWindow.update(width, height);
			    }
			    setCurrentAdType(checkedId);
			  }
		});

		radioGroup.addView(rb1);
		radioGroup.addView(rb2);
		radioGroup.addView(rb3);
		
		layout.addView(radioGroup);

		// ARGB colour with 0x90 alpha, so the background is partly transparent.
		layout.setBackgroundColor(0x90909090);

		// Move popup
		layout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					// move the popup to the touch position
					case MotionEvent.ACTION_MOVE: {
						
						// Raw coordinates are screen-based, so the popup's top-left corner follows
						// the finger; passing -1 for width and height keeps the current size.
						int mx = (int) event.getRawX();
					    int my = (int) event.getRawY();
					    
						mPopupWindow.update(mx, my, -1, -1, true);
						
						break;
					}

				}
				// Every touch on the background is consumed, including the down event, which keeps
				// the following move events arriving.
				return true;
			}
		});

		
		mPopupWindow = new PopupWindow();
		mPopupWindow.setContentView(layout);
		
		mParentView = mAdManager.getActivity().getWindow().getDecorView().getRootView();
		mPopupWindow.setWidth((int) (mParentView.getWidth() * 0.28f));
		mPopupWindow.setHeight((int) (mParentView.getHeight() * 0.85f));		
		mPopupWindow.update();

		// A dropdown normally sits below its anchor; shifting it up by the root view's height
		// places it at the root view's top-left corner.
		mPopupWindow.showAsDropDown(mParentView, 0, - mParentView.getHeight());
		// Checked only after mPopupWindow exists, because the radio listener calls update on it;
		// the check also hides Load ad and sets the banner ad type.
		rb1.setChecked(true);
	}
	
	private void loadInterstitialAd() {
		mAdManager.loadInterstitial();
	}
	
	private void updateAdProviderName() {
		String name = mAdManager.getCurrentAdProviderName(mCurrentAdType);
		// A null name from AdManager is shown as unknown.
		if (name == null) {
			name = "unknown";
		}
		mProviderNameText.setText(name);
	}
	
	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	public void forceCurrentProvider(boolean pForceCurrentProvider) {
		mAdManager._debugForceAdProvider(mCurrentAdType, pForceCurrentProvider);
	}

	public void nextProvider() {
		// Each debug action refreshes the label afterwards, so it shows the provider AdManager
		// reports for the current ad type.
		mAdManager._debugChangeNextProvider(mCurrentAdType);
		updateAdProviderName();
	}

	public void requestNextAd() {
		mAdManager._debugRequestNextAd(mCurrentAdType);
		updateAdProviderName();
	}

	public void setCurrentAdType(int pAdType) {
		mCurrentAdType = pAdType;
		updateAdProviderName();
	}
}
