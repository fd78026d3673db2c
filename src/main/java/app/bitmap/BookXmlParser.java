/*
 * Reads a book description XML stream with an Android pull parser and fills a BookSettings object,
 * returning a clone of it or null if any exception is thrown. The loop in parse remembers the most
 * recent section tag name in rootTag and the open start tag in currentTag, then sends each start,
 * text and end event to the read or end handler for that section. Handlers keep partly built
 * objects in the current* fields between events: start handlers create or fill them, and end
 * handlers attach clones to their parent or to the book. Language-scoped elements are filtered
 * against the requested lang, and the finally block resets the per-parse fields.
 */
package app.bitmap;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

import jp.co.dalvozo.mecl.MeCLTables;

import app.document.BookSettings;
import app.document.ContentInfo;
import app.document.Document;
import app.util2.StringUtils;
import app.xml.XmlParserBase;
import app.book.MediaModes;

/**
 * Extends XmlParserBase, whose parser, rootTag and currentTag fields this class assigns and
 * clears; all parse state lives in instance fields, so one parse must finish before another starts
 * on the same instance.
 */
final class BookXmlParser extends XmlParserBase {

	/**
	 * Maps an element depth to the id of the last heading stored at that depth, so a nested
	 * heading can look up its parent; created on first use in readToc and not reset by the finally
	 * block in parse.
	 */
	private SparseArray<String> headingIds;
	private BookSettings book = null;
	/**
	 * Table settings from a tables start tag inside an asset; attached to the open source when
	 * tables ends, then dropped.
	 */
	private MeCLTables tables = null;
	/**
	 * Asset being built between its start and end tags; onAssetEnd stores a clone in the viewer
	 * pages keyed by its id.
	 */
	private ContentInfo.PageInfo currentAsset = null;
	/**
	 * Source being built; stays null when its start tag was skipped by the language filter, which
	 * makes the tables and range end handlers attach nothing.
	 */
	private ContentInfo.PageInfo.PageObject currentSource = null;
	private ContentInfo.ObjectProperty currentRange = null;
	/**
	 * Sheet being built; the pages, region, navigation and overlay handlers use it without a null
	 * check, so reaching them with no open sheet throws and parse returns null.
	 */
	private Document.Page currentSheet = null;
	/**
	 * Layout from the pages start tag; its width and height are the starting size of each page
	 * read after it.
	 */
	private Document.Page.Layout currentPages = null;
	private Document.Page.Layout.MediaObject currentPage = null;
	/**
	 * Shared by readRegion and readNavigationRectangle and reused across rectangles; each
	 * rectangle is stored as a clone rather than as this object.
	 */
	private Document.Page.Region currentRegion = null;
	/**
	 * Like the three link fields below, created once and not reset between elements, so an
	 * attribute missing on a later element keeps the value set by an earlier one.
	 */
	private Document.Page.Annotation currentNavigation = null;
	private Document.Page.MediaLink currentObject = null;
	private Document.Page.PageLink currentLink = null;
	private Document.Page.DestinationLink currentZoom = null;
	/**
	 * Incremented before use, so starting at -1 makes the first sheet number 0.
	 */
	private int sheetIndex = -1;
	/**
	 * Counts pages across the whole document and is not reset when a new sheet starts.
	 */
	private int pageIndex = -1;
	
