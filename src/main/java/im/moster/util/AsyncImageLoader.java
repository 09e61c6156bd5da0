/*
 * Loads thumbnails named by a path such as user/dir/name.jpg, from memory, from a thumb folder on
 * external storage, or over HTTP. imageCache maps each imgUrl to a soft reference. The worker
 * thread fills it in loadImageFromUrl while loadDrawable reads it on the caller's thread, which is
 * why the map is synchronized. A download is cropped to a centred square of at most 480 pixels and
 * saved as JPEG, so a later hit on disk is decoded as is.
 */
package im.moster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import im.moster.Content;
import im.moster.MosterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {
	private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	
	/**
	 * While its soft reference is uncleared the bitmap goes to callback at once and is returned.
	 * Otherwise it returns null, and the bitmap (or null on failure) comes later to callback on
	 * the calling thread's Looper.
	 */
	public Bitmap loadDrawable(final String imageUrl,
			final ImageCallback callback) {
		// A key whose bitmap the collector has cleared falls through to a new load, and that load
		// replaces the entry.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				callback.imageLoaded(softReference.get(), imageUrl);
				return softReference.get();
			}
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		// No record of loads in flight is kept, so two calls for the same uncached imgUrl each
		// start a thread and a download.
		new Thread() {
			public void run() {
				Bitmap bitmap = loadImageFromUrl(imageUrl);
				handler.sendMessage(handler.obtainMessage(0, bitmap));
			}
		}.start();
		return null;
	}
	
	/*
	 *  图片宽或高超过480时进行缩放，并裁切为居中的正方形
	 */

	private Bitmap convertBitmap(Bitmap inputBitmap, int mWidth, int mHeight) {
		Bitmap thisBitmap = inputBitmap;
		int w = thisBitmap.getWidth(), h = thisBitmap.getHeight();

		int wh = w > h ? h : w;// 裁切后所取的正方形区域边长

		int retX = w > h ? (w - h) / 2 : 0;// 基于原图，取正方形左上角x坐标
		int retY = w > h ? 0 : (h - w) / 2;

		// Example: an 800 by 600 image gives wh 600, retX 100, retY 0, wi 0.6 and hi 0.8. So si is
		// 0.8, which turns the centred 600 square into 480 by 480.
		if (w > 480 || h > 480) { // 如果图片宽大于480，或者高大于480
			float wi = 480.0f / w; // 目标宽比原宽
			float hi = 480.0f / h;

			// 使用大的比例值
			if (wi < 1.0f || hi < 1.0f) {
				float si = wi > hi ? wi : hi;

				Matrix matrix = new Matrix();
				matrix.setScale(si, si);
				// 根据缩放比例值裁切
				thisBitmap = Bitmap.createBitmap(inputBitmap, retX, retY, wh,
						wh, matrix, true);
			}
		}

		return thisBitmap;
	}

	/*
	 * 把Bitmap以JPEG格式保存在sd卡里
	 */

	private void saveBitmap(Bitmap pic, String userfile, String imgPath) {
		String SDCard, filename;
		filename = imgPath;
		try {
			SDCard = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// The thumb folder must already exist, since createNewFile makes no parent folders.
			// loadImageFromUrl creates it before any download reaches here.
			String s = SDCard + "/" + "moster/cache" + "/" + userfile + "/thumb/"+ filename;

			File fpic = new File(s);
			fpic.createNewFile();// 建立该文件

			FileOutputStream fOut = new FileOutputStream(fpic);
			pic.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 *返回给定URL的图片，若本地有缓存则返回本地缓存，若本地无缓存文件则从网络下载
	 */
	protected Bitmap loadImageFromUrl(String imgUrl) {
		Bitmap bitmap;
		System.gc();

		String fileName = "";
		String userfile = "";

		if ((imgUrl == null) || (imgUrl.trim().length() == 0)) {
			return null;
		}

		if (imgUrl != null && imgUrl.length() != 0) {
			// imgUrl must contain '/'. userfile is the text before the first one and fileName the
			// text after the last, so u1/p/a.jpg maps to moster/cache/u1/thumb/a.jpg and the
			// middle segments are dropped.
			userfile = imgUrl.substring(0, imgUrl.indexOf("/"));
			fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
		}

		String SDCard = Environment.getExternalStorageDirectory()
				.getAbsolutePath(); // 获取sd卡路径
		File f = new File(SDCard + "/" + "moster/cache" + "/" + userfile
				+ "/thumb");
		String pathName = SDCard + "/" + "moster/cache" + "/" + userfile
				+ "/thumb" +"/" + fileName;
		File f1 = new File(pathName); // 查看本地是否已有该文件
		// Both checks are needed: userfile must stay inside the cache root and fileName inside
		// that user's thumb folder, or null is returned.
		if (!isInside(new File(SDCard + "/" + "moster/cache"), f)
				|| !isInside(f, f1)) {
			return null;
		}
		if (!f.isDirectory()) {
			f.delete();
			f.mkdirs();
		}
		if (f1.exists()) {
			
			// Files in thumb were saved already converted, so they are not converted again. A
			// decode failure yields null.
			bitmap = BitmapFactory.decodeFile(pathName);
			
		} else {
			// 若无本地文件，则从网络获取相应的图片
			String ImageUrl = "http://" + MosterSettings.getServer() + "/resources/userfiles/"
					+ imgUrl;

			try {
				URL imageUrl = new URL(ImageUrl);// 获取网络文件的url
				HttpURLConnection conn = (HttpURLConnection) imageUrl
						.openConnection();

				conn.connect();
				InputStream is = conn.getInputStream();

				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();

				if (bitmap != null) {
					bitmap = convertBitmap(bitmap, Content.mDisplay.getWidth(), Content.mDisplay.getHeight());
					saveBitmap(bitmap, userfile, fileName);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		// Only non-null results are cached, under the full imgUrl, for disk hits and downloads
		// alike. A failure leaves no entry, so the next call tries again.
		if(bitmap != null){
			SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
			imageCache.put(imgUrl, softReference);
		}
		return bitmap;
	}

	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			return file.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}
}
