/*
 * Builds, caches and shows a modal agreement dialog made entirely in code. It has a header with an
 * icon and title, a scrolling body of agreement text, a checkbox that gates the Agree button, and
 * Agree and Cancel buttons. show stores the listener, gets the dialog from create and shows it.
 * The state lives in static fields (the dialog, the context it was built for and the listener), so
 * all callers share it. Agree reports onEULAAccepted and Cancel reports onEULACanceled.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.talrira.fsadsdk.R;

public class EULADialog {
	
	private static final String DIALOG_TITLE = "Acme Games EULA";
	private static final String OK_BUTTON_TEXT = "Agree";
	private static final String CANCEL_BUTTON_TEXT = "Cancel";
	private static final String EULA_TEXT = "Acme Games may assign or delegate its rights and obligations under the Terms and/or the Acme Games Privacy Policy, in whole or in part, to any person or entity at any time without your consent. You may not assign or delegate rights or obligations under the Terms or Privacy Policy without Acme Games\u2019s prior written consent.\n\n \n\nAcme Games may publish additional policies related to specific games. Your right to use such game is subject to those specific policies and terms. These Terms, any supplemental policies of Acme Games and any documents expressly incorporated by reference herein (including the Acme Games Privacy Policy), contain the entire understanding of You and Acme Games, and supersede all prior understanding between You and Acme Games.\n\n\nPlease read the complete EULA:\nhttp://acme-games.example/eula/";
	/**
	 * Body text of the dialog; its web addresses are turned into tappable links when the dialog is
	 * built.
	 */
	private static final String EULA_TEXT2 = "End User License Agreement\n\n"
				+ "- You must be at least 13 years old to use this service.\n"
				+ "- If you are under 18, you represent that your parent/guardian/legal "
				+ "representative has reviewed and agreed these terms and you have permission " 
				+ "to use this service.\n"
				+ "- You are responsible for all costs incurred while using the service.\n"
				+ "- Service may update automatically.\n"
				+ "- Service may be limited or discontinued at any time.\n"
				+ "- You are responsible for your behavior in the Service.\n"
				+ "- Hacking or modifying the service is not allowed.\n"
				+ "- You can buy virtual money with real money if you are at least 18 "
				+ "years old (or of other legal age under applicable laws). All purchases " 
				+ "are final and non-refundable.\n"
				+ "- You may freely upload captions (such as audio, video and screenshots) "
				+ "to online services such as Facebook or YouTube for non-commercial use.\n"
				+ "- Acme Games or the ad networks we use may collect data about your use " 
				+ "of the service to improve the service and give you more relevant ads. "
				+ "Type of data collected typically includes: Operating system, phone model, "
				+ "country, and advertiser id. " 
				+ "\n\n"
				+ "Full EULA at http://acme-games.example/eula/\nFull Privacy Policy at http://acme-games.example/privacy/"
				+ "\n\n";
	private static final String CHECKBOX_TEXT = "Agree terms and conditions";
	
	/**
	 * One dialog is cached for the whole process. create returns it as is for the same context
	 * until a button clears it; another context (a recreated Activity) gets a new one.
	 */
	private static Dialog mDialog = null;
	/**
	 * Compared by reference, not with equals, in create to decide whether the cached dialog can be
	 * reused.
	 */
	private static Context mDialogContext = null;
	/**
	 * Replaced on every show. The button handlers read it at click time, so the latest caller gets
	 * the result even when a cached dialog is shown again.
	 */
	private static EULAListener mEulaListener = null;
	
	private static Dialog create(Context context)
	{
		if(mDialog != null && mDialogContext == context) {
			return mDialog;
		}

		mDialogContext = context;
		mDialog = new Dialog(context);
		// With both flags off, the back key and outside touches cannot close the dialog; only the
		// Agree and Cancel handlers dismiss it.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		
		TableLayout contentLayout = new TableLayout(context);
		TableLayout rootLayout = new TableLayout(context);
		rootLayout.setPadding(-7, 0, -7, -7);
		
		LinearLayout header = new LinearLayout(context);
        header.setPadding(0, 0, 0, 0);
        ImageView iconview = new ImageView(context);
        iconview.setBackgroundResource(R.drawable.icon_fingersoftheader);
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(DIALOG_TITLE);
        title.setPadding(50, 20, 0, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        header.addView(iconview);
        header.addView(title);
        header.setBackgroundResource(R.drawable.headerbox);

        contentLayout.setBackgroundResource(R.drawable.backgroundbox02);
        contentLayout.setPadding(50, 50, 50, 50);
        
        // Text view with EULA
        TextView eulaText = new TextView(context);
        		
        SpannableString s = new SpannableString(EULA_TEXT2);
        // Linkify marks web addresses as clickable spans; the LinkMovementMethod set below makes
        // taps on them open, without which they would only be styled.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        
        eulaText.setText(s);
        eulaText.setMovementMethod(LinkMovementMethod.getInstance());
        contentLayout.addView(eulaText);
		
		// Final because the checkbox listener, an inner class, enables and recolours it.
		final Button okButton = new Button(context);
		Button cancelButton = new Button(context);
		
		okButton.setBackgroundResource(R.drawable.button_grey);   
		cancelButton.setBackgroundResource(R.drawable.button_green);
		
		CheckBox cb = new CheckBox(context);
		cb.setText(CHECKBOX_TEXT);
		LinearLayout llhorizontal = new LinearLayout(context);
		llhorizontal.addView(cb);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The Agree button is usable only while the box is ticked, and its background
				// switches between green and grey to match; it starts disabled and grey.
				okButton.setEnabled(isChecked);
				if(isChecked) {
					okButton.setBackgroundResource(R.drawable.button_green); 
				} else {
					okButton.setBackgroundResource(R.drawable.button_grey); 
				}
			}
		});
		
		// Scaling shrinks the drawn buttons to 80% without changing the space they take in the
		// footer.
		okButton.setScaleX(0.8f);
		okButton.setScaleY(0.8f);
		
		cancelButton.setScaleX(0.8f);
		cancelButton.setScaleY(0.8f);
		
		okButton.setText(OK_BUTTON_TEXT);
		okButton.setEnabled(false);
		cancelButton.setText(CANCEL_BUTTON_TEXT);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pButtonView) {
				
				// Dismisses before reporting acceptance, so the listener runs with the dialog
				// already closed.
				mDialog.dismiss();
				if (mEulaListener != null) {
					mEulaListener.onEULAAccepted();
				}
				mDialog = null;
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pButtonView) {
				// With no listener set, Cancel does nothing and the dialog stays open, since the
				// back key and outside touches cannot close it either.
				if(mEulaListener != null) {
					mDialog.dismiss();
					mEulaListener.onEULACanceled();
					mDialog = null;
				}
			}
		});
		
		LinearLayout footer = new LinearLayout(context);
		TableLayout footerContent = new TableLayout(context);
		footer.addView(okButton);
		footer.addView(cancelButton);
		footer.setBackgroundResource(R.drawable.backgroundbox_footer);
		
		footerContent.addView(llhorizontal);
		footerContent.addView(footer);
		
		// The text scrolls inside its own view, while the header and footer are siblings in
		// rootLayout and stay in place.
		ScrollView rootview = new ScrollView(context);
		rootview.setFillViewport(false);
		rootview.addView(contentLayout);
		
		rootview.setMinimumHeight(300);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		
		rootLayout.addView(header);
		rootLayout.addView(rootview);
		rootLayout.addView(footerContent);
		
		// Must run before addContentView, because Android rejects window feature requests once
		// content has been added; it removes the default title bar so only the custom header
		// shows.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mDialog.addContentView(rootLayout, lp);
		
		return mDialog;
	}
	
	/**
	 * Show a Dialog box
	 * @param context The calling Activity
	 * @param pEulaListener Receive callbacks.
	 */
	public static void show(Context context, EULAListener pEulaListener) {
		mEulaListener = pEulaListener;
		// create may return the cached dialog; show uses the field that create sets rather than
		// its return value.
		create(context);
		mDialog.show();
	}
	
}
