/*
 * Picks the Locale for NumberFormat.getCurrencyInstance from a currency code and the language
 * saved in PreferenceHelper. One shared instance caches the last currency code, country, language
 * and Locale, and rebuilds the Locale only when the code or the saved language changes. An empty
 * code reuses the cached Locale, or en_US on first use.
 */
package com.evvetix.user.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormatter {
    private PreferenceHelper session;
    private String currencyCode = "";
    private String language = "en";
    private String country = "US";
    private Locale locale;
    private static CurrencyFormatter instance;

    private CurrencyFormatter(Context context) {
        session = PreferenceHelper.getInstance(context);
    }

    public static CurrencyFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new CurrencyFormatter(context);
        }
        return instance;
    }

    public NumberFormat getCurrencyFormat(String currencyCode) {
        if (TextUtils.isEmpty(currencyCode)) {
            // Set default currency because no currency code was provided.
            if (locale == null) {
                locale = new Locale(language, country);
            }
        } else {
            if (!TextUtils.equals(this.currencyCode, currencyCode)) {
                // Check if currency changed
                String countryCode = null;
                // Takes the first available locale whose currency matches, so for a code shared by
                // several countries the order of getAvailableLocales decides the country; with no
                // match this.currencyCode stays unchanged and the scan repeats on the next call.
                for (Locale locale : NumberFormat.getAvailableLocales()) {
                    if (TextUtils.equals(currencyCode, NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode())) {
                        // Language and country only: a script or variant in the locale's string
                        // form would be taken for the country below.
                        countryCode = locale.getLanguage() + "_" + locale.getCountry();
                        this.currencyCode = currencyCode;
                        break;
                    }
                }

                if (countryCode != null) {
                    // e.g. de_DE splits into de and DE, giving country DE, and the locale is built
                    // from the cached language and DE.
                    String[] parts = countryCode.toString().split("_");
                    if (countryCode.contains("_")) {
                        // Prefix and abbreviation
                        if (parts.length > 0) {
                            country = parts[parts.length - 1];
                        }
                    } else {
                        // Abbreviation
                        country = countryCode;
                    }
                }
                locale = new Locale(language, country);
            }

            // Check if language changed
            if (!TextUtils.equals(language, session.getLanguage())) {
                language = session.getLanguage();
                locale = new Locale(language, country);
            }

        }
        // getCurrencyInstance returns a new formatter on each call, so a caller may change it
        // without affecting others.
        return(NumberFormat.getCurrencyInstance(locale));
    }
}
