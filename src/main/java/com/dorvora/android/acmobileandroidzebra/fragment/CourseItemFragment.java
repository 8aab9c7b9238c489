/*
 * Shows a course's item outline for one filter, fetched as JSON from one of two list URLs chosen
 * by the "version" argument. newInstance packs the account, token, course id and version into
 * arguments, and onCreateView reads the account and token back out. loadOutline is called from
 * onResume, from the error dialog's dismissal and from each filter menu item through
 * reloadOutline. The JsonLoadTask callback parses the "outline" array into items and switches
 * between the empty view and the RecyclerView. The filter string is shared by the menu, the
 * request URL and the saved instance state.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DismissListener;
import app.net.DialogPrefs;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.CourseItemParser;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is the list of a class.
 */
public class CourseItemFragment extends ErrorDialogFragment implements DismissListener {

    private View rootView;
    private ArrayList items;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private View emptyView;
    /**
     * Read from the arguments in onCreateView; loadOutline URL-encodes both, so onCreateView must
     * run before the first load in onResume.
     */
    private String accountId;
    private String authToken;
    private int pageOffset = 0;
    /**
     * Filter code sent as flt: "0" all, "1" open, "3" ended, "4" unread, matching the menu items
     * built in onCreateOptionsMenu; restored from saved state in onCreate.
     */
    private String filter = "0";

    private MenuItem allMenuItem;
    private MenuItem openMenuItem;
    private MenuItem unreadMenuItem;
    private MenuItem endedMenuItem;

    /**
     * Callback interface.
     */
    public interface CourseItemListener {
    }

    private CourseItemListener listener = null;

