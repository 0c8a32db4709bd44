/*
 * Posts one form field to a fixed registration URL and returns the response body as text. The body
 * is read before the status is checked, so a reply that is not OK aborts the request but its body
 * is still returned. An empty string means the reply had no body, and null means the call threw.
 * The client's connection manager is shut down on every path.
 */
package com.dallevel.rockplayer.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Register
{
	/**
	 * Public and not final, so other code can point these elsewhere.
	 */
	public static String URL_GET_REGITER_CODE = "http://www.player-vendor.example/Check";
	public static String URL_FOR_BUY = "http://www.player-vendor.example/buy_phone.jsp";

	public static String registerOnServer(String strIMEI)
	{
		String strReturn = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(URL_GET_REGITER_CODE);
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("phoneImei", strIMEI));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Blocks the calling thread until the reply arrives.
			HttpResponse response = httpclient.execute(httppost);
			// Get hold of the response entity (-> the data):
			HttpEntity mEntity = response.getEntity();
			if (mEntity != null)
			{
				// Read the content stream 从下面这行代码可以获取Server 端 jsp 带过来的数据
				strReturn = EntityUtils.toString(mEntity);
			}
			// 从状态行中获取状态码，判断响应是否成功
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK)
			{
				httppost.abort();
			}

		}
		catch (ClientProtocolException e)
		{
			Log.e("exception", "Clientexception", e);
			return null;
		}
		catch (Exception e)
		{
			// 异常处理（在AndroidManifest.xml中要添加联网权限）
			Log.e("exception", "httpexception", e);
			return null;
		}
		finally
		{
			// 关闭连接，释放资源
			httpclient.getConnectionManager().shutdown();
		}
		return strReturn;
	}

}
