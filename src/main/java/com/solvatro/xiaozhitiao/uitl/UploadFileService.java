/*
 * Wraps an UploadUtil so that another thread can stop its transfer.
 */
package com.solvatro.xiaozhitiao.uitl;

/**
 * Keeps hold of a running file upload so that it can be stopped.
 */
public class UploadFileService {
	private UploadUtil upload;

	public UploadFileService(UploadUtil upload) {
		this.upload = upload;
	}

	/** Stops the upload under way. */
	public void stop() {
		// If no upload has opened a connection yet, this does nothing.
		upload.cancel();
	}
}
