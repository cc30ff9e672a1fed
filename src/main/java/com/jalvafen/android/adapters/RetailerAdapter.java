package com.jalvafen.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.communication.receivers.FollowRetailerReceiver;
import com.jalvafen.android.communication.services.FollowRetailerService;
import com.jalvafen.android.comparators.RetailerComparator;
import com.jalvafen.android.data.FilterData;
import com.jalvafen.android.data.Retailer;
import com.jalvafen.android.interfaces.FilterAction;
import com.jalvafen.android.views.LoadingImageSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Shows retailers, filtered from mOriginalItems into mItems. Follow buttons are tracked by
 * retailer id so the follow service result can update them.
 */
public class RetailerAdapter extends BaseAdapter implements FilterAction {
	private static final int RESOURCE_ID = R.layout.item_retailer;
	private final ImageFetcher mCache;
	private final Context mContext;
	private Retailer[] mOriginalItems;
	private ArrayList<Retailer> mItems;
	private FollowRetailerReceiver mFollowReceiver;
	// map that associate retailerId with the Retailer of each follow request still
	// waiting for its service result
	private Hashtable<Integer, Retailer> mFollowTable = new Hashtable<Integer, Retailer>();

	/**
	 * items may be null; the list then stays empty until setRetailers is called.
	 */
	public RetailerAdapter(Context context, ImageFetcher cache, Retailer[] items) {
		super();

		mCache = cache;
		mContext = context;
		mOriginalItems = items;
		mItems = new ArrayList<Retailer>();

		if (mOriginalItems != null) {
			fillItems(mOriginalItems);
		}

		createReceivers();
	}

	/**
	 * The follow receiver is also unregistered once no follow request is waiting for its result.
	 */
	@Override
	protected void finalize() throws Throwable {
		// destroy receivers
		if (mFollowReceiver != null) {
			mFollowReceiver.unregister(mContext);
		}
		// call superclass.
		super.finalize();
	}

	/**
	 * Replaces the current retailers with new ones. The retailer named "Jalvafen" is removed from the list. New retailers
	 * are also sorted by following state to display following retailers first.
	 * 
	 * @param retailers
	 *            List of Retailers
	 */
	public void setRetailers(Retailer[] retailers) {
		// retailers must not be null, and every retailer needs a non-null name, or this throws.
		mItems.clear();
		mOriginalItems = retailers;

		List<Retailer> l = new ArrayList<Retailer>(Arrays.asList(retailers));
		// remove category for adding retailer
		Iterator<Retailer> i = l.iterator();

		while (i.hasNext()) {
			Retailer r = i.next(); // must be called before you can call i.remove()

			// Exact, case-sensitive match: "jalvafen" is kept.
			if (r.getName().equals("Jalvafen")) {
				i.remove();
			}
		}

		mOriginalItems = l.toArray(new Retailer[l.size()]);

		// sort retailers (the one following should be at the top)
		Arrays.sort(mOriginalItems, new Comparator<Retailer>() {
			@Override
			public int compare(Retailer lhs, Retailer rhs) {
				Boolean lhb = new Boolean(lhs.isFollowing());
				Boolean rhb = new Boolean(rhs.isFollowing());

				return rhb.compareTo(lhb);
			}
		});

		fillItems(mOriginalItems);
		this.notifyDataSetChanged();
	}

	@Override
	public void applyFilter(String searchText, FilterData filter) {
		mItems.clear();
		// Always filters from mOriginalItems, so successive filters replace each other rather than
		// narrowing further.
		fillItems(mOriginalItems, searchText, filter);
		this.notifyDataSetChanged();
	}

	@Override
	public void cancelFilter() {
		mItems.clear();
		fillItems(mOriginalItems);
		this.notifyDataSetChanged();
	}

