/*
 * Builds a draggable test panel in a popup that fires AccountManager calls chosen by radio
 * buttons. createView() lays out a table with four radio buttons, an ok button, Data and Slot text
 * fields and a public-slot checkbox. It then shows the popup over the Activity's root view.
 * Listeners keep mCurrentAction and mPublicSlot in step with the controls, and the ok button reads
 * them and the fields to choose the call. The popup is static and shared by all instances until
 * dismiss() clears it.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class TestWindow {
	
	private static PopupWindow mPopupWindow;
	private View mParentView;
	private AdManager mAdManager;
	private AccountManager mAccountManager;
	private boolean mPublicSlot = false;
	private CheckBox mSlotBox;
	
	/**
	 * These constants serve both as the radio buttons' view ids and as action codes, since the
	 * group listener stores the checked view id straight into mCurrentAction.
	 */
	private static final int RADIO_REGISTER_ID = 100;
	private static final int RADIO_VALIDATE_ID = 101;
	private static final int RADIO_READ_ID = 102;
	private static final int RADIO_WRITE_ID = 103;
	
	private int mCurrentAction = RADIO_REGISTER_ID;
	private EditText mDataText;
	private EditText mSlotText;
	
	/**
	 * The parent view passed in only sizes the label and field columns; createView later points
	 * mParentView at the root view.
	 */
	public TestWindow(View parentView, AdManager adManager, AccountManager accountManager, Handler handler) {
		mAdManager = adManager;
		mParentView = parentView;
		mAccountManager = accountManager;
		
		createView();
	}
	
	private void createView() {
		AdUtils.log("creating popup view");
		// A second instance returns here while the static popup exists, leaving its own fields and
		// controls unset.
		if (mPopupWindow != null) {
			AdUtils.log("Popup window already created!");
			return;
		}
		
		final Activity activity = mAdManager.getActivity();
		TableLayout tableLayout = new TableLayout(activity);
		
		RadioGroup group = new RadioGroup(activity);
		group.setOrientation(LinearLayout.VERTICAL);
		
		RadioButton registerButton = new RadioButton(activity);
		registerButton.setId(RADIO_REGISTER_ID);
		registerButton.setText("Register");
		
		RadioButton validateButton = new RadioButton(activity);
		validateButton.setId(RADIO_VALIDATE_ID);
		validateButton.setText("Validate");
		
		RadioButton readButton = new RadioButton(activity);
		readButton.setId(RADIO_READ_ID);
		readButton.setText("Read");
		
		RadioButton writeButton = new RadioButton(activity);
		writeButton.setId(RADIO_WRITE_ID);
		writeButton.setText("Write");
		
		group.addView(registerButton);
		group.addView(validateButton);
		group.addView(readButton);
		group.addView(writeButton);
		
		tableLayout.addView(group);
		
		Button okButton = new Button(activity);
		okButton.setText("ok");
		okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AccountManager.log("Current action " + mCurrentAction);
					
					switch(mCurrentAction) {
					// Register starts a Facebook login, not a Talrira registration.
					case RADIO_REGISTER_ID:
						mAccountManager.loginToFacebook();
						break;
					case RADIO_VALIDATE_ID:
						
						AccountManager.log("validating device");
						
						// The Data field's text is passed unchanged as the validation code, and
						// friend data is requested with argument 0 right after.
						String code = mDataText.getText().toString();
						mAccountManager.validateDevice(code);
						mAccountManager.getFriendData(0);
						break;
					case RADIO_READ_ID:
						// The Slot field must hold a decimal integer. An empty or non-numeric
						// value reads nothing.
						int slot;
						try {
							slot = Integer.parseInt(mSlotText.getText().toString());
						} catch (NumberFormatException e) {
							break;
						}
						if (mPublicSlot)
							mAccountManager.fetchPublicData(slot);
						else 
							mAccountManager.fetchPrivateData(slot);
						break;
					// Write logs out of Talrira and does not write any data.
					case RADIO_WRITE_ID:
						mAccountManager.logoutTalrira();
						break;
					}
				}
		});
		
		tableLayout.addView(okButton);
		
		TextView dataTV = new TextView(activity);
		dataTV.setText("Data");
		
		mDataText = new EditText(activity);

		TextView slotTV = new TextView(activity);
		slotTV.setText("Slot");
		
		TableRow tableRow = new TableRow(activity);
		tableRow.addView(dataTV);
		tableRow.addView(slotTV);
		
		// Each column is half of 58% of the parent width, less 20 pixels; for a 1000-pixel parent,
		// (int)(580.0) / 2 - 20 gives 270.
		dataTV.setWidth((int) (mParentView.getWidth() * 0.58f) / 2 - 20);
		slotTV.setWidth((int) (mParentView.getWidth() * 0.58f) / 2 - 20);
		
		tableRow.setMinimumWidth((int)(mParentView.getWidth() * 0.58f));
		
		tableLayout.addView(tableRow);
		
		TableRow fieldRow = new TableRow(activity);
		mSlotText = new EditText(activity);
		mDataText.setWidth((int) (mParentView.getWidth() * 0.58f) / 2 - 20);
		mSlotText.setWidth((int) (mParentView.getWidth() * 0.58f) / 2 - 20);
		fieldRow.addView(mDataText);
		fieldRow.addView(mSlotText);
		
		tableLayout.addView(fieldRow);
		
		mSlotBox = new CheckBox(activity);
		mSlotBox.setText("public slot");
		mSlotBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPublicSlot = isChecked;
				}
		});
		tableLayout.addView(mSlotBox);
		
		// This listener is registered before registerButton is checked at the end, so that initial
		// check passes through here and sets mCurrentAction to RADIO_REGISTER_ID.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mCurrentAction = checkedId;
				}
		});
		
		// ARGB value: alpha 0x90 makes the grey panel partly see-through.
		tableLayout.setBackgroundColor(0x90909090);
		
		// dragging the layout moves the popup window
		tableLayout.setOnTouchListener(new View.OnTouchListener()  {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						int downX = (int)event.getX();
						int downY = (int)event.getY();
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						// The popup's top-left corner is moved to the finger's raw screen
						// position; -1 for width and height keeps the current size.
						int x = (int)event.getRawX() - 0;
						int y = (int) event.getRawY() - 0;
						
						mPopupWindow.update(x, y, -1, -1, true);
						break;
					}
					}
					
					// Consuming the touch-down makes the moves that follow come here.
					return true;
				}
		});
			
		mPopupWindow = new PopupWindow();

		mPopupWindow.setContentView(tableLayout);
		// From here on the popup is sized against the Activity's root decor view, not the view
		// passed to the constructor.
		mParentView = mAdManager.getActivity().getWindow().getDecorView().getRootView();
		mPopupWindow.setWidth((int)(mParentView.getWidth() * 0.58f));
		mPopupWindow.setHeight((int)(mParentView.getHeight() * 1.0f));
		// Being focusable lets the Data and Slot fields take keyboard input.
		mPopupWindow.setFocusable(true);

		mPopupWindow.update();
		// Offsetting by minus the root height places the popup's top at the root view's top
		// instead of below it.
		mPopupWindow.showAsDropDown(mParentView, 0, -mParentView.getHeight());
		
		registerButton.setChecked(true);
	}
	
	/**
	 * Clearing the static field lets the next TestWindow build a new popup.
	 */
	public void dismiss() {
		if (mPopupWindow == null)
			return;
		
		mPopupWindow.dismiss();
		mPopupWindow = null;
	}
	
}
