/*
 * Sends named commands to a remote servlet and hands back its replies. Each public command method
 * fills a map with a "cmd" value and its arguments, then passes the map and a signing password to
 * getGetResponse or getPostResponse. Those helpers ask HttpUtil to build the request, execute it,
 * and retry once with an IP-address request when the host name cannot be resolved. They return the
 * UTF-8 body as an in-memory stream on status 200 and null on any other status. response() drives
 * the same two helpers from a RequestEntity and parses the stream with that entity's parser, and
 * one lazily created instance is shared through getInstance.
 */
package com.calbevex.QQVoice.Common;

import android.os.Build;

import com.calbevex.QQVoice.Core.CoreConfig;
import com.calbevex.QQVoice.QQVoiceApp;
import com.calbevex.QQVoice.parsers.QQVoiceParser;
import com.calbevex.QQVoice.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/*
 * 按照servlet的接口名称做函数名称,调用相应的函数。
 */
public class HttpInterface{

    /**
     * DES key given to EncryptUtil.desEncode for the password fields that getUserInfo and
     * resetPwdInterface put in their requests.
     */
    private final static String deskey = "YOUR_DES_KEY";
    /**
     * Signing password for the commands that do not sign with a user password: log, update check,
     * code request and code check.
     */
    public static final String signPasswd = "YOUR_SIGN_PASSWORD";

    private static final String TAG = "HttpInterface";

    private boolean flag = false;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private HttpInterface(){

    }

    /**
     * Runs sendLoginReport on a new thread so the caller does not wait on the network. No result
     * or error comes back, because logInterface catches every exception itself.
     */
    public void asyncSendLoginReport(final String user, final String reportInfo){
        new Thread(){
            public void run(){
                sendLoginReport(user, reportInfo);
            }
        }.start();
    }

