/*
 * Appends a trailing slash to non-null strings lacking one; null passes through.
 */
package renmenia;

public class Strings {

	public static String ensureEndingSlash(String s){
		if(s!=null && !s.endsWith("/"))s=s+"/";
		return s;
	}

}
