/*
 * Downloads one file over HTTP GET in the background and returns an integer outcome to a
 * registered Listener. The caller sets the URL and target path with setUrl, optionally registers a
 * Listener, then executes the task. doInBackground runs downloadImage, which skips the transfer
 * when the file on disk already has the advertised length, or else streams the body to the path
 * and passes percent values to onProgressUpdate. onPostExecute hands the final code
 * (DOWNLOAD_SUCCESS, DOWNLOAD_EXIST or DOWNLOAD_FAILED) to Listener.onSuccess.
 */
package com.lanrefen.mispheretransfer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpResponsAsyncEachImageDownloader extends AsyncTask<Void, Integer, Integer> {
    /**
     * Applied as both the connect and the read timeout, in milliseconds.
     */
    private static int TIME_OUT = 10000;
    /**
     * Outcome codes returned by downloadImage and passed unchanged to Listener.onSuccess.
     */
    public static int DOWNLOAD_SUCCESS = 1;
    public static int DOWNLOAD_EXIST = 0;
    public static int DOWNLOAD_FAILED = -1;

    // リスナー(コールバック)用の変数を定義
    private Listener listener;
    private String m_url;
    private String m_name;
    private String m_path;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // setUrl must run before execute; with a null URL the exception is caught inside
        // downloadImage and the result is DOWNLOAD_FAILED.
        return downloadImage(m_url, m_path);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        // 進捗状況をリスナーに引き渡します。
        int prg = progress[0];

        // Only the first vararg is read, because each call carries a single percent value.
        if (listener != null) {
            listener.onProgress(prg);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // 非同期処理が完了したらリスナーに引き渡します。
        if (listener != null) {
            // The listener receives the outcome code, which may be DOWNLOAD_FAILED as well as
            // success or exists.
            listener.onSuccess(result);
        }
    }

    /**
     * Called from the copy loop in doInBackground and invokes onProgressUpdate directly, so the
     * listener's onProgress runs on the thread doing the download.
     */
    private void onProgressProc(int prog) {
        onProgressUpdate(prog);
    }


    // リスナー(コールバック)通知用インターフェースの定義
    interface Listener {
        void onProgress(Integer progress);
        void onSuccess(Integer result);
    }

    // リスナーの登録
    void setListener(Listener listener) {

        this.listener = listener;
    }


    // 非同期処理に必要なパラメータのセット
    public void setUrl(String url, String name, String path) {

        m_url = url;
        m_name = name;
        m_path = path;
    }


    private Integer downloadImage(String urlSt, String filePath) {
        HttpURLConnection urlConnection = null;
        // The value stays DOWNLOAD_FAILED unless a branch below changes it, so exceptions,
        // cancellation and a non-200 reply with a differing size all yield -1.
        Integer res = DOWNLOAD_FAILED;

        try {
            URL url = new URL(urlSt);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(TIME_OUT);
            urlConnection.setConnectTimeout(TIME_OUT);
            urlConnection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply is not chased and, unless the sizes match
            // below, falls to the default branch.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // getContentLength gives -1 when the server sends no length, which never equals a file
            // length, so the download proceeds and progress stays 0.
            long targetSize = urlConnection.getContentLength();
            long currentSize = 0;
            File file = new File(filePath);
            // File.length() is 0 for a missing file, so a server-reported length of 0 also counts
            // as already downloaded.
            long existingSize = file.length();

            // もしすでにダウンロードされてたら終わり
            if (existingSize == targetSize) {
                Log.d("download", String.valueOf(existingSize) + "=" + String.valueOf(targetSize));
                res = DOWNLOAD_EXIST;
            } else {
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = urlConnection.getInputStream();
                            DataInputStream dis = new DataInputStream(is);
                            // FileOutputStream truncates an existing file, so an earlier partial
                            // download is rewritten from the start rather than resumed.
                            os = new FileOutputStream(filePath);
                            DataOutputStream dos = new DataOutputStream(os);
                            int bufferSize = 2048;
                            byte[] buffer = new byte[bufferSize];
                            int readByte = 0;
                            while (readByte != -1) {
                                readByte = dis.read(buffer);
                                // Cancellation stops the copy before the next chunk is written and
                                // leaves a partial file on disk.
                                if (readByte == -1 || isCancelled()) {
                                    break;
                                }
                                dos.write(buffer, 0, readByte);
                                currentSize += readByte;
                                // 進捗状況をリスナーに引き渡します。
                                int prog = targetSize > 0 ? (int)(currentSize * 100 / targetSize) : 0;
                                // Example: 4096 of 10000 bytes gives 409600 / 10000 = 40; the
                                // product is a long, so large files do not overflow before
                                // dividing.
                                onProgressProc(prog);
                            }

                            is.close();
                            dis.close();
                            os.close();
                            dos.close();

                            // 未完了で処理を終了した場合はエラーとする
                            if (!isCancelled()) {
                                // A cancelled run keeps DOWNLOAD_FAILED even though it reaches
                                // this point normally.
                                res = DOWNLOAD_SUCCESS;
                            }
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
            }
        } catch (Exception e) {
            Log.d("debug", "downloadImage error");
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return res;
    }
}
