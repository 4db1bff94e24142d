/*
 * Sends an HTTP request to a server URL and turns the JSON reply into maps and lists. The
 * constructor replaces spaces in the URL with %20, POSTs one fixed form field, and stores the
 * reply body in strResult after stripping a leading byte-order mark. manage() parses strResult
 * into the shared jsonObj field, so login, getGroupList, getGroupUser, getSearchResult and getUrl
 * each call it before reading other keys from jsonObj. upload and the static download make their
 * own requests and leave the stored reply alone. Errors are printed and become null, partial or
 * false results instead of exceptions.
 */
package com.drasavia.aiwobac.chat.tools;

import com.drasavia.aiwobac.tools.MyJson;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析json类.
 **/
public class ChatJson extends MyJson{
	/**
	 * Timeouts are in milliseconds and are applied to every request made in this class.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 5000;
	public static final int SOCKET_TIMEOUT = 8000;
	private String TAG = this.getClass().getName();
	/**服务器地址**/
	private String strUrl;
	/**服务器返回内容**/
	private String strResult;
	/**Json对象**/
	private JSONObject jsonObj;
	
	public ChatJson() {}
	
	public ChatJson(String url){
		strUrl = url;
		if(url != null)
			strUrl = url.replace(" ", "%20");	//如果URL中有空格，替换为"%20"表示空格
		// The request runs synchronously inside the constructor, so creating this object blocks
		// until the server answers or a timeout fires.
		strResult = connServerForResult(strUrl);//发送HTTP Post请求
		if(strResult != null && strResult.startsWith("\ufeff"))
			strResult = strResult.substring(1);
	}
	
