/*
 * Converts an amount typed into one of two text fields into the currency chosen for the other
 * field. When the user presses Done, the field's contents and both spinner positions are captured
 * on the UI thread. A new worker thread then fetches both rates through
 * BankOfCanadaExchangeRates.getExchangeRate and computes the other amount. Results and error
 * strings go back to the views through View.post. Spinner positions are used directly as indexes
 * into THREE_LETTERS_COUNTRIES, so the spinner entries must follow that array's order.
 */
package com.dalrator.moneyexchanger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements TextView.OnEditorActionListener {

    /**
     * Assigned once in onCreate and read afterwards by the worker threads, which post their
     * results to these same views.
     */
    private EditText edtTop, edtBottom;
    private Spinner spnTop, spnBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);


        spnTop = findViewById(R.id.spn_top);
        // Position 24 is "USD" in THREE_LETTERS_COUNTRIES, so both spinners start on the same
        // currency and the first conversion gives a ratio of 1.
        spnTop.setSelection(24);
        spnBottom = findViewById(R.id.spn_bottom);
        spnBottom.setSelection(24);
        edtTop = findViewById(R.id.edt_top);
        edtBottom = findViewById(R.id.edt_bottom);

        // The activity handles the Done action for both fields and uses the view id to tell which
        // one the amount came from.
        edtTop.setOnEditorActionListener(this);
        edtBottom.setOnEditorActionListener(this);

    }

    /**
     * Only empties the two fields; a worker that is still running can still post a result into
     * them afterwards.
     */
    public void onClear(View v) {
        edtTop.setText("");
        edtBottom.setText("");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false for any other action leaves it to the default editor handling.
        if (actionId != EditorInfo.IME_ACTION_DONE)
            return false;

        // Positions are read on the UI thread before the worker starts, because the worker uses
        // these values as indexes.
        final int topCountry = spnTop.getSelectedItemPosition();
        final int bottomCountry = spnBottom.getSelectedItemPosition();

        if (v.getId()==R.id.edt_top)
        {
            String strTop = v.getText().toString();
            // An empty field starts no conversion.
            if (strTop.equals(""))
                return false;

            // The two rate lookups open network connections, so they run on a new thread, one per
            // Done press.
            new Thread(new Runnable() {
                public void run() {
                    String strRate1 = BankOfCanadaExchangeRates.getExchangeRate(BankOfCanadaExchangeRates.THREE_LETTERS_COUNTRIES[topCountry]);
                    // Each error string sets both fields, so the user sees the failure whichever
                    // field they typed in.
                    if (strRate1.equals(BankOfCanadaExchangeRates.NETWORK_ERR)) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        return;
                    } else if (strRate1.equals(BankOfCanadaExchangeRates.CONVERSION_ERR)) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        return;
                    }
                    // On this path strRate1 was built from a double in getExchangeRate ("1.0" for
                    // CAD), so it parses back without error.
                    double rate1 = Double.parseDouble(strRate1);

                    String strRate2 = BankOfCanadaExchangeRates.getExchangeRate(BankOfCanadaExchangeRates.THREE_LETTERS_COUNTRIES[bottomCountry]);
                    // Only the network error is checked here. A CONVERSION_ERR string is not a
                    // number, so parsing it at the next step throws NumberFormatException, and the
                    // catch below shows the same message.
                    if (strRate2.equals(BankOfCanadaExchangeRates.NETWORK_ERR)) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        return;
                    }

                    try {
                        double rate2 = Double.parseDouble(strRate2);
                        // The bottom amount is top * rate2 / rate1. For example, with rate1 = 2.0,
                        // rate2 = 0.5 and a top amount of 100, rate is 0.25 and the bottom amount
                        // is 25.
                        double rate = rate2/rate1;
                        // The field is read again here rather than using strTop. Text that is not
                        // a number throws and lands in the catch below.
                        double topAmount = Double.parseDouble(edtTop.getText().toString());
                        double bottomAmount = topAmount*rate;
                        // The format gives five decimals padded to width 10, so 25 becomes "
                        // 25.00000". Locale.US forces a '.' separator, which Double.parseDouble
                        // can read back if this field is converted later.
                        final String strBottom = String.format(Locale.US,"%10.05f",bottomAmount);
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(strBottom);
                            }
                        });
                    }
                    catch (NumberFormatException e) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        return;
                    }

                }
            }).start();
        }
        else if (v.getId()==R.id.edt_bottom)
        {
            String strBottom = v.getText().toString();
            if (strBottom.equals(""))
                return false;

            new Thread(new Runnable() {
                public void run() {
                    // The same steps as the top branch, except the amount is read from the bottom
                    // field and the result goes to the top field.
                    String strRate1 = BankOfCanadaExchangeRates.getExchangeRate(BankOfCanadaExchangeRates.THREE_LETTERS_COUNTRIES[topCountry]);
                    if (strRate1.equals(BankOfCanadaExchangeRates.NETWORK_ERR)) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        return;
                    } else if (strRate1.equals(BankOfCanadaExchangeRates.CONVERSION_ERR)) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        return;
                    }
                    double rate1 = Double.parseDouble(strRate1);

                    String strRate2 = BankOfCanadaExchangeRates.getExchangeRate(BankOfCanadaExchangeRates.THREE_LETTERS_COUNTRIES[bottomCountry]);
                    // As in the top branch, a CONVERSION_ERR for the second rate is caught through
                    // the NumberFormatException from parsing it.
                    if (strRate2.equals(BankOfCanadaExchangeRates.NETWORK_ERR)) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.NETWORK_ERR);
                            }
                        });
                        return;
                    }

                    try {
                        double rate2 = Double.parseDouble(strRate2);
                        // The ratio is the inverse of the top branch's, so the top amount is
                        // bottom * rate1 / rate2. With rate1 = 2.0, rate2 = 0.5 and a bottom
                        // amount of 25, the top amount is 100.
                        double rate = rate1/rate2;
                        // Non-numeric text in the bottom field, such as an error string left from
                        // an earlier run, throws here and shows CONVERSION_ERR in both fields.
                        double bottomAmount = Double.parseDouble(edtBottom.getText().toString());
                        double topAmount = bottomAmount*rate;
                        final String strTop = String.format(Locale.US,"%10.05f",topAmount);
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(strTop);
                            }
                        });
                    }
                    catch (NumberFormatException e) {
                        edtTop.post(new Runnable() {
                            public void run() {
                                edtTop.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        edtBottom.post(new Runnable() {
                            public void run() {
                                edtBottom.setText(BankOfCanadaExchangeRates.CONVERSION_ERR);
                            }
                        });
                        return;
                    }

                }
            }).start();

        }
        // The return value is false even after a conversion starts, so the editor's default
        // handling of the Done action still runs.
        return false;
    }
}
