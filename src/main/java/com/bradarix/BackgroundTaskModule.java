/*
 * Uploads a sync record for the "BackgroundTask" JavaScript module. run parses the JSON record and
 * builds a multipart form from its ids, coordinates, timestamp and the image file at absolutePath.
 * It posts the form with the shared OkHttpClient on an AsyncTask worker thread. The outcome
 * travels as a Result from doInBackground to onPostExecute on the main thread, which resolves the
 * promise with status and type. When parsing or the network call throws, the worker rejects the
 * promise and returns null, so onPostExecute does not also resolve it.
 */
package com.bradarix;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class BackgroundTaskModule extends ReactContextBaseJavaModule {

    /**
     * Content type attached to the uploaded image part.
     */
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");
    /**
     * Built once in the constructor and reused by every run call, so all uploads share its
     * connection pool and timeouts.
     */
    private OkHttpClient client;
    /**
     * Matched as a suffix of the type argument, and also used as the log tag and as the type
     * reported back to JavaScript.
     */
    private static final String SYNC_RECORD = "SYNC_RECORD";

    public BackgroundTaskModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        // Uploads are allowed 60 seconds to connect and to write the body, and 120 seconds to read
        // the reply.
        client = new OkHttpClient.Builder()
          .connectTimeout(60, TimeUnit.SECONDS)
          .writeTimeout(60, TimeUnit.SECONDS)
          .readTimeout(120, TimeUnit.SECONDS)
          .build();
    }

    @Override
    public String getName() {
        //Return the name of this native module. We will reference this name later
        // in our JavaScript
        return "BackgroundTask";
    }

    @ReactMethod
    public void run(final String data, final String type, final Promise callback) {
        // doInBackground runs on a worker thread, so the blocking HTTP call stays off the main
        // thread; onPostExecute then runs on the main thread with the returned Result.
        AsyncTask task = new AsyncTask<Void, String, Result>() {
            @Override
            protected Result doInBackground(Void... voids) {
                try {
                    // A suffix test, so "SYNC_RECORD" and "APP_SYNC_RECORD" both take this branch;
                    // any other type skips it and falls through to return null.
                    if (type.endsWith(SYNC_RECORD)) {
                        Log.d(SYNC_RECORD, data);
                        // getString and getDouble throw JSONException when a key is missing or has
                        // the wrong type; the catch below turns that into a rejected promise.
                        JSONObject jData = new JSONObject(data);
                        RequestBody requestBody = new MultipartBody.Builder()
                          .setType(MultipartBody.FORM)
                          .addFormDataPart("pid", jData.getString("pid"))
                          .addFormDataPart("ptnameId", jData.getString("ptnameId"))
                          .addFormDataPart("geoLon", String.valueOf(jData.getDouble("geoLon")))
                          .addFormDataPart("geoLat", String.valueOf(jData.getDouble("geoLat")))
                          .addFormDataPart("timestamp", jData.getString("timestamp"))
                          .addFormDataPart(
                            "imageFile",
                            "data.png",
                            RequestBody.create(
                              MEDIA_TYPE_JPG, new File(jData.getString("absolutePath"))
                            )
                          )
                          .build();
                        Request request = new Request.Builder()
                          .url("http://sync.example:8089/platform/mo/nabeat//bradarixApi.do?doPushdata")
                          .post(requestBody)
                          .build();
                        // execute() blocks this worker thread until the response headers arrive or
                        // a timeout throws.
                        Response response = client.newCall(request).execute();
                        Result result = new Result();
                        result.type = SYNC_RECORD;
                        Log.d(SYNC_RECORD, response.code() + "");
                        // isSuccessful means a 2xx code, reported as status 1; any other code
                        // gives status 0 and the promise still resolves, not rejects.
                        if (response.isSuccessful()) {
                            result.status = 1;
                            // string() reads the whole body and closes the response, so the
                            // success path needs no separate close.
                            Log.d(SYNC_RECORD, response.body().string());
                        } else {
                            result.status = 0;
                            response.close();
                        }
                        return result;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Rejects from the worker thread; the null returned below keeps onPostExecute
                    // from resolving the same promise a second time.
                    callback.reject(ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Result result) {
                // A null result means the call was already rejected in doInBackground, or the type
                // did not match.
                if (result != null) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("status", result.status);
                    map.putString("type", result.type);
                    callback.resolve(map);
                }
            }

        }.execute();

    }

    /**
     * Carries status (1 or 0) and type from the worker thread to onPostExecute.
     */
    class Result {
        public int status;
        public String type;
    }


}
