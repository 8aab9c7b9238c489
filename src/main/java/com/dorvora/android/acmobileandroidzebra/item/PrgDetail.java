/*
 * Holds one learning item's details as a Serializable bean whose data lives in fields with
 * one-letter names, and supplies static helpers around it. saveDetail and loadDetail write and
 * read one instance through Java serialization to an app-private file named by detailFileName; the
 * Quietly variants log failures instead of throwing. The custom readObject checks the runtime
 * types of values in the stream to tell the current field layout from older ones, then maps each
 * layout onto the current setters. Other static helpers build content and server URLs, parse,
 * merge and join digit lists, pull IDs out of semicolon-separated attribute strings and decrypt
 * hex-encoded lists with one shared decryptor. Many getters near the end return an existing field
 * under a second name.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import android.content.Context;

import com.dorvora.android.acmobileandroidzebra.util.AesDecryptor;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.HexUtils;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.UncheckedCast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 
 * 教材のデータを保持するクラスです。教材ごとにオブジェクトを保持します。
 * フィールド名はシリアライズ形式の読み込み(readObject)で名前により参照されるため変更しないこと。
 *
 */
public class PrgDetail implements Serializable{
	/**
	 * Kept fixed so files written earlier still load; changing it makes loadDetail fail with
	 * InvalidClassException, which loadDetailQuietly turns into an empty instance.
	 */
	private static final long serialVersionUID = -2295596844907692262L;

	// 課題
	private ArrayList<String> g = new ArrayList<String>();

	// 回答
	private ArrayList<String> h= new ArrayList<String>();

	// コースID
	private String L = "";

	// 教材コード。
	private String M;

	
	// 教材のスコア。
	private String o = "0";
	// 教材の成績。
	private String p = "";
	// 教材のタイトル。
	private String q = "";
	// 教材の要約。
	private String r = "";
	// 要約の補足。
	private String s = "";
	// 教材の備考情報。
	private String t = "";
	// 難易度。
	private String u = "0";
	// 県、市など。
	private String v = "";
	// 先生の名前。
	private String w = "";
	// 開講期間（ターム）。
	private String x = "";
	// 教材の言語。
	private String y = "";
	// 教材の時間。
	private String z = "";
	// 属性一覧
	private HashMap<String, String> A = new HashMap<String, String>();
	// 教材のトップイメージのパス。
	private String B = "";
	// タグ一覧(キーが属性名で、値が属性の値)
	private HashMap<String, String> C = new HashMap<String, String>();
	// 開設場所
	private String D = "";
	// 開始時間
	private String E = "";
	// 終了時間
	private String F = "";
	// ファイル名
	private String G = "";

	/**
	 * Static, so it is not written with instances; every decryptList call shares this one
	 * decryptor.
	 */
	private static final AesDecryptor ENCRYPTOR = new AesDecryptor(
			"CHANGEME".getBytes());

	// コメント一覧。
	private ArrayList<String> m = new ArrayList<String>();

	// 教材のタグ一覧のキーワードのみ。
	private ArrayList<String> n = new ArrayList<String>();

	// 画像ファイル一覧
	private ArrayList<String> i = new ArrayList<String>();
	// 音声ファイル一覧
	private ArrayList<String> j = new ArrayList<String>();
	// 動画ファイル一覧
	private ArrayList<String> k = new ArrayList<String>();
	// リンク一覧
	private ArrayList<String> l = new ArrayList<String>();
	// フォルダ
	private String H = "";
	// 教材が選択されているかどうか。
	private Boolean P = false;
	// 選択項目(keyが教材UUID、valueが選択項目)
	private HashMap<String, String> I = new LinkedHashMap<String, String>();
	// 完了ステータス。
	private Boolean J = null;
	
	// ニックネーム
	private String K = "";
	// 追加情報
	private String Q = "";
	
	// コース内の発展状況
	private ArrayList<CourseLearning> O = new ArrayList<CourseLearning>();
	
	// ユニット
	public String N = "";

	// 講義ID
	private String lectureId = "";

	/**
	 * ファイル名から保存用のファイル名文字列を生成
	 * 
	 * @param fileName
	 * @return 保存用のファイル名
	 */
	public static String detailFileName(String fileName) {

		// Appends a fixed suffix, so "123" gives "123_PrgDetail.obj"; a null fileName gives
		// "null_PrgDetail.obj", because StringBuffer appends null as "null".
		StringBuffer buf = new StringBuffer();

		buf.append(fileName).append("_PrgDetail.obj");
		return buf.toString();
	}

	/**
	 * 詳細保存用メソッド シリアライズを使用 例外はエラー出力するのみでアプリに伝搬させない fileName+"_PrgDetail.obj"でオブジェクトを保存する。
	 * 
	 * @param context
	 */
	public static void saveDetailQuietly(PrgDetail detail, String fileName,
			Context context) {

		// Only IOException is caught, which includes NotSerializableException when a value in the
		// object graph cannot be serialized; runtime exceptions such as a null context still
		// propagate.
		try {
			saveDetail(detail, fileName, context);
		} catch (IOException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		}
	}

