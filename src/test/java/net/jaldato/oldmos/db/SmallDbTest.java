/*
 * Checks that SmallDb reads an entry file of zero bytes as no value, rather than failing.
 */
package net.jaldato.oldmos.db;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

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
		// The singleton's path is set before each test to a folder under the app's files dir.
		db.setDataBasePath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdb").getPath());
	}

	@Test
	public void blankFileReadsAsNull() throws Exception {
		db.CreatDb("user");
		// Entry lastuser of table user lives in user/lastuser.sdb under the data base path; here
		// that file is created empty.
		new FileOutputStream(new File(db.getDataBasePath(), "user/lastuser.sdb")).close();
		assertNull(db.SelectDb("user", "lastuser", null));
	}
}
