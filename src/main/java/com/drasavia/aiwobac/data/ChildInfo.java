/*
 * Mutable record of one child's profile, filled by MyJson.getChildInfo; clone is shallow, and
 * UserInfo.clone calls it for each child.
 */
package com.drasavia.aiwobac.data;

public class ChildInfo implements Cloneable {

	public String mId;
	public String mChildName;
	public String mSchool;
	public String mGrade;// 年级
	public String mBirthday;
	public String mSex;
	public String mInterest;
	public String mHealth;
	public String mPhotoUrl;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
