// Stand-in for libphonenumber's PhoneNumberUtil, for the numbering plan of the US and its
// neighbours (country code 1): parses a number and formats it nationally as (NPA) NXX-XXXX.
package com.google.i18n.phonenumbers;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class PhoneNumberUtil {
    public enum PhoneNumberFormat { NATIONAL }

    private static final PhoneNumberUtil INSTANCE = new PhoneNumberUtil();

    public static PhoneNumberUtil getInstance() {
        return INSTANCE;
    }

    /** Accepts "2125551234", "1 212 555 1234", "+1 (212) 555-1234" and the like. */
    public PhoneNumber parse(String numberToParse, String defaultRegion)
            throws NumberParseException {
        if (numberToParse == null) {
            throw new NumberParseException("The phone number is null");
        }
        String number = numberToParse.replaceAll("[\\s().-]", "");
        boolean international = number.startsWith("+");
        if (international) {
            number = number.substring(1);
        }
        if (!number.matches("\\d+")) {
            throw new NumberParseException("Not a phone number: " + numberToParse);
        }
        if (number.length() == 11 && number.startsWith("1")) {
            number = number.substring(1);
        } else if (international || !"US".equals(defaultRegion)) {
            throw new NumberParseException("Not a number of country code 1: " + numberToParse);
        }
        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.countryCode = 1;
        phoneNumber.nationalNumber = number;
        return phoneNumber;
    }

    /** Ten digits get their national form; a shorter or longer number stays as it is. */
    public String format(PhoneNumber number, PhoneNumberFormat numberFormat) {
        String n = number.nationalNumber;
        if (n.length() != 10) {
            return n;
        }
        return "(" + n.substring(0, 3) + ") " + n.substring(3, 6) + "-" + n.substring(6);
    }
}
