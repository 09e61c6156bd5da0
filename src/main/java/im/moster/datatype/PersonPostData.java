/*
 * Bundles a date text with a PersonPostGridviewAdapter, a List of Posts and a JSONObject for one
 * person's posts. The setters store the given references as they are, so the list and JSON stay
 * shared with whoever passed them in.
 */
package im.moster.datatype;

import im.moster.adapter.PersonPostGridviewAdapter;

import java.util.List;

import org.json.JSONObject;

public class PersonPostData {

	private String dateTxt;
	private PersonPostGridviewAdapter adapter;
	private List<Posts> remoteWindows;
	private JSONObject json;
	
	public String getDateTxt() {
		return dateTxt;
	}
	public void setDateTxt(String dateTxt) {
		this.dateTxt = dateTxt;
	}
	public PersonPostGridviewAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(PersonPostGridviewAdapter adapter) {
		this.adapter = adapter;
	}
	public List<Posts> getRemoteWindows() {
		return remoteWindows;
	}
	public void setRemoteWindows(List<Posts> remoteWindows) {
		this.remoteWindows = remoteWindows;
	}
	public JSONObject getJson() {
		return json;
	}
	public void setJson(JSONObject json) {
		this.json = json;
	}
	
}
