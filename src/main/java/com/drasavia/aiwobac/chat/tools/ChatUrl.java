/*
 * Holds the server's endpoint URLs as constants, each built from one base address plus the same
 * application path and an API query.
 */
package com.drasavia.aiwobac.chat.tools;

import java.util.Locale;

public class ChatUrl {
	/**
	 * Every other constant is built from this base, so changing the host or port here changes them
	 * all.
	 */
	public static final String serverAddress = "http://chat-server.example:6060/";
	/**
	 * The only constant without a query string; it ends in "/", so a relative path can be appended
	 * to it directly.
	 */
	public static final String getPhoto = serverAddress + "app/localuser/aiwoba/";
	public static final String uploadFiles = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=upload";
	/**
	 * The language parameter is read once, when the class is initialized, so a later change of the
	 * device locale is not reflected. Only getuserList, login, getGroups and getGroupUsers carry
	 * it.
	 */
	public static final String getuserList = serverAddress + "app/localuser/aiwoba/api.php?m=users&a=getuserList&language=" + Locale.getDefault().getLanguage();
	public static final String login = serverAddress + "app/localuser/aiwoba/api.php?m=users&a=login&language=" + Locale.getDefault().getLanguage();
	public static final String getGroups = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=getGroups&language=" + Locale.getDefault().getLanguage();
	public static final String getGroupUsers = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=getGroupUsers&language=" + Locale.getDefault().getLanguage();
	/**
	 * This and the endpoints below carry no language parameter.
	 */
	public static final String createGroup = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=createGroup";
	public static final String delGroup = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=delGroup";
	public static final String addGroupUsers = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=addGroupUsers";
	public static final String delGroupUsers = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=delGroupUsers";
	public static final String setGroupOptions = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=setGroupOptions";
	public static final String editGroup = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=editGroup";
	public static final String 	collectGroup = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=collectGroup";
	public static final String 	getCollectGroups = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=getCollectGroups";
	public static final String 	removeCollectGroup = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=removeCollectGroup";
	public static final String 	quitFromGroup = serverAddress + "app/localuser/aiwoba/api.php?m=user&a=quitFromGroup";
	
}
