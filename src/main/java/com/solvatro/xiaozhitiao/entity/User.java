/*
 * Describes one app user as a getter-and-setter bean that is exchanged with the server and kept in
 * preferences.
 */
package com.solvatro.xiaozhitiao.entity;

/**
 * An app user. fastjson maps it both ways (login/register replies are parsed into it, and it is
 * sent as loginUser, register, pwdUser and updateuser), so every property has a getter and a
 * setter. The ints are primitives: unset ones go out as 0 and the "user" preferences store them
 * with putInt.
 */
public class User {
	/**
	 * Null until set, for example by parsing a login or register reply.
	 */
	private String id;
	private String userName;
	private String password;
	private String realName;
	private String email;
	private String address;
	private String imagePath;
	private String identificationCode;
	private String phoneBrand;
	/**
	 * Kept as a String rather than a Date, so it is passed on in whatever text form it arrives.
	 */
	private String registerTime;
	// 0 男 1 女
	private int sex;
	// 0 普通用户 1 游客
	private int userType;
	/**
	 * Plain ints like the fields around them; their values are not interpreted here.
	 */
	private int commentNotice;
	private int privatechatNotice;
	// 0 已登录用户 1 游客
	private int isRegister;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getIdentificationCode() {
		return identificationCode;
	}

	public void setIdentificationCode(String identificationCode) {
		this.identificationCode = identificationCode;
	}

	public String getPhoneBrand() {
		return phoneBrand;
	}

	public void setPhoneBrand(String phoneBrand) {
		this.phoneBrand = phoneBrand;
	}

	public String getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(String registerTime) {
		this.registerTime = registerTime;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getCommentNotice() {
		return commentNotice;
	}

	public void setCommentNotice(int commentNotice) {
		this.commentNotice = commentNotice;
	}

	public int getPrivatechatNotice() {
		return privatechatNotice;
	}

	public void setPrivatechatNotice(int privatechatNotice) {
		this.privatechatNotice = privatechatNotice;
	}

	public int getIsRegister() {
		return isRegister;
	}

	public void setIsRegister(int isRegister) {
		this.isRegister = isRegister;
	}
}
