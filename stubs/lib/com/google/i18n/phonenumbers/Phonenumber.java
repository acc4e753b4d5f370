// Stand-in for libphonenumber's Phonenumber: a parsed number, country code and national number.
package com.google.i18n.phonenumbers;

public final class Phonenumber {
    private Phonenumber() {
    }

    public static class PhoneNumber {
        int countryCode;
        String nationalNumber;
    }
}
