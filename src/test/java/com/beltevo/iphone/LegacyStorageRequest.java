package com.beltevo.iphone;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The system's part for an app that targets API 25: Android keeps its external storage legacy, so a
 * download may go to any public folder, as /ABIE/file/. Robolectric's own shadow takes only the
 * standard folders.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {

	@RealObject
	private DownloadManager.Request request;

	@Implementation
	@Override
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		File dir = Environment.getExternalStoragePublicDirectory(dirType);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalStateException("Unable to create directory: " + dir);
		}
		setDestinationFromBase(dir, subPath);
		return request;
	}
}
