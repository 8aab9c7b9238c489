/*
 * An EditText that passes every selection or cursor change to one optional listener before the
 * framework's own handling runs.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CursorEditText extends AppCompatEditText {

	/**
	 * Receives the new selection bounds; equal start and end values mean a plain cursor with no
	 * selected text.
	 */
	public interface OnSelectionChangedListener {
		void onSelectionChanged(int selStart, int selEnd);
	}

	private OnSelectionChangedListener selectionListener;

	public CursorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CursorEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(selStart, selEnd);
		}

		super.onSelectionChanged(selStart, selEnd);
	}

	/**
	 * Replaces any earlier listener, and passing null stops the notifications.
	 */
	public void setOnSelectionChangedListener(OnSelectionChangedListener listner) {
		selectionListener = listner;
	}
}
