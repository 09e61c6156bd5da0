/*
 * Holds a ToplicId int, a ToplicTitle and a PostsCount, all supplied together in the constructor
 * and replaceable later through setters.
 */
package im.moster.datatype;

public class Toplics {
	private int ToplicId;
	private String ToplicTitle;
	/**
	 * PostsCount is a String, not a number, so callers must parse it before counting.
	 */
	private String PostsCount;
	
	/**
	 * No defaults are applied, and null title or count arguments are stored as given.
	 */
	public Toplics(int ToplicId,String ToplicTitle,String PostsCount) {
        this.ToplicId = ToplicId;
        this.ToplicTitle = ToplicTitle;
        this.PostsCount = PostsCount;
   }
	
	public int getToplicId() {
		return ToplicId;
	}
	public String getToplicTitle() {
		return ToplicTitle;
	}
	public String getPostsCount() {
		return PostsCount;
	}
	public void setToplicId(int ToplicId) {
		this.ToplicId = ToplicId;
	}
	public void setToplicTitle(String ToplicTitle) {
		this.ToplicTitle = ToplicTitle;
	}
	public void setPostsCount(String PostsCount) {
		this.PostsCount = PostsCount;
	}
}
