/*
 * Replaces @name@ tokens in text with configured values, matching names case-insensitively. Each
 * TokenKeyVal can decrypt its value through EncryptUtils and doubles single quotes on output for
 * SQL literals. The four-argument constructor rejects values with quote, semicolon or bracket
 * characters. Tokens with no configured value are left as written.
 */
package scanserver.ant;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scanclient.util.EncryptUtils;

public class ReplaceTokensFilter {

	private static final String TOKEN_REGEX = "@(\\w+)@";
	private static Pattern tokenPattern = Pattern.compile(TOKEN_REGEX);

	/**
	 * Matches any of ' " ; [ ].
	 */
	private static final String SPECIAL_CHARS_REGEX = "['\";\\[\\]]";
	private static Pattern specialCharsPattern = Pattern.compile(SPECIAL_CHARS_REGEX);

	private Map<String, TokenKeyVal> tokens= new HashMap<>();
	private Pattern pat = null;
	
	public static class TokenKeyVal {
		private String key;
		private String value;
		private boolean decrypt = false;
		/**
		 * The special-character check runs only in the argument constructors; objects built with
		 * the no-argument constructor and setters skip it.
		 */
		private boolean rejectSpecialCharacters = true;
		
		public TokenKeyVal() {
		}
		public TokenKeyVal(String key, String value) {
			this(key, value, false, true);
		}
		public TokenKeyVal(String key, String value, boolean decrypt, boolean rejectSpecialCharacters) {
			this.key = key;
			this.value = value;
			this.decrypt = decrypt;
			this.rejectSpecialCharacters = rejectSpecialCharacters;
			if(rejectSpecialCharacters && value != null) {
				String ret = decrypt ? EncryptUtils.decryptString(value) : value;
				if(specialCharsPattern.matcher(ret).find()) {
					// When decrypt is set, the value is left out of the message, so decrypted text
					// is not printed.
					throw new RuntimeException(String.format("Illegal characters found in token '%s' : %s", key, decrypt?"":ret));
				}
			}			
		}
		
		public void setKey(String key) {
			this.key = key;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public void setDecrypt(boolean decrypt) {
			this.decrypt = decrypt;
		}
		public String getKey() {
			return key;
		}
		public String getValue() {
			if(value == null) {
				return null;
			}
			// Decrypts on every call, then escapes, so O'Brien is returned as O''Brien.
			String ret = decrypt ? EncryptUtils.decryptString(value) : value;
			ret = escapeSqlString(ret);
			return ret;
		}
	}
	
	
	public ReplaceTokensFilter() {
	}
	
	public ReplaceTokensFilter(Collection<TokenKeyVal> toks) {
		this(toks != null ? toks.toArray(new TokenKeyVal[toks.size()]) : null);
	}
	
	public ReplaceTokensFilter(TokenKeyVal... toks) {
		if(toks != null) {
			for(TokenKeyVal tok: toks) {
				addToken(tok);
			}				
		}
	}
	
	public void addToken(TokenKeyVal tok) {
		// Calling getValue here means decryption happens once at registration as well. Keys are
		// lowercased, so "DbName" added after "dbname" replaces it.
		if(tok != null && tok.getValue() != null) {
			tokens.put(tok.getKey().toLowerCase(), tok);
		}
	}	

	public String filter(String str) {
		// Without registered tokens, the input comes back as the same object.
		if(str == null || str.isEmpty() || tokens.isEmpty()) { //optimization for none
			return str;
		}
		Matcher m = tokenPattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			TokenKeyVal token = tokens.get(key.toLowerCase());
			if(token != null) {
				String value = token.getValue();
				// quoteReplacement keeps $ and \ in the value literal instead of treating them as
				// group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
			else {
				// An unknown token is written back as its own text; it holds only @ and word
				// characters, so it needs no quoting.
				m.appendReplacement(sb, m.group()); //no replacement
			}
		}
		m.appendTail(sb);
		str = sb.toString();
		return str;
	}
	
	//doubles single quotes so the value can be used inside an SQL string literal
	private static String escapeSqlString(String s) {
		if(s == null) {
			return null;
		}
		s = s.replaceAll("'", "''");
		return s;
	}
}
