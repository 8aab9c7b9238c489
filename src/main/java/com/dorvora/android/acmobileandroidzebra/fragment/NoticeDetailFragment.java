/*
 * Shows one notice: title, section, date, author, importance flag, attachments and an HTML body in
 * a WebView. onCreate restores account id, token, iid and names from arguments or saved state, and
 * builds the view model, error dialog and downloader. onCreateView binds the views, starts
 * loadSummary, and observes primaryData with DetailLoadObserver and errorLiveData with
 * handleAuthResult. That observer and DetailWebViewClient fill the views and route links through
 * the package-private accessors at the bottom. Dismissing the error dialog repeats the load, and
 * attachment taps and WebView downloads both go to the FileDownloader with the cookies for the
 * URL.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import api.model2.LabelFlag;

import app.course.DataViewModel;

import app.dialog.DismissListener;

import app.net.DialogPrefs;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.NoticeDetailActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.AttachFileAdapter;
import com.dorvora.android.acmobileandroidzebra.item.Announcement;
import com.dorvora.android.acmobileandroidzebra.util.FileDownloader;
import com.dorvora.android.acmobileandroidzebra.util.IntentKeys;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoticeDetailFragment extends ErrorDialogFragment implements AttachFileAdapter.OnItemClickListener, DismissListener {

    /**
     * Static, so every instance shares it; handed to AuthWebViewClient when a short link is
     * reloaded in place.
     */
    private static Handler mainHandler = new Handler();
    private DataViewModel noticeViewModel;
    private FileDownloader webCallback;
    private boolean fromCourseList;
    private TextView titleView, sectionNameView, dateTimeView, importantView;
    private ImageView attachIcon;
    private View loadingProgress;
    private RecyclerView attachList;
    private WebView webView;
    private TextView authorView;
    /**
     * Set by DetailLoadObserver and null until a successful load; applyTheme, convertHtml and
     * onItemClick all dereference it.
     */
    private Announcement noticeDetail;
    private String titleName, courseNameDetail, personInCharge, dateTime, sectionName, formattedDate;
    private String iid, accountId, authToken;
    private AttachFileAdapter attachAdapter;
    /**
     * These four patterns are anchored at the start and used with find(), so a URL matches when
     * its beginning fits; DetailWebViewClient reads them through the getters below.
     */
    private String userDetailUrlPattern = "^http(|s)://(|www.|system.|degree.)(learnhub.example|(|develop-|staging-)portal.example)/information/user/detail/[0-9]{2,9}(|/)";
    private String bitlyUrlPattern = "^http(|s)://bit.ly/[0-9a-z]{0,99}";
    private String airSearchUrlPattern = "^http(|s)://(|www.)(|develop-|staging-)portal.example/svlAirSearch/";
    private String courseInfoUrlPattern = "^http(|s)://(|www.|system.|degree.)(learnhub.example|(|develop-|staging-)portal.example)/course/[0-9]{2,9}/information/[0-9]{2,9}(|/)";
    private AppCompatActivity activity;

    /**
     * Rebuilt by DetailLoadObserver and applyTheme as htmlHead, a stylesheet link, the converted
     * body and htmlTail.
     */
    String htmlContent = "";
    /**
     * The viewport meta tag and the img rule keep images within the screen width.
     */
    String htmlHead = "<html><head><title></title>"
            + "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'><style>img "
            + "{max-width: 100%; max-height: 100%; }</style>" + "</head><body>";
    String htmlTail = "</body></html>";
    private RelativeLayout contentLayout;
    /**
     * linkPattern finds an http or https URL preceded by a character other than a quote or '>',
     * which passes over URLs sitting directly after an attribute quote or a tag; urlPattern then
     * pulls the URL itself out of that match.
     */
    private String linkPattern = "[^\">]http(|s)://.+[^</a>]";
    private String urlPattern =
            "[(http(s)?)://(www.)?a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b(["
                    + "-a-zA-Z0-9@:%_+.~#?&//=]*)";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = (AppCompatActivity) getActivity();

        // The first creation reads from arguments, a recreation from saved state; these keys,
        // trailing semicolons included, must match the ones written in onSaveInstanceState.
        if (savedInstanceState == null) {
            accountId = getArguments().getString("accountId");
            authToken = getArguments().getString("authToken");
            titleName = getArguments().getString("titleName;");
            sectionName = getArguments().getString("sectionName;");
            courseNameDetail = getArguments().getString("courseNameDetail;");
            iid = getArguments().getString("iid;");
            fromCourseList = getArguments().getBoolean(IntentKeys.isOpenNoticeUrlKey);
        } else {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            titleName = savedInstanceState.getString("titleName;");
            sectionName = savedInstanceState.getString("sectionName;");
            courseNameDetail = savedInstanceState.getString("courseNameDetail;");
            iid = savedInstanceState.getString("iid;");
            fromCourseList = savedInstanceState.getBoolean(IntentKeys.isOpenNoticeUrlKey);
        }
        // Scoped to this fragment, so the same DataViewModel survives recreation.
        noticeViewModel = new ViewModelProvider(this).get(DataViewModel.class);
        super.onCreate(savedInstanceState);
        // errorDialog comes from the superclass and is only built here if super.onCreate left it
        // null, with English or Japanese error text chosen by the default locale's display
        // language.
        if (errorDialog == null) {
            String language = java.util.Locale.getDefault().getDisplayLanguage();

            errorDialog =
                    app.dialog.ErrorDialogFragment.newInstance(
                            (language.equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString(),
                            requireContext());
        }
        // Dismissal calls back onDismiss, which retries the load.
        errorDialog.setDismissListener(this);
        // Built once per onCreate; onDestroyView stops its receiver.
        webCallback = new FileDownloader(requireContext(), getFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notice_detail, container, false);

        titleView = rootView.findViewById(R.id.text_title);
        sectionNameView = rootView.findViewById(R.id.section_name);
        dateTimeView = rootView.findViewById(R.id.date_time);
        authorView = rootView.findViewById(R.id.author);
        webView = rootView.findViewById(R.id.web_view);
        loadingProgress = rootView.findViewById(R.id.loading_progress);
        importantView = rootView.findViewById(R.id.important_txt);
        attachIcon = rootView.findViewById(R.id.attach_file);
        attachList = rootView.findViewById(R.id.attach_file_list);
        contentLayout = rootView.findViewById(R.id.rlContent);
        titleView.setText(titleName);
        // With a course name the section line reads section＞course; otherwise it shows the section
        // alone.
        if (courseNameDetail != null) {
            sectionNameView.setText(sectionName + "＞" + courseNameDetail);
        } else {
            sectionNameView.setText(sectionName);
        }
        // Starting state: spinner on; icon, importance label and attachment list off until
        // DetailLoadObserver and DetailWebViewClient switch them.
        loadingProgress.setVisibility(View.VISIBLE);
        attachIcon.setVisibility(View.GONE);
        importantView.setVisibility(View.GONE);
        attachList.setVisibility(View.GONE);
        // The result arrives on primaryData; onDismiss repeats this same call.
        noticeViewModel.loadSummary(accountId, authToken, accountId, iid);
        // Downloads the WebView starts by itself go to onDownloadRequested, which uses only the
        // URL.
        webView.setDownloadListener(
                (String url,
                 String userAgent,
                 String contentDisposition,
                 String mimetype,
                 long contentLength) ->
                        onDownloadRequested(
                                url, userAgent, contentDisposition, mimetype, contentLength));

        // Bound to the view lifecycle, so both observers go away with the view and a fresh
        // DetailLoadObserver is added on each onCreateView.
        noticeViewModel.primaryData.observe(getViewLifecycleOwner(), new DetailLoadObserver(this));
        noticeViewModel.errorLiveData.observe(getViewLifecycleOwner(), this::handleAuthResult);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webCallback != null) {
            webCallback.stopReceiver();
        }
    }

    /**
     * theme 1 selects the light colours and style.css, and any other value the dark ones. Needs a
     * loaded noticeDetail, because the body is converted again and reloaded.
     */
    public void applyTheme(int theme) {
        if (theme == 1) {
            contentLayout.setBackgroundColor(
                    getResources()
                            .getColor(R.color.background_not_night, null));
            htmlContent = htmlHead + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />"
                    + convertHtml(noticeDetail.getBody()) + htmlTail;
        } else {
            contentLayout.setBackgroundColor(
                    getResources()
                            .getColor(R.color.background_night, null));
            htmlContent = htmlHead + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style_darkmode.css\" />"
                    + convertHtml(noticeDetail.getBody()) + htmlTail;
        }
        List<TextView> textViews =
                Arrays.asList(
                        authorView,
                        titleView,
                        dateTimeView,
                        sectionNameView);
        applyTextColor(textViews, theme);
        webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);
    }

    private void applyTextColor(List<TextView> textViews, int theme) {
        if (theme == 1) {
            for (TextView s : textViews) {
                s.setTextColor(getResources().getColor(R.color.color_txt_not_night, null));
            }
        } else {
            for (TextView s : textViews) {
                s.setTextColor(getResources().getColor(R.color.color_txt_night, null));
            }
        }
    }

    // Prefixes relative image sources with the base URL and wraps plain URLs in links.
    public String convertHtml(String htmlStr) {
        // Worked through: src="img/a.png" holds no "http", so it is collected and the base URL is
        // inserted after its first quote, giving src="<base>img/a.png"; a source containing "http"
        // anywhere stays as it is.
        List<String> imageTags = new ArrayList<>();
        List<String> imageUrls = new ArrayList<>();
        String regexImage = "src\\s*=\\s*\"(.+?)\"";
        Pattern p = Pattern.compile(regexImage);
        Matcher m = p.matcher(htmlStr);
        while (m.find()) {
            if (!m.group().contains("http"))
                imageTags.add(m.group());
        }
        StringBuilder imageStringBuilder;
        StringBuilder authUrlImageStringBuilder;
        for (int i = 0; i < imageTags.size(); i++) {
            imageStringBuilder = new StringBuilder(imageTags.get(i));
            // insert changes imageStringBuilder and returns it, so both names refer to the same
            // builder.
            authUrlImageStringBuilder =
                    imageStringBuilder.insert(
                            imageStringBuilder.indexOf("\"") + 1,
                            noticeDetail.getBaseUrl());
            imageUrls.add(authUrlImageStringBuilder.toString());
        }
        // String.replace swaps every occurrence, so repeated identical tags are all prefixed by
        // the first matching pass.
        for (int i = 0; i < imageTags.size(); i++) {
            htmlStr = htmlStr.replace(imageTags.get(i), imageUrls.get(i));
        }
        Pattern pLinkPattern = Pattern.compile(linkPattern);
        Matcher mLinkPattern = pLinkPattern.matcher(htmlStr);
        // Each candidate's URL is linkified with Linkify.ALL and turned into markup by
        // Html.toHtml, which replaces the URL inside the candidate before the candidate is
        // replaced everywhere in htmlStr. The matcher keeps scanning the string it was created on,
        // so later matches come from the text as it was before any replacement.
        while (mLinkPattern.find()) {
            String h = mLinkPattern.group();
            Pattern linkPattern = Pattern.compile(urlPattern);
            Matcher linkMatch = linkPattern.matcher(h);
            if (linkMatch.find()) {
                String url = linkMatch.group();
                SpannableString spannableString = new SpannableString(url);
                Linkify.addLinks(spannableString, Linkify.ALL);
                htmlStr = htmlStr.replace(h, h.replace(url, Html.toHtml(spannableString)));

            }
        }
        return htmlStr;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key names, trailing semicolons included, must stay in step with onCreate.
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putString("iid;", iid);
        outState.putString("titleName;", titleName);
        outState.putString("courseNameDetail;", courseNameDetail);
        outState.putString("sectionName;", sectionName);
        outState.putBoolean(IntentKeys.isOpenNoticeUrlKey, fromCourseList);
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the attachments of noticeDetail, the same list handed to
        // AttachFileAdapter.
        String directUrl =
                noticeDetail
                        .getAttachedFiles()
                        .get(position)
                        .getUrl()
        ;
        if (webCallback != null) {
            webCallback.startDownload(directUrl, CookieManager.getInstance().getCookie(directUrl));
        }
    }

    private void onDownloadRequested(
            String url,
            String userAgent,
            String contentDisposition,
            String mimetype,
            long contentLength) {
        if (webCallback != null) {
            webCallback.startDownload(url, CookieManager.getInstance().getCookie(url));
        }
    }

    private void handleAuthResult(LabelFlag labelFlag) {
        // The error dialog appears only when the flag is enabled, the fragment is attached, a
        // dialog exists and DialogPrefs reports none already showing, so repeated errors don't
        // stack dialogs.
        if (labelFlag.getEnabled()
                && getContext() != null
                && errorDialog != null
                && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getFragmentManager(), "");
        }
    }

    @Override
    public void onDismiss() {
        // Retries the same load after the error dialog closes; the result comes back through
        // DetailLoadObserver.
        noticeViewModel.loadSummary(accountId, authToken, accountId, iid);
    }

    Intent getDetailIntent() {
        // Used by DetailWebViewClient for notice and user links after it stores the link's iid;
        // isOpenNoticeUrlKey set to true makes the new screen take its course name from the
        // response.
        Intent intent = new Intent(getContext(), NoticeDetailActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("iid;", iid);
        intent.putExtra("titleName;", titleName);
        intent.putExtra("personInCharge;", personInCharge);
        intent.putExtra("dateTime;", dateTime);
        intent.putExtra(IntentKeys.isOpenNoticeUrlKey, true);
        return intent;
    }

    static Handler getMainHandler() {
        return mainHandler;
    }

    String getAirSearchUrlPattern() {
        return airSearchUrlPattern;
    }

    String getCourseInfoUrlPattern() {
        return courseInfoUrlPattern;
    }

    String getUserDetailUrlPattern() {
        return userDetailUrlPattern;
    }

    String getBitlyUrlPattern() {
        return bitlyUrlPattern;
    }

    FileDownloader getWebCallback() {
        return webCallback;
    }

    boolean isFromCourseList() {
        return fromCourseList;
    }

    /**
     * DetailLoadObserver clears this after it has applied the course name once.
     */
    void setFromCourseList(boolean fromCourseList) {
        this.fromCourseList = fromCourseList;
    }

    String getAccountId() {
        return accountId;
    }

    String getAuthToken() {
        return authToken;
    }

    AttachFileAdapter getAttachAdapter() {
        return attachAdapter;
    }

    void setAttachAdapter(AttachFileAdapter attachAdapter) {
        this.attachAdapter = attachAdapter;
    }

    String getCourseNameDetail() {
        return courseNameDetail;
    }

    void setCourseNameDetail(String courseNameDetail) {
        this.courseNameDetail = courseNameDetail;
    }

    /**
     * Set from a tapped link before getDetailIntent; it also changes which notice onDismiss
     * reloads and what onSaveInstanceState stores.
     */
    void setIid(String iid) {
        this.iid = iid;
    }

    Announcement getNoticeDetail() {
        return noticeDetail;
    }

    void setNoticeDetail(Announcement noticeDetail) {
        this.noticeDetail = noticeDetail;
    }

    String getFormattedDate() {
        return formattedDate;
    }

    void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    ImageView getAttachIcon() {
        return attachIcon;
    }

    View getLoadingProgress() {
        return loadingProgress;
    }

    TextView getAuthorView() {
        return authorView;
    }

    TextView getDateTimeView() {
        return dateTimeView;
    }

    TextView getImportantView() {
        return importantView;
    }

    TextView getSectionNameView() {
        return sectionNameView;
    }

    WebView getWebView() {
        return webView;
    }

    RecyclerView getAttachList() {
        return attachList;
    }

}
