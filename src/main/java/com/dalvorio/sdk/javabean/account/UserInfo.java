package com.dalvorio.sdk.javabean.account;

/**
 * The user of the store service. A guest (needSignin) has to sign in before the account pages.
 */
public class UserInfo {
	private String userId;
	private String petName;
	private String headPic;
	private boolean needSignin;

	/**
	 * MRManager sends this as userId on its requests; null leaves the parameter out.
	 */
	public String getUserId() {
		return userId;
	}

	public String getPetName() {
		return petName;
	}

	/** The avatar's URL. */
	public String getHeadPic() {
		return headPic;
	}

	public boolean isNeedSignin() {
		return needSignin;
	}
}
