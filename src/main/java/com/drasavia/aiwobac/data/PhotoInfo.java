/*
 * Holds one photo attached to a comment, as built by MyJson.getPhotoInfo; listToString maps a
 * photo list to its URLs in the same order and passes a null list through.
 */
package com.drasavia.aiwobac.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoInfo implements Serializable {

	public static final long serialVersionUID = -6298620635982150000L;

	public String mId;
	public String mPhotoUrl;
	public String mParentId;
	public String mDisc;

	public static ArrayList<String> listToString(List<PhotoInfo> photoInfos) {
		if (photoInfos == null) {
			return null;
		}
		ArrayList<String> urls = new ArrayList<String>();
		for (PhotoInfo info : photoInfos) {
			urls.add(info.mPhotoUrl);
		}
		return urls;
	}
}
