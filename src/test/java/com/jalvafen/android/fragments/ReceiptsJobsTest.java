/*
 * Robolectric tests for the receipts list and its search, the receipt detail with its contact
 * links and barcode screen, the voucher detail under the cards tab, and the account's own id
 * screen. Each test logs in, opens a drawer item, drives views by id and reads back the texts
 * shown. decode() reads each rendered barcode back from its image view with ZXing, so the tests
 * assert the CODE_128 format and the encoded text, not just the label. findView() walks the
 * window's view tree to find menu item views or the search view, and shown() reads the fragment in
 * the container.
 */
package com.jalvafen.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalvafen.android.R;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.main.MainActivity;
import com.jalvafen.android.views.AutoClearingSearchView;
import com.jalvafen.host.Host;
import com.jalvafen.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsJobsTest {

    @Test
    public void receipts_are_grouped_by_retailer_and_searched() throws Exception {
        MainActivity main = receipts();
        ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
        // Expanding group 0 renders the first retailer's children. The expected texts run: group
        // header, receipt count, last purchase, then the child's date and amount, then the next
        // group's header.
        list.expandGroup(0);
        Host.settle();
        List<String> texts = Host.shownTexts(list);
        assertEquals(Arrays.asList("Kestrel Sports", "1 receipt", "Last purchase: Apr 2, 2016", "4/2/16", "€34.95",
                "Nordlys Bakery"), texts.subList(0, 6));

        // The search action must be clicked before the search view is looked up. The lookup then
        // passes item id 0, so any AutoClearingSearchView matches.
        actionItem(main, R.id.action_search).performClick();
        Host.settle();
        ((SearchView) findView(main.getWindow().getDecorView(), AutoClearingSearchView.class, 0)).setQuery("croissant", false);
        Host.settle();
        texts = Host.shownTexts(list);
        // With the query "croissant", only retailers that have a matching receipt remain, and the
        // bakery comes first.
        assertEquals("Nordlys Bakery", texts.get(0));
        assertFalse(texts.contains("Kestrel Sports"));
    }

    @Test
    public void receipt_detail_opens_its_barcode_screen() throws Exception {
        MainActivity main = receipts();
        ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
        list.expandGroup(3);
        Host.settle();
        // The packed position of group 3, child 0 is turned into a flat list position. Subtracting
        // the first visible position gives the child view index, because getChildAt counts only
        // the rows on screen.
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        Host.settle();

        List<String> texts = Host.shownTexts(main.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbor Fashion", "HF-0312-0087", "Mar 12, 2016",
                "Oxford cotton shirt", "€29.95", "Canvas sneakers", "€34.95", "€64.90")));
        // Each getNextStartedActivity call takes the next started intent off the queue, so the
        // phone and website clicks are checked one after the other.
        main.findViewById(R.id.IV_phone).performClick();
        assertEquals("tel:020 555 0103", shadowOf(main).getNextStartedActivity().getData().toString());
        main.findViewById(R.id.IV_website).performClick();
        assertEquals("https://harbor-fashion.example", shadowOf(main).getNextStartedActivity().getData().toString());

        // The receipt icon replaces the detail with ReceiptBarcodeFragment, whose barcode must
        // encode the receipt number shown above.
        main.findViewById(R.id.IV_receipt).performClick();
        Host.settle();
        assertTrue(shown(main) instanceof ReceiptBarcodeFragment);
        Result barcode = decode((ImageView) main.findViewById(R.id.IV_barcode));
        assertEquals(BarcodeFormat.CODE_128, barcode.getBarcodeFormat());
        assertEquals("HF-0312-0087", barcode.getText());
    }

    @Test
    public void voucher_detail_shows_its_code_and_barcode() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        // the second voucher's template is gone from the server
        Host.backend().account("anna@example.com").vouchers.get(1).put("voucherTemplateId", 0);
        StartApp.openDrawerItem(main, NavigationItems.MY_CARDS);
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
        Host.settle();
        // The page tagged 2 in the pager holds this tab's card list. It is found by tag because
        // the pager's child order need not match page order.
        ViewGroup stack = (ViewGroup) ((ViewPager) main.findViewById(R.id.VP_card_list_container)).findViewWithTag(2)
                .findViewById(R.id.RV_card_list);
        // Clicking the first voucher's retailer area opens the voucher detail in the container.
        stack.getChildAt(0).findViewById(R.id.LL_retailer_info).performClick();
        Host.settle();

        List<String> texts = Host.shownTexts(main.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbor Fashion\nCity Centre",
                "Your reward for rating five Harbor Fashion dresses.\nCode: HF5-7X2K-0412",
                "Valid: 12/04/2016 - 12/05/2016", "Valid at: In every Harbor Fashion store, on purchases over 25 euro.")));
        // The card container's background is read as a GradientDrawable, and its default colour
        // must equal the expected ARGB value.
        assertEquals(0xFF2E86AB, ((GradientDrawable) main.findViewById(R.id.LL_card_container).getBackground()).getColor().getDefaultColor());
        main.findViewById(R.id.TV_url).performClick();
        assertEquals("https://harbor-fashion.example", shadowOf(main).getNextStartedActivity().getData().toString());
        Result barcode = decode((ImageView) main.findViewById(R.id.IV_barcode));
        assertEquals(BarcodeFormat.CODE_128, barcode.getBarcodeFormat());
        assertEquals("HF5-7X2K-0412", barcode.getText());

        // After going back, the tab is chosen again and the pager and list are looked up anew
        // instead of reusing the earlier stack reference.
        main.onBackPressed();
        Host.settle();
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTab(2);
        Host.settle();
        stack = (ViewGroup) ((ViewPager) main.findViewById(R.id.VP_card_list_container)).findViewWithTag(2)
                .findViewById(R.id.RV_card_list);
        // The second voucher, whose template id was set to 0 above, must still show its own code,
        // but must not show a validity row.
        stack.getChildAt(1).findViewById(R.id.LL_retailer_info).performClick();
        Host.settle();
        assertEquals("KS10-9QPL-0401", ((TextView) main.findViewById(R.id.TV_card_id)).getText().toString());
        assertFalse(main.findViewById(R.id.LL_card_valid).isShown());
    }

    @Test
    public void my_jalvafen_id_shows_the_id_and_its_barcode() throws Exception {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.JALVAFEN_ID);

        // The id text and the barcode decoded from its image must be the same string.
        assertEquals("QLVR14000101", ((TextView) main.findViewById(R.id.TV_jalvafen_id)).getText().toString());
        Result barcode = decode((ImageView) main.findViewById(R.id.IV_jalvafen_id));
        assertEquals(BarcodeFormat.CODE_128, barcode.getBarcodeFormat());
        assertEquals("QLVR14000101", barcode.getText());
    }

    /**
     * Logs in and opens the receipts drawer item, which the first two tests share as their
     * starting point.
     */
    private static MainActivity receipts() {
        MainActivity main = StartApp.startLoggedIn("anna@example.com", "secret12");
        StartApp.openDrawerItem(main, NavigationItems.RECEIPTS);
        return main;
    }

    /** Reads the barcode drawn in an image view back, as a till's scanner would. */
    private static Result decode(ImageView image) throws Exception {
        // the barcode is drawn on a background thread; the first drawing can take a while
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            // Waits at most 50 rounds of 100 ms, about five seconds, for the drawable to appear,
            // settling the app after each sleep.
            Thread.sleep(100);
            Host.settle();
        }
        // The drawable is cast to BitmapDrawable, so the view must hold a bitmap by this point.
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Copies the pixels row by row with stride equal to the width. A 200 by 80 bitmap gives
        // 16000 ARGB ints.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer thresholds
        // them. MultiFormatReader then tries its supported formats and throws NotFoundException
        // when none decodes.
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    /**
     * Finds the action bar item view with this menu id and fails the test with the id in the
     * message when it is absent.
     */
    private static View actionItem(MainActivity main, int id) {
        View found = findView(main.getWindow().getDecorView(), MenuView.ItemView.class, id);
        if (found == null) throw new AssertionError("no action item " + id);
        return found;
    }

    private static View findView(View v, Class<?> cls, int itemId) {
        // itemId 0 matches any instance of the class. A nonzero id casts the view to
        // MenuView.ItemView, so a nonzero id is only meaningful with that class.
        if (cls.isInstance(v) && (itemId == 0 || ((MenuView.ItemView) v).getItemData().getItemId() == itemId)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findView(((ViewGroup) v).getChildAt(i), cls, itemId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Gives the fragment currently placed in the main container.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
