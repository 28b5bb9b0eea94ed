/*
 * Holds TextPart, a heading with a LinkedList of lines. TextPart is an inner class, so each
 * instance needs an enclosing TextParts.
 */
package app.book2;

import app.book.BookEntry;

import java.util.LinkedList;
import java.util.List;

public class TextParts {
	
	public class TextPart {

		public String heading;
		public List<String> lines = new LinkedList<String>();

		@Override public String toString()
		{
			 StringBuffer sb = new StringBuffer("[TextPart] H1: null H2: null H3: null");
			  
			for (String s : lines)
				sb.append(s);
			return sb.toString();
		}

	}
	
	public TextParts(BookEntry bookEntry){
		
	}
}
