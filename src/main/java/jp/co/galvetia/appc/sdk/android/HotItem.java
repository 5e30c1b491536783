/*
 * Plain mutable holder for one listed app, with every value kept as a string. A new instance
 * starts with status STATUS_NONE and all strings null. The setters store what they are given,
 * including null or empty strings, without parsing or checking it, and the getters return the same
 * reference. Callers therefore fill an item field by field and have to convert values such as rank
 * or price themselves.
 */
package jp.co.galvetia.appc.sdk.android;

/**
 * One app of a hot-apps or recommend list. The fields without a setter are not in those lists
 * and stay null.
 */
public class HotItem {

	/**
	 * Status codes for setStatus: STATUS_NONE is 0 and is the default, STATUS_LISTLOAD is 1.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_LISTLOAD = 1;

	/**
	 * Holds STATUS_NONE until setStatus is called.
	 */
	private int mStatus = STATUS_NONE;
	/**
	 * Kept as text, not as a number, so comparing two ranks as strings puts "10" before "2";
	 * callers must parse the value to order by it.
	 */
	private String mRank;
	private String mID;
	private String mName;
	private String mImage;
	private String mVersion;
	private String mPrice;
	private String mRating;
	private String mDescription;
	private String mMoment;
	private String mAdApps_ID;
	private String mAppType;
	private String mDeveloper;
	private String mScreenShot;
	private String mRatingCount;
	private String mDownload;
	private String mSize;
	private String mAppCategory;
	private String mContentID;
	private String mContentBody;
	private String mContentURL;
	private String mContentAuthor;
	private String mContentPromoTxt;
	private String mContentDate;

	/**
	 * Accepts any int; nothing checks it against the two STATUS constants.
	 */
	public void setStatus(int status) {
		mStatus = status;
	}

	public String getRank() {
		return mRank;
	}

	/**
	 * Stores the value as given, with no trimming or number check; getRank then returns the same
	 * string.
	 */
	public void setRank(String value) {
		mRank = value;
	}

	public String getID() {
		return mID;
	}

	public void setID(String value) {
		mID = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String value) {
		mImage = value;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String value) {
		mVersion = value;
	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String value) {
		mPrice = value;
	}

	public String getRating() {
		return mRating;
	}

	public void setRating(String value) {
		mRating = value;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String value) {
		mDescription = value;
	}

	public String getMoment() {
		return mMoment;
	}

	public void setMoment(String value) {
		mMoment = value;
	}

	public String getAdApps_ID() {
		return mAdApps_ID;
	}

	public void setAdApps_ID(String value) {
		// Like the other setters, this overwrites the previous value with no check for duplicates
		// or format.
		mAdApps_ID = value;
	}

	public String getAppType() {
		return mAppType;
	}

	public void setAppType(String value) {
		mAppType = value;
	}

	public String getDeveloper() {
		return mDeveloper;
	}

	public String getScreenShot() {
		return mScreenShot;
	}

	public String getRatingCount() {
		return mRatingCount;
	}

	public String getDownload() {
		return mDownload;
	}

	public String getSize() {
		return mSize;
	}

	public String getAppCategory() {
		return mAppCategory;
	}

	public String getContentID() {
		return mContentID;
	}

	public String getContentBody() {
		return mContentBody;
	}

	public String getContentURL() {
		return mContentURL;
	}

	public String getContentAuthor() {
		return mContentAuthor;
	}

	public String getContentPromoTxt() {
		return mContentPromoTxt;
	}

	public String getContentDate() {
		return mContentDate;
	}
}