	/**
	 * 教材の詳細情報をインスタンスに格納してファイルとして保存するユーティリティ。
	 * 
	 * @throws IOException
	 */
	public static void saveDetail(PrgDetail detail, String fileName,
			Context context) throws IOException {

		// MODE_PRIVATE replaces any file already saved under the same name.
		FileOutputStream out = context.openFileOutput(
				PrgDetail.detailFileName(fileName), Context.MODE_PRIVATE);
		ObjectOutputStream os = null;
		try {

			os = new ObjectOutputStream(out);
			os.writeObject(detail);
		} finally {
			// Closing the ObjectOutputStream also closes the file stream under it; the else branch
			// closes the file stream directly when the ObjectOutputStream constructor threw.
			if (os != null) {
				os.close();
			} else {
				out.close();
			}
		}
	}

	/**
	 * 教材のドキュメントURLを返却。
	 * 
	 * @param strTime
	 *            教材のユニークID
	 * @param fileName
	 *            ファイル名
	 * @return 教材のドキュメントURL
	 */
	public static String getDocUri(String strTime, String fileName) {
		// Plain concatenation under a fixed content provider authority: strTime "123" and fileName
		// "a.pdf" end in "/123/doc/a.pdf". Nothing is encoded, so a '/' in fileName adds path
		// segments.
		String docPath = "content://com.dorvora.fileproviderzebra/" + strTime + "/doc/" + fileName;
		return docPath;
	}

	/**
	 * 教材のsdocのURLを返却。
	 * 
	 * @param strTime
	 *            教材のユニークID
	 * @param fileName
	 *            ファイル名
	 * @return 教材のドキュメントURL
	 */
	public static String getSDocUri(String strTime, String fileName) {
		// Same form as getDocUri, with "/sdoc/" in place of "/doc/".
		String sdocPath = "content://com.dorvora.fileproviderzebra/" + strTime + "/sdoc/" + fileName;
		return sdocPath;
	}

	/**
	 * サムネイル画像URLを返却。
	 * 
	 * @param strTime
	 *            教材のユニークID
	 * @return サムネイル画像URL
	 */
	public static String getThumbUri(String strTime) {
		// Always names the file mdoc/Cut00002.jpg under thumb_c for the given ID; getThumbDirUri
		// returns the directory holding it, with a trailing slash.
		String thumbPath = "content://com.dorvora.fileproviderzebra/" + strTime + "/thumb_c/" + "mdoc/Cut00002.jpg";
		return thumbPath;
	}

	/**
	 * サムネイル画像のあるディレクトリのURLを返却。
	 * 
	 * @param strTime
	 *            教材のユニークID
	 * @return サムネイル画像のディレクトリ
	 */
	public static String getThumbDirUri(String strTime) {
		String thumbDir = "content://com.dorvora.fileproviderzebra/" + strTime + "/thumb_c/" + "mdoc/";
		return thumbDir;
	}

	/**
	 *
	 * @return bit_dataとandroid_bit_dataの要素ごとの和(上限は9)
	 * @param bitDataList bit_dataのList
	 * @param  androidBitDataList android_bit_dataのList
	 */
	public static List<Integer> mergeBitData(List<Integer> bitDataList, List<Integer> androidBitDataList) {
		// When one list is null, the other list object is returned itself rather than a copy, so
		// the caller then shares it with whoever passed it in.
		if ((null == bitDataList) && (null == androidBitDataList)) {
			AppLog.error("bit_data and android_bit_data are null.");
			return null;
		} else if (null == bitDataList) {
			AppLog.error("bit_data is null.");
			return androidBitDataList;
		} else if (null == androidBitDataList) {
			AppLog.error("android_bit_data is null.");
			return bitDataList;
		} else if (bitDataList.size() != androidBitDataList.size()) {
			String buf =
					"Sizes of bit data differ. "
					+ "bit_data.size()=" + bitDataList.size() + ", "
					+ "android_bit_data.size()=" + androidBitDataList.size();
			AppLog.error(buf);
			return bitDataList;
		} else {
			List<Integer> results = new ArrayList<>();
			// Adds element by element and caps at 9: [3, 8] and [2, 5] give [5, 9], because 8 + 5
			// = 13 is clamped. A null element throws NullPointerException when unboxed.
			for (int i = 0; i < bitDataList.size(); i++) {
				int sum = bitDataList.get(i) + androidBitDataList.get(i);
				if (10 <= sum) {
					sum = 9;
				}
				results.add(sum);
			}
			return results;
		}

	}

