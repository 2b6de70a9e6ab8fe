package main;

import java.util.Hashtable;

/**
 * A very simple JSONReader that turns a JSON-String into a Hashtable.
 * Notes:
 * -nested objects and arrays are returned as pre-parsed strings
 *  that can be parsed by a further reader
 * -quoting values is required
 */
public class JSONReader {

	/**
	 * Trimmed when set. Parsing replaces it with its inner text, so after readInput it no longer
	 * holds the original string.
	 */
	private String inputString;
	
	/**
	 * Nesting depth of { and [ inside the current value. A quote or closing bracket completes a
	 * value only at depth 0. Brackets inside quoted strings are not counted.
	 */
	private int braceCount = 0;
	/**
	 * Set between the quotes of a string inside nested raw text.
	 */
	private boolean isReadingNestedString = false;
	private StringBuilder currentField	= null;
	private boolean isReadingField = false;
	
	private StringBuilder currentValue = null;
	private boolean isReadingValue = false;
	
	private boolean colonRead = false;
	/**
	 * Toggled by each backslash. While set, the next quote or backslash is kept as a literal. Nested
	 * raw text keeps the escaping backslashes too, so that its own reader reads the same.
	 */
	private boolean escapeOn = false;
	
	/**
	 * Result cached by readInput. Null means not yet parsed.
	 */
	private Hashtable<String, String> resultHash = null;
	
	public JSONReader() {}
	
	public JSONReader(String inputJSON) {
		this.inputString = inputJSON.trim();
	}
	
	public void setInputString(String inputString) {
		this.inputString = inputString.trim();
		// Clearing the cache makes the next readInput parse the new string.
		resultHash = null;
	}
	
	/**
	 * Returns the trimmed Input-String for debugging
	 * purposes
	 * @return inputString
	 */
	public String getInputString() {
		return this.inputString;
	}
	
	/**
	 * Parses the input-string and stores the result for later
	 * use.
	 * @return parsed fields and values
	 */
	public Hashtable<String, String> readInput() {
		
		// Repeated calls return the same table without reparsing.
		if(resultHash != null) {
			return resultHash;
		}

		resultHash = new Hashtable<String, String>();
		
		// Empty or one-character input yields an empty table, and so does input starting with
		// neither { nor [.
		if(inputString.length() <= 1) {
			//nothing to parse
			return resultHash;
		}
		
		if(inputString.charAt(0) == '{') {
			return readJsonObject();
		}
		
		if(inputString.charAt(0) == '[') {
			return readJsonArray();
		}
		
		return resultHash;
	}

	private Hashtable<String, String> readJsonObject() {
		
		// Drops the first and last character as the enclosing braces. For example,
		// {"a":"1","b":{"c":"2"}} yields a -> 1 and b -> {"c":"2"}; the nested object is kept as
		// raw text for another reader.
		inputString = inputString.substring(1,inputString.length()-1).trim();

		isReadingField = false;
		isReadingValue = false;
		colonRead = false;
		escapeOn = false;
		
		for(int i=0; i<inputString.length(); i++) {
			//go character by character to distinguish any
			//possible case (think of {[] or []{})			
			
			//a bracket inside a quoted string is just a character of it
			if(isReadingValue && (braceCount == 0 || isReadingNestedString) && "{}[]".indexOf(inputString.charAt(i)) >= 0) {
				currentValue.append(inputString.charAt(i));
				continue;
			}
			
			switch(inputString.charAt(i)) {
			
			// What a quote means depends on state: it ends a field or a depth-0 value, opens a
			// value after a colon, and otherwise opens a field.
			case '\"':
				
				if(isReadingField) {
					if(escapeOn) {
						currentField.append('\"');
					} else {
						isReadingField = false;
					}
					
				} else if(isReadingValue) {
					if(escapeOn) {
						currentValue.append((braceCount > 0) ? "\\\"" : "\"");
					} else if(braceCount == 0) {
						isReadingValue = false;
						// A repeated key replaces the earlier value.
						resultHash.put(currentField.toString(), currentValue.toString());						
					} else {
						//in this case the quote opens or closes a string
						//inside an existing array or object
						currentValue.append('\"');
						isReadingNestedString = !isReadingNestedString;
					}
					
				} else if(colonRead) {
					isReadingValue = true;
					currentValue = new StringBuilder();
					
				} else {
					isReadingField = true;
					currentField = new StringBuilder();
					
				}
			
				escapeOn = false;
				break;
			
			case '{':
			
				//read a curly-brace open bracket adds to brace-counter
				//this is used as a code for an embedded hashtable/object/list
				//	block levels will be counted as it is a possibility that
				//	arrays are nested in objects and vice versa
				braceCount++;
				
				if(colonRead && !isReadingValue) {
					//a curly brace after a colon indicates a
					//group of fields as value. in this case, a pre-parsed
					//value is returned, to be re-parsed by a following call
					//	of the readJSONObject-method
					isReadingValue = true;
					currentValue = new StringBuilder("{");
					
				} else if(isReadingValue) {
					
					currentValue.append("{");
					
				}
				
				break;
			
			case '}':
				
				braceCount--;
				currentValue.append("}");
					
				if((braceCount==0) && isReadingValue) {
					isReadingValue = false;
					resultHash.put(currentField.toString(), currentValue.toString());
				}

				break;
			
			case '[':
			
				//read a squared open bracket
				//this means this data group will be an array
				braceCount++;
				
				if(!isReadingValue) {
					//[ as start of value after colon-read. thus 'value'
					//should contain a pre-parsed array that can be put in
					//a subsequent readJsonArray call
					isReadingValue = true;
					colonRead = true;
					currentValue = new StringBuilder("[");
				} else {
					//[ as part of a value, just append and count it
					currentValue.append("[");
				}					

				break;
				
			case ']':
				//read a squared close bracket
				//decrease brace-count
				braceCount--;
				//] is kept as part of the pre-parsed value
				currentValue.append("]");

				if((braceCount==0) && isReadingValue) {
					isReadingValue = false;
					resultHash.put(currentField.toString(), currentValue.toString());
				}
				
				break;

			case ':':
			
				//read colon
				//indicates, following data is the value
				if(isReadingValue) {
					//: as part of a value read, just append of course
					currentValue.append(':');
				} else if(isReadingField) {
					currentField.append(':');
				} else {
					// Stays set until a comma outside any field or value, so the next quote opens
					// a value.
					colonRead = true;
				}
	
				break;
				
			case '\\':

				//backslash or escape char allows to read input
				//even when it contains special characters such
				//as quotes
				escapeOn = !escapeOn;
				if(!escapeOn && isReadingValue) {
					currentValue.append((braceCount > 0) ? "\\\\" : "\\");
				}
				break;
				
			case ',':

				if(isReadingField || isReadingValue) {
					//comma as part of a field-value or a value is just a
					//character and can be added as part of it
					if(isReadingField) {
						currentField.append(",");
					} else if(isReadingValue) {
						currentValue.append(",");
					}
						
				} else {
					// A comma between pairs returns to expecting a field name.
					colonRead = false;
				}
				break;
				
			default:
				//as a default case, append that character to whatever
				//you were reading
				
				escapeOn = false; //to ensure no escape is hidden behind other chars
				// Characters outside a field or value, such as spaces or unquoted numbers, are
				// dropped. For example, "n":5 stores nothing for n.
				if(isReadingField) {
					
					currentField.append(inputString.charAt(i));
					
				} else if(isReadingValue) {
					
					currentValue.append(inputString.charAt(i));
					
				}

				break;
			}
		}
		
		return resultHash;
	}
	
