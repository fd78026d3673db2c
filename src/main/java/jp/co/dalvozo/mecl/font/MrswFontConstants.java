package jp.co.dalvozo.mecl.font;

/**
 * Where the downloadable font parts are fetched from: SERVER_URL/&lt;md5 of the font name&gt;.chk,
 * .dat, .tmh, .tmv, .pit. The font server's real address is not known, so this is the fonts
 * folder of the content server stand-in (stubs/server, its default port).
 */
class MrswFontConstants {

    static final String SERVER_URL = "http://127.0.0.1:18080/fonts";
}
