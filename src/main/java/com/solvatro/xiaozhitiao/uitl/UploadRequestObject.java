/*
 * Runs a two-step upload on a background thread and reports each outcome to the caller's Handler.
 * post first sends the file through UploadUtil to the given url. Only when that step returns null
 * does it send the params map as a multipart POST to the same url and parse the reply as JSON.
 * Messages use what=2 when the file step fails and what=1 after the parameter POST. run adds
 * what=0 when post throws. A caller can receive what=2 without any what=1, or what=0 alone.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadRequestObject extends Thread {

    private Context context;
    private Handler handler;
    private Map<String, String> params;
    private String url;
    private File file;
    /**
     * Set fresh on each post call, next to its UploadUtil, and stopped only when the file upload
     * throws.
     */
    private UploadFileService service;

    public UploadRequestObject(Context context,Handler handler,
                               Map<String, String> params, String url,File file) {
        this.context = context;
        this.handler = handler;
        this.params=params;
        this.url=url;
        this.file=file;
    }

    @Override
    public void run() {
        try {
            // post sends its own what=1 and what=2 messages, so only exceptions that escape it,
            // such as a failed connection on the parameter POST, reach the catch below.
            post();
        } catch (Exception e) {
            // what=0: request failed, obj carries the error text
            Message msg=new Message();
            msg.what=0;
            String message = "网络异常，请稍后重试\n";
            // The exception's text is added after the fixed notice, so the handler shows both.
            message+=e.toString()+"\n";
            msg.obj =message;
            handler.sendMessage(msg);
            e.printStackTrace();
        }
        super.run();
    }

    private JSONObject post()
            throws ClientProtocolException, IOException, JSONException {
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(
                "http.protocol.version", HttpVersion.HTTP_1_1);
        // Both timeouts are in milliseconds: 10*1000 gives ten seconds to connect and ten seconds
        // between reads.
        httpClient.getParams().setParameter("http.connection.timeout",10*1000);
        httpClient.getParams().setParameter("http.socket.timeout",10*1000);
        HttpPost httpPost = new HttpPost(url);
        //上传文件相关配置
        MultipartEntity mpEntity = new MultipartEntity();
        // Gates the second request, which runs only if the file step neither returned a value nor
        // threw.
        boolean uploadresult=true;
        try {
            UploadUtil uploadUtil = new UploadUtil();
            service = new UploadFileService(uploadUtil);
            // Any non-null string from uploadFile counts as failure. Only a null return lets the
            // parameter POST go ahead.
            String result = uploadUtil.uploadFile(file, url);
            // what=2: file upload step did not succeed
            if(result!=null){
                uploadresult=false;
                Message msg=new Message();
                msg.what=2;
                handler.sendMessage(msg);
            }
        }catch (Exception e){
            uploadresult=false;
            Message msg=new Message();
            msg.what=2;
            handler.sendMessage(msg);
            service.stop();
        }
        //上传其他参数
        JSONObject result = null;
        if(uploadresult==true) {
            // With a null or empty map the entity is still posted, just with no parts.
            if (params != null && params.size() > 0) {
                Set<String> keySet = params.keySet();
                for (String key : keySet) {
                    // Each value becomes a UTF-8 text part named by its key, in the map's key-set
                    // iteration order.
                    mpEntity.addPart(key, new StringBody(params.get(key), Charset.forName("UTF-8")));
                }
            }
            httpPost.setEntity(mpEntity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                String json = EntityUtils.toString(resEntity, "utf-8");
                try {
                    // result is assigned before the nested lookups, so a body that parses but
                    // lacks "result" or "data" is still reported. A body that is not JSON leaves
                    // result null.
                    result = new JSONObject(json);
                    JSONObject p = new JSONObject(json).getJSONObject("result");
                    JSONObject data = p.getJSONObject("data");
                    if (data != null) {
                        String filepath = (String) data.get("path");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (resEntity != null) {
                // Consuming the entity releases the connection once the body has been read.
                resEntity.consumeContent();
            }
            // what=1: parameters posted, obj carries the parsed response
            Message msg = new Message();
            msg.what = 1;
            // obj is null when the response had no body or the body was not valid JSON.
            msg.obj = result;
            handler.sendMessage(msg);
        }
        return result;
    }
}
