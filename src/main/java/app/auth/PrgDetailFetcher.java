package app.auth;

import android.app.Activity;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.StrictMode;

import com.dorvora.android.acmobileandroidzebra.exception.AuthorizationException;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.xml.parser.PrgDetailXmlHandler;

/**
 * Reads the detail of one program (GetPrgDetail, XML) for playback or download. The params carry
 * the program id as file name, the account id and the auth token. A server error
 * comes back inside the detail; a refused session (HTTP 401) throws AuthorizationException.
 */
public class PrgDetailFetcher {

    /**
     * The detail used to download the program. Callers on the main thread pass true, which lets
     * this thread do the network access.
     */
    public static PrgDetail fetchDownloadDetail(LearningParams params, Activity activity, boolean onMainThread)
            throws IOException, ParserConfigurationException, SAXException {
        if (onMainThread) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
        return requestDetail(params, activity);
    }

    /**
     * The detail used to stream the program.
     */
    public static PrgDetail fetchStreamDetail(LearningParams params, Activity activity)
            throws IOException, ParserConfigurationException, SAXException {
        return requestDetail(params, activity);
    }

    private static PrgDetail requestDetail(LearningParams params, Activity activity)
            throws IOException, ParserConfigurationException, SAXException {
        URL url = new URL(CampusUtils.prgDetailUrl + "?u=" + Uri.encode(params.getAccountId()) + "&a=" + Uri.encode(params.getAuthToken())
                + "&prg=" + params.getFileName());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("User-Agent", CampusUtils.buildUserAgent(activity));
        SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
        try {
            TrafficStats.setThreadStatsTag(1012);
            InputStream inputStream;
            try {
                inputStream = conn.getInputStream();
            } catch (IOException e) {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw AuthorizationException.fromIOException(e);
                }
                throw e;
            }
            try {
                PrgDetailXmlHandler handler = new PrgDetailXmlHandler();
                saxParser.parse(new InputSource(inputStream), handler);
                return handler.getPrgDetail();
            } finally {
                inputStream.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
