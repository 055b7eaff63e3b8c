package io.vec.util;

import android.text.TextUtils;

public class StringUtils {

    /**
     * Counts below 10000 are printed as is. Larger ones keep 3 or 4 characters of the scaled
     * value, e.g. 12345 becomes "12.3K" and 150000 becomes "150K", then "M" and "B" likewise.
     * 1000000000000 and above gives "INF".
     */
    public static String formatCount(long count){
		String text;
		if(count < 10000){
		    text = String.valueOf(count);
		}
		else if(count < 100000){
            text = truncate(String.valueOf(count / 1000.0), 4) + "K";
        }
		else if(count < 1000000){
		    text = String.valueOf(count / 1000.0).substring(0, 3) + "K";
        }
		else if(count < 100000000){
            text = truncate(String.valueOf(count / 1000000.0), 4) + "M";
        }
		else if(count < 1000000000){
            text = String.valueOf(count / 1000000.0).substring(0, 3) + "M";
        }
		else if(count < 100000000000L){
            text = truncate(String.valueOf(count / 1000000000.0), 4) + "B";
        }
		else if(count < 1000000000000L){
            text = String.valueOf(count / 1000000000.0).substring(0, 3) + "B";
        }
		else{
		    text = "INF";
		}
		
		return text;
	}

	// cuts the text to at most the given length; shorter values like "1.5" stay whole
	private static String truncate(String text, int length) {
		return text.length() > length ? text.substring(0, length) : text;
	}
	
	//是否为空或者为空字符串
	public static boolean isBlank(String str) {
		// Null, empty and whitespace-only strings all count as blank, e.g. "  " gives true.
		return str == null ? true : TextUtils.isEmpty(str.trim());
	}
	
}
