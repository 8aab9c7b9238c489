/*
 * Reads the text of the result, begin_date and final_date elements into one TextInfo as its title,
 * subtitle and description. Each flag is set on its start tag and cleared on its end tag, and
 * characters passes every chunk through appendOrZero.
 */
package app.xml.parser;

import com.dorvora.android.acmobileandroidzebra.item.TextInfo;

import org.xml.sax.Attributes;

public class ResultDateXmlHandler extends BaseXmlHandler{

	TextInfo result = new TextInfo();
	boolean inResult = false;
	boolean inBeginDate = false;
	boolean inFinalDate = false;

	public TextInfo getResult(){
		return this.result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {

		if(inResult){
			// An empty chunk sets the field to "0", and a stored "0" is replaced rather than
			// extended, so a title of "0" followed by chunks "2" and "5" becomes "2", then "25".
			result.setTitle(appendOrZero(ch, start, length, result.getTitle()));
		}

		if (inBeginDate){
			result.setSubtitle(appendOrZero(ch, start, length, result.getSubtitle()));
		}

		if(inFinalDate){
			result.setDescription(appendOrZero(ch, start, length, result.getDescription()));
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String name) {

		if ("result".equals(localName)){
			inResult = false;
		}

		if ("begin_date".equals(localName)){
			inBeginDate = false;
		}

		if ("final_date".equals(localName)){
			inFinalDate = false;
		}
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {

		if ("result".equals(localName)){
			inResult = true;
		}

		if ("begin_date".equals(localName)){
			inBeginDate = true;
		}

		if ("final_date".equals(localName)){
			inFinalDate = true;
		}
	}
}