	public Retailer[] getRetailers() {
		return mOriginalItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Retailer getItem(int position) {
		return (mItems.get(position));
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever a filter changes the list.
		return (position);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		Retailer item = getItem(position);

		if (v == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(RESOURCE_ID, parent, false);
			holder.text = (TextView) v.findViewById(R.id.IV_retailer_text);

			holder.image = new LoadingImageSwitcher(mContext, v, R.id.loading_layout_retailer, R.id.IV_retailer);
			holder.followed = (ImageView) v.findViewById(R.id.IV_retailer_followed);
			holder.followed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is reset on every bind, so a recycled row acts on the retailer it
					// currently shows.
					Retailer retailer = (Retailer) v.getTag();

					// The request is kept by retailer id; its result updates that retailer and
					// whichever row shows it then.
					mFollowTable.put(retailer.getId(), retailer);
					// disable the button in order to avoid multiple clicks
					v.setEnabled(false);

					// toggle following state and send the follow/unfollow request
					retailer.setIsFollowing(!retailer.isFollowing());
					startFollowingService(retailer.getId(), retailer.isFollowing());
				}
			});

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		mCache.loadImageId(item.getMainLogo(), holder.image);

		if (item.isFollowing()) {
			holder.followed.setImageResource(R.drawable.ic_followed_enable);
		} else {
			holder.followed.setImageResource(R.drawable.ic_followed_disable);
		}
		// A recycled row's button stays disabled only while its own retailer's request runs.
		holder.followed.setEnabled(!mFollowTable.containsKey(item.getId()));

		holder.text.setText(item.getName());
		// Must follow the image update so the click listener reads the retailer bound to this row.
		holder.followed.setTag(item);

		return (v);
	}

	private void createReceivers() {
		mFollowReceiver = new FollowRetailerReceiver() {
			@Override
			public void onSuccess(int retailerId, boolean follow) {

				// Results for retailers never clicked in this adapter find no request and are
				// ignored.
				Retailer retailer = mFollowTable.remove(retailerId);

				if (retailer != null) {
					retailer.setIsFollowing(follow);
					notifyDataSetChanged();
				}
				if (mFollowTable.isEmpty()) {
					mFollowReceiver.unregister(mContext);
				}
			}

			@Override
			public void onError(int retailerId, String error) {
				Retailer retailer = mFollowTable.remove(retailerId);

				if (retailer != null) {
					// The server kept the old state, so the toggle made on the tap is undone.
					retailer.setIsFollowing(!retailer.isFollowing());
					notifyDataSetChanged();
				}
				if (mFollowTable.isEmpty()) {
					mFollowReceiver.unregister(mContext);
				}
			}
		};
	}

	private void startFollowingService(int retailerId, boolean follow) {
		// Registers the receiver on a follow or unfollow request; it stays registered until no
		// request is waiting.
		mFollowReceiver.register(mContext);

		if (follow) {
			FollowRetailerService.startFollowService(mContext, retailerId);
		} else {
			FollowRetailerService.startUnfollowService(mContext, retailerId);
		}
	}

	private void fillItems(Retailer[] retailer) {
		fillItems(retailer, null, null);
	}

	/**
	 * Appends to mItems, so callers clear it first. A null searchText or filter skips that check.
	 * Without a filter the source order is kept.
	 */
	private void fillItems(Retailer[] retailer, String searchText, FilterData filter) {
		if (retailer != null) {
			boolean needAdd;

			for (Retailer item : retailer) {
				needAdd = true;

				if (searchText != null) {
					needAdd = isSatisfySearch(item, searchText);
				}

				if (needAdd && filter != null) {
					needAdd = filter.isRetailerSatisfy(item);
				}

				if (needAdd) {
					mItems.add(item);
				}
			}

			if (filter != null) {
				Collections.sort(mItems, new RetailerComparator(filter.getFilterSort()));
			}
		}
	}

	private boolean isSatisfySearch(Retailer retailer, String value) {
		boolean result = false;

		// An empty or null search text matches nothing, so filtering with "" empties the list.
		if (retailer != null && value != null && !value.isEmpty()) {
			String s = value.toLowerCase();

			if (retailer.getName().toLowerCase().contains(s) || retailer.getLongName().toLowerCase().contains(s)) {
				result = true;
			}
		}

		return (result);
	}

	private static class ViewHolder {
		TextView text;
		LoadingImageSwitcher image;
		ImageView followed;
	}
}
