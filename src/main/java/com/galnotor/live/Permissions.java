/*
 * Two helpers that check the read-external-storage permission, one for any Activity and one for
 * PlayerActivity; both return the platform's check result.
 */
package com.galnotor.live;

import android.Manifest.permission;
import android.app.Activity;

import com.galnotor.live.ui.PlayerActivity;

public abstract class Permissions {
	public static int storagePermission(Activity a) {
		return a.checkSelfPermission(permission.READ_EXTERNAL_STORAGE);
	}

	public static int playerStoragePermission(PlayerActivity a) {
		return a.checkSelfPermission(permission.READ_EXTERNAL_STORAGE);
	}
}
