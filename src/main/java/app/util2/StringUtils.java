package app.util2;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils{

	public static String ensurePrefix(String prefix, String str){
		if(!str.startsWith(prefix)){
			return prefix + str;
		}
		return str;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or null on failure.
	 */
	public static String md5(String str){
		try{
			byte[] bytes = str.getBytes("UTF-8");
			bytes = MessageDigest.getInstance("MD5").digest(bytes);
			return toHexString(bytes);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff".
	 */
	public static String toHexString(byte[] bytes){
		try{
			BigInteger bi = new BigInteger(1, bytes);
			StringBuilder buf = new StringBuilder();
			for(int i = 0; i < bytes.length; i++){
				if((bytes[i] & 0xff) < 0x10){
					buf.append("0");
				}
				buf.append(Long.toString(bytes[i] & 0xff, 16));
			}
			return buf.toString();
		}catch(Exception e){
			return null;
		}
	}
	
	//Convert null or empty to an empty string
	public static String nullToEmpty(String str){
		if(TextUtils.isEmpty(str)){
			return "";
		}else{
			return str;
		}
	}
	
	public static String defaultIfEmpty(String str, String defaultStr) {
		if(TextUtils.isEmpty(str)){
			return defaultStr;
		}else{
			return str;
		}
	}	

	/**
	 * Accepts hex ("0x1F"), octal ("017"), and decimal numbers with an optional exponent and a
	 * d/f/l suffix, e.g. "1.5e-3f" or "10L". "1E", "0x" and "089" are rejected. Only a leading '-'
	 * is allowed, not '+'.
	 */
	public static boolean isNumber(String str){
		if(TextUtils.isEmpty(str)){
			return false;
		}
		char[] chars = str.toCharArray();
		int sz = chars.length;
		boolean hasExp = false;
		boolean hasDecPoint = false;
		boolean allowSigns = false;
		boolean foundDigit = false;
		// deal with any possible sign up front
		int start = (chars[0] == '-') ? 1 : 0;
		if(sz > start + 1){
			if(chars[start] == '0' && (chars[start + 1] == 'x' || chars[start + 1] == 'X')){
				int i = start + 2;
				if(i == sz){
					return false; // str == "0x"
				}
				// checking hex (it can't be anything else)
				for(; i < chars.length; i++){
					if((chars[i] < '0' || chars[i] > '9')
							&& (chars[i] < 'a' || chars[i] > 'f')
							&& (chars[i] < 'A' || chars[i] > 'F')){
						return false;
					}
				}
				return true;
			}
			// Once a leading zero is followed by a digit, every later character must be 0-7, so
			// "0.5" passes but "08" fails.
			if(chars[start] == '0' && Character.isDigit(chars[start + 1])){
				// leading zero followed by a digit: checking octal
				int i = start + 1;
				for(; i < chars.length; i++){
					if(chars[i] < '0' || chars[i] > '7'){
						return false;
					}
				}
				return true;
			}
		}
		// The last character is checked separately below, because it may be a type suffix.
		sz--; // don't want to loop to the last char, check it afterwords for type qualifiers
		int i = start;
		// loop to the next to last char or to the last char if we need another digit to make a valid number (e.g. chars[0..5] = "1234E")
		while(i < sz || (i < sz + 1 && allowSigns && !foundDigit)){
			if(chars[i] >= '0' && chars[i] <= '9'){
				foundDigit = true;
				allowSigns = false;

			}else if(chars[i] == '.'){
				if(hasDecPoint || hasExp){
					// two decimal points or dec in exponent
					return false;
				}
				hasDecPoint = true;
			}else if(chars[i] == 'e' || chars[i] == 'E'){
				// we've already taken care of dec in exp.
				if(hasExp){
					// two e's in the same number
					return false;
				}
				if(!foundDigit){
					return false;
				}
				hasExp = true;
				allowSigns = true;
			}else if(chars[i] == '+' || chars[i] == '-'){
				if(!allowSigns){
					return false;
				}
				allowSigns = false;
				foundDigit = false; // we need a digit after the E
			}else{
				return false;
			}
			i++;
		}
		if(i < chars.length){
			if(chars[i] >= '0' && chars[i] <= '9'){
				// no type qualifier, OK
				return true;
			}
			if(chars[i] == 'e' || chars[i] == 'E'){
				// can't have an E at the last byte
				return false;
			}
			if(chars[i] == '.'){
				if(hasDecPoint || hasExp){
					// two decimal points or dec in exponent
					return false;
				}
				// single trailing decimal point after non-exponent is ok
				return foundDigit;
			}
			if(!allowSigns && (chars[i] == 'd' || chars[i] == 'D' || chars[i] == 'f' || chars[i] == 'F')){
				return foundDigit;
			}
			if(chars[i] == 'l' || chars[i] == 'L'){
				// not allowing L with an exponent or a decimal point
				return foundDigit && !hasExp && !hasDecPoint;
			}else{
				// last character is illegal
				return false;
			}
		}else{
			// allowSigns is true iff the val ends in 'E'
			// found digit it to make sure weird stuff like '.' and '1E-' doesn't pass
			return !allowSigns && foundDigit;
		}
	}

	public static boolean isDigitsOnly(String str){
		// The + quantifier makes the empty string false.
		Pattern pattern = Pattern.compile("^[0-9]+$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}
	
	public static String replaceLineBreaks(String str){
		if(TextUtils.isEmpty(str)){
			return str;
		}
		// Each "\r\n" pair becomes one space, not two.
		return str.replaceAll("(\r\n|\r|\n)", " ");
	}
	
}
