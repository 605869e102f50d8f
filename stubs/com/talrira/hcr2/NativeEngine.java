// Stands in for the game's native engine, which is not here: it receives the activity's calls and the
// SDKs' callbacks, logs each with its values and keeps them in received.
package com.talrira.hcr2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeEngine
{
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public static void call(String name, Object... values)
	{
		String call = name + "(" + TextUtils.join(", ", Arrays.asList(values)) + ")";
		Log.i("hcr2 - Engine", call);
		received.add(call);
	}
}
