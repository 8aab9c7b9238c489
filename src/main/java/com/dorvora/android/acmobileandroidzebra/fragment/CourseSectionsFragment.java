/*
 * Loads an account's root menu data through a view model and shows either a list of course
 * sections or an empty-program message, with a loading panel in between. Credentials come from the
 * fragment arguments or, when either is missing, from an AccountLoader. After the error dialog is
 * dismissed, the same load path runs again. When root data arrives, the observer writes static
 * state on ACMobileApplication and CourseSelectionActivity. It also reads the saved organization
 * from default SharedPreferences, using keys prefixed with the account id, and writes it back. The
 * host context must implement CourseSelectionListener, which is checked in onAttach, and it
 * receives each row selection.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.CourseMenuAdapter;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;
import com.dorvora.android.acmobileandroidzebra.item.MenuGroup;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.Organization;
import com.dorvora.android.acmobileandroidzebra.item.RootObject;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.HttpGetMenuList;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import app.net.DialogPrefs;

import app.dialog.DismissListener;

import app.async.AccountLoader;

import app.course.CourseViewModel;

import api.model2.LabelFlag;

import java.util.Locale;

/**
 * The errorDialog field used throughout is not declared here, so it comes from the
 * ErrorDialogFragment superclass; dismissals of that dialog come back through onDismiss.
 */
public class CourseSectionsFragment extends ErrorDialogFragment implements DismissListener {
    private Context context;
    private MenuObject[] menuObjects = null;
    /**
     * Set from the arguments, the AccountLoader callback or onAccountSelected; when both are
     * non-null, loads skip the loader, and accountId prefixes every per-account preference key.
     */
    private String accountId, authToken;
    private LinearLayout noProgramLayout;
    private LinearLayout listLayout;
    private LinearLayout loadingLayout;
    private LinearLayout selectProgramLayout;
    private ListView sectionsList;
    /**
     * Assigned in onAttach from the host context, so it is non-null once the fragment is attached.
     */
    CourseSelectionListener courseSelectionListener;
    CourseViewModel viewModel;

    /**
     * Read from the "programName" argument and passed to the adapter; it stays null without
     * arguments.
     */
    String programName;


    /**
     * The host gets the tapped row position, or 0 when a single course is auto-selected while an
     * exit is pending.
     */
    public interface CourseSelectionListener{
        void onCourseSelected(int position);
    }

