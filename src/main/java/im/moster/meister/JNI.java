/*
 * Binds one native method; its library must be loaded before any call.
 */
package im.moster.meister;

// The native image filters of libmtimage-jni: StyleOldPhoto blends stylepixels into pixels in place.
public class JNI {
	public native void StyleOldPhoto(int[] pixels, int[] stylepixels, int width, int height);
}
