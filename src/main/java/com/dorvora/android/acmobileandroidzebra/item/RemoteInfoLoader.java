/*
 * Fetches a status document over the network and turns it into a TextInfo. fetchInfo builds a
 * query URL from the learning parameters, opens a connection with fixed connect and read timeouts,
 * and streams the response into a SAX parser whose handler yields the result.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import app.xml.parser.ResultDateXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RemoteInfoLoader {

  /**
   * Both timeouts are in milliseconds, so 30000 means 30 seconds; they are static and apply to
   * every call.
   */
  static private int connectTimeout = 30000;
  static private int readTimeout = 30000;

  /**
   * Blocks on network I/O, so on Android it must run off the main thread. u and a are URL-encoded;
   * the other parameter values are appended unencoded and must already be URL-safe.
   */
  public static TextInfo fetchInfo (LearningParams params) throws IOException, ParserConfigurationException, SAXException {
    // Example: account "a b", token "t", instructor 5, term 7 and session 3 give
    // <base>?u=a%20b&a=t&sid=5&pid=7&lid=3&flg=2.
    StringBuffer sb = new StringBuffer();
    sb.append(CampusUtils.loStatusUpdateUrl);
    sb.append("?u=");
    sb.append(Uri.encode(params.getAccountId()));
    sb.append("&a=");
    sb.append(Uri.encode(params.getAuthToken()));
    sb.append("&sid=");
    sb.append(params.getInstructor());
    sb.append("&pid=");
    sb.append(params.getTerm());
    sb.append("&lid=");
    sb.append(params.getSessionNo());
    sb.append("&flg=2");

    URL url = new URL(sb.toString());
    // openConnection does not connect yet; the connection is made at getInputStream, after the
    // timeouts are set, so both timeouts take effect.
    URLConnection con = url.openConnection();
    con.setConnectTimeout(connectTimeout);
    con.setReadTimeout(readTimeout);

    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    try {
      // Turning off external general and parameter entities stops the parser from loading outside
      // resources that the response's DTD refers to.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException | SAXException e) {
      // Not every parser supports these features
    }
    SAXParser parser = factory.newSAXParser();
    ResultDateXmlHandler handler = new ResultDateXmlHandler();
    // Network, HTTP and parse failures propagate to the caller as IOException or SAXException, and
    // no partial result is returned.
    parser.parse(new InputSource(con.getInputStream()), handler);
    return handler.getResult();
  }
}