    /**
     * loadOutline calls this on every load, so each request gets its own JsonLoadTask with a fresh
     * listener.
     */
    private JsonLoadTask createOutlineCallback() {

        JsonLoadTask courseItemOutlineCallBack =
                new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
                    @Override
                    public void onRequestStart() {
                        // Show loading overlay
                        CampusUtils.showProgressBar((AppCompatActivity) getActivity());
                    }

                    @Override
                    public void onWorkStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onResult(Map<String, Object> mapResult) {
                        Exception error;
                        // Dismiss loading overlay
                        CampusUtils.hideLoading((AppCompatActivity) getActivity());
                        // The result map carries a boolean under "result"; when it is true "json"
                        // holds the response object, otherwise "error" holds the exception to log.
                        boolean result = (boolean) mapResult.get("result");

                        if (result) {
                            JSONObject json = (JSONObject) mapResult.get("json");
                            try {
                                // Check this class console design.
                                int courseOutlineVersion = getArguments().getInt("version");
                                CourseItemParser parser = new CourseItemParser(courseOutlineVersion);
                                JSONArray rows = json.getJSONArray("outline");
                                // Parses the whole "outline" array with an empty string as the
                                // second argument and replaces any previous list.
                                setItems(parser.parseItems(rows, ""));
                            } catch (JSONException ex) {
                                AppLog.error(ex.getLocalizedMessage());
                            }
                            // If the JSON had no "outline" array, or parsing threw before any list
                            // was set, items is still null; an empty list lets updateEmptyView
                            // call isEmpty and show the empty view.
                            if (getItems() == null) {
                                setItems(new ArrayList());
                            }
                            updateEmptyView();
                        } else {
                            // On a failed result the overlay is already hidden and the error is
                            // only logged; nothing is shown to the user here.
                            error = (Exception) mapResult.get("error");
                            AppLog.errorThrowable(error.getMessage(), error);
                        }
                    }

                    @Override
                    public void onError(Exception error, Integer statusCode) {
                        // Only logs; the status code is an Integer and is concatenated as-is, so a
                        // null code appears as "null".
                        AppLog.errorThrowable("httpsStatus=" + statusCode + ", "
                                + error.getMessage(), error);
                    }

                    @Override
                    public void onTimeout() {
                        // The dialog is shown only if it exists and DialogPrefs reports no dialog
                        // already showing; dismissing it calls onDismiss, which retries the load.
                        if (errorDialog != null &&
                                !DialogPrefs.isShowingDialog(requireContext())) {
                            errorDialog.show(getChildFragmentManager(), "");
                        }
                    }
                });

        return courseItemOutlineCallBack;
    }


    /**
     * Loads the course outline for the current filter.
     */
    private void loadOutline() {

        // Example: version 2, accountId "a b", id 12, filter "1" gives txCourseItemListUrl +
        // "?u=a%20b&a=<encoded token>&cid=12&flt=1&format=json&lpinfo=1"; any other version uses
        // courseItemListUrl and adds tag=0&act=1&flat=1&mode=0 before format.
        JsonLoadTask task = createOutlineCallback();
        String url;
        // Bundle.getInt returns 0 for a missing key, so without these arguments the request uses
        // cid=0 and the non-version-2 URL.
        Integer id = getArguments().getInt("id");
        int version = getArguments().getInt("version");

        // Check console design
        if (version == 2) {
            url = CampusUtils.txCourseItemListUrl + "?";
            // Uri.encode percent-escapes reserved characters, so an account id or token containing
            // & or = stays a single query value; the numeric id and fixed filter codes need no
            // encoding.
            url = url + "u=" + Uri.encode(accountId);
            url = url + "&a=" + Uri.encode(authToken);
            url = url + "&cid=" + id;
            url = url + "&flt=" + filter;
            url = url + "&format=json&lpinfo=1";
        } else {
            url = CampusUtils.courseItemListUrl + "?";
            url = url + "u=" + Uri.encode(accountId);
            url = url + "&a=" + Uri.encode(authToken);
            url = url + "&cid=" + id;
            url = url + "&flt=" + filter;
            url = url + "&tag=0&act=1&flat=1&mode=0&format=json&lpinfo=1";
        }
        // Runs the request asynchronously; the outcome arrives in the listener built by
        // createOutlineCallback.
        task.execute(new String[]{url});
    }

    private ArrayList getItems() {
        return items;
    }

    private void setItems(ArrayList items) {
        this.items = items;
    }

    /**
     * Everything is stored in the arguments Bundle, which the framework keeps across fragment
     * recreation, so later lifecycle methods read it from there rather than from fields.
     */
    public static CourseItemFragment newInstance(Context context,
                                                 String accountId,
                                                 String authToken,
                                                 int id, int Role,
                                                 int version) {
        Bundle args = new Bundle();
        CourseItemFragment fragment = new CourseItemFragment();
        args.putInt("id", id);
        args.putInt("roleType", Role);
        args.putInt("version", version);
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Re-enables all four items, then disables the one matching the current filter so the active
     * choice cannot be picked again; an unknown filter leaves all four enabled. The items must
     * already exist, so this runs only after onCreateOptionsMenu has added them.
     */
    private void updateMenuEnabled() {
        allMenuItem.setEnabled(true);
        openMenuItem.setEnabled(true);
        unreadMenuItem.setEnabled(true);
        endedMenuItem.setEnabled(true);
        //change color of this menu item.
        switch (filter) {
            case "0":
                allMenuItem.setEnabled(false);
                break;
            case "1":
                openMenuItem.setEnabled(false);
                break;
            case "3":
                endedMenuItem.setEnabled(false);
                break;
            case "4":
                unreadMenuItem.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (errorDialog == null) {
            String errorDialogTitle;
            // getDisplayLanguage names the language in the default locale, so the comparison
            // succeeds when that resolves to "English"; every other language gets the Japanese
            // title.
            String language = Locale.getDefault().getDisplayLanguage();
            if (language.equals("English")) {
                errorDialogTitle = TextUtil.ERROR_ENG.getString();
            } else {
                errorDialogTitle = TextUtil.ERROR_JAPAN.getString();
            }

            // Created only when no error dialog exists yet; errorDialog is a field inherited from
            // ErrorDialogFragment.
            errorDialog = app.dialog.ErrorDialogFragment.newInstance(errorDialogTitle, requireContext());
        }
        // Re-registered on every onCreate, so closing the dialog always reaches this instance's
        // onDismiss.
        errorDialog.setDismissListener(this);
        setHasOptionsMenu(true);

        // Restores the filter chosen before recreation; onSaveInstanceState writes it under the
        // same "filter" key.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getString("filter");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        allMenuItem = menu.add(R.string.course_item_menu_all);
        openMenuItem = menu.add(R.string.course_item_menu_open);
        unreadMenuItem = menu.add(R.string.course_item_menu_unread);
        endedMenuItem = menu.add(R.string.course_item_menu_ended);

        updateMenuEnabled();

        // Each of the four listeners sets its filter code, reloads with it, then updates the
        // enabled states; setFilter must come first because both loadOutline and updateMenuEnabled
        // read filter.
        allMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                setFilter("0");
                reloadOutline();
                refreshMenuState();
                return true;
            }
        });
        openMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                setFilter("1");
                reloadOutline();
                refreshMenuState();
                return true;
            }
        });
        unreadMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                setFilter("4");
                reloadOutline();
                refreshMenuState();
                return true;
            }
        });
        endedMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                setFilter("3");
                reloadOutline();
                refreshMenuState();
                return true;
            }
        });
    }

    private void reloadOutline() {
        loadOutline();
    }

    private void refreshMenuState() {
        updateMenuEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Clears whatever the container already holds; the layout is inflated with attachToRoot
        // false and returned for the framework to attach.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_courseitem, container, false);
        Bundle arg = getArguments();
        accountId = arg.getString("accountId");
        authToken = arg.getString("authToken");
        recyclerView = rootView.findViewById(R.id.courseItemRecyclerView);
        emptyView = rootView.findViewById(R.id.emptyView);
        // The empty view starts hidden and appears only after a load yields zero items.
        emptyView.setVisibility(View.GONE);
        TextView title = emptyView.findViewById(R.id.no_data_text);
        title.setText(R.string.course_detail_empty);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, so returning to the screen refetches the outline with the current
        // filter.
        loadOutline();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filter", filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Set the empty view display and the RecyclerView.
     */
    public void updateEmptyView() {
        // Relies on items being non-null, which onResult ensures before calling this.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss() {
        // Closing the error dialog shown on timeout retries the same request with the current
        // filter.
        loadOutline();
    }

    private void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setHasFixedSize(false);

        // The RecyclerView looked up in onCreateView gets its LinearLayoutManager here.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement CourseItemListener, otherwise this cast throws
        // ClassCastException during attach.
        listener = (CourseItemListener) context;
    }
}
