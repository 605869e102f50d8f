// Stand-in for Google sign-in's options (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// the stand-in sign-in screen needs none of them, so the builder only chains.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.HasOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static final class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
