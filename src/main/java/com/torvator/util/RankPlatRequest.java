/*
 * Static helpers for the ranking service's HTTP API. createUser and saveRankingData each build a
 * JSON parameter object stamped with the current time and scramble it with encode into one
 * "params" value. They then send it through HttpGetContent using getProperties and check
 * resultSet.statusCode in the reply, throwing RankPlatException with the first error message for
 * anything other than 200. getRankingPageUrl only assembles a web page address from an optional
 * user key, app key and page.
 */
package com.torvator.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RankPlatRequest {

	 /**
	  * API URL
	  */
	 public static final String BASE_URL = "http://error.rank-plat.com";
	 public static final String API_BASE_URL = "http://error.api.rank-plat.com/v1";

	 /**
	  * リクエストデータ変換
	  */
	 private static final String DUMMY_STRING = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	 /**
	  * In encode output every byte becomes value, DELIMITER, filler drawn from DUMMY_STRING,
	  * DELIMITER, so splitting on DELIMITER gives alternating byte values and filler.
	  */
	 private static final String DELIMITER = "_";

	 /**
	  * HTTP文字コード
	  */
	 public static final String HTTP_GET_CHARSET = "UTF-8";
	 public static final String HTTP_POST_CHARSET = "UTF-8";
	 public static final String HTTP_CONTENT_CHARSET = "UTF-8";
	 /**
	  * Kept as strings because getProperties copies them straight into Properties.
	  */
	 public static final String HTTP_CONNECTION_TIMEOUT = "10000";
	 public static final String HTTP_SOCKET_TIMEOUT = "5000";

	 /**
	  * ユーザー登録<br>
	  * 
	  * @param アプリキー
	  * @return ユーザーキー
	  * @throws IOException
	  * @throws JSONException
	  * @throws RankPlatException
	  */
	 public static String createUser(String appKey) 
	 throws IOException, JSONException, RankPlatException {

		 // Url生成
		 String url = String.format("%s/CreateUser/call.json", 
		 RankPlatRequest.API_BASE_URL);

		 // 更新時刻生成
		 Long date = (new Date()).getTime();

		 // パラメータを生成
		 JSONObject json = new JSONObject();
		 // A null app key is left out of the parameters instead of being sent as null.
		 if(appKey != null) json.put("appKey", appKey);
		 // Current time in milliseconds as a decimal string.
		 json.put("date", date.toString());
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 // The whole JSON object travels as the single encoded "params" pair.
		 params.add(new BasicNameValuePair("params", encode(json)));

		 // ユーザー登録送信
		 JSONObject resultObject = new JSONObject(HttpGetContent.getHttpString(url, null, params, getProperties()));

		 // 送信結果
		 int statusCode = resultObject.getJSONObject("resultSet").getInt("statusCode");
		 // Any status other than 200 throws, with the first entry of errors as the message, or an
		 // empty message when errors is empty. A reply missing resultSet, statusCode or errors
		 // throws JSONException instead.
		 if(statusCode != 200) {
			 String message = "";
			 if(0 < resultObject.getJSONObject("resultSet").getJSONArray("errors").length()) {
				 message = resultObject.getJSONObject("resultSet").getJSONArray("errors").getJSONObject(0).getString("message");
			 }
			 throw new RankPlatException(message);
		 }

		 // Success also needs resultSet.result.userKey; without it JSONException is thrown.
		 return resultObject.getJSONObject("resultSet").getJSONObject("result").getString("userKey");
	 }

	 /**
	  * エンコード<br>
	  * 各バイト値の後ろに区切り文字で囲んだランダムなダミー文字列を付けた文字列<br>
	  * 
	  * @param data
	  * @return
	  * @throws UnsupportedEncodingException
	  */
	 private static String encode(JSONObject data) throws UnsupportedEncodingException {

		 // Java bytes are signed, so UTF-8 bytes above 127 are written as negative numbers.
		 byte[] bytes = data.toString().getBytes("UTF-8");
		 Random random = new Random();
		 StringBuilder dataString = new StringBuilder();
		 for(int i = 0; i < bytes.length; i++) {
			 dataString.append(bytes[i]).append(DELIMITER);
			 // nextInt(3)+1 gives 1 to 3 filler characters; for example '{' (byte 123) might
			 // become "123_k_" or "123_a9Z_".
			 int randomSize = random.nextInt(3) + 1;
			 for(int j = 0; j < randomSize; j++) {
				 dataString.append(DUMMY_STRING.charAt(random.nextInt(DUMMY_STRING.length())));
			 }
			 dataString.append(DELIMITER);
		 }

		 return dataString.toString();
	 }

	 /**
	  * HTTP共通設定
	  * 
	  * @return プロパティ
	  */
	 private static Properties getProperties() {
		 // Starts from HttpGetContent's properties and overwrites the charsets and the two
		 // timeouts.
		 Properties properties = HttpGetContent.getProperties();
		 properties.setProperty("get.charset", RankPlatRequest.HTTP_GET_CHARSET);
		 properties.setProperty("post.charset", RankPlatRequest.HTTP_POST_CHARSET);
		 properties.setProperty("http.connection.timeout", RankPlatRequest.HTTP_CONNECTION_TIMEOUT);
		 properties.setProperty("http.socket.timeout", RankPlatRequest.HTTP_SOCKET_TIMEOUT);
		 return properties;
	 }

	 /**
	  * ランキングページurl生成
	  * 
	  * @param appKey
	  * @param page
	  * @return url
	  */
	 public static String getRankingPageUrl(String appKey, String page, String userKey) {
		 // Builds base[/userKey]/ranking[/appKey[/page]], and adds the page only when an app key
		 // is present. For example, user "u1", app "g" and page "2" give base/u1/ranking/g/2; with
		 // none of them it is base/ranking.
		 String url = RankPlatRequest.BASE_URL;
		 if(userKey != null && !"".equals(userKey)) {
			 url = String.format("%s/%s", url, userKey);
		 }
		 url = String.format("%s/ranking", url);
		 if(appKey != null && !"".equals(appKey)) {
			 url = String.format("%s/%s", url, appKey);
			 if(page != null && !"".equals(page)) {
				 url = String.format("%s/%s", url, page);
			 }
		 }

		 // The assembled path goes through HttpGetContent.getUri with no query parameters and the
		 // GET charset.
		 return HttpGetContent.getUri(url, null, RankPlatRequest.HTTP_GET_CHARSET);
	 }

	 /**
	  * @param appKey
	  * @param userKey
	  * @param userName
	  * @param mode
	  * @param charaKey
	  * @param score
	  * @param playDate
	  * @param comment
	  * @throws IOException
	  * @throws JSONException
	  * @throws RankPlatException
	  */
	 public static void saveRankingData(
	 String appKey,
	 String userKey,
	 String userName,
	 String mode,
	 String charaKey,
	 String score,
	 Long playDate,
	 String comment) 
	 throws IOException, JSONException, RankPlatException {

		 // Url生成
		 String url = String.format("%s/SaveRankingData/call.json", RankPlatRequest.API_BASE_URL);

		 // 更新時刻生成
		 Long date = (new Date()).getTime();

		 // パラメータを生成
		 JSONObject json = new JSONObject();
		 // appKey, userKey and comment are skipped only when null, so an empty string is still
		 // sent; userName, mode, charaKey and score are also skipped when empty.
		 if(appKey != null) json.put("appKey", appKey);
		 if(userKey != null) json.put("userKey", userKey);
		 if(userName != null && !"".equals(userName)) json.put("userName", userName);
		 if(mode != null && !"".equals(mode)) json.put("mode", mode);
		 if(charaKey != null && !"".equals(charaKey)) json.put("charaKey", charaKey);
		 if(score != null && !"".equals(score)) json.put("score", score);
		 // playDate is the caller's play time, while date below is the send time, both in
		 // milliseconds as strings.
		 if(playDate != null) json.put("playDate", playDate.toString());
		 if(comment != null) json.put("comment", comment);
		 json.put("date", date.toString());
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("params", encode(json)));

		 // ランキング送信
		 JSONObject resultObject = new JSONObject(HttpGetContent.getHttpString(url, null, params, getProperties()));

		 // 送信結果
		 int statusCode = resultObject.getJSONObject("resultSet").getInt("statusCode");
		 // Same status handling as createUser; success returns nothing.
		 if(statusCode != 200) {
			 String message = "";
			 if(0 < resultObject.getJSONObject("resultSet").getJSONArray("errors").length()) {
				 message = resultObject.getJSONObject("resultSet").getJSONArray("errors").getJSONObject(0).getString("message");
			 }
			 throw new RankPlatException(message);
		 }
	 }

}
