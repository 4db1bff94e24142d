// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/** A multipart entity that reports the bytes written so far while it is sent. */
public class CustomMultiPartEntity extends MultipartEntity {

	public static interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CustomMultiPartEntity(ProgressListener listener) {
		mListener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		if (mListener == null) {
			super.writeTo(out);
			return;
		}
		super.writeTo(new FilterOutputStream(out) {
			private long mCount;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				mListener.transferred(mCount += len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mListener.transferred(++mCount);
			}
		});
	}
}
