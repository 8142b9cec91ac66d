/*
 * Mutable data holder for one post record: string ids, name, text, time, address, graffiti content
 * and image name, plus int codes for content type, paper type, fire time and release type. It can
 * be built empty and filled through setters, or built in one step with the twelve-argument
 * constructor. Accessors do no checking or conversion, so nulls and any int values are stored as
 * given.
 */
package com.solvatro.xiaozhitiao.entity;

public class ZhiTiao {
    private String id;//匿名帖子表id
    private String pushUserId;
    private String userId;//用户id
    private String name;//用户名
    private String content;//帖子内容
    private String time;//创建帖子时间
    private String address;//地址
    private int contentType;//内容类型
    private int paperType;//纸张类型
    private int fireTime;//阅后即焚时间
    private int releaseType;//发布类型
    /**
     * Has no getter or setter, so it keeps its default 0 unless code in this class changes it.
     */
    private int hasWrite;//是否有回写
    private String graffitiContent;// 涂鸦内容图内容
    private String imageName;



    public ZhiTiao() {
    }

    /**
     * The parameter order differs from the field order, and neighbours often share a type.
     * Swapping contentType and paperType, or name and content, still compiles and silently stores
     * the values in the wrong fields. pushUserId is not a parameter, so it stays null until
     * setPushUserId is called.
     */
    public ZhiTiao(String id, String userId, String name, String content,
                   String time, String address, int contentType, int paperType,
                   int fireTime, int releaseType,String graffitiContent,String imageName) {
        // Calls Object's no-argument constructor, which Java runs even without this line.
        super();
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.content = content;
        this.time = time;
        this.address = address;
        this.contentType = contentType;
        this.paperType = paperType;
        this.fireTime = fireTime;
        this.releaseType = releaseType;
        this.graffitiContent=graffitiContent;
        this.imageName=imageName;
    }

    public String getPushUserId() {
        return pushUserId;
    }

    public void setPushUserId(String pushUserId) {
        this.pushUserId = pushUserId;
    }

    public int getFireTime() {
        return fireTime;
    }

    public void setFireTime(int firetime) {
        this.fireTime = firetime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getPaperType() {
        return paperType;
    }

    public void setPaperType(int paperType) {
        this.paperType = paperType;
    }
    public int getReleaseType() {
        return releaseType;
    }
    public void setReleaseType(int releaseType) {
        this.releaseType = releaseType;
    }

    public String getGraffitiContent() {
        return graffitiContent;
    }

    public void setGraffitiContent(String graffitiContent) {
        this.graffitiContent = graffitiContent;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
