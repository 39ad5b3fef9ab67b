/*
 * Static helpers that normalize exhibition data, with no state kept between calls. cleanName
 * rewrites a name's leading edition number into the form "<number>^". It uses isInteger to decide
 * whether to clean at all and integerToRoman to recognise roman spellings of the same number. It
 * then fixes accents written with apostrophes and tidies punctuation spacing. completeProvince
 * expands two-letter province codes into full names.
 */
package it.ixtenex.exhibitions.util;

import java.util.regex.Pattern;

public class DataCleaner {

	// Normalizes an exhibition name: the edition number (roman or arabic, with
	// assorted suffixes) becomes "<number>^", accented letters written with
	// apostrophes are restored and punctuation spacing is tidied up.
	// Names are only cleaned when the edition number is an integer.
	
	public static String cleanName(final String name, final String editionNumber) {
		String cleanedString = name;
		
		// A null or non-numeric edition number returns the name untouched. An edition of 0, a
		// negative one, or 4000 and above passes this check but makes integerToRoman throw
		// NumberFormatException, which is not caught here.
		if (isInteger(editionNumber)) {
			final int editionNumberInt = Integer.parseInt(editionNumber);
			final String romanNumber = DataCleaner.integerToRoman(editionNumberInt);
			
			// The "head" prefix anchors each check to the start of the name, and each replacement is
			// anchored there too, so later words are left alone. Checks read the original name, not
			// the partly cleaned one.
			final String checkName = "head" + name;
			final String checkRomanNumber = "head" + romanNumber;
			final String checkEditionNumber = "head" + editionNumber;
			
			// Example with name "XII EDIZIONE" and edition "12": the roman form is "XII", and
			// "headXII EDIZIONE" contains "headXII ". The leading "XII " therefore becomes "12^ ",
			// giving "12^ EDIZIONE". Pattern.quote keeps the ".", "^" and "?" in the suffixes
			// literal.
			if (checkName.contains(checkRomanNumber + " ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + " "), editionNumber + "^ ");
			}
			if (checkName.contains(checkRomanNumber + "a ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + "a "), editionNumber + "^ ");
			}
			if (checkName.contains(checkRomanNumber + "A ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + "A "), editionNumber + "^ ");
			}
			if (checkName.contains(checkRomanNumber + ".A ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + ".A "), editionNumber + "^ ");
			}
			if (checkName.contains(checkRomanNumber + "^ ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + "^ "), editionNumber + "^ ");
			}
			if (checkName.contains(checkRomanNumber + " ^ ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + " ^ "), editionNumber + "^ ");
			}
			if (checkName.contains(checkRomanNumber + "? ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + "? "), editionNumber + "^ ");
			}
			if (checkName.contains(checkRomanNumber + "?? ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(romanNumber + "?? "), editionNumber + "^ ");
			}
			
			// The arabic variants follow the same scheme, so "12a MOSTRA", "12.A MOSTRA" and "12 ^
			// MOSTRA" all become "12^ MOSTRA".
			if (checkName.contains(checkEditionNumber + " ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + " "), editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + "a ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + "a "), editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + "A ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + "A "), editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + ".A ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + ".A "), editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + "^ ")) {
				cleanedString = cleanedString.replace(editionNumber + "^ ", editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + "^^ ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + "^^ "), editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + " ^ ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + " ^ "), editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + "? ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + "? "), editionNumber + "^ ");
			}
			if (checkName.contains(checkEditionNumber + "?? ")) {
				cleanedString = cleanedString.replaceFirst("^" + Pattern.quote(editionNumber + "?? "), editionNumber + "^ ");
			}
			
			// " - 81 FIERA" -> " - 81^ FIERA"
			if (cleanedString.contains(" - " + editionNumber + " FIERA")) {
				cleanedString = cleanedString.replace(" - " + editionNumber + " FIERA", " - " + editionNumber + "^ FIERA");
			}
			
			// From here the rules act on the whole, partly cleaned name, in order. Collapsing
			// "(&)" first lets the ampersand rule below pad it like any other "&".
			if (cleanedString.contains("(&)")) {
				cleanedString = cleanedString.replace("(&)", "&");
			}
			if (cleanedString.contains("`")) {
				cleanedString = cleanedString.replaceAll("`", "'");
			}
			if (cleanedString.contains("A`")) {
				cleanedString = cleanedString.replaceAll("A`", "à");
			}
			// A vowel followed by an apostrophe becomes a lowercase accented vowel, e.g. "CITTA'"
			// becomes "CITTà".
			if (cleanedString.contains("A'")) {
				cleanedString = cleanedString.replaceAll("A'", "à");
			}
			// This runs before the "O'" rule, so "EXPO'" loses its apostrophe instead of becoming
			// "EXPò".
			if (cleanedString.contains("EXPO'")) {
				cleanedString = cleanedString.replace("EXPO'", "EXPO");
			}
			if (cleanedString.contains("E'")) {
				cleanedString = cleanedString.replaceAll("E'", "è");
			}
			if (cleanedString.contains("U'")) {
				cleanedString = cleanedString.replaceAll("U'", "ù");
			}
			if (cleanedString.contains("O'")) {
				cleanedString = cleanedString.replaceAll("O'", "ò");
			}
			if (cleanedString.contains("I'")) {
				cleanedString = cleanedString.replaceAll("I'", "ì");
			}
			// Semicolons become commas so the comma rule below spaces both: "ROMA;MILANO" ends as
			// "ROMA, MILANO".
			if (cleanedString.contains(";")) {
				cleanedString = cleanedString.replaceAll(";", ",");
			}
			// If any ".&" appears in the name, no ampersand in it is padded.
			if (cleanedString.contains("&") && !cleanedString.contains(".&")) {
				cleanedString = cleanedString.replaceAll("&", " & ");
			}
			if (cleanedString.contains(" :")) {
				cleanedString = cleanedString.replace(" :", ": ");
			}
			if (cleanedString.contains(",")) {
				cleanedString = cleanedString.replaceAll(",", ", ");
			}
			if (cleanedString.contains("_")) {
				cleanedString = cleanedString.replaceAll("_", "-");
			}
			if (cleanedString.contains("/")) {
				cleanedString = cleanedString.replace("/", "-");
			}
			// The two dash rules add spaces that the double-space rule then removes. For example,
			// "ROMA - MILANO" passes through "ROMA -  MILANO" and "ROMA  -  MILANO" and ends as
			// "ROMA - MILANO". A hyphen with no space beside it, as in "ROMA-MILANO", is left
			// alone.
			if (cleanedString.contains(" -")) {
				cleanedString = cleanedString.replace(" -", " - ");
			}
			if (cleanedString.contains("- ")) {
				cleanedString = cleanedString.replace("- ", " - ");
			}
			if (cleanedString.contains("  ")) {
				cleanedString = cleanedString.replaceAll("  ", " ");
			}
		}
		return cleanedString;
	}
	
	/**
	 * True only when Integer.parseInt accepts the string. Null, empty, decimal and
	 * out-of-int-range values give false, while a signed value such as "-5" gives true.
	 */
	public static boolean isInteger(String s) {
        boolean parsed = false;
        try {
              Integer.parseInt(s);
              parsed = true;
        } catch(NumberFormatException e) {
              parsed = false;
        }
        return parsed;
  }
	// Arabic to Roman
	public static String integerToRoman(int integer) { 
		// Greedy conversion: for each value from largest to smallest, it subtracts the value and
		// appends its symbol while the value still fits. Keeping the subtractive pairs in the
		// table means no symbol repeats four times. Example: 1994 gives M (994 left), CM (94), XC
		// (4), IV, so "MCMXCIV".
		String [] RCODE  = { "M","CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX","V","IV","I"}; 
		int [] BVAL      = { 1000,900,500,400,100,90, 50, 40, 10,9,5,4,1};  
		// These symbols can only write 1 to 3999.
		if(integer<=0||integer>=4000){
			throw new NumberFormatException("Value outside roman numeral range.");
		}
		String roman="";
		int N=integer;
		for(int i=0;i<RCODE.length;i++){
			while(N>=BVAL[i]){
				N=N-BVAL[i];
				roman+=RCODE[i];
			}
		}
		return roman;
	}
	
	
	// Province code -> full province name (unknown codes are returned unchanged)
	
	public static String completeProvince(final String province) {
		// The argument must not be null, since equals is called on it. Matching is exact and
		// case-sensitive, so "mi" is returned as "mi".
		String completeProvince = province;
		
		if (province.equals("BG")) {
			completeProvince = "Bergamo";
		}
		if (province.equals("BS")) {
			completeProvince = "Brescia";
		}
		if (province.equals("CO")) {
			completeProvince = "Como";
		}
		if (province.equals("CR")) {
			completeProvince = "Cremona";
		}
		if (province.equals("LC")) {
			completeProvince = "Lecco";
		}
		if (province.equals("LO")) {
			completeProvince = "Lodi";
		}
		if (province.equals("MN")) {
			completeProvince = "Mantova";
		}
		if (province.equals("MI")) {
			completeProvince = "Milano";
		}
		if (province.equals("MB")) {
			completeProvince = "Monza Brianza";
		}
		if (province.equals("PV")) {
			completeProvince = "Pavia";
		}
		if (province.equals("SO")) {
			completeProvince = "Sondrio";
		}
		if (province.equals("VA")) {
			completeProvince = "Varese";
		}
		return completeProvince;
	}
	
}
