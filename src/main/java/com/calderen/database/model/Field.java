/*
 * Holds the description of one column as strings plus an int priority, and turns several of those
 * strings into text fragments. Each of the four *String helpers returns either an empty string or
 * a fragment that starts with one space, so callers can join them in sequence without adding
 * separators.
 */
package com.calderen.database.model;

public class Field {
	
	/**
	 * Every field starts as null and each getter returns null until its setter is called.
	 */
	private String id = null;
	private String type = null;
	private String length = null;
	private String nullType = null;
	private String defaultValue = null;
	private String extra = null;
	private String key = null;
	private String primary = null;
	private String index = null;
	private String unique = null;
	private int priority = 0;

	//#--------------------------------------------------------------------------
	//#  Constructors
	//#--------------------------------------------------------------------------
	public Field() {
	}
	public Field(String id) {
		this.id = id;
	}


	//#--------------------------------------------------------------------------
	//#  setters & getters
	//#--------------------------------------------------------------------------
	public void setId(String id) { this.id = id; }
	public String getId() { return id; }

	public void setType(String type) { this.type = type; }
	public String getType() { return type; }	
	/**
	 * A blank length drops the parentheses: type "int" with length "11" gives " int(11)", while
	 * length "  " or null gives " int". A null type is concatenated as the text "null".
	 */
	public String getTypeAndLengthString() {
        if (length == null || length.trim().equals("")) {
            return " " + type;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(" ").append(type).append("(").append(length).append(")");
        return builder.toString();
	}

	public void setLength(String length) { this.length = length; }
	public String getLength() { return length; }

	public void setNullType(String nullType) { this.nullType = nullType; }
	public String getNullType() { return nullType; }	
	/**
	 * A null or whitespace-only value adds nothing. Any other value is prefixed with one space and
	 * is not trimmed.
	 */
	public String getNullTypeString() {
        if (nullType == null || nullType.trim().equals("")) {
            return "";
        }
        return " " + nullType;
	}

	public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
	public String getDefaultValue() { return defaultValue; }	
	/**
	 * A value that parses as an int is left bare, e.g. "5" gives " default 5"; values that fail
	 * Integer.parseInt come back quoted, e.g. "abc" gives " default 'abc'". Any quote inside the
	 * value is appended unchanged.
	 */
	public String getDefaultValueString() {
        // The blank test trims, but a non-blank value is used untrimmed. So " 5" fails parseInt
        // and comes back quoted as " default ' 5'".
        if (defaultValue == null || defaultValue.trim().equals("")) {
            return "";
        }
        try {
            // The parsed result is thrown away; only whether it throws matters. A value outside
            // int range, such as "3000000000", throws and is therefore quoted.
            Integer.parseInt(defaultValue);
            StringBuilder builder = new StringBuilder();
            builder.append(" default ").append(defaultValue).append("");
            return builder.toString();
        } catch (NumberFormatException nfe) {
            StringBuilder builder = new StringBuilder();
            builder.append(" default '").append(defaultValue).append("'");
            return builder.toString();
        }
	}
	
	public void setExtra(String extra) { this.extra = extra; }
	public String getExtra() { return extra; }	
	public String getExtraString() { 
        // This follows the same rule as getNullTypeString: blank gives "", anything else gets one
        // leading space.
        if (extra == null || extra.trim().equals("")) {
            return "";
        }
        return " " + extra;
	}

	public void setKey(String key) { this.key = key; }
	public String getKey() { return key; }

	public void setPrimary(String primary) { this.primary = primary; }
	public String getPrimary() { return primary; }

	public void setIndex(String index) { this.index = index; }
	public String getIndex() { return index; }

	public void setUnique(String unique) { this.unique = unique; }
	public String getUnique() { return unique; }
	
	public void setPriority(int priority) { this.priority = priority; }
	public int getPriority() { return priority; }
	
}
