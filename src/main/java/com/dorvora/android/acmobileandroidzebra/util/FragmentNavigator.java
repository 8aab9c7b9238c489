/*
 * Static helpers that pass fragment and course events to the hosting activity, clear a stored
 * portal domain, and add a message or loading dialog fragment. The event methods act only when the
 * context is the expected activity type; a null or other context does nothing.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.activity.CourseItemActivity;
import com.dorvora.android.acmobileandroidzebra.activity.FragmentControlActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.AirCampusLoadingDialogFragment;

public class FragmentNavigator {

	public static void updateFragmentControl(Context context, String fragmentName, boolean destroyFragment) {
		
		if (context == null) {
			return;
		}

		if (context instanceof FragmentControlActivity) {
			((FragmentControlActivity)context).onFragmentStatusChanged(fragmentName, destroyFragment);
		}
	}


	public static void setFragmentControlFlag(Context context, boolean calendarUpdated) {

		if (context == null) {
			return;
		}

		if (context instanceof FragmentControlActivity) {
			((FragmentControlActivity)context).onFragmentVisibilityChanged(calendarUpdated);
		}
	}
	
	
	public static void clearPortalDomain(Context context, String userName) {
		
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    // A user with no stored organisation gives -1, so the key cleared becomes
	    // "portalDomain_-1"; for "u1_org" = 7, "portalDomain_7" is set to "".
	    int orgId = pref.getInt(userName + "_org", -1);

	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("portalDomain_" + orgId, "");
	    // apply updates the in-memory preferences at once and writes to disk in the background.
	    editor.apply();
	}
	
	
	public static void updateCourseItem(Context context, String courseId, String courseItemId, String version, String projectId) {
		
		if (context == null) {
			return;
		}
		
		if (context instanceof CourseItemActivity) {
			((CourseItemActivity)context).reportError(courseId, courseItemId, version, projectId);
		}
		
	}


	public static AirCampusLoadingDialogFragment showMessageDialog(FragmentManager fragmentManager, int messageId, String tag) {
		AirCampusLoadingDialogFragment dialog = AirCampusLoadingDialogFragment.newInstance();
		
		Bundle args = new Bundle();
		args.putInt("messageId", messageId);
		
		dialog.setArguments(args);
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Added without a container and under a tag, so it can later be found with
		// findFragmentByTag; commit runs later, after this method returns the dialog.
		fragmentTransaction.add(dialog, tag);
		fragmentTransaction.commit();
		
		return dialog;
	}

	public static AirCampusLoadingDialogFragment showLoadingDialog(FragmentManager fragmentManager, int messageId, String tag) {
		// Same dialog and arguments as showMessageDialog.
		return showMessageDialog(fragmentManager, messageId, tag);
	}
	
}
