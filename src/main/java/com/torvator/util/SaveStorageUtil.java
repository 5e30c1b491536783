/*
 * Implements SaveDataUtil by keeping the data string in a file under a directory on external
 * storage, with dirPath taken relative to the external storage root. read and save both first
 * require storage mounted read-write; otherwise read returns null and save returns false. save
 * creates the directory when it is missing and overwrites the file.
 */
package com.torvator.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SaveStorageUtil implements SaveDataUtil {

	/**
	 * デバッグタグ
	 */
	private static final String TAG = "SaveStorageUtil";
	
	/**
	 * ディレクトリパス
	 */
	private String dirPath = null;

	/**
	 * ファイル名
	 */
	private String fileName = null;

	/**
	 * コンストラクタ<br>
	 * 
	 * @param dirPath
	 * @param fileName
	 */
	public SaveStorageUtil(String dirPath, String fileName) {
		this.dirPath = dirPath;
		this.fileName = fileName;
	}
	
	/**
	 * ストレージのディレクトリを取得
	 * 
	 * @return
	 */
	private File getStorageDir() {
		// Resolved again on each call against the current external storage root; for example,
		// dirPath "game/data" points at <root>/game/data.
		return new File(Environment.getExternalStorageDirectory(), this.dirPath);
	}

	/**
	 * ストレージが利用可能か判定
	 * 
	 * @return 利用可否
	 */
	public boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only reports false and read then
		// returns null too.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/* (非 Javadoc)
	 * @see com.torvator.util.SaveDataUtil#read()
	 */
	@Override
	public String read() {
		String data = null;
		if(isStorageAvailable() == true) {
			File file = new File(getStorageDir(), fileName);
			// A missing file gives null, the same as unavailable storage or a failed read.
			if(file.exists() == true) {
				BufferedReader bufferedReader = null;
				try {
					bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					StringBuffer stringBuffer = new StringBuffer();
					String line = null;
					// readLine drops line breaks, so the lines are joined directly into one
					// string.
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
		}
		return data;
	}

	/* (非 Javadoc)
	 * @see com.torvator.util.SaveDataUtil#save(java.lang.String)
	 */
	@Override
	public boolean save(String data) {

		if(isStorageAvailable() == true) {

			File dir = getStorageDir();
			// mkdirs also creates missing parent directories; if creation fails, opening the
			// stream below throws FileNotFoundException, which is logged, and the method returns
			// false.
			if(dir.exists() == false){
				dir.mkdirs();
			}
			File file = new File(dir, fileName);

			FileOutputStream fileOutputStream = null;
			try {
				// Opening without append mode truncates an existing file, so the new data replaces
				// it.
				fileOutputStream = new FileOutputStream(file); 
				// Uses the platform default charset, the same one the InputStreamReader in read
				// uses.
				fileOutputStream.write(data.getBytes());
				return true;
			} catch (FileNotFoundException e) {
				Log.e(TAG, "File not found.", e);
			} catch(IOException e) {
				Log.e(TAG, "Failed to write game data file.", e);
			} finally {
				if(fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e){
						Log.e(TAG, "Failed to close game data file.", e);
					}
				}
			}
		}
		return false;
	}

}
