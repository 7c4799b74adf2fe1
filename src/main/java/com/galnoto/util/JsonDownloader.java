/*
 * Extends AsyncDownloader to parse a text response into a JSONObject once the download completes,
 * and resolves slash-separated paths against it. cachePath() returns the parsed root, and
 * loadBitmap(String) walks a path through nested objects and arrays. json stays null when the
 * result is not text or when neither parse attempt succeeds.
 */
package com.galnoto.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDownloader extends AsyncDownloader
{
    private JSONObject json;

    public JsonDownloader(String urlString,
                          Context context,
                          String cachePath,
                          DownloadListener2 listener,
                          Object param) {
        super(urlString, context, cachePath, listener, param);
    }

    @Override
    protected void onDownloaded() {
        super.onDownloaded();
        if(isTextResult())
        {
            String jsonString = getResultString();
            //提取json，解析失败时加上大括号再试一次，以下异常均被捕获并打印
            try
            {
                try {
                    json = new JSONObject(jsonString);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    try
                    {
                        // For example, a body of "a":1 fails as an object and is retried as
                        // {"a":1}.
                        json = new JSONObject("{"+jsonString+"}");
                    }
                    catch (JSONException e2)
                    {
                        e2.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //默认取根节点json
    public JSONObject cachePath() {
        return json;
    }

    /**
     * For example, "items/0/name" takes key items, then index 0 of that array, then key name.
     * Numeric parts are always treated as array indices, so a numeric key on an object throws a
     * cast error and null comes back.
     */
    public Object loadBitmap(String cachePath) {
        try {
            if(cachePath.equalsIgnoreCase("/"))
                return cachePath();

            String[] compnentList = cachePath.split("/");
            Object o = json;//从根始
            for(String key : compnentList) {//遍历路径中包含的数组或字典（非顶端）
                if(o == null)//值为空，退出遍历
                    return o;
                try {
                    try {
                        int index = Integer.parseInt(key);
                        JSONArray arr = (JSONArray) o;
                        o = arr.get(index);
                    } catch (NumberFormatException nfe) {
                        JSONObject dic = (JSONObject) o;
                        o = dic.get(key);
                    }
                } catch (JSONException e) {//不存在该key，或下标越界
                    // A missing key or an out-of-range index returns the container reached so far,
                    // not null.
                    return o;
                }
            }

            return o;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