	/**
	 * An empty or null lang turns off language filtering, so every toc, assets and asset block is
	 * read; any exception, from malformed XML to a number that Float.valueOf rejects, makes the
	 * result null.
	 */
	public BookSettings parse(final String lang, final InputStream stream) {
		
		book = new BookSettings();
		
		try {
			
			parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			
			int session = parser.getEventType();
			
			// lang attribute of the latest language-scoped element; kept until the next one
			String trait = null;
			
			while (session != XmlPullParser.END_DOCUMENT) {
				
				// getName is null for text events, so only tag events can change rootTag.
				final String name = parser.getName();
				
				// Assigned on end tags as well as start tags, so the closing tag of a nested
				// section sends its END_TAG to that section's end handler; for example, after a
				// pages end tag, a following sheet end tag sets rootTag back to sheet and reaches
				// onSheetEnd. Between known tags, rootTag keeps the last known name, so other
				// child tags are handled by that section.
				if (isKnownTag(name)) {
					
					rootTag = name;
				}
				
				switch (session) {
				case XmlPullParser.START_TAG:
					
					// Handlers compare this name to decide which child element the current start
					// tag is.
					currentTag = name;
					
					// trait is cleared on every language-scoped start tag, so one without a lang
					// attribute leaves trait null instead of inheriting the previous element's
					// language.
					if (isLangTag(name)) {
						
						trait = null;
						
						final int count = parser.getAttributeCount();
						
						for (int i = 0; i < count; ++i) {
							
							final String key = parser.getAttributeName(i);
							final String value = parser.getAttributeValue(i);
							
							if ("lang".equals(key)) {
								
								trait = value;
								
								break;
							}
						}
					}
					
					if ("morissue".equals(rootTag)) {
						
						readMorissueAttributes();
					} else if ("vars".equals(rootTag)) {
						
						readVars();
					} else if ("toc".equals(rootTag)) {
						
						// toc needs an exact match when lang is given, so a toc block with no lang
						// attribute is skipped; bundleDefinitions, tts and customComposition below
						// also accept an empty trait. With lang "en" and no lang attribute, toc is
						// skipped but tts is read.
						if (TextUtils.isEmpty(lang) || lang.equals(trait)) {
							
							readToc();
						}
					} else if ("bundleDefinitions".equals(rootTag)) {
						
						if (TextUtils.isEmpty(lang) || TextUtils.isEmpty(trait) || lang.equals(trait)) {
							
							readBundleDefinition();
						}
					} else if ("tts".equals(rootTag)) {
						
						if (TextUtils.isEmpty(lang) || TextUtils.isEmpty(trait) || lang.equals(trait)) {
							
							readTts();
						}
					} else if ("customComposition".equals(rootTag)) {
						
						if (TextUtils.isEmpty(lang) || TextUtils.isEmpty(trait) || lang.equals(trait)) {
							
							readCustomComposition();
						}
					} else if ("assets".equals(rootTag)) {
						
						if (TextUtils.isEmpty(lang) || lang.equals(trait)) {
							
							readAssetsDefaults();
						}
					} else if ("asset".equals(rootTag)) {
						
						// The asset start tag itself is always read so that currentAsset exists
						// for its end tag; its children pass only when trait, set by source and
						// defaults tags, matches lang.
						if (("asset".equals(currentTag)) || TextUtils.isEmpty(lang) || lang.equals(trait)) {
							
							readAssetAttributes();
						}
					} else if ("sheets".equals(rootTag)) {
						
						readSheetsSpine();
					} else if ("sheet".equals(rootTag)) {
						
						readSheet();
					} else if ("pages".equals(rootTag)) {
						
						readPages();
					} else if ("region".equals(rootTag)) {
						
						readRegion();
					} else if ("navigation".equals(rootTag)) {
						
						readNavigationRectangle();
					} else if ("overlay".equals(rootTag)) {
						
						readOverlay();
					}
					
					break;
				case XmlPullParser.TEXT:
					
					// compatibility and pages have text handlers, and for asset only the range
					// text is read, under the same language filter as the asset's children.
					if ("compatibility".equals(rootTag)) {
						
						readLightnessText();
					} else if ("asset".equals(rootTag)) {
						
						if (TextUtils.isEmpty(lang) || lang.equals(trait)) {
						
							readRangeText();
						}
					} else if ("pages".equals(rootTag)) {
						
						readPagesText();
					}
					
					// Only the first text event after a start tag sees that tag's name; clearing
					// it means whitespace or text after a child's end tag is not taken as that
					// child's content.
					currentTag = "";
					
					break;
				case XmlPullParser.END_TAG:
					
					if ("asset".equals(rootTag)) {
						
						onAssetEnd();
					} else if ("sheet".equals(rootTag)) {
						
						onSheetEnd();
					} else if ("pages".equals(rootTag)) {
						
						onPageEnd();
					}
					
					break;
				}
				
				session = parser.next();
			}
			
			return book.clone();
		} catch (Exception ex) {
			
			return null;
		} finally {
			
			// Runs after success and failure alike, so the next parse starts from null objects and
			// -1 counters; headingIds is not reset here.
			book = null;
			tables = null;
			currentAsset = null;
			currentSource = null;
			currentRange = null;
			currentSheet = null;
			currentPages = null;
			currentPage = null;
			currentRegion = null;
			currentNavigation = null;
			currentObject = null;
			currentLink = null;
			currentZoom = null;
			currentTag = null;
			rootTag = null;
			parser = null;
			sheetIndex = -1;
			pageIndex = -1;
		}
	}
	
