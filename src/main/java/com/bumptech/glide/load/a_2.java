package com.bumptech.glide.load;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

/**
 * Each helper asks the parsers in list order and returns the first answer that is not the
 * "unknown" value.
 */
public final class a_2 {
	
	///
	/// メソッド.
	///
	
	/**
	 * 画像の回転方向を取得します.
	 * 
	 * @param parsers (処理に用いる) パーサリスト
	 * @param is 入力ストリーム
	 * @param byteArrayPool (処理に用いる) バイト配列プール
	 * @return 画像の回転方向を返却します.
	 * @throws IOException 入出力例外
	 */
	public static int a(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool)
			throws IOException
	{
		// 入力ストリームのチェック.
		if (is == null) {
			// A null stream gives -1, the same result as when no parser finds an orientation.
			return -1;
		}

		/*
		 * マーク機能に対応している場合は、バッファリング なしで動作します.
		 */
		if (!is.markSupported()) {
			is = new RecyclableBufferedInputStream(is, byteArrayPool);
		}
		
		// 読み込み位置をマークします.
		is.mark(5242880);
		
		// パーサの取得数.
		int length = parsers.size();
		
		// パーサ数分の処理.
		for (int i=0; i<length; i++) {
			ImageHeaderParser parser = parsers.get(i);
			
			try {
				// reset runs after every parser, even one that throws, so each parser starts at
				// the marked position. If a parser reads past the mark limit, reset may fail with
				// IOException.
				int orientation = parser.getOrientation(is, byteArrayPool);
				if (orientation != -1) {
					return orientation;
				}
				
			} finally {
				// 読み込み位置を戻します（約束）.
				is.reset();
			}
		}

		// Also reached when the parser list is empty.
		return -1;
	}
	
	/**
	 * 画像のフォーマットタイプを判定します.
	 * 
	 * @param parsers (処理に用いる) パーサリスト
	 * @param is 入力ストリーム
	 * @param byteArrayPool (処理に用いる) バイト配列プール
	 * @return 画像のフォーマットタイプを返却します.
	 * @throws IOException 入出力例外
	 */
	public static ImageHeaderParser.ImageType b(List<ImageHeaderParser> parsers, InputStream is, ArrayPool byteArrayPool)
			throws IOException
	{
		// 入力ストリームのチェック.
		if (is == null) {
			return ImageHeaderParser.ImageType.UNKNOWN;
		}

		/*
		 * マーク機能に対応している場合は、バッファリング なしで動作します.
		 */
		if (!is.markSupported()) {
			is = new RecyclableBufferedInputStream(is, byteArrayPool);
		}
		
		// 読み込み位置をマークします.
		is.mark(5242880);
		
		// パーサの取得数.
		int length = parsers.size();
		
		// パーサ数分の処理.
		for (int i=0; i<length; i++) {
			ImageHeaderParser parser = parsers.get(i);
			
			try {
				ImageHeaderParser.ImageType type = parser.getType(is);
				if (type != ImageHeaderParser.ImageType.UNKNOWN) {
					return type;
				}
				
			} finally {
				// 読み込み位置を戻します（約束）.
				is.reset();
			}
		}

		return ImageHeaderParser.ImageType.UNKNOWN;
	}
	
	/**
	 * バッファデータのフォーマットタイプを判定します.
	 * 
	 * @param parsers (処理に用いる) パーサリスト
	 * @param buffer (処理に用いる) バッファデータ
	 * @return バッファデータのフォーマットタイプを返却します.
	 * @throws IOException 入出力例外
	 */
	public static ImageHeaderParser.ImageType c(List<ImageHeaderParser> parsers, ByteBuffer buffer)
			throws IOException
	{
		// バッファのチェック.
		if (buffer == null) {
			return ImageHeaderParser.ImageType.UNKNOWN;
		}

		// パーサの取得数.
		int length = parsers.size();
		
		// パーサ数分の処理.
		for (int i=0; i<length; i++) {
			// No mark or reset here; each parser gets the same buffer object.
			ImageHeaderParser.ImageType type = parsers.get(i).getType(buffer);
			if (type != ImageHeaderParser.ImageType.UNKNOWN) {
				return type;
			}
		}

		return ImageHeaderParser.ImageType.UNKNOWN;
	}
}
