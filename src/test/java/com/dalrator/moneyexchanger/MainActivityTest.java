/*
 * Robolectric tests drive the launcher activity against a local stub of the Valet rates service.
 * Each test gets a fresh stub on a free port and a fresh activity. The tests pick currencies in
 * the two spinners, type into one field and press Done. They then poll the other field until the
 * converted value or an error marker appears.
 */
package com.dalrator.moneyexchanger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import stubs.ValetServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The spinner order expected by every test is this array's order, and done() turns codes into
     * positions with indexOf.
     */
    private static final List<String> CODES = Arrays.asList(BankOfCanadaExchangeRates.THREE_LETTERS_COUNTRIES);

    private HttpServer valet;
    private MainActivity activity;
    private EditText edtTop, edtBottom;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs never collide.
        valet = ValetServer.start(0);
        // Set before the activity is built, and cleared in tearDown, so no test inherits another's
        // address.
        System.setProperty("valet.url", "http://127.0.0.1:" + valet.getAddress().getPort() + "/valet");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalrator.moneyexchanger");
        // Fails early if the launcher entry does not resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        edtTop = activity.findViewById(R.id.edt_top);
        edtBottom = activity.findViewById(R.id.edt_bottom);
    }

    @After
    public void tearDown() {
        valet.stop(0);
        System.clearProperty("valet.url");
    }

    @Test
    public void startShowsBothSpinnersListingTheCurrenciesAtUsd() {
        for (int id : new int[] {R.id.spn_top, R.id.spn_bottom}) {
            Spinner spinner = activity.findViewById(id);
            assertEquals(CODES.size(), spinner.getCount());
            for (int i = 0; i < CODES.size(); i++)
                assertEquals(CODES.get(i), spinner.getItemAtPosition(i).toString());
            assertEquals("USD", spinner.getSelectedItem().toString());
        }
    }

    @Test
    public void clearButtonEmptiesBothFields() {
        edtTop.setText("12");
        edtBottom.setText("34");
        // Picks the button by its place in the layout; the next assertion confirms it is the Clear
        // button before it is clicked.
        Button clear = (Button) ((ViewGroup) edtTop.getParent()).getChildAt(4);
        assertEquals("Clear", clear.getText().toString());
        clear.performClick();
        assertEquals("", edtTop.getText().toString());
        assertEquals("", edtBottom.getText().toString());
    }

    @Test
    public void doneConvertsEitherFieldIntoTheOtherCurrency() throws Exception {
        done("USD", "EUR", edtTop, "100");
        // 100 USD gives 90.66667 EUR, a ratio of about 0.9066667. Going back, 68 ÷ 0.9066667 gives
        // 75, so the two directions agree.
        awaitText(edtBottom, "  90.66667");
        done("USD", "EUR", edtBottom, "68");
        awaitText(edtTop, "  75.00000");
        // The table has no FXCADCAD: CAD must be taken as 1 without a fetch
        done("CAD", "USD", edtTop, "100");
        awaitText(edtBottom, "  75.00000");
    }

    @Test
    public void failuresShowTheirMarkerInBothFields() throws Exception {
        // The newest VND rate is empty: first as the top rate, then as the bottom one
        done("VND", "USD", edtTop, "100");
        awaitText(edtTop, BankOfCanadaExchangeRates.CONVERSION_ERR);
        awaitText(edtBottom, BankOfCanadaExchangeRates.CONVERSION_ERR);
        // Clearing the field means the marker awaited next must come from the second conversion,
        // not from the first.
        edtBottom.setText("");
        done("USD", "VND", edtTop, "100");
        awaitText(edtBottom, BankOfCanadaExchangeRates.CONVERSION_ERR);
        awaitText(edtTop, BankOfCanadaExchangeRates.CONVERSION_ERR);

        // Any fetch from here on hits a closed port.
        unreachableValet();
        done("USD", "EUR", edtBottom, "100");
        awaitText(edtTop, BankOfCanadaExchangeRates.NETWORK_ERR);
        awaitText(edtBottom, BankOfCanadaExchangeRates.NETWORK_ERR);
    }

    @Test
    public void doneOnEmptyFieldFetchesNothing() throws Exception {
        // Any fetch would end in "Network Error"
        unreachableValet();
        edtBottom.setText("5");
        done("USD", "EUR", edtTop, "");
        // Gives any background fetch time to finish, then runs what it posted. If a fetch had run,
        // "5" would have become the network marker.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", edtBottom.getText().toString());
        assertEquals("", edtTop.getText().toString());
    }

    private void done(String top, String bottom, EditText field, String amount) {
        ((Spinner) activity.findViewById(R.id.spn_top)).setSelection(CODES.indexOf(top));
        ((Spinner) activity.findViewById(R.id.spn_bottom)).setSelection(CODES.indexOf(bottom));
        field.setText(amount);
        // Sends the keyboard's Done action, which is what starts a conversion.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void unreachableValet() throws Exception {
        // Binding to port 0 and closing at once leaves a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("valet.url", "http://127.0.0.1:" + closed.getLocalPort() + "/valet");
        }
    }

    private static void awaitText(EditText field, String expected) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s. Each pass idles the paused main looper so
        // that results posted from background threads reach the field.
        for (int i = 0; i < 250 && !field.getText().toString().equals(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, field.getText().toString());
    }
}
