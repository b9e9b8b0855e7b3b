package com.dalrator.moneyexchanger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Fetches CAD-based rates from the Bank of Canada Valet service and reports failures as marker
 * strings instead of exceptions.
 */
public class BankOfCanadaExchangeRates {

    public static final String NETWORK_ERR = "Network Error";
    public static final String CONVERSION_ERR = "Conversion Error";

    /**
     * Spinner positions index this array directly, so its order must match the spinner entries;
     * position 24 is "USD".
     */
    public static final String[] THREE_LETTERS_COUNTRIES = {
            // These countries are compatible with Bank of Canada Rates
            "AUD",		// Australia - Australian Dollar
            "BRL",		// Brazil - real
            "CAD",		// Canada - Canadian Dollar
            "CNY",		// China - Yuan Renminbi
            "EUR",		// Euro - European Union
            "HKD",		// Hong Kong - Hong Kong Dollar
            "IDR",		// Indonesia - Rupiah IDR
            "JPY",		// Japan - Yen
            "MYR",		// Malaysia - Malaysian Ringgit
            "MXN",		// Mexico - Mexican new Peso
            "NZD",		// New Zealand - New Zealand Dollar
            "NOK",		// Norway - Krone
            "PEN",		// Peru - new sol
            "RUB",		// Russian Federation - Russian Rouble
            "SAR",		// Saudi Arabia - Saudi Riyal
            "SGD",		// Singapore - Singapore Dollar
            "ZAR",		// South Africa - Rand
            "KRW",		// South Korea - Won
            "SEK",		// Sweden - Swedish krona
            "CHF",		// Switzerland - Swiss franc
            "TWD",		// Taiwan - new Taiwan dollar
            "THB",		// Thailand - baht
            "TRY",		// Turkey - new Turkish lira
            "GBP",		// United Kingdom - Pound Sterling
            "USD",		// United States of America - US dollar
            "VND"		// Viet Nam - dong
    };

    /**
     * Returns the rate as a string, or NETWORK_ERR or CONVERSION_ERR, so callers must compare
     * against those constants before parsing. CAD short-circuits to "1.0" because no FXCADCAD
     * series is requested.
     */
    public static String getExchangeRate(String code) {
        if (code.equals("CAD"))
            return "1.0";
        try {
            URL url = new URL(System.getProperty("valet.url", "https://www.bankofcanada.ca/valet") + "/observations/FXCAD" + code + "/csv");
            InputStream inputStream = url.openStream();
            String lastLine, nextToLastLine;
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line = bufferedReader.readLine();
                nextToLastLine = null;
                // Keep the last two lines of the response; the rate is read from the one before the last
                for (lastLine = null; line != null; lastLine = line, line = bufferedReader.readLine())
                    nextToLastLine = lastLine;
            }
            // A response with fewer than two lines leaves this null and is treated as a conversion
            // failure.
            if (nextToLastLine == null)
                return CONVERSION_ERR;
            // This is the first comma, so everything after it is taken as the
            // value; a line with more than one comma fails to parse.
            int firstComma = nextToLastLine.indexOf(",");
            if (firstComma == -1)
                return CONVERSION_ERR;
            String exchValue = nextToLastLine.substring(firstComma + 1);
            // An empty value after the comma is reported as a conversion error rather than parsed.
            if (exchValue.equals(""))
                return CONVERSION_ERR;
            // Parsing and re-formatting normalises the text, so the caller can parse the result
            // again without failing.
            double exchange = Double.parseDouble(exchValue);
            return "" + exchange;
        } catch (IOException exception) {
            return NETWORK_ERR;
        } catch (NumberFormatException exception) {
            return CONVERSION_ERR;
        }
    }
}
