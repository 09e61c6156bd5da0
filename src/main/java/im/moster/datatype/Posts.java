/*
 * Mutable record for one post. It has int ids, many String fields (including title, date,
 * description, location, three tags and a like count), boxed coordinates and a JSONArray of
 * comments. Every field is reached through a plain getter and setter with no validation. There is
 * no constructor, so the ints start at 0 and the object fields start at null until set.
 */
package im.moster.datatype;

import org.json.JSONArray;

public class Posts {

	private int poid;
	private String poster;
	private String podate;
	private String poTitle;
	private String uriPic;
	private String poDesc;
	/**
	 * poGPS is a separate String from latitude and longitude, and no setter keeps them in step.
	 */
	private String poGPS;
	private String poComt;
	private String plocat;
	private String tag1;
	private String tag2;
	private String tag3;
	/**
	 * The like count is a String, so a caller wanting arithmetic must parse it first, and null is
	 * possible if it was never set.
	 */
	private String numLike;
	/**
	 * An int that is 0 until set, and nothing here limits which values it may hold.
	 */
	private int btnLikeClick;
	private int userid;
	private String poFavorite;
	/**
	 * Boxed Double, so latitude and longitude can be null. Unboxing an unset one into a double
	 * throws NullPointerException.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * The setter keeps the given JSONArray reference. Changes made through it after setJsonComm
	 * appear through getJsonComm too.
	 */
	private JSONArray jsonComm;
	public int getPoid() {
		return poid;
	}
	public void setPoid(int poid) {
		this.poid = poid;
	}
	public String getNumLike() {
		return numLike;
	}
	public void setNumLike(String numLike) {
		this.numLike = numLike;
	}
	public int getBtnLikeClick() {
		return btnLikeClick;
	}
	public void setBtnLikeClick(int btnLikeClick) {
		this.btnLikeClick = btnLikeClick;
	}
	public String getPoster() {
		return poster;
	}
	public void setPoster(String poster) {
		this.poster = poster;
	}
	public String getPodate() {
		return podate;
	}
	public void setPodate(String podate) {
		this.podate = podate;
	}
	public String getPoTitle() {
		return poTitle;
	}
	public void setPoTitle(String poTitle) {
		this.poTitle = poTitle;
	}
	public String getUriPic() {
		return uriPic;
	}
	public void setUriPic(String uriPic) {
		this.uriPic = uriPic;
	}
	public String getPoDesc() {
		return poDesc;
	}
	public void setPoDesc(String poDesc) {
		this.poDesc = poDesc;
	}
	public String getPoGPS() {
		return poGPS;
	}
	public void setPoGPS(String poGPS) {
		this.poGPS = poGPS;
	}
	public String getPoComt() {
		return poComt;
	}
	public void setPoComt(String poComt) {
		this.poComt = poComt;
	}
	public String getTag1() {
		return tag1;
	}
	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}
	public String getTag2() {
		return tag2;
	}
	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}
	public String getTag3() {
		return tag3;
	}
	public void setTag3(String tag3) {
		this.tag3 = tag3;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public String getPlocat() {
		return plocat;
	}
	public void setPlocat(String plocat) {
		this.plocat = plocat;
	}
	public int getUserid() {
		return userid;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public JSONArray getJsonComm() {
		return jsonComm;
	}
	public void setJsonComm(JSONArray jsonComm) {
		this.jsonComm = jsonComm;
	}
	public String getPoFavorite() {
		return poFavorite;
	}
	public void setPoFavorite(String poFavorite) {
		this.poFavorite = poFavorite;
	}

}
