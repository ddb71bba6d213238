package com.dorlavia.plugin.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Started by PNWViewChromeClient.onShowFileChooser: offers the page's file chooser together with a
 * camera capture, hands the result back to the chrome client and finishes.
 */
public class PNWViewFileChooser extends Activity {
	public static Activity mainActivity;
	private static final int REQUEST_FILE = 1;

	private PNWViewChromeClient chromeClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ObjectWrapperForBinder wrapper = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("chromeClient");
		chromeClient = (PNWViewChromeClient) wrapper.getData();

		Intent chooser = Intent.createChooser(chromeClient.getFileChooserParams().createIntent(), null);
		try {
			File photo = chromeClient.createImageFile();
			chromeClient.setCameraPhotoPath(Uri.fromFile(photo).toString());
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
		}
		catch (IOException e) {
			// no place for a photo: the chooser offers files only
			e.printStackTrace();
		}
		startActivityForResult(chooser, REQUEST_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		chromeClient.receivedFileValue(data, resultCode == RESULT_OK);
		finish();
	}
}
