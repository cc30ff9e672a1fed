package com.jalvafen.android.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.RetailerNonJalvafen;

import java.util.List;

//Used to help with Brabera beaming library (basically a reference scanner runs on other party)
public class BraberaUtilities {

    //Package of the Brabera beaming service on Google Play
    private static final String BEAMING_SERVICE_PACKAGE = "com.brabera.barcodeService";

    //check if using a certain Barcode format supports beaming, barcode format is used by various
    //Jalvafen classes such as Card and RetailerNonJalvafen
    public static boolean supportsBeaming(BarcodeFormat format) {
        // Every format returning true here must have a case in getBarcodeString, which throws for
        // anything else.
        switch (format) {
            case UPC_A:
            case EAN_13:
            case EAN_8:
            case CODE_128:
            case CODE_39:
            case CODABAR:
            case ITF:
                return true;
            default:
                return false;
        }
    }

    //Check if card Barcode format supports beaming
    public static boolean supportsBeaming(Card card) {
        // The card's retailer decides the barcode format.
        return supportsBeaming(card.getRetailer());
    }

    //Check if non-Jalvafen retailer Barcode format supports beaming
    public static boolean supportsBeaming(RetailerNonJalvafen retailerNonJalvafen) {
        return supportsBeaming(retailerNonJalvafen.getBarcodeFormat());
    }

    //Get container-type (if such an analog exists) of Barcode format so Brabera can encode correctly
    public static String getBarcodeString(BarcodeFormat format) {
        // These are the type names handed to Brabera; ZXing's ITF is sent as "I2of5".
        switch (format) {
            case UPC_A:
                return "UPC-A";
            case EAN_13:
                return "EAN-13";
            case EAN_8:
                return "EAN-8";
            case CODE_128:
                return "Code-128";
            case CODE_39:
                return "Code-39";
            case CODABAR:
                return "Codabar";
            case ITF:
                return "I2of5";
            default:
                // Callers should check supportsBeaming first so this is never reached.
                throw new UnsupportedOperationException("BarcodeFormat not supported by Brabera");
        }
    }

    //Get the Barcode format a container-type used to Brabera
    public static String getBarcodeString(Card card) {
        return getBarcodeString(card.getRetailer());
    }

    //Get the Barcode format a container-type used to Brabera
    public static String getBarcodeString(RetailerNonJalvafen retailerNonJalvafen) {
        return getBarcodeString(retailerNonJalvafen.getBarcodeFormat());
    }

    //Launch Google Play in order to download Brabera library, falls back to the web store
    public static void launchPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BEAMING_SERVICE_PACKAGE));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        boolean success = false;
        for (ResolveInfo resolveInfo : list) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // NEW_TASK is set because the Context passed in need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                context.startActivity(intent);
                success = true;
                break;
            }
        }

        // With no Play Store app found, the same listing opens as an https link.
        if (!success) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BEAMING_SERVICE_PACKAGE));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
