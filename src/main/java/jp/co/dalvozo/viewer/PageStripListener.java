/*
 * Subtype of PageEventListener that adds no methods; thumbnails report to their strip through it.
 */
package jp.co.dalvozo.viewer;

public interface PageStripListener extends PageEventListener
{
}
