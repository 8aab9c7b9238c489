/*
 * Collects the text of entry elements into one PostMsgItem: title becomes the title, content the
 * body, author/name the author and identifier the author name. startElement and endElement toggle
 * these flags only inside an entry, and characters appends each chunk to every field whose flag is
 * set.
 */
package app.xml.parser;

import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;

import org.xml.sax.Attributes;

public class PostMsgXmlHandler extends BaseXmlHandler {

	/**
	 * One item serves the whole parse, so with several entries their texts are appended onto the
	 * same fields.
	 */
	PostMsgItem postMsg = new PostMsgItem();

	boolean inEntry = false;
	boolean inTitle = false;
	boolean inContent = false;
	boolean inAuthor = false;
	boolean inAuthorName = false;
	boolean inIdentifier = false;

	public PostMsgItem getPostMsg() {
		return postMsg;
	}

	@Override
	public void characters(char[] ch, int start, int length) {

		if (inTitle){
			// SAX may split one text node over several calls, so each chunk is appended rather
			// than assigned.
			postMsg.setTitle(appendText(ch, start, length, postMsg.getTitle()));
		}

		if (inContent){
			postMsg.setBody(appendText(ch, start, length, postMsg.getBody()));
		}

		if (inAuthorName){
			postMsg.setAuthor(appendText(ch, start, length, postMsg.getAuthor()));
		}

		if (inIdentifier){
			postMsg.setAuthorName(appendText(ch, start, length, postMsg.getAuthorName()));
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		if ("entry".equals(localName)){
			inEntry = false;
		}

		// Runs after an entry end tag has reset inEntry, so the flags are cleared only by tags
		// that close inside an entry.
		if (inEntry) {

			if ("title".equals(localName)) {
				inTitle = false;
			}

			if ("content".equals(localName)) {
				inContent = false;
			}

			if ("author".equals(localName)) {
				inAuthor = false;
			}

			if ("identifier".equals(localName)) {
				inIdentifier = false;
			}

			if(inAuthor){
				if ("name".equals(localName)) {
					inAuthorName = false;
				}
			}
		}
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {

		if ("entry".equals(localName)){
			inEntry = true;
		}

		if (inEntry) {

			if ("title".equals(localName)) {
				inTitle = true;
			}

			if ("content".equals(localName)) {
				inContent = true;
			}

			if ("author".equals(localName)) {
				inAuthor = true;
			}

			if ("identifier".equals(localName)) {
				inIdentifier = true;
			}

			if (inAuthor) {
				if ("name".equals(localName)) {
					inAuthorName = true;
				}
			}
		}
	}
}
