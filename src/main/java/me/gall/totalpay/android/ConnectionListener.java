package me.gall.totalpay.android;

/**
 * Told the outcome of AndroidUtils.testConnection.
 */
public interface ConnectionListener {

	void connected();

	void disconnected();

	/** The test did not end within its time. */
	void cancel();
}
