package librarymanager.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class Utils {
	
	
    
	
	/**
	 * Splits HTML into ordered {text, kind} pairs. Kind is "html", "script" or "script-url". A src
	 * attribute adds a "script-url" entry before that tag's body.
	 */
	public static List<String[]> filterScriptsFromHTML(String html){
		
		List<String[]> scripts = new ArrayList<String[]>();
		
		if (html != null){

			int len = "<script".length();
			
			int offset = -1;
			int endset = -1;
			int currentOpeningScriptTagOffset = -1;
			int startText = 0;
			do {
				offset = html.indexOf("<script",endset+1);
				int htmlOffset = offset;
				if (offset >= 0){
					currentOpeningScriptTagOffset = offset;
					// Index 0 is the offset just past the tag's closing bracket. Index 1 tells
					// whether the tag ended with "/>".
					Object[] results = searchClosingTagBracket(html,offset+len-1);
					offset = (Integer)results[0];
					
					// check if script tag has src attribute as well
					String srcAttr = getAttribute(html.substring(currentOpeningScriptTagOffset, offset), "src");
					if (srcAttr != null){
						// the html before the tag goes first, so the entries keep the page's order
						if (startText != htmlOffset){
							scripts.add(new String[]{html.substring(startText, htmlOffset), "html"});
							startText = htmlOffset;
						}
						scripts.add(new String[]{srcAttr, "script-url"});
					}
					
					// A self-closing tag has no body, so the search resumes from the tag's end.
					if ((Boolean)results[1]){ // Self closing script tag	
						endset = offset-1;
						htmlOffset = endset+1;
					} else {
						
						
						// Without a closing tag, endset becomes -1 and the loop stops. The rest of
						// the text from startText then goes out as html.
						endset = html.indexOf("</script>", offset);
						if (endset >= offset){
							// add the html upto the opening of the script tag
							if (startText != htmlOffset && htmlOffset != -1){
								scripts.add(new String[]{html.substring(startText, htmlOffset), "html"}); 
							}
							
							// add the found javascript
							scripts.add(new String[]{html.substring(offset,endset), "script"});
							
							
							startText = endset+"</script>".length();
						}
						
					}
					
				}

			} while (offset >= 0 && endset >= 0);
			
			// This is always true, so a trailing "html" entry is added even when it is empty.
			if (startText <= html.length()){
				scripts.add(new String[]{html.substring(startText, html.length()), "html"});
			}

		}
		
		return scripts;
	}
	
	
	/**
	 * Splits on spaces, so any value that holds a space is cut short. Whichever quote type comes
	 * first wins, and the value runs up to the last quote of that type.
	 */
	private static String getAttribute(String tag, String name){
		
		String[] parts = tag.split(" ");
		for (String part : parts){
			int first = part.indexOf("=");
			if (first != -1){
				String left = part.substring(0, first);
				if (name.equals(left)){
					
					String right = part.substring(first);
					
					int start = right.indexOf("'");
					int end = right.lastIndexOf("'");
					
					int startDbl = right.indexOf("\"");
					int endDbl = right.lastIndexOf("\"");
					
					if (start == -1 || (startDbl != -1 && start > startDbl)){
						start = startDbl;
						end = endDbl;
					}
					
					
					if (start+1 <= end){
						return right.substring(start+1, end);
					} 
				}
			}
		}
		
		return null;
	}
	
	private static Object[] searchClosingTagBracket(String string){
		return searchClosingTagBracket(string,0);
	}

	
	/**
	 * Quotes are counted so that a '>' or "/>" inside a quoted attribute value is skipped. If no
	 * bracket is found, it returns the string length and false.
	 */
	private static Object[] searchClosingTagBracket(String string, int from){
		
		/*
		Example self-closing	
		<script src="stats.min.js" type="text/javascript"/>
		
		Example greater than closing
		<script src="stats.min.js" type="text/javascript">
		* */
		
		
		
		int singleCounter = 0;
		int doubleCounter = 0;
		char c;
		Boolean singleType = false;
		for (int i=from ; i<string.length(); i++){
			c = string.charAt(i);
			if (c == '\''){
				singleCounter++;
			} else if (c == '\"'){
				doubleCounter++;
			} else {
				if ( (c == '>' || c == '/') && singleCounter%2 == 0 && doubleCounter%2 == 0){
					if (c =='>'){
						return new Object[] {i+1, singleType};
					} else if (i < string.length()-1 && c == '/') {
						if (string.charAt(i+1) == '>'){
							singleType = true;
							return new Object[] {i+2, singleType};
						}
					}
						
				}
			}
		}
		
		
        return new Object[] {string.length(), singleType}; 
	}
	
	

	public static String replaceTokenWithGetter(String src, String pattern){
	
		// Replaces every ${keyword} with the pattern, each '#' in the pattern standing for the quoted keyword.
		// Inside a string literal the literal is closed before and reopened after the replacement.
		// Comments are copied unchanged and backslash escapes are respected.
		
		StringBuilder sb = new StringBuilder();
		StringBuilder keyword = new StringBuilder();
		String[] parts = pattern.split("#", -1);
		boolean started = false;
		boolean instring = false;
		
		boolean previousNotSpecial = true;
		char c;
		char lastEnclosing = 0;
		boolean notInComment = true;
		String commentType = "";
		
		for (int i=0; i<src.length(); i++){
			
			c = src.charAt(i);
			
			if (!instring){
				if (notInComment && c=='/' && i < src.length()-1 && src.charAt(i+1) =='/'){
					notInComment = false;
					commentType = "//";
				} 
				if (notInComment && c=='/' && i < src.length()-1 && src.charAt(i+1) =='*'){
					notInComment = false;
					commentType = "/*";
				}
				
				if (!notInComment) {
					if (c=='\n' && commentType.equals("//")){
						notInComment = true;
						commentType = "";
					}
					if (commentType.equals("/*") && c=='*' && i < src.length()-1 && src.charAt(i+1) =='/'){
						notInComment = true;
						commentType = "";
					} else {
						sb.append(c);
						continue;
					}
				}
			}
			
			if (previousNotSpecial){ // Not escaped, so a quote opens or closes a string
				if (!instring && (c == '"' || c=='\'' )){
					lastEnclosing = c;
					instring = true;
				} else if ( instring && c == lastEnclosing){
					instring = false;
				}
			} 
			
			if (previousNotSpecial && c == '\\'){ // We are in some text and there's an escape character, escape the next
				previousNotSpecial = false;
			} else { 
				previousNotSpecial = true;
			}
			
			
			// Skips "${" and reads the next char. A "${" at the very end of src is copied as it is.
			if (c=='$' && i < src.length()-2 && src.charAt(i+1)== '{'){
				started = true;
				i += 2;
				c = src.charAt(i);
			}
			
			if (!started || !notInComment){
				sb.append(c);
				continue;
			}
			
			
			if (c == '}'){
				started = false;
				// For example, the pattern "get(#)" with keyword foo gives get("foo").
				String construction = StringUtils.join(parts, "\""+keyword+"\"");
				
				// Inside a string, closes the literal, concatenates the getter, then reopens the
				// literal with the same quote.
				if (instring){
					sb.append(lastEnclosing);
					sb.append(" + ");
				}
				
				sb.append(construction);
				
				if (instring){
					sb.append(" + ");
					sb.append(lastEnclosing);
				}
				
				keyword = new StringBuilder();
				
			} else {
				keyword.append(c);
				continue;
			}
			
		}

		return sb.toString();
	}
	
	static long random = Utils.twoTo53 * (new Random().nextLong()/Long.MAX_VALUE);
	private final static long twoTo43 = 8796093022208L;
	private final static long twoTo53 = 9007199254740992L;
	private static final long jsMax = 9007199254740992L;
	private static final long _starter = System.currentTimeMillis() << 10;
	private static volatile int n = 0;
	private static final int filt = 0x000003FF;
	private static final long[] table = new long[filt+1];
	
	/**
	 * Result is (ms << 10) + n, where n cycles through 0..1023. If the same slot last saw this
	 * same millisecond, ms is replaced with a scrambled value masked to 43 bits. Not synchronized.
	 */
	public static long getUnique(){
		
		long ms = System.currentTimeMillis();
		n = n & filt; // wrap the index into the table
		long now = ms;
		if (table[n] == ms){
			// a random factor between -2^53 and 2^53
			long random = (long) (Utils.twoTo53 * (new Random().nextLong()/(double) Long.MAX_VALUE));
			ms = ((ms << 10) * random) & 0x7ffffffffffL;
		}
		
		long value = (ms<<10) + n;
			
		table[n] = now;
		
		n++;
		
		return value;
	}

	
	public static String emptyForNull(String s){
		return s == null ? "" : s;
	}
	
	public static void main(String[] args){

		System.out.println("{");
		StringBuilder s = new StringBuilder();
		for (int i=0; i < 2000; i++){
			
			s.append(getUnique()+": 0, \n");
			
		}	
		System.out.println(s+"}");
		
	}
	
}
