package im.moster.meister;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JNITest {
	@Test
	public void styleOldPhotoBlendsInPlaceWithinBounds() {
		System.loadLibrary("mtimage-jni");
		System.loadLibrary("ImageProcessing");
		int[] pixels = { 0xFF808080, 0xFFFFFFFF, 0xFF102030 };
		int[] style = { 0xFF804020, 0xFF804020 };
		// width * height is 4, more than either array holds: only the two pixels that have a style change.
		new JNI().StyleOldPhoto(pixels, style, 2, 2);
		assertArrayEquals(new int[] { 0xFF402010, 0xFF804020, 0xFF102030 }, pixels);
	}
}
