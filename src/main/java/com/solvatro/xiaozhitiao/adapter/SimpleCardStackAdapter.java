/*
 * Binds a list of card models to the views of a card stack. getCardView inflates the cardpaper
 * layout once per new view and keeps its widgets in a ViewHoder tag for reuse. Each bind fills in
 * the author, sex icon, address, counts and time, then shows the text, image and doodle areas
 * according to the card's content type. The comment and "more" taps act only when the registration
 * flag read at construction is 0; otherwise they show a login prompt. A delete message coming back
 * from the share/report dialog is relayed to the handler the caller passed in.
 */
package com.solvatro.xiaozhitiao.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.activity.CommentActivity;
import com.solvatro.xiaozhitiao.dialog.ShareAccusateDialog;
import com.solvatro.xiaozhitiao.dialog.TextDialog;
import com.solvatro.xiaozhitiao.entity.BaseCardModel;
import com.solvatro.xiaozhitiao.entity.MyPaper;
import com.solvatro.xiaozhitiao.entity.PaperModel;
import com.solvatro.xiaozhitiao.entity.User;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.uitl.ImageCacheUtil;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;
import com.solvatro.xiaozhitiao.uitl.TuyaTask;
import com.solvatro.xiaozhitiao.view.TuYa;

import java.util.List;

/**
 * 适配
 * @ClassName: SimpleCardStackAdapter
 *
 */
public final class SimpleCardStackAdapter extends CardStackAdapter {
	private Context context;
	private User loginUse;
	/**
	 * Read once in the constructor from the "user" preferences, defaulting to 1. Only 0 enables
	 * the comment and more actions, and a later change to the stored value is not seen by this
	 * adapter.
	 */
	private int isregister;
	private SharedPreferences sp;
	private Handler setDelHandler;
	private Activity activity;
	/**
	 * 点击更多弹出分享举报框
	 */
	private ShareAccusateDialog shareAccusateDialog = null;
	/**
	 * Passed to ShareAccusateDialog. It is set to false when the viewer wrote the card, and reset
	 * to true right after the dialog is shown, so each click starts from true.
	 */
	private boolean isAccusate = true;
	private TextDialog textDialog;
	protected static final int DOWNlOAD_FINISH = 777;// 下载成功
	private TuyaTask tuyaTask;
	private Bitmap bitmap;
	/**
	 * Recreated on every getCardView call. The more listener reads this field when clicked, so the
	 * dialog receives the most recently created handler.
	 */
	private Handler delhandler;
	/**
	 * Stays false in this class and is handed to each ShareAccusateDialog.
	 */
	private boolean isDongTai = false;
	private String CurrModelId;
	/**
	 * The same list given to the base class, so removeCard changes what the base adapter sees as
	 * well.
	 */
	public List<BaseCardModel> cardModels;
	private Users mFromUser;
	/**
	 * A field rather than a local, reassigned on every bind. The click listeners do not read it;
	 * they capture only the final position.
	 */
	private ViewHoder hoder = null;

	/**
	 * @param mContext
	 * @param cardModels
	 * @param loginUser
	 */
	public SimpleCardStackAdapter(Context mContext,
			List<BaseCardModel> cardModels, User loginUser,Activity activity,Handler setDelHandler) {
		super(mContext, cardModels);
		this.context = mContext;
		this.loginUse = loginUser;
		this.cardModels = cardModels;
		this.sp = this.context.getSharedPreferences("user",
				Context.MODE_PRIVATE);
		isregister = sp.getInt("isregister", 1);
		this.activity=activity;
		this.setDelHandler=setDelHandler;
		// Built once and reused by both click listeners whenever isregister is not 0.
		textDialog = new TextDialog(context, "该功能需要用户登录", "请进入个人中心登录或注册",false);
	}

