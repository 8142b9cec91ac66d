/*
 * Builds an AlertDialog preview of one MyPaper, choosing which panels to show from
 * paper.contentType. On OK it renders the visible panel to a PNG and reports back through the
 * caller's Handler. showDialog must run first, because it sets item, basePath and the listeners
 * that both AsyncTask classes read. MakeThumbnail captures the image panel when contentType is
 * above 0, and MakeThumbnails captures the text panel otherwise. Each builds the view's drawing
 * cache on the UI thread, writes it to basePath/thumbnail.PNG in the background, then dismisses
 * the dialog and sends a message only if the write returned a path.
 */
package com.solvatro.xiaozhitiao.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.entity.MyPaper;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.ImageDownloadTask;
import com.solvatro.xiaozhitiao.uitl.ImageFileCache;
import com.solvatro.xiaozhitiao.uitl.ImageMemoryCache;
import com.solvatro.xiaozhitiao.uitl.ImageUitl;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.TuyaTask;
import com.solvatro.xiaozhitiao.view.TuYa;

import java.io.File;

/**
 * Shows a share preview of one MyPaper. On OK it renders the preview into basePath/thumbnail.PNG
 * and, once that is written, sends the handler a message whose what is number.
 */
public class ShareDialog {
	private AlertDialog alert;
	private Item item;
	private Context context;
	private MyPaper paper;
	private Handler handler;
	/**
	 * Caller-supplied value copied into Message.what when a thumbnail is saved; this class never
	 * branches on it.
	 */
	private int number;
	/**
	 * Last render task started by OK, kept so that a repeated tap can cancel it while it is still
	 * running.
	 */
	private MakeThumbnail thumbnail;
	private MakeThumbnails thumbnails;
	/**
	 * Thumbnail root, read from external storage once when this object is created; showDialog
	 * builds basePath beneath it.
	 */
	private String path=Environment.getExternalStorageDirectory().toString()+"/thumnail";
	private String basePath;
	private String picname="thumbnail.PNG";
	private String title;
	private TuyaTask tuyaTask;
	public ShareDialog(Context context,int number,Handler handler,MyPaper paper,String title){
		this.context=context;
		this.paper=paper;
		this.number=number;
		this.handler=handler;
		this.title=title;
	}

