/*
 * Builds request parameters for a fixed set of JSON endpoints and runs each request on the
 * AsyncTask thread pool through AsyncTaskNet. The reply comes back in responseNet. The mode field
 * links the two halves: request records which endpoint was called, and responseNet uses it to pick
 * the parser and then clears it. Each parser hands the callback a list, string or DownInfo with
 * the mode, or MODE_ERROR with a decoded server message. Only one mode is stored, so a caller
 * should wait for a reply before starting the next request.
 */
package zenrolor.com.zenrolor;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetDownloader implements OnNetCallback {
	/**
	 * These tags mark which endpoint a reply belongs to and are also the first callback argument,
	 * where MODE_ERROR marks failures and MODE_NONE means nothing is pending.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_HOST = 1; 
	public static final int MODE_LOGIN = 2; 
	public static final int MODE_FILE_INFO = 3; 
	public static final int MODE_DOWN_URL = 4; 
	public static final int MODE_VERSION = 5; 
	public static final int MODE_ERROR = 6; 
	public static final int MODE_HYBRID = 7; 
	
	final String API_GET_HOST = "https://mob.filesvc.example/api_json/json_domain";
	final String API_LOGIN= "https://mob.filesvc.example/api_json/json_login_success";	// 접속 유저의 로그인을 확인한다
	final String API_FILE = "https://mob.filesvc.example/api_json/json_files_info";		// 다운로드 받을 파일정보를 요청 한다
	final String API_DOWN_URL = "https://mob.filesvc.example/api_json/json_puchase_cnt";	// 다운로드 URL을 요청한다
	final String API_VERSION = "https://mob.filesvc.example/api_json/json_android_version";
	final String API_HYBRID = "https://mob.filesvc.example/api_json/json_hybrid_android";
	
	AsyncTaskNet net = null;
	int mode = MODE_NONE;
	OnNetDownloaderCallback callback = null;
	
	public NetDownloader(OnNetDownloaderCallback callback){
		this.callback = callback;
	}
	
	void requestHost(){
		request(MODE_HOST, API_GET_HOST, null);
	}
	
	/**
	 * All three login values are encrypted with FilehamCipher before going into the parameter
	 * string.
	 */
	void requestLogin(String uid, String host, String passwd){
		String params = 
				String.format("id=%s&domain=%s&passwd=%s",
						FilehamCipher.encrypt(uid),
						FilehamCipher.encrypt(host),
						FilehamCipher.encrypt(passwd)
				);
		request(MODE_LOGIN, API_LOGIN, params);
	}
	
	/**
	 * Only the user id is encrypted; board, file and type go in as given.
	 */
	void requestFileInfo(String user, String board, String file, String type){
		String params = 
				String.format("uid=%s&boardIdx=%s&fileIdx=%s&type=%s",
						FilehamCipher.encrypt(user),
						board,
						file,
						type
				);
		request(MODE_FILE_INFO, API_FILE, params);
	}
	
	/**
	 * Reads the indexes, type and ftp file name, the same fields responseFileInfo fills; only the
	 * user index is encrypted.
	 */
	void requestDownUrl(DownInfo info){
		String params =
				String.format("uid=%s&boardIdx=%s&fileIdx=%s&fileNo=%s&type=%s&fileName=%s",
					FilehamCipher.encrypt(info.getUserIdx()),
					info.getBoardIdx(),
					info.getFileIdx(),
					info.getFileNo(),
					info.getType(),
					info.getFtp_fileName()
				);
		request(MODE_DOWN_URL, API_DOWN_URL, params );
	}
	
	void requestVersion(){
		request(MODE_VERSION, API_VERSION, null);
	}
	
	void requestHybrid(){
		request(MODE_HYBRID, API_HYBRID, null);
	}
	
	/**
	 * Stores mode before starting so responseNet can route the reply; a new AsyncTaskNet is made
	 * each time because an AsyncTask can run only once.
	 */
	void request(int mode, String url, String param){
		this.mode = mode;
		net = new AsyncTaskNet(this);
		if(param != null && !param.isEmpty()){
			net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, param);
		}else{
			net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
			
	}

	@Override
	public void responseNet(String strResult) {
		// A null result is reported as MODE_ERROR with a network-error message, and mode is not
		// cleared on this path.
		if(strResult == null)
			callback.responseDownloader(MODE_ERROR, "네트워크 오류!");
		else{
			switch(mode){
				case MODE_HOST ://  접속 가능 도메인 리스트
					responseHost(strResult);
					break;
				case MODE_LOGIN :
					responseLogin(strResult);
					break;
				case MODE_FILE_INFO ://  다운할 파일들의 정보 리스트
					responseFileInfo(strResult);
					break;
				case MODE_DOWN_URL ://  다운할 파일의 주소, 접속 정보
					responseDownUrl(strResult);
					break;
				case MODE_VERSION : // 버전 체크
					responseVersion(strResult);
					break;
				case MODE_HYBRID :
					responseHybrid(strResult);
					break;
					
			}
			// Cleared after the parser returns, including when the parser caught a parse error.
			mode = MODE_NONE;
		}
	}
	
	void responseHost(String strResult){
		try {
            JSONObject jsonObject = new JSONObject(strResult);
            JSONArray ja = jsonObject.getJSONArray("domain"); // 리스트 받음
            ArrayList<String> data = new ArrayList<String>();
            // Reads entries until isNull reports nothing at the next index, so a three-item array
            // stops after i=2. An empty array makes getString(0) throw, which is caught below, and
            // then no callback is made.
            for(int i=0;;i++){
                data.add(ja.getString(i));
                if(ja.isNull(i+1)) break;
            }
            callback.responseDownloader(mode, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	void responseLogin(String strResult){
		try {
			JSONObject jo = new JSONObject(strResult);
			int code = jo.getInt("code");
			// Code 1 means success, and the reply carries an encrypted user index that is
			// decrypted before being passed on; any other code carries a URL-encoded message.
			if(code == 1){
				String uid = jo.getString("user_idx");
				uid = FilehamCipher.decrypt(uid);
				callback.responseDownloader(mode, uid);
			}else{
				String message = jo.getString("message");
				message = URLDecoder.decode(message, "utf-8");
				callback.responseDownloader(MODE_ERROR, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	void responseFileInfo(String strResult){
		try {
			JSONObject jo = new JSONObject(strResult);
			int code = jo.getInt("code");
			if(code == 1){
				JSONArray jo_sub = jo.getJSONArray("fileinfo");
				// One callback fires per entry, so entries parsed before a failing one have
				// already been delivered.
				for(int i=0;i<jo_sub.length();i++){
					DownInfo dinfo = new DownInfo();
					JSONObject jo_f = jo_sub.getJSONObject(i);
					dinfo.setBoardIdx(jo_f.getString("boardIdx"));
					dinfo.setFileIdx(jo_f.getString("fileIdx"));
					dinfo.setFileNo(jo_f.getString("fileNo"));
					dinfo.setType(jo_f.getInt("type"));
					String file_name = jo_f.getString("realname");
					file_name = URLDecoder.decode(file_name, "utf-8");
					// HTTP downloads get .mp4 appended to the decoded display name, while the
					// server filename is kept undecoded for requestDownUrl.
					if(dinfo.getType() == DownInfo.TYPE_HTTP) file_name += ".mp4";
					
					dinfo.setFileName(file_name);
					dinfo.setFtp_fileName(jo_f.getString("filename"));
					dinfo.setFileSize(jo_f.getLong("upfilesize"));
					
					callback.responseDownloader(mode, dinfo);
				}
			}else{
				String message = jo.getString("message");
				message = URLDecoder.decode(message, "utf-8");
				callback.responseDownloader(MODE_ERROR, message);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	void responseDownUrl(String strResult){
		try {
			JSONObject jo = new JSONObject(strResult);
			int code = jo.getInt("code");
			if(code == 1){
				// Only the download URL and FTP connection fields are set on this new DownInfo.
				DownInfo info = new DownInfo();
				info.setDownloadUrl(jo.getString("download_url"));

				info.setFtp_ip(jo.getString("ip"));
				info.setFtp_port(jo.getInt("port"));
				info.setFtp_user(jo.getString("username"));
				info.setFtp_pass(jo.getString("password"));
				callback.responseDownloader(mode, info);
			}else{
				String message = jo.getString("message");
				message = URLDecoder.decode(message, "utf-8");
				callback.responseDownloader(MODE_ERROR, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	void responseVersion(String strResult){
		try {
			JSONObject jo = new JSONObject(strResult);
			callback.responseDownloader(mode, jo.getString("version"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The body is passed on unparsed.
	 */
	void responseHybrid(String strResult){
		callback.responseDownloader(mode, strResult);
	}
}
