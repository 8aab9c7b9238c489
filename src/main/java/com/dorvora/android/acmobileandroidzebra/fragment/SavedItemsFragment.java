/*
 * Shows saved items in four tabs, for downloads, materials, drafts and memos, with one child
 * fragment at a time inside fragment_layout. Account id, auth token and UUID come from the
 * newInstance arguments on first creation and from saved state after recreation;
 * onSaveInstanceState writes them back under the same keys. Each tab's click handler marks that
 * tab activated, swaps all four button backgrounds so only that tab uses a focused drawable, hides
 * the soft keyboard, and replaces the child with a newly built fragment. The download tab is shown
 * first.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;

import java.util.Arrays;
import java.util.List;

/**
 * 保存済みファイル一覧フラグメント
 */
public class SavedItemsFragment extends Fragment {
	/**
	 * Assigned in onCreate and refers to this fragment itself.
	 */
	private SavedItemsFragment instance;
    private LinearLayout fragmentLayout;

	private AppCompatButton downloadButton;
	private AppCompatButton materialsButton;
	private AppCompatButton draftButton;
    private AppCompatButton memoButton;


	private View progressBar;

    /**
     * Each field holds the last fragment created for its tab; a new one is built on every tab
     * click, and the previous one is dropped by replace.
     */
    private FileManagerFragment downloadFragment;
	private FileManagerFragment materialsFragment;
	private DraftListFragment draftFragment;
    private MemoSavedFragment memoFragment;


	// アカウント取得用に使用
	private String accountId;
	/**
	 * Passed to every child fragment; only the draft list also receives accountUUID.
	 */
	private String authToken;
	private String accountUUID;

	/**
	 * Uses the window token of the activity's focused view; when no view has focus, nothing is
	 * hidden. requireActivity throws if the fragment is not attached.
	 */
	private void hideSoftKeyboard() {
		View view = requireActivity().getCurrentFocus();
		InputMethodManager inputManager = (InputMethodManager) requireActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (view != null && inputManager != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The three keys must match those read in onCreate and written in onSaveInstanceState.
	 */
	public static Fragment newInstance(String accountId, String authToken,
										String accountUUID) {
		Fragment fragment = new SavedItemsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("accountId", accountId);
		bundle.putString("authToken", authToken);
		bundle.putString("accountUUID", accountUUID);

		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// 再生成時
		if (savedInstanceState != null) {
			// After recreation the values come from onSaveInstanceState rather than the arguments.
			this.accountId = savedInstanceState.getString("accountId");
			this.authToken = savedInstanceState.getString("authToken");
			this.accountUUID = savedInstanceState.getString("accountUUID");
		} else { // 初回生成時
			// On first creation the arguments must be present, so the fragment has to be created
			// through newInstance.
			this.accountId = getArguments().getString("accountId");
			this.authToken = getArguments().getString("authToken");
			this.accountUUID = getArguments().getString("accountUUID");
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_saved, container, false);
        fragmentLayout = view.findViewById(R.id.fragment_layout);

		downloadButton = view.findViewById(R.id.btn_download);
		materialsButton = view.findViewById(R.id.btn_materials);
		draftButton = view.findViewById(R.id.btn_draft);
        memoButton = view.findViewById(R.id.btn_memo);
		progressBar = view.findViewById(R.id.progress_bar);

        // The initial look matches a click on the download tab. The two outer buttons use their
        // own left or right drawables, and the focused and _unfocus variants mark the selection.
        highlightTab(R.id.btn_download);
        downloadButton.setBackgroundDrawable(requireContext()
                .getDrawable(R.drawable.btn_option_left_background));
        materialsButton.setBackgroundDrawable(requireContext()
                .getDrawable(R.drawable.btn_option_background_unfocus));
        draftButton.setBackgroundDrawable(requireContext()
                .getDrawable(R.drawable.btn_option_background_unfocus));
        memoButton.setBackgroundDrawable(requireContext()
                .getDrawable(R.drawable.btn_option_right_background_unfocus));

        // A child is added only when the container is empty. After recreation the child
        // FragmentManager restores the previous child, so no second one is stacked; in that case
        // downloadFragment stays null.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_layout) == null) {
            downloadFragment = (FileManagerFragment) FileManagerFragment.newInstanceForAccount(accountId, authToken);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // commitAllowingStateLoss commits even after state has been saved, and the transaction
            // can be lost if the state is restored.
            ft.add(R.id.fragment_layout, downloadFragment).commitAllowingStateLoss();
        }

		// 保存済みファイル一覧
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				highlightTab(R.id.btn_download);
				downloadButton.setBackgroundDrawable(requireContext()
						.getDrawable(R.drawable.btn_option_left_background));
				draftButton.setBackgroundDrawable(requireContext()
						.getDrawable(R.drawable.btn_option_background_unfocus));
				materialsButton.setBackgroundDrawable(requireContext()
						.getDrawable(R.drawable.btn_option_background_unfocus));
                memoButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_right_background_unfocus));
				hideSoftKeyboard();