	@Override
	public View getCardView(final int position, BaseCardModel model,
			View convertView, ViewGroup parent) {
		// A recycled view already carries its holder in its tag, so only a new view needs a fresh
		// holder.
		if (convertView == null) {
			hoder = new ViewHoder();
		}else {
			hoder = (ViewHoder) convertView.getTag();
		}

		if (convertView == null) {
			// Inflating and looking up the widgets happen only for a new view. The tag set below
			// lets later binds skip the findViewById calls.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.cardpaper, parent, false);
			hoder.userName = (TextView) convertView.findViewById(R.id.name);
			hoder.time = (TextView) convertView.findViewById(R.id.time);
			hoder.ivAddress = (ImageView) convertView.findViewById(R.id.iv_address);
			hoder.address = (TextView) convertView.findViewById(R.id.tv_address);
			hoder.content = (TextView) convertView.findViewById(R.id.frame_content);
			hoder.tuya= (TuYa) convertView.findViewById(R.id.v_tuya);
			hoder.commentNum = (TextView) convertView.findViewById(R.id.tv_commentnum);
			hoder.comforeNum = (TextView) convertView.findViewById(R.id.tv_anweinum);
			hoder.userImg = (RelativeLayout) convertView
					.findViewById(R.id.userimg);
			hoder.sexImageView = (ImageView) convertView
					.findViewById(R.id.sexImageView);
			hoder.imageView = (RelativeLayout) convertView
					.findViewById(R.id.framelayout);
			hoder.ivComment = (ImageView) convertView.findViewById(R.id.iv_comment);
			hoder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);


			hoder.ly_content = (LinearLayout) convertView.findViewById(R.id.ly_content);

			hoder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			hoder.hot= (ImageView)convertView.findViewById(R.id.hot);

			convertView.setTag(hoder);
		}
		//姓名，没有就显示“匿名”
		if (cardModels.get(position).getReleaseType()==1) {

			// Release type 1 shows the real name and the cached avatar. Any other value shows "匿名"
			// with the default anonymous image.
			hoder.userName.setText(cardModels.get(position).getUserName());
			//增加头像显示
			Bitmap bitmap = ImageCacheUtil.getHeadBitmap(context,
					cardModels.get(position).getUserImgPhth(), hoder.userImg);
			hoder.userImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}else {
			hoder.userName.setText("匿名");
			hoder.userImg.setBackgroundResource(R.drawable.niming);
		}

		//性别图标
		if (cardModels.get(position).getSex() == 0) {
			// Sex 0 shows the boy icon, and every other value shows the girl icon.
			hoder.sexImageView.setBackgroundResource(R.drawable.boy);
		} else {
			hoder.sexImageView.setBackgroundResource(R.drawable.girl);
		}



		//是否有地址
		String address=cardModels.get(position).getAddress();
		// Checking "".equals first is safe with a null address, and both cases show an empty label
		// with the gray map icon.
		if ("".equals(address) || address== null ) {
			hoder.address.setText("");
			hoder.ivAddress.setBackgroundResource(R.drawable.map_gray);
		}else {
			hoder.address.setText(cardModels.get(position).getAddress());
			hoder.ivAddress.setBackgroundResource(R.drawable.map_red);
		}

		//评论个数
		hoder.commentNum.setText(cardModels.get(position).getCommentCount()+"");
		//安慰点击数

		hoder.comforeNum.setText(cardModels.get(position).getComforCount()+"");
		String time = TimeUitl.getTimeFormatText(cardModels.get(position)
				.getDateTime());
		hoder.time.setText(time);

