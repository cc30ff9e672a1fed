package com.jalvafen.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.CardSuper;
import com.jalvafen.android.data.Consumer;
import com.jalvafen.android.fragments.SettingsDetailFragment;

/**
 * Wraps three fixed preference files plus one file per card, named from the user ID and the card's
 * internal ID.
 */
public class PreferenceUtilities {

    //Shared preferences file name for account information
    private static final String ACCOUNT_PREFERENCES = "com.jalvafen.android.preferences.account";
    //Shared preferences file name for card information
    private static final String CARDS_PREFERENCES = "com.jalvafen.android.preferences.cards";
    //Shared preferences file name for general information
    private static final String GENERAL_PREFERENCES = "com.jalvafen.android.preferences.general";
    //Key for the log-in token
    private static final String TOKEN_KEY = "token";
    //Key for the dash-separated list of internal card IDs
    private static final String INTERNAL_IDS_KEY = "internalIds";
    //Key to know if an introduction should be shown to lead a new user through the facilities of the application
    private static final String INTRO_SHOWN_KEY = "intro_shown";

    /**
     * Example: user 7, card 3 gives the file "7__pref_card_3_data"; user 7, retailer 12 gives the
     * key "7__pref_retailer_12_notification".
     */
    private static final String CARD_PREFIX = "_pref_card_";
    private static final String DATA_POSTFIX = "_data";
    private static final String RETAILER_KEY_PREFIX = "_pref_retailer_";
    private static final String ALLOW_NOTIFICATION_POSTFIX = "_notification";

    //Get the log-in token, empty if there is none
    public static String getToken(Context context) {
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
    }

    //Generate JalvafenID from the user ID
    public static String getJalvafenId(Context context) {
        // %06d pads the number to at least six digits. Example: user ID 42 plus 100 gives
        // "QLVR14000142".
        return "QLVR14" + String.format("%06d", getId(context) + 100);
    }

    //Generate the key used to reference the notification based on the retailer ID
    public static String generateNotificationId(Context context, int retailerId) {
        // The user ID is part of the key, so each user on the device keeps separate notification
        // settings.
        return getId(context) + "_" + RETAILER_KEY_PREFIX + retailerId + ALLOW_NOTIFICATION_POSTFIX;
    }

