/*
 * Implements SaveDataUtil by keeping the data string in a file in the app's private internal
 * storage, named by the context and file name given at construction. read returns the file
 * contents or null, and save overwrites the file and reports whether writing succeeded.
 */
package com.torvator.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SaveFileUtil implements SaveDataUtil {

	/**
	 * デバッグタグ
	 */
	private static final String TAG = "SaveFileUtil";
	
	/**
	 * コンテキスト
	 */
	private Context context = null;

	/**
	 * ファイル名
	 */
	private String fileName = null;

	/**
	 * コンストラクタ<br>
	 * @param context
	 * @param fileName
	 */
	public SaveFileUtil(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}

	/* (非 Javadoc)
	 * @see com.torvator.util.SaveDataUtil#read()
	 */
	@Override
	public String read() {
		String data = null;
		// With no file, read returns null, the same result as a failed read.
		if(this.context.getFileStreamPath(this.fileName).exists() == true) {
			BufferedReader bufferedReader = null;
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(this.context.openFileInput(this.fileName)));
				StringBuffer stringBuffer = new StringBuffer();
				String line = null;
				// readLine drops line breaks, so lines are joined directly; single-line text, such
				// as a JSON document without newlines, comes back unchanged.
				while((line = bufferedReader.readLine()) != null) {
					stringBuffer.append(line);
				}
				data = stringBuffer.toString();
			} catch(FileNotFoundException e) {
				Log.e(TAG, "File not found.", e);
			} catch(Exception e) {
				Log.e(TAG, "Failed to read game data.", e);
			} finally {
				if(bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch(IOException e) {
						Log.e(TAG, "Failed to close game data file.", e);
					}
				}
			}
		}
		return data;
	}

	/* (非 Javadoc)
	 * @see com.torvator.util.SaveDataUtil#save(java.lang.String)
	 */
	@Override
	public boolean save(String data) {
		FileOutputStream fileOutputStream = null;
		try {
			// MODE_PRIVATE replaces any existing contents rather than appending.
			fileOutputStream = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
			// getBytes here and InputStreamReader in read both use the platform default charset,
			// so what is saved reads back the same.
			fileOutputStream.write(data.getBytes());
			// true is returned once the write finishes; an error while closing in finally is only
			// logged and does not change that result.
			return true;
		} catch(FileNotFoundException e) {
			Log.e(TAG, "File not found.", e);
		} catch(IOException e) {
			Log.e(TAG, "Failed to write game data file.", e);
		} finally {
			if(fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close game data file.", e);
				}
			}
		}
		return false;
	}
}
