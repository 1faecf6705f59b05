/*
 * Returns file system paths for the app's package file, its internal files directory and the
 * public Downloads directory, and creates directories on demand.
 */
package com.lorrario.hero;

import android.os.Environment;

import java.io.File;

public class Fs
{
	public String getAssetPath()
	{
		return MainActivity.getInstance().getApplication().getPackageResourcePath();
	}

	public String getFilesPath()
	{
		return MainActivity.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
	}

	public String getSDCardPath()
	{
		File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!root.exists())
			root.mkdir();
		return root.getAbsolutePath();
	}

	public void createDirectory(String path)
	{
		// mkdir creates only the last path component, so a path whose parent is missing is not
		// created.
		File directory = new File(path);
		if (!directory.exists())
			directory.mkdir();
	}
}
