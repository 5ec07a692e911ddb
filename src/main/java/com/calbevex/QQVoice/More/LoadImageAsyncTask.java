/*
 * Downloads an image from the URL given as the first execute argument on a background thread and
 * decodes it into a Bitmap. When external storage is mounted, it also writes the image as a PNG
 * into ConfigUtil.imgDir, under the name Util.getImageName returns. The callback brackets the
 * work: beforeImageLoad runs on the UI thread before the download, and afterImageLoad receives the
 * bitmap afterwards, or null if anything failed.
 */
package com.calbevex.QQVoice.More;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步的下载图片的方法
 * 
 * 
 */
public class LoadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

	public interface LoadImageCallBack {

		public void beforeImageLoad();

		public void afterImageLoad(Bitmap bitmap);
	}
	
	/**
	 * Used without a null check in both callbacks, so a non-null callback is required.
	 */
	private LoadImageCallBack mLoadImageCallBack;
	
	public LoadImageAsyncTask(LoadImageCallBack loadImageCallBack) {
		mLoadImageCallBack = loadImageCallBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mLoadImageCallBack.beforeImageLoad();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		mLoadImageCallBack.afterImageLoad(result);
		
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bm = null;
		try {
			String iconpath = params[0];
			URL url = new URL(iconpath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Only a 5-second connect timeout is set; reading the response uses the connection's
			// default.
			conn.setConnectTimeout(5 * 1000);
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and in that case nothing is
			// saved.
			bm = BitmapFactory.decodeStream(is);
			String fileName = Util.getImageName(iconpath);
			// If saving throws, the catch below only logs it, and the decoded bitmap is still
			// returned.
			if (bm != null) saveFile(bm, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// When external storage is not mounted, the image is not saved and no error is raised.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dirFile = new File(ConfigUtil.imgDir);
			if (!dirFile.exists()) {
				// mkdir creates only the last directory level; a missing parent directory would
				// make the write below fail.
				dirFile.mkdir();
			}
			File myCaptureFile = new File(ConfigUtil.imgDir, fileName);
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			// PNG is lossless, so the quality value of 100 has no effect here.
			bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
			bos.close();
		}
	}

}
