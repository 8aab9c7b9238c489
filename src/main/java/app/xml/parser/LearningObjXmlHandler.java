/*
 * Reads one lecture's data from an XML stream into a single LearningObj, using only element
 * attributes because characters() ignores text. startElement copies the attributes of the
 * LearningObject whose LecID equals the requested lecId, its Comprehension status, its lecturer
 * name, the matching Section's name and the last Subject's name. endElement clears the flags that
 * gate this. Read the result with getLearningObj once parsing ends.
 */
package app.xml.parser;

import com.dorvora.android.acmobileandroidzebra.item.LearningObj;

import org.xml.sax.Attributes;

public class LearningObjXmlHandler extends BaseXmlHandler {

	LearningObj learningObj = new LearningObj();
	
	boolean inLearningObject = false;
	boolean inLecturer = false;

	boolean inSection = false;
	boolean inSubject = false;
	boolean inComprehension = false;
	
	//指定してLec_IDを取っつ処理のため使用
	private String currentLecId="";
	/**
	 * Must be non-null, because every LearningObject and Comprehension start compares it with
	 * equals.
	 */
	private String targetLecId;
	/**
	 * A null or empty value turns off Section matching, and then no Section is recorded.
	 */
	private String sectionId;
	
	public LearningObjXmlHandler(String lecId, String sectionId){
		this.targetLecId = lecId;
		this.sectionId = sectionId;
	}
	
	public LearningObj getLearningObj(){
		return learningObj;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		if ("Section".equals(localName)){
			inSection = false;
		}

		if ("LearningObject".equals(localName)){
			inLearningObject = false;
		}

		if ("Lecturere".equals(localName)){
			inLecturer = false;
		}

		if ("Subject".equals(localName)){
			inSubject = false;
		}

		if ("Comprehension".equals(localName)){
			inComprehension = false;
		}
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {

		// Runs before any filter, so every Subject overwrites the language and the last one in the
		// document wins.
		if ("Subject".equals(localName)){
			String lang = attributes.getValue("name");
			learningObj.setLanguage(lang);
			inSubject = true;
		}

		if (sectionId != null && !"".equals(sectionId)) {
			if ("Section".equals(localName)) {
				String sec = attributes.getValue("sec");
				if (!sectionId.equals(sec)) {
					// 必要なセクション以外はスキップ
					return;
				}

				inSection = true;

				learningObj.setKeywords(sectionId);
				learningObj.setAuthor(attributes.getValue("name"));
			}
		}

		if ("LearningObject".equals(localName)){
			// currentLecId keeps the last LearningObject's LecID after that element closes, and
			// the Comprehension check below compares against it.
			currentLecId = attributes.getValue("LecID");
			if(!targetLecId.equals(currentLecId)){
				//必要としたLec以外のはスキップ
				return;
			}
			
			inLearningObject = true;
			learningObj.setObjectName(currentLecId);
			learningObj.setObjectCode(attributes.getValue("name"));
			learningObj.setObjectType(attributes.getValue("LecNO"));
			learningObj.setObjectUrl(attributes.getValue("LecNO_str"));
			learningObj.setVersion(attributes.getValue("ThumbFileUrl"));
		}

		if ("Comprehension".equals(localName)){
			if(!targetLecId.equals(currentLecId)){
				//必要としたLec以外のはスキップ
				return;
			}
			
			inComprehension = true;
			learningObj.setThumbnail(attributes.getValue("lec_status"));
		}

		if (inLearningObject) {
			if ("Comprehension".equals(localName)) {
				learningObj.setThumbnail(attributes.getValue("lec_status"));
			}
		}

		if (inLearningObject) {
			if ("Lecturere".equals(localName)) {
				inLecturer = true;
			}
		}

		// Stays true until Lecturere closes, so that element and every element nested in it
		// overwrite the description with their name attribute, which is null when absent.
		if (inLecturer) {
			learningObj.setDescription(attributes.getValue("name"));
		}
	}
}