	/**
	 * Section tags that can become rootTag; compatibility has only a text handler.
	 */
	private boolean isKnownTag(final String name) {
		
		return "morissue".equals(name)
				|| "vars".equals(name)
				|| "compatibility".equals(name)
				|| "toc".equals(name)
				|| "bundleDefinitions".equals(name)
				|| "tts".equals(name)
				|| "customComposition".equals(name)
				|| "assets".equals(name)
				|| "asset".equals(name)
				|| "sheets".equals(name)
				|| "sheet".equals(name)
				|| "pages".equals(name)
				|| "region".equals(name)
				|| "navigation".equals(name)
				|| "overlay".equals(name);
	}
	
	/**
	 * Elements whose lang attribute sets trait; defaults and source are not section tags, so they
	 * change trait without changing rootTag.
	 */
	private boolean isLangTag(final String name) {
		
		return "toc".equals(name)
				|| "bundleDefinitions".equals(name)
				|| "tts".equals(name)
				|| "customComposition".equals(name)
				|| "defaults".equals(name)
				|| "source".equals(name);
	}
	
	/**
	 * Runs on each start tag while rootTag is morissue, so a child start tag carrying version or
	 * type attributes also updates the book.
	 */
	private void readMorissueAttributes() {
		
		book.onSave(parser.getNamespace());
		
		final int count = parser.getAttributeCount();
		
		for (int i = 0; i < count; ++i) {
			
			final String key = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			
			if ("version".equals(key)) {
				
				book.setVersion(value);
			} else if ("type".equals(key)) {
				
				book.onLoad(value);
			}
		}
	}
	
