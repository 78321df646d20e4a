package com.raldabex;

/**
 * One token of an event or action line. type: 0 name, 1 comparator, 2 quoted string, 3 bracket,
 * 4 $variable, 5 script. The tokenizers give names as type 0: a name that starts with '$' becomes a
 * variable (type 4, key events.$VAR, data keeps the '$'); any other name gets as key its index in
 * events.Keywords (case-insensitive). Every other token has key -1, which matches no keyword.
 */
class Token {
	String data;
	int type;
	int key = -1;

	Token(String data, int type) {
		this.data = data;
		this.type = type;
		if (type != 0) return;
		if (data.length() > 1 && data.charAt(0) == '$') {
			this.type = 4;
			key = events.$VAR;
		} else {
			for (int i = 0; i < events.Keywords.length && key == -1; i++)
				if (data.equalsIgnoreCase(events.Keywords[i])) key = i;
		}
	}
}
