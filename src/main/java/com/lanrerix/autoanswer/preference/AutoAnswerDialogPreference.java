/*
 * A DialogPreference that adds no behavior; both constructors only pass the context, XML
 * attributes and optional style to the superclass.
 */
package com.lanrerix.autoanswer.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class AutoAnswerDialogPreference extends DialogPreference {

	public AutoAnswerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoAnswerDialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

}
