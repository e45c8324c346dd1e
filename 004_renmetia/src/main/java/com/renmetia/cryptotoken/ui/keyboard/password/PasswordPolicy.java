/*
 * Checks a candidate password against fixed rules and returns a PasswordValidation naming the
 * first rule it breaks. validatePassword applies the rules in a fixed order: the length bounds,
 * then a blocklist plus a character-repetition test, then a character-mix test. The error code
 * therefore reflects the earliest failure. Both helpers are static functions over the string
 * alone.
 */
package com.renmetia.cryptotoken.ui.keyboard.password;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PasswordPolicy {
	
	/**
	 * A null argument throws on length(). An empty string or one of up to 7 characters gives
	 * PASSWORD_TOO_SHORT, and only lengths 8 to 36 go on to the later checks.
	 */
	public static PasswordValidation validatePassword(String pass) {
		if (pass.length() < 8) {
			return new PasswordValidation(false,"PASSWORD_TOO_SHORT");
		}
		
		if (pass.length() > 36) {
			return new PasswordValidation(false,"PASSWORD_TOO_LONG");
		}

		// Example: "xy1234zz" is rejected through contains("1234"), and "aaabbb9z" is rejected
		// because both 'a' and 'b' occur three times.
		if (pass.equals("12341234") ||
			pass.equals("12345678") ||
			pass.equals("12121212") ||
			pass.equals("abcd1234") ||
			pass.equals("1234abcd") ||
			pass.equals("abcdabcd") ||
			pass.equals("aaaa1111") ||
			pass.equals("bbbb1111") ||
			pass.equals("1111aaaa") ||
			pass.equals("1111bbbb") ||
			pass.equals("0000aaaa") ||
			pass.equals("0000bbbb") ||
			pass.equals("a1a2a3a4") ||
			pass.equals("b1b2b3b4") ||
			pass.contains("1234")   ||
			repeatedChars(pass)) {
		    return new PasswordValidation(false,"PASSWORD_NAME_INVALID");		    
		}
		
		// Example: "password" passes the earlier checks but has no digit, so it ends here with
		// PASSWORD_CHARACTER_COUNT.
		if (!minimalAcceptablePassword(pass)) {
			return new PasswordValidation(false,"PASSWORD_CHARACTER_COUNT");
		}
		
		return new PasswordValidation();

	}

	private static boolean minimalAcceptablePassword(String pass) {
		int letters = 0;
		int numbers = 0;
		int special = 0;

		char[] chars = pass.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			if (Character.isLetter(chars[i])) {
				letters++;
			} else if (Character.isDigit(chars[i])) {
				numbers++;
			} else {
				special++;
			}
		}

		// Every character falls into exactly one counter, so the sum equals the string length.
		// After the 8-character check, only the letter and digit conditions can fail here.
		// Character.isLetter and isDigit also accept non-ASCII letters and digits.
		return (letters + numbers + special >= 8 && letters > 0 && numbers > 0);
	}

	// True when more than one distinct character occurs more than twice.
	private static boolean repeatedChars(String pass) {
		char[] caracters = pass.toCharArray();
        Map<Character, Integer> charMap = new HashMap<>();
        for (Character ch : caracters) {
            if (charMap.containsKey(ch)) {
                charMap.put(ch, charMap.get(ch) + 1);
            } else {
                charMap.put(ch, 1);
            }
        }
        
        int countRepeatedBiggerThan2 = 0;
        Set<Map.Entry<Character, Integer>> set = charMap.entrySet();
        for (Map.Entry<Character, Integer> entry : set) {
        	if (entry.getValue() > 2)
        		countRepeatedBiggerThan2++;
        }
        
       // Example: "aaab1cde" has only 'a' above two occurrences, so the count is 1 and the result
       // is false.
       return (countRepeatedBiggerThan2 > 1);
	}
	

}