		//评论点击，进入评论详情界面
		hoder.ivComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Copies the card's fields one by one into a new PaperModel and passes it as the
				// "paperInfo" extra.
				if (isregister==0) {
					Intent intent1 = new Intent(context, CommentActivity.class);
					PaperModel paperModel=new PaperModel();
					paperModel.setAddress(cardModels.get(position).getAddress());
					paperModel.setCardImageDrawable(cardModels.get(position).getCardImageDrawable());
					paperModel.setCardTuYaDrawable(cardModels.get(position).getCardTuYaDrawable());
					paperModel.setComforCount(cardModels.get(position).getComforCount());
					paperModel.setSex(cardModels.get(position).getSex());
					paperModel.setCommentCount(cardModels.get(position).getCommentCount());
					paperModel.setContent(cardModels.get(position).getContent());
					paperModel.setDateTime(cardModels.get(position).getDateTime());
					paperModel.setPaperId(cardModels.get(position).getPaperId());
					paperModel.setSex(cardModels.get(position).getSex());
					paperModel.setUserId(cardModels.get(position).getUserId());
					paperModel.setUserImgPhth(cardModels.get(position).getUserImgPhth());
					paperModel.setUserName(cardModels.get(position).getUserName());
					paperModel.setContentType(cardModels.get(position).getContentType());
					paperModel.setPushUserId(cardModels.get(position).getPushUserId());
					paperModel.setReleaseType(cardModels.get(position).getReleaseType());
					intent1.putExtra("paperInfo", paperModel);
					intent1.putExtra("TAG", "");
					// Launched from the activity rather than the context, so the result returns to
					// that activity's onActivityResult with request code 100.
					activity.startActivityForResult(intent1, 100);
				}else {
					textDialog.showDialog();
				}
			}
		});
		//更多的点击事件
		hoder.ivMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isregister==0) {
					//判断是否自己用户
					String loginUserID = loginUse.getId();
					String paperUserID = cardModels.get(position).getUserId();
					// A card written by the logged-in user turns off the report option for this
					// one dialog.
					if (loginUserID.equals(paperUserID)) {
						isAccusate = false;
					}
					MyPaper myPaper = new MyPaper();
					myPaper.id = cardModels.get(position).getUserId();
					myPaper.paperId = cardModels.get(position).getPaperId();
					myPaper.contentType = cardModels.get(position).getContentType();
					myPaper.content = cardModels.get(position).getContent();
					myPaper.imageUrl = cardModels.get(position).getCardImageDrawable();
					myPaper.tuyaUrl = cardModels.get(position).getCardTuYaDrawable();
					// A new dialog is created per click and given the current delhandler so that a
					// delete can be reported back.
					shareAccusateDialog = new ShareAccusateDialog(
							context, isAccusate,
							cardModels.get(position).getUserId(), myPaper,delhandler,isDongTai);
					shareAccusateDialog.showDialog();
					// 默认为true
					isAccusate = true;
				}else {
					textDialog.showDialog();
				}

			}
		});


		delhandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Only what == 1 is forwarded, as a new Message with what = 1, to the caller's
				// setDelHandler. Every other message is ignored.
				if(msg.what == 1){
					Message m = new Message();
					m.what = 1;
					setDelHandler.sendMessage(m);
				}
			};
		};

		SpannableStringBuilder sbbuilder;
		try {
			// The content is parsed as markup into spans sized at 35dp in pixels. If parsing
			// throws, the raw content is appended as plain text instead, so the card still shows
			// something.
			sbbuilder = RichWordUtil.parseXML(cardModels.get(position).getContent().toString(), StaticUtil.dp2px(35,context)).getWords();
		} catch (Exception e) {
			sbbuilder = new SpannableStringBuilder();
			sbbuilder.append(cardModels.get(position).getContent());
			e.printStackTrace();
		}

		// Clears the cached drawings on the reused containers before their content and visibility
		// change.
		hoder.ly_content.destroyDrawingCache();
		hoder.imageView.destroyDrawingCache();
		hoder.tuya.destroyDrawingCache();
		// Content types: 0 is text only in ly_content; 1 is text over an image; 2 is text over a
		// doodle with the image background cleared; 3 is text, image and doodle; 4 is image only;
		// 5 is doodle only; 6 is image and doodle. Any other value leaves the visibilities a
		// recycled view had before.
		switch (cardModels.get(position).getContentType()) {
		case 0:
			hoder.imageView.setVisibility(View.GONE);
			hoder.ly_content.setVisibility(View.VISIBLE);
			hoder.tv_content.setText(sbbuilder);
			break;
		case 1:
			hoder.imageView.setVisibility(View.VISIBLE);
			hoder.ly_content.setVisibility(View.GONE);
			hoder.content.setVisibility(View.VISIBLE);
			hoder.tuya.setVisibility(View.GONE);
			hoder.content.setText(sbbuilder);
			bitmap = ImageCacheUtil.getHeadBitmap(context,
					cardModels.get(position).getCardImageDrawable(),
					hoder.imageView);
			hoder.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			break;

		case 2:
			hoder.imageView.setVisibility(View.VISIBLE);
			hoder.ly_content.setVisibility(View.GONE);
			hoder.content.setVisibility(View.VISIBLE);
			hoder.tuya.setVisibility(View.VISIBLE);
			hoder.imageView.setBackgroundDrawable(null);
			hoder.content.setText(sbbuilder);

			// Each bind starts a new TuyaTask that loads the doodle from the card's doodle path
			// into this holder's TuYa view.
			tuyaTask = new TuyaTask(hoder.tuya);
			tuyaTask.execute(new String[] { cardModels.get(position)
					.getCardTuYaDrawable() });
			break;
		case 3:
			hoder.imageView.setVisibility(View.VISIBLE);
			hoder.ly_content.setVisibility(View.GONE);
			hoder.content.setVisibility(View.VISIBLE);
			hoder.tuya.setVisibility(View.VISIBLE);
			hoder.content.setText(sbbuilder);

			bitmap = ImageCacheUtil.getHeadBitmap(context,
					cardModels.get(position).getCardImageDrawable(),
					hoder.imageView);
			hoder.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			tuyaTask = new TuyaTask(hoder.tuya);
			tuyaTask.execute(new String[] { cardModels.get(position)
					.getCardTuYaDrawable() });
			break;
		case 4:
			hoder.imageView.setVisibility(View.VISIBLE);
			hoder.ly_content.setVisibility(View.GONE);
			hoder.content.setVisibility(View.GONE);
			hoder.tuya.setVisibility(View.GONE);
			bitmap = ImageCacheUtil.getHeadBitmap(context,
					cardModels.get(position).getCardImageDrawable(),
					hoder.imageView);
			hoder.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			break;

		case 5:
			hoder.imageView.setVisibility(View.VISIBLE);
			hoder.ly_content.setVisibility(View.GONE);
			hoder.content.setVisibility(View.GONE);
			hoder.tuya.setVisibility(View.VISIBLE);
			// Clears any image a recycled view might still show behind the doodle.
			hoder.imageView.setBackgroundDrawable(null);
			tuyaTask = new TuyaTask(hoder.tuya);
			tuyaTask.execute(new String[] { cardModels.get(position)
					.getCardTuYaDrawable() });
			break;
		case 6:
			hoder.imageView.setVisibility(View.VISIBLE);
			hoder.ly_content.setVisibility(View.GONE);
			hoder.content.setVisibility(View.GONE);
			bitmap = ImageCacheUtil.getHeadBitmap(context,
					cardModels.get(position).getCardImageDrawable(),
					hoder.imageView);
			hoder.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			hoder.tuya.setVisibility(View.VISIBLE);
			tuyaTask = new TuyaTask(hoder.tuya);
			tuyaTask.execute(new String[] { cardModels.get(position)
					.getCardTuYaDrawable() });
			break;
		default:
			break;
		}
		// Sets the same holder again, which for a recycled view is the one just read from its tag.
		convertView.setTag(hoder);
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}


	/**
	 * Holds the widget references for one inflated cardpaper view so that rebinding avoids
	 * repeated lookups.
	 */
	public class ViewHoder {

		public RelativeLayout userImg;
		public RelativeLayout imageView;
		public TextView userName;
		public TextView time;
		public ImageView sexImageView;
		public ImageView ivAddress;
		public TextView address;
		public TextView commentNum;
		public TextView comforeNum;
		public ImageView ivComment;	
		public ImageView ivMore;
		public TextView content;
		public TuYa tuya;
		public LinearLayout ly_content;
		public TextView tv_content;
		public ImageView hot;
	}


	/**
	 * 获得当前卡片的pageId
	 * @param position
	 * @return
	 */
	public String getCurrPaperId(int position) {
		// Also stores the id in CurrModelId. An index outside the list throws from List.get.
		CurrModelId = cardModels.get(position).getPaperId();
		return CurrModelId;
	}
	/**
	 * 获得当前发信人的ID，赋值给mFromUser
	 * @param position
	 * @return
	 * @throws Exception 
	 */
	public Users getMsgTo(int position) throws Exception {
		// Builds a new push-bean Users from the card each call, taking both the user id and the
		// push user id, along with the nickname, avatar path and release type.
		mFromUser = new com.solvatro.xiaozhitiao.pushBean.Users();
		mFromUser.setUserID(cardModels.get(position).getUserId());//发信人ID
		mFromUser.setUserId(cardModels.get(position).getPushUserId());//发信人唯一标识
		mFromUser.setNick(cardModels.get(position).getUserName());//发信昵称
		mFromUser.setPhoto(cardModels.get(position).getUserImgPhth());//发信头像 
		mFromUser.setReleaseType(cardModels.get(position).getReleaseType());//发信人的匿名类型
		return mFromUser;
	}


	//传位置来获得当前卡片的信息
	public BaseCardModel getCurrCard(int position) {
		// Returns the live model from the shared list, not a copy.
		return cardModels.get(position);
	}
	/**
	 * 移除当前卡片
	 * @param position
	 */
	public void removeCard(int position) {
		// Removing shifts later cards down by one, so positions held by earlier listeners now
		// point at the following cards.
		cardModels.remove(position);	
	}


}
