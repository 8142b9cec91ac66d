/*
 * Downloads a serialized doodle from the URL given as the first execute argument, deserializes it
 * into a PathInfo on a background thread, then loads it into the TuYa view on the UI thread.
 * Deserialization accepts only the classes listed in CLASSES. Any other class in the stream, like
 * any network or cast failure, ends in an empty PathInfo, so onPostExecute always receives a
 * non-null value.
 */
package com.solvatro.xiaozhitiao.uitl;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solvatro.xiaozhitiao.model.PathInfo;
import com.solvatro.xiaozhitiao.model.SerPointser;
import com.solvatro.xiaozhitiao.view.TuYa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class TuyaTasks extends AsyncTask<String, Void, PathInfo> {
	// 涂鸦文件(PathInfo.save写的)里只有这些类，别的类不读
	private static final List<String> CLASSES = Arrays.asList(PathInfo.class.getName(),
			PathInfo.SerPath.class.getName(), SerPointser.class.getName(), ArrayList.class.getName());
	private ProgressDialog dialog;
	private TuYa tuya;
	private Context context;
	private String path;
	public TuyaTasks(TuYa tuya,Context context) {
		this.tuya=tuya;
		this.context=context;
		
	}
	@Override
	protected PathInfo doInBackground(String... params) {
		URL url;
		PathInfo pathInfo=null;
		HttpURLConnection connection=null;
		try {
			url = new URL(params[0]);
			path=params[0];
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();  
			InputStream is = connection.getInputStream();
			ObjectInputStream ois = new ObjectInputStream(is) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// The check runs before super.resolveClass, so a class outside the list is
					// rejected by name before it is resolved.
					if (!CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "不是涂鸦文件的类");
					}
					return super.resolveClass(desc);
				}
			};
			pathInfo = (PathInfo) ois.readObject();
			is.close();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Fallback for every caught failure, leaving the view with an empty drawing.
		if(pathInfo==null) {
			pathInfo = new PathInfo();
		}
		return pathInfo;
	}

	@Override
	//当doInBackground(Params...)方法执行结束之后，系统会自动调用此方法，
	//并且将doInBackground(Params...)方法的返回的数据传入此方法使用
	protected void onPostExecute(PathInfo pathInfo) {
		super.onPostExecute(pathInfo);
		// The view is initialized from its current measured height before load, and the 0.88 scale
		// is applied last.
		tuya.init(tuya.getMeasuredHeight(), null,1.0f,tuya.getHeight()*2);
		tuya.load(pathInfo);
		tuya.setTuYaScale(0.88f);
	}

	@Override
	//该方法在执行后台耗时操作之前被调用。通常用于进行初始化操作，
	//例如弹出一个进度对话框。
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
