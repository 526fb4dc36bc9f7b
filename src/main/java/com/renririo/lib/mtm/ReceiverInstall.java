/*
 * Saves the install referrer from a broadcast to a file in the app's private storage.
 */
package com.renririo.lib.mtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReceiverInstall extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		// Stored as-is when the broadcast has no referrer extra, so the file is rewritten on every
		// broadcast.
		String referrerString = "null";
		if (extras != null) {
			if (extras.containsKey("referrer"))
				referrerString = extras.getString("referrer");
		}

		try {
			saveReferrer(context, referrerString);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Overwrites Referrer.dat in a files subfolder under the app files directory, creating the
	 * folder if needed; the stream is closed even if the write fails.
	 */
	public static void saveReferrer(Context context, String referrerString) throws IOException {
		String sFileName = context.getFilesDir() + "/files/";
		File folder = new File(sFileName);

		if (!folder.exists())
			folder.mkdirs();

		File myFile = new File(sFileName, "Referrer.dat");
		FileOutputStream fOut = new FileOutputStream(myFile);
		try {
			fOut.write(referrerString.getBytes());
		} finally {
			fOut.close();
		}
	}
}
