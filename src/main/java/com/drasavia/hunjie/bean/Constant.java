/*
 * Central list of server endpoints as string constants, plus one shared static cookie store. Most
 * endpoints share one base script and choose the action with the m and a query parameters. Callers
 * therefore add any further parameters after a leading ampersand or send them in the request body.
 */
package com.drasavia.hunjie.bean;

import org.apache.http.client.CookieStore;

public class Constant {
	/**
	 * Static and mutable, so one cookie store is shared by every caller in the process. It stays
	 * null until some code assigns it, so readers must check for null first.
	 */
	public static CookieStore mCookies=null;
	/**
	 * Unlike every other member, this is an instance field, so it needs a Constant object. It ends
	 * at the question mark with no parameters, so callers add m and a themselves.
	 */
	public final String url = "http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?";
	/**
	 * The only endpoint on a different host and path; it uses m=version and names the app, rather
	 * than requesting a user action.
	 */
	public static final String getappstatus="http://www.matchmaking.example/app/localuser/appkeys/api.php?m=version&a=getappstatus&name=aiwoba";
	public static final String loginUrl="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=login";
	public static final String registerUrl="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=register";
	public static final String upload="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=upload";
	/**
	 * Several constant names differ from the action they request: this one asks for getDates,
	 * publishYuehui asks for addDate, getViewedUsers for getViewers and getSayHelloString for
	 * getMessages. Go by the a= value, not the constant name.
	 */
	public static final String yuehuiUseUrl="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getDates";
	public static final String searchUseUrl="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=search";
	public static final String userProfile="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=searchDetail";
	public static final String editprofileUrl="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=edit";
	public static final String report="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=report";
	public static final String getDateInteresters="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getDateInteresters";
	public static final String addInterestRecommend="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addInterestRecommend";
	public static final String getRecommendDetail="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getRecommendDetail";
	/**
	 * Has no query string and ends with a slash, so it serves as a prefix for appended paths
	 * rather than as an API call.
	 */
	public static final String photo="http://api.matchmaking.example:6060/app/localuser/aiwoba/";
	public static final String sensitivewords="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getSensitiveWords";
	public static final String addInterestDate="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addInterestDate";
	public static final String getInterestDates="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getInterestDates";
	public static final String publishYuehui="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addDate";
	public static final String addAuthentication="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addAuthentication";
	public static final String delDate="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=delDate";
	public static final String getInterests="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getInterests";//获取关注列表
	public static final String getFans="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getFans";
	public static final String getViewedUsers="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getViewers";
	public static final String getRecommendReplies="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getRecommendReplies";
	/**
	 * addRecommentd and addRecommend hold the same string, so either one reaches the same action.
	 */
	public static final String addRecommentd="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addRecommend";
	/**
	 * Ends with an open tgt_username= parameter, so the target username is appended directly to
	 * the string; delGuanZhu works the same way. Appending nothing sends an empty target.
	 */
	public static final String addGuanZhu="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addInterest&tgt_username=";//加关注
	public static final String delGuanZhu="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=delInterest&tgt_username=";
	public static final String addRecommendReply="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addRecommendReply";
	public static final String getSayHelloString="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getMessages";
	public static final String addBind="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addBind";
	public static final String getCompletePoints="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getCompletePoints";
	public static final String getLabels="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getLabels";
	public static final String getAuthPoints="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getAuthPoints";
	public static final String upgradeVip="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=upgradeVip";
	public static final String buyPoints="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=buyPoints";
	public static final String buyMatch="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=buyMatch";
	public static final String isMatchBuyed="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=isMatchBuyed";
	public static final String buyChat="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=buyChat";
	public static final String isChatBuyed="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=isChatBuyed";
	public static final String addViewedUser="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addViewedUser";
	public static final String addRecommend="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=addRecommend";
	public static final String getRecommends="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getRecommends";
	public static final String getPushList="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=getPushList";
	public static final String sendVerificationCode="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=sendVerificationCode";
	public static final String resetPassword="http://api.matchmaking.example:6060/app/localuser/aiwoba/api.php?m=user&a=resetPassword";
}
