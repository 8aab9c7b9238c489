/*
 * Shows a list of the accounts that reacted, with their count, in a dialog. newInstance stores the
 * accounts in the arguments, onCreateDialog copies them into the adapter's list and sets the count
 * label, and onStart makes the window transparent and full width. show adds the fragment with a
 * state-loss-tolerant commit and logs instead of throwing.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.AccountThumbsUpAdapter;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.Accounts;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.util.ArrayList;
import java.util.Objects;

public class ThumbsUpDialogFragment extends DialogFragment
{
	private AccountThumbsUpAdapter thumbsUpAdapter;
	/**
	 * Backing list shared with the adapter; it is filled only from the arguments in
	 * onCreateDialog.
	 */
	private ArrayList<Accounts>    accounts = new ArrayList<>();

	public static ThumbsUpDialogFragment newInstance(ArrayList<Accounts> accountsList)
	{
		Bundle args = new Bundle();
		ThumbsUpDialogFragment fragment = new ThumbsUpDialogFragment();
		// Stored under "ACCOUNTS", the key onCreateDialog reads back, so the list survives
		// fragment re-creation.
		args.putParcelableArrayList("ACCOUNTS", accountsList);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A transparent window background leaves only the layout's own drawing visible; getDialog
		// must be non-null here or requireNonNull throws.
		Objects.requireNonNull(getDialog()).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Objects.requireNonNull(getDialog()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getContext());
		dialog.setContentView(R.layout.list_thumbsup_dialog);
		RecyclerView tRecyclerView = dialog.findViewById(R.id.rvListThumbsup);
		TextView     tvThumbsup    = dialog.findViewById(R.id.tvThumbsup);

		if (getArguments() != null)
		{
			// Expects the arguments set by newInstance; the list is appended to, not replaced.
			accounts.addAll(getArguments().getParcelableArrayList("ACCOUNTS"));
		}

		// The label is the number of accounts followed by a space, for example "3 " for three
		// accounts.
		tvThumbsup.setText(accounts.size() + " ");
		thumbsUpAdapter = new AccountThumbsUpAdapter(getContext(), accounts);
		tRecyclerView.setAdapter(thumbsUpAdapter);
		tRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		tRecyclerView.setHasFixedSize(true);

		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag){
		try {
			FragmentTransaction beginTransaction = manager.beginTransaction();
			beginTransaction.add(this, tag);
			// commitAllowingStateLoss lets the dialog be added even after the host's state is
			// saved, where a plain commit would throw.
			beginTransaction.commitAllowingStateLoss();
		}
		catch (IllegalStateException e) {
			// Any IllegalStateException left is logged, and the dialog is then not shown.
			AppLog.errorTagged(ThumbsUpDialogFragment.class, e.getMessage());
		}
	}
}
