/*
 * Downloads a list of files one after another in a single background task. It reports each file's
 * start, percent progress and completion to a Listener, then an overall boolean at the end. The
 * caller passes parallel lists of URLs, names and paths to setUrls, registers a Listener and
 * executes, and startDownload walks the lists in order, stopping at the first failure. Per-file
 * events pass through onProgressUpdate as a pair (code, index), where 300 marks a start, 200 marks
 * a finished file and any other first value is a percent.
 */
package com.lanrefen.mispheretransfer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpResponsAsyncImageDownloader extends AsyncTask<Void, Integer, Boolean> {

    // リスナー(コールバック)用の変数を定義
    private Listener listener;
    /**
     * These are parallel lists indexed by the same position, so m_paths and m_names must be at
     * least as long as m_urls or get(i) throws.
     */
    private List<String> m_urls;
    private List<String> m_names;
    private List<String> m_paths;
    /**
     * Read only by startDownload_old and onSuccessProc_old; onPreExecute resets it to 0.
     */
    private int m_cur_id = 0;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        m_cur_id = 0;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return startDownload();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        // 進捗状況をリスナーに引き渡します。
        int prg = progress[0];
        // The second value is the file index; percent updates from onProgressProc always pass 0,
        // and only the 200 and 300 branches read it.
        int id = progress[1];

        // Percent values are normally 0 to 100, so they stay clear of the 200 and 300 codes.
        if (prg == 200) {
            if (listener != null) {
                // Example: the third of five files gives [name, path, "3", "5"], with the index
                // made 1-based and the total taken from m_names.size().
                List<String> files = new ArrayList<String>();
                files.add(m_names.get(id));
                files.add(m_paths.get(id));
                files.add(Integer.toString(id+1));
                files.add(Integer.toString(m_names.size()));
                listener.onSuccessEach(files);
            }
        } else if (prg == 300) {
            if (listener != null) {
                listener.onStartEach(id+1);
            }
        }else {
            if (listener != null) {
                listener.onProgressEach(prg);
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // 非同期処理が完了したらリスナーに引き渡します。
        if (listener != null) {
            // The result is true only if every file downloaded; the first failure makes it false
            // and later files are not attempted.
            listener.onSuccess(result);
        }
    }

    private boolean startDownload() {
        boolean result = true;
        // An empty m_urls list skips the loop and reports true.
        for(int i=0;i<m_urls.size();i++){
            Log.d("download", m_urls.get(i));
            // onProgressUpdate is called directly here, so listener callbacks run on the
            // background thread.
            onProgressUpdate(300,i);
            boolean downloaded = downloadImage(m_urls.get(i),m_paths.get(i));
            if (downloaded) {
                onSuccessProc(i);
            } else {
                result = false;
                break;
            }
        }
        return result;
    }
    private boolean onSuccessProc(int i) {
        onProgressUpdate(200,i);
        return true;
    }

    /**
     * Handles the file at m_cur_id; on success onSuccessProc_old advances the index and then calls
     * startDownload, which iterates from index 0.
     */
    private boolean startDownload_old() {
        boolean result = false;
        if (m_cur_id < m_urls.size()) {
            Log.d("download", m_urls.get(m_cur_id));
            onProgressUpdate(300,m_cur_id);
            boolean downloaded = downloadImage(m_urls.get(m_cur_id),m_paths.get(m_cur_id));
            if (downloaded) {
                result = onSuccessProc_old();
            }
        } else {
            result = true;
        }
        return result;
    }

    private boolean onSuccessProc_old() {
        onProgressUpdate(200,m_cur_id);
        m_cur_id++;
        return startDownload();
    }

    private void onProgressProc(int prog) {
        onProgressUpdate(prog,0);
    }


    // リスナー(コールバック)通知用インターフェースの定義
    interface Listener {
        void onStartEach(Integer index);
        void onProgressEach(Integer progress);
        void onSuccessEach(List<String> files);
        void onSuccess(Boolean result);
    }

    // リスナーの登録
    void setListener(Listener listener) {

        this.listener = listener;
    }


    // 非同期処理に必要なパラメータのセット
    public void setUrls(List<String> urls, List<String> names, List<String> paths) {

        m_urls = urls;
        m_names = names;
        m_paths = paths;
    }


    private boolean downloadImage(String urlSt, String filePath) {
        boolean success = false;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlSt);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Uses a fixed 1000 ms timeout for both connecting and reading.
            urlConnection.setReadTimeout(1000);
            urlConnection.setConnectTimeout(1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            long targetSize = urlConnection.getContentLength();
            long currentSize = 0;

            // Only HTTP_OK writes a file; any other code, including an unfollowed redirect, leaves
            // success false and ends the whole batch.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = urlConnection.getInputStream();
                        DataInputStream dis = new DataInputStream(is);
                        // Overwrites any existing file at the path, because this class has no
                        // check for files already present.
                        os = new FileOutputStream(filePath);
                        DataOutputStream dos = new DataOutputStream(os);
                        int bufferSize = 32768;
                        byte[] buffer = new byte[bufferSize];
                        int readByte = 0;
                        while (readByte != -1) {
                            readByte = dis.read(buffer);
                            if (readByte == -1) {
                                break;
                            }
                            dos.write(buffer, 0, readByte);
                            currentSize += readByte;
                            // 進捗状況をリスナーに引き渡します。
                            int prog = targetSize > 0 ? (int)(currentSize * 100 / targetSize) : 0;
                            // Example: 65536 of 262144 bytes gives 25, computed in long
                            // arithmetic; with no Content-Length the value stays 0.
                            onProgressProc(prog);
                        }

                        is.close();
                        dis.close();
                        os.close();
                        dos.close();

                        // Reached only after the stream reaches end of data; an IOException during
                        // the copy skips this line.
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.d("debug", "downloadImage error");
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return success;
    }
}
