package api.model2;

public class ThumbItem {


	/**
	 * This is an int, so a missing lec_obj_id reads 0 and can't be told from a real 0.
	 */
	@json.Exposed
	@json.JsonName("lec_obj_id")
	private int lecObjId;
	@json.Exposed
	@json.JsonName("link_url")
	private String linkUrl;

	@json.Exposed
	@json.JsonName("thumb_file_url")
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
