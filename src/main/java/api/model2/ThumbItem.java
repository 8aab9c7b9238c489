/*
 * Gson model of one thumbnail entry: an int object id, which reads 0 when lec_obj_id is absent,
 * plus link and thumbnail file URLs, all read through getters.
 */
package api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThumbItem {


	@Expose
	@SerializedName("lec_obj_id")
	private int lecObjId;
	@Expose
	@SerializedName("link_url")
	private String linkUrl;

	@Expose
	@SerializedName("thumb_file_url")
	private String thumbFileUrl;

	public int getLecObjId() {
		return lecObjId;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getThumbFileUrl() {
		return thumbFileUrl;
	}

}
