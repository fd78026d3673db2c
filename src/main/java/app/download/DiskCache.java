package app.download;

import android.content.Context;

import java.io.File;

/**
 * Deletes a fixed subfolder under the app cache directory; exists reports whether that folder is
 * present.
 */
public class DiskCache {
	private final File cacheDir;


	public DiskCache(Context context) {
		File root = context.getCacheDir();
		cacheDir = new File(root, "picasso-cache");
	}


	private void deleteRecursively(File f) {
		if (f.isDirectory()) {
			// listFiles returns null if the directory cannot be read; its children are then left.
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					deleteRecursively(c);
				}
			}
		}
		// Children are removed first because a non-empty directory cannot be deleted.
		f.delete();
	}


	public boolean exists() {
		return cacheDir.exists();
	}


	public void clear() {
		deleteRecursively(cacheDir);
	}
}
