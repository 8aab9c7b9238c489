/*
 * Fills one PrgDetail from a program detail XML stream. startElement sets a flag for each element
 * of interest and turns each item inside slides, learnings, telop, strtoken, ssltoken or
 * captioning into list or map entries built from its attributes. characters appends text to the
 * PrgDetail field picked by the flags that are set, and endElement clears them. Some flags are
 * nested: prg_per_id counts only inside content, the tcbit children only inside tcbit, and code
 * and message only inside error. Read the result with getPrgDetail after parsing.
 */
package app.xml.parser;

import com.dorvora.android.acmobileandroidzebra.item.CourseLearning;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;

import org.xml.sax.Attributes;

public class PrgDetailXmlHandler extends BaseXmlHandler {

	/**
	 * The single result object; texts and item entries from the whole parse accumulate into it.
	 */
	PrgDetail prgDetail = new PrgDetail();

	boolean inContent = false;
	boolean inSlides = false;
	boolean inPrgDuration = false;
	boolean inExpirationDate = false;
	boolean inLecName = false;
	boolean inPrgTitle = false;
	boolean inLecImage = false;

	boolean inPrgPerId = false;

	boolean inTcbit = false;
	boolean inCurrentPosition = false;
	boolean inBitData = false;
	boolean inPlayId = false;
	boolean inAirId = false;
	boolean inLoId = false;
	boolean inData = false;
	boolean inTelop = false;

	boolean inStrToken = false;

	boolean inSslToken = false;

	boolean inAttendanceStatus = false;
	boolean inAttendanceDate = false;

	boolean inError = false;
	boolean inErrorCode = false;
	boolean inErrorMessage = false;

	boolean inCaptioning = false;

	boolean inUser = false;
	/**
	 * Holds the user element's text joined so far, because finished is derived again from the
	 * whole text on every chunk.
	 */
	String userText = "";
	boolean inThumbnail = false;

	boolean inLearnings = false;

	public PrgDetail getPrgDetail(){
		return prgDetail;
	}

