/*
 * Copies a named file out of the app's assets into an app-private directory and returns the copy's
 * absolute path, reusing an earlier copy when one already exists. getFontFile goes through
 * resolveAssetPath, which picks the directory from the asset type. It then calls cloneAssetToFile,
 * which copies through FileUtils. A null result means the name was empty, no application context
 * was available, or the directory lookup or the copy failed.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Extracts bundled assets to private storage. */
public abstract class AssetCloner {
	private static Logger log = Logger.get("DzCommon");

	private static String resolveAssetPath(Context context, String name, int assetType) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		Context app = BaseApplication.getContext();
		if (app == null) {
			return null;
		}

		String dirName;
		int mode;
		// Types 0 and 5601 both use mode 0 and differ only in directory. Any other value is passed
		// to getDir as the mode, with the directory assets_pub.
		switch (assetType) {
		case 0:
			mode = 0;
			dirName = "assets";
			break;
		case 5601:
			mode = 0;
			dirName = "fonts";
			break;
		default:
			mode = assetType;
			dirName = "assets_pub";
			break;
		}

		String dirPath;
		synchronized (AssetCloner.class) {
			try {
				File dir = app.getDir(dirName, mode);
				dirPath = dir.getAbsolutePath();
			} catch (Exception e) {
				return null;
			}
		}

		dirPath = PathUtils.withTrailingSeparator(dirPath);
		dirPath += name;

		return cloneAssetToFile(app, name, dirPath);
	}

	private static String cloneAssetToFile(Context context, String assetName, String targetPath) {
		if (TextUtils.isEmpty(assetName)) {
			return null;
		}

		if (FileUtils.isFile(targetPath)) {
			return targetPath;
		}

		Context appContext;
		if (context == null) {
			appContext = BaseApplication.getContext();
			if (appContext == null) {
				return null;
			}
		} else {
			appContext = context;
		}

		// The copy goes to a .tmp sibling and is renamed only after a full write, so the isFile
		// check above does not take a half-written file for a finished clone.
		String tempPath = targetPath + ".tmp";
		InputStream inputStream = null;
		try {
			inputStream = appContext.getAssets().open(assetName);
			if (!FileUtils.saveStream(inputStream, tempPath)) {
				FileUtils.deletePath(tempPath);
				return null;
			}
			new File(tempPath).renameTo(new File(targetPath));
			return targetPath;
		} catch (IOException e) {
			String error = e.toString();
			log.warnFormat("DzAssets.getClonedFile(%s) failed for %s", assetName, error);
			FileUtils.deletePath(tempPath);
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getFontFile(String fileName, int extraId) {
		// 5601 selects the fonts directory, so a font named x.ttf is read from the asset of the
		// same name and copied to the fonts directory as x.ttf.
		return resolveAssetPath(null, fileName, 5601);
	}

}