	public void showDialog(){
		alert=new AlertDialog.Builder(context).create();
		item=new Item();
		View view=LayoutInflater.from(context).inflate(R.layout.sharedialog, null);
		item.shareimage=(RelativeLayout) view.findViewById(R.id.share_image);
		item.shareTuYa=(TuYa) view.findViewById(R.id.share_tuya);
		item.shareLayout=(LinearLayout) view.findViewById(R.id.share_text);
		item.shareToTitle=(TextView) view.findViewById(R.id.shareto_title);
		item.shareToTitle.setText(title);
		item.okbtn=(TextView) view.findViewById(R.id.sharebtn);
		item.canclebtn=(ImageView) view.findViewById(R.id.canclebtn);
		// Example: paper.id 7 and paperId 42 give path + "/7/42", so the PNG is written to
		// .../thumnail/7/42/thumbnail.PNG and each paper gets its own file.
		basePath=path+"/"+paper.id+"/"+paper.paperId;
		// Types below 4 carry text. Exactly 0 uses the separate text panel; any other value below
		// 4 uses the image panel with its own text view.
		if(paper.contentType<4){
			if(paper.contentType==0){
				item.shareimage.setVisibility(View.GONE);
				item.shareLayout.setVisibility(View.VISIBLE);
				item.sharecontent2=(TextView) view.findViewById(R.id.share_content2);
				SpannableStringBuilder content;
				// If the content cannot be parsed as rich-text XML, the unparsed content is shown
				// as plain text instead.
				try{
					content=RichWordUtil.parseXML(paper.content.toString(), StaticUtil.dp2px(35, context)).getWords();
				}catch(Exception e){
					 content=new SpannableStringBuilder();
					 content.append(paper.content);
					 e.printStackTrace();
				}
				item.sharecontent2.setText(content);
				
			}else{
				item.shareimage.setVisibility(View.VISIBLE);
				item.shareLayout.setVisibility(View.GONE);
				item.shareimage.destroyDrawingCache();
				item.shareLayout.destroyDrawingCache();
				item.shareTuYa.destroyDrawingCache();
				item.sharecontent=(TextView) view.findViewById(R.id.share_content);
				SpannableStringBuilder content;
				try{
					content=RichWordUtil.parseXML(paper.content.toString(), StaticUtil.dp2px(35, context)).getWords();
				}catch(Exception e){
					 content=new SpannableStringBuilder();
					 content.append(paper.content);
					 e.printStackTrace();
				}
				item.sharecontent.setText(content);
				// Type 1 is text plus picture, 2 is text plus doodle and 3 is text with both; an
				// empty or null URL leaves that part out.
				if(paper.contentType==1){
					if((paper.imageUrl!=null)&&!(paper.imageUrl.equals(""))){
						item.shareTuYa.setVisibility(View.GONE);
						item.shareimage.setTag(paper.imageUrl);
						// getBitmap returns null when the picture is in neither cache; the
						// download it starts is given this same layout.
						item.shareimage.setBackgroundDrawable(new BitmapDrawable(getBitmap(context, paper.imageUrl, item.shareimage, paper.contentType)));
					}
				}else if(paper.contentType==2){
					if((paper.tuyaUrl!=null)&&!(paper.tuyaUrl.equals(""))){
						item.shareTuYa.setTag(paper.tuyaUrl);
						// The doodle loads asynchronously into shareTuYa, so it may still be
						// arriving after the dialog is shown.
						tuyaTask=new TuyaTask(item.shareTuYa);
						tuyaTask.execute(paper.tuyaUrl);
					}
				}else if(paper.contentType==3){
					if((paper.tuyaUrl!=null)&&!(paper.tuyaUrl.equals(""))){
						item.shareTuYa.setTag(paper.tuyaUrl);
						tuyaTask=new TuyaTask(item.shareTuYa);
						tuyaTask.execute(paper.tuyaUrl);
					}
					if((paper.imageUrl!=null)&&!(paper.imageUrl.equals(""))){
						item.shareimage.setTag(paper.imageUrl);
						item.shareimage.setBackgroundDrawable(new BitmapDrawable(getBitmap(context, paper.imageUrl, item.shareimage, paper.contentType)));
					}
				}
			}
		}else{
			item.shareimage.setVisibility(View.VISIBLE);
			item.shareLayout.setVisibility(View.GONE);
			item.shareimage.destroyDrawingCache();
			item.shareLayout.destroyDrawingCache();
			item.shareTuYa.destroyDrawingCache();
			item.sharecontent=(TextView) view.findViewById(R.id.share_content);
			item.sharecontent.setVisibility(View.GONE);
			// Types 4, 5 and 6 hide the text and show the picture, the doodle or both.
			if(paper.contentType==4){
				if((paper.imageUrl!=null)&&!(paper.imageUrl.equals(""))){
					item.shareTuYa.setVisibility(View.GONE);
					item.shareimage.setTag(paper.imageUrl);
					item.shareimage.setBackgroundDrawable(new BitmapDrawable(getBitmap(context, paper.imageUrl, item.shareimage, paper.contentType)));
				}
			}else if(paper.contentType==5){
				if((paper.tuyaUrl!=null)&&!(paper.tuyaUrl.equals(""))){
					// Type 5 is doodle only, so the image panel is left without a background.
					item.shareimage.setBackgroundDrawable(null);
					item.shareTuYa.setTag(paper.tuyaUrl);
					tuyaTask=new TuyaTask(item.shareTuYa);
					tuyaTask.execute(paper.tuyaUrl);
				}
			}else if(paper.contentType==6){
				if((paper.tuyaUrl!=null)&&!(paper.tuyaUrl.equals(""))){
					item.shareTuYa.setTag(paper.tuyaUrl);
					tuyaTask=new TuyaTask(item.shareTuYa);
					tuyaTask.execute(paper.tuyaUrl);
				}
				if((paper.imageUrl!=null)&&!(paper.imageUrl.equals(""))){
					item.shareimage.setTag(paper.imageUrl);
					item.shareimage.setBackgroundDrawable(new BitmapDrawable(getBitmap(context, paper.imageUrl, item.shareimage, paper.contentType)));
				}
			}
		}
		// Zero spacing lets the inflated layout fill the dialog frame edge to edge.
		alert.setView(view, 0, 0, 0, 0);
		alert.show();
		// Cancel closes the preview without rendering a file or sending any message.
		item.canclebtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
			
		});
		 item.okbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Positive types show their content inside shareimage. A type of 0 or lower
				// renders shareLayout instead.
				if(paper.contentType>0){
					// A repeated tap cancels a running render, so only the newest task reaches
					// onPostExecute and sends the message.
					if((thumbnail!=null)&&(thumbnail.getStatus()==AsyncTask.Status.RUNNING)){
						thumbnail.cancel(true);
					}
					thumbnail=new MakeThumbnail();
	                thumbnail.execute(item.shareimage);
	                // The preview is dismissed in onPostExecute: dismissing detaches it, which
	                // destroys the drawing cache the render is reading.
				}else{
					if ((thumbnails!=null)&&(thumbnails.getStatus()==AsyncTask.Status.RUNNING)){
						thumbnails.cancel(true);
					}
					thumbnails=new MakeThumbnails();
	                thumbnails.execute(item.shareLayout);
				}
			}
			
		});
	}
	
	/**
	 * Looks the URL up in the memory cache, then the file cache, and only then starts a download;
	 * it returns null whenever no cached copy exists yet.
	 */
	public Bitmap getBitmap(Context context,String url,RelativeLayout out,int contentType){
		Bitmap bitmap=null;
		// Type 5 has no picture, so nothing is looked up or downloaded.
		if(contentType==5){
			bitmap=null;
		}else{
			ImageMemoryCache cache=new ImageMemoryCache(context);
			ImageFileCache filecache=new ImageFileCache();
			bitmap=cache.getBitmapFromCache(url);
			if(bitmap==null){
				bitmap=filecache.getImage(url);
				if(bitmap==null){
					ImageDownloadTask task=new ImageDownloadTask();
					task.execute(url,out);
				}else{
					// A file-cache hit is copied into the memory cache so the next lookup for this
					// URL stops at the first step.
					cache.addBitmapToCache(url, bitmap);
				}
			}
		}	
		return bitmap;	
	}
	
	/**
	 * Holds the view references found once in showDialog, so the click listeners and the tasks
	 * reach the same views.
	 */
	public class Item{
		 RelativeLayout shareimage;
		 TextView sharecontent2;
		 TextView sharecontent;
		 TextView okbtn;
		 ImageView canclebtn;
		 LinearLayout shareLayout;
		 TextView shareToTitle;
		 TuYa shareTuYa;
	}
	
	
	// Renders the image preview into a PNG under basePath, then notifies the handler
	 private class MakeThumbnail extends AsyncTask<RelativeLayout,Void,Void>{
	/**
	 * Progress indicator opened in onPreExecute and closed in onPostExecute.
	 */
	private CustomProgressDialog dialog;
	// 缩略图的路径，没写成时为null
	private String saved;
		@Override
		protected Void doInBackground(RelativeLayout... params) {
			try{
            	// buildDrawingCache ran in onPreExecute, on the UI thread that also changes the
            	// preview; with drawing cache disabled, getDrawingCache only returns what it drew.
		        Bitmap b1 = params[0].getDrawingCache();
		        // A null cache skips the write and leaves saved null, so onPostExecute shows the
		        // retry toast.
		        if(b1!=null){
		        	Bitmap bt=Bitmap.createBitmap(b1);
		        	if(bt==null){
		        		new ToastCustom().makeText(context, "分享内容为空!请重试", 2.0, Toast.LENGTH_SHORT).show();
		                return null;
		        	}
		        	// Any earlier thumbnail at this path is deleted first, so every share of the
		        	// paper overwrites one file.
		        	File file=new File(basePath+"/"+picname);
		        	if(file.exists()){
		        		file.delete();
		        	}
		        	saved=ImageUitl.saveBmpToSd(bt, basePath, picname);
		        }
            	// Frees the cache built in onPreExecute once the copy above has been made; this is
            	// skipped if an earlier step throws.
            	params[0].destroyDrawingCache();
            }catch(OutOfMemoryError e){
            	e.printStackTrace();
            }catch(Exception e){
            	e.printStackTrace();
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog closes only after the render, whether or not a file was written.
			alert.dismiss();
			Message msg=new Message();
			msg.what=number;
			// A non-null saved path is the only signal that the PNG exists.
			if(saved!=null){
				handler.sendMessage(msg);
			}else{
				new ToastCustom().makeText(context, "分享内容为空!请重试", 2.0, Toast.LENGTH_SHORT).show();
			}
			dialog.stopProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the capture reflects the preview as
			// it is currently laid out.
			item.shareimage.setDrawingCacheEnabled(false);
			item.shareimage.buildDrawingCache();
			dialog = CustomProgressDialog.createDialog(context);
	        dialog.setMessage("loading...");
	        dialog.setCancelable(true);
	        dialog.startProgressDialog();
	        super.onPreExecute();
		}
	}
	 
	 
	 // Renders the text-only preview into a PNG under basePath, then notifies the handler
	 private class MakeThumbnails extends AsyncTask<LinearLayout,Void,Void>{
		/**
		 * Progress indicator shown while the text panel is being written.
		 */
		private CustomProgressDialog dialog;
		private String saved;
			@Override
			protected Void doInBackground(LinearLayout... params) {
				try{
			        // Reads the cache built in onPreExecute below; when it is null nothing is
			        // written and saved stays null.
			        Bitmap b1 = params[0].getDrawingCache();
			        if(b1!=null){
			        	Bitmap bt=Bitmap.createBitmap(b1);
			        	File file=new File(basePath+"/"+picname);
			        	if(file.exists()){
			        		file.delete();
			        	}
			        	saved=ImageUitl.saveBmpToSd(bt, basePath, picname);
			        }
	            	// Releases the text panel's cache after the copy has been saved.
	            	params[0].destroyDrawingCache();
	            }catch(OutOfMemoryError e){
	            	e.printStackTrace();
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				alert.dismiss();
				Message msg=new Message();
				msg.what=number;
				if(saved!=null){
					handler.sendMessage(msg);
				}else{
					new ToastCustom().makeText(context, "分享内容为空!请重试", 2.0, Toast.LENGTH_SHORT).show();
				}
				dialog.stopProgressDialog();
				
			}

			@Override
			protected void onPreExecute() {
				// Builds the text panel's cache on the UI thread for doInBackground to read.
				item.shareLayout.setDrawingCacheEnabled(false);
				item.shareLayout.buildDrawingCache();
				dialog = CustomProgressDialog.createDialog(context);
		        dialog.setMessage("loading...");
		        dialog.setCancelable(true);
		        dialog.startProgressDialog();
		        super.onPreExecute();
			}
		}
}
