/*
 * Host callbacks shared by the page views: PageFlowView calls stopCurrentPage when a page change
 * should stop the old page, calls setPageSelected with the new index and its spread mode, and
 * passes the controller into every page view.
 */
package jp.co.dalvozo.viewer;

import android.graphics.Rect;

import app.book.AnnotationHandle;
import app.book.MediaModes;

public interface ViewerController extends PageOffsetListener {
	boolean snapToCenter();

	void release();

	void stopCurrentPage();

	void markSearchResult(int count, String key);

	void showMovieError(int error);

	boolean clearHighlight();

	void dragBy(int pageNumber, float dx, float dy);

	boolean findText(int pageNumber, String key);

	boolean flingBy(int pageNumber, float velocityX, float velocityY);

	boolean handleScroll(float dx, float dy);

	boolean renderPage(int pageNumber, MediaModes mode, Rect bounds, AnnotationHandle annotationHandle);

	boolean goToNextPage(int pageNumber);

	void setPageSelected(int pageNumber, boolean visible);

	boolean goToPreviousPage(int pageNumber);
}