	/**
	 * 发送HTTP Post请求
	 * @param strUrl：request的URL地址
	 * @return 服务器返回结果
	 */
	private String connServerForResult(String strUrl){
		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		// The result starts as "" so that a non-200 status or any exception yields an empty
		// string, which every parser below treats as no data.
		String strResult = "";
		params.add(new BasicNameValuePair("name", "Json_Post"));
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
			HttpEntity httpentity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			httpRequest.setEntity(httpentity); 
			HttpClient httpclient = new DefaultHttpClient(httpParameters); 
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");	//通过Http获取数据,得到服务器返回的数据 
			}			
		} catch (Exception e) {e.printStackTrace();}
        return strResult;
	}
	
	/**
	 * 解析result和message
	 **/
	public Map<String,Object> manage(){
		Map<String,Object> data = null;
		if(strResult != null && !strResult.equals("")){
			// When the reply starts with this two-character prefix, those two characters are
			// replaced by "{" so the rest can be parsed as a JSON object.
			if(strResult.startsWith("\u9518\u7e36")){
				strResult = "{" + strResult.substring(2);
			}
			// result stays 0 and message stays null when parsing or the key lookup fails, so
			// callers that test for 1 see a failure. The map is still returned whenever the reply
			// was non-empty.
			int result = 0;
			String message = null;
			try {
				jsonObj = new JSONObject(strResult);
				result = jsonObj.getInt("result");
				try{message = jsonObj.getString("result_text");}catch(JSONException je){};
			} catch (JSONException je) {
				System.out.println("Json parse error");
				je.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			data = new HashMap<String, Object>();
			data.put("result", result);
			data.put("message", message);
		}
		// Null only when the stored reply is null or empty.
		return data;
	}
	
	/**
	 * 服务器登录
	 * @return userList
	 */
	public Map<String,Object> login() {
		Map<String, Object> data = null;
		Map<String, Object> map = manage();
		// The unboxing cannot hit null because manage() always stores an int under "result"; 1
		// marks success.
		if(map != null && (Integer)map.get("result") == 1){//获取服务器端成功返回数据后
			int user_id = -1;
			try {
				// user_id comes from the first object in the "list" array and stays -1 if that
				// array or key is missing.
				user_id = ((JSONObject)jsonObj.getJSONArray("list").get(0)).getInt("user_id");
			} catch (JSONException e) {e.printStackTrace();}
			data = new HashMap<String, Object>();
			data.put("user_id", user_id);
		}
		return data;
	}
	
	/**
	 * 获得群组列表
	 * @return groupList
	 */
	public ArrayList<Map<String,Object>> getGroupList(){
		ArrayList<Map<String,Object>> groupList = null;
		if(strResult != null && !strResult.equals("")){
			Map<String,Object> data = manage();//解析Json数据
			if(data == null)
				return null;
			// The same three exits apply as in the other list parsers: empty reply, no map, or a
			// result other than 1 all give null.
			if((Integer)data.get("result") != 1)// "result": "1"说明成功返回值
				return null;
			groupList = new ArrayList<Map<String,Object>>();
			try {
				JSONArray jsonArr = jsonObj.getJSONArray("data");// 获取服务器端返回的JSON数据中key为data的value值                 
				for(int i = 0; i < jsonArr.length() ; i++){
					JSONObject jsonObjs = jsonArr.getJSONObject(i);
					Map<String,Object> temp = new HashMap<String,Object>();
					// Every key is required; if any group lacks one, for example the third entry
					// has no "hot", the whole list is discarded and null is returned.
					temp.put("groupname", jsonObjs.getString("groupname"));	// 创建 map 并存入JSON数据中key为“groupname”的value值  
					temp.put("title", jsonObjs.getString("title"));					
					temp.put("topic", jsonObjs.getString("topic"));
					temp.put("county", jsonObjs.getString("county"));
					temp.put("disc", jsonObjs.getString("disc"));
					temp.put("hot", jsonObjs.getString("hot"));
					temp.put("subject", jsonObjs.getString("subject"));
					groupList.add(temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();			
				groupList = null;			 
			}
		}
		return groupList;
	}
	/**
	 * 获得群组成员列表
	 * @return groupUserList
	 */
	public ArrayList<Map<String,Object>> getGroupUser(){
		ArrayList<Map<String,Object>> groupUserList = null;
		if(strResult != null && !strResult.equals("")){
			Map<String,Object> data = manage();//解析Json数据
			if(data == null)
				return null;
			if((Integer)data.get("result") != 1)// "result": "1"说明成功返回值
				return null;
			groupUserList = new ArrayList<Map<String,Object>>();
			try {
				JSONArray jsonArr = jsonObj.getJSONArray("data");// 获取服务器端返回的JSON数据中key为data的value值                 
				for(int i = 0; i < jsonArr.length() ; i++){
					JSONObject jsonObjs = jsonArr.getJSONObject(i);
					Map<String,Object> temp = new HashMap<String,Object>();
					String username = jsonObjs.getString("username");	// 创建 map 并存入JSON数据中key为“username”的value值
					// username and admin are required, and a missing one nulls the whole list;
					// admin must be numeric for getInt to succeed.
					int administrator = jsonObjs.getInt("admin");
					temp.put("username", username);
					temp.put("administrator", administrator);
					// name and pic are optional, but they share one try block, so a missing "name"
					// also skips "photo" even when "pic" is present.
					try{
						String nickname = jsonObjs.getString("name");	// 创建 map 并存入JSON数据中key为“name”的value值
						temp.put("nickname", nickname);
						String photo = jsonObjs.getString("pic");
						temp.put("photo", photo);
					}catch(Exception e){}
					groupUserList.add(temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();			
				groupUserList = null;			 
			}
		}
		return groupUserList;
	}

	
	/**
	 * 获得好友查找列表
	 * @return friendSearchList
	 */
	public ArrayList<Map<String,Object>> getSearchResult(){
		ArrayList<Map<String,Object>> friendSearchList = null;
		if(strResult != null && !strResult.equals("")){
			Map<String,Object> data = manage();//解析Json数据
			if(data == null)
				return null;
			if((Integer)data.get("result") != 1)// "result": "1"说明成功返回值
				return null;
			friendSearchList = new ArrayList<Map<String,Object>>();
			try {
				JSONArray jsonArr = jsonObj.getJSONArray("list");// 获取服务器端返回的JSON数据中key为list的value值                 
				for(int i = 0; i < jsonArr.length() ; i++){
					JSONObject jsonObjs = jsonArr.getJSONObject(i);
					Map<String,Object> temp = new HashMap<String,Object>();
					String username = jsonObjs.getString("username");	// 创建 map 并存入JSON数据中key为“username”的value值  
					String user_name = jsonObjs.getString("name");	// 创建 map 并存入JSON数据中key为“name”的value值  
					String add_name = jsonObjs.getString("city_name");
					String disc = jsonObjs.getString("disc");
					String photopath = jsonObjs.getString("photopath");
					
					temp.put("username", username);
					temp.put("user_name", user_name);
					temp.put("add_name",add_name);
					temp.put("disc", disc);
					temp.put("photopath", photopath);
					friendSearchList.add(temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();			
			}
		}
		return friendSearchList;
	}
	
	/**
	 * Posts the file at path as the multipart part "file" and returns the response body on status
	 * 200; otherwise, or if any argument is null, it returns null.
	 */
	public String upload(String link, String path, String type){
		String strResult = null;
		if(link == null || path == null || type == null)
			return strResult;
		HttpPost httpPost = new HttpPost(link);
		MultipartEntity reqEntity = new MultipartEntity();
		//将当前选择图片的绝对路径和图片名设置进FileBody中
		File file = new File(path);
		if(file.getAbsoluteFile().equals(""))
			return strResult;
		FileBody bin = new FileBody(file);
		reqEntity.addPart("file", bin);
		//把图片数据添加进HTTP实体中
		httpPost.setEntity(reqEntity); 
		//3.定义连接超时的变量
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		//4.实例化HTTPClient
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpGet httpGet = new HttpGet(link);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse httpResponse = httpclient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
		} catch (Exception e){e.printStackTrace();}
		finally{httpclient.getConnectionManager().shutdown();}	
		return strResult;
	}
	
	public String getUrl(){
		String link = null;
		if(strResult != null && !strResult.equals("")){
			Map<String,Object> data = manage();//解析Json数据
			if(data == null)
				return null;
			if((Integer)data.get("result") != 1)// "result": "1"说明成功返回值
				return null;
			try {
				// The URL is read from a top-level "url" key, not from the data or list arrays.
				link = jsonObj.getString("url");	// 获取JSON数据中key为“url”的value值  
			} catch (Exception e) {e.printStackTrace();}
		}
		return link;
	}
	
	/**
	 * 从URL中下载文件 
	 * @param photoUrl 要下载的文件的URL
	 * @param filePath 保存路径
	 * @return 是否成功
	 */
	public static boolean download(String photoUrl, String filePath){
		// URLs containing spaces are refused rather than encoded.
		if(photoUrl == null || filePath == null || photoUrl.contains(" "))	//URL中有空格时不下载
			return false;
		//3.定义连接超时的变量
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		//4.实例化HTTPClient
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		//5.实例化HttpGet
		HttpGet httpGet = new HttpGet("http://chat-server.example:6060/" + photoUrl);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return false;
			InputStream is = response.getEntity().getContent();
			FileHelper.deleteDirectory(filePath);
			FileOutputStream fos = new FileOutputStream(new File(filePath));
			// The body is copied in chunks of up to 1024 bytes until read() returns -1.
			byte[] b = new byte[1024];
			int len = 0;
			while((len = is.read(b)) != -1)
				fos.write(b, 0, len);
			is.close();
			fos.close();
		} catch (Exception e){e.printStackTrace();return false;}
		finally{httpClient.getConnectionManager().shutdown();}	
		// true is reached only after the whole body has been written without an exception.
		return true;	
	}
}
