/*
 * Shows one PaperModel taken from the intent extra "paperInfo", lays out its text, image and tuya
 * content, loads its comment thread from the server, and lets the user post comments or replies to
 * comments. onCreate reads the model and starts the list request through getData, then builds the
 * views, so findView always runs after the model is set. Every server call runs on an
 * AsyRequestObject that reports back through one of the Handler fields, each of which parses a
 * "result" object with "error", "errorMessage" and "data". The fields isComment, replyTarget and
 * sendContent carry state between the send button, the adapter's reply taps and the response
 * handlers. On leaving, the screen returns result code 0 if a comment was posted and 1 otherwise,
 * always with the incoming "TAG".
 */
package com.solvatro.xiaozhitiao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.xiaozhitiao.R;
import com.solvatro.xiaozhitiao.adapter.CommentAdapter;
import com.solvatro.xiaozhitiao.dao.CommentDB;
import com.solvatro.xiaozhitiao.dialog.CustomProgressDialog;
import com.solvatro.xiaozhitiao.dialog.ShareAccusateDialog;
import com.solvatro.xiaozhitiao.entity.Comment;
import com.solvatro.xiaozhitiao.entity.CommentMessage;
import com.solvatro.xiaozhitiao.entity.MyPaper;
import com.solvatro.xiaozhitiao.entity.PaperModel;
import com.solvatro.xiaozhitiao.entity.Reply;
import com.solvatro.xiaozhitiao.pushBean.Users;
import com.solvatro.xiaozhitiao.toast.ToastCustom;
import com.solvatro.xiaozhitiao.uitl.AsyRequestObject;
import com.solvatro.xiaozhitiao.uitl.HttpConnectManager;
import com.solvatro.xiaozhitiao.uitl.ImageCacheUtil;
import com.solvatro.xiaozhitiao.uitl.ImageDownloadTask;
import com.solvatro.xiaozhitiao.uitl.ImageFileCache;
import com.solvatro.xiaozhitiao.uitl.ImageMemoryCache;
import com.solvatro.xiaozhitiao.uitl.ImagesTask;
import com.solvatro.xiaozhitiao.uitl.OnClickUitl;
import com.solvatro.xiaozhitiao.uitl.RichWordUtil;
import com.solvatro.xiaozhitiao.uitl.SendMsgAsyncTask;
import com.solvatro.xiaozhitiao.uitl.StaticUtil;
import com.solvatro.xiaozhitiao.uitl.TimeUitl;
import com.solvatro.xiaozhitiao.uitl.TuyaTasks;
import com.solvatro.xiaozhitiao.view.TuYa;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentActivity extends BaseActivity implements View.OnClickListener {
    private Context context;

    private TextView time, address, commentNum, comforeNum, tvTitle,
            tvContent, tv_content;
    private ImageView back, ivMore, ivAddress;
    private ShareAccusateDialog shareAccusateDialog;
    private Button send;
    /**
     * Starts true and is set to false once the current user opens the more dialog on their own
     * paper; nothing shown sets it back to true.
     */
    private boolean isAccusate = true;
    private boolean isDontai = false;
    private ImageView sixinbnt, btn_fase, seximg;
    private RelativeLayout imageView;
    private Gson mGson;
    private RelativeLayout userImg;

    private String tag;
    private EditText comment_content;
    private LinearLayout ly_content;


    private ListView commentlist;
    private AsyRequestObject aro;

    /**
     * True means the next send posts a new comment; false means it posts a reply to replyTarget.
     * replyHandler sets it to false, and a successful reply sets it back to true.
     */
    private boolean isComment = true;
    /**
     * Filled from the String[] that the adapter posts to replyHandler: index 0 is sent as the
     * reply's recipient and index 2 as the comment id. It stays null while in comment mode.
     */
    private String[] replyTarget = null;
    private List<Comment> comments;
    private CommentAdapter commentAdapter;
    private CommentDB db;
    private CommentMessage commentMessage;
    private boolean isSending = false;
    /**
     * Set to true when a new comment request is sent, before the server answers; decides the
     * result code 0 or 1 on back.
     */
    private boolean isCommented = false;
    private TuyaTasks tuyaTask;
    private TuYa tuya;
    private TextView userName;
    private RelativeLayout ll_faselayout;
    private ImagesTask imagesTask;
    private Thread loadImage;
    private CustomProgressDialog progressDialog;
    /**
     * Holds the text of the most recent send so that sendCommentHandler can put it in the push
     * message after the input box has already been cleared.
     */
    private String sendContent;
    private DisplayMetrics dm = null;

    /**
     * This Handler is created without a looper argument while the activity is built on the main
     * thread, so it runs there, after onCreate has returned and findView has set commentlist. It
     * turns every element of result.data into a Comment, parsing each one's "list" field as its
     * Reply list. It then replaces the adapter, which drops any comments added locally.
     */
    Handler getCommentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject obj = JSONObject.parseObject(msg.obj.toString());
            JSONObject result = obj.getJSONObject("result");
            if (result != null) {
                Boolean hasError = result.getBoolean("error");
                // Unboxes "error"; the progress dialog is stopped only on the success branch.
                if (hasError) {
                    String errorMsg = result.getString("errorMessage");
                    new ToastCustom().makeText(getApplicationContext(),
                            errorMsg, 2.0, 200).show();
                } else {
                    progressDialog.stopProgressDialog();
                    JSONArray jsonArray = result.getJSONArray("data");

                    comments = new ArrayList<Comment>();
                    if (!jsonArray.isEmpty()) {
                        Iterator<Object> it = jsonArray.iterator();
                        while (it.hasNext()) {
                            JSONObject json = (JSONObject) it.next();
                            Comment comment = new Comment();

                            comment.setContent(json.getString("content"));
                            comment.setId(json.getString("id"));
                            comment.setRealName(json.getString("realName"));
                            comment.setTime(TimeUitl.strToDateLong(json
                                    .getString("time")));
                            comment.setUserId(json.getString("userId"));
                            // The replies arrive as a nested JSON array string and are parsed with
                            // fastjson straight into Reply objects.
                            List<Reply> replies = com.alibaba.fastjson.JSON.parseArray(json.getString("list"), Reply.class);
                            comment.setReplies(replies);
                            comments.add(comment);
                        }
                    }
                    commentAdapter = new CommentAdapter(context, comments, replyHandler);
                    commentlist.setAdapter(commentAdapter);

                }
            } else {
                new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2.0, 200).show();
            }
        }
    };
    Handler delhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Receives reply taps from CommentAdapter. Both message codes do the same thing: they store
     * the target array, switch the next send to reply mode and toggle the soft keyboard so the
     * user can type.
     */
    Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    replyTarget = (String[]) msg.obj;
                    isComment = false;
                    hintKbOne();
                    break;
                case 2:
                    replyTarget = (String[]) msg.obj;
                    isComment = false;
                    hintKbOne();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * On success it returns to comment mode, clears the target and the input, and calls getData
     * again. That reloads the whole list, so the new reply shows inside its comment.
     */
    Handler sendReplyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject obj = JSONObject.parseObject(msg.obj.toString());
            JSONObject result = obj.getJSONObject("result");
            if (result != null) {
                Boolean hasError = result.getBoolean("error");
                if (hasError) {
                    String errorMsg = result.getString("errorMessage");
                    new ToastCustom().makeText(getApplicationContext(),
                            errorMsg, 2.0, 0).show();
                } else {
                    progressDialog.stopProgressDialog();
                    isComment = true;
                    isSending = false;
                    replyTarget = null;
                    comment_content.setText("");
                    getData();
                    new ToastCustom().makeText(getApplicationContext(), "回复成功", 2.0, 200).show();
                }
            } else {
                new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2.0, 200).show();
            }
        }
    };
    /**
     * Handles the reply to a new comment. It appends the comment from the returned data to the
     * current adapter instead of reloading the list. The author name is filled in from the current
     * user, because only content, time, userId and id are read from the response.
     */
    Handler sendCommentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.stopProgressDialog();
            JSONObject obj = JSONObject.parseObject(msg.obj.toString());
            JSONObject result = obj.getJSONObject("result");
            if (result != null) {
                Boolean hasError = result.getBoolean("error");
                if (hasError) {
                    String errorMsg = result.getString("errorMessage");
                    new ToastCustom().makeText(getApplicationContext(),
                            errorMsg, 2.0, 0).show();
                } else {
                    JSONObject data = result.getJSONObject("data");
                    // If data is missing, the comment is neither added nor counted, and no toast
                    // is shown.
                    if (data != null) {
                        Comment comment = new Comment();

                        comment.setContent(data.getString("content"));
                        comment.setRealName(StaticUtil.getCurrUser(context).getRealName());
                        comment.setTime(TimeUitl.strToDateLong(data.getString("time")));
                        comment.setUserId(data.getString("userId"));
                        comment.setId(data.getString("id"));
                        commentAdapter.comments.add(comment);
                        commentAdapter.notifyDataSetChanged();
                        // Each comment sent adds one to the count carried in the intent.
                        model.setCommentCount(model.getCommentCount() + 1);
                        // The count also refreshes the visible counter, so one post shown with 4
                        // comments now shows 5.
                        commentNum.setText(model.getCommentCount() + "");
                        String headUrl = StaticUtil.picUrl + StaticUtil.getCurrUser(context).getImagePath();


                        com.solvatro.xiaozhitiao.pushBean.Message message = new com.solvatro.xiaozhitiao.pushBean.Message(System.currentTimeMillis(), sendContent, headUrl, StaticUtil.getCurrUser(context).getId(), false, model.getUserId());
                        String mUserId = model.getUserId();
                        String currUserId = StaticUtil.getCurrUser(context).getId();
                        // A push message goes to the paper owner's push id only when someone other
                        // than the owner comments, so commenting on your own paper sends nothing.
                        if (!currUserId.equals(mUserId)) {
                            SendMsgAsyncTask task = new SendMsgAsyncTask(mGson.toJson(message), model.getPushUserId());
                            task.send();
                        }
                        isSending = false;
                        // Stores the new count in the local CommentDB under the paper id, the same
                        // record that findView writes when the screen opens.
                        db = new CommentDB(context);
                        commentMessage = new CommentMessage();
                        commentMessage.setPaperid(model.getPaperId());
                        commentMessage.setUserid(model.getUserId());
                        commentMessage.setNum(model.getCommentCount());
                        db.updateNum(model.getPaperId(), commentMessage);
                        new ToastCustom().makeText(getApplicationContext(), "评论成功，快去看看其他人吧", 2.0, 200).show();
                    }
                }
            } else {
                new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2.0, 200).show();
            }
        }
    };
    private PaperModel model;
    private PushApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: context must be set before getData builds its HttpConnectManager, the
        // display metrics must be filled before findView can reach getBitmap, and setListener
        // needs the views that findView finds.
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature is called before setContentView because the window feature has to
        // be requested before any content is added.
        setContentView(R.layout.comment);
        context = this;
        mApplication = (PushApplication) getApplication();
        mGson = mApplication.getGson();
        dm = new DisplayMetrics();
        progressDialog = new CustomProgressDialog(context);
        CustomProgressDialog.createDialog(context);
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        getData();
        findView();
        setListener();
    }

    /**
     * Fills the header from the model: author, time, address, counters, sex icon and the content
     * area chosen by contentType. It then seeds the comment list and writes the opening comment
     * count to CommentDB.
     */
    private void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.pinglun));

        userName = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(R.id.time);
        time.setText(TimeUitl.getTimeFormatText(model.getDateTime()));

        ivAddress = (ImageView) findViewById(R.id.iv_address);
        address = (TextView) findViewById(R.id.tv_address);
        userImg = (RelativeLayout) findViewById(R.id.userimg);
        String aValue = model.getAddress();
        // "".equals(null) is false, so a null address also falls through to the gray icon, and the
        // address text stays as the layout set it.
        if (!"".equals(aValue) && aValue != null) {
            address.setText(model.getAddress());
            ivAddress.setBackgroundResource(R.drawable.map_red);
        } else {
            ivAddress.setBackgroundResource(R.drawable.map_gray);
        }
        tvContent = (TextView) findViewById(R.id.comment_frame_content);
        commentNum = (TextView) findViewById(R.id.comment_commentnum);
        commentNum.setText(model.getCommentCount() + "");
        comforeNum = (TextView) findViewById(R.id.comment_anweinum);
        comforeNum.setText(model.getComforCount() + "");
        tuya = (TuYa) findViewById(R.id.comment_tuya);
        // 1、发表类型：实名、匿名 0代表男1代表女
        int type = model.getReleaseType();
        // Only release type 1 shows the real name and the head image from ImageCacheUtil; every
        // other value shows the anonymous label and drawable.
        if (type == 1) {
            userName.setText(model.getUserName());
            userImg.setBackgroundDrawable(new BitmapDrawable(ImageCacheUtil.getHeadBitmap(context, model.getUserImgPhth(), userImg)));
        } else {
            userName.setText("匿名");
            userImg.setBackgroundResource(R.drawable.niming);
        }

        seximg = (ImageView) findViewById(R.id.seximg);
        // Any sex value other than 0 gets the girl icon.
        if (model.getSex() == 0)
            seximg.setBackgroundResource(R.drawable.boy);
        else
            seximg.setBackgroundResource(R.drawable.girl);
        imageView = (RelativeLayout) findViewById(R.id.comment_framelayout);

        ivMore = (ImageView) findViewById(R.id.comment_more);
        ly_content = (LinearLayout) findViewById(R.id.ly_content);
        tv_content = (TextView) findViewById(R.id.tv_content);
        SpannableStringBuilder richContent;
        // The content is parsed as XML into styled text with 35dp as the size argument. If parsing
        // throws, the raw content is shown as plain text instead.
        try {
            richContent = RichWordUtil.parseXML(model.getContent().toString(), StaticUtil.dp2px(35, context)).getWords();
        } catch (Exception e) {
            richContent = new SpannableStringBuilder();
            richContent.append(model.getContent());
            e.printStackTrace();
        }

        // contentType picks the layout. 0 shows only the text block; 1 shows text over the card
        // image; 2 shows text with the tuya; 3 shows text, image and tuya; 4 shows the image
        // alone; 5 shows the tuya alone; 6 shows image and tuya without text. Any other value
        // leaves the layout as inflated.
        switch (model.getContentType()) {
            case 0:
                imageView.setVisibility(View.GONE);
                ly_content.setVisibility(View.VISIBLE);
                tv_content.setText(richContent);
                break;
            case 1:
                imageView.setVisibility(View.VISIBLE);
                ly_content.setVisibility(View.GONE);
                tvContent.setText(richContent);
                imageView.setBackgroundDrawable(new BitmapDrawable(getBitmap(
                        context, model.getCardImageDrawable(), imageView)));
                break;
            case 2:
                imageView.setVisibility(View.VISIBLE);
                ly_content.setVisibility(View.GONE);
                tvContent.setText(richContent);
                // TuyaTasks is an async task that is given the tuya view and the model's tuya URL.
                tuyaTask = new TuyaTasks(tuya, context);
                tuyaTask.execute(model.getCardTuYaDrawable());
                break;
            case 3:
                imageView.setVisibility(View.VISIBLE);
                ly_content.setVisibility(View.GONE);
                tvContent.setText(richContent);
                imageView.setBackgroundDrawable(new BitmapDrawable(getBitmap(
                        context, model.getCardImageDrawable(), imageView)));
                tuyaTask = new TuyaTasks(tuya, context);
                tuyaTask.execute(model.getCardTuYaDrawable());
                break;
            case 4:
                imageView.setVisibility(View.VISIBLE);
                ly_content.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                tuya.setVisibility(View.GONE);
                imageView.setBackgroundDrawable(new BitmapDrawable(getBitmap(
                        context, model.getCardImageDrawable(), imageView)));
                break;
            case 5:
                imageView.setVisibility(View.VISIBLE);
                ly_content.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                tuya.setVisibility(View.VISIBLE);
                tuyaTask = new TuyaTasks(tuya, context);
                tuyaTask.execute(model.getCardTuYaDrawable());
                break;
            case 6:
                imageView.setVisibility(View.VISIBLE);
                ly_content.setVisibility(View.GONE);
                tvContent.setVisibility(View.GONE);
                imageView.setBackgroundDrawable(new BitmapDrawable(getBitmap(
                        context, model.getCardImageDrawable(), imageView)));
                tuyaTask = new TuyaTasks(tuya, context);
                tuyaTask.execute(model.getCardTuYaDrawable());
                break;
            default:
                break;
        }
        sixinbnt = (ImageView) findViewById(R.id.comment_sixinbnt);
        ivMore = (ImageView) findViewById(R.id.comment_more);

        back = (ImageView) findViewById(R.id.iv_back);
        back.setVisibility(View.VISIBLE);
        send = (Button) findViewById(R.id.btn_send);
        btn_fase = (ImageView) findViewById(R.id.btn_face);
        ll_faselayout = (RelativeLayout) findViewById(R.id.ll_facechoose);

        comment_content = (EditText) findViewById(R.id.et_sendmessage);
        commentlist = (ListView) findViewById(R.id.commentlist);
        // 评论列表加载前（或加载失败后）发表的评论也有列表可加
        commentAdapter = new CommentAdapter(context, new ArrayList<Comment>(), replyHandler);
        commentlist.setAdapter(commentAdapter);

        db = new CommentDB(context);
        commentMessage = new CommentMessage();
        commentMessage.setPaperid(model.getPaperId());
        commentMessage.setUserid(model.getUserId());
        commentMessage.setNum(model.getCommentCount());
        db.updateNum(model.getPaperId(), commentMessage);
    }

    /**
     * Reads "TAG" and the model from the intent again on every call and, when the network check
     * passes, posts the paper id as "zhitiaoId" to the comment list action. The answer arrives in
     * getCommentHandler. Without a network it only shows a toast, and the model is still assigned.
     */
    private void getData() {
        tag = getIntent().getStringExtra("TAG");
        model = (PaperModel) getIntent().getSerializableExtra("paperInfo");
        HttpConnectManager connect = new HttpConnectManager(context);
        if (connect.checkNetworkInfo()) {
            String paperId = model.getPaperId();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("zhitiaoId", paperId));

            String path = StaticUtil.url + "comment/comment_queryCommentList.action";
            aro = new AsyRequestObject(context, path, getCommentHandler, params);
            aro.start();
        } else {
            new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2.0, 200).show();
        }
    }

    private void setListener() {
        back.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        sixinbnt.setOnClickListener(this);
        send.setOnClickListener(this);
        btn_fase.setOnClickListener(this);
    }

    /**
     * All clicks first go through OnClickUitl.isFastClick, which drops taps that come too quickly,
     * so a double tap on send fires one request.
     */
    @Override
    public void onClick(View v) {
        if (OnClickUitl.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.comment_more:
                // Owners see the dialog in its non-report form; the paper fields are copied into a
                // MyPaper for the share dialog, with delhandler, which does nothing, as its
                // callback.
                if (StaticUtil.getCurrUser(context).getId().equals(model.getUserId())) {
                    isAccusate = false;
                }
                MyPaper paper = new MyPaper();
                paper.id = model.getUserId();
                paper.paperId = model.getPaperId();
                paper.contentType = model.getContentType();
                paper.content = model.getContent();
                paper.imageUrl = model.getCardImageDrawable();
                paper.tuyaUrl = model.getCardTuYaDrawable();
                shareAccusateDialog = new ShareAccusateDialog(context,  isAccusate, model.getUserId(), paper, delhandler, isDontai);
                shareAccusateDialog.showDialog();
                break;
            case R.id.comment_sixinbnt:
                String currID = StaticUtil.getCurrUser(context).getId();
                String userID = model.getUserId();
                // A private chat opens only for papers whose release type is 1 and whose author is
                // not the current user. The Users object gets both the push user id and the app
                // user id, set through two different setters.
                if (model.getReleaseType() == 1) {
                    if (currID.equals(userID)) {
                        new ToastCustom().makeText(getApplicationContext(), "不能给自己私信！", 2.0, 0).show();
                    } else {
                        Intent intent = new Intent(context, PrivateChatActivity.class);
                        Users mFromUser = new Users();
                        mFromUser.setUserId(model.getPushUserId());
                        mFromUser.setUserID(model.getUserId());
                        mFromUser.setNick(model.getUserName());
                        mFromUser.setPhoto(model.getUserImgPhth());
                        intent.putExtra("users", mFromUser);
                        startActivity(intent);
                    }
                } else {
                    new ToastCustom().makeText(getApplicationContext(), "匿名的用户不希望你打扰Ta", 2.0, 0).show();
                }
                break;
            case R.id.btn_face:
                // Toggles the face panel, and always hides the keyboard so the two do not overlap.
                if (ll_faselayout.getVisibility() == View.VISIBLE) {
                    ll_faselayout.setVisibility(View.GONE);
                } else {
                    ll_faselayout.setVisibility(View.VISIBLE);
                }
                hintKbTwo();
                break;
            case R.id.btn_send:
                sendCommentOrReply(replyTarget, isSending);
                break;
            case R.id.iv_back:
                // Uses the same result rule as onKeyDown: code 0 after a comment was posted,
                // otherwise 1, with the original "TAG" in both cases.
                Intent mIntent = new Intent();
                if (isCommented) {
                    mIntent.putExtra("TAG", tag);
                    setResult(0, mIntent);
                } else {
                    mIntent.putExtra("TAG", tag);
                    setResult(1, mIntent);
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The isSending parameter shadows the field. The typed text is captured before any checks, and
     * empty text sends nothing. isComment decides whether the text goes out as a new comment or as
     * a reply to the target held in replyTarget.
     */
    private void sendCommentOrReply(String[] replyTarget, boolean isSending) {
        // The keyboard and the face panel are closed before any check, so they close even when
        // nothing is sent.
        hintKbTwo();
        findViewById(R.id.ll_facechoose)
                .setVisibility(View.GONE);
        HttpConnectManager connect = new HttpConnectManager(context);
        if (connect.checkNetworkInfo()) {
            sendContent = comment_content.getText().toString();
            if (isSending) {
                new ToastCustom().makeText(getApplicationContext(), "正在发表请稍后",
                        2.0, 200).show();
            } else {
                if (isComment) {
                    if (!"".equals(sendContent)) {
                        // Set before the server answers, so the result code on back becomes 0 even
                        // if this request later fails.
                        isCommented = true;
                        Comment comment = new Comment();
                        comment.setContent(sendContent);
                        comment.setTime(new Date());
                        comment.setUserId(StaticUtil.getCurrUser(context).getId());
                        comment.setZhitiaoId(model.getPaperId());
                        // The Comment is serialized with fastjson and sent as the single form
                        // field "commentInfo".
                        String commentInfo = com.alibaba.fastjson.JSON.toJSONString(comment);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("commentInfo", commentInfo));
                        // The input is cleared as soon as the request is built, so the text
                        // survives only in sendContent.
                        comment_content.setText("");
                        progressDialog.setMessage("loading...");
                        progressDialog.startProgressDialog();
                        String path = StaticUtil.url + "comment/comment_add.action";
                        aro = new AsyRequestObject(context, path, sendCommentHandler, params);
                        aro.start();

                    } else {
                        new ToastCustom().makeText(getApplicationContext(),
                                "请输入评论内容", 2.0, 200).show();
                    }
                } else {
                    if (!"".equals(sendContent)) {
                        Reply reply = new Reply();
                        reply.setContent(sendContent);
                        reply.setTime(new Date());
                        reply.setUserCom(StaticUtil.getCurrUser(context).getId());
                        // Reads indexes 0 and 2 of the target array, so the array from
                        // replyHandler must have at least three elements.
                        reply.setUserTo(replyTarget[0]);
                        reply.setCommentId(replyTarget[2]);
                        String replyStr = com.alibaba.fastjson.JSON.toJSONString(reply);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("reply", replyStr));
                        comment_content.setText("");
                        // Unlike the comment path, this path does not start the progress dialog
                        // before the request.
                        String path = StaticUtil.url + "comment/comment_insertReply.action";
                        aro = new AsyRequestObject(context, path, sendReplyHandler, params);
                        aro.start();
                    } else {
                        new ToastCustom().makeText(getApplicationContext(),
                                "请输入回复内容", 2.0, 200).show();
                    }

                }
            }
        } else {
            new ToastCustom().makeText(getApplicationContext(), "网络连接出错", 2.0, 200).show();
        }
    }

    /**
     * toggleSoftInput flips the keyboard's current state, so it shows the keyboard when it is
     * hidden; isActive guards the call.
     */
    private void hintKbOne() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides the keyboard only when some view has focus and is attached to a window token;
     * otherwise it does nothing.
     */
    private void hintKbTwo() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key leaves this screen
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Mirrors the back button in onClick. The inner key check is always true here because
        // other keys returned above; returning false after finish still ends the activity.
        Intent mIntent = new Intent();
        if (isCommented) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mIntent.putExtra("TAG", tag);
                setResult(0, mIntent);
            }
        } else {
            mIntent.putExtra("TAG", tag);
            setResult(1, mIntent);
        }
        finish();
        return false;
    }

    /**
     * Looks for the image in the memory cache first, then in the file cache, and copies a file hit
     * into memory. If both miss, it starts an ImageDownloadTask sized to the screen with the
     * layout as its target and returns null at once, so the caller's first drawable has no bitmap.
     */
    public Bitmap getBitmap(Context context, String url, RelativeLayout layout) {
        ImageMemoryCache memoryCache = new ImageMemoryCache(context);
        ImageFileCache fileCache = new ImageFileCache();
        Bitmap bitmap = memoryCache.getBitmapFromCache(url); // 从内存缓存中获取图片
        if (bitmap == null) {
            bitmap = fileCache.getImage(url); // 从文件缓存中获取图片
            if (bitmap == null) {
                // 缓存中都没有图片,则下载图片资源
                ImageDownloadTask downloadTask = new ImageDownloadTask();
                downloadTask.setDisplayWidth(dm.widthPixels);
                downloadTask.setDisplayHeight(dm.heightPixels);
                downloadTask.execute(url, layout);
            } else {
                // 将文件中的图片添加到内存中
                memoryCache.addBitmapToCache(url, bitmap);
            }
        }
        return bitmap;
    }


    @Override
    protected void onDestroy() {
        // Interrupts any request thread still running so it does not report back to this finished
        // activity, then drops the references.
        super.onDestroy();
        if (aro != null) {
            aro.interrupt();
            aro = null;
        }
        if (loadImage != null) {
            loadImage.interrupt();
            loadImage = null;
        }
        if (imagesTask != null) {
            imagesTask = null;
        }
    }
}
