// Stand-in for the iSpeech Android SDK's org.ispeech.error.InvalidApiKeyException.
package org.ispeech.error;

public class InvalidApiKeyException extends Exception {
	public InvalidApiKeyException(String message) {
		super(message);
	}
}
