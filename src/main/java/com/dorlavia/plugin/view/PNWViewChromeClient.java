package com.dorlavia.plugin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 크롬 클라이언트 (Activity 생성 및 파일 선택 관련)
 */
public class PNWViewChromeClient extends WebChromeClient {
	private Activity  activity;
	private String    cameraPhotoPath;
	private ValueCallback<Uri[]>    callback; // 업로드 컬백
	private FileChooserParams params;         // 업로드 파라메터

	/**
	 * The activity launches the chooser and provides the content resolver.
	 */
	PNWViewChromeClient(Activity activity) { this.activity = activity; }

	/**
	 * 입력 스트림을 파일로 복사한다.
	 *
	 * @param is   source stream
	 * @param file target file
	 * @throws IOException when reading or writing fails; the caller closes is
	 */
	private void copyInputStreamToFile(InputStream is, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			int          len;
			byte[]       buf = new byte[1024];
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * @param uri file reference
	 * @return file full path
	 */
	private String uriToFilename(Uri uri) {
		return ProviderPathConverter.getPath(activity, uri);
	}

	/**
	 * 임시 이미지 파일 생성 (Camera)
	 */
	File createImageFile() throws IOException {
		String  timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String  imageName = "IMAGE_" + timeStamp + "_";
		String  extension = ".png";

		File    folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// createTempFile inserts a random number between prefix and suffix, so two shots in the
		// same second do not clash. The folder must exist and be writable.
		return File.createTempFile(imageName, extension, folder);
	}

	/**
	 * 파일 선택 시 임시 파일 생성을 위한 파일명 생성
	 * @param uri uri info
	 * @return temp file
	 * @throws IOException
	 */
	File createTempFile(Uri uri) throws IOException {
		Cursor cursor   = activity.getContentResolver().query(uri, null, null, null, null, null);
		String fileName = "";
		if (cursor != null) {
			int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (column >= 0 && cursor.moveToFirst()) {
				fileName =  cursor.getString(column);
			}
			cursor.close();
		}

		// A prefix under three characters, including the empty default, makes createTempFile throw
		// IllegalArgumentException, so a short or missing name is padded. A null suffix gives
		// ".tmp", and a null directory means the system temp directory.
		return File.createTempFile(fileName == null || fileName.length() < 3 ? fileName + "___" : fileName, null, null);
	}

	String getCameraPhotoPath() { return cameraPhotoPath; }
	FileChooserParams getFileChooserParams(){ return params; }

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		new AlertDialog.Builder(view.getContext())
				.setTitle("INFO")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setCancelable(false)
				.create()
				.show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(view.getContext())
				.setTitle("INFO")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											result.confirm();
										}
									})
				.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											result.cancel();
										}
									})
				// Back or a tap outside cancels too, so the page's script is never left waiting.
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.create()
				.show();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// Returning false lets WebView show its default prompt.
		return false;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
	}

	/**
	 * Returning true obliges this client to call filePathCallback exactly once, even with null, or
	 * WebView opens no further choosers. The binder wrapper hands this instance to
	 * PNWViewFileChooser, which reports back through receivedFileValue.
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		this.callback = filePathCallback;
		this.params   = fileChooserParams;
		Bundle bundle = new Bundle();
		bundle.putBinder("chromeClient", new ObjectWrapperForBinder(this));

		PNWViewFileChooser.mainActivity = activity;
		Intent intent = new Intent(this.activity, PNWViewFileChooser.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);

		return true;
	}

	void receivedFileValue(Intent intent, boolean permit) {
		Uri[] results = null;

		if (intent != null) {
			String value = intent.getDataString();

			// With no data string, the camera path is used, and only when permit is true.
			if (value == null) {
				// value 값이 null일때는 camera로 찍은 이미지
				if (permit && cameraPhotoPath != null) results = new Uri[]{Uri.parse(cameraPhotoPath)};
			}
			else {
				Uri  uri  = Uri.parse(value);
				File file = null;
				String filename = uriToFilename(uri);
				// A resolvable path is used directly; otherwise the content is copied into a temp
				// file first.
				if (filename != null) {
					file = new File(filename);
					results = new Uri[]{Uri.fromFile(file)};
				}
				else {
					try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
						file = createTempFile(uri);
						copyInputStreamToFile(in, file);
						results = new Uri[]{Uri.fromFile(file)};
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else {
			// intent 값이 아예 null 일때는 camera로 이미지를 찍은 것
			if (permit && cameraPhotoPath != null) results = new Uri[]{Uri.parse(cameraPhotoPath)};
		}

		// A null results array tells WebView the selection was cancelled.
		if (this.callback != null) this.callback.onReceiveValue(results);
		activity.onWindowFocusChanged(true);

		// need callback null init
		this.callback = null;
		this.params   = null;
	}

	void setCameraPhotoPath(String path) { this.cameraPhotoPath = path; }
}
