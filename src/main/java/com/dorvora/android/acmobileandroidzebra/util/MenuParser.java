/*
 * Turns the menu JSON returned by the server into a RootObject tree: one Organization per entry of
 * data, each holding MenuGroup campuses, each holding MenuObject menus. parseRootObject walks the
 * three nested arrays in order, fills defaults for JSON null values, and calls parseWebType to map
 * each menu's webtype string to an enum name. As a side effect it writes the portal URL of each
 * portal-enabled organization into the default SharedPreferences, under a key built from its org
 * id.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvora.android.acmobileandroidzebra.enumtype.MenuItemWebType;
import com.dorvora.android.acmobileandroidzebra.item.MenuGroup;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.Organization;
import com.dorvora.android.acmobileandroidzebra.item.RootObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuParser {

	/**
	 * Returns null when message, code or data is an explicit JSON null. A missing key is
	 * different: opt yields null rather than JSONObject.NULL, so getString or getJSONArray then
	 * throws JSONException, which the caller must handle.
	 */
	public static RootObject parseRootObject(Context ctx, String json)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		RootObject r = new RootObject();

		if (jsonObject.opt("message") == JSONObject.NULL) {
			return null;
		}
		r.setMessage(jsonObject.getString("message"));

		if (jsonObject.opt("code") == JSONObject.NULL) {
			return null;
		}
		r.setCode(jsonObject.getString("code"));

		if (jsonObject.opt("data") == JSONObject.NULL) {
			return null;
		}
		JSONArray dataArray = jsonObject.getJSONArray("data");
		// The result array is sized from data, so an empty data array yields a RootObject with
		// zero organizations rather than null.
		Organization[] dataArr = new Organization[dataArray.length()];
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject dataObject = dataArray.getJSONObject(i);
			dataArr[i] = new Organization();
			// A JSON null use_portal means the organization has no portal. A missing key throws
			// here, because get, unlike opt, requires the key.
			if(dataObject.get("use_portal") == JSONObject.NULL){
				dataArr[i].setUsePortal(false);
			}else{
				dataArr[i].setUsePortal(dataObject.getBoolean("use_portal"));
			}

			if(dataObject.get("name") == JSONObject.NULL){
				dataArr[i].setName("");
			}else if(dataObject.get("name").equals("")) {
				dataArr[i].setName("　");
			}else {
				dataArr[i].setName(dataObject.getString("name"));
			}
			if(dataObject.get("org") == JSONObject.NULL){
				dataArr[i].setOrg(-1);
			}else{
				// Reading org through getString and Integer.valueOf accepts a number or a numeric
				// string; for example, 12 or "12" both give 12. A non-numeric string throws
				// NumberFormatException, and -1 marks a null org.
				dataArr[i].setOrg(Integer.valueOf(dataObject.getString("org")));
			}

			// The image and portal URLs are read only when use_portal is true; for other
			// organizations, setImageUrl and setPortalUrl are never called.
			if(dataObject.get("use_portal") != JSONObject.NULL){
				if((Boolean) dataObject.get("use_portal")) {
					if (dataObject.get("image_url") == JSONObject.NULL) {
						dataArr[i].setImageUrl("");
					} else {
						dataArr[i].setImageUrl(dataObject.getString("image_url"));
					}
					if (dataObject.get("portal_url") == JSONObject.NULL) {
						dataArr[i].setPortalUrl("");
					} else {
						dataArr[i].setPortalUrl(dataObject.getString("portal_url"));

						// 書き込み準備
						if (dataObject.get("org") != JSONObject.NULL) {
							// The portal URL is persisted under portalDomain_ plus the org id, so
							// org 12 is stored as portalDomain_12. apply updates the in-memory
							// preferences at once and writes to disk in the background.
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
							// 取得と同時に保存
							SharedPreferences.Editor editor = prefs.edit();
							// 組織のドメインURLをセット
							editor.putString("portalDomain_" + dataObject.getString("org"), dataObject.getString("portal_url"));
							// データの書き込みを確定
							editor.apply();
						}
					}
				}
			}

			// A null campus list becomes an empty array, so the organization still gets a
			// non-null, zero-length campus array; the same pattern is used for menus below.
			JSONArray campusArray = new JSONArray();
			if (dataObject.get("campus") != JSONObject.NULL)
				campusArray = dataObject.getJSONArray("campus");
			MenuGroup[] campusArr = new MenuGroup[campusArray.length()];

			for (int j = 0; j < campusArray.length(); j++) {
				JSONObject campusObject = campusArray.getJSONObject(j);

				campusArr[j] = new MenuGroup();
				if(campusObject.get("name") == JSONObject.NULL){
					campusArr[j].setName("");
				}else{
					campusArr[j].setName(campusObject.getString("name"));
				}

				JSONArray menusArray = new JSONArray();
				if (campusObject.get("menus") != JSONObject.NULL)
					menusArray = campusObject.getJSONArray("menus");
				MenuObject[] menusArr = new MenuObject[menusArray.length()];

				for (int k = 0; k < menusArray.length(); k++) {
					JSONObject o = menusArray.getJSONObject(k);
					menusArr[k] = new MenuObject();
					// Unlike the organization and campus fields, menu name and type use getString
					// directly, so a missing key there throws JSONException and aborts the whole
					// parse.
					menusArr[k].setName(o.getString("name"));

					if(o.getString("type") != null){
						String typeName = o.getString("type");
						if (typeName != null) {
							menusArr[k].setType(typeName);
						}
					}
					// An unrecognised webtype leaves the menu's webtype unset, because
					// parseWebType returns null for it.
					if(o.has("webtype")) {
						String webTypeName = o.getString("webtype");
						MenuItemWebType webType = parseWebType(webTypeName);
						if (webType != null) {
							menusArr[k].setWebtype(webType.toString());
						}
					}

					if(o.has("user"))
						menusArr[k].setUser(o.getString("user"));
					if(o.has("url"))
						menusArr[k].setUrl(o.getString("url"));
					if (o.has("cid")) {
						// cid is parsed like org, so a non-numeric value throws
						// NumberFormatException.
						menusArr[k].setCid(Integer.valueOf(o.getString("cid")));
					}
				}
				campusArr[j].setMenus(menusArr);
			}
			dataArr[i].setCampuses(campusArr);

		}
		r.setData(dataArr);

		return r;
	}

	/**
	 * Matches exact, case-sensitive strings against eight known names. Any other string returns
	 * null, and a null argument throws NullPointerException.
	 */
	public static MenuItemWebType parseWebType(String s) {
		MenuItemWebType item = null;
		if (s.equals("aircampus")) {
			item = MenuItemWebType.aircampus;
		} else if (s.equals("aircampus_item")) {
			item = MenuItemWebType.aircampus_item;
		} else if (s.equals("information")) {
			item = MenuItemWebType.information;
		} else if (s.equals("air_search")) {
			item = MenuItemWebType.air_search;
		} else if (s.equals("push_notification_list")) {
			item = MenuItemWebType.push_notification_list;
		} else if (s.equals("support")) {
			item = MenuItemWebType.support;
		} else if (s.equals("account_form")) {
			item = MenuItemWebType.account_form;
		} else if (s.equals("browser")) {
			item = MenuItemWebType.browser;
		}

		return item;
	}

}
