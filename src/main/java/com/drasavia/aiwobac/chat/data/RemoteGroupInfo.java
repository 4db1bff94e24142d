/*
 * Holds one group's settings as read from the server, and posts the editable options back with
 * upload.
 */
package com.drasavia.aiwobac.chat.data;

import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.yusan.lib.exception.MyException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RemoteGroupInfo implements Serializable
{
	/**
	 * A fixed id keeps serialized instances readable after the class's fields change.
	 */
	public static final long serialVersionUID = -6298620635982181000L;
	
    public String mTopic = null;
    public String mTitle = null;
    public String mDescription = null;
    public String mAdmin = null;
    public String mStatus = null;
    public String mCity = null;
    public String mAlias = null;
    public String mAliasSwitch = null;
    
    public String mCounty = null;
    public String mCollect = null;
    
    /**
     * Together with a non-null mAdmin, the value "0" makes GroupManager.addNewMessage add messages
     * without the new-message hint.
     */
    public String mAlert = null;

    public String mSubject = null;
    public String mGroupname = null;

    /**
     * Sends groupname, alert, alias and aliasswitch. Returns true whenever postInfo returns, so
     * failures surface only as MyException.
     */
    public boolean upload() throws MyException
	{
		Map<String, String>   params = new HashMap<String, String>();				
		
		params.put("groupname", this.mGroupname);
		
		params.put("alert", this.mAlert);
		
		params.put("alias", this.mAlias);
		
		params.put("aliasswitch", this.mAliasSwitch);
		
		ChatJson cJson= new ChatJson();
		cJson.postInfo("http://chat.example:6060/app/localuser/app/api.php?m=user&a=setGroupOptions", params);
		
		
		return true;
	}    
}
