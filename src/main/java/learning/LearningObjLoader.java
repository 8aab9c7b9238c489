package learning;

import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient;

import app.xml.parser.LearningObjXmlHandler;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Loads the learning object of one lecture: the program's learning object list is fetched and the
 * entry whose LecID is the lecture id (and, when given, whose section matches) is read.
 */
public class LearningObjLoader {

    /**
     * Blocks on network I/O, so it must run off the main thread. u and a are URL-encoded; the
     * other parameter values are appended unencoded.
     */
    public static LearningObj load(LearningParams params) throws IOException, ParserConfigurationException, SAXException {
        // A tx course's lecture (school year "2" from LearningParamsFactory) is listed by course and
        // course item, as its lecture list asks for it.
        boolean tx = "2".equals(params.getSchoolYear());
        StringBuffer sb = new StringBuffer();
        sb.append(tx ? CampusUtils.txLearningObjListUrl : CampusUtils.learningObjListUrl);
        sb.append("?u=");
        sb.append(Uri.encode(params.getAccountId()));
        sb.append("&a=");
        sb.append(Uri.encode(params.getAuthToken()));
        if (tx) {
            sb.append("&cid=");
            sb.append(params.getCourseCode());
            sb.append("&itemid=");
            sb.append(params.getSection());
        } else {
            sb.append("&pid=");
            sb.append(params.getSid());
            sb.append("&sid=");
            sb.append(params.getUnit());
        }
        sb.append("&l=");
        sb.append(params.getLanguage());

        LearningObjXmlHandler handler = new LearningObjXmlHandler(params.getLid(), params.getSection());
        JsonRpcClient.parseXmlFeed(sb.toString(), handler);
        return handler.getLearningObj();
    }
}
