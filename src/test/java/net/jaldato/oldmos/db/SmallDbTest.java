package net.jaldato.oldmos.db;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallDbTest {
	private SmallDb db = SmallDb.getInstance();

	@Before
	public void setUp() {
		db.setDataBasePath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdb").getPath());
	}

	@Test
	public void recordWithPageIsWrittenReadAndDeleted() throws Exception {
		assertTrue(db.InsertDb("generallistnear", "7", "1", new JSONObject("{\"Results\":[{\"poid\":3}]}")));
		assertTrue(db.InsertDb("generallistnear", "7", "2", new JSONObject("{\"Results\":[]}")));
		assertEquals(3, db.SelectDb("generallistnear", "7", "1").getJSONArray("Results").getJSONObject(0).getInt("poid"));
		assertEquals(2, db.getMaxPage("generallistnear", "7"));
		assertTrue(db.DeleteDb("generallistnear", "7", "2"));
		assertNull(db.SelectDb("generallistnear", "7", "2"));
		assertEquals(1, db.getMaxPage("generallistnear", "7"));
	}

	@Test
	public void blankFileReadsAsNull() throws Exception {
		db.CreatDb("user");
		new FileOutputStream(new File(db.getDataBasePath(), "user/lastuser.sdb")).close();
		assertNull(db.SelectDb("user", "lastuser", null));
	}
}
