package com.torvator.util;

/**
 * ゲームデータの読み書き
 */
public interface SaveDataUtil {

	/**
	 * @return 保存データ(無い場合はnull)
	 */
	public String read();

	/**
	 * @param data 保存データ
	 * @return 保存の成否
	 */
	public boolean save(String data);
}