	/**
	 * Each var start tag becomes an image reference stored under its id attribute.
	 */
	private void readVars() {
		
		if ("var".equals(currentTag)) {
			
			final BookSettings.ImageMap.ImageRef map = new BookSettings.ImageMap.ImageRef();
			
			final int count = parser.getAttributeCount();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("id".equals(key)) {
					
					map.setId(value);
				} else if ("src".equals(key)) {
					
					map.setSrc(value);
				}
			}
			
			book.getImages().putImage(map.getId(), map.clone());
		}
	}
	
	private void readToc() {
		
		if ("heading".equals(currentTag)) {
			
			final BookSettings.PageTable.PageInfo heading = new BookSettings.PageTable.PageInfo();
			
			// Depth links headings into a tree: with headings at depths 3 and 4, the depth-4
			// heading gets the id last stored for depth 3 as its parent, and a heading with
			// nothing stored one level up gets an empty parent.
			heading.setDepth(parser.getDepth());
			
			final int count = parser.getAttributeCount();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				// The depth map and parent id are updated only when an id attribute is present,
				// and older entries stay in the map, so a heading reads whatever id was last
				// stored one level up.
				if ("id".equals(key)) {
					
					heading.setId(parser.getAttributeValue(i));
					
					if (headingIds == null) {
						
						headingIds = new SparseArray<>();
					}
					
					headingIds.put(heading.getDepth(), heading.getId());
					
					final String parentId = headingIds.get(heading.getDepth() - 0x1, "");
					
					heading.setParentId(parentId);
				} else if ("title".equals(key)) {
					
					heading.setTitle(value);
				} else if ("color".equals(key)) {
					
					heading.setColor(value);
				} else if ("backgroundColor".equals(key)) {
					
					heading.setBackgroundColor(value);
				} else if ("page".equals(key)) {
					
					heading.setPage(value);
				}
			}
			
			// Stored as a clone under its id, so the local object can be dropped.
			book.getPageTable().putPage(heading.getId(), heading.clone());
		}
	}
	
	private void readBundleDefinition() {
		
		// Each bundle start tag becomes an alias keyed by its src attribute.
		if ("bundle".equals(currentTag)) {
			
			final BookSettings.AliasTable.Alias alias = new BookSettings.AliasTable.Alias();
			
			final int count = parser.getAttributeCount();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("src".equals(key)) {
					
					alias.setSrc(value);
				} else if ("alias".equals(key)) {
					
					alias.setAlias(value);
				}
			}
			
			book.getExtraSettings().addAlias(alias.getSrc(), alias.clone());
		}
	}
	
	/**
	 * Runs on every start tag while rootTag is tts and builds a fresh settings object each time,
	 * so the last such tag replaces earlier ones and attributes it lacks get TtsSettings defaults,
	 * not earlier values.
	 */
	private void readTts() {
		
		final BookSettings.TtsSettings tts = new BookSettings.TtsSettings();
		
		final int count = parser.getAttributeCount();
		
		for (int i = 0; i < count; ++i) {
			
			final String key = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			
			if ("enabled".equals(key)) {
				
				// Boolean.parseBoolean gives true only for "true" in any case, so any other text
				// reads as false.
				tts.setEnabled(Boolean.parseBoolean(value));
			} else if ("speed".equals(key)) {
				
				final String speed = value;
				
				tts.setSpeed(speed);
			} else if ("pitch".equals(key)) {
				
				final String pitch = value;
				
				tts.setPitch(pitch);
			} else if ("volume".equals(key)) {
				
				final String volume = value;
				
				tts.setVolume(volume);
			} else if ("commaPause".equals(key)) {
				
				final String comma = value;
				
				tts.setCommaPause(comma);
			} else if ("endPause".equals(key)) {
				
				final String end = value;
				
				tts.setEndPause(end);
			} else if ("userDictionary".equals(key)) {
				
				final String dictionary = value;
				
				tts.setUserDictionary(dictionary);
			} else if ("changeableSpeaker".equals(key)) {
				
				final boolean changeable = Boolean.parseBoolean(value);
				
				tts.setChangeableSpeaker(changeable);
			} else if ("defaultSpeaker".equals(key)) {
				
				final String speaker = value;
				
				tts.setDefaultSpeaker(speaker);
			} else if ("ttsTextPtr".equals(key)) {
				
				final String ptr = value;
				
				tts.setTtsTextPtr(ptr);
			}
		}
		
		book.setTts(tts.clone());
	}
	
	/**
	 * Like readTts, each call replaces the book's reading flags with a fresh object built from
	 * this tag alone.
	 */
	private void readCustomComposition() {
		
		final BookSettings.ReadingFlags flags = new BookSettings.ReadingFlags();
		
		final int count = parser.getAttributeCount();
		
		for (int i = 0; i < count; ++i) {
			
			final String key = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			
			if ("enabled".equals(key)) {
				
				// One enabled attribute sets both the enabled flag and the vertical text flag.
				final boolean enabled = Boolean.parseBoolean(value);
				
				flags.setEnabled(enabled);
				flags.setVerticalText(enabled);
			} else if ("changeableDirection".equals(key)) {
				
				final boolean changeable = Boolean.parseBoolean(value);
				
				flags.setChangeableDirection(changeable);
			} else if ("changeableRubyVisibility".equals(key)) {
				
				final boolean changeable = Boolean.parseBoolean(value);
				
				flags.setChangeableRubyVisibility(changeable);
			}
		}
		
		book.setReading(flags.clone());
	}
	
	/**
	 * Starts from the book's current viewer settings, so defaults and tables attributes are added
	 * to the same settings before a clone is stored back.
	 */
	private void readAssetsDefaults() {
		
		final int count = parser.getAttributeCount();
		
		if ("defaults".equals(currentTag)) {
			
			final ContentInfo.ViewerSettings defaults = book.getViewer().getSettings();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("type".equals(key)) {
					
					defaults.setType(value);
				}
			}
			
			book.getViewer().setSettings(defaults.clone());
		} else if ("tables".equals(currentTag)) {
			
			final ContentInfo.ViewerSettings defaults = book.getViewer().getSettings();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("view".equals(key)) {
					
					defaults.setViewerSetting(value);
				} else if ("form".equals(key)) {
					
					defaults.setFormSetting(value);
				} else if ("composition".equals(key)) {
					
					defaults.setCompSetting(value);
				} else if ("paragraphStyle".equals(key)) {
					
					defaults.setParagStyle(value);
				} else if ("characterStyle".equals(key)) {
					
					defaults.setCharStyle(value);
				} else if ("fonts".equals(key)) {
					
					defaults.setFont(value);
				}
			}
			
			book.getViewer().setSettings(defaults.clone());
		}
	}
	
	/**
	 * Each child start tag creates a fresh object; the matching end tag in onAssetEnd attaches it
	 * to its parent.
	 */
	private void readAssetAttributes() {
		
		final int count = parser.getAttributeCount();
		
		if ("asset".equals(currentTag)) {
			
			currentAsset = new ContentInfo.PageInfo();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("id".equals(key)) {
					
					currentAsset.setId(value);
				}
			}
		} else if ("tables".equals(currentTag)) {
			
			tables = new MeCLTables();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("view".equals(key)) {
					
					tables.setViewerSetting(value);
				} else if ("form".equals(key)) {
					
					tables.setFormSetting(value);
				} else if ("composition".equals(key)) {
					
					tables.setCompSetting(value);
				} else if ("paragraphStyle".equals(key)) {
					
					tables.setParagStyle(value);
				} else if ("characterStyle".equals(key)) {
					
					tables.setCharStyle(value);
				} else if ("fonts".equals(key)) {
					
					tables.setFont(value);
				}
			}
		} else if ("source".equals(currentTag)) {
			
			currentSource = new ContentInfo.PageInfo.PageObject();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("src".equals(key)) {
					
					currentSource.setId(value);
				} else if ("type".equals(key)) {
					
					// The type attribute is a MIME type converted by MediaModes.mimeTypeToType
					// before it is stored.
					currentSource.setType(MediaModes.mimeTypeToType(value));
				}
			}
		} else if ("range".equals(currentTag)) {
			
			currentRange = new ContentInfo.ObjectProperty();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("id".equals(key)) {
					
					currentRange.setId(value);
				} else if ("type".equals(key)) {
					
					currentRange.setType(value);
				}
			}
		}
	}
	
	/**
	 * Splits on the dash: "10-20" gives value "10" and end "20", "1-2-3" gives "1" and "2", and
	 * text without a dash is stored whole as the value. Nothing happens unless a range start tag
	 * was read.
	 */
	private void readRangeText() {
		
		if ("range".equals(currentTag) && currentRange != null) {
			
			final String text = parser.getText();
			
			if (text.contains("-")) {
				
				final String[] range = text.split("-");
				
				currentRange.setValue(range[0]);
				currentRange.setValueEnd(range[1]);
			} else {
				
				currentRange.setValue(parser.getText());
			}
		}
	}
	
	private void onAssetEnd() {
		
		// getName on an end event is the closing element's name, which tells which open object to
		// finish.
		final String end = parser.getName();
		
		if ("asset".equals(end)) {
			
			// The asset is stored under its id and the field cleared so the next asset starts
			// fresh.
			book.getViewer().getPages().put(currentAsset.getId(), currentAsset.clone());
			currentAsset = null;
		} else if ("tables".equals(end)) {
			
			// Tables are attached only while a source is open; in every case the field is cleared
			// at the end tag.
			if (currentSource != null) {
				
				currentSource.setMeclTables(tables.clone());
			}
			
			tables = null;
		} else if ("source".equals(end)) {
			
			// currentAsset is used without a null check, so a source end needs an open asset.
			if (currentSource != null) {
				
				currentAsset.addObject(currentSource.clone());
				currentSource = null;
			}
		} else if ("range".equals(end)) {
			
			// A range is kept only if a source is open; otherwise it is dropped when the field is
			// cleared.
			if (currentSource != null) {
				
				currentSource.addRange(currentRange.clone());
			}
			
			currentRange = null;
		}
	}
	
	private void readPages() {
		
		final int count = parser.getAttributeCount();
		
		if ("pages".equals(currentTag)) {
			
			currentPages = new Document.Page.Layout();
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("width".equals(key)) {
					
					// Non-numeric sizes are skipped, leaving the layout's default width or height.
					if (StringUtils.isNumber(value)) {
						
						currentPages.setWidth(Integer.valueOf(value));
					}
				} else if ("height".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentPages.setHeight(Integer.valueOf(value));
					}
				}
			}
		} else if ("page".equals(currentTag)) {
			
			// Each page starts with the layout's size and may override it with its own width and
			// height; currentPages must have been set by an earlier pages start tag, or this
			// throws.
			currentPage = new Document.Page.Layout.MediaObject(currentPages.getWidth(), currentPages.getHeight());
			// With two sheets of three pages each, pages are numbered 0 to 5 while their sheet
			// numbers are 0 or 1.
			currentPage.setPageNumber(++pageIndex);
			currentPage.setSheetNumber(sheetIndex);
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("id".equals(key)) {
					
					currentPage.setId(value);
				} else if ("src".equals(key)) {
					
					currentPage.setSrc(value);
				} else if ("thumbnail".equals(key)) {
					
					currentPage.setThumbnail(value);
				} else if ("type".equals(key)) {
					
					currentPage.setType(value);
				} else if ("x".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentPage.setLeft(Integer.valueOf(value));
					}
				} else if ("y".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentPage.setTop(Integer.valueOf(value));
					}
				} else if ("width".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentPage.setWidth(Integer.valueOf(value));
					}
				} else if ("height".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentPage.setHeight(Integer.valueOf(value));
					}
				}
			}
		}
	}
	
	private void readPagesText() {
		
		// Only a "true" text sets the flag, and "false" never clears a flag set earlier in the
		// same sheet.
		if ("hasVideo".equals(currentTag)) {
			
			if (Boolean.parseBoolean(parser.getText())) {
				
				currentSheet.setHasVideo(true);
			}
		} else if ("hasAudio".equals(currentTag)) {
			
			if (Boolean.parseBoolean(parser.getText())) {
				
				currentSheet.setHasAudio(true);
			}
		}
	}
	
	private void onPageEnd() {
		
		final String end = parser.getName();
		
		// The finished page is stored twice as separate clones: in the sheet's object list and in
		// the book's map keyed by page id.
		if ("page".equals(end)) {
			
			currentSheet.addObject(currentPage.clone());
			book.getOther().putObject(currentPage.getId(), currentPage.clone());
			currentPage = null;
		}
	}
	
	/**
	 * Runs on every start tag while rootTag is sheet, so each one creates a new sheet object and
	 * advances sheetIndex.
	 */
	private void readSheet() {
		
		currentSheet = new Document.Page();
		currentSheet.setPageIndex(++sheetIndex);
		
		final int count = parser.getAttributeCount();
		
		for (int i = 0; i < count; ++i) {
			
			final String key = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			
			if ("id".equals(key)) {
				
				currentSheet.setId(value);
			} else if ("width".equals(key)) {
				
				if (StringUtils.isNumber(value)) {
					
					currentSheet.setWidth(Integer.valueOf(value));
				}
			} else if ("height".equals(key)) {
				
				if (StringUtils.isNumber(value)) {
					
					currentSheet.setHeight(Integer.valueOf(value));
				}
			} else if ("paperWidth".equals(key)) {
				
				currentSheet.setPaperWidth(value);
			} else if ("paperHeight".equals(key)) {
				
				currentSheet.setPaperHeight(value);
			} else if ("controlZoom".equals(key)) {
				
				currentSheet.setControlZoom(value);
			} else if ("size".equals(key)) {
				
				currentSheet.setSize(value);
			}
		}
	}
	
	private void readSheetsSpine() {
		
		final int count = parser.getAttributeCount();
		
		for (int i = 0; i < count; ++i) {
			
			final String key = parser.getAttributeName(i);
			final String value = parser.getAttributeValue(i);
			
			if ("spine".equals(key)) {
				
				book.getOther().setPageDirection(value);
			}
		}
	}
	
	private void readRegion() {
		
		final int count = parser.getAttributeCount();
		
		// Reset rather than recreated, so values from the previous rectangle do not carry over
		// here.
		if ("rectangle".equals(currentTag)) {
			
			if (currentRegion == null) {
				
				currentRegion = new Document.Page.Region();
			} else {
				
				currentRegion.reset();
			}
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				// a value with a trailing % is stored without it and flags the region with 1
				if ("id".equals(key)) {
					
					currentRegion.setId(value);
				} else if ("x".equals(key)) {
					
					// "25%" stores 25.0 and sets the z-index to 1; "25" stores 25.0 and leaves the
					// z-index as reset. Float.valueOf throws on text that is not a number, which
					// fails the whole parse.
					if (value.endsWith("%")) {
						
						currentRegion.setLeft(Float.valueOf(value.substring(0, (value.length() - 0x1))));
						currentRegion.setZIndex(0x1);
					} else {
						
						currentRegion.setLeft(Float.valueOf(value));
					}
				} else if ("y".equals(key)) {
					
					if (value.endsWith("%")) {
						
						currentRegion.setTop(Float.valueOf(value.substring(0, (value.length() - 0x1))));
						currentRegion.setZIndex(0x1);
					} else {
						
						currentRegion.setTop(Float.valueOf(value));
					}
				} else if ("width".equals(key)) {
					
					if (value.endsWith("%")) {
						
						currentRegion.setWidth(Float.valueOf(value.substring(0, (value.length() - 0x1))));
						currentRegion.setZIndex(0x1);
					} else {
						
						currentRegion.setWidth(Float.valueOf(value));
					}
				} else if ("height".equals(key)) {
					
					if (value.endsWith("%")) {
						
						currentRegion.setHeight(Float.valueOf(value.substring(0, (value.length() - 0x1))));
						currentRegion.setZIndex(0x1);
					} else {
						
						currentRegion.setHeight(Float.valueOf(value));
					}
				} else if ("autozoom".equals(key)) {
					
					// Only the exact value "no" hides the region; any other value leaves it
					// visible.
					currentRegion.setVisible(!(parser.getAttributeValue(i).equals("no")));
				}
			}
			
			// Regions are stored under their id, so a later rectangle with the same id is put
			// under the same key.
			currentSheet.putRegion(currentRegion.getId(), currentRegion.clone());
		}
	}
	
	/**
	 * Unlike readRegion, this does not reset the shared region, has no percent handling and skips
	 * non-numeric values, and it appends to the sheet's list instead of storing by id.
	 */
	private void readNavigationRectangle() {
		
		final int count = parser.getAttributeCount();
		
		if ("rectangle".equals(currentTag)) {
			
			if (currentRegion == null) {
				
				currentRegion = new Document.Page.Region();
			}
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("id".equals(key)) {
					
					currentRegion.setId(value);
				} else if ("x".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentRegion.setLeft(Float.valueOf(value));
					}
				} else if ("y".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentRegion.setTop(Float.valueOf(value));
					}
				} else if ("width".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentRegion.setWidth(Float.valueOf(value));
					}
				} else if ("height".equals(key)) {
					
					if (StringUtils.isNumber(value)) {
						
						currentRegion.setHeight(Float.valueOf(value));
					}
				}
			}
			
			currentSheet.addRegion(currentRegion.clone());
		}
	}
	
	private void readOverlay() {
		
		final int count = parser.getAttributeCount();
		
		// Each of the a, object, link and zoom start tags appends a clone of its reused object to
		// the matching list on the sheet.
		if ("a".equals(currentTag)) {
			
			if (currentNavigation == null) {
				
				currentNavigation = new Document.Page.Annotation();
			}
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("asset".equals(key)) {
					
					currentNavigation.setAsset(value);
				} else if ("range".equals(key)) {
					
					currentNavigation.setRange(value);
				} else if ("page".equals(key)) {
					
					currentNavigation.setPage(value);
				} else if ("region".equals(key)) {
					
					currentNavigation.setRegion(value);
				} else if ("destination".equals(key)) {
					
					currentNavigation.setDestination(value);
				} else if ("target".equals(key)) {
					
					currentNavigation.setTarget(value);
				}
			}
			
			currentSheet.getAnnotations().add(currentNavigation.clone());
		} else if ("object".equals(currentTag)) {
			
			if (currentObject == null) {
				
				currentObject = new Document.Page.MediaLink();
			}
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("asset".equals(key)) {
					
					currentObject.setAsset(value);
				} else if ("region".equals(key)) {
					
					currentObject.setRegion(value);
				}
			}
			
			currentSheet.getMediaLinks().add(currentObject.clone());
		} else if ("link".equals(currentTag)) {
			
			if (currentLink == null) {
				
				currentLink = new Document.Page.PageLink();
			}
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("page".equals(key)) {
					
					currentLink.setPage(value);
				} else if ("region".equals(key)) {
					
					currentLink.setRegion(value);
				}
			}
			
			currentSheet.getPageLinks().add(currentLink.clone());
		} else if ("zoom".equals(currentTag)) {
			
			if (currentZoom == null) {
				
				currentZoom = new Document.Page.DestinationLink();
			}
			
			for (int i = 0; i < count; ++i) {
				
				final String key = parser.getAttributeName(i);
				final String value = parser.getAttributeValue(i);
				
				if ("region".equals(key)) {
					
					currentZoom.setRegion(value);
				} else if ("destination".equals(key)) {
					
					currentZoom.setDestination(value);
				}
			}
			
			currentSheet.getDestinationLinks().add(currentZoom.clone());
		}
	}
	
	private void onSheetEnd() {
		
		// A sheet without an id gets its one-based position, so the third sheet is stored under
		// "3".
		if (TextUtils.isEmpty(currentSheet.getId())) {
			
			currentSheet.setId(String.valueOf(currentSheet.getPageIndex() + 0x1));
		}
		
		// The sheet is stored as is, not cloned, and the field is cleared so later handlers cannot
		// write into a finished sheet.
		book.getOther().putPage(currentSheet.getId(), currentSheet);
		currentSheet = null;
	}
	
	private void readLightnessText() {
		
		// Only a "true" text sets the flag; any other text leaves the book's setting unchanged.
		if ("disableTextLightnessAdjustment".equals(currentTag)) {
			
			final boolean disabled = Boolean.parseBoolean(parser.getText());
			
			if (disabled) {
				
				book.getText().setDisableTextLightnessAdjustment(disabled);
			}
		}
	}
}
