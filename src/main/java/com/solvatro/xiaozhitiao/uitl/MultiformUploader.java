/*
 * Builds a multipart form from a list of Filed entries and posts it in one blocking call. Build
 * each field with the chained setters and pass the list to the constructor; doPost then turns each
 * field into a part, in list order. The response is returned without being read.
 */
package com.solvatro.xiaozhitiao.uitl;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * multipart/form-data 表单上传: text fields as UTF-8 text parts (numbers as their decimal text),
 * file fields as file parts named after the local file.
 */
public class MultiformUploader {

	/**
	 * Chooses how doPost encodes a field's value.
	 */
	public enum FiledType {
		text, file
	}

	/** One form field; the setters chain. */
	public static class Filed {
		private String name;
		private FiledType type;
		private Object value;

		public Filed() {
		}

		public Filed setName(String name) {
			this.name = name;
			return this;
		}

		public Filed setType(FiledType type) {
			this.type = type;
			return this;
		}

		/** A String, an Integer or a java.io.File. */
		public Filed setValue(Object value) {
			this.value = value;
			return this;
		}
	}

	private String url;
	/**
	 * Kept by reference, so changes made to the list before doPost are posted.
	 */
	private List<Filed> fileds;

	public MultiformUploader(String url, List<Filed> fileds) {
		this.url = url;
		this.fileds = fileds;
	}

	/** Posts the form; the caller reads the response entity. */
	public HttpResponse doPost() throws Exception {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", 10 * 1000);
		httpClient.getParams().setParameter("http.socket.timeout", 30 * 1000);
		Charset utf8 = Charset.forName("UTF-8");
		MultipartEntity entity = new MultipartEntity();
		for (Filed filed : fileds) {
			// Any type other than file, including an unset one, is sent as text.
			if (filed.type == FiledType.file) {
				// A value that is not a File throws ClassCastException here.
				entity.addPart(filed.name, new FileBody((File) filed.value));
			} else {
				// A null value is sent as an empty part, and an Integer 42 is sent as "42".
				String text = filed.value == null ? "" : String.valueOf(filed.value);
				entity.addPart(filed.name, new StringBody(text, utf8));
			}
		}
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(entity);
		return httpClient.execute(httpPost);
	}
}
