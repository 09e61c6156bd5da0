/*
 * Changes nothing in GeneralListRank except its four hooks: list type 2, cache table
 * generallistnew, filter row 2 of Content.selectItem, and mThis.
 */
package im.moster.fragment;

/**
 * The newest posts, the third page of GeneralListActivity: the rank list with GetPostList type 2,
 * its own cache table and its own filter row.
 */
public class GeneralListNew extends GeneralListRank {

	public static GeneralListNew mThis = null;

	@Override
	protected int listType() {
		return 2;
	}

	@Override
	protected String table() {
		return "generallistnew";
	}

	@Override
	protected int screen() {
		return 2;
	}

	@Override
	protected void setThis() {
		mThis = this;
	}
}
