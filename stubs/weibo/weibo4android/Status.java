// Stand-in for the Weibo SDK's Status: a posted status. The callers read only toString(), which
// begins "Status{id=<id>, " (they take the text between the first "=" and the next ",").
package weibo4android;

public class Status {
	private final long id;
	private final String text;

	Status(long id, String text) {
		this.id = id;
		this.text = text;
	}

	@Override
	public String toString() {
		return "Status{id=" + id + ", text=" + text + "}";
	}
}
