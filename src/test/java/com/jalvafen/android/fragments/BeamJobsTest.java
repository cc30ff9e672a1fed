/*
 * Drives MainActivity under Robolectric to check which barcode is beamed through the service
 * object returned by Host.installBrabera while each screen is shown, and which dialog appears when
 * the service is missing or old. Each test sets up the service through Host, logs in with
 * StartApp, then acts through drawer clicks, menu items and view clicks, calling Host.settle after
 * every action before asserting. Expected bytes come from BraberaGenerator applied to the same
 * BarCode, so the tests compare encodings, not fixed byte tables.
 */
package com.jalvafen.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.ProductType;
import com.brabera.barcodeService.standin.StandInBarcodeService;
import com.brabera.util.barcode.BarCode;
import com.brabera.util.brabera.BraberaGenerator;
import com.jalvafen.android.R;
import com.jalvafen.android.data.RetailerReceipt;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.utility.PreferenceUtilities;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BeamJobsTest {

    @Test
    public void my_jalvafen_id_beams_the_id_while_shown() throws Exception {
        StandInBarcodeService brabera = Host.installBrabera();
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");

        openDrawerItem(main, NavigationItems.JALVAFEN_ID);

        assertTrue(brabera.isBeaming());
        // The identity screen beams the id kept in preferences as Code-128, for a duration of
        // 660000.
        assertArrayEquals(generated("Code-128", PreferenceUtilities.getJalvafenId(main)), brabera.getBeamBytes());
        assertEquals(660000L, brabera.getBeamDuration());
        // Metadata is compared through its marshalled bytes, so every field it writes must match.
        assertArrayEquals(parcelled(new MetaData("Jalvafen", "Jalvafen", ProductType.MEMBER_CARD)),
                parcelled(brabera.getBeamMetaData()));

        // Leaving the screen with back must stop the beam.
        main.onBackPressed();
        Host.settle();
        assertFalse(brabera.isBeaming());
    }

    @Test
    public void own_card_detail_beams_its_number() throws Exception {
        StandInBarcodeService brabera = Host.installBrabera();
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");

        openOwnCard(main, "Mirabel Pharmacy");

        assertTrue(brabera.isBeaming());
        // The pharmacy card from the test data beams its number as EAN-13.
        assertArrayEquals(generated("EAN-13", "8712345678906"), brabera.getBeamBytes());

        // Toggling favourite keeps the card on screen, and the beam must keep its bytes.
        shadowOf(main).clickMenuItem(R.id.action_favourite); // the card stays shown and beaming
        Host.settle();
        assertTrue(brabera.isBeaming());
        assertArrayEquals(generated("EAN-13", "8712345678906"), brabera.getBeamBytes());
    }

    @Test
    public void own_card_beams_its_new_number_after_an_edit() throws Exception {
        StandInBarcodeService brabera = Host.installBrabera();
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        openOwnCard(main, "Greenfield Market");

        // An alphanumeric number beams as Code-128 after the edit, and the detail screen stays
        // shown.
        editCardNumber(main, "GF00954321");

        assertTrue(shown(main) instanceof CardNQDetailFragment);
        assertArrayEquals(generated("Code-128", "GF00954321"), brabera.getBeamBytes());

        main.onBackPressed();
        Host.settle();
        openOwnCard(main, "Mirabel Pharmacy");
        // BarCodeTest shows these 13 digits refused as EAN-13; after this edit the detail still
        // shows but nothing is beamed.
        editCardNumber(main, "4006381333932");

        assertTrue(shown(main) instanceof CardNQDetailFragment);
        assertFalse(brabera.isBeaming());
    }

    @Test
    public void receipt_barcode_beams_its_sale_id() throws Exception {
        StandInBarcodeService brabera = Host.installBrabera();
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        openDrawerItem(main, NavigationItems.RECEIPTS);

        ExpandableListView list = (ExpandableListView) shown(main).getView().findViewById(android.R.id.list);
        // Finds receipt 5002 by id among the adapter's children and opens it; the receipt image
        // then opens the barcode screen.
        clickReceipt(list, 5002);
        main.findViewById(R.id.IV_receipt).performClick();
        Host.settle();

        assertTrue(shown(main) instanceof ReceiptBarcodeFragment);
        // The receipt barcode screen beams the sale id as Code-128.
        assertArrayEquals(generated("Code-128", "VE-0318-0412"), brabera.getBeamBytes());
    }

    @Test
    public void without_brabera_the_dialog_offers_the_install() {
        // No service is installed, so the dialog must be up right after login.
        Host.beamingDeviceWithoutBrabera();
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");

        BraberaDialogFragment dialog = braberaDialog(main);
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        // The positive button must start a view intent pointing to the service package's store
        // details page.
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=com.brabera.barcodeService"));
    }

    @Test
    public void an_old_brabera_shows_the_dialog_only_once() {
        Host.installOldBrabera();
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        assertNotNull(braberaDialog(main));

        // A second launch must not show the dialog again, so having shown it once must be
        // remembered beyond the first activity.
        MainActivity again = Host.launch(MainActivity.class, null);

        assertNull(braberaDialog(again));
    }

    /** Edits the shown card's number and saves it, as the user does from the card's menu. */
    private static void editCardNumber(MainActivity main, String number) {
        // The edit screen replaces the detail; BTN_link saves the typed number and brings the
        // detail back.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        Host.settle();
        ((EditText) main.findViewById(R.id.ET_card_id)).setText(number);
        main.findViewById(R.id.BTN_link).performClick();
        Host.settle();
    }

    private static BraberaDialogFragment braberaDialog(MainActivity main) {
        // Null when no dialog with this tag has been added.
        return (BraberaDialogFragment) main.getSupportFragmentManager().findFragmentByTag("braberaDialogFragment");
    }

    private static void openDrawerItem(MainActivity main, NavigationItems item) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The click position is the item's index among the visible items, which assumes the drawer
        // lists them in that order.
        int position = Arrays.asList(NavigationItems.getVisibleItems()).indexOf(item);
        // The id argument is passed as the position as well.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Host.settle();
    }

    private static void openOwnCard(MainActivity main, String retailerName) {
        openDrawerItem(main, NavigationItems.MY_CARDS);
        // The retailer's name must be visible; the loop then climbs to the first ancestor that has
        // a click listener, which is the row to click.
        View name = findText(shown(main).getView(), retailerName);
        while (!name.hasOnClickListeners()) name = (View) name.getParent();
        name.performClick();
        Host.settle();
        assertTrue(shown(main) instanceof CardNQDetailFragment);
    }

    private static void clickReceipt(ExpandableListView list, int receiptId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((RetailerReceipt) adapter.getChild(g, c)).getId() == receiptId) {
                    // Expanding the group first gives the child a place in the flat list.
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The receipt id goes in as the item id of the click.
                    list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, receiptId);
                    Host.settle();
                    return;
                }
            }
        }
        // Fails the test if no group holds a receipt with that id.
        throw new AssertionError("no receipt " + receiptId);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View findText(View v, String text) {
        // Hidden or gone subtrees are skipped, so an invisible copy of the text is never matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only a text view whose whole text equals the given string matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static byte[] generated(String type, String data) throws Exception {
        return new BraberaGenerator().generate(new BarCode(type, data)).toByteArray();
    }

    private static byte[] parcelled(MetaData meta) {
        Parcel p = Parcel.obtain();
        meta.writeToParcel(p, 0);
        // marshall gives the raw bytes written, used only for comparison.
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }
}