    /**
     * Returns without any request when the report is null or empty. Otherwise it builds a
     * multi-line text of app version, user, device model and Android release followed by the
     * report, and mails it through logInterface under a fixed title.
     */
    public void sendLoginReport(String user, String reportInfo){
        if(reportInfo == null || reportInfo.length() == 0){
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Detail information:\r\n\r\n");
        sb.append("App Version:");
        sb.append(CoreConfig.QQVOICE_VERSION);
        sb.append("\n");

        sb.append("From User:");
        sb.append(user);
        sb.append("\n");

        sb.append("Device Info:\n");

        sb.append(Build.MODEL);
        sb.append(" ");
        sb.append("Android V");
        sb.append(Build.VERSION.RELEASE);
        sb.append("\n");

        sb.append("Report Info:\n");
        sb.append(reportInfo);

        logInterface("QQVoice login report", sb.toString());
    }

    /**
     * Posts a log2email command signed with signPasswd. Unlike getPostResponse it has no IP
     * fallback and no status check. Any exception, including a network failure, is printed and
     * logged, so callers never see a failure.
     */
    public void logInterface(String title, String content){
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "log2email");
        nvps.put("title", title);
        nvps.put("content", content);
        try {
            HttpPost httpReq = HttpUtil.makePostRequest(nvps, signPasswd);
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpReq);
            Logger.w(TAG, "request:" + httpReq.getURI());
            String strResult = Util.toUTF8String(httpResponse.getEntity().getContent());
            Logger.w("log2Email Response", "log2Email Response:" + strResult);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "request:" + e.getMessage());
        }
    }

    /**
     * Update check signed with the shared sign password; the stream is null unless the server
     * answers 200.
     */
    public ByteArrayInputStream checkUpdateInterface(String version) throws Exception {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "checkupdate");
        nvps.put("version", version);
        return getGetResponse(nvps, signPasswd);
    }

    /**
     * The only command sent by POST. It signs with the stored "Password" setting, read through the
     * app config with an empty-string default. Type and fan count go as decimal strings, e.g. fans
     * 1500 becomes "1500".
     */
    public ByteArrayInputStream getLottery(String weiboId, String weiboUserName, int type, int fans) throws ParseException, IOException {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "weibodraw");
        nvps.put("uid", ConfigUtil.getString("UID"));
        nvps.put("token", HttpUtil.getToken());
        nvps.put("weiboid", weiboId);
        nvps.put("weiboname", weiboUserName);
        nvps.put("fans", String.valueOf(fans));
        nvps.put("type", String.valueOf(type));

        String pswd = QQVoiceApp.getInstance().getConfig().getString("Password", "");
        this.flag = true;
        return getPostResponse(nvps, pswd);
    }

    /**
     * Type goes as its decimal text, e.g. 2 becomes "2"; signed with the shared sign password.
     */
    public ByteArrayInputStream checkCodeInterface(int type, String phone, String code) throws Exception {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "checkcode");
        nvps.put("type", "" + type);
        nvps.put("phone", phone);
        nvps.put("code", code);
        return getGetResponse(nvps, signPasswd);
    }

    /**
     * The new password goes DES-encoded under "newpwd", but the plain new password is the signing
     * key for this request.
     */
    public ByteArrayInputStream resetPwdInterface(String phone, String newpwd) throws Exception {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "setpwd");
        nvps.put("token", HttpUtil.getToken());
        nvps.put("phone", phone);
        nvps.put("newpwd", EncryptUtil.desEncode(deskey, newpwd));
        return getGetResponse(nvps, newpwd);
    }

    /**
     * Requests a code for the phone with type fixed at "2", signed with the shared sign password.
     */
    public ByteArrayInputStream getCodeInterface(String phone) throws Exception {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "getcode");
        nvps.put("type", "2");
        nvps.put("phone", phone);
        return getGetResponse(nvps, signPasswd);
    }

    /**
     * Reads the stored login id and password, both defaulting to empty. An all-digit login id such
     * as "12345" goes as "number", anything else as "name". The password goes DES-encoded, while
     * the plain stored password signs the request.
     */
    public ByteArrayInputStream getUserInfo() throws Exception {
        String sign = ConfigUtil.getString("Password", "");
        String desPassword = EncryptUtil.desEncode(deskey, sign);
        String name = ConfigUtil.getString("LoginID", "");

        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "getuserinfo");
        if(Util.isNumeric(name)){
        	nvps.put("number", name);
		}else {
			nvps.put("name", name);
		}
        nvps.put("password", desPassword);

        return getGetResponse(nvps, sign);
    }

    //get available ware
    public ByteArrayInputStream getWare() throws ParseException, IOException {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "getware");
        nvps.put("uid",ConfigUtil.getString("UID"));      //get user's id
        String pass = ConfigUtil.getString("Password"); //get user's password
        return getGetResponse(nvps, pass);
    }

    //inquire balance
    public ByteArrayInputStream getBlanceResult(String uid, String pass) throws ParseException, IOException {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "getbalance");
        nvps.put("uid", uid);
        return getGetResponse(nvps, pass);
    }

    //cash Buy Combo
    public ByteArrayInputStream cashBuyCombo(String wareid, String uid, String pwd) throws ParseException, IOException {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "buyware");
        nvps.put("uid", uid);
        nvps.put("wareid", wareid);
        nvps.put("token", HttpUtil.getToken());
        return getGetResponse(nvps, pwd);
    }

    /**
     * The fee string is sent unchanged.
     */
    public ByteArrayInputStream createOrder(String wareid, String fee, String uid, String pwd) throws Exception{
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "createorder");
        nvps.put("uid", uid);
        nvps.put("wareid", wareid);
        nvps.put("fee", fee);
        return getGetResponse(nvps, pwd);
    }

    /**
     * Card payment order: the amounts, card number, card password and channel id are sent
     * unchanged through the GET path, signed with the caller's password.
     */
    public ByteArrayInputStream getYeepayInterface(String uid,String p3_Amt, String pa7_cardAmt, String pa8_cardNo, String pa9_cardPwd,
    		String pd_FrpId, String wareid, String pwd) throws Exception {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "yeepayCreateOrder");
        nvps.put("uid", uid);
        nvps.put("p3_Amt", p3_Amt);
        nvps.put("pa7_cardAmt", pa7_cardAmt);
        nvps.put("pa8_cardNo", pa8_cardNo);
        nvps.put("pa9_cardPwd", pa9_cardPwd);
        nvps.put("pd_FrpId", pd_FrpId);
        nvps.put("wareid", wareid);
        return getGetResponse(nvps, pwd);
    }

    //search activities
    public ByteArrayInputStream getActivityRecords() throws ParseException, IOException {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "getactrecord");
        nvps.put("uid",ConfigUtil.getString("UID"));
        return getGetResponse(nvps, ConfigUtil.getString("Password"));
    }


    /**
     * Same fields as createOrder, sent under a different command name.
     */
    public ByteArrayInputStream getAlipayInterface(String uid,String wareid , String fee, String pwd) throws Exception {
        Map<String, String> nvps = new HashMap<String, String>();
        nvps.put("cmd", "createalipayorder");
        nvps.put("uid", uid);
        nvps.put("wareid", wareid);
        nvps.put("fee", fee);
        return getGetResponse(nvps, pwd);
    }

    /**
     * Sets UTF-8 as the content and element charset on the client. On UnknownHostException it
     * rebuilds the request with makeIPHttpRequest and runs it on the same client. A second
     * failure, and every other exception, goes to the caller. The whole body is read into memory,
     * so the returned stream needs no open connection. Any status but 200, e.g. 404, gives null
     * with no exception.
     */
    private ByteArrayInputStream getGetResponse(Map<String, String> param, String pwd) throws ParseException, IOException {
        HttpGet httpReq = HttpUtil.makeHttpRequest(param, pwd);
        Logger.i(TAG, "request:" + httpReq.getURI());
        ByteArrayInputStream res = null;

        HttpParams httpParams = new BasicHttpParams();
        org.apache.http.params.HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        org.apache.http.params.HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpReq);
        } catch (UnknownHostException e) {
            // fall back to the IP address when the host name cannot be resolved
            httpReq = HttpUtil.makeIPHttpRequest(param, pwd);
            httpResponse = httpClient.execute(httpReq);
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        Logger.i(TAG, "statusCode:" + statusCode);
        if (statusCode == 200) {
            String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            Logger.i(TAG, "result:" + strResult);
            res = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
        }

        return res;
    }

    /**
     * Follows the same steps as getGetResponse, but uses a default client without the charset
     * settings. The fallback request comes from makeIPAddressPostRequest and runs on a new client.
     */
    private ByteArrayInputStream getPostResponse(Map<String, String> param, String pwd) throws ParseException, IOException {
        HttpPost httpReq = HttpUtil.makePostRequest(param, pwd);
        Logger.i(TAG, "request:" + httpReq.getURI());

        ByteArrayInputStream res = null;

        HttpResponse httpResponse;
        try {
            httpResponse = new DefaultHttpClient().execute(httpReq);
        } catch (UnknownHostException e) {
            // fall back to the IP address when the host name cannot be resolved
            httpReq = HttpUtil.makeIPAddressPostRequest(param, pwd);
            httpResponse = new DefaultHttpClient().execute(httpReq);
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        Logger.i(TAG, "statusCode:" + statusCode);
        if (statusCode == 200) {
            String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            Logger.i(TAG, "result:" + strResult);
            res = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
        }


        return res;
    }

    /**
     * Returns null for a null entity. A request method that is neither GET nor POST, or a non-200
     * reply, leaves the stream null, so the parser is skipped and null is returned. ParseException
     * and IOException are logged and also give null, while unchecked exceptions reach the caller.
     */
    public Object response(RequestEntity re) {
        if (re == null) {
            return null;
        }

        Object result = null;
        HashMap<String, String> params = re.getRequestParmaterMap();
        QQVoiceParser<?> parser = re.getResultParser();
        InputStream is = null;
        try {
            if (re.getRequestMethod() == RequestEntity.GET) {
                is = this.getGetResponse(params, re.getPassword());
            } else if (re.getRequestMethod() == RequestEntity.POST) {
                is = this.getPostResponse(params, re.getPassword());
            }
            if (is != null) {
                result = parser.parseXml(is);
            }
        } catch (ParseException e) {
            Logger.printErrorMessage(e);
        } catch (IOException e) {
            Logger.printErrorMessage(e);
        }

        return result;
    }

    private static HttpInterface instance;

    /**
     * Synchronized on the class, so threads calling it at the same time for the first call still
     * get a single instance.
     */
    public synchronized static HttpInterface getInstance() {
        if (instance == null) {
            instance = new HttpInterface();
        }
        return instance;
    }

}
