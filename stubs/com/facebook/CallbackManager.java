// Stand-in for the Facebook SDK's callback manager (com.facebook.CallbackManager): the activity
// hands its results to it, and it passes each to the flow registered for that request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new Impl();
		}
	}

	/** What a flow registers to get the result of the screen it opened. */
	interface ResultCallback {
		void onActivityResult(int resultCode, Intent data);
	}

	class Impl implements CallbackManager {
		private final Map<Integer, ResultCallback> mCallbacks = new HashMap<Integer, ResultCallback>();

		public void registerCallback(int requestCode, ResultCallback callback) {
			mCallbacks.put(requestCode, callback);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			ResultCallback callback = mCallbacks.get(requestCode);
			if (callback == null) {
				return false;
			}
			callback.onActivityResult(resultCode, data);
			return true;
		}
	}
}
