/*
 * Reads a Newsstand XML stream in one pull-parser pass and builds an AppConfig from it. In parse,
 * each recognised element name becomes the inherited currentSection. Start tags then call
 * attribute readers, text events call field readers chosen by currentTag, and end tags call finish
 * methods. The finish methods store clones of the working objects (issue, article, articleMap,
 * language, advertisement, adtag, category, exLink) and reset them to null. The read methods
 * create those objects when they are first needed and rely on their start tag coming before their
 * text and end tag. parse nulls parser and newsstand in its finally block, so any later call on
 * the same instance fails inside the try and returns an empty AppConfig.
 */
package app.config;

import app.config.AppConfig.AdSchedule;
import app.config.AppConfig.AppKeys;
import app.config.AppConfig.Book;
import app.config.AppConfig.Categories;
import app.config.AppConfig.Groups;
import app.config.AppConfig.Link;
import app.config.AppConfig.Localizations;
import app.config.AppConfig.Products;
import app.config.AppConfig.Shelves;
import app.core.AppContext;
import app.main.BaseParser;

import android.text.TextUtils;
import android.util.Xml;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * XML parser for Newsstand
 */
class NewsstandXmlParser extends BaseParser {

	/**
	 * 最上位ノード
	 */
	private AppConfig newsstand = null;

	/**
	 * Shelf ノード
	 */
	private Shelves.Shelf issue = null;

	/**
	 * Article ノード
	 */
	private Groups.GroupItem article = null;

	/**
	 * Groups ノード
	 */
	private Groups articleMap = null;

	/**
	 * LocalizedEntry ノード
	 */
	private Localizations.LocalizedEntry language = null;

	/**
	 * AdSchedule ノード
	 */
	private AdSchedule advertisement = null;

	/**
	 * AdTag ノード
	 */
	private AdSchedule.AdTag adtag = null;

	/**
	 * Category ノード
	 */
	private Categories.Category category = null;

	/**
	 * 外部リンク ノード
	 */
	private Link exLink = null;

	/**
	 * 処理中ノード種別の管理
	 */
	private boolean inEula = false;/* Android EULA */


	/**
	 * Constructor
	 */
	NewsstandXmlParser() {
		// 親のコンストラクタをコール
		super();

		// 解析するXMLオブジェクトを生成
		parser = Xml.newPullParser();

		// 最上位ノードを生成
		newsstand = new AppConfig();
	}

	/**
	 * 出版社情報の読み取り
	 */
	private void readPublisher() {

		// 出版社情報への参照を取得
		Book.Publisher pub = newsstand.getBook().getPublisher();

		// 読み取った属性値を書き込み
		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			// Attributes are read by index, and any name not matched below is ignored, so the
			// order of attributes in the XML does not matter.
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("Id".equals(name)) {
				pub.setId(value);
			} else if ("Name".equals(name)) {
				pub.setNameJa(value);
			} else if ("Name_EN".equals(name)) {
				pub.setNameEn(value);
			}
		}

