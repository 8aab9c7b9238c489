/*
 * Hosts a four-way pane switcher: one child container shows the file list, the materials list, the
 * draft list or the saved-memo list, and four buttons are styled to mark which one is showing.
 * Child panes report back through a PageListener. Their onTabSelected calls showTab, which removes
 * the current child and adds a new pane, and their setTabState is relayed to the parent
 * LectureListener. Toolbar events from the panes pass on to a DownloadAllListener. Build the
 * fragment with newInstance, because onCreate reads the arguments whenever there is no saved
 * state, and call setListener before events arrive, or they are dropped.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;

public class DownloadAllFragment extends Fragment implements FileManagerFragment.ToolbarListener {

	/**
	 * Key used both in the arguments and in saved state for the flag that lets the first pane
	 * forward one tab state to the parent.
	 */
	public static String ARG_INIT_ALL_DOWNLOAD = "INIT_ALL_DOWNLOAD";
    private LinearLayout fileLayout;
	private RelativeLayout headerLayout;
	private DownloadAllFragment selfRef;
	private AppCompatButton downloadButton;
	private AppCompatButton materialsButton;
	private AppCompatButton draftCourseButton;
	private AppCompatButton memoCourseButton;
    private FileManagerFragment fileManagerFragment;
	private FileManagerFragment materialFragment;
    private String accountId;
	private String authToken;
    private Integer courseId;
	private String draftKey;
	private View progressBar;
    /**
     * Receives tab enablement and the tab index. It is set only by the listener constructor and
     * null-checked at every use.
     */
    private LectureTopFragment.LectureListener parentListener;
	/**
	 * Set from ARG_INIT_ALL_DOWNLOAD. While it is true, the first pane's setTabState is
	 * forwarded to the parent once, and then the flag is cleared.
	 */
	private boolean pendingFileManager = false;
	private DraftListFragment draftListFragment;
	private MemoSavedFragment memoSavedFragment;
	/**
	 * Receives collapse, load-finished and show-loading events. It is set through setListener and
	 * null-checked before each call.
	 */
	private DownloadAllListener listener;

    public DownloadAllFragment() {
    }

    /**
     * Only this constructor fills parentListener; the empty constructor leaves it null, so no tab
     * state reaches a parent.
     */
    public DownloadAllFragment(LectureTopFragment.LectureListener listener) {
        parentListener = listener;
    }

    /**
     * Packs the inputs into arguments for onCreate. A null courseId is left out of the bundle, so
     * onCreate reads it back as 0 through the default of getInt.
     */
    public static Fragment newInstance(Integer courseId, String accountId, String authToken, boolean initAllDownload, LectureTopFragment.LectureListener listener) {
        Fragment fragment = new DownloadAllFragment(listener);
        Bundle args = new Bundle();
        if (courseId != null)
            args.putInt("courseId", courseId);
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putBoolean(ARG_INIT_ALL_DOWNLOAD, initAllDownload);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selfRef = this;
        // Saved state wins over the arguments, so after recreation the ids and the still-pending
        // flag come from onSaveInstanceState, not from newInstance.
        if (savedInstanceState != null) {
            this.accountId = savedInstanceState.getString("accountId");
            this.authToken = savedInstanceState.getString("authToken");
            this.courseId = savedInstanceState.getInt("courseId");
			this.pendingFileManager = savedInstanceState.getBoolean(ARG_INIT_ALL_DOWNLOAD);
        } else {
            this.accountId = this.getArguments().getString("accountId");
            this.authToken = this.getArguments().getString("authToken");
            this.courseId = this.getArguments().getInt("courseId");
			this.pendingFileManager = this.getArguments().getBoolean(ARG_INIT_ALL_DOWNLOAD);
        }

	}

	/**
	 * Toolbar callback from a pane: a finished list refresh is passed on as onLoadFinished.
	 */
	@Override
	public void onListRefreshed() {
		if (this.listener != null)
			this.listener.onLoadFinished();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_download_all, container, false);
        fileLayout = (LinearLayout) fragmentView.findViewById(R.id.fragment_layout_all_download);
        downloadButton = (AppCompatButton) fragmentView.findViewById(R.id.btn_download);
		materialsButton = (AppCompatButton) fragmentView.findViewById(R.id.btn_materials);
		draftCourseButton = (AppCompatButton)fragmentView.findViewById(R.id.btn_draft_course);
		memoCourseButton = (AppCompatButton)fragmentView.findViewById(R.id.btn_memo_course);
        progressBar = fragmentView.findViewById(R.id.progress_bar);
		headerLayout = (RelativeLayout) fragmentView.findViewById(R.id.rlHeader);
		// Start state: the download button is marked active and disabled, which is the condition
		// restoreFileManager checks before rebuilding, and the materials button stays clickable.
		// The left drawable gets the focused style and the other three the unfocused style.
		downloadButton.setActivated(true);
		materialsButton.setActivated(false);
		downloadButton.setEnabled(false);
        materialsButton.setEnabled(true);
		downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background));
		materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
		draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
		memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));
        fileManagerFragment = (FileManagerFragment) FileManagerFragment.newInstanceForAccount(this.accountId, this.authToken);
        // The first pane is always the file manager. Its listener forwards setTabState only
        // while pendingFileManager is set.
        fileManagerFragment = (FileManagerFragment) FileManagerFragment.newInstance(courseId, this.accountId, this.authToken, true, new FileManagerFragment.PageListener() {
			@Override
			public void onTabSelected(final int tab) {
				showTab(tab);
			}

			@Override
			public void setTabState(boolean liveEnabled, boolean zoomInEnabled, int tab) {
				if (pendingFileManager) {
					if (parentListener != null) {
						parentListener.setTabsEnabled(liveEnabled, zoomInEnabled, tab);
					}
					pendingFileManager = false;
				}
			}
		});
        // The first pane goes under the tag FileManagerFragment into the container that showTab
        // and restoreFileManager later clear.
        getChildFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_layout_all_download, fileManagerFragment, "FileManagerFragment")
				.commit();
		// Apart from the pending flag, the parent is told at once to enable both tabs with tab 3.
		if (parentListener != null)
			parentListener.setTabsEnabled(true, true, 3);
        // Toolbar events from the file manager come back to onListRefreshed and setCollapsible
        // here.
        fileManagerFragment.setToolbarListener(this);
        return fragmentView;
    }

    /**
     * Saves the same keys that onCreate reads back. courseId is never null here because onCreate
     * fills it from getInt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountId", this.accountId);
        outState.putString("authToken", this.authToken);
        outState.putInt("courseId", this.courseId);
		outState.putBoolean(ARG_INIT_ALL_DOWNLOAD, this.pendingFileManager);
    }

	/**
	 * Toolbar callback: the collapsible state from the pane is passed on unchanged as
	 * onStateChanged.
	 */
	@Override
	public void setCollapsible(Boolean visible) {
		if (this.listener != null)
		this.listener.onStateChanged(visible);
	}

	/**
	 * Rebuilds the file manager pane only while downloadButton is disabled, as onCreateView leaves
	 * it. Unlike the first pane, this one forwards every setTabState call to the parent.
	 */
	public void restoreFileManager() {
		if(!downloadButton.isEnabled()) {
			// Clears whatever pane now sits in the container before the rebuilt one is added. Each
			// change is its own commit, and the commits run in the order they are made.
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_layout_all_download);
			if (fragment != null) {
				getChildFragmentManager().beginTransaction().remove(fragment).commit();
			}
			fileManagerFragment = (FileManagerFragment) FileManagerFragment.newInstance(this.courseId, this.accountId, this.authToken, true, new FileManagerFragment.PageListener() {
				@Override
				public void onTabSelected(final int tab) {
					showTab(tab);
				}
				@Override
				public void setTabState(boolean liveEnabled, boolean zoomInEnabled, int tab) {
					if (parentListener != null) {
						parentListener.setTabsEnabled(liveEnabled, zoomInEnabled, tab);
					}
				}
			});
			fileManagerFragment.setToolbarListener(this);
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_layout_all_download, fileManagerFragment, "FileManagerFragment")
					.commit();
		}
	}
    /**
     * Switches the container to the pane for the given position: 2 shows materials, 3 drafts, 4
     * saved memos, and any other value the file list. Each branch removes the current child,
     * restyles the four buttons so only the chosen one uses a focused drawable, builds a fresh
     * pane whose onTabSelected calls back here, and adds it. For example, position 4 fires
     * onShowLoading, removes the current pane, highlights the right-hand memo button and adds a
     * MemoSavedFragment tagged MemoSavedFragment.
     */
    private void showTab(int position){
		// Before any pane changes, the parent gets both tabs enabled with tab 3 and then the
		// requested index.
		if (parentListener != null) {
			parentListener.setTabsEnabled(true, true, 3);
			parentListener.setTabIndex(position);
		}
			// Looked up once before the switch. It may be null when the container is empty, and
			// then only the add runs.
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_layout_all_download);
			switch(position){
				case 2:
					if (fragment != null) {
						getChildFragmentManager().beginTransaction().remove(fragment).commit();
					}
					downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
					materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background));
					draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
					memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));
					// Materials reuse FileManagerFragment with the same arguments as the file
					// list. They differ only in the tag MaterialFragment and the highlighted
					// button.
					this.materialFragment = (FileManagerFragment) FileManagerFragment.newInstance(this.courseId, this.accountId, this.authToken, true, new FileManagerFragment.PageListener() {
						@Override
						public void onTabSelected(final int tab) {
							showTab(tab);
						}
						@Override
						public void setTabState(boolean liveEnabled, boolean zoomInEnabled, int tab) {
							if (parentListener != null) {
								parentListener.setTabsEnabled(liveEnabled, zoomInEnabled, tab);
							}
						}
					});
					this.materialFragment.setToolbarListener(this);
					getChildFragmentManager().beginTransaction().add(R.id.fragment_layout_all_download, materialFragment, "MaterialFragment").commit();
					break;
				case 3:
					// onShowLoading fires only for the draft and memo tabs, not for files or
					// materials.
					if(listener != null)
						listener.onShowLoading();
					if (fragment != null) {
						getChildFragmentManager().beginTransaction().remove(fragment).commit();
					}
					downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
					materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
					draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background));
					memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));
					this.draftListFragment = DraftListFragment.newInstanceWithListener(this.accountId, this.authToken, this.draftKey, this.courseId, true, new FileManagerFragment.PageListener() {
						@Override
						public void onTabSelected(final int tab) {
							showTab(tab);
						}
						@Override
						public void setTabState(boolean liveEnabled, boolean zoomInEnabled, int tab) {
							if (parentListener != null) {
								parentListener.setTabsEnabled(liveEnabled, zoomInEnabled, tab);
							}
						}
					});
					// Unlike the file panes, the draft pane is handed this fragment through
					// setListener instead of setToolbarListener.
					this.draftListFragment.setListener(this);
					getChildFragmentManager().beginTransaction().add(R.id.fragment_layout_all_download, this.draftListFragment, "DraftListFragment").commit();
					break;
				case 4:
					if(listener != null)
						listener.onShowLoading();
					if (fragment != null) {
						getChildFragmentManager().beginTransaction().remove(fragment).commit();
					}
					downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
					materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
					draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
					memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background));
					this.memoSavedFragment = MemoSavedFragment.newInstance(this.accountId, this.authToken, this.courseId, true, new FileManagerFragment.PageListener() {
						@Override
						public void onTabSelected(final int tab) {
							showTab(tab);
						}
						@Override
						public void setTabState(boolean liveEnabled, boolean zoomInEnabled, int tab) {
							if (parentListener != null) {
								parentListener.setTabsEnabled(liveEnabled, zoomInEnabled, tab);
							}
						}
					});
					// The memo pane is handed this fragment through setMemoListCallback instead of
					// setToolbarListener.
					this.memoSavedFragment.setMemoListCallback(this);
					getChildFragmentManager().beginTransaction().add(R.id.fragment_layout_all_download, this.memoSavedFragment, "MemoSavedFragment").commit();
					break;
				// Positions other than 2, 3 and 4, including 0 and 1, all rebuild the file list
				// and put the focused drawable back on the left button.
				default:
					if (fragment != null) {
						getChildFragmentManager().beginTransaction().remove(fragment).commit();
					}
					downloadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background));
					materialsButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
					draftCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_background_unfocus));
					memoCourseButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));
					this.fileManagerFragment = (FileManagerFragment) FileManagerFragment.newInstance(this.courseId, this.accountId, this.authToken, true, new FileManagerFragment.PageListener() {
						@Override
						public void onTabSelected(final int tab) {
							showTab(tab);
						}
						@Override
						public void setTabState(boolean liveEnabled, boolean zoomInEnabled, int tab) {
							if (parentListener != null) {
								parentListener.setTabsEnabled(liveEnabled, zoomInEnabled, tab);
							}
						}
					});
					this.fileManagerFragment.setToolbarListener(this);
					getChildFragmentManager().beginTransaction().add(R.id.fragment_layout_all_download, this.fileManagerFragment, "FileManagerFragment").commit();
			}
	}
	public void setListener(DownloadAllListener listener) {
		this.listener = listener;
	}
	/**
	 * Callbacks for the host: onStateChanged comes from setCollapsible, onLoadFinished from
	 * onListRefreshed, and onShowLoading from showTab.
	 */
	public interface DownloadAllListener {
		void onStateChanged(Boolean state);
		void onLoadFinished();
		void onShowLoading();
	}
}
