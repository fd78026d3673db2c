/*
 * Adds no members beyond the showLoadError callback it inherits.
 */
package jp.co.dalvozo.viewer;

public interface ViewerListener extends PageOffsetListener {
}
