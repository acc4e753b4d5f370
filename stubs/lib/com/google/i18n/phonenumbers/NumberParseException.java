// Stand-in for libphonenumber's NumberParseException: the text was no phone number.
package com.google.i18n.phonenumbers;

public class NumberParseException extends Exception {
    public NumberParseException(String message) {
        super(message);
    }
}
