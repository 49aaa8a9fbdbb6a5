package app.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.config.AppConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 画像保存クラス<br />
 * 画像をディスクにキャッシュする
 */
public class FileBitmapCache {
	private Context context;
	private String cachePath;			// 保存パス
	private File   cacheDir;			// ディレクトリ指定
	private Bitmap.CompressFormat compressFormat  = Bitmap.CompressFormat.JPEG;	// 保存フォーマットを決定
	private int    quality = 100;		// 保存品質
	
	/**
	 * constructor
	 */
	public FileBitmapCache(Context context){
	    this.context = context;
	    context.getResources();
		// パス指定
		cachePath = context.getApplicationContext().getFilesDir() +"/"+ AppConfig.getInstance().getPrefKey() +"/";
		// ディレクトリ作成
		cacheDir = new File(cachePath);
		// Only the last directory level is created; if mkdir fails, saveBitmap later throws
		// FileNotFoundException when it opens its file.
		if(! cacheDir.exists()){
			cacheDir.mkdir();	// フォルダ作成
		}
	}

	/**
	 * パス・ファイル名の取得<br/>
	 * @param parentDir		ファイルパス
	 * @param cacheName		ファイル名
	 * @return				連結後ファイルパス
	 */
	public static String buildFilePath(File parentDir, String cacheName) {
		String filePath = parentDir.getAbsolutePath() + File.separator + cacheName;
		return filePath;
	}

	/**
	 * 画像ファイルを読み込んでBitmapを取得<br/>
	 * @param cacheName	ファイル名
	 * @return		Bitmap(ファイルが無い場合はnull)
	 */
	public Bitmap loadBitmap(String cacheName){
		// Bitmap取得準備
		Bitmap bitmap = null;
		// ファイルにアクセス
		File file = new File(buildFilePath(cacheDir, cacheName));
		// Returns null when the file is absent. BitmapFactory also returns null for a file it
		// cannot decode.
		if(file.exists()){	// 画像存在チェック
			// 画像ファイルをBitmapにデコード
			bitmap = BitmapFactory.decodeFile(buildFilePath(cacheDir, cacheName));
		}
		return bitmap;
	}

	/**
	 * Bitmapをファイルに保存する<br />
	 * @param cacheName
	 * @param bitmap
	 * @throws FileNotFoundException
	 */
	public void saveBitmap(String cacheName, Bitmap bitmap)throws FileNotFoundException{
		// The format is chosen per bitmap and overwrites the field on each call. PNG ignores
		// quality; JPEG uses 100.
		if(bitmap.hasAlpha()){
			// 透明部分がある場合は透明部分保持のためpng形式の圧縮にする
			compressFormat = Bitmap.CompressFormat.PNG;
		}else{
			compressFormat = Bitmap.CompressFormat.JPEG;
		}
		String cachePath = buildFilePath(cacheDir, cacheName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cachePath),1024);
		try {
			bitmap.compress(compressFormat, quality, bos);
		} finally {
			// Close always runs, so the file handle is released even if compress throws. Close
			// errors are rethrown as FileNotFoundException.
			try {
				bos.close();
			} catch (IOException e) {
				FileNotFoundException fnfe = new FileNotFoundException(cachePath);
				fnfe.initCause(e);
				throw fnfe;
			}
		}
	}

}	// End of Class
