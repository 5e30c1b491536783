/*
 * Checked exception that holds only a message, with no cause and no other state.
 */
package com.torvator.util;

/**
 * RankPlat APIの対話プロトコルエラー
 */
public class RankPlatException extends Exception {

	private static final long serialVersionUID = 1L;

	public RankPlatException(String message) {
		super(message);
	}
}
