/*
 * Fetches a user face image by name, from a cache folder on external storage if a fresh copy is
 * there and otherwise over HTTP, and shrinks it toward 64 by 64. loadDrawable runs
 * loadImageFromUrl on a new thread and hands the result, or null, back through a Handler to an
 * ImageCallback. A download is saved at full size before conversion, so each later read from the
 * cache is converted again.
 */
package im.moster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import im.moster.MosterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageFacePhotoLoader {

	/**
	 * Always returns null. The bitmap reaches imageCallback only through the Handler, which binds
	 * to the calling thread, so that thread needs a Looper.
	 */
	public Bitmap loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		new Thread() {
			public void run() {
				Bitmap drawable = loadImageFromUrl(imageUrl);
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
		return null;
	}
	
	/*
	 *  依据给定的目标尺寸，对原图片进行缩放，并裁切为居中的正方形
	 */

	private Bitmap convertBitmap(Bitmap inputBitmap, int mWidth, int mHeight) {
		Bitmap thisBitmap = inputBitmap;
		int w = thisBitmap.getWidth(), h = thisBitmap.getHeight();

		int wh = w > h ? h : w;// 裁切后所取的正方形区域边长

		int retX = w > h ? (w - h) / 2 : 0;// 基于原图，取正方形左上角x坐标
		int retY = w > h ? 0 : (h - w) / 2;

		// Example with a 64 by 64 target: a 200 by 100 image gives wh 100, retX 50, retY 0, wi
		// 0.32 and hi 0.64. So si is 0.64, which scales the centred 100 by 100 square to 64 by 64.
		// An image within the target on both sides is returned uncropped.
		if (w > mWidth || h > mHeight) { // 如果图片宽大于目标宽，或者高大于目标高
			float wi = (float) (1.0 * mWidth) / w; // 目标宽比原宽
			float hi = (float) (1.0 * mHeight) / h;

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
			String s = SDCard + "/" + "moster/cache/userface" + "/"
					+ filename;

			File fpic = new File(s);
			// The stream overwrites any existing file. An IOException is only printed, so the
			// caller cannot tell that the save failed.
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
	 *返回给定URL的图片，若本地有未过期的缓存则返回本地缓存，否则从网络下载
	 */
	protected Bitmap loadImageFromUrl(String imgUrl) {
		Bitmap bitmap = null;
		System.gc();

		String fileName = "";
		String userfile = "";
		boolean FileError = true;

		if ((imgUrl == null) || (imgUrl.trim().length() == 0)) {
			return null;
		}

		if (imgUrl != null && imgUrl.length() != 0)
			fileName = imgUrl;

		String SDCard = Environment.getExternalStorageDirectory()
				.getAbsolutePath(); // 获取sd卡路径
		File f = new File(SDCard + "/" + "moster/cache/userface");
		String pathName = SDCard + "/" + "moster/cache/userface" + "/"
				+ fileName;
		File f1 = new File(pathName); // 查看本地是否已有该文件
		// The whole imgUrl is the file name, so a name that resolves outside the userface folder,
		// as with '..', ends the load with null.
		if (!isInside(f, f1)) {
			return null;
		}
		// A plain file sitting at the folder path is deleted and the folder tree created before
		// any read or write.
		if (!f.isDirectory()) {
			f.delete();
			f.mkdirs();
		}
		if (f1.exists()) {
			try {
				if (FileHolder.FileIsOld(pathName)) {
					f1.delete();
				} else {
					bitmap = BitmapFactory.decodeFile(pathName);
					bitmap = convertBitmap(bitmap, 64, 64);
					FileError = false;
				}
			} catch (Exception e) {
				// A cached file that decodes to null makes convertBitmap throw, and this catch
				// turns that into a download.
				FileError = true;
			}
		}

		// 判断是否成功读取本地文件
		if (FileError) {
			/* 若本地文件不存在、已过期或读取失败，则从网络获取相应的图片 */
			String ImageUrl = "http://" + MosterSettings.getServer() + "/resources/userface/"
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
					saveBitmap(bitmap, userfile, fileName);

					bitmap = convertBitmap(bitmap, 64, 64);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				bitmap = null;
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}
		}

		return bitmap;
	}

	/**
	 * Canonical paths resolve '..' and links. The added separator makes the base itself, or a
	 * sibling such as userface2, fail, and any IOException counts as outside.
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