			    downloadFragment = (FileManagerFragment) FileManagerFragment.newInstanceForAccount(accountId, authToken);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				// replace removes whatever child is currently in the container before adding the
				// new one.
				ft.replace(R.id.fragment_layout, downloadFragment).commitAllowingStateLoss();;
			}
		});

		// マテリアル
		materialsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightTab(R.id.btn_materials);
                downloadButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_left_background_unfocus));
                draftButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_background_unfocus));
                materialsButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_background));
                memoButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_right_background_unfocus));
				hideSoftKeyboard();

                // The materials tab builds its child with the same factory and arguments as the
                // download tab.
                materialsFragment = (FileManagerFragment) FileManagerFragment.newInstanceForAccount(accountId, authToken);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_layout, materialsFragment).commitAllowingStateLoss();;

			}
		});

		// 下書き一覧
		draftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                highlightTab(R.id.btn_draft);
                downloadButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_left_background_unfocus));
                draftButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_background));
                materialsButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_background_unfocus));
                memoButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_right_background_unfocus));
				hideSoftKeyboard();
                // Only the draft list is given accountUUID.
                draftFragment = DraftListFragment.newInstance(accountId, authToken, accountUUID);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_layout, draftFragment).commitAllowingStateLoss();;
			}
		});

        memoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightTab(R.id.btn_memo);
                downloadButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_left_background_unfocus));
                draftButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_background_unfocus));
                materialsButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_background_unfocus));
                memoButton.setBackgroundDrawable(requireContext()
                        .getDrawable(R.drawable.btn_option_right_background));
                hideSoftKeyboard();

                // The memo list gets the account id and token but not the UUID.
                memoFragment = MemoSavedFragment.newInstance(accountId, authToken, 0, false, null);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_layout, memoFragment).commitAllowingStateLoss();;
            }
        });

		return view;
	}

	/**
	 * 選択されたボタンをハイライトする
	 *
	 * @param selected 選択されたボタンのID
	 */
	private void highlightTab(int selected) {
		// Casting each AppCompatButton to its superclass Button lets all four share one list.
		List<Button> buttonList = Arrays.asList(new Button[] {
				(Button) downloadButton,
				(Button) materialsButton,
				(Button) draftButton,
                (Button) memoButton,
		});
		for (Button button : buttonList) {
			// Only the button whose id equals selected is activated; an id that is not one of the
			// four deactivates all of them.
			button.setActivated(button.getId() == selected);
		}
	}

	/**
	 * onPause and onResume only call through to the superclass.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Writes the account values under the keys onCreate reads when savedInstanceState is not null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("accountId", this.accountId);
		outState.putString("authToken", this.authToken);
		outState.putString("accountUUID", this.accountUUID);
	}
}
