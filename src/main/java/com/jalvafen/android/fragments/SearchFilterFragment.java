/*
 * Edits a filter object shared with a provider: the sort order, retailers, price range and
 * categories used by a search screen. The provider is the object passed to newInstance, or after
 * recreation the target fragment or host activity, and every control writes into its FilterData
 * instance. onCreateView builds the views and receivers, and onActivityCreated starts the retailer
 * fetch, while a LoadingSwitcher covers the form until a receiver answers. The apply button calls
 * filterUpdated and goes back. The cancel menu item first resets the provider's data and then does
 * the same.
 */
package com.jalvafen.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;
import com.jalvafen.android.R;
import com.jalvafen.android.adapters.RetailerMultiChoiceAdapter;
import com.jalvafen.android.communication.receivers.GetAllRetailersReceiver;
import com.jalvafen.android.communication.receivers.GetCategoriesReceiver;
import com.jalvafen.android.communication.services.GetAllRetailersService;
import com.jalvafen.android.communication.services.GetCategoriesService;
import com.jalvafen.android.data.Category;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.enums.FilterSort;
import com.jalvafen.android.interfaces.FilterDataProvide;
import com.jalvafen.android.interfaces.FragmentReplacer;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;
import com.jalvafen.android.interfaces.TitleSetter;
import com.jalvafen.android.views.LoadingSwitcher;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * SearchFilterFragment
 * <p/>
 * Lets the user choose sorting, categories, retailers and price range
 * for the search screen. Or if filter was opened from a retailers page - only
 * her relevant categories
 * <p/>
 * Changes selections in the FilterDataProvide - by default the activity
 * that hosts this fragment.
 */
public class SearchFilterFragment extends BaseCacheFragment implements TitleSetter, SubFragmentIdentifier {

    public static final String CATEGORY_IDS_KEY = "categoryIdsKey";

    /**
     * Label shown in place of the number when a price pin or the upper price text sits at index
     * 501.
     */
    private static final String INFINITY_SIGN = "\u221e";

    /**
     * Argument key for the nested bundle in which newInstance stores the retailer; onCreate
     * rebuilds mCurrentRetailer from it.
     */
    private static final String RETAILER_KEY = "retailerIdKey";

    /**
     * Set in onCreateView from the provider, or created and handed to it when the provider has
     * none; every dialog and the spinner edit this object.
     */
    private FilterData mFilterData = null;
    private View mRoot = null;
    private View mContainer = null;
    private View mLoadingLayout = null;
    /**
     * Swaps between the loading layout and the filter container; it is null until onCreateView,
     * which is why showProgress and hideProgress check it.
     */
    private LoadingSwitcher mLoadingSwitcher;

    private ArrayList<Category> mCategories = null;
    /**
     * These flags stop a second fetch once a receiver has succeeded; onError leaves them false, so
     * a later start fetches again.
     */
    private boolean mReceivedRetailers;
    private ArrayList<Retailer> mRetailers = null;
    private boolean mReceivedCategories = false;
    private GetCategoriesReceiver mGetCategoriesReceiver;
    private FilterDataProvide mFilterDataProvide = null;
    private GetAllRetailersReceiver mGetAllRetailersReceiver;
    /**
     * Non-null only when the fragment was built by the three-argument newInstance. It hides the
     * retailer row, skips the retailer fetch and scopes categories to this retailer.
     */
    private Retailer mCurrentRetailer = null;
    /**
     * Filled by the categories receiver only when a current retailer exists; it stays null until
     * categories arrive and is passed as-is to the categories screen.
     */
    private ArrayList<Integer> mCurrentCategoryIds = null;

    private FragmentReplacer mFragmentReplacer;

    /**
     * Used by the framework when it recreates the fragment; onCreate then recovers the provider
     * and replacer.
     */
    public SearchFilterFragment() {
        mFragmentReplacer = null;
    }

