/*
 * Shared base for the app's screens. It adds a hidden countdown overlay that subclasses show and
 * hide. It turns a back press into either an immediate finish or a two-press exit, depending on
 * the screen. It also saves screenshots to external storage and stops ShareSDK when a screen is
 * destroyed. The exit flag is static, so a first back press on one screen counts toward a second
 * press on another within the same two seconds. timeLow must run before getTimeLow or disTimeLow,
 * which do nothing while timeLowView is null.
 */
package com.solvatro.xiaozhitiao.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.ShareSDK;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.FileUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends FragmentActivity {

	// 判断退出标记变量
	private static Boolean isExit = false;
	public View load = null;
	public View timeLowView = null;

	// 提示是否需要动画
	public boolean tishiboolean = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}

	
	/**
	 * Inflates the timelow overlay and, for time 1 to 8, picks the matching timechange drawable
	 * and sets the fade's repeat count to time, so the fade plays time + 1 times. For example,
	 * time 3 gives four 1350 ms fades, 5400 ms in all. Any other value keeps the layout's drawable
	 * and fades once. The view is added full-screen but hidden. Each call adds another view and
	 * points timeLowView at the newest one.
	 */
	public void timeLow(Activity context, int time) {

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		timeLowView = LayoutInflater.from(getBaseContext()).inflate(R.layout.timelow,
				null);
		ProgressBar imagePnar = (ProgressBar) timeLowView.findViewById(R.id.hotNum);
		AnimationSet animationSet = new AnimationSet(true);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(1350);
		animationSet.addAnimation(alphaAnimation);
		switch (time) {
		case 1:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_1));
			alphaAnimation.setRepeatCount(1);
			break;
		case 2:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_2));
			alphaAnimation.setRepeatCount(2);
			break;
		case 3:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_3));
			alphaAnimation.setRepeatCount(3);
			break;
		case 4:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_4));
			alphaAnimation.setRepeatCount(4);
			break;
		case 5:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_5));
			alphaAnimation.setRepeatCount(5);
			break;
		case 6:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_6));
			alphaAnimation.setRepeatCount(6);
			break;
		case 7:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_7));
			alphaAnimation.setRepeatCount(7);
			break;
		case 8:
			imagePnar.setIndeterminateDrawable(getBaseContext().getResources()
					.getDrawable(R.anim.timechange_8));
			alphaAnimation.setRepeatCount(8);
			break;
		default:
			break;
		}
		imagePnar.startAnimation(animationSet);

		context.addContentView(timeLowView, lp1);

		timeLowView.setVisibility(View.GONE);
	}


	/**
	 * 添加显示数字提示动画
	 * */
	public void getTimeLow() {
		if (null != timeLowView) {
			timeLowView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 添加取消显示数字提示动画
	 * */
	public void disTimeLow() {

		if (null != timeLowView) {
			timeLowView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			String Nowclass = getLocalClassName();
			// Drops the first nine characters of the local class name, so activity.LoginActivity
			// becomes LoginActivity, which is then matched as a substring of
			// StaticUtil.ALL_EXIT_ACTIVITY.
			String NowActivity = Nowclass.substring(9);
			if(StaticUtil.ALL_EXIT_ACTIVITY.indexOf(NowActivity)!=-1){
				exitBy2Click();
			}else{
				finish();
			}
		}
		// Returns false for every key, including keys other than back, without calling the
		// superclass handler.
		return false;
	}

	/**
	 * 双击退出
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		
		// A first press arms the flag and a timer that clears it after 2000 ms. A second press
		// before then deletes the StaticUtil.IMGFILE file if it exists and ends the process.
		if (isExit == false) {
				isExit = true; //准备标记为true
				new ToastCustom().makeText(getApplicationContext(), "再按一次退出程序",
				2, 200).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask(){
				public void run() {
					isExit = false;
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才的操作
		} else {
			File file = new File(StaticUtil.IMGFILE);
			if(file.exists()){
				FileUtil.deleteFile(file);
			}
			
			finish();
			System.exit(0);
		}
	}

	/**
	 * 截屏
	 */
	public void setBitmap(View view) {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
	    // The name has second resolution, so two captures within the same second write to the same
	    // file.
	    String fname = "/sdcard/" + sdf.format(new Date()) + ".png";
	    view = view.getRootView();
	    view.setDrawingCacheEnabled(true);
	    view.buildDrawingCache();
	    Bitmap bitmap = view.getDrawingCache();
	    FileOutputStream out = null;
	    if (bitmap != null) {
	        System.out.println("bitmapgot!");
	        //compress to specific format and quality
	        try {
	            out = new FileOutputStream(fname);
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	            System.out.println("file " + fname + "outputdone.");
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            // Failures are only printed, and the caller gets no signal that the file was not
	            // written.
	            if (out != null) {
	                try {
	                    out.flush();
	                    out.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    } else {
	        System.out.println("bitmapis NULL!");
	    }
	}

	
	@Override
	protected void onDestroy() {
		
		// ShareSDK is stopped on every destroy of any subclass, not only on app exit.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}
	
	
}
