// Stand-in for the Smaato base ad view.
package com.smaato.soma;

import android.content.Context;
import android.view.ViewGroup;

public class BaseView extends ViewGroup {
	public BaseView(Context context) { super(context); }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {}
}
