package learning;

import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import app.xml.parser.LearningObjXmlHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the learning object of one lecture: the program's learning object list is fetched and the
 * entry whose LecID is the lecture id (and, when given, whose section matches) is read.
 */
public class LearningObjLoader {

    /**
     * Both in milliseconds.
     */
    static private int connectTimeout = 30000;
    static private int readTimeout = 30000;

    /**
     * Blocks on network I/O, so it must run off the main thread. Parameter values are appended
     * unencoded.
     */
    public static LearningObj load(LearningParams params) throws IOException, ParserConfigurationException, SAXException {
        StringBuffer sb = new StringBuffer();
        sb.append(CampusUtils.learningObjListUrl);
        sb.append("?u=");
        sb.append(params.getPrefix());
        sb.append("&a=");
        sb.append(params.getRoom());
        sb.append("&pid=");
        sb.append(params.getSid());
        sb.append("&sid=");
        sb.append(params.getUnit());
        sb.append("&l=");
        sb.append(params.getLanguage());

        URL url = new URL(sb.toString());
        URLConnection con = url.openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            // Not every parser supports these features
        }
        SAXParser parser = factory.newSAXParser();
        LearningObjXmlHandler handler = new LearningObjXmlHandler(params.getLid(), params.getSection());
        parser.parse(new InputSource(con.getInputStream()), handler);
        return handler.getLearningObj();
    }
}
