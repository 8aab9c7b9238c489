/*
 * Lists the link items of the current course session and turns a tap on one into navigation.
 * onCreateView reads the items, account id and token from CourseSession and binds them to the
 * list. The click listener first takes a URL and title from the tapped item's type, then tries a
 * fixed order of URL checks where the first match wins: authenticated external redirect, ORT PDF
 * screen, information screen, menu detail screen, external app, file download, and lastly an
 * in-app web view. The downloader is made in onCreate, used by the click handler and has its
 * receiver stopped in onDestroy.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.InformationActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MenuItemDetailActivity;
import com.dorvora.android.acmobileandroidzebra.activity.OrtPdfActivity;
import com.dorvora.android.acmobileandroidzebra.activity.WebViewActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.CourseListAdapter2;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLpinfo;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import api.model.AccountSummary;
import app.state.CourseSession;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class LinkFragment extends Fragment
{
    private View linkView;
    /**
     * Handles document downloads with the WebView's cookies; it lives from onCreate to onDestroy
     * and is null-checked before each use.
     */
    private FileDownloader cookieWebHelper;

    private ArrayList linkItems;
    /**
     * Filled from the session title and passed as the "u" parameter or as an extra to the screens
     * opened below.
     */
    private String accountId;
    /**
     * Filled from the session code and passed as the "a" parameter or as an "authToken" extra.
     */
    private String authToken;

    private String airSearchUrlPattern = "^http(|s)://(|www.)(|develop-|staging-)campus-portal.example/svlAirSearch/";

    public static LinkFragment newInstance()
    {
        Bundle args = new Bundle();
        LinkFragment fragment = new LinkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Made in onCreate rather than onCreateView, so one downloader serves the fragment through
        // any number of view re-creations.
        cookieWebHelper = new FileDownloader(requireContext(), getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        linkView = inflater.inflate(R.layout.fragment_link, container, false);

        // Read again each time the view is built, so the list shows the session as it is at that
        // moment.
        linkItems = CourseSession.getInstance().getItems();
        accountId = CourseSession.getInstance().getTitle();
        authToken = CourseSession.getInstance().getCode();

        ListView listView = (ListView) linkView.findViewById(R.id.linkItemList);
        CourseListAdapter2 linkListAdapter = new CourseListAdapter2(getContext());

        linkListAdapter.setItems(linkItems);
        listView.setAdapter(linkListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ListView lv = (ListView) parent;
                String url;
                boolean isSyllabus = false;
                String urlTitle = "";

                Object o = lv.getItemAtPosition(position);

                // The item's type picks where the URL and title come from; only the two
                // course-info types set isSyllabus, which later sends the link to an external app.
                if(o instanceof AccountSummary)
                {
                    AccountSummary accountSummary = (AccountSummary) (o);
                    url = accountSummary.getLabel();
                    urlTitle = accountSummary.getAccountId();
                }
                else if (o instanceof TxCourseItemLpinfo)
                {
                    TxCourseItemLpinfo lpInfoItem = (TxCourseItemLpinfo) o;
                    url = lpInfoItem.getLabel();
                    urlTitle = lpInfoItem.getName();
                }
                else if (o instanceof CourseItemInfo)
                {
                    CourseItemInfo courseItemInfo = (CourseItemInfo) o;
                    url = courseItemInfo.getSubtitle2();
                    urlTitle = getContext().getResources().getString(R.string.syllabus);
                    isSyllabus = true;
                }
                else if (o instanceof TxCourseItemInfo)
                {
                    TxCourseItemInfo txCourseItemInfo = (TxCourseItemInfo) o;
                    url = txCourseItemInfo.getSyllabusUrl();
                    urlTitle = getContext().getResources().getString(R.string.syllabus);
                    isSyllabus = true;
                }
                else
                {
                    // An item of any other type leaves the URL empty, so the tap ends in the
                    // invalid-link message below.
                    url = "";
                }

                if (StringUtil.isNotEmpty(url))
                {
                // lookingAt needs only a prefix match, so any path or query after svlAirSearch/
                // still matches; this branch runs before isAirSearchUrl, so such URLs never reach
                // the menu detail branch.
                if (Pattern.compile(airSearchUrlPattern).matcher(url).lookingAt()){
                    // Each value is Uri.encode'd so the target URL's own '&' and '=' can't split
                    // the outer query; for example "...?x=1&y=2" is sent as "...%3Fx%3D1%26y%3D2"
                    // inside continue.
                    String link = CampusUtils.secureAuthUrl+"/direct?continue="+Uri.encode(url)+"&u="+Uri.encode(accountId)+"&a="+Uri.encode(authToken);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(launchBrowser);
                } else if (OrtPdfFragment.isOrtPdfUrl(url)) {
                    Intent ortPdfIntent = new Intent(getContext(), OrtPdfActivity.class);
                    ortPdfIntent.putExtra("fragmentName", "OrtPdfFragment");
                    ortPdfIntent.putExtra("url", url);
                    startActivity(ortPdfIntent);
                }
                else if(CampusUtils.isInformationUrl(url))
                {
                    Intent i = new Intent(getContext(), InformationActivity.class);
                    i.putExtra("accountId", accountId);
                    i.putExtra("authToken", authToken);
                    i.putExtra("url", url);
                    i.putExtra("title", urlTitle);
                    startActivity(i);
                }
                else if (CampusUtils.isAirSearchUrl(url, urlTitle))
                {
                    MenuObject menuObject = ACMobileApplication.homeMenu;
                    Intent i = new Intent(getContext(), MenuItemDetailActivity.class);
                    i.putExtra("AccountID", accountId);
                    i.putExtra("authToken", authToken);
                    i.putExtra("url", menuObject.getUrl());
                    i.putExtra("type", menuObject.getType());
                    i.putExtra("title", urlTitle);
                    i.putExtra("webtype", menuObject.getWebtype());
                    startActivity(i);
                }
                else
                {
                    if (isSyllabus || url.contains("docs.google.com"))
                    { // Syllabus and Google Docs links open in an external app
                        Uri syllabus = Uri.parse(url);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, syllabus);
                        startActivity(launchBrowser);
                    }
                    else
                    {
                        // A document URL is downloaded with the cookies the WebView holds for that
                        // URL; any other URL opens in the in-app web view with its title.
                        if(FileUtil.isDownloadableDocumentUrl(url)){
                            if(cookieWebHelper!=null){
                                String cookie = CookieManager.getInstance().getCookie(url);
                                cookieWebHelper.startDownload(url, cookie);
                            }
                        } else {
                            Intent i = new Intent(getContext(), WebViewActivity.class);
                            i.putExtra("url", url);
                            i.putExtra("title", urlTitle);
                            startActivity(i);
                        }
                    }
                }

                } else {
                    // Reached when the URL is empty, including the case of an item of unknown
                    // type.
                    CampusUtils.showMessage(requireContext(), R.string.link_url_invalid);
                }

            }
        });

        return linkView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the downloader's receiver so it does not outlive the fragment.
        if(cookieWebHelper!=null){
            cookieWebHelper.stopReceiver();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logs "Link" as the screen name each time the fragment resumes, not only when it is first
        // shown.
        FAUtil.logScreenName(getActivity(), "Link");
    }
}
