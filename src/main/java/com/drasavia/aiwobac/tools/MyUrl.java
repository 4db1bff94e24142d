/*
 * Collects the request URLs the app uses as string constants, all on one host and port, and each
 * api.php entry picks a server action through its m and a query parameters. The entries from login
 * onward end with a language parameter taken from the device's default locale, while the first
 * group carries none. ViewHolderChildInfo passes getSchool and getClass, together with a map of
 * form fields, to MyJson().postInfo.
 */
package com.drasavia.aiwobac.tools;

import java.util.Locale;

public class MyUrl {

	/**
	 * Unlike the other constants, this one names no api.php action and ends in a slash, so it is a
	 * bare path rather than a complete request.
	 */
	public static final String getPhoto = "http://app-server.example:6060/app/localuser/aiwoba/";
	/**
	 * Points at a different path (appkeys) and fixes the app name in the query instead of going
	 * through the aiwoba api.php.
	 */
	public static final String getappstatus = "http://app-server.example:6060/app/localuser/appkeys/api.php?m=version&a=getappstatus&name=aiwoba";

	/**
	 * The six URLs in this group send no language parameter, only the m and a actions.
	 */
	public static final String searchDetail = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=searchDetail";
	public static final String getSubUsers  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getSubUsers";
	public static final String isChatBuyed  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=isChatBuyed";
	public static final String isChatBuyedList = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=isChatBuyedList";
	public static final String buyChat = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=buyChat";
	public static final String upload = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=upload";
	
	/**
	 * Locale.getDefault().getLanguage() is read only once, when MyUrl is first initialized,
	 * because these are static final fields. If the device language changes later, these strings
	 * keep the old value until the process restarts. With a default locale of zh_CN, for example,
	 * the URL ends in language=zh.
	 */
	public static final String login = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=login&language="+Locale.getDefault().getLanguage();
	public static final String register = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=register&language="+Locale.getDefault().getLanguage();
	public static final String forgetPassword = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=forgetPassword&language="+Locale.getDefault().getLanguage();
	/**
	 * The constant's name differs from the server action: this URL sends a=edit.
	 */
	public static final String modifyUserInfo = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=edit&language="+Locale.getDefault().getLanguage();
	public static final String sendVerificationCode = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=sendVerificationCode&language="+Locale.getDefault().getLanguage();
	public static final String getVersion = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getVersion&language="+Locale.getDefault().getLanguage();
	public static final String getUserInfo = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getUser&language="+Locale.getDefault().getLanguage();
	/**
	 * Builds exactly the same string as getUserInfo, a=getUser with the language suffix.
	 */
	public static final String getUserInfoList = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getUser&language="+Locale.getDefault().getLanguage();
	public static final String getAllChildren = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getAllChildren&language="+Locale.getDefault().getLanguage();
	public static final String addChild  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=addChild&language="+Locale.getDefault().getLanguage();
	public static final String deleteChild  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=deleteChild&language="+Locale.getDefault().getLanguage();
	public static final String getSchool = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getSchool&language="+Locale.getDefault().getLanguage();
	/**
	 * A static field named getClass can sit beside Object.getClass() because Java keeps field and
	 * method names apart, so MyUrl.getClass means this string.
	 */
	public static final String getClass = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getClass&language="+Locale.getDefault().getLanguage();
	public static final String getCity = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getCity&language="+Locale.getDefault().getLanguage();
	public static final String getCounty = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getCounty&language="+Locale.getDefault().getLanguage();

	public static final String getTopics = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getTopics&language="+Locale.getDefault().getLanguage();
	public static final String getHot = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getHot&language="+Locale.getDefault().getLanguage();
	/**
	 * Adds a fixed orderby=id before the language parameter.
	 */
	public static final String search  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=search&orderby=id&language="+Locale.getDefault().getLanguage();
	public static final String getCommentList  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getCommentList&language="+Locale.getDefault().getLanguage();
	public static final String getNewerCommentList  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getNewerCommentList&language="+Locale.getDefault().getLanguage();
	public static final String getCommentDetail = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=getCommentDetail&language="+Locale.getDefault().getLanguage();
	public static final String newComment  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=newComment&language="+Locale.getDefault().getLanguage();

	public static final String sendNotify  = "http://app-server.example:6060/app/localuser/aiwoba/api.php?m=user&a=sendNotify&language="+Locale.getDefault().getLanguage();
}
