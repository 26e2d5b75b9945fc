package com.syvofen.nakedbrowserprolts;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public final class YesNoDialogPreference extends DialogPreference {

	public YesNoDialogPreference(Context c, AttributeSet a) {
		super(c, a);
	}

	@Override
	protected void onDialogClosed(boolean r) {
		// Stores the answer: Yes persists true and No persists false. The default is false.
		super.onDialogClosed(r);

		// If already true, store false first so that storing true again is a change
		if (getPersistedBoolean(false) == true && r == true) persistBoolean(false);
		persistBoolean(r);
	}

}