	@Override
	public void characters(char[] ch, int start, int length) {

		if (inPrgDuration){
			// appendOrZero sets "0" for an empty chunk and replaces a stored "0", so a score of
			// "0" followed by chunks "9" and "5" becomes "9", then "95".
			prgDetail.setScore(appendOrZero(ch, start, length, prgDetail.getScore()));
		}


		if(inExpirationDate){
			prgDetail.setExtraInfo(appendText(ch, start, length, prgDetail.getExtraInfo()));
		}


		if (inLecName){
			prgDetail.setCourseName(appendText(ch, start, length, prgDetail.getCourseName()));
		}


		if (inPrgTitle){
			prgDetail.setGrade(appendText(ch, start, length, prgDetail.getGrade()));
		}


		if(inLecImage){
			prgDetail.setCourseId(appendText(ch, start, length, prgDetail.getCourseId()));
		}



		if(inPrgPerId){
			prgDetail.setSubtitle(appendText(ch, start, length, prgDetail.getSubtitle()));
		}


		if(inCurrentPosition){
			// Same rule as score: a level of "0" is replaced by the next chunk, and any other
			// value is extended.
			prgDetail.setLevel(appendOrZero(ch, start, length, prgDetail.getLevel()));
		}

		if(inBitData){
			prgDetail.setSource(appendText(ch, start, length, prgDetail.getSource()));
		}

		if(inPlayId){
			prgDetail.setTeacher(appendText(ch, start, length, prgDetail.getTeacher()));
		}

		if(inAirId){
			prgDetail.setNickname(appendText(ch, start, length, prgDetail.getNickname()));
		}

		if(inLoId){
			prgDetail.setPeriod(appendText(ch, start, length, prgDetail.getPeriod()));
		}

		if(inData){
			prgDetail.setLanguage(appendText(ch, start, length, prgDetail.getLanguage()));
		}


		// inStrToken stays true across the whole strtoken element, so all text inside it,
		// whitespace between item tags included, is appended to duration.
		if(inStrToken){
			prgDetail.setDuration(appendText(ch, start, length, prgDetail.getDuration()));
		}

		if(inSslToken){
			prgDetail.setCoverPath(appendText(ch, start, length, prgDetail.getCoverPath()));
		}



		if(inCaptioning){
			// Writes to the same coverPath as ssltoken text, so text from both elements is joined
			// into one value.
			prgDetail.setCoverPath(appendText(ch, start, length, prgDetail.getCoverPath()));
		}


		if(inAttendanceStatus){
			prgDetail.setStartTime(appendText(ch, start, length, prgDetail.getStartTime()));
		}

		if(inAttendanceDate){
			prgDetail.setEndTime(appendText(ch, start, length, prgDetail.getEndTime()));
		}



		if(inErrorCode){
			prgDetail.setFileName(appendText(ch, start, length, prgDetail.getFileName()));
		}



		if(inErrorMessage){
			prgDetail.setCategory(appendText(ch, start, length, prgDetail.getCategory()));
		}

		if(inUser){
			// Boolean.valueOf is true only for "true" in any letter case, so chunks "tr" and "ue"
			// give false first, then true once userText reads "true".
			String finishedValue = appendText(ch, start, length, userText);
			userText = finishedValue;
			prgDetail.setFinished(Boolean.valueOf(finishedValue));
		}


		if (inThumbnail){
			prgDetail.setUnit(appendText(ch, start, length, prgDetail.getUnit()));
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		if ("content".equals(localName)){
			inContent = false;
		}
		if ("prg_duration".equals(localName)){
			inPrgDuration = false;
		}

		if ("expiration_date".equals(localName)){
			inExpirationDate = false;
		}

		if ("lec_name".equals(localName)){
			inLecName = false;
		}

		if ("thumbnail".equals(localName)){
			inThumbnail = false;
		}

		if ("prg_title".equals(localName)){
			inPrgTitle = false;
		}

		if ("lec_image".equals(localName)){
			inLecImage = false;
		}

		if ("slides".equals(localName)){
			inSlides = false;
		}

		if ("prg_per_id".equals(localName)){
			inPrgPerId = false;
		}


		if ("telop".equals(localName)){
			inTelop = false;
		}

		if ("tcbit".equals(localName)){
			inTcbit = false;
		}
		if ("current_position".equals(localName)){
			inCurrentPosition = false;
		}

		if ("bit_data".equals(localName)){
			inBitData = false;
		}

		if ("play_id".equals(localName)){
			inPlayId = false;
		}

		if ("air_id".equals(localName)){
			inAirId = false;
		}

		if ("lo_id".equals(localName)){
			inLoId = false;
		}

		if ("data".equals(localName)){
			inData = false;
		}

		// Checked after a tcbit end tag has cleared inTcbit, so the attendance flags are cleared
		// only by tags that close inside tcbit, while the other tcbit children are cleared
		// wherever they close.
		if(inTcbit){
			if ("attendance_status".equals(localName)){
				inAttendanceStatus = false;
			}
			if ("attendance_date".equals(localName)){
				inAttendanceDate = false;
			}
		}


		if ("strtoken".equals(localName)){
			inStrToken = false;
		}

		if ("ssltoken".equals(localName)){
			inSslToken = false;
		}

		if ("captioning".equals(localName)){
			inCaptioning = false;
		}

		if ("error".equals(localName)){
			inError = false;
		}

		// As with tcbit, the code and message flags are cleared only while still inside error.
		if(inError){
			if ("code".equals(localName)){
				inErrorCode = false;
			}
			if ("message".equals(localName)){
				inErrorMessage = false;
			}
		}

		// inUser and inLearnings are cleared only by their own end tags.
		if(inUser){
			if ("user".equals(localName)){
				inUser = false;
			}
		}

		if(inLearnings){
			if ("learnings".equals(localName)){
				inLearnings = false;
			}
		}
		
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {

		if ("content".equals(localName)){
			inContent = true;
		}
		if ("prg_duration".equals(localName)){
			inPrgDuration = true;
		}

		if ("expiration_date".equals(localName)){
			inExpirationDate = true;
		}

		if ("lec_name".equals(localName)){
			inLecName = true;
		}

		if ("thumbnail".equals(localName)){
			inThumbnail = true;
		}

		if ("prg_title".equals(localName)){
			inPrgTitle = true;
		}

		if ("lec_image".equals(localName)){
			inLecImage = true;
		}

		if ("slides".equals(localName)){
			inSlides = true;
		}

		// prg_per_id text is recorded only when the element opens inside content.
		if (inContent){
			if ("prg_per_id".equals(localName)){
				inPrgPerId = true;
			}
		}

		// Each slides item adds one value to each of six lists, keeping them aligned: index i in
		// answers, notes, audios, videos, images and links all come from the i-th item, with null
		// for a missing attribute.
		if (inSlides){
			if ("item".equals(localName)){
				prgDetail.getAnswers().add(attributes.getValue("doc"));
				prgDetail.getNotes().add(attributes.getValue("index_time"));
				prgDetail.getAudios().add(attributes.getValue("index_title"));
				prgDetail.getVideos().add(attributes.getValue("index_type"));
				prgDetail.getImages().add(attributes.getValue("prg_per_id"));
				prgDetail.getLinks().add(attributes.getValue("parent"));
			}
		}



		if ("learnings".equals(localName)){
			inLearnings = true;
		}

		if (inLearnings){
			// Adds one CourseLearning per item in document order, and any item opened anywhere
			// inside learnings counts, not only direct children.
			if ("item".equals(localName)){
				prgDetail.getCourseLearnings().add(
						new CourseLearning(
								attributes.getValue("c_lec_id"),
								attributes.getValue("c_sbj_id"),
								attributes.getValue("course_name"),
								attributes.getValue("pack_code"),
								attributes.getValue("course_code"),
								attributes.getValue("cmpl_id")
								));
			}
		}



		if ("telop".equals(localName)){
			inTelop = true;
		}

		if (inTelop){
			if ("item".equals(localName)){
				// As with slides, comments and tags grow together, so each telop item's display
				// time and string share one index.
				prgDetail.getComments().add(attributes.getValue("disp_time"));
				prgDetail.getTags().add(attributes.getValue("disp_str"));
			}
		}


		if ("tcbit".equals(localName)){
			inTcbit = true;
		}


		if(inTcbit){

			if ("current_position".equals(localName)){
				inCurrentPosition = true;
			}

			if ("bit_data".equals(localName)){
				inBitData = true;
			}

			if ("play_id".equals(localName)){
				inPlayId = true;
			}

			if ("air_id".equals(localName)){
				inAirId = true;
			}

			if ("lo_id".equals(localName)){
				inLoId = true;
			}

			if ("data".equals(localName)){
				inData = true;
			}

			if ("attendance_status".equals(localName)){
				inAttendanceStatus = true;
			}

			if ("attendance_date".equals(localName)){
				inAttendanceDate = true;
			}

		}


		if ("strtoken".equals(localName)){
			inStrToken = true;
		}

		if (inStrToken){
			if ("item".equals(localName)){
				// Keyed by label, and the value joins host and file with no separator, so host
				// "x/" and file "y" give "x/y".
				prgDetail.getAttributes().put(attributes.getValue("label"), attributes.getValue("host") + attributes.getValue("file"));
			}
		}

		if ("ssltoken".equals(localName)){
			inSslToken = true;
		}

		if (inSslToken){
			if ("item".equals(localName)){
				prgDetail.getTagMap().put(attributes.getValue("label"), attributes.getValue("url"));
			}
		}

		if ("captioning".equals(localName)){
			inCaptioning = true;
		}

		if(inCaptioning){
			if ("item".equals(localName)){
				// The key joins label and is_hide_subtitle with a dash, so label "a" and flag "1"
				// give "a-1", and entries with the same label but different flags are kept apart.
				prgDetail.getOptionMap().put(attributes.getValue("label")+"-"+attributes.getValue("is_hide_subtitle"), attributes.getValue("url"));
			}
		}

		if ("error".equals(localName)){
			inError = true;
		}

		if (inError){
			if ("code".equals(localName)){
				inErrorCode = true;
			}
			if ("message".equals(localName)){
				inErrorMessage = true;
			}
		}


		// Restarting userText when user opens keeps text from an earlier user element out of the
		// new value.
		if ("user".equals(localName)){
			inUser = true;
			userText = "";
		}
	}
}
