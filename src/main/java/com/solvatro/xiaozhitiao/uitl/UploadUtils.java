/*
 * Posts a list of multipart fields to one url on a background thread and sends the parsed JSON
 * reply to a Handler. On any failure it sends instead a result object in the same shape, with
 * error set to true. Both outcomes leave msg.what at 0, so the handler must tell them apart from
 * the content.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 上传线程类
 */
public class UploadUtils extends Thread {
    private Handler handler;  //消息Handler
    private String url;         //上传文件的地址
    private MultiformUploader uploader;
    private List<MultiformUploader.Filed> fileds;
    private HttpResponse response;

    public UploadUtils( Context context,Handler handler, String url,List<MultiformUploader.Filed> fileds) {
        this.handler=handler;
        this.url=url;
        this.fileds=fileds;
    }

    @Override
    public void run() {
        try {
            // A new uploader is built for each run from the url and fields stored by the
            // constructor.
            uploader=new MultiformUploader(url,fileds);
            response = uploader.doPost();
            // If the response has no entity, or the body is not a JSON object, the exception falls
            // through to the error branch below.
            String responsestr= EntityUtils.toString(response.getEntity(),"UTF-8");
            JSONObject result = (JSONObject)JSONObject.parse(responsestr);
            Message msg=new Message();
            msg.obj =result;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // on failure, hand back an error result in the server's response format
            Message msg=new Message();
            JSONObject result ;
            try {
                // The fallback mirrors the server's result/error layout so the handler can read
                // both outcomes the same way. If this parse throws, no message is sent at all.
                result = (JSONObject)JSONObject.parse("{'result':{'error':true,'errorDetailMessage':null,'errorMessage':'网络不稳定','errorType':null}}");
                msg.obj =result;
                handler.sendMessage(msg);
            }catch (JSONException e1){
                e1.printStackTrace();
            }
        }
        super.run();
    }

}