    /**
     * Shows the error dialog only when the flag is enabled, the context is alive, the dialog
     * exists and DialogPrefs reports that no dialog is already showing, so repeated error
     * emissions do not stack dialogs.
     */
    private void onLoginStateChanged(LabelFlag login) {
        if (login.getEnabled() && CampusUtils.isContextAlive(requireContext()) && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Used by the onDismiss loader callback: stores the loaded credentials so later retries skip
     * the loader, then starts the root load.
     */
    private void onAccountSelected(AccountCredentials a) {
        accountId = a.getAccountId();
        authToken = a.getAuthToken();
        viewModel.loadRoot(accountId, authToken);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the same view model and its LiveData persist across view
        // recreation.
        viewModel = new ViewModelProvider(this).get(CourseViewModel.class);

        // Built only once. getDisplayLanguage names the language in the default locale, so only a
        // device whose name for its language is "English" gets the English title; any other
        // language gets the Japanese one.
        if (errorDialog == null) {
            String title;
            if (Locale.getDefault().getDisplayLanguage().equals("English")) {
                title = TextUtil.ERROR_ENG.getString();
            } else {
                title = TextUtil.ERROR_JAPAN.getString();
            }

            errorDialog = app.dialog.ErrorDialogFragment.newInstance(title, requireContext());
        }

        // Re-registered on every onCreate so that a dismissal always triggers the reload in
        // onDismiss.
        errorDialog.setDismissListener(this);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getContext();
        View rootView = inflater.inflate(R.layout.fragment_course_sections_list, container,
                false);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingProgressLinLa);
        noProgramLayout = (LinearLayout) rootView.findViewById(R.id.noProgramListLinLa);
        sectionsList = (ListView) rootView.findViewById(R.id.sectionsList);
        listLayout = (LinearLayout) rootView.findViewById(R.id.list_layout);

        selectProgramLayout = (LinearLayout) rootView.findViewById(R.id.llToolBarSelectProgram);

        // Missing keys leave the fields null, which sends the online path through AccountLoader.
        if (getArguments() != null) {
            accountId = getArguments().getString("accountId");
            authToken = getArguments().getString("authToken");
            programName = getArguments().getString("programName");
        }

        // Online: the loading panel shows and the list stays hidden until the root observer runs.
        if (NetworkStatus.isOnline(getContext(), true)) {
            loadingLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            sectionsList.setVisibility(View.GONE);

            if (accountId != null && authToken != null) {
                viewModel.loadRoot(accountId, authToken);
            } else {
                new AccountLoader(new AccountLoader.AccountCallback() {
                    @Override
                    public void onAccountLoaded(AccountCredentials a) {
                        accountId = a.getAccountId();
                        authToken = a.getAuthToken();
                        viewModel.loadRoot(accountId, authToken);
                    }
                }, getActivity()).execute("");
            }

            // Tied to the view lifecycle; a null root is ignored, which leaves the loading panel
            // visible.
            viewModel.rootLiveData.observe(getViewLifecycleOwner(), rootObject -> {
                if(rootObject == null){
                    return;
                }
                // Publishes the root and the built menu items as application-wide statics for
                // other screens.
                ACMobileApplication.rootObject = rootObject;
                ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(getActivity(), rootObject);

                // Whether the host activity has an exit pending decides below if the user is
                // pushed to pick a course.
                boolean showDialog = false;
                    if(getActivity() instanceof CourseSelectionActivity){
                    showDialog = ((CourseSelectionActivity)getActivity()).isExitPending();
                }

                loadingLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);

                // With no organizations, nothing more is set: the loading panel is hidden and the
                // list area shows empty.
                if (ACMobileApplication.rootObject != null && ACMobileApplication.rootObject.getOrganizations().length > 0) {

                    ImageItem[] imageItems = new ImageItem[ACMobileApplication.itemList.size()];
                    imageItems = ACMobileApplication.itemList.toArray(imageItems);
                    if (imageItems.length > 0) {
                        String itemCName = imageItems[0].getName();
                        itemCName = itemCName.replace("　", "").trim();

                        if (imageItems.length == 1 && "".equals(itemCName)) {
                            noProgramLayout.setVisibility(View.VISIBLE);
                        } else {
                            CourseMenuAdapter adapter = new CourseMenuAdapter(context, imageItems, programName);

                            sectionsList.setAdapter(adapter);
                            sectionsList.setVisibility(View.VISIBLE);
                            // A tap notifies the host and puts the screen back into the loading
                            // state while the host handles the choice.
                            sectionsList.setOnItemClickListener(
                                    new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View v,
                                                                int pos, long id) {
                                            courseSelectionListener.onCourseSelected(pos);
                                            loadingLayout.setVisibility(View.VISIBLE);
                                            listLayout.setVisibility(View.GONE);
                                            sectionsList.setVisibility(View.GONE);
                                        }
                                    });

                            // With one item the course is chosen directly; with several, a dialog
                            // asks for a choice and its only button does nothing beyond closing
                            // the dialog.
                            if (showDialog) {
                                if (imageItems.length == 1) {
                                    courseSelectionListener.onCourseSelected(0);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    builder.setMessage(R.string.selection_dialog_message);
                                    builder.setTitle(R.string.selection_dialog_title);

                                    builder.setNegativeButton(com.dorvora.android.acmobileandroidzebra.R.string.select,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                }
                                            });
                                    AlertDialog alertDialog = builder.create();
                                    // Button colours can only be set once the dialog is shown and
                                    // its buttons exist.
                                    alertDialog.setOnShowListener(dialog -> {
                                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
                                    });
                                    alertDialog.show();
                                }
                            }

                            // The saved organization defaults to 0 and the saved program name
                            // defaults to "". The same org value is used as the row index to
                            // highlight.
                            SharedPreferences prefManager = PreferenceManager
                                    .getDefaultSharedPreferences(context);

                            // Receiving the data back from preferences
                            int org = prefManager
                                    .getInt(accountId + "_org", 0);
                            String programSelected = prefManager
                                    .getString(
                                            accountId + "_programName", "");

                            adapter.setSelectedPosition(prefManager.getInt(accountId
                                    + "_org", org));

                            // Writes back the same values, copies org into
                            // "_selectedOrgForCourseList" and resets "beforPosition" to -1. For
                            // accountId "a1" and org 3 this writes "a1_org"=3,
                            // "a1_selectedOrgForCourseList"=3 and, if an organization with org 3
                            // exists, "portalDomain_3" set to its portal URL. If no organization
                            // matches, no portal key is written.
                            SharedPreferences.Editor editor = prefManager.edit();
                            editor.putString(accountId + "_programName",
                                    programSelected);
                            editor.putInt(accountId + "_org", org);
                            editor.putInt(
                                    accountId + "_selectedOrgForCourseList", org);
                            editor.putInt("beforPosition", -1);
                            for (Organization organisation : rootObject
                                    .getOrganizations()) {
                                if (organisation.getOrg() == org) {
                                    editor.putString(
                                            "portalDomain_" + org,
                                            organisation
                                                    .getPortalUrl());
                                    break;
                                }
                            }

                            // apply() commits the edits asynchronously, so reads elsewhere right
                            // after this line may briefly see old values.
                            editor.apply();

                            // is we get some valid data call this
                            if (!programSelected.equals("")) {
                                ACMobileApplication.mainMenus = menuObjects;
                                // The loop does not break, so if several organizations share the
                                // saved name, the last one's groups win.
                                for (Organization anOrganization : rootObject
                                        .getOrganizations()) {
                                    if (anOrganization.getName()
                                            .equals(programSelected)) {
                                        MenuGroup[] menuGroups = anOrganization
                                                .getCampuses();

                                        // Index 0 is skipped. Groups named "Campus", "Community"
                                        // or "Support" fill the matching static menu arrays, and a
                                        // later group with the same name overwrites an earlier
                                        // one.
                                        for (int k = 1; k < menuGroups.length; k++) {
                                            if (menuGroups[k].getName().equals(
                                                    "Campus")) {
                                                CourseSelectionActivity.courseMenuItems = menuGroups[k]
                                                        .getMenuItems();
                                            }
                                            if (menuGroups[k].getName().equals(
                                                    "Community")) {
                                                CourseSelectionActivity.courseMenuItemsAlt = menuGroups[k]
                                                        .getMenuItems();
                                            }
                                            if (menuGroups[k].getName().equals(
                                                    "Support")) {
                                                CourseSelectionActivity.sideMenus = menuGroups[k]
                                                        .getMenuItems();
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty item list also counts as having no program.
                        noProgramLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            // Offline: no load is attempted and the root observer is not registered, so only the
            // loading panel is hidden.
            if (loadingLayout.getVisibility() == View.VISIBLE)
                loadingLayout.setVisibility(View.GONE);
        }

        // Registered in both connectivity branches, so error flags are handled even when offline.
        viewModel.errorLiveData.observe(getViewLifecycleOwner(), this::onLoginStateChanged);

        return rootView;
    }

    @Override
    public void onDismiss(){
        if(accountId != null && authToken != null){
            viewModel.loadRoot(accountId, authToken);
        }else {
            new AccountLoader(new AccountLoader.AccountCallback() {
                @Override
                public void onAccountLoaded(AccountCredentials a) {
                    onAccountSelected(a);
                }
            }, getActivity()).execute("");
        }
    }

    /**
     * Works only after onCreateView has set selectProgramLayout; a null argument fails when it is
     * unboxed.
     */
    public void setSelectProgramVisible(Boolean isVisible) {
        // Adjust the toolbar visibility.
        selectProgramLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            courseSelectionListener = (CourseSelectionListener)context;
        }catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " OnCourseSectionSelectedListener not implemented");
        }
    }
}