    //Check if the user allows notifications from the given retailer ID
    public static boolean doAcceptNotification(Context context, int retailerId) {
        // Notifications from a retailer count as refused until the user sets this key.
        return context.getSharedPreferences(SettingsDetailFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getBoolean(generateNotificationId(context, retailerId), false);
    }

    //Save the token to the shared preferences file (similar to login)
    public static boolean saveToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN_KEY, token);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    //Save the user to the shared preferences file
    public static boolean saveLogin(Context context, Consumer consumer) {
        return consumer.saveToSharedPreferences(context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE));
    }

    //Check if the select retail tab should show or not, true by default (first time launching app)
    public static boolean isSelectRetail(Context context) {
        return context
                .getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean("select_retail", true);
    }

    //Shows or hides the select retail tab
    public static void setIsSelectRetail(Context context, boolean isVisible) {
        context.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("select_retail", isVisible)
                .commit();
    }

    //Get the current user's ID
    public static int getId(Context context) {
        // Returns 0 when no user has been saved.
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getInt("id", 0);
    }

    //Get the current user's profile picture URL
    public static String getUserImageURL(Context context) {
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getString("imageUrl", null);
    }

    //Get the user's name from the preferences file
    public static String getLoginName(Context context) {
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getString("name", "");
    }

    //Get the user's email from the preferences file
    public static String getUserEmail(Context context) {
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getString("email", "");
    }

    //Get the user's phone number from the preferences file
    public static String getPhone(Context context) {
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getString("phonenr", "");
    }

    //Set the phone number for the user
    public static void setPhone(Context context, String phone) {
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("phonenr", phone);
        editor.commit();
    }

    //Get the user's address from the preferences file
    public static String getAddress(Context context) {
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).getString("address", "");
    }

    //Set the address for the user
    public static void setAddress(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("address", address);
        editor.commit();
    }

    //Check if the user has logged in
    public static boolean isLoggedIn(Context context) {
        // Only the key's presence is checked, so a saved empty token still counts as logged in.
        return context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).contains(TOKEN_KEY);
    }

    //Check if the introduction was shown
    public static boolean isIntroShown(Context context) {
        return context.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE).getBoolean(INTRO_SHOWN_KEY, false);
    }

    //Set intro shown
    public static void setIntroShown(Context context, boolean show) {
        // apply writes in the background and reports no result, unlike the commit calls elsewhere.
        context
                .getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(INTRO_SHOWN_KEY, show)
                .apply();
    }

    //Retrieve the shared preferences for cards
    private static SharedPreferences getCardSharedPreferences(Context context) {
        return context.getSharedPreferences(CARDS_PREFERENCES, Context.MODE_PRIVATE);
    }

    //Retrieve the IDs of the cards
    private static int[] getCardIds(Context context) {
        String all = getCardSharedPreferences(context).getString(INTERNAL_IDS_KEY, null);
        int[] ret = {};
        if (all != null && !all.isEmpty()) {
            // The index is stored as IDs joined by dashes, for example "3-5-9"; a part that is not
            // a number makes parseInt throw.
            String[] ids = all.split("-");
            ret = new int[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                ret[i] = Integer.parseInt(ids[i]);
            }
        }

        return ret;
    }

    //Clear the shared preferences for card, none such as of IDs will exists anymore
    public static boolean clearCards(Context context) {
        boolean result = true;
        for (int id : getCardIds(context)) {
            // Each card's own file is cleared before the index file.
            if (!(result && removeCardId(context, id))) {
                result = false;
            }
        }

        // The index file is cleared only if every card file was cleared.
        return result && getCardSharedPreferences(context).edit().clear().commit();
    }

    //Remove certain card on position the shared preferences
    public static boolean removeCard(Context context, int cardId) {
        boolean result = true;
        int[] oldIds = getCardIds(context);
        if (oldIds.length != 0) {
            // One slot shorter than the old list; only used when cardId is found.
            int[] ids = new int[oldIds.length - 1];
            int pos;
            for (pos = 0; pos < oldIds.length; ++pos) {
                if (oldIds[pos] == cardId) {
                    break;
                }
            }
            // pos equal to the length means cardId is not in the index; nothing changes and true
            // is returned.
            if (pos != oldIds.length) {
                System.arraycopy(oldIds, 0, ids, 0, pos);
                // Example: removing 5 from [3, 5, 9] copies [3] then [9], giving "3-9".
                System.arraycopy(oldIds, pos + 1, ids, pos, ids.length - pos);

                String all = "";
                if (ids.length > 0) {
                    all += String.valueOf(ids[0]);
                    for (int i = 1; i < ids.length; ++i) {
                        all += "-" + String.valueOf(ids[i]);
                    }
                }
                // The card's file is cleared before the shortened index is written; removing the
                // last card stores "".
                result = removeCardId(context, cardId) && getCardSharedPreferences(context).edit().putString(INTERNAL_IDS_KEY, all).commit();
            }
        }

        return result;
    }

    //Remove certain card given the ID from the shared preferences
    private static boolean removeCardId(Context context, int cardId) {
        // The file name uses the user ID currently in the account preferences.
        return context.getSharedPreferences(generateCardId(getId(context), cardId), Context.MODE_PRIVATE).edit().clear().commit();
    }

    //Generate name for Jalvafen card based on internal card ID
    //PARAM: userId, the ID of the user
    //PARAM: internalId, the internal ID of the card for the user
    private static String generateCardId(int userId, int internalId) {
        return userId + "_" + CARD_PREFIX + internalId + DATA_POSTFIX;
    }

    //Save multiple cards to the shared preferences, remove previously added cards
    public static boolean saveCardsJalvafen(Context context, Card[] cards) {
        // Old IDs and card files are cleared first so the index holds only the new cards.
        clearCards(context);
        return addCards(context, cards);
    }

    //Edit the ID of an NQ card
    public static boolean editCardNQ(Context context, int internalId, String cardId) {
        return Card.editSharedPreferences(context.getSharedPreferences(generateCardId(getId(context), internalId), Context.MODE_PRIVATE), cardId);
    }

    //Edit multiple cards in the shared preferences
    public static boolean editCards(Context context, CardSuper... cards) {
        boolean result = true;
        int id = getId(context);
        try {
            for (CardSuper currentCard : cards) {
                String cardId = generateCardId(id, currentCard.getId());
                SharedPreferences preference = context.getSharedPreferences(cardId, Context.MODE_PRIVATE);
                result = result && currentCard.saveToSharedPreferences(preference);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //Add multiple cards to the shared preferences
    private static boolean addCards(Context context, CardSuper... cards) {
        boolean result = true;
        if (cards != null && cards.length != 0) {
            SharedPreferences cardsPreferences = getCardSharedPreferences(context);
            String allOld = cardsPreferences.getString(INTERNAL_IDS_KEY, null);
            int pos = 0;
            String all;
            // With no existing index the first ID starts the string without a dash and the loop
            // skips it. Example: empty index plus cards 3 and 5 gives "3-5"; index "3" plus card 5
            // gives "3-5".
            if (allOld == null || allOld.isEmpty()) {
                pos++;
                all = String.valueOf(cards[0].getId());
            } else {
                all = allOld;
            }

            for (int i = pos; i < cards.length; ++i) {
                all += "-" + String.valueOf(cards[i].getId());
            }
            // The index is written before the per-card files are saved.
            result = cardsPreferences.edit().putString(INTERNAL_IDS_KEY, all).commit() && editCards(context, cards);
        }

        return result;
    }

    //Get NQ and Jalvafen Cards (as Card) from shared preferences
    public static Card[] getCards(Context context) {
        int[] ids = getCardIds(context);
        // Cards come back in index order; an ID without a file still builds a Card from empty
        // preferences.
        Card[] cards = new Card[ids.length];
        int id = getId(context);
        for (int i = 0; i < ids.length; ++i) {
            cards[i] = getCard(context, id, ids[i]);
        }

        return cards;
    }

    //Get a card for a certain user and methode of retrieving from shared preferences
    //Param: Context context, the current context
    //Param: int userId, the ID of the user
    //Param: int cardId, the card's internal ID
    private static Card getCard(Context context, int userId, int cardId) {
        return new Card(context.getSharedPreferences(generateCardId(userId, cardId), Context.MODE_PRIVATE));
    }

    //Clear to reset / logout the shared preferences
    public static boolean clearSharedPreferences(Context context) {
        // Card data is cleared first, while the account still holds the user ID that names the
        // card files, then the account data.
        return clearCards(context) && context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
    }

    //Set if the application spawned home or not
    public static void setSpawnedHome(Context context, boolean spawnedHome) {
        context
                .getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("spawned_home", spawnedHome)
                .apply();
    }

    //Check if the application spawned home or not
    public static boolean isSpawnedHome(Context context) {
        return context.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE).getBoolean("spawned_home", false);
    }

    //Set if the card was added or not, used to decide to open the add card fragment or not
    public static void setCardAdded(Context context, boolean cardAdded) {
        context
                .getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("card_added", cardAdded)
                .apply();
    }

    //Check if the card was added or not, used to decide to open the add card fragment or not
    public static boolean isCardAdded(Context context) {
        return context.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE).getBoolean("card_added", false);
    }
}
