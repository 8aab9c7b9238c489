/*
 * Helpers that join text chunks which SAX may split across several characters() calls.
 */
package app.xml.parser;

import org.xml.sax.helpers.DefaultHandler;

public class BaseXmlHandler extends DefaultHandler {
    
    protected String appendText(char[] ch, int start, int length, String prevStr){
        String text = new String(ch,start,length);
        if (!"".equals(prevStr)){
            text = new StringBuffer().append(prevStr).append(text).toString();
        }
        return text;
    }

    /**
     * An empty chunk gives "0", and a "0" already stored is replaced rather than extended, so "0"
     * then "12" gives "12", while "1" then "2" gives "12".
     */
    protected String appendOrZero(char[] ch, int start, int length, String prevStr){
        String text = new String(ch,start,length);
        if ("".equals(text)){
            text = "0";
        }else if (!"0".equals(prevStr)){
            text = new StringBuffer().append(prevStr).append(text).toString();
        }
        return text;
    }
}
