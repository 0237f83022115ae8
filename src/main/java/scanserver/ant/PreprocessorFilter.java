/*
 * Line filter for Ant token chains that keeps or drops lines by C-style conditionals. #DEFINE and
 * #UNDEF edit a list of names, while #IFDEF, #IFNDEF, #ELSE and #ENDIF push and pop accept flags
 * on a stack. Directive lines are removed, and other lines pass only when the top flag is true.
 */
package scanserver.ant;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import org.apache.tools.ant.filters.TokenFilter;

public class PreprocessorFilter extends TokenFilter.ChainableReaderFilter {
	
	protected List<String> definitions = new ArrayList<>();
	/**
	 * The bottom TRUE, pushed by the constructor, keeps lines outside any block. A nested block is
	 * accepted only if its parent is.
	 */
	protected Deque<Boolean> ifBlockStates = new ArrayDeque<>();
	
	public PreprocessorFilter() {
		this(null);
	}
	
	public PreprocessorFilter(Collection<String> defs) {
		ifBlockStates.push(Boolean.TRUE);
		if(defs != null) {
			definitions.addAll(defs);
		}
	}
	
	public void addDefinition(String def) {
		if(def != null) {
			definitions.add(def);
		}
	}
	
	@Override
	public String filter(String str) {
		if(str != null) {
			if(str.startsWith("#")) {
				// Splits on single whitespace characters, so "#ifdef  DEBUG" gives word0 "#ifdef".
				// The name is the remainder trimmed, "DEBUG", and keywords match
				// case-insensitively.
				String[] words = str.split("\\s");
				String word0 = (words != null && words.length>0) ? words[0] : "";
				if(word0.equalsIgnoreCase("#DEFINE")){
					String defKey = str.substring(word0.length()).trim();
					if(!defKey.isEmpty()) {
						definitions.add(defKey);
					}
				}
				else if(word0.equalsIgnoreCase("#UNDEF")){
					String defKey = str.substring(word0.length()).trim();
					if(!defKey.isEmpty()) {
						// List.remove drops one occurrence, so a name defined twice needs two
						// #UNDEF lines.
						definitions.remove(defKey);
					}
				}
				else if(word0.equalsIgnoreCase("#IFDEF")){
					String defKey = str.substring(word0.length()).trim();
					boolean cond = definitions.contains(defKey);
					// Inside a rejected block, a defined name still yields false, because the
					// parent flag is ANDed in.
					boolean accept = ifBlockStates.peek() && cond;
					ifBlockStates.push(accept);
				}
				else if(word0.equalsIgnoreCase("#IFNDEF")){
					String defKey = str.substring(word0.length()).trim();
					boolean cond = !definitions.contains(defKey);
					boolean accept = ifBlockStates.peek() && cond;
					ifBlockStates.push(accept);
				}
				else if(word0.equalsIgnoreCase("#ELSE")) {
					// Inverts the branch's own flag, then ANDs it with the parent. With a true
					// parent and a true #IFDEF, the else part becomes false; with a false parent,
					// it stays false.
					boolean cond = !ifBlockStates.pop(); //this is pushed by #IFDEF, #IFNDEF or #ELSE
					boolean accept = ifBlockStates.peek() && cond;
					ifBlockStates.push(accept); //push a new state for the rest of the block
				}
				else if(word0.equalsIgnoreCase("#ENDIF")) {
					// Each #ENDIF must match an earlier #IFDEF or #IFNDEF, so the bottom TRUE
					// stays in place for peek.
					ifBlockStates.pop();
				}
				// Every line starting with #, including unknown directives, is dropped; returning
				// null removes the token from the Ant chain.
				return null;
			}
			boolean accept = ifBlockStates.peek();
			if(accept) {
				return str;
			}
		}
		return null;
	}
	
	
}
