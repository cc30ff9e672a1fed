/*
 * Shows the user's cards and vouchers on a three-page ViewPager kept in step with a three-tab
 * FragmentTabHost: Jalvafen cards, other cards and vouchers. Cards and vouchers are fetched by
 * starting services and handling the results in broadcast receivers; vouchers are requested only
 * after cards have arrived. The receivers, the click listener and getCardsArray all share mCards,
 * mVoucher and the two "received" flags. The fetched data is stored in the saved instance state,
 * so a recreated fragment asks the services only for what it does not already hold. Remove and
 * edit results are applied to the cached list while the fragment lives.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.jalvafen.android.R;
import com.jalvafen.android.adapters.CardPagerAdapter;
import com.jalvafen.android.communication.receivers.EditCardReceiver;
import com.jalvafen.android.communication.receivers.GetCardsReceiver;
import com.jalvafen.android.communication.receivers.GetVouchersReceiver;
import com.jalvafen.android.communication.receivers.RemoveCardReceiver;
import com.jalvafen.android.communication.services.GetCardsService;
import com.jalvafen.android.communication.services.GetVouchersServices;
import com.jalvafen.android.data.Card;
import com.jalvafen.android.data.CardSuper;
import com.jalvafen.android.data.Voucher;
import com.jalvafen.android.enums.NavigationItems;
import com.jalvafen.android.interfaces.CardGetter;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.ParentGetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.listeners.OnCardClickListener;
import com.jalvafen.android.main.MainActivity;

import java.util.ArrayList;

public class CardOverviewFragment extends BaseCacheFragment implements TitleSetter, SubFragmentIdentifier, ParentGetter {

    /**
     * Bundle keys for the saved cards and vouchers; the presence of a key, not its contents, tells
     * onCreate that the data had already been received.
     */
    private static final String CARDS_KEY = "cardsKey";
    private static final String VOUCHERS_KEY = "vouchersKey";
    private static final String TAB_NAME_JALVAFEN = "jalvafen";
    private static final String TAB_NAME_OTHER = "other";
    private static final String TAB_NAME_VOUCHERS = "vouchers";

    /**
     * Card cache filled from the saved state or the cards receiver and changed by the remove and
     * edit receivers; it is created in the constructor and never reassigned here.
     */
    private ArrayList<Card> mCards;
    /**
     * Stays null until vouchers are restored or a voucher callback runs; getCardsArray passes it
     * through unchanged as the third page.
     */
    private Voucher[] mVoucher;

    private NavigationDrawerFragment.NavigationDrawerCallbacks mNavigationDrawer;
    private GetCardsReceiver mCardsReceiver;
    private EditCardReceiver mEditReceiver;
    private RemoveCardReceiver mRemoveReceiver;
    private GetVouchersReceiver mVouchersReceiver;
    private FragmentTabHost mFragmentTabHost;

    /**
     * These flags decide which fetch startServices issues and what onSaveInstanceState writes
     * back.
     */
    private boolean mReceivedCards = false;
    private boolean mReceivedVoucher = false;

    private CardPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private FragmentReplacer mFragmentReplacer;

    public CardOverviewFragment() {
        mCards = new ArrayList<>();
    }

    public static CardOverviewFragment newInstance() {
        return new CardOverviewFragment();
    }

    /**
     * The host activity must implement both FragmentReplacer and the drawer callbacks; a failed
     * cast is rethrown with a message naming the missing interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mFragmentReplacer = (FragmentReplacer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentReplacer");
        }
        try {
            mNavigationDrawer = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
        }
    }

    /**
     * Restores the caches, then builds the receivers, which must exist before onActivityCreated
     * registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // A saved but empty card bundle still counts as received, so the cards are not fetched
            // again and the list stays empty.
            mReceivedCards = savedInstanceState.containsKey(CARDS_KEY);
            if (mReceivedCards) {
                Card[] cardList = Card.getCardsFromBundle(savedInstanceState.getBundle(CARDS_KEY));
                mCards.clear();
                // getCardsFromBundle may return null, which leaves the list empty.
                if (cardList != null && cardList.length > 0) {
                    for (Card item : cardList) {
                        mCards.add(item);
                    }
                }
            }
            mReceivedVoucher = savedInstanceState.containsKey(VOUCHERS_KEY);
            if (mReceivedVoucher) {
                mVoucher = Voucher.getVouchersFromBundle(savedInstanceState.getBundle(VOUCHERS_KEY));
            }
        }
        createReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_overview, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.VP_card_list_container);

        mFragmentTabHost = (FragmentTabHost) v.findViewById(R.id.tabhost);
        // setup must run before any addTab call. Each tab gets a plain Fragment as content because
        // the tabs act only as headers for the ViewPager pages.
        mFragmentTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        mFragmentTabHost.addTab(mFragmentTabHost.newTabSpec(TAB_NAME_JALVAFEN)
                        .setIndicator(getActivity().getResources().getString(R.string.app_name)),
                Fragment.class, null);

        mFragmentTabHost.addTab(mFragmentTabHost.newTabSpec(TAB_NAME_OTHER)
                        .setIndicator(getActivity().getResources().getString(R.string.other)),
                Fragment.class, null);

        mFragmentTabHost.addTab(mFragmentTabHost.newTabSpec(TAB_NAME_VOUCHERS)
                        .setIndicator(getActivity().getResources().getString(R.string.vouchers)),
                Fragment.class, null);

        mFragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Tab ids map to page indexes in the order the tabs were added; an unknown id
                // falls back to page 0.
                int index = 0;
                if (tabId.equals(TAB_NAME_JALVAFEN)) {
                    index = 0;
                } else if (tabId.equals(TAB_NAME_OTHER)) {
                    index = 1;
                } else if (tabId.equals(TAB_NAME_VOUCHERS)) {
                    index = 2;
                }
                // This listener and the page listener below update each other, so a tab tap
                // scrolls the pager and a swipe selects the tab.
                mViewPager.setCurrentItem(index, true);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page position can be used as the tab index because both run 0 to 2 in the
                // same order.
                mFragmentTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The id button opens the JALVAFEN_ID navigation item through MainActivity.
        v.findViewById(R.id.IB_jalvafen_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).
                        onNavigationDrawerItemSelected(NavigationItems.JALVAFEN_ID, false);
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_add is handled here; it opens the ADD_CARD item through the drawer
        // callbacks, and every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_add:
                mNavigationDrawer.onNavigationDrawerItemSelected(NavigationItems.ADD_CARD, false);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set before any fetch starts, because every receiver callback that shows
        // data writes through mAdapter and mViewPager.
        createAndSetAdapters();
        // Remove and edit receivers are always registered; the cards receiver is registered only
        // when no cards were restored, and the vouchers receiver from the cards success callback
        // or when restored cards have no restored vouchers.
        mRemoveReceiver.register(getActivity());
        mEditReceiver.register(getActivity());
        startServices();
    }

    private void createReceivers() {
        // On success the list is refilled but no page is updated. The pages are set by the voucher
        // callbacks that follow, which split the cards with getCardsArray.
        mCardsReceiver = new GetCardsReceiver(true) {
            @Override
            public void onSuccess(Card[] cardList) {
                mCards.clear();
                if (cardList != null && cardList.length > 0) {
                    for (Card item : cardList) {
                        mCards.add(item);
                    }
                }
                if (!mReceivedVoucher) {
                    mVouchersReceiver.register(getActivity());
                    GetVouchersServices.startService(getActivity());
                }
                // Marking the cards as received lets onSaveInstanceState store them and keeps a
                // recreated fragment from fetching them again.
                mReceivedCards = true;
            }

            @Override
            public void onError(String errorMessage) {
                // On failure, pages 0 and 1 both receive the same current card list and the
                // voucher page becomes empty. mReceivedCards stays unchanged, so a restored
                // fragment with no saved cards fetches them again.
                Card[] arr = new Card[mCards.size()];
                mCards.toArray(arr);
                mVoucher = new Voucher[0];
                mAdapter.setCardList(mViewPager, 0, arr);
                mAdapter.setCardList(mViewPager, 1, arr);
                mAdapter.setCardList(mViewPager, 2, mVoucher);
            }
        };

        mVouchersReceiver = new GetVouchersReceiver(true) {
            @Override
            public void onSuccess(Voucher[] vouchers) {
                mVoucher = vouchers;
                // Setting the flag makes onSaveInstanceState store these vouchers.
                mReceivedVoucher = true;
                CardGetter[][] arr = getCardsArray();
                mAdapter.setCardList(mViewPager, 0, arr[0]);
                mAdapter.setCardList(mViewPager, 1, arr[1]);
                mAdapter.setCardList(mViewPager, 2, arr[2]);
            }

            @Override
            public void onError(String errorMessage) {
                // The voucher page is shown empty, but mReceivedVoucher stays false. The vouchers
                // are therefore not saved, and a restored fragment asks for them again.
                mVoucher = new Voucher[0];
                CardGetter[][] arr = getCardsArray();
                mAdapter.setCardList(mViewPager, 0, arr[0]);
                mAdapter.setCardList(mViewPager, 1, arr[1]);
                mAdapter.setCardList(mViewPager, 2, arr[2]);
            }
        };

        // Finds the first cached card with the removed id, drops it and rebuilds all three pages.
        // If no card matches, nothing changes.
        mRemoveReceiver = new RemoveCardReceiver(false) {
            @Override
            public void onSuccess(int cardId) {
                if (mAdapter != null && mCards != null) {
                    Card deleteItem = null;
                    for (Card item : mCards) {
                        if (item.getId() == cardId) {
                            deleteItem = item;
                            break;
                        }
                    }
                    if (deleteItem != null) {
                        mCards.remove(deleteItem);
                        CardGetter[][] arr = getCardsArray();
                        mAdapter.setCardList(mViewPager, 0, arr[0]);
                        mAdapter.setCardList(mViewPager, 1, arr[1]);
                        mAdapter.setCardList(mViewPager, 2, arr[2]);
                    }
                }
            }

            @Override
            public void onError(int cardId, String errorMessage) {
            }
        };

        // Applies the new card id and favorite flag in place to the first cached card with the
        // matching id.
        mEditReceiver = new EditCardReceiver(false) {
            @Override
            public void onSuccess(int cardId, String newCardId, boolean favorite, String note) {
                if (mAdapter != null && mCards != null) {
                    Card editItem = null;
                    for (Card item : mCards) {
                        if (item.getId() == cardId) {
                            editItem = item;
                            break;
                        }
                    }
                    if (editItem != null) {
                        editItem.setCardId(newCardId);
                        editItem.setFavorite(favorite);
                    }
                }
            }

            @Override
            public void onError(int cardId, String newCardId, boolean favorite, String note, String errorMessage) {
            }
        };
    }

    /**
     * The adapter is created once and kept across view recreation, with its click listener
     * attached only at creation. The ViewPager is a new view after each onCreateView, so
     * setAdapter runs every time.
     */
    private void createAndSetAdapters() {
        if(mAdapter == null) {
            mAdapter = new CardPagerAdapter(getActivity(),
                    getImageFetcher(),
                    getCardsArray());

            mAdapter.setOnCardClickListener(new OnCardClickListener() {
                @Override
                public void onCardClick(CardGetter c) {
                    if(c != null) {
                        // Jalvafen cards open CardDetailFragment and own cards CardNQDetailFragment;
                        // other card types do nothing. Both branches cast the clicked item to
                        // Card.
                        if(c.getInstance() instanceof CardSuper) {
                            // getCardType decides the detail screen. The instanceof check protects
                            // only this cast; the casts to Card below depend on the clicked item
                            // being a Card.
                            CardSuper cardSuper = (CardSuper)c.getInstance();
                            switch (cardSuper.getCardType()) {
                                case Jalvafen:
                                    mFragmentReplacer.replaceFragment(CardDetailFragment.newInstance(getActivity(), (Card)c));
                                    break;
                                case Own:
                                    mFragmentReplacer.replaceFragment(CardNQDetailFragment.newInstance(getActivity(), (Card)c));
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if(c.getInstance() instanceof Voucher) {
                            // Vouchers open VoucherDetailFragment with the unwrapped Voucher.
                            Voucher voucher = (Voucher)c.getInstance();
                            mFragmentReplacer.replaceFragment(VoucherDetailFragment.newInstance(voucher));
                        }
                    }
                }
            });
        }
        mViewPager.setAdapter(mAdapter);
    }

    // Page contents: Jalvafen cards, other cards, vouchers
    private CardGetter[][] getCardsArray()
    {
        Card[] arrCards = new Card[mCards.size()];
        mCards.toArray(arrCards);
        CardGetter[][] arr = new CardGetter[3][];
        if (mCards != null) {
            arr[0] = Card.getJalvafenCard(arrCards);
            arr[1] = Card.getNonJalvafenCard(arrCards);
            arr[2] = mVoucher;
        }
        return arr;
    }

    /**
     * Issues at most one fetch. Cards come first, and their success callback starts the voucher
     * fetch. If cards are restored, only missing vouchers are requested, and if both are restored
     * nothing is fetched.
     */
    private void startServices() {
        if (!mReceivedCards) {
            mCardsReceiver.register(getActivity());
            GetCardsService.startService(getActivity());
        } else if (!mReceivedVoucher) {
            // Cards were restored before their vouchers arrived, so the vouchers are asked for here.
            mVouchersReceiver.register(getActivity());
            GetVouchersServices.startService(getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only received data is written. A missing key later makes onCreate leave the matching
        // flag false, and startServices then fetches that data.
        if (mReceivedCards) {
            Card[] arrCards = new Card[mCards.size()];
            mCards.toArray(arrCards);
            Bundle car = new Bundle();
            Card.addCardsToBundle(arrCards, car);
            outState.putBundle(CARDS_KEY, car);
        }
        if (mReceivedVoucher) {
            Bundle bundle = new Bundle();
            Voucher.addVouchersToBundle(mVoucher, bundle);
            outState.putBundle(VOUCHERS_KEY, bundle);
        }
    }

    @Override
    public void onDestroy() {
        // All four receivers are unregistered here in onDestroy, matching their creation in
        // onCreate. The card and voucher receivers may never have been registered if their data
        // was restored.
        super.onDestroy();
        mCardsReceiver.unregister(getActivity());
        mVouchersReceiver.unregister(getActivity());
        mRemoveReceiver.unregister(getActivity());
        mEditReceiver.unregister(getActivity());
    }

    @Override
    public boolean isSubFragment() {
        return false;
    }

    @Override
    public String getTitle(Context c) {
        // The title comes from the my_cards string of the given context.
        return c.getString(R.string.my_cards);
    }

    @Override
    public NavigationItems getParent() {
        // Reports MY_CARDS as the navigation item this screen belongs to.
        return NavigationItems.MY_CARDS;
    }
}
