package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.receiver.ConnectionReceiver;
import com.dorvora.android.acmobileandroidzebra.util.DeviceUtils;
import com.dorvora.android.acmobileandroidzebra.util.IntentKeys;

import app.dialog.DismissListener;

import java.util.Objects;

import connection.ConnectionStateListener;

public class NoticeFragment extends ErrorDialogFragment implements DismissListener, ConnectionStateListener, TextWatcher {
    private String accountId;
    private String authToken;
    private AppCompatButton unreadButton;
    private AppCompatButton importantButton;
    private AppCompatButton allButton;
    private UnreadNoticeFragment2 unreadFragment;
    private UnreadNoticeFragment importantFragment;
    private UnreadNoticeFragment3 allFragment;
    private ConnectionReceiver connectionReceiver;
    private TextView networkFailedText;
    private EditText searchEditText;
    private ImageView clearTextIcon;
    /**
     * Static, so the keyword is shared by every instance and outlives this fragment. The child
     * tabs get it only through searchActiveTab.
     */
    public static String searchKeyword = "";
    public static Fragment newInstance(String accountId, String authToken, Integer courseId, boolean isNotices) {
        Fragment fragment = new NoticeFragment();

        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putBoolean(IntentKeys.fromCourseAnnouncementKey, isNotices);
        // Left out when null, so onCreate reads 0 and maps it back to null.
        if (courseId != null) {
            args.putInt("courseId", courseId);
        }

        fragment.setArguments(args);
        return fragment;
    }
    private LinearLayout fragmentLayout;
    private Integer courseId = null;
    private Fragment currentFragment;
    private boolean isFiltered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A saved state is read with the same keys as the arguments, so both branches restore the
        // same fields.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            courseId = savedInstanceState.getInt("courseId");
            isFiltered = savedInstanceState.getBoolean(IntentKeys.fromCourseAnnouncementKey);
        } else {
            // Arguments are expected from newInstance. A fragment built any other way has a null
            // bundle here.
            Bundle args = getArguments();
            accountId = args.getString("accountId");
            authToken = args.getString("authToken");
            courseId = args.getInt("courseId");
            isFiltered = args.getBoolean(IntentKeys.fromCourseAnnouncementKey);
        }
        // Bundle.getInt returns 0 for a missing key, and "courseId" is only stored when non-null,
        // so 0 is read back as "no course". A real course id of 0 therefore also becomes null.
        if (courseId == 0) {
            courseId = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        fragmentLayout = view.findViewById(R.id.fragment_layout);
        unreadButton = view.findViewById(R.id.unread_btn);
        importantButton = view.findViewById(R.id.important_btn);
        allButton = view.findViewById(R.id.all_btn);
        networkFailedText = view.findViewById(R.id.tvNetworkFailed);
        searchEditText = view.findViewById(R.id.edSearchNotice);
        clearTextIcon = view.findViewById(R.id.ivClearText);
        searchEditText.addTextChangedListener(this);
        clearTextIcon.setOnClickListener(this::onClearClicked);
        searchEditText.setOnEditorActionListener(this::onSearchAction);

        // The activated flag marks the selected tab, and refreshContent and searchActiveTab read
        // it to find that tab. The selected button is also disabled so it cannot be clicked again.
        // The all tab starts selected, matching the child added below.
        unreadButton.setActivated(false);
        importantButton.setActivated(false);
        allButton.setActivated(true);

        unreadButton.setEnabled(true);
        importantButton.setEnabled(true);
        allButton.setEnabled(false);

        allButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background));
        importantButton
                .setBackgroundDrawable(
                        requireContext().getDrawable(R.drawable.btn_option_background_unfocus)
                );
        unreadButton.setBackgroundDrawable(
                requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus)
        );

        // The all tab is the only child created eagerly. The other tabs are created on their first
        // click.
        currentFragment = allFragment = (UnreadNoticeFragment3) UnreadNoticeFragment3.newInstance(accountId, authToken, courseId, isFiltered);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_notice_layout, allFragment).commit();
        requireActivity().sendBroadcast(new Intent("UNREAD_NOTICE"));
        unreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unreadButton.setActivated(true);
                importantButton.setActivated(false);
                allButton.setActivated(false);

                unreadButton.setEnabled(false);
                importantButton.setEnabled(true);
                allButton.setEnabled(true);
                allButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus)
                        );

                importantButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_background_unfocus)
                        );
                unreadButton
                        .setBackgroundDrawable(
                            requireContext().getDrawable(R.drawable.btn_option_right_background)
                        );
                // On the first visit the tab is created and replaces the current child. On later
                // visits it is shown again and reloaded with the current keyword.
                if (unreadFragment == null) {
                    unreadFragment = (UnreadNoticeFragment2) UnreadNoticeFragment2.newInstance(accountId, authToken, courseId, isFiltered);
                    getChildFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_notice_layout, unreadFragment).commit();
                    currentFragment = unreadFragment;
                }
                else {
                    showFragment(unreadFragment);
                    searchActiveTab();
                }
            }
        });
        importantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unreadButton.setActivated(false);
                importantButton.setActivated(true);
                allButton.setActivated(false);

                unreadButton.setEnabled(true);
                importantButton.setEnabled(false);
                allButton.setEnabled(true);
                allButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus)
                        );

                importantButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_background)
                        );
                unreadButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus)
                        );
                if (importantFragment == null) {
                    importantFragment = (UnreadNoticeFragment) UnreadNoticeFragment.newInstance(accountId, authToken, courseId, isFiltered);
                    getChildFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_notice_layout, importantFragment).commit();
                    currentFragment = importantFragment;
                }
                else {
                    showFragment(importantFragment);
                    searchActiveTab();
                }
            }
        });
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unreadButton.setActivated(false);
                importantButton.setActivated(false);
                allButton.setActivated(true);

                unreadButton.setEnabled(true);
                importantButton.setEnabled(true);
                allButton.setEnabled(false);
                allButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_left_background)
                        );
                importantButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_background_unfocus)
                        );
                unreadButton
                        .setBackgroundDrawable(
                                requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus)
                        );
                if (allFragment == null) {
                    allFragment = (UnreadNoticeFragment3) UnreadNoticeFragment3.newInstance(accountId, authToken, courseId, isFiltered);
                    getChildFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_notice_layout, allFragment).commit();
                    currentFragment = allFragment;
                }
                else {
                    showFragment(allFragment);
                    searchActiveTab();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requireActivity().unregisterReceiver(connectionReceiver);
    }

    /**
     * Refreshes the content of the currently active tab immediately
     */
    public void refreshContent() {
        // Commits are asynchronous, so the container may still hold another tab's child than the
        // activated button implies. The instanceof checks skip the refresh in that case.
        Fragment fragmentToRefresh = getChildFragmentManager().findFragmentById(R.id.fragment_notice_layout);
        if (fragmentToRefresh != null) {
            if (allButton.isActivated()) {
                if (fragmentToRefresh instanceof UnreadNoticeFragment3) {
                    ((UnreadNoticeFragment3) fragmentToRefresh).onRefresh();
                }
            } else if (importantButton.isActivated()) {
                if (fragmentToRefresh instanceof  UnreadNoticeFragment) {
                    ((UnreadNoticeFragment) fragmentToRefresh).onRefresh();
                }
            } else {
                if (fragmentToRefresh instanceof UnreadNoticeFragment2) {
                    ((UnreadNoticeFragment2) fragmentToRefresh).onRefresh();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putBoolean(IntentKeys.fromCourseAnnouncementKey, isFiltered);
        // Left out when null, which onCreate turns back into null through the 0 check.
        if (courseId != null) {
            outState.putInt("courseId", courseId);
        }
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Connectivity changes reach this fragment through onNetworkStateChanged.
        connectionReceiver = new ConnectionReceiver(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        requireActivity().registerReceiver(connectionReceiver, filter);
    }

    @Override
    public void onNetworkStateChanged(boolean isNetworkFailed) {
        if (!isNetworkFailed) {
            networkFailedText.setVisibility(View.VISIBLE);
        } else {
            networkFailedText.setVisibility(View.GONE);
            refreshContent();
        }
    }

    private void showFragment(Fragment fragment) {
        // The current child is removed rather than hidden, so only one tab fragment stays attached
        // at a time.
        getChildFragmentManager().beginTransaction().remove(currentFragment).add(R.id.fragment_notice_layout, fragment).commit();
        // Kept in step with the container so the next tab switch removes the right child.
        currentFragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The keyword is updated on every edit, but a search only runs on the IME search action,
        // the clear icon or a tab switch.
        searchKeyword = s.toString();
        if (!searchKeyword.isEmpty()) {
            clearTextIcon.setVisibility(View.VISIBLE);
        } else {
            clearTextIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the field and reloads the active tab with no keyword.
     */
    private void onClearClicked(View v) {
        searchEditText.setText("");
        searchKeyword = "";
        searchActiveTab();
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // An empty keyword does not search and only shows a hint. The keyboard is hidden in
            // both cases.
            if (!Objects.equals(searchKeyword, "")) {
                searchActiveTab();
            } else {
                Toast.makeText(
                                requireContext(),
                                getString(R.string.please_enter_a_keyword),
                                Toast.LENGTH_LONG
                        )
                        .show();
            }
            DeviceUtils.hideKeyboard(requireContext(), searchEditText);
            searchEditText.clearFocus();
            // Returning true consumes the search action so the IME does not handle it further.
            // Other actions fall through with false.
            return true;
        }
        return false;
    }

    /**
     * Only call this when the fragment for the activated tab exists. The all tab exists from
     * onCreateView, and the other tabs only reach this after their first creation. The true flag
     * is passed on every search.
     */
    private void searchActiveTab() {
        if (allButton.isActivated()) {
            allFragment.loadNotices(searchKeyword, true);
        } else if (importantButton.isActivated()) {
            importantFragment.loadNotices(searchKeyword, true);
        } else if (unreadButton.isActivated()) {
            unreadFragment.loadNotices(searchKeyword, true);
        }
    }

}
