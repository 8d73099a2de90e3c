/*
 * Sends form-style POST requests on a new background thread and hands the response body to a
 * listener. showSplash builds a one-parameter request for a fixed endpoint and delegates to post.
 * The listener is called on that worker thread, and only on success; URL, protocol and I/O
 * failures are printed and the listener gets no call.
 */
package com.belnotra.unzip.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    /**
     * 发送启动界面
     * @param packageName app包名
     * @param listener 响应事件
     */
    public static void showSplash(String packageName, onResponseListener listener) {
        Map<String,String> param = new HashMap<>();
        param.put("package_name", packageName);
        post("http://api.splash-service.example/index.php?m=api&c=home&a=get_startup", param, listener);
    }

    /**
     * Returns at once; each call starts a new thread for its request. listener may be null, in
     * which case the response is read and dropped.
     */
    public static void post(final String httpUrl, final Map<String,String > postParams, final onResponseListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL(httpUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // Three-second limits for connecting and for each read; hitting one raises an
                    // IOException that is only printed.
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    StringBuilder params = new StringBuilder();
                    // Builds key=value pairs joined by "&" with values appended as they are, e.g.
                    // {"package_name": "a.b"} gives "package_name=a.b". HashMap order is
                    // unspecified when there are several keys.
                    for (String key : postParams.keySet()) {
                        if (params.length() != 0) {
                            params.append("&");
                        }
                        params.append(key);
                        params.append("=");
                        params.append(postParams.get(key));
                    }
                    // getBytes() encodes the body with the platform default charset.
                    connection.getOutputStream().write(params.toString().getBytes());

                    InputStream inputStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a multi-line body arrives joined into one
                    // line.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    if (listener != null) {
                        // Runs on the worker thread, so UI updates must be posted to the main
                        // thread.
                        listener.onSuccess(response.toString());
                    }
                }catch (MalformedURLException e) {
                    e.printStackTrace();
                }catch (ProtocolException e) {
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closing the reader and disconnecting happen whether or not the request
                    // worked.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        ).start();
    }

    public interface onResponseListener{
        void onSuccess(String response);
    }

}