		// 出版社情報を書き込み
		newsstand.getBook().setPublisher(pub);
	}

	/**
	 * 広告情報の読み取り
	 */
	private void readAdtagUrl() {
		// adtag exists here only because readAdtagAttributes created it on the Adtag start tag.
		// Url is not a section name, so its text still arrives while currentSection is "Adtag".
		if ("Url".equals(currentTag)) {
			adtag.setUrl(parser.getText());
		}
	}

	/**
	 * 広告読み込み期間の読み取り
	 */
	private void readAdvertisementDates() {
		if ("EnableDate".equals(currentTag)) {
			// advertisement was created by readAdvertisementAttributes on the Advertisement start
			// tag, which always comes before the text of these child elements.
			advertisement.setEnableDate2(parser.getText());
		} else if ("DisableDate".equals(currentTag)) {
			advertisement.setDisableDate2(parser.getText());
		}
	}

	/**
	 * 記事情報の読み取り
	 */
	private void readArticleFields() {
		// article was created by readArticleAttributes. The child tags carry an "Article" prefix,
		// and the text of a tag not listed here is dropped.
		if ("ArticleProductId".equals(currentTag)) {
			article.setProductId(parser.getText());
		} else if ("ArticleGooglePlayProductId".equals(currentTag)) {
			article.setGooglePlayProductId(parser.getText());
		} else if ("ArticleUpdated".equals(currentTag)) {
			article.setUpdated(parser.getText());
		} else if ("ArticleEnableDate".equals(currentTag)) {
			article.setEnableDate(parser.getText());
		} else if ("ArticleDisableDate".equals(currentTag)) {
			article.setDisableDate(parser.getText());
		} else if ("ArticleReleased".equals(currentTag)) {
			article.setReleased(parser.getText());
		} else if ("ArticleMcmArchivedUrl".equals(currentTag)) {
			article.setArchivedUrl(parser.getText());
		} else if ("ArticleMcmExtractedUrl".equals(currentTag)) {
			article.setExtractedUrl(parser.getText());
		} else if ("ArticleCoverArtUrl".equals(currentTag)) {
			article.setCoverArtUrl(parser.getText());
		} else if ("ArticleSummary".equals(currentTag)) {
			article.setSummary(parser.getText());
		} else if ("ArticleTableOfContents".equals(currentTag)) {
			// The ArticleTableOfContents text is stored through setDescription.
			article.setDescription(parser.getText());
		}
	}

	/**
	 * ASCT情報の読み取り
	 */
	private void readAsctUrl() {
		if ("Url".equals(currentTag)) {
			// Only the Url child of AsctAndroid reaches here; text of any other child is ignored.
			newsstand.setAsctUrl(parser.getText());
		}
	}

	/**
	 * ExLink情報の読み取り
	 */
	private void readExLinkFields() {
		if ("Updated".equals(currentTag)) {
			// The Updated text of an external link is stored as the link's id.
			exLink.setId(parser.getText());
		} else if ("Label".equals(currentTag)) {
			exLink.setLabel(parser.getText());
		} else if ("Url".equals(currentTag)) {
			exLink.setUrl(parser.getText());
		}
	}

	/**
	 * Shelf情報の読み取り
	 */
	private void readIssueFields() {
		if ("ContentType".equals(currentTag)) {
			// The ContentType text of an issue is stored through setAccessType, and
			// TableOfContents further down through setDescription.
			issue.setAccessType(parser.getText());
		} else if ("ProductId".equals(currentTag)) {
			issue.setProductId(parser.getText());
		} else if ("GooglePlayProductId".equals(currentTag)) {
			issue.setGooglePlayProductId(parser.getText());
		} else if ("Updated".equals(currentTag)) {
			issue.setUpdated(parser.getText());
		} else if ("EnableDate".equals(currentTag)) {
			issue.setEnableDate(parser.getText());
		} else if ("DisableDate".equals(currentTag)) {
			issue.setDisableDate(parser.getText());
		} else if ("Released".equals(currentTag)) {
			issue.setReleased(parser.getText());
		} else if ("McmArchivedUrl".equals(currentTag)) {
			issue.setArchivedUrl(parser.getText());
		} else if ("McmExtractedUrl".equals(currentTag)) {
			issue.setExtractedUrl(parser.getText());
		} else if ("McmTrialUrl".equals(currentTag)) {
			issue.setTrialUrl(parser.getText());
		} else if ("CoverArtUrl".equals(currentTag)) {
			issue.setCoverArtUrl(parser.getText());
		} else if ("Summary".equals(currentTag)) {
			issue.setSummary(parser.getText());
		} else if ("TableOfContents".equals(currentTag)) {
			issue.setDescription(parser.getText());
		}
	}

	/**
	 * 言語ファイル情報の読み取り
	 */
	private void readLanguageFields() {
		// Language elements count only between the EulaAndroid start and end tags. startEula and
		// finishEula flip inEula, so a Language element outside EulaAndroid leaves language
		// untouched.
		if (this.inEula) {
			if ("Updated".equals(currentTag)) {
				language.setUpdated(parser.getText());
			} else if ("Url".equals(currentTag)) {
				language.setUrl(parser.getText());
			}
		}
	}

	/**
	 * プライバシーポリシー URL の読み取り
	 */
	private void readPrivacyPolicyUrl() {
		if ("Url".equals(currentTag)) {
			// Only the Url child of PrivacyPolicyAndroid is stored; the iOS section is recognised
			// but no text is read from it.
			newsstand.setPrivacyPolicyUrl(parser.getText());
		}
	}

	/**
	 * 雑誌情報の読み取り
	 */
	private void readProductFields() {

		// 雑誌情報への参照を取得
		Book book = newsstand.getBook();

		if ("ContentType".equals(currentTag)) {
			book.setContentType(parser.getText());
		} else if ("PublishCycle".equals(currentTag)) {
			book.setPublishCycle(parser.getText());
		} else if ("DiscontinuanceDate".equals(currentTag)) {
			book.setDiscontinuanceDate(parser.getText());
		} else if ("RecommendPage".equals(currentTag)) {
			// Boolean.parseBoolean is true only for "true" in any letter case. For example "TRUE"
			// gives true, while "1" or "yes" gives false.
			book.setRecommendPage(Boolean.parseBoolean(parser.getText()));
		} else if ("Draw".equals(currentTag)) {
			book.setDraw(Boolean.parseBoolean(parser.getText()));
		} else if ("Tweet".equals(currentTag)) {
			book.setTweet(Boolean.parseBoolean(parser.getText()));
		} else if ("Tts".equals(currentTag)) {
			book.setTts(Boolean.parseBoolean(parser.getText()));
		} else if ("AndroidAppMinVersion".equals(currentTag)) {
			// Book is fetched, updated and written back on every non-blank text event in the
			// Product section.
			book.setAndroidAppMinVersion(parser.getText());
		}

		// 雑誌情報を書き込み
		newsstand.setBook(book);
	}

	/**
	 * 広告タグ情報の書き込み
	 */
	private void finishAdtag() {
		// Tags are keyed by their width as text. For example Width="320" gives the key "320", so
		// Adtag elements of equal width share one key.
		String key = String.valueOf(adtag.getWidth());
		// A clone is stored so that resetting adtag to null leaves the stored tag intact and lets
		// the next Adtag start from a new object.
		advertisement.putTag(key, adtag.clone());
		adtag = null;
	}

	/**
	 * 広告情報の書き込み
	 */
	private void finishAdvertisement() {
		// Clearing advertisement makes the next Advertisement start tag create a new AdSchedule
		// rather than extend the stored one.
		newsstand.setAdSchedule(advertisement.clone());
		advertisement = null;
	}

	/**
	 * 記事情報を書き込み
	 */
	private void finishArticle() {
		// The sort title becomes the enclosing issue's id, so an Article must sit inside an Issue
		// whose start tag has already been read.
		article.setSortTitle(issue.getId());
		// Articles are gathered per issue in articleMap, keyed by article id, until finishIssue
		// moves the whole map into the groups.
		articleMap.putItem(article.getId(), article.clone());
		article = null;
	}

	/**
	 * カテゴリー情報を書き込み
	 */
	private void finishCategory() {
		// The category is stored as a clone and the working object is dropped, so the next Category
		// starts from a new one.
		newsstand.getCategories().putCategory(category.getId(), category.clone());
		category = null;
	}

	/**
	 * EULA終了
	 */
	private void finishEula() {
		// The flag is cleared on the EulaAndroid end tag, so Language elements after it are
		// ignored.
		this.inEula = false;
	}

	/**
	 * 外部リンク情報を書き込み
	 */
	private void finishExLink() {
		// Each ExLinkAndroid end tag hands a clone of the current link to setLinks.
		newsstand.setLinks(exLink.clone());
		exLink = null;
	}

	/**
	 * Issue情報を書き込み
	 */
	private void finishIssue() {
		// articleMap exists only if the issue held at least one Article start tag. An issue
		// without articles therefore gets no groups entry.
		if (articleMap != null) {
			// Issue 内の記事情報を書き込み
			newsstand.getGroups().put(issue.getId(), articleMap.clone());
			articleMap = null;
		}
		if (issue != null) {
			// Issue 情報を書き込み
			newsstand.getShelves().putShelf(issue.getId(), issue.clone());
			issue = null;
		}
	}

	/**
	 * 言語表示ファイル情報を書き込み
	 */
	private void finishLanguage() {
		// language is created only inside EulaAndroid, which is why this check is also needed
		// here.
		if (this.inEula) {
			// Entries are keyed by the Lang attribute. For example Lang="en" is stored under "en".
			newsstand.getLocalizations().putLocalization(language.getLang(), language.clone());
			language = null;
		}
	}

	/**
	 * 広告タグ情報の属性値を読み取り
	 */
	private void readAdtagAttributes() {

		// The object is reused while it exists, so several start tags inside one Adtag section all
		// write into the same tag until finishAdtag.
		if (adtag == null) {
			adtag = new AdSchedule.AdTag();
		}

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("Type".equals(name)) {
				adtag.setType(value);

			} else if ("Width".equals(name)) {
				//数値チェック
				if (isNumber(value)) {
					// isNumber guards Integer.valueOf, and a value that fails it leaves the width
					// unchanged.
					adtag.setWidth(Integer.valueOf(value));
				}

			} else if ("Height".equals(name)) {
				//数値チェック
				if (isNumber(value)) {
					adtag.setHeight(Integer.valueOf(value));
				}
			}
		}
	}

	/**
	 * 広告情報の属性値を読み取り
	 */
	private void readAdvertisementAttributes() {

		if (advertisement == null) {
			advertisement = new AdSchedule();
		}

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("DisplayTime".equals(name)) {
				//数値チェック
				if (isNumber(value)) {
					// A DisplayTime value that fails isNumber leaves the display time unchanged.
					advertisement.setDisplayTime(Integer.valueOf(value));
				}
			}
		}
	}

	/**
	 * 記事情報を読み取り
	 */
	private void readArticleAttributes() {

		// articleMap is created on the first Article of an issue and kept until finishIssue, so
		// later articles of the same issue join the same map.
		if (articleMap == null) {
			articleMap = new Groups();
		}
		// The article is reused until finishArticle resets it, so nested start tags inside an
		// Article add to the same item.
		if (article == null) {
			article = new Groups.GroupItem();
		}

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("Id".equals(name)) {
				article.setId(value);
			} else if ("Title".equals(name)) {
				article.setTitle(value);
			} else if ("Pages".equals(name)) {
				article.setPages(value);
			} else if ("ExpandSize".equals(name)) {
				article.setExpandSize(value);
			} else if ("hasStrings".equals(name)) {
				article.setStringsIncluded(Boolean.parseBoolean(value));
			} else if ("hasSearchIndex".equals(name)) {
				// The hasSearchIndex attribute is stored through setAvailable.
				article.setAvailable(Boolean.parseBoolean(value));
			} else if ("Marker".equals(name)
					&& value.equals("off")) {
				// Only the exact, case-sensitive value "off" clears the marker; any other Marker
				// value leaves the default.
				article.setBulleted(false);
			}
		}
	}

	/**
	 * PartyTrack の属性値を Article 情報に読み取り
	 */
	private void readArticleTrackAttributes() {
		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("PartyTrackEventId".equals(name)) {
				// The PartyTrackEventId attribute on an ArticleGooglePlayProductId start tag is
				// stored as the article's preview URL.
				article.setPreviewUrl(value);
			}
		}
	}

	/**
	 * カテゴリー情報の属性値を読み取り
	 */
	private void readCategoryAttributes() {

		if (category == null) {
			category = new Categories.Category();
		}
		// The index is the number of categories stored so far. For example, after two Category end
		// tags the third category gets index 2.
		category.setIndex(newsstand.getCategories().getCategories().size());
		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("Id".equals(name)) {
				category.setId(value);
			} else if ("Name".equals(name)) {
				category.setNameJa(value);
			} else if ("Name_EN".equals(name)) {
				category.setNameEn(value);
			} else if ("Default".equals(name)) {
				// The Default attribute sets whether the category starts enabled.
				category.setEnabled(Boolean.parseBoolean(value));
			}
		}
	}

	/**
	 * EULA の解析開始
	 */
	private void startEula() {
		// Entering EulaAndroid enables the Language readers.
		this.inEula = true;
	}

	/**
	 * 外部リンクの解析開始
	 */
	private void startExLink() {
		// The link is created lazily and filled by readExLinkFields until the ExLinkAndroid end
		// tag.
		if (exLink == null) {
			exLink = new Link();
		}
	}

	/**
	 * PartyTrack の属性値を Issue 情報に読み取り
	 */
	private void readIssueTrackAttributes() {
		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("PartyTrackEventId".equals(name)) {
				// Same mapping as for articles: the issue's PartyTrackEventId is stored as its
				// preview URL.
				issue.setPreviewUrl(value);
			}
		}
	}

	/**
	 * Google Play subscription 情報を読み取り
	 */
	private void readGooglePlaySubscription() {

		// A new product is built for every start tag in the GooglePlaySubscription section and
		// stored at once, with no finish step.
		Products.Product product = new Products.Product();

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("ProductId".equals(name)) {
				product.setProductId(value);
			} else if ("Title".equals(name)) {
				product.setTitleJa(value);
			} else if ("Title_EN".equals(name)) {
				product.setTitleEn(value);
			} else if ("Description".equals(name)) {
				product.setDescriptionJa(value);
			} else if ("Description_EN".equals(name)) {
				product.setDescriptionEn(value);
			} else if ("Expiration".equals(name)) {
				product.setExpiration(value);
			}
		}

		// Products are keyed by their Expiration value, so subscriptions with the same Expiration
		// share one key.
		newsstand.getProducts().putProduct(product.getExpiration(), product);
	}

	/**
	 * Shelf の属性値を読み取り
	 */
	private void readIssueAttributes() {
		// The shelf is reused until finishIssue resets it, so repeated start tags in one Issue
		// section update the same shelf.
		if (issue == null) {
			issue = new Shelves.Shelf();
		}

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("Id".equals(name)) {
				issue.setId(value);
			} else if ("Title".equals(name)) {
				issue.setTitle(value);
			} else if ("Pages".equals(name)) {
				issue.setPages(value);
			} else if ("ExpandSize".equals(name)) {
				issue.setExpandSize(value);
			} else if ("TrialType".equals(name)) {
				issue.setTrialType(value);
			} else if ("hasStrings".equals(name)) {
				issue.setStringsIncluded(Boolean.parseBoolean(value));
			} else if ("CategoryId".equals(name)) {
				issue.setCategoryId(value);
			} else if ("hasSearchIndex".equals(name)) {
				issue.setAvailable(Boolean.parseBoolean(value));
			} else if ("Index".equals(name)) {
				issue.setIndex(value);
			} else if ("Notice".equals(name)) {
				// The Notice attribute sets bookmarked, and Ad below sets archived.
				issue.setBookmarked(Boolean.parseBoolean(value));
			} else if ("Ad".equals(name)) {
				issue.setArchived(Boolean.parseBoolean(value));
			} else if ("Marker".equals(name)
					&& value.equals("off")) {
				// As for articles, only the exact value "off" clears the marker.
				issue.setBulleted(false);
			}
		}
	}

	/**
	 * 雑誌一覧情報の読み取り
	 */
	private void readIssueListAttributes() {

		// 書棚情報への参照を取得
		Shelves shelves = newsstand.getShelves();

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			// LatestIssue sets the default id and FeaturedIssue the current id. The two checks are
			// independent, so both can come from one element.
			if ("LatestIssue".equals(name)) {
				shelves.setDefaultId(value);
			}
			if ("FeaturedIssue".equals(name)) {
				shelves.setCurrentId(value);
			}
		}

		// 書棚情報を書き込み
		newsstand.setShelves(shelves);
	}

	/**
	 * 言語ファイル情報の読み取り
	 */
	private void readLanguageAttributes() {

		if (this.inEula) {
			// One entry is built per Language element and keyed by its Lang attribute.
			if (language == null) {
				language = new Localizations.LocalizedEntry();
			}

			for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
				String name = parser.getAttributeName(i);
				String value = parser.getAttributeValue(i);

				if ("Lang".equals(name)) {
					language.setLang(value);
				}
			}
		}
	}

	/**
	 * MAP情報を読み取り
	 */
	private void readMapAttributes() {
		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("Beacon".equals(name)) {
				// Beacon sets whether notifications are enabled.
				newsstand.getBook().getNotification().setEnabled(Boolean.parseBoolean(value));
			}
		}
		// Drawing is enabled whenever a start tag is seen in the Map section, whatever its
		// attributes.
		newsstand.getBook().getDrawSetting().setEnabled(true);
	}

	/**
	 * Newsstand サブスクリプションタイプをリソースから読み取り
	 */
	private void readNewsstandSubscriptionType() {
		// The mode comes from an app string resource, not from the XML, and is set again on each
		// start tag while the section is Newsstand.
		newsstand.setMode(AppContext.getInstance().getContext().getString(R.string.subscription_type));
	}

	/**
	 * PartyTrack の属性値を読み取り
	 */
	private void readPartyTrackAttributes() {

		// Each PartyTrackAndroid start tag builds new keys and replaces the ones stored before.
		AppKeys appKeys = new AppKeys();

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("AppId".equals(name)) {
				if (isNumber(value)) {
					// A non-numeric AppId is skipped, which leaves the new AppKeys with its
					// default id.
					appKeys.setAppId(Integer.valueOf(value));
				}
			} else if ("AppKey".equals(name)) {
				appKeys.setAppKey(value);
			}
		}

		newsstand.setAppKeys(appKeys);
	}

	/**
	 * 雑誌情報の属性値を読み取り
	 */
	private void readProductAttributes() {

		// 雑誌情報への参照を取得
		Book book = newsstand.getBook();

		for (int i = 0, num = parser.getAttributeCount(); i < num; ++i) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);

			if ("Id".equals(name)) {
				// Only Id and Title are attributes; the other product values arrive as text
				// through readProductFields.
				book.setId(value);
			} else if ("Title".equals(name)) {
				book.setTitle(value);
			}
		}

		// 雑誌情報を書き込み
		newsstand.setBook(book);
	}

	/**
	 * XML文書を解析
	 *
	 * @param stream 解析対象のinputstream
	 *
	 * @return AppConfig 最上位ノードで返却する
	 */
	@Override
	public AppConfig parse(InputStream stream) {

		AppConfig result;

		try {

			// parser is null after an earlier parse, and then newsstand is null too, so the clone
			// below throws and the catch returns an empty AppConfig.
			if (parser != null) {

				// 解析するXMLを設定
				parser.setInput(stream, "UTF-8");
				// Before the first next() call the event is START_DOCUMENT, and the switch below
				// ignores it.
				int eventType = parser.getEventType();

				String name  = null;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					// getName returns null for text events, so the checks below leave
					// currentSection unchanged while text is handled.
					name = parser.getName();
					// セクション開始
					if ("Newsstand".equals(name) || "Product".equals(name) || "Publisher".equals(name) || "Category".equals(name)
							|| "Map".equals(name) || "IssueList".equals(name) || "Issue".equals(name) || "Article".equals(name)
							|| "SubscriptionItems".equals(name) || "Subscription".equals(name) || "GooglePlaySubscriptionItems".equals(name)
							|| "GooglePlaySubscription".equals(name) || "EulaAndroid".equals(name) || "Language".equals(name)
							|| "PrivacyPolicyIos".equals(name) || "PrivacyPolicyAndroid".equals(name) || "AsctIos".equals(name) || "AsctAndroid".equals(name) || "ExLinkIos".equals(name) || "ExLinkAndroid".equals(name)
							|| "Advertisement".equals(name) || "Adtag".equals(name)
							|| "PartyTrackAndroid".equals(name)) {
						// Both start and end tags set the section, and it stays set until the next
						// listed element. For example, text after an Issue end tag is still routed
						// as "Issue".
						currentSection = name;
					}

					switch (eventType) {
					case XmlPullParser.START_TAG:

						// currentTag remembers the latest start tag so that the next text event
						// can be matched to its child element.
						currentTag = name;

						if ("Newsstand".equals(currentSection)) {
							readNewsstandSubscriptionType();

						} else if ("Product".equals(currentSection)) {
							readProductAttributes();

						} else if ("Publisher".equals(currentSection)) {
							readPublisher();

						} else if ("Category".equals(currentSection)) {
							readCategoryAttributes();

						} else if ("Map".equals(currentSection)) {
							readMapAttributes();

						} else if ("IssueList".equals(currentSection)) {
							readIssueListAttributes();

						} else if ("Issue".equals(currentSection)) {
							// A GooglePlayProductId start tag contributes only its
							// PartyTrackEventId attribute; its text is still stored by
							// readIssueFields.
							if ("GooglePlayProductId".equals(currentTag)) {
								readIssueTrackAttributes();
							} else {
								readIssueAttributes();
							}

						} else if ("Article".equals(currentSection)) {
							// Same split as for Issue: an ArticleGooglePlayProductId start tag
							// supplies only the article's PartyTrackEventId.
							if ("ArticleGooglePlayProductId".equals(currentTag)) {
								readArticleTrackAttributes();
							} else {
								readArticleAttributes();
							}

						} else if ("GooglePlaySubscription".equals(currentSection)) {
							readGooglePlaySubscription();

						} else if ("EulaAndroid".equals(currentSection)) {
							startEula();

						} else if ("Language".equals(currentSection)) {
							readLanguageAttributes();

						} else if ("ExLinkAndroid".equals(currentSection)) {
							startExLink();

						} else if ("Advertisement".equals(currentSection)) {
							readAdvertisementAttributes();

						} else if ("Adtag".equals(currentSection)) {
							readAdtagAttributes();

						} else if ("PartyTrackAndroid".equals(currentSection)) {
							readPartyTrackAttributes();
						}

						break;

					case XmlPullParser.TEXT:

						// Whitespace-only text between tags is skipped, yet currentTag is still
						// cleared below. Only the first text event after a start tag is therefore
						// assigned.
						if (!TextUtils.isEmpty(parser.getText().trim())) {
							if ("Product".equals(currentSection)) {
								readProductFields();

							} else if ("Issue".equals(currentSection)) {
								readIssueFields();

							} else if ("Article".equals(currentSection)) {
								readArticleFields();

							} else if ("Language".equals(currentSection)) {
								readLanguageFields();

							} else if ("PrivacyPolicyAndroid".equals(currentSection)) {
								readPrivacyPolicyUrl();

							} else if ("AsctAndroid".equals(currentSection)) {
								readAsctUrl();

							} else if ("ExLinkAndroid".equals(currentSection)) {
								readExLinkFields();

							} else if ("Advertisement".equals(currentSection)) {
								readAdvertisementDates();

							} else if ("Adtag".equals(currentSection)) {
								readAdtagUrl();

							}
						}

						// 解析中タグをクリア
						currentTag = "";
						break;

					case XmlPullParser.END_TAG:
						if ("Publisher".equals(name) || "Map".equals(name)) {
							// Publisher and Map sit inside Product, so their end tags return to
							// the Product section and let later Product text fields be read.
							currentSection = "Product";
						} else if ("Category".equals(name)) {
							finishCategory();

						} else if ("Issue".equals(name)) {
							// An Issue end tag moves both the issue's articles and the shelf into
							// the config and clears them.
							finishIssue();

						} else if ("Article".equals(name)) {
							finishArticle();

						} else if ("EulaAndroid".equals(name)) {
							finishEula();

						} else if ("Language".equals(name)) {
							finishLanguage();

						} else if ("ExLinkAndroid".equals(name)) {
							finishExLink();

						} else if ("Advertisement".equals(name)) {
							finishAdvertisement();

						} else if ("Adtag".equals(name)) {
							finishAdtag();

						}
						break;

					default:
						break;
					}

					// Events are processed one at a time until END_DOCUMENT. An I/O or XML error
					// thrown here is handled by the catch.
					eventType = parser.next();
				}
				// Without any Category element a single fallback category is added. It has id
				// "-1", is named after the book title in both languages, and is enabled.
				if (newsstand.getCategories().getCategories().isEmpty()) {
					category = new Categories.Category();
					// The list is empty here, so the fallback category gets index 0.
					category.setIndex(newsstand.getCategories().getCategories().size());
					category.setId("-1");
					category.setNameJa(newsstand.getBook().getTitle());
					category.setNameEn(newsstand.getBook().getTitle());
					category.setEnabled(true);
					newsstand.getCategories().putCategory(category.getId(), category.clone());
				}
			}

			// 最上位ノードを複製して返却用に保持
			result = newsstand.clone();

		} catch (Exception e) {
			// エラー時は空で返却
			parser         = null;
			// Any exception while parsing is swallowed and the caller receives an empty AppConfig
			// instead of partial data.
			newsstand         = null;
			currentSection = null;
			issue          = null;
			language       = null;
			advertisement  = null;
			adtag          = null;
			category       = null;
			exLink      = null;

			// The return value is built before the finally block runs, and the finally block then
			// repeats the same reset.
			return new AppConfig();
		} finally {
			// The reset runs on both the success and the failure path, which makes each instance
			// good for only one parse.
			parser         = null;
			newsstand         = null;
			currentSection = null;
			issue          = null;
			language       = null;
			advertisement  = null;
			adtag          = null;
			category       = null;
			exLink      = null;

		}

		// 最上位ノードを返す
		return result;
	}

}
