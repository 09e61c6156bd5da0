/*
 * Loads images for a content view, named by a path such as user/dir/name.jpg, from
 * moster/cache/<user>/image on external storage or over HTTP. loadDrawable returns a live Drawable
 * from imageCache if there is one. Otherwise it starts a thread running loadImageFromUrl and
 * delivers that Bitmap, or null, to the ImageCallback through a Handler on the calling thread.
 * AsyncImageLoaderForBigImage uses the same folder, so a file saved by either class is read by
 * both; this class saves JPEG at quality 100.
 */
package im.moster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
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
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoaderForContentActivity {
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback callback) {
		// A cache hit returns at once without calling the callback. A miss or a cleared reference
		// returns null, and the Handler then needs the calling thread's Looper.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			
			if (softReference.get() != null) {
				return softReference.get();
			}
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		// Each miss starts its own thread, with no check for a load already running for the same
		// imgUrl.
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

		// Example: a 1000 by 400 image gives wh 400, retX 300, retY 0, wi 0.48 and hi 1.2. So si
		// is 1.2, giving 480 by 480. An image within 480 on both sides, such as 400 by 300, is
		// returned uncropped.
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
			String s = SDCard + "/" + "moster/cache" + "/" + userfile + "/image/"+ filename;

			File fpic = new File(s);
			// The image folder must already exist; getBigPicPath and loadImageFromUrl create it.
			// An IOException here is only printed.
			fpic.createNewFile();// 建立该文件

			FileOutputStream fOut = new FileOutputStream(fpic);
			pic.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gives the cache path for imgUrl whether or not the file exists yet, and creates the image
	 * folder as a side effect. Returns null for blank input or a name that escapes the folder.
	 * Example: u1/p/a.jpg gives moster/cache/u1/image/a.jpg under external storage.
	 */
	public String getBigPicPath(String imgUrl)
	{
		if ((imgUrl == null) || (imgUrl.trim().length() == 0)) {
			return null;
		}

		String fileName = "";
		String userfile = "";

		if (imgUrl != null && imgUrl.length() != 0) {
			userfile = imgUrl.substring(0, imgUrl.indexOf("/"));
			fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
		}

		String SDCard = Environment.getExternalStorageDirectory()
				.getAbsolutePath(); // 获取sd卡路径
		File f = new File(SDCard + "/" + "moster/cache" + "/" + userfile
				+ "/image");
		String pathName = SDCard + "/" + "moster/cache" + "/" + userfile
				+ "/image" +"/" + fileName;
		if (!isInside(new File(SDCard + "/" + "moster/cache"), f)
				|| !isInside(f, new File(pathName))) {
			return null;
		}
		if (!f.isDirectory()) {
			f.delete();
			f.mkdirs();
		}
		return pathName;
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
			// With no '/' in imgUrl, indexOf gives -1 and substring throws. Segments between the
			// first and last '/' do not reach the local path.
			userfile = imgUrl.substring(0, imgUrl.indexOf("/"));
			fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
		}
		
		String SDCard = Environment.getExternalStorageDirectory()
				.getAbsolutePath(); // 获取sd卡路径
		File f = new File(SDCard + "/" + "moster/cache" + "/" + userfile
				+ "/image");
		String pathName = SDCard + "/" + "moster/cache" + "/" + userfile
				+ "/image" +"/" + fileName;
		File f1 = new File(pathName); // 查看本地是否已有该文件
		// userfile must resolve inside the cache root and fileName inside that user's image
		// folder, or the load ends with null.
		if (!isInside(new File(SDCard + "/" + "moster/cache"), f)
				|| !isInside(f, f1)) {
			return null;
		}
		if (!f.isDirectory()) {
			f.delete();
			f.mkdirs();
		}
		if (f1.exists()) {
			// decodeFile gives null for an unreadable file, and that null is returned as is, with
			// no new download.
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
					// The bitmap is cropped before it is saved, so files in this folder are
					// already square and a later read skips conversion.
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
				
		return bitmap;
	}
	
	
	
	/**
	 * Canonical paths resolve '..' and links. Appending the separator rejects the base itself and
	 * prefix-sharing siblings, and an IOException counts as outside.
	 */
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
