package com.syvofen.nakedbrowserprolts;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public final class YesNoDialogPreference extends DialogPreference {

	public YesNoDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Stores the answer: Yes persists true and No persists false. The default is false.
		super.onDialogClosed(positiveResult);

		// If already true, store false first so that storing true again is a change
		if (getPersistedBoolean(false) == true && positiveResult == true) persistBoolean(false);
		persistBoolean(positiveResult);
	}

}
