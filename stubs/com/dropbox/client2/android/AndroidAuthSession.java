/*
 * Stand-in for the Android session of Dropbox's first SDK, whose Android jar no registry serves.
 * Its sign-in cannot be reached here, so it never succeeds. Only what DropBoxAuthenticator calls.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		super(appKeyPair, type, accessTokenPair);
	}

	/** There is no Dropbox sign-in to open here. */
	public void startAuthentication(Context context) {
	}

	public boolean authenticationSuccessful() {
		return false;
	}

	public void finishAuthentication() throws IllegalStateException {
		throw new IllegalStateException("No Dropbox sign-in has finished");
	}
}
