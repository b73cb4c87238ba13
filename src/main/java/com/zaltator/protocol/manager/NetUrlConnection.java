/*
 * Fetches JSON over HTTP and turns it into update or filter objects with Gson. readJsonWithHttpUrl
 * returns a response body directly, while checkAppUpdate reports its outcome as a Message posted
 * to a caller's Handler, with the check code in arg1 and one of the HTTP_GET_ codes in what. Both
 * requests use the same timeouts, accept only status codes below 300 and read the body through
 * readStream. Both are static synchronized, so only one request of either kind runs at a time on
 * the class lock.
 */
package com.zaltator.protocol.manager;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.features.update.UpdateData;
import com.zaltator.protocol.scanner.BHFilterModel;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class NetUrlConnection {
    /**
     * Check codes travel in Message.arg1 so one shared handler can tell an app check from a
     * firmware check; the HTTP_GET_ codes below travel in Message.what.
     */
    public  static final int CHECK_CODE_App = 0x11;
    static final int CHECK_CODE_FIRMWARE = 0x10;

    static final int HTTP_GET_SUCCESS = 1;
    static final int HTTP_GET_NOT_NEW_VERSION = 3;
    static final int HTTP_GET_FAIL = 2;
    /**
     * Timeouts in milliseconds: 20 s to connect, 30 s to read.
     */
    static final int CONNECTION_TIME_OUT = 20000;
    static final int SO_TIME_OUT = 30000;
    // Set once a response body has been read; cleared when a request fails
    private static boolean hasResponse;

    protected static final String TAG = "NetUrlConnection";

    @Nullable
    public static synchronized String readJsonWithHttpUrl(String path) {
        String jsonList = null;
        HttpURLConnection urlConnection = null;



        try {
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
            urlConnection.setReadTimeout(SO_TIME_OUT);
            // getResponseCode sends the request, so both timeouts already apply here.
            if (urlConnection.getResponseCode() < 300) {
                jsonList = readStream(new BufferedInputStream(urlConnection.getInputStream()));
              return jsonList;
            } else {
                Log.w("NetServer", "HTTP Request is FAIL, Response code is " + urlConnection.getResponseCode());
                return null;
            }

    }catch (Exception e){
       e.printStackTrace();
    } finally {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }



       return  jsonList;
    }

    /**
     * Blocks on the network, so callers run it on a worker thread; the result reaches the Handler
     * as a message rather than a return value.
     */
    public static synchronized void checkAppUpdate(final int receiverCode, final String path, final Handler handler) {
        String jsonList = null;
        HttpURLConnection urlConnection = null;
        UpdateData updateData = null;


        try {

            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
            urlConnection.setReadTimeout(SO_TIME_OUT);
            if (urlConnection.getResponseCode() < 300) {
                jsonList = readStream(new BufferedInputStream(urlConnection.getInputStream()));
                // Set before parsing so a parse exception, caught below, clears it again and no
                // success or no-new-version message follows the failure message.
                hasResponse = true;
                updateData = parseJson(jsonList);
            } else {
                Log.w("NetServer", "HTTP Request is FAIL, Response code is " + urlConnection.getResponseCode());
                // Throwing sends non-2xx statuses into the same delayed-failure path as network
                // and parse errors.
                throw new IOException("HTTP " + urlConnection.getResponseCode());
            }

        } catch (Exception e) {
            hasResponse = false;

            // The failure message is sent from a Timer thread one second later; the task cancels
            // its own timer so that thread does not linger.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hasResponse = false;
                    Message message = handler.obtainMessage();
                    message.what = HTTP_GET_FAIL;
                    message.arg1 = receiverCode;
                    handler.sendMessage(message);
                    timer.cancel();
                }
            }, 1000);

            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        if (hasResponse) {
            // Gson yields null for an empty body, so an empty response counts as no new version.
            if (updateData == null) {
                        Message message = handler.obtainMessage();
                        message.what = HTTP_GET_NOT_NEW_VERSION;
                        message.arg1 = receiverCode;
                        handler.sendMessage(message);
                BHUartBinder.getInstance().disconnect();
            } else {
                        Message message = handler.obtainMessage();
                        message.what = HTTP_GET_SUCCESS;
                        message.obj = updateData;
                        message.arg1 = receiverCode;
                        handler.sendMessage(message);
            }

        }

    }


    /**
     * Rethrows any Gson error so checkAppUpdate treats malformed JSON as a failed check.
     */
    private static UpdateData parseJson(String jsonList) {
        Gson gson = new Gson();
        UpdateData updateData = null;
        try {
            updateData = gson.fromJson(jsonList, new TypeToken<UpdateData>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return updateData;
    }



    /**
     * Returns null when the JSON is malformed (the exception is printed) or empty.
     */
    public static BHFilterModel jsonToFilterModel(String filterJSON) {
        Gson gson = new Gson();
        BHFilterModel filterModel = null;
        try {
            filterModel = gson.fromJson(filterJSON, new TypeToken<BHFilterModel>() {
            }.getType());
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return filterModel;
    }

    /**
     * Joins lines without their terminators, so a body split over the lines "{", "a:1", "}" comes
     * back as "{a:1}"; bytes are decoded with the platform default charset.
     */
    private static String readStream(InputStream inputStream) throws Exception {

        StringBuilder builder = new StringBuilder();

        InputStreamReader rawReader = null;
        BufferedReader reader = null;

        try {

            rawReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(rawReader);

            String line = null;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            // All three layers are closed, outermost first, even when reading throws.
            if (reader != null) {
                reader.close();
            }
            if (rawReader != null) {
                rawReader.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }

        }
        return builder.toString();
    }
}
