// Stand-in for Google Play services' client (com.google.android.gms.common.api.GoogleApiClient):
// nothing to connect to here, so it only lets the sign-in code build and drop it.
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class GoogleApiClient {
	public abstract void disconnect();

	public static final class Builder {
		public Builder(Context context) {
		}

		public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient() {
				@Override
				public void disconnect() {
				}
			};
		}
	}
}
