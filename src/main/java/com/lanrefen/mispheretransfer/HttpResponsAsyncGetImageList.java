/*
 * Fetches an HTML listing page with jsoup and hands a Listener the link texts that look like image
 * file names. The caller sets the page URL with setUrl, chooses JPG or DNG mode with setEnDNG,
 * registers a Listener and executes. doInBackground parses the page and keeps the names that pass
 * getIsImage, and onPostExecute passes that list to Listener.onSuccess.
 */
package com.lanrefen.mispheretransfer;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HttpResponsAsyncGetImageList extends AsyncTask<Void, Void, List<String>> {
    /**
     * Passed to jsoup's connection timeout, in milliseconds.
     */
    private static int TIME_OUT = 10000;

    // リスナー(コールバック)用の変数を定義
    private Listener listener;
    String urlSt = "";
    /**
     * Chooses the extension filter in getIsImage: true keeps DNG names and false keeps JPG names.
     */
    private boolean m_dng = false; // default: false


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<String> doInBackground(Void... params) {

        //接続とパースはtry-catch で囲わないと怒られる
        List<String> folders = new ArrayList<>();
        Document document;

        try {
            Connection connection = Jsoup.connect(urlSt);
            connection.timeout(TIME_OUT);
            document = connection.get();
        } catch (IOException e) {
            e.printStackTrace();
            // A network or parse failure still returns the empty list, so the listener gets an
            // empty result instead of null.
            return folders;
        }

        // The attribute selector matches elements whose class attribute is exactly link, not
        // elements that list link among several classes.
        Elements elements = document.select("[class=link]");

        for (Element e : elements) {
            // The element's visible text, not its href, is taken as the file name.
            String fname = e.text();
            if (getIsImage(fname)) {
                folders.add(fname);
            }
        }
        return folders;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);

        // 非同期処理が完了したらリスナーに引き渡します。
        if (listener != null) {
            listener.onSuccess(result);
        }
    }


    // リスナー(コールバック)通知用インターフェースの定義
    interface Listener {
        void onSuccess(List<String> result);
    }

    // リスナーの登録
    void setListener(Listener listener) {

        this.listener = listener;
    }

    public void setUrl(String url) {
        urlSt = url;
    }
    public void setEnDNG(boolean en) {
        m_dng = en;
    }

    public boolean getIsImage(String fname){
        boolean result = true;
        if (m_dng) {
            // The comparison is case-sensitive: IMG_0001.JPG passes but IMG_0001.jpg does not.
            if(!getSuffix(fname).equals("DNG")){
                result = false;
            }
        } else {
            if(!getSuffix(fname).equals("JPG")){
                result = false;
            }
        }
        return result;
    }

    public static String getSuffix(String fileName) {
        if (fileName == null)
            return null;
        // The split uses the last dot, so IMG.01.JPG gives JPG; a name with no dot is returned
        // whole and matches only if the whole name is JPG or DNG.
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return fileName;
    }
}
