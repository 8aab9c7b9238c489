/*
 * Turns JSON responses into model objects: a forum header, a list of messages from an "entry"
 * array and a list of members from a "data" array. Each field is read only when isNull reports its
 * key present and non-null, so missing fields keep the model's defaults. A key that is present but
 * of the wrong type makes its getter throw JSONException, which reaches the caller. The methods
 * share no state and can be called in any order.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.LinkItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.TagItem;

import app.model.MediaItem;
import app.model.Timing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static ForumItem parseForum(JSONObject obj) throws JSONException {
		ForumItem item = new ForumItem();	

        // title and subtitle are nested objects whose text sits under "value"; if such an object
        // exists without "value", getString throws.
        if (!obj.isNull("title")) {
    		JSONObject tmpObj = obj.getJSONObject("title");
    		item.setTitle(tmpObj.getString("value"));
        }
        if (!obj.isNull("subtitle")) {
    		JSONObject tmpObj = obj.getJSONObject("subtitle");
        	item.setSubtitle(tmpObj.getString("value"));
        }
        if (!obj.isNull("updated"))
    		item.setCreatedDate(obj.getString("updated"));
        if (!obj.isNull("start"))
        	item.setStartDate(obj.getString("start"));
        if (!obj.isNull("end"))
        	item.setEndDate(obj.getString("end"));
        if (!obj.isNull("readonly"))
        	item.setReadOnly(obj.getBoolean("readonly"));
        if (!obj.isNull("attachment"))
        	item.setAttachmentAllowed(obj.getBoolean("attachment"));
        if (!obj.isNull("attachcount"))
        	item.setMaxAttachCount(obj.getInt("attachcount"));
        if (!obj.isNull("attachsize"))
        	item.setMaxFileSize(obj.getInt("attachsize"));
        if (!obj.isNull("fid"))
        	item.setForumId(obj.getInt("fid"));
        if (!obj.isNull("tid"))
        	item.setThreadId(obj.getInt("tid"));
        if (!obj.isNull("lastmsgupdate"))
        	item.setLastMessageUpdate(obj.getInt("lastmsgupdate"));
        return item;
	}
	
	public static ArrayList<MessageItem> parseMessages(JSONObject obj) throws JSONException {
		ArrayList<MessageItem> items = new ArrayList<MessageItem>();
		// "entry" is required; without it getJSONArray throws and no messages are returned.
		JSONArray ent  = obj.getJSONArray("entry");
		
		JSONObject tmpObj;
	    JSONArray dt;
	       
	    for (int i = 0; i < ent.length(); i++) {
	   		JSONObject cObj = ent.getJSONObject(i);
	   		MessageItem item = new MessageItem();	
	        
	        if (!cObj.isNull("rate"))
	        	item.setRate(cObj.getJSONObject("rate").getInt("value"));
	        if (!cObj.isNull("title")) 
	        	item.setTitle(cObj.getString("title"));
		           
	        // Link fields are copied under different names: rel to url, type to title, title to
	        // target and length to position.
	        if (!cObj.isNull("link")) {
				dt = cObj.getJSONArray("link");
				
	   			ArrayList<LinkItem> att = new ArrayList<LinkItem>();
	   			for (int dti = 0; dti < dt.length(); dti++) {
	                LinkItem attacher = new LinkItem();
	                tmpObj = dt.getJSONObject(dti);
	                if (!tmpObj.isNull("rel"))
		                attacher.setUrl(tmpObj.getString("rel"));
	                if (!tmpObj.isNull("type"))
		                attacher.setTitle(tmpObj.getString("type"));
	                if (!tmpObj.isNull("href"))
		                attacher.setHref(tmpObj.getString("href"));
	                if (!tmpObj.isNull("title"))
		                attacher.setTarget(tmpObj.getString("title"));
	                if (!tmpObj.isNull("filename"))
		                attacher.setFileName(tmpObj.getString("filename"));
	                if (!tmpObj.isNull("length"))
		                attacher.setPosition(tmpObj.getInt("length"));
	                att.add(attacher);
	   			}
	   			item.setLinks(att);
	        }
	        
	       
		    /* author element ------------------------------*/
		    if (!cObj.isNull("author")) {
		        tmpObj = cObj.getJSONObject("author");
			    // A missing or unreadable name falls back to an empty string. "uuid", however, is
			    // required once "author" exists; without it the whole parse throws.
			    try {
			    	item.setAuthorName(tmpObj.getString("name"));
			    } catch (Exception e){
			    	item.setAuthorName("");
			    }
			    item.setAuthorId(tmpObj.getInt("uuid"));
		    }
		    if (!cObj.isNull("updated"))
		    	item.setCreatedDate(cObj.getString("updated"));
	        if (!cObj.isNull("edited"))
	        	item.setEditedDate(cObj.getString("edited"));
	        if (!cObj.isNull("id"))
	        	item.setEntryId(cObj.getString("id"));
	        if (!cObj.isNull("identifier"))
	        	item.setMessageId(cObj.getInt("identifier"));
	        if (!cObj.isNull("relation"))
	        	item.setReplyToId(cObj.getInt("relation"));
	        if (!cObj.isNull("depth"))
	        	item.setDepth(cObj.getInt("depth"));
	        if (!cObj.isNull("treeid"))
	        	item.setTreeId(cObj.getInt("treeid"));
	        if (!cObj.isNull("msgtype"))
	        	item.setMessageType(cObj.getString("msgtype"));
	        if (!cObj.isNull("deleted"))
	        	item.setDeleted(cObj.getBoolean("deleted"));
	        if (!cObj.isNull("fid"))
	        	item.setForumId(cObj.getInt("fid"));
	        // The text sits under a nested "value" key and is trimmed by StringUtil.trimWhitespace
	        // before it is stored.
	        if (!cObj.isNull("content")) {
		        JSONObject tmp = cObj.getJSONObject("content");
		        String s = tmp.getString("value");
		        item.setText(StringUtil.trimWhitespace(s));
	        }
		    if (!cObj.isNull("htmlContent")) {
		        JSONObject tmp = cObj.getJSONObject("htmlContent");
		        String s = tmp.getString("value");
		        item.setHtmlContent(StringUtil.trimWhitespace(s));
		    }
	        if (!cObj.isNull("clienttype"))
	        	item.setClientType(cObj.getString("clienttype"));
	        if (!cObj.isNull("read"))
	        	item.setRead(cObj.getBoolean("read"));
	        if (!cObj.isNull("open"))
	        	item.setOpen(cObj.getBoolean("open"));
	        if (!cObj.isNull("msgguid"))
	        	item.setMessageGuid(cObj.getInt("msgguid"));
	        	
	        // Each stack element overwrites usage, comment and tags, so with several elements the
	        // last one that has a field wins.
	        if (!cObj.isNull("stack")) {
				JSONArray cst  = cObj.getJSONArray("stack");
		        for (int k = 0; k < cst.length(); k++) {
		        	JSONObject cstObj = cst.getJSONObject(k);
			        if (!cstObj.isNull("usage"))
			        	item.setUsage(cstObj.getString("usage"));
			        if (!cstObj.isNull("comment"))
			        	item.setComment(cstObj.getString("comment"));
			        if (!cstObj.isNull("tags")) {
						tmpObj = cstObj.getJSONObject("tags");
						dt = tmpObj.getJSONArray("tag");
						ArrayList<TagItem> tag = new ArrayList<TagItem>();
					    for (int dti = 0; dti < dt.length(); dti++) {
					    	tmpObj = dt.getJSONObject(dti);
					    	TagItem ist = new TagItem();
				        	if (!tmpObj.isNull("name"))
				        		ist.setName(tmpObj.getString("name"));
				        	if (!tmpObj.isNull("system"))
				        		ist.setSelected(tmpObj.getBoolean("system"));
					    	tag.add(ist);
				        }
						item.setTags(tag);
			        }
		        }
	        }
	   	        
	        if (!cObj.isNull("activities")) {
	        	if (!cObj.getJSONObject("activities").isNull("activity")) {
	        		dt = cObj.getJSONObject("activities").getJSONArray("activity");
			        for ( int j = 0; j < dt.length(); j++) {
				        tmpObj = dt.getJSONObject(j);
				        // has() requires both keys to exist, while the value itself may be JSON
				        // null; for the two count keys a null value becomes 0.
				        if (tmpObj.has("name") && tmpObj.has("value")) {
				        	String key = tmpObj.getString("name");
				        	if (key.equals("unreadMessageCount")) 
				        		item.setUnreadCount(tmpObj.isNull("value") ? 0 :tmpObj.getInt("value"));
				        	else if (key.equals("messageCount")) 
				        		item.setMessageCount(tmpObj.isNull("value") ? 0 : tmpObj.getInt("value"));
				        	else if (key.equals("participants")) { 
						    	if (!tmpObj.isNull("value")) {
									JSONArray cs = tmpObj.getJSONArray("value");
									ArrayList<Timing> at = new ArrayList<Timing>();
									for (int n = 0; n < cs.length(); n++) {
									    JSONObject cObject = cs.getJSONObject(n);
									    Timing atTiming = new Timing();
									    if (!cObject.isNull("name"))
									    	atTiming.setTag(cObject.getString("name"));
									    
									    if (!cObject.isNull("type"))
									    	atTiming.setLabel(cObject.getString("type"));
									    
									    if (!cObject.isNull("value")){
									    	atTiming.setDuration(cObject.getLong("value"));
									    }
							    	    // Participants whose value equals the message's author id
							    	    // are left out. For example, author uuid 42 with
							    	    // participant values 42 and 7 gives a list holding only
							    	    // the 7 entry. The author is read earlier in the same
							    	    // loop, so this check relies on that order.
							    	    if (atTiming.getDuration() != item.getAuthorId()) {
										    at.add(atTiming);
										}
				     
									}
									item.setParticipants(at);
						    	}
				        	}
				        	else if (key.equals("lastUpdated")) {
						    	if (!tmpObj.isNull("value")) {
				        		    item.setCreatedDate(tmpObj.getString("value"));
						    	}
				        	}
				        }
					}
		        }
		        else {
		        	// A missing "activity" only logs a warning; the message is still added with
		        	// its default counts.
		        	AppLog.warn("Not found attribute \"activity\". Can't read messageCount and unreadMessageCount");
		        }
	        }
	    		    
		    items.add(item);	    	
	    }
		
	    return items;
	}
	
	/**
	 * Reads member entries from the required "data" array; each present key maps to one setter,
	 * and is_read_only is kept as a string rather than a boolean.
	 */
	public static ArrayList<MediaItem> parseMembers(JSONObject obj) throws JSONException {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		JSONArray ent  = obj.getJSONArray("data");
		
	    for (int i = 0; i < ent.length(); i++) {
	   		JSONObject cObj = ent.getJSONObject(i);
	   		MediaItem item = new MediaItem();
	   		
	   		if (!cObj.isNull("display_name")) 
	   			item.setTitle(cObj.getString("display_name"));
	   		if (!cObj.isNull("display_name_suffix")) 
	   			item.setDisplayNameSuffix(cObj.getString("display_name_suffix"));
	   		if (!cObj.isNull("role_type"))
	   			item.setRoleType(cObj.getInt("role_type"));
	   		if (!cObj.isNull("image_url")) 
	   			item.setImageUrl(cObj.getString("image_url"));
	   		if (!cObj.isNull("latest_post")) 
	   			item.setLatestPost(cObj.getString("latest_post"));
	   		if (!cObj.isNull("label")) 
	   			item.setRoleLabel(cObj.getString("label"));
	   		if (!cObj.isNull("is_read_only")) 
	   			item.setReadOnly(cObj.getString("is_read_only"));

	   		items.add(item);
	    }
	   
	    return items;
	}
}