	/**
	 * 詳細読込用メソッド シリアライズを使用 例外はエラー出力するのみでアプリに伝搬させない。
	 * fileName+"_PrgDetail.obj"からオブジェクトを読み込む。
	 * 
	 * @return 読み込めた場合はPrgDetailを、例外が発生した場合は空のインスタンスを返却。
	 */
	public static PrgDetail loadDetailQuietly(String fileName, Context context) {

		// Starts from a freshly constructed instance, whose field initializers have run, so a
		// failed load still returns an object with the default values.
		PrgDetail prgDetail = new PrgDetail();
		try {
			prgDetail = loadDetail(fileName, context);
		} catch (IOException | ClassNotFoundException e) {
			AppLog.errorThrowable(e.getMessage(), e);
			// 読み込めない場合も空のインスタンスで処理を続行させる。
		}
		return prgDetail;
	}

	public static PrgDetail loadDetail(String fileName, Context context)
			throws IOException, ClassNotFoundException {

		// Throws FileNotFoundException, an IOException, when nothing has been saved under this
		// name yet.
		FileInputStream in = context.openFileInput(detailFileName(fileName));
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(in);
			// readObject on the stream calls this class's private readObject, which chooses the
			// field layout.
			return  (PrgDetail) is.readObject();
		} finally {
			if (is != null) {
				is.close();
			} else {
				in.close();
			}
		}
	}

	/**
	 * Parse string data (such as "0123456789") and return int-list which has
	 * the same structures. If string data contains non-number characters,
	 * correct them as zero.
	 * 
	 * @param strData
	 *            String data containing only number characters. e.g)
	 *            "0123456789"
	 * @return If if succeed in parsing, return int list. If exists, non-number
	 *         characters are corrected as zero.
	 */
	public static List<Integer> parseBitData(String strData) {
		List<Integer> intList = new ArrayList<Integer>();
		if (null == strData) {
			return intList;
		}
		// Yields one entry per char: for "4x7", where "x" is not numeric, the result is [4, 0, 7];
		// an empty or null string gives an empty list.
		for (int i = 0; i < strData.length(); i++) {

			String bit = strData.substring(i, i + 1);
			if (StringUtil.isNumeric(bit)) {
				intList.add(Integer.valueOf(bit));
			} else {
				// If bit_data includes non number character,
				AppLog.error("Wrong bit exists. It corrected string " + bit
						+ " as zero.");
				intList.add(0);
			}
		}
		return intList;
	}

	/**
	 * Concatenates the values with no separator, so [5, 9] gives "59". A value of 10 or more adds
	 * extra digits: [12, 3] gives "123", which parseBitData reads back as [1, 2, 3].
	 */
	public static String joinBitData(List<Integer> bitDataList) {
		if (null == bitDataList) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (Integer bitData : bitDataList) {
			sb.append(bitData);
		}
		return sb.toString();
	}

	/**
	 * 暗号化された16進文字列のリストを復号する。nullの要素は読み飛ばす。
	 */
	public static ArrayList<String> decryptList(ArrayList<String> enArrayList) {
		// Always returns a new list, empty for null or empty input, never null.
		ArrayList<String> deArrayList = new ArrayList<String>();

		if (null == enArrayList) {
			return deArrayList;
		} else if (enArrayList.isEmpty()) {
			return deArrayList;
		} else {
			try {
				// Null entries are skipped, so the output can be shorter than the input and
				// indexes need not line up.
				for (String val : enArrayList) {
					if (null == val) {
						continue;
					} else {
						// Each entry goes from hex text to bytes, through the shared decryptor,
						// and is then read as UTF-8 text.
						byte[] deArray = ENCRYPTOR.decrypt(HexUtils.hexToBytes(val));
						String deVal = new String(deArray, "UTF-8");
						deArrayList.add(deVal);
					}
				}
			} catch (Throwable e) {
				// Any failure, checked or not, leaves this method unchanged and unwrapped, and the
				// entries decrypted so far are dropped.
				throw sneakyThrow(e);
			}
		}
		return deArrayList;
	}

	/**
	 * ContentAttribute(「;」区切りの文字列)からコースIDの情報(C,S,X)を取得する。
	 * 
	 * @param contentAttribute
	 *            コンテンツ属性文字列
	 * @return parse実行結果
	 */
	public static Integer parseCourseId(String contentAttribute) {

		// parse対象無し
		if ((contentAttribute == null) || ("".equals(contentAttribute))) {
			// Returns null rather than 0 when there is nothing to parse or no atom matches, so
			// callers must check before unboxing.
			return null;
		}

		for (String atom : contentAttribute.split(";")) {

			// matches() must cover the whole atom: "A,1;C,S,42,x" gives 42, but "C,S,42" alone is
			// skipped because the pattern needs a comma after the digits. The first matching atom
			// wins.
			if (atom.matches("^C,S,\\d+\\,.*")) {

				// コースIDの情報とみなす
				String[] atomChunks = atom.split(",");
				// A digit run beyond the int range throws NumberFormatException.
				return Integer.valueOf(atomChunks[2]);
			}
		}

		return null;
	}

	/**
	 * ContentAttribute(「;」区切りの文字列)からIDを取得する。
	 * 
	 * @param contentAttribute
	 *            コンテンツ属性文字列
	 * @return parse実行結果
	 */
	public static ArrayList<Integer> parseIdList(String contentAttribute) {

		ArrayList<Integer> idList = new ArrayList<Integer>();

		// parse対象無し
		if (contentAttribute == null) {
			// An empty string splits into one empty atom that matches nothing, so it also yields
			// an empty list.
			return idList;
		}

		for (String atom : contentAttribute.split(";")) {

			// The whole atom must be "I", one word character and a digit run: "I,a,7;I,b,8" gives
			// [7, 8], while "I,ab,7" and "I,a,7,x" are skipped. Duplicate IDs are all kept.
			if (atom.matches("^I,\\w,\\d+")) {

				// IDの情報とみなす
				String[] atomChunks = atom.split(",");
				idList.add(Integer.valueOf(atomChunks[2]));
			}
		}

		return idList;
	}

	/**
	 * PrgDetailのcategoryを設定する。
	 * 
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category) {
		this.H = category;
	}

	/**
	 * @return the notes
	 */
	public ArrayList<String> getNotes() {
		// Returns the live list; callers that change it change this instance and what saveDetail
		// later writes. The other list and map getters behave the same way.
		return g;
	}

	/**
	 * @return the answers
	 */
	public ArrayList<String> getAnswers() {
		return h;
	}

	/**
	 * @return the images
	 */
	public ArrayList<String> getImages() {
		return i;
	}

	/**
	 * @return the audios
	 */
	public ArrayList<String> getAudios() {
		return j;
	}

	/**
	 * @return the videos
	 */
	public ArrayList<String> getVideos() {
		return k;
	}

	/**
	 * @return the links
	 */
	public ArrayList<String> getLinks() {
		return l;
	}

	/**
	 * @param links
	 *            the links to set
	 */
	public void setLinks(ArrayList<String> links) {
		this.l = links;
	}

	/**
	 * comments保持先文字列
	 * 
	 * @return the comments
	 */
	public ArrayList<String> getComments() {
		return m;
	}

	/**
	 * comments文字列をセット
	 * 
	 * @param comments
	 *            the comments to set
	 */
	public void setComments(ArrayList<String> comments) {
		this.m = comments;
	}

	/**
	 * @return the tags
	 */
	public ArrayList<String> getTags() {
		return n;
	}

	/**
	 * @return the enabled
	 */
	public Boolean isEnabled() {
		return P;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(Boolean enabled) {
		this.P = enabled;
	}

	/**
	 * @param answers
	 *            the answers to set
	 */
	public void setAnswers(ArrayList<String> answers) {
		this.h = answers;
	}

	/**
	 * @param notes
	 *            the notes to set
	 */
	public void setNotes(ArrayList<String> notes) {
		this.g = notes;
	}

	/**
	 * @param images
	 *            the images to set
	 */
	public void setImages(ArrayList<String> images) {
		this.i = images;
	}

	/**
	 * @param audios
	 *            the audios to set
	 */
	public void setAudios(ArrayList<String> audios) {
		this.j = audios;
	}

	/**
	 * @param videos
	 *            the videos to set
	 */
	public void setVideos(ArrayList<String> videos) {
		this.k = videos;
	}

	/**
	 * @param score
	 *            the score to set
	 */
	public void setScore(String score) {

		try {

			// The parse only validates: "12" is stored as given, while "1.5" or null makes
			// Integer.valueOf throw NumberFormatException and "0" is stored instead.
			Integer.valueOf(score);

		} catch (NumberFormatException nfe) {

			AppLog.errorThrowable(nfe.getMessage(), nfe);
			score = "0";
		}

		this.o = score;
	}

	/**
	 * @param grade
	 *            the grade to set
	 */
	public void setGrade(String grade) {
		this.p = grade;
	}

	/**
	 * @param summary
	 *            the summary to set
	 */
	public void setSummary(String summary) {
		this.r = summary;
	}

	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return s;
	}

	/**
	 * @param subtitle
	 *            the subtitle to set
	 */
	public void setSubtitle(String subtitle) {
		this.s = subtitle;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return t;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public void setRemark(String remark) {
		this.t = remark;
	}

	/**
	 * @return the level
	 */
	public String getLevel() {
		return u;
	}

	/**
	 * @param level
	 *            the level to set
	 */
	public void setLevel(String level) {
		this.u = level;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return v;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(String source) {
		this.v = source;
	}

	/**
	 * @return the teacher
	 */
	public String getTeacher() {
		return w;
	}

	/**
	 * @param teacher
	 *            the teacher to set
	 */
	public void setTeacher(String teacher) {
		this.w = teacher;
	}

	/**
	 * @return the period
	 */
	public String getPeriod() {
		return x;
	}

	/**
	 * @param period
	 *            the period to set
	 */
	public void setPeriod(String period) {
		this.x = period;
	}

	/**
	 * PrgDetailのcategoryを取得する。
	 * 
	 * @return the category
	 */
	public String getCategory() {
		return H;
	}

	/**
	 * @return the courseId
	 */
	public String getCourseId() {
		return L;
	}

	/**
	 * @param courseId
	 *            the courseId to set
	 */
	public void setCourseId(String courseId) {
		this.L = courseId;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return M;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.M = code;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(ArrayList<String> tags) {
		this.n = tags;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return y;
	}

	/**
	 * @param language
	 *            the language to set
	 */
	public void setLanguage(String language) {
		this.y = language;
	}

	/**
	 * @return the duration
	 */
	public String getDuration() {
		return z;
	}

	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(String duration) {
		this.z = duration;
	}

	/**
	 * @return the attributes
	 */
	public HashMap<String, String> getAttributes() {
		return A;
	}

	/**
	 * @param attributes
	 *            the attributes to set
	 */
	public void setAttributes(HashMap<String, String> attributes) {
		this.A = attributes;
	}

	public String getScore() {
		return o;
	}

	public String getGrade() {
		return p;
	}

	public String getCourseName() {
		return q;
	}

	public void setCourseName(String courseName) {
		this.q = courseName;
	}

	/**
	 * @return the coverPath
	 */
	public String getCoverPath() {
		return B;
	}

	/**
	 * @param coverPath
	 *            the coverPath to set
	 */
	public void setCoverPath(String coverPath) {
		this.B = coverPath;
	}

	/**
	 * @return the tagMap
	 */
	public HashMap<String, String> getTagMap() {
		return C;
	}

	/**
	 * @param tagMap
	 *            the tagMap to set
	 */
	public void setTagMap(HashMap<String, String> tagMap) {
		this.C = tagMap;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return D;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(String location) {
		this.D = location;
	}

	/**
	 * @return the startTime
	 */
	public String getStartTime() {
		return E;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(String startTime) {
		this.E = startTime;
	}

	/**
	 * @return the endTime
	 */
	public String getEndTime() {
		return F;
	}

	/**
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.F = endTime;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return G;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.G = fileName;
	}

	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return K;
	}

	/**
	 * @param nickname the nickname to set
	 */
	public void setNickname(String nickname) {
		this.K = nickname;
	}

	public HashMap<String, String> getOptionMap() {
		return I;
	}

	public void setOptionMap(HashMap<String, String> optionMap) {
		this.I = optionMap;
	}
	
	/**
	 * @return the finished
	 */
	public Boolean isFinished() {
		return J;
	}

	/**
	 * @param finished the finished to set
	 */
	public void setFinished(Boolean finished) {
		this.J = finished;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(String unit) {
		this.N = unit;
	}
	
	/**
	 * @return the unit
	 */
	public String getUnit() {
		return N;
	}
	
	/**
	 * @return the courseLearnings
	 */
	public ArrayList<CourseLearning> getCourseLearnings() {
		return O;
	}
	
	/**
	 * @param courseLearnings the courseLearnings to set
	 */
	public void setCourseLearnings(ArrayList<CourseLearning> courseLearnings) {
		this.O = courseLearnings;
	}
	
	/**
	 * @return the extraInfo
	 */
	public String getExtraInfo() {
		return Q;
	}
	
	/**
	 * @param extraInfo the extraInfo to set
	 */
	public void setExtraInfo(String extraInfo) {
		this.Q = extraInfo;
	}

	/**
	 * Returns the score field o, the same value as getScore.
	 */
	public String getPrgDuration() {
		return getScore();
	}

	/**
	 * Returns the field E, the same value as getStartTime.
	 */
	public String getAttendanceStatus() {
		return getStartTime();
	}

	public String getExpirationDate() {
		return getExtraInfo();
	}

	public String getLecImage() {
		return getCourseId();
	}

	/**
	 * Returns the field p; getSubjectName and getGrade return the same value.
	 */
	public String getPrgTitle() {
		return getGrade();
	}

	public String getBitDate() {
		return getSource();
	}

	public String getLoId() {
		return getPeriod();
	}

	public String getPlayId() {
		return getTeacher();
	}

	public String getData() {
		return getLanguage();
	}

	public String getCurrentPosition() {
		return getLevel();
	}

	public HashMap<String, String> getCaptions() {
		return getOptionMap();
	}

	public ArrayList<String> getDocs() {
		return getAnswers();
	}

	public ArrayList<String> getIndexTimes() {
		return getNotes();
	}

	public ArrayList<String> getIndexTitles() {
		return getAudios();
	}

	public ArrayList<String> getIndexTypes() {
		return getVideos();
	}

	public ArrayList<String> getPrgPerIds() {
		return getImages();
	}

	public ArrayList<String> getParents() {
		return getLinks();
	}

	public ArrayList<String> getDispTime() {
		return getComments();
	}

	public ArrayList<String> getDispStr() {
		return getTags();
	}

	public String getPrgId() {
		return getSubtitle();
	}

	public Boolean isMemoList() {
		return isEnabled();
	}

	/**
	 * Returns the field G, as getResponseCode and getFileName do.
	 */
	public String getErrorCode() {
		return getFileName();
	}

	public String getResponseCode() {
		return getFileName();
	}

	public String getMessage() {
		return getCategory();
	}

	public String getSubjectName() {
		return getGrade();
	}

	public String getTitle() {
		return getRemark();
	}

	public String getTitlePrefix() {
		return getLocation();
	}

	/**
	 * @param lectureId the lectureId to set
	 */
	public void setLectureId(String lectureId) {
		this.lectureId = lectureId;
	}

	/**
	 * Intentの文字列リスト用にコピーする。
	 */
	public static ArrayList<String> toStringList(List<String> list) {
		// Copies into a new ArrayList, so later changes to either list do not affect the other;
		// null stays null.
		if (list == null) {
			return null;
		}
		return new ArrayList<String>(list);
	}

	/**
	 * 保存済みのフィールド配置を判別し、現行形式または旧形式から値を読み込む。
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		// Deserialization does not run this class's field initializers, so any field not assigned
		// in the branch taken stays null, or false or 0 for primitives. For example, older layouts
		// never set lectureId, which then reads as null rather than "".
		ObjectInputStream.GetField fields = in.readFields();
		// 現行形式：
		if ((fields.get("l", null)) instanceof ArrayList) {

			// A list in "l" marks the current layout: each older branch reads "l" as a String
			// (course name, grade or score), so it never holds an ArrayList there.
			setNotes(UncheckedCast.<ArrayList<String>> cast(fields.get("g",
					null)));
			setAnswers(UncheckedCast.<ArrayList<String>> cast(fields.get("h",
					null)));
			setImages(UncheckedCast.<ArrayList<String>> cast(fields.get("i",
					null)));
			setAudios(UncheckedCast.<ArrayList<String>> cast(fields.get("j",
					null)));
			setVideos(UncheckedCast.<ArrayList<String>> cast(fields.get("k",
					null)));
			setLinks(UncheckedCast.<ArrayList<String>> cast(fields.get("l",
					null)));
			setComments(UncheckedCast.<ArrayList<String>> cast(fields.get("m",
					null)));
			setTags(UncheckedCast.<ArrayList<String>> cast(fields.get("n", null)));
			// A missing or non-integer "o" is stored as "0" by setScore.
			setScore((String) fields.get("o", null));
			setGrade((String) fields.get("p", null));
			setCourseName((String) fields.get("q", null));
			setSummary((String) fields.get("r", null));
			setSubtitle((String) fields.get("s", null));
			setRemark((String) fields.get("t", null));
			setLevel((String) fields.get("u", null));
			setSource((String) fields.get("v", null));
			setTeacher((String) fields.get("w", null));
			setPeriod((String) fields.get("x", null));
			setLanguage((String) fields.get("y", null));
			setDuration((String) fields.get("z", null));
			// The cast does not check the map's key and value types; a wrong element type shows up
			// only later, where the map is read.
			setAttributes((HashMap<String, String>) fields.get("A", null));
			
			setUnit((String) fields.get("N", null));
			
			setCourseLearnings(UncheckedCast.<ArrayList<CourseLearning>>cast
					(fields.get("O", null)));
			setEnabled((Boolean) fields.get("P", null));
			
			setOptionMap(UncheckedCast.<HashMap<String, String>> cast(fields.get("I", null)));
			setFinished(UncheckedCast.<Boolean> cast(fields.get("J", null)));
			setNickname((String) fields.get("K", null));
			setCourseId((String) fields.get("L", null));
			setCode((String) fields.get("M", null));
			setFileName((String) fields.get("G", null));
			setCategory((String) fields.get("H", null));
			setLectureId((String) fields.get("lectureId", null));
			
			/*
			 * 対応していなかった情報系をvalueチェック付きで設定
			 */
			String coverPath;
			HashMap<String, String> tagMap;

			coverPath = (String) fields.get("B", null);
			tagMap = (HashMap<String, String>) fields.get("C", null);

			setCoverPath(coverPath);
			setTagMap(tagMap);

			setLocation((String) fields.get("D", null));
			setStartTime((String) fields.get("E", null));
			setEndTime((String) fields.get("F", null));

			// The default of "" applies when the stream was written without a "Q" field, so
			// extraInfo does not end up null.
			setExtraInfo((String)fields.get("Q", ""));
			
		} else {

			Object checkValue;
			// In the current layout "j" holds a list, so a String there marks the oldest layout,
			// where "j" holds the score.
			checkValue = fields.get("j", null);

			/*
			 * 旧形式のフィールド配置に対応。
			 */
			if (UncheckedCast.<Object> cast(checkValue) instanceof String) {

				// In this layout every list and string sits five letters before its current name,
				// for example notes at "b" and score at "j".
				setNotes(UncheckedCast.<ArrayList<String>> cast(fields.get("b",
						null)));
				setAnswers(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"c", null)));
				setImages(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"d", null)));
				setAudios(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"e", null)));
				setVideos(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"f", null)));
				setLinks(UncheckedCast.<ArrayList<String>> cast(fields.get("g",
						null)));
				setComments(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"h", null)));
				setTags(UncheckedCast.<ArrayList<String>> cast(fields.get("i",
						null)));
				setScore((String) fields.get("j", null));
				setGrade((String) fields.get("k", null));
				setCourseName((String) fields.get("l", null));

				// Only fields up to the summary exist here; subtitle, remark, level, attributes,
				// unit, course learnings and enabled remain null.
				setSummary((String) fields.get("m", null));

			} else if (UncheckedCast.<Object> cast(fields.get("k", null)) instanceof String) {

				// A String in "k", the score, marks the next layout, in which each field sits one
				// letter later than in the oldest.
				setNotes(UncheckedCast.<ArrayList<String>> cast(fields.get("c",
						null)));
				setAnswers(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"d", null)));
				setImages(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"e", null)));
				setAudios(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"f", null)));
				setVideos(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"g", null)));
				setLinks(UncheckedCast.<ArrayList<String>> cast(fields.get("h",
						null)));
				setComments(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"i", null)));
				setTags(UncheckedCast.<ArrayList<String>> cast(fields.get("j",
						null)));
				setScore((String) fields.get("k", null));
				setGrade((String) fields.get("l", null));
				setCourseName((String) fields.get("m", null));

				setSubtitle((String) fields.get("n", null));
				setRemark((String) fields.get("o", null));
				setLevel((String) fields.get("p", null));
				setSource((String) fields.get("q", null));
				setTeacher((String) fields.get("r", null));
				setPeriod((String) fields.get("s", null));
				setLanguage((String) fields.get("t", null));
				setDuration((String) fields.get("u", null));
				setAttributes((HashMap<String, String>) fields.get("v", null));

				// Unit, course learnings and enabled follow the attributes map at "H", "I" and
				// "J".
				setUnit((String) fields.get("H", null));
				setCourseLearnings(UncheckedCast.<ArrayList<CourseLearning>>cast
						(fields.get("I", null)));
				setEnabled((Boolean) fields.get("J", null));

			} else {
				// デフォルト：
				setNotes(UncheckedCast.<ArrayList<String>> cast(fields.get("d",
						null)));
				// In the remaining layouts the lists start at "d" and the score sits at "l"; the
				// position of the attributes map decides the rest.
				setAnswers(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"e", null)));
				setImages(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"f", null)));
				setAudios(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"g", null)));
				setVideos(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"h", null)));
				setLinks(UncheckedCast.<ArrayList<String>> cast(fields.get("i",
						null)));
				setComments(UncheckedCast.<ArrayList<String>> cast(fields.get(
						"j", null)));
				setTags(UncheckedCast.<ArrayList<String>> cast(fields.get("k",
						null)));
				setScore((String) fields.get("l", null));
				setGrade((String) fields.get("m", null));
				setCourseName((String) fields.get("n", null));

				/*
				 * 属性一覧の位置でフィールド配置を判別する。
				 */
				if ((fields.get("x", null)) instanceof HashMap) {

					// When "x" holds the attributes map, subtitle through duration occupy "p" to
					// "w"; otherwise they sit one letter earlier and the map is at "w".
					setSubtitle((String) fields.get("p", null));
					setRemark((String) fields.get("q", null));
					setLevel((String) fields.get("r", null));
					setSource((String) fields.get("s", null));
					setTeacher((String) fields.get("t", null));
					setPeriod((String) fields.get("u", null));
					setLanguage((String) fields.get("v", null));
					setDuration((String) fields.get("w", null));
					setAttributes((HashMap<String, String>) fields.get("x",
							null));
					
					setUnit((String) fields.get("K", null));
					setCourseLearnings(UncheckedCast.<ArrayList<CourseLearning>>cast
							(fields.get("L", null)));
					setEnabled((Boolean) fields.get("M", null));

				} else {
					setSubtitle((String) fields.get("o", null));
					setRemark((String) fields.get("p", null));
					setLevel((String) fields.get("q", null));
					setSource((String) fields.get("r", null));
					setTeacher((String) fields.get("s", null));
					setPeriod((String) fields.get("t", null));
					setLanguage((String) fields.get("u", null));
					setDuration((String) fields.get("v", null));
					setAttributes((HashMap<String, String>) fields.get("w",
							null));

					setUnit((String) fields.get("I", null));
					setCourseLearnings(UncheckedCast.<ArrayList<CourseLearning>>cast
							(fields.get("J", null)));
					setEnabled((Boolean) fields.get("K", null));
				}
			}

			/*
			 * 対応していなかった情報系をvalueチェック付きで設定
			 */
			String coverPath;
			Object tagMap;

			// A String in "C" marks layouts where the option map, finished flag and nickname sit
			// after the cover fields; otherwise they sit at "C" to "E".
			if ((fields.get("C", null)) instanceof String) {

				// A map in "D" puts option map, finished flag and nickname at "D" to "F";
				// otherwise they sit at "F" to "H".
				if ((fields.get("D", null)) instanceof HashMap) {

					setOptionMap(UncheckedCast.<HashMap<String, String>> cast(fields.get("D", null)));
					setFinished(UncheckedCast.<Boolean> cast(fields.get("E", null)));
					setNickname((String) fields.get("F", null));
					
					// A String in "w" means the cover path may be there; whether "x" holds a map
					// then decides between the two readings.
					if ((fields.get("w", null)) instanceof String) {

						coverPath = (String) fields.get("w", null);
						tagMap = fields.get("x", null);
						if (tagMap instanceof HashMap<?, ?>) {

							setCoverPath(coverPath);
							setTagMap((HashMap<String, String>) tagMap);
							setLocation((String) fields.get("y", null));
							setStartTime((String) fields.get("z", null));
							setEndTime((String) fields.get("A", null));
						} else {
							// No map in "x" is read as a layout without cover path and tag map:
							// "w", "x" and "y" then supply location, start time and end time, and
							// both cover fields are set to null.
							setCoverPath(null);
							setTagMap(null);
							setLocation(coverPath);
							setStartTime((String) tagMap);
							setEndTime((String) fields.get("y", null));
						}
					} else {

						// Here the cover path and tag map sit one letter later, at "x" and "y",
						// and there is no location, so it is set to null.
						coverPath = (String) fields.get("x", null);
						tagMap = fields.get("y", null);

						setCoverPath(coverPath);
						setTagMap((HashMap<String, String>) tagMap);
						setLocation(null);
						setStartTime((String) fields.get("z", null));
						setEndTime((String) fields.get("A", null));
					}
				} else {
					setOptionMap(UncheckedCast.<HashMap<String, String>> cast(fields.get("F", null)));
					setFinished(UncheckedCast.<Boolean> cast(fields.get("G", null)));
					setNickname((String) fields.get("H", null));

					// This layout puts cover path and tag map at "y" and "z", and location, start
					// time and end time at "A" to "C".
					coverPath = (String) fields.get("y", null);
					tagMap = fields.get("z", null);

					setCoverPath(coverPath);
					setTagMap((HashMap<String, String>) tagMap);
					setLocation((String) fields.get("A", null));
					setStartTime((String) fields.get("B", null));
					setEndTime((String) fields.get("C", null));
				}
			} else {
				setOptionMap(UncheckedCast.<HashMap<String, String>> cast(fields.get("C", null)));
				setFinished(UncheckedCast.<Boolean> cast(fields.get("D", null)));
				setNickname((String) fields.get("E", null));

				coverPath = (String) fields.get("w", null);
				tagMap = fields.get("x", null);

				// Same test as the branch above: a map in "x" means cover fields are present;
				// otherwise their slots hold location and start time.
				if (tagMap instanceof HashMap<?, ?>) {

					setCoverPath(coverPath);
					setTagMap((HashMap<String, String>) tagMap);
					setLocation((String) fields.get("y", null));
					setStartTime((String) fields.get("z", null));
					setEndTime((String) fields.get("A", null));
				} else {
					setCoverPath(null);
					setTagMap(null);
					setLocation(coverPath);
					setStartTime((String) tagMap);
					setEndTime((String) fields.get("y", null));
				}
			}

			// Older layouts keep extra info under "N"; a stream without it yields "" rather than
			// null.
			setExtraInfo((String)fields.get("N", ""));
		}

	}

	/**
	 * 教材のURL: asp用を取得。
	 */
	public static String getAspDocUrl(String strTime, String fileName) {
		StringBuffer buf = new StringBuffer();

		// Builds CampusUtils.SITE_URL + "/asp/data/" + strTime + "/doc/" + fileName, with no
		// encoding, so "123" and "a.pdf" end in "/asp/data/123/doc/a.pdf".
		buf.append(CampusUtils.SITE_URL).append("/asp/data/")
				.append(strTime).append("/doc/").append(fileName);
		return buf.toString();
	}

	public static String getAspSDocUrl(String strTime, String fileName) {
		StringBuffer buf = new StringBuffer();

		// Same as getAspDocUrl but under "/sdoc/".
		buf.append(CampusUtils.SITE_URL).append("/asp/data/")
				.append(strTime).append("/sdoc/").append(fileName);
		return buf.toString();
	}

	public static String getAspThumbUrl(String strTime) {
		StringBuffer buf = new StringBuffer();

		// Always the same mdoc/Cut00002.jpg thumbnail path, matching getThumbUri but on the
		// server.
		buf.append(CampusUtils.SITE_URL).append("/asp/data/")
				.append(strTime).append("/thumb_c/mdoc/Cut00002.jpg");
		return buf.toString();
	}

	/**
	 * 例外をラップせずにそのまま送出する。
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so checked exceptions pass out
		// without being declared or wrapped. The method never returns normally; the return type
		// only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
