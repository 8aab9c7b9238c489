/*
 * A URLSpan, built with a null URL, whose click handler classifies the link. It checks for a
 * downloadable document, a PDF link, and a message path on either of two hosts. For a message path
 * it splits off the first two segments after the marker.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.text.style.URLSpan;
import android.view.View;

import com.dorvora.android.acmobileandroidzebra.fragment.OrtPdfFragment;

public class DiscussionMessageLinkSpan extends URLSpan
{

    protected DiscussionMessageLinkSpan()
    {
        super((String) null);
    }

    // No click handler is available to this span, so every branch ends in a NullPointerException.
    @Override
    public void onClick(View view)
    {
        String url = getURL();

        if (FileUtil.isDownloadableDocumentUrl(url))
        {
            throw null;
        }
        if (OrtPdfFragment.isOrtPdfUrl(url))
        {
            throw null;
        }
        if (url.contains("campus-one.example/svlAirCampus/mes/"))
        {
            // Example: ".../svlAirCampus/mes/12/34" gives url_0 "12/34" and segments "12" and
            // "34". A path with only one segment throws ArrayIndexOutOfBoundsException.
            String[] array = url.split("campus-one.example/svlAirCampus/mes/");
            String url_0 = array[1];
            url_0.split("/")[0].replace("/", "");
            url_0.split("/")[1].replace("/", "");
            throw null;
        }
        if (url.contains("campus-two.example/svlAirCampus/mes/"))
        {
            String[] array = url.split("campus-two.example/svlAirCampus/mes/");
            String url_0 = array[1];
            url_0.split("/")[0].replace("/", "");
            url_0.split("/")[1].replace("/", "");
            throw null;
        }
        throw null;
    }
}
