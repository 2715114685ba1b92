/*
 * Keeps plain text files in the activity's cache directory for the "FileUtils" JavaScript module.
 * save and getFile write and read a named file. dowloadFile fetches each URL on an AsyncTask and
 * writes every response to the same cache file, "test.json". It then invokes the callback with no
 * arguments once all URLs have been tried.
 */
package com.bradarix;

import android.os.AsyncTask;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class FileUtilsModule extends ReactContextBaseJavaModule {

    public FileUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
    }

    @Override
    public String getName() {
        //Return the name of this native module. We will reference this name later
        // in our JavaScript
        return "FileUtils";
    }

    @ReactMethod
    public void save( final String file, final String content )
    {
        saveToFile(file, content);
    }

    @ReactMethod
    public void getFile(final String file, final Callback callback) {
        // Reads on the calling bridge thread and passes the text, or null when reading fails, to
        // the callback.
        callback.invoke(getFileContent( file ));
    }

    @ReactMethod
    public void dowloadFile(final List<String> urls, final Callback callback) {
        AsyncTask task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids){
                // URLs are fetched one after another; each successful download overwrites
                // test.json, so only the last successful one remains.
                for (String url : urls) {
                    try {
                        URL link = new URL(url);
                        URLConnection urlConnection = link.openConnection();
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder json = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so the saved text is the response with its
                        // lines joined.
                        while((line = br.readLine()) != null) {
                            json.append(line);
                        }
                        br.close();
                        saveToFile("test.json", json.toString());
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result){
                // Called once all URLs are done, with no arguments and no sign of which downloads
                // failed.
                callback.invoke();
            }

        }.execute();
    }

    private void saveToFile(String fileName, String data)
    {
        try {
            // The file is named relative to the cache directory, and the text is encoded in the
            // platform default charset.
            File file = new File(getCurrentActivity().getCacheDir(), fileName);
            // FileOutputStream truncates an existing file, so each save replaces the previous
            // content.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data.getBytes());
            outputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getFileContent( String fileName )
    {
        try {
            File file = new File( getCurrentActivity().getCacheDir(), fileName );
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            StringBuffer content = new StringBuffer();

            String line = null;
            while ((line = br.readLine()) != null) {
                content.append(line);
            }
            br.close();
            return content.toString();

        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file yields null instead of an empty string.
            return null;
        }
    }
}
