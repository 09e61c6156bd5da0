/* Stand-in for the image library libmtimage-jni: StyleOldPhoto lays the style over the photo by a
 * per-channel multiply (each colour channel becomes photo * style / 255; the photo's alpha stays),
 * in place in pixels, over the first min(width * height, both array lengths) pixels. */
#include <jni.h>

JNIEXPORT void JNICALL Java_im_moster_meister_JNI_StyleOldPhoto(JNIEnv *env, jobject thiz,
		jintArray pixels, jintArray stylepixels, jint width, jint height)
{
	long long n = (long long) width * height;
	jsize photoLength = (*env)->GetArrayLength(env, pixels);
	jsize styleLength = (*env)->GetArrayLength(env, stylepixels);
	if (n > photoLength)
		n = photoLength;
	if (n > styleLength)
		n = styleLength;
	if (n <= 0)
		return;
	jint *photo = (*env)->GetIntArrayElements(env, pixels, NULL);
	jint *style = (*env)->GetIntArrayElements(env, stylepixels, NULL);
	for (long long i = 0; i < n; i++) {
		unsigned int p = (unsigned int) photo[i];
		unsigned int s = (unsigned int) style[i];
		unsigned int result = p & 0xFF000000u;
		for (int shift = 0; shift < 24; shift += 8)
			result |= (((p >> shift) & 0xFF) * ((s >> shift) & 0xFF) / 255) << shift;
		photo[i] = (jint) result;
	}
	(*env)->ReleaseIntArrayElements(env, stylepixels, style, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, pixels, photo, 0);
}
