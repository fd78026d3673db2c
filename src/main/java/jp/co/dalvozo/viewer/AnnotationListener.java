/*
 * Callback contract for reporting an annotation selection, an error code or a cancellation.
 */
package jp.co.dalvozo.viewer;

import app.book.AnnotationHandle;

public interface AnnotationListener
{
	void onSelect(AnnotationHandle handle);
	void onError(int errorCode);
	void onCancel();
}