	private Hashtable<String, String> readJsonArray() {
		
		// Elements are keyed "0", "1", and so on in order. For example, ["x",{"a":"1"}] yields 0
		// -> x and 1 -> {"a":"1"}.
		int fieldCounter = 0;
		
		inputString = inputString.substring(1,inputString.length()-1).trim();
		
		//array is treated the same way as object, only difference is here we do not
		//use any colons as arrays don't have name fields!
		for(int i=0; i<inputString.length(); i++) {
			//go character by character to distinguish any
			//possible case (think of {[] or []{})			
			
			//a bracket inside a quoted string is just a character of it
			if(isReadingValue && (braceCount == 0 || isReadingNestedString) && "{}[]".indexOf(inputString.charAt(i)) >= 0) {
				currentValue.append(inputString.charAt(i));
				continue;
			}
			
			switch(inputString.charAt(i)) {
			
			case '\"':
				
				if(isReadingValue) {
					if(escapeOn) {
						currentValue.append((braceCount > 0) ? "\\\"" : "\"");
					} else if(braceCount == 0) {
						isReadingValue = false;
						resultHash.put(String.valueOf(fieldCounter++), currentValue.toString());						
					} else {
						//in this case the quote opens or closes a string
						//inside an existing array or object
						currentValue.append('\"');
						isReadingNestedString = !isReadingNestedString;
					}
					
				} else {
					isReadingValue = true;
					currentValue = new StringBuilder();
					
				}
			
				escapeOn = false;
				break;
			
			case '{':
			
				//read a curly-brace open bracket adds to brace-counter
				//this is used as a code for an embedded hashtable/object/list
				//	block levels will be counted as it is a possibility that
				//	arrays are nested in objects and vice versa
				braceCount++;
				
				if(!isReadingValue) {
					//a curly brace starts a group of fields as value.
					//in this case, a pre-parsed value is returned, to be
					//re-parsed by a following call of the readJSONObject-method
					isReadingValue = true;
					currentValue = new StringBuilder("{");
					
				} else {
					
					currentValue.append("{");
					
				}
				
				break;
			
			case '}':
			case ']':
				
				//a closing bracket ends a nested object or array
				braceCount--;
				currentValue.append(inputString.charAt(i));
					
				if((braceCount==0) && isReadingValue) {
					isReadingValue = false;
					resultHash.put(String.valueOf(fieldCounter++), currentValue.toString());
				}

				break;
			
			case '[':
			
				//read a squared open bracket
				//this means this data group will be an array
				braceCount++;
				
				if(!isReadingValue) {
					//[ as start of a nested array
					isReadingValue = true;
					currentValue = new StringBuilder("[");
				} else {
					//[ as part of a value, just append and count it
					currentValue.append("[");
				}					

				break;
				
			case '\\':
				//backslash or escape char allows to read input
				//even when it contains special characters such
				//as quotes
				escapeOn = !escapeOn;
				if(!escapeOn && isReadingValue) {
					currentValue.append((braceCount > 0) ? "\\\\" : "\\");
				}
				break;
				
			default:
				//as a default case, append that character to whatever
				//you were reading
				
				escapeOn = false; //to ensure no escape is hidden behind other chars
				// There is no comma case here. Commas between elements reach this branch and are
				// dropped, while commas inside a value are kept.
				if(isReadingValue) {

					currentValue.append(inputString.charAt(i));
					
				}

				break;
			}
		}
		
		return resultHash;
		
	}
}
