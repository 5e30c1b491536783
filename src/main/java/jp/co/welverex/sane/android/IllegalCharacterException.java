/*
 * Checked exception for rejected attribute keys and attribute text that cannot be built.
 */
package jp.co.welverex.sane.android;

class IllegalCharacterException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalCharacterException(String message){
		super(message);
	}
}