    /**
     * Only newInstance uses this constructor. Across recreation a provider that is a fragment is
     * kept as the target fragment, and onCreate takes the replacer from the activity.
     */
    @SuppressLint("ValidFragment")
    private SearchFilterFragment(FilterDataProvide filterDataProvide) {
        mFilterDataProvide = filterDataProvide;
        mFragmentReplacer = null;
        if (filterDataProvide instanceof Fragment) {
            setTargetFragment((Fragment) filterDataProvide, 0);
        }
    }

    /**
     * retailer must be non-null, because addToBundle is called on it before it is stored under
     * RETAILER_KEY.
     */
    public static SearchFilterFragment newInstance(FilterDataProvide filterDataProvide, Retailer retailer, FragmentReplacer fragmentReplacer) {
        SearchFilterFragment fragment = new SearchFilterFragment(filterDataProvide);
        fragment.mFragmentReplacer = fragmentReplacer;
        Bundle args = new Bundle();
        Bundle ret = new Bundle();
        retailer.addToBundle(ret);
        args.putBundle(RETAILER_KEY, ret);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments bundle is set, so getArguments() returns null in onCreate and mCurrentRetailer
     * stays null.
     */
    public static SearchFilterFragment newInstance(FilterDataProvide filterDataProvide, FragmentReplacer fragmentReplacer) {
        SearchFilterFragment fragment = new SearchFilterFragment(filterDataProvide);
        fragment.mFragmentReplacer = fragmentReplacer;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the cancel item would not
        // appear.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null && args.containsKey(RETAILER_KEY)) {
            mCurrentRetailer = new Retailer(args.getBundle(RETAILER_KEY));
        }
        // Falls back to the target fragment only when no provider survived in the field, which is
        // the case after recreation through the no-arg constructor.
        if (mFilterDataProvide == null && getTargetFragment() instanceof FilterDataProvide) {
            mFilterDataProvide = (FilterDataProvide) getTargetFragment();
        }
        if (mFragmentReplacer == null && getActivity() instanceof FragmentReplacer) {
            mFragmentReplacer = (FragmentReplacer) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_search_filter, container, false);

        // This must run before initViewSortBy, which reads the sort ordinal from mFilterData. A
        // null result gets a fresh FilterData that is also given to the provider, so both refer to
        // one object.
        mFilterData = getFilterDataProvide().getFilterData();
        if (mFilterData == null) {
            mFilterData = new FilterData();
            getFilterDataProvide().setFilterData(mFilterData);
        }

        mLoadingLayout = mRoot.findViewById(R.id.loading_layout);
        mContainer = mRoot.findViewById(R.id.filter_container);
        mLoadingSwitcher = new LoadingSwitcher(getActivity(), mLoadingLayout, mContainer, true);

        //Init views
        initViewSortBy();
        initViewCategory();
        initViewRetail();
        initViewPrice();
        // Apply passes the edits made so far to the provider and then pops this screen. The
        // activity check skips the back step when the fragment is already detached.
        Button button = (Button) mRoot.findViewById(R.id.apply_filter);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFilterDataProvide().filterUpdated();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // The receivers must exist before onActivityCreated calls startRetailersServices, which
        // registers one of them.
        createReceivers();

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When a current retailer is set, this only shows and then hides progress, because that
        // retailer's page needs no retailer list.
        startRetailersServices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.cancel_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_cancel:
                // Resetting before filterUpdated makes the provider rerun with cleared filters
                // rather than with the edits made here.
                getFilterDataProvide().resetFilterData();
                getFilterDataProvide().filterUpdated();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private FilterDataProvide getFilterDataProvide() {
        // A provider passed to newInstance that is not a fragment is lost when the fragment is
        // recreated through the no-arg constructor. The host activity is then used, and it must
        // implement FilterDataProvide or the cast throws.
        return (mFilterDataProvide == null ? (FilterDataProvide) getActivity() : mFilterDataProvide);
    }

    private void initViewSortBy() {
        if (mRoot != null) {
            final Spinner sortBy = (Spinner) mRoot.findViewById(R.id.filter_sort_by);
            // The entries in R.array.filter_by must follow FilterSort's declaration order, since
            // positions and ordinals are mapped to each other in both directions.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.filter_by, android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            sortBy.setAdapter(adapter);

            if (mFilterData != null) {
                // For example, ordinal 2 selects the third spinner entry.
                sortBy.setSelection(mFilterData.getFilterSort().ordinal());
            }

            sortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mFilterData != null) {
                        // A position beyond the number of FilterSort constants would throw here,
                        // so the array may not have more entries than the enum.
                        mFilterData.setFilterSort(FilterSort.values()[position]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Tapping the icon opens the spinner's dropdown just as tapping the spinner itself
            // does.
            ImageView imageView = (ImageView) mRoot.findViewById(R.id.filter_sort_by_icon);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortBy.performClick();
                }
            });
        }
    }

    private void initViewPrice() {
        if (mRoot != null) {
            // Both the row area and its image open the same price dialog.
            View view = mRoot.findViewById(R.id.price_click_area);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectPriceDialog();
                }
            });
            final ImageView imageView = (ImageView) mRoot.findViewById(R.id.price_click_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectPriceDialog();
                }
            });
        }
    }

    private void initViewRetail() {
        if (mRoot != null) {
            final View view = mRoot.findViewById(R.id.retail_click_area);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectRetailDialog();
                }
            });
            final ImageView imageView = (ImageView) mRoot.findViewById(R.id.retail_click_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectRetailDialog();
                }
            });

            // Only the click area is hidden; the image keeps its listener.
            if (mCurrentRetailer != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void initViewCategory() {
        if (mRoot != null) {
            View view = mRoot.findViewById(R.id.category_click_area);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCategories();
                }
            });
            ImageView imageView = (ImageView) mRoot.findViewById(R.id.category_click_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCategories();
                }
            });
        }
    }

    private void openCategories() {
        // With no replacer, tapping categories does nothing.
        if (mFragmentReplacer != null) {
            String name = CategoriesFirstLevelFragment.class.getSimpleName();
            // With a retailer, the categories screen gets that retailer's id. Otherwise it gets
            // mCurrentCategoryIds, which may be null or empty.
            if (mCurrentRetailer != null) {
                mFragmentReplacer.replaceFragment(CategoriesFirstLevelFragment.newInstance(true, mCurrentRetailer.getId(), getFilterDataProvide()),
                        name, true, name);
            } else {
                mFragmentReplacer.replaceFragment(CategoriesFirstLevelFragment.newInstance(true, mCurrentCategoryIds, getFilterDataProvide()),
                        name, true, name);
            }
        }
    }

    private void showSelectRetailDialog() {
        // Until retailers have loaded with at least one entry, tapping the retailer row does
        // nothing.
        if (mRetailers != null && mRetailers.size() > 0) {

            if (mCurrentRetailer != null) {
                // Puts the current retailer's id into the selection before the dialog opens, so
                // its row starts out checked.
                mFilterData.getRetailsIds().add(mCurrentRetailer.getId());
            }

            RetailerMultiChoiceAdapter adapter = new RetailerMultiChoiceAdapter(getActivity(), mRetailers, mCurrentRetailer, getImageFetcher());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.filter_retail_dialog_title);
            // The listener passed here is null; row clicks are handled by the list view listener
            // set below.
            builder.setAdapter(adapter, null);
            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel empties the whole retailer selection rather than restoring the state
                    // from before the dialog opened.
                    mFilterData.getRetailsIds().clear();
                }
            });

            AlertDialog alert = builder.create();
            // Rows must not take focus, or clicks would not reach onItemClick. Multiple choice
            // mode makes the list toggle a row's check state before the listener reads it.
            alert.getListView().setItemsCanFocus(false);
            alert.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
                    boolean isChecked = textView.isChecked();

                    // Disabled rows leave the selection unchanged, and the contains checks keep
                    // each id listed at most once.
                    if (mFilterData != null && textView.isEnabled()) {
                        Retailer item = mRetailers.get(position);
                        if (isChecked) {
                            if (!mFilterData.getRetailsIds().contains(item.getId())) {
                                mFilterData.getRetailsIds().add(item.getId());
                            }
                        } else {
                            if (mFilterData.getRetailsIds().contains(item.getId())) {
                                // Boxing to Integer selects remove(Object), so an id of 7 removes
                                // the value 7 instead of the element at index 7.
                                mFilterData.getRetailsIds().remove((Integer) item.getId());
                            }
                        }
                    }
                }
            });
            alert.show();
            // Once the dialog is showing, row i is checked exactly when retailer i's id is already
            // in the selection.
            for (int i = 0; i < mRetailers.size(); i++) {
                if (mFilterData.getRetailsIds() != null && mFilterData.getRetailsIds().contains(mRetailers.get(i).getId())) {
                    alert.getListView().setItemChecked(i, true);
                } else {
                    alert.getListView().setItemChecked(i, false);
                }
            }
        }
    }

    private void showSelectPriceDialog() {
        final Context context = getActivity();
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_range_bar, null);

        final TextView minText = (TextView) view.findViewById(R.id.TV_min);
        final TextView maxText = (TextView) view.findViewById(R.id.TV_max);
        final RangeBar rangeBar = (RangeBar) view.findViewById(R.id.rangebar);

        rangeBar.setPinColor(getResources().getColor(R.color.jalvafen_main));
        rangeBar.setBarColor(getResources().getColor(R.color.jalvafen_dark));
        rangeBar.setSelectorColor(getResources().getColor(R.color.jalvafen_dark));
        rangeBar.setTickColor(getResources().getColor(R.color.jalvafen_dark));
        rangeBar.setConnectingLineColor(getResources().getColor(R.color.jalvafen_dark));

        rangeBar.setPinRadius(getResources().getDimension(R.dimen.pin_radius));

        if (mFilterData != null && mFilterData.getFilterPrices() != null) {
            // Restores the pins from saved prices; without them the range bar keeps its layout
            // defaults.
            rangeBar.setRangePinsByValue(mFilterData.getFilterPrices().getMinValue(), mFilterData.getFilterPrices().getMaxValue());
        }

        rangeBar.setPinTextListener(new RangeBar.OnRangeBarTextListener() {
            @Override
            public String getPinValue(RangeBar rangeBar, int value) {
                // Pin labels are the index as text, so 120 becomes "120" and 501 becomes the
                // infinity label.
                String result = String.valueOf(value);
                if (value == 501) {
                    result = INFINITY_SIGN;
                }
                return result;
            }
        });

        rangeBar.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String val) {
                // Every label except the infinity one gets the price sign prefix, so "120" is
                // shown as that sign followed by 120.
                return (val == INFINITY_SIGN ? val : context.getString(R.string.price_sign) + val);
            }
        });

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Both texts are built from pin indices, not value strings. With pins at 0 and 501
                // they read as the price sign followed by 0, and as the infinity label.
                minText.setText(context.getString(R.string.price_sign) + leftPinIndex);
                if (rightPinIndex == 501) {
                    maxText.setText(INFINITY_SIGN);
                } else {
                    maxText.setText(context.getString(R.string.price_sign) + rightPinIndex);
                }
            }
        });

        // Fills both texts for the initial pins, since the change listener only fires on later
        // moves.
        minText.setText(context.getString(R.string.price_sign) + rangeBar.getLeftIndex());
        if (rangeBar.getRightIndex() == 501) {
            maxText.setText(INFINITY_SIGN);
        } else {
            maxText.setText(context.getString(R.string.price_sign) + rangeBar.getRightIndex());
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.filter_price_dialog_title);
        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the pin indices as the price bounds. When the filter has no FilterPrices
                // object, the choice is dropped.
                if (mFilterData.getFilterPrices() != null) {
                    mFilterData.getFilterPrices().setMinValue(rangeBar.getLeftIndex());
                    mFilterData.getFilterPrices().setMaxValue(rangeBar.getRightIndex());
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the stored price range instead of keeping the values from before
                // the dialog opened.
                mFilterData.getFilterPrices().clear();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds both receivers. Each callback is ignored unless the fragment is visible, so a late
     * reply does not touch a hidden or detached screen.
     */
    private void createReceivers() {
        //Categories
        mGetCategoriesReceiver = new GetCategoriesReceiver(true) {
            @Override
            public void onSuccess(Category[] categories) {
                if (isVisible()) {
                    mReceivedCategories = true;
                    mCategories = new ArrayList<Category>();
                    // Lists are rebuilt on every success and null entries are skipped. Category
                    // ids are collected only for the retailer-scoped case.
                    mCurrentCategoryIds = new ArrayList<Integer>();
                    if (categories != null && categories.length > 0) {
                        for (Category item : categories) {
                            if (item != null) {
                                mCategories.add(item);
                                if (mCurrentRetailer != null) {
                                    mCurrentCategoryIds.add(item.getId());
                                }
                            }
                        }
                    }
                    // in case from specific retail, retails was never called
                    if (mCurrentRetailer == null) {
                        // Without a current retailer, a categories reply, whether success or
                        // error, chains into the retailer fetch. With one, it ends the loading
                        // state.
                        startRetailersServices();
                    } else {
                        hideProgress();
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (isVisible()) {
                    if (mCurrentRetailer == null) {
                        startRetailersServices();
                    } else {
                        hideProgress();
                    }
                }
            }
        };

        //Receiver - retailers
        mGetAllRetailersReceiver = new GetAllRetailersReceiver(true) {
            @Override
            public void onSuccess(Retailer[] retailers) {
                if (isVisible()) {
                    mReceivedRetailers = true;
                    // An empty or null array yields an empty list, which keeps the retailer dialog
                    // from opening.
                    mRetailers = new ArrayList<Retailer>();
                    if (retailers != null && retailers.length > 0) {
                        for (Retailer item : retailers) {
                            if (item != null) {
                                mRetailers.add(item);
                            }
                        }
                    }
                    hideProgress();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // An error only ends the loading state; mRetailers keeps its old value.
                if (isVisible()) {
                    hideProgress();
                }
            }
        };
    }

    /**
     * Registers the receiver and starts a categories fetch, scoped to the current retailer's id
     * when one is set. If categories already arrived, it only shows and then hides progress.
     */
    private void startCategoryServices() {
        showProgress();
        if (!mReceivedCategories) {
            mGetCategoriesReceiver.register(getActivity());
            if (mCurrentRetailer != null) {
                GetCategoriesService.startCategoriesService(getActivity(), String.valueOf(mCurrentRetailer.getId()));
            } else {
                GetCategoriesService.startCategoriesService(getActivity());
            }
        } else {
            hideProgress();
        }
    }

    /**
     * Shows progress, then either starts the retailer fetch or hides progress at once. The fetch
     * runs only when no retailers have arrived and no current retailer is set.
     */
    private void startRetailersServices() {
        showProgress();
        if (!mReceivedRetailers && mCurrentRetailer == null) {
            mGetAllRetailersReceiver.register(getActivity());
            GetAllRetailersService.startService(getActivity());
        } else {
            hideProgress();
        }
    }

    private void showProgress() {
        if (mLoadingSwitcher != null) {
            // showProgress and hideProgress differ only in the first argument passed to
            // setOtherShown.
            mLoadingSwitcher.setOtherShown(false, true);
        }
    }

    private void hideProgress() {
        if (mLoadingSwitcher != null) {
            mLoadingSwitcher.setOtherShown(true, true);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.search_filter_title);
    }

    @Override
    public boolean isSubFragment() {
        // Always true, so hosts treat this screen as a sub-screen.
        return true;
    }
}
