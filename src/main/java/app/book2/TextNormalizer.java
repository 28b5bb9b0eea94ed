/*
 * String cleanups: removing listed diacritic code points, turning markup into spaces, keeping only
 * a whitelist of characters, and mapping characters one-for-one through paired arrays. The last
 * three methods return null or empty input unchanged.
 */
package app.book2;

import android.text.TextUtils;

public class TextNormalizer {

  public static String stripDiacritics(String src) {
    // Drops Arabic diacritic marks and the presentation-form marks U+FC5E..U+FC62

    StringBuilder sb = new StringBuilder();
    for (char c : src.toCharArray()) {
      // Both ranges are inclusive, so 0x064B and 0xFC62 themselves are dropped.
      if (c < 0x064B || c > 0x065E)
        if (c < 0xFC5E || c > 0xFC62)
          sb.append(c);
    }

    return sb.toString();
  }
  
  public static String stripHtml(String str){
  	// U+FFFD becomes a space, a heading pair is unwrapped, other tags become spaces, and each run
  	// of # becomes one space. For example, "a<h1>T</h1><b>x</b>##" gives "a T  x  ".
  	return str.replace('\ufffd', ' ').replaceAll("(.*)<h.>(.*)</h.>(.*)", "$1 $2 $3").replaceAll("<[^>]*>", " ").replaceAll("#+", " ");
  }

  public static String keepValidChars(String str){
    if(TextUtils.isEmpty(str))
      return str;
    StringBuilder sb = new StringBuilder();
    for (char c : str.toCharArray()) {
      // Keeps ASCII letters, digits, space, hyphen and the listed code points and ranges.
      // Everything else, including punctuation and newlines, is removed.
      if ((c >= '\u0621' && c <= '\u064a') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '\u0660' && c <= '\u0669') || (c >= '0' && c <= '9') || c=='\u067e' || c=='\u0686' || c=='\u0698' || c=='\u06a9' || c=='\u06af' || c=='\u06cc' || c==' ' || c=='-' || c=='\ufefc' || c=='\ufefb' || c=='\u06c0') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The two arrays are paired by index, and the last ten entries map to '0'..'9'. No target char
   * is also a source char, so the order of the passes does not matter.
   */
  static char[] arabicLetters =  { '\u0629' , '\u0649' , '\u064a' , '\u0622' , '\u0623' , '\u0625' , '\u06aa' , '\u0643' , '\u0626' , '\u0624' ,'\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4', '\u06f5', '\u06f6', '\u06f7', '\u06f8', '\u06f9'};
  static char[] persianLetters = { '\u0647' , '\u06cc' , '\u06cc' , '\u0627' , '\u0627' , '\u0627' , '\u06a9' , '\u06a9' , '\u06cc' , '\u0648' ,'0',    '1',    '2',    '3',    '4',    '5',    '6',    '7',    '8',    '9'};

  public static String normalizeArabicLetters(String str){
    if(TextUtils.isEmpty(str))
      return str;
    for (int i = 0; i < arabicLetters.length; i++) {
      str = str.replace(arabicLetters[i], persianLetters[i]);
    }
    return str;
  }

  /**
   * The same mapping with U+0622 left out, so that character passes through unchanged.
   */
  static char[] arabicLettersAlt =  { '\u0629' , '\u0649' , '\u064a' , '\u0623' , '\u0625' , '\u06aa' , '\u0643' , '\u0626' , '\u0624' ,'\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4', '\u06f5', '\u06f6', '\u06f7', '\u06f8', '\u06f9'};
  static char[] persianLettersAlt = { '\u0647' , '\u06cc' , '\u06cc' , '\u0627' , '\u0627' , '\u06a9' , '\u06a9' , '\u06cc' , '\u0648' ,'0',    '1',    '2',    '3',    '4',    '5',    '6',    '7',    '8',    '9'};

  public static String normalizeArabicLettersAlt(String str){
    if(TextUtils.isEmpty(str))
      return str;
    for (int i = 0; i < arabicLettersAlt.length; i++) {
      str = str.replace(arabicLettersAlt[i], persianLettersAlt[i]);
    }
    return str;
  }  

}
