/*
 * A WebView that carries a learning parameter object, a transaction learning parameter object and
 * a learning-dialog flag for its holder. The two parameter fields start as null and the flag
 * starts as false; the getters and the setter only read or write these fields.
 */
package com.dorvora.android.acmobileandroidzebra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.TxLearningParams;

import java.io.Serializable;

public class ACWebView extends WebView implements Serializable {
	
	/**
	 * Pins the serialized class version so that instances written and read by different builds of
	 * this class match.
	 */
	private static final long serialVersionUID = 7470027713294915885L;
	/**
	 * Returned as-is by getCurrentLearningParams and is null until assigned.
	 */
	private LearningParams currentLearningParams;
	private TxLearningParams currentTxLearningParams;
	private boolean showLearningDialog;

	public ACWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		showLearningDialog = false;
	}
	
	public ACWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		showLearningDialog = false;
    }

	public LearningParams getCurrentLearningParams() {
		return currentLearningParams;
	}

	public TxLearningParams getCurrentTxLearningParams() {
		return currentTxLearningParams;
	}

	public void setShowLearningDialogFlag(boolean showLearningDialog) {
		this.showLearningDialog = showLearningDialog;
	}
}
