/*
 * Shows a single offer across a small pager, with one page for each OfferPagerEnum constant, and
 * keeps each inflated page in a map so the offer page (Title) and the countdown page (Dislike) can
 * be refreshed later. setOffer stores the offer and fills the Title page, and instantiateItem
 * fills it when that page is created, so either may happen first. Taps on the like and dislike
 * areas go to the listener, and the public timer methods later report the applied like or dislike
 * back to it. Timer tasks run on a background Timer thread, so every view change they cause is
 * posted through a Handler. mCurrentTimerTask is shared state that allows only one pending like or
 * dislike task at a time.
 */
package com.jalvafen.android.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.cache.ImageFetcher;
import com.jalvafen.android.data.Offer;
import com.jalvafen.android.enums.OfferPagerEnum;
import com.jalvafen.android.main.Constants;
import com.jalvafen.android.views.LoadingImageSwitcher;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class OfferPageAdapter extends PagerAdapter {
	/**
	 * Shared by all instances and used for both the actual and the original price text.
	 */
	private static DecimalFormat mDecimalFormat  = new DecimalFormat(Constants.PRICE_FORMAT);

	private static final int SECOND = 1000;
	private static final int TIME_LIKE_DELAY = SECOND;
	private static final int TIME_DISLIKE_SECOND_DELAY = 3;
	/**
	 * 3 * 1000 = 3000 ms; the dislike task compares elapsed time against this.
	 */
	private static final int TIME_DISLIKE_DELAY = TIME_DISLIKE_SECOND_DELAY * SECOND;

	private Context mContext;
	/**
	 * Holds the latest layout for each page constant; a re-instantiated page replaces its entry,
	 * and destroyItem never removes it.
	 */
	private HashMap<OfferPagerEnum, View> mView = new HashMap<OfferPagerEnum, View>();
	private final ImageFetcher mImageFetcher;

	private Offer mOffer = null;
	/**
	 * Created lazily by whichever start method runs first, then reused by both.
	 */
	private Timer mTimer;

	public interface OfferPageAdapterListener {
		public void onDislikeApply(OfferPageAdapter aOfferPageAdapter, Offer aOffer);

		public void onDislikeClick(OfferPageAdapter aOfferPageAdapter, Offer aOffer);

		public void onLikeApply(OfferPageAdapter aOfferPageAdapter, Offer aOffer);

		public void onLikeClick(OfferPageAdapter aOfferPageAdapter, Offer aOffer);

		void onClick(OfferPageAdapter aOfferPageAdapter, Offer aOffer);
	}

	private OfferPageAdapterListener mListener;

	/**
	 * Non-null while a like or dislike task is pending; both start methods do nothing while it is
	 * set.
	 */
	private TimerTask mCurrentTimerTask = null;

	/**
	 * Milliseconds counted by the dislike task, reset to 0 each time a dislike countdown starts.
	 */
	private long mTimeElapsed = 0;

	private ViewPager mViewPager = null;

	private Handler mHandler = null;

	public OfferPageAdapter(Context context, ViewPager aViewPager, ImageFetcher aImageFetcher, OfferPageAdapterListener aListener) {
		super();

		mContext = context;
		mImageFetcher = aImageFetcher;
		mListener = aListener;
		mViewPager = aViewPager;

		// Created on the constructing thread, so posted runnables run on that thread's Looper
		// rather than on the Timer thread.
		mHandler = new Handler();
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	/**
	 * Shows 3 at once, then ticks each second after a 1 s delay: 1000 ms shows 2, 2000 shows 1,
	 * 3000 shows 0 (not yet > 3000), and at 4000 it cancels itself and applies the dislike.
	 */
	public void startDislikeTimer() {
		if (mCurrentTimerTask == null) {
			if (mTimer == null) {
				mTimer = new Timer();
			}

			mCurrentTimerTask = new TimerTask() {
				@Override
				public void run() {
					mTimeElapsed = mTimeElapsed + SECOND;

					if (mTimeElapsed > TIME_DISLIKE_DELAY) {
						// Locked like stopTimer; the identity check stops a task that was
						// cancelled and then replaced from clearing the newer task.
						synchronized (OfferPageAdapter.this) {
							cancel();
							if (mCurrentTimerTask == this) {
								mCurrentTimerTask = null;
							}
						}

						// Runs on the Timer thread outside the lock; updateLikeView posts the icon
						// refresh to the Handler.
						if (mListener != null) {
							mListener.onDislikeApply(OfferPageAdapter.this, mOffer);
							updateLikeView();
						}
					} else {
						int lSecond = (int) ((TIME_DISLIKE_DELAY - mTimeElapsed) / SECOND);
						updateDislikeView(lSecond);
					}
				}
			};

			updateDislikeView(TIME_DISLIKE_SECOND_DELAY);
			mTimeElapsed = 0;
			mTimer.scheduleAtFixedRate(mCurrentTimerTask, SECOND, SECOND);
		}
	}

	/**
	 * Refreshes the icons at once, then runs a single time after TIME_LIKE_DELAY to apply the like
	 * and refresh again.
	 */
	public void startLikeTimer() {
		if (mCurrentTimerTask == null) {
			if (mTimer == null) {
				mTimer = new Timer();
			}

			mCurrentTimerTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (OfferPageAdapter.this) {
						cancel();
						if (mCurrentTimerTask == this) {
							mCurrentTimerTask = null;
						}
					}

					mListener.onLikeApply(OfferPageAdapter.this, mOffer);
					updateLikeView();
				}
			};

			updateLikeView();
			mTimer.schedule(mCurrentTimerTask, TIME_LIKE_DELAY);
		}
	}

	/**
	 * TimerTask.cancel stops future runs only, so a run already in progress still completes its
	 * apply callback.
	 */
	public void stopTimer() {
		synchronized (this) {
			if (mCurrentTimerTask != null) {
				mCurrentTimerTask.cancel();
				mCurrentTimerTask = null;
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// Position indexes the enum constants, so pages follow declaration order and getCount
		// matches.
		OfferPagerEnum customPagerEnum = OfferPagerEnum.values()[position];
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated without attaching and then added explicitly; the layout itself is the key
		// object, matching the identity test in isViewFromObject.
		final ViewGroup layout = (ViewGroup) inflater.inflate(customPagerEnum.getLayoutResId(), collection, false);

		collection.addView(layout);

		mView.put(customPagerEnum, layout);
		// Fills the Title page at once if an offer is already set; otherwise setOffer fills it
		// later.
		if (customPagerEnum == OfferPagerEnum.Title) {
			updateOfferView();
		}

		return layout;
	}

	/**
	 * Returns null for pages not yet instantiated, and callers then skip the update.
	 */
	private View getView(OfferPagerEnum type) {
		if (mView.containsKey(type)) {
			return mView.get(type);
		} else {
			return null;
		}
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// Detaches the page but leaves its entry in mView.
		collection.removeView((View) view);
	}

	@Override
	public int getCount() {
		return OfferPagerEnum.values().length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void setOffer(Offer aOffer) {
		mOffer = aOffer;
		updateOfferView();
	}

	/**
	 * On the first call for a layout, builds the holder, caches it in the view tag and registers
	 * the listeners; later calls only rebind data. The image source is chosen in order: the first
	 * entry of the image id list, else the image URL, else the single image id.
	 */
	private void updateOfferView() {
		if (mOffer != null) {
			View view = getView(OfferPagerEnum.Title);

			if (view != null) {
				ViewOfferHolder holder;

				if (view.getTag() != null && view.getTag() instanceof ViewOfferHolder) {
					holder = (ViewOfferHolder) view.getTag();
				} else {
					holder = new ViewOfferHolder();

					holder.title = (TextView) view.findViewById(R.id.TV_offer_title);
					holder.description = (TextView) view.findViewById(R.id.TV_offer_description);
					holder.image = new LoadingImageSwitcher(mContext, view, R.id.loading_layout_offer, R.id.IV_offer);
					holder.retailer = new LoadingImageSwitcher(mContext, view, R.id.loading_layout_retailer, R.id.IV_retailer);
					holder.price = (TextView) view.findViewById(R.id.TV_offer_price);
					holder.oldPrice = (TextView) view.findViewById(R.id.TV_offer_old_price);
					holder.like = (ImageView) view.findViewById(R.id.like);
					holder.dislike = (ImageView) view.findViewById(R.id.dislike);
					holder.dislikeClickArea = view.findViewById(R.id.dislike_click_area);
					holder.likeClickArea = view.findViewById(R.id.like_click_area);

					holder.dislikeClickArea.setOnClickListener(mOnClickListener);
					holder.likeClickArea.setOnClickListener(mOnClickListener);

					view.setTag(holder);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onClick(OfferPageAdapter.this, mOffer);
							}
						}
					});

					final ViewOfferHolder copyHolder = holder;

					// Reads mOffer when the view attaches, not when the listener is registered, so
					// an image missing after a page is re-attached is reloaded for the current
					// offer.
					copyHolder.image.getOther().addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

						@Override
						public void onViewAttachedToWindow(View v) {
							if (copyHolder.image.getOther().getDrawable() == null) {
								if (mOffer.getImageIds() != null && mOffer.getImageIds().size() > 0) {
									mImageFetcher.loadImageId(mOffer.getImageIds().get(0), copyHolder.image, true);
								} else {
									if (mOffer.getImageUrl() != null) {
										mImageFetcher.loadImage(mOffer.getImageUrl(), copyHolder.image);
									} else {
										mImageFetcher.loadImageId(mOffer.getImageId(), copyHolder.image, true);
									}
								}
							}
						}

						@Override
						public void onViewDetachedFromWindow(View v) {
						}
					});

					copyHolder.retailer.getOther().addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

						@Override
						public void onViewAttachedToWindow(View v) {
							if (copyHolder.retailer.getOther().getDrawable() == null) {
								mImageFetcher.loadImageId(mOffer.getRetailerLogoId(), copyHolder.retailer);
							}
						}

						@Override
						public void onViewDetachedFromWindow(View v) {
						}
					});
				}

				// Always true at this point, since both branches above assign a holder.
				if (holder != null) {
					holder.title.setText(mOffer.getTitle());
					holder.description.setText(mOffer.getDescription());
					if (mOffer.getImageIds() != null && mOffer.getImageIds().size() > 0) {
						mImageFetcher.loadImageId(mOffer.getImageIds().get(0), holder.image, true);
					} else {
						if (mOffer.getImageUrl() != null) {
							mImageFetcher.loadImage(mOffer.getImageUrl(), holder.image);
						} else {
							mImageFetcher.loadImageId(mOffer.getImageId(), holder.image, true);
						}
					}
					mImageFetcher.loadImageId(mOffer.getRetailerLogoId(), holder.retailer);

					// Rating 1 highlights like, -1 highlights dislike, and any other value leaves
					// both plain.
					if (mOffer.getRating() == 1) {
						holder.like.setImageResource(R.drawable.ic_like_active);
					} else {
						holder.like.setImageResource(R.drawable.ic_like);
					}

					if (mOffer.getRating() == -1) {
						holder.dislike.setImageResource(R.drawable.ic_dislike_active);
					} else {
						holder.dislike.setImageResource(R.drawable.ic_dislike);
					}

					// Actual price 5 with original 8 shows both, striking through 8; actual 8 with
					// original 8 hides the actual and shows 8 plain. A value of -1 hides that
					// price.
					if (mOffer.getActualPrice() == -1 || mOffer.getActualPrice() == mOffer.getOriginalPrice()) {
						holder.price.setVisibility(View.INVISIBLE);
					} else {
						holder.price.setVisibility(View.VISIBLE);
						holder.price.setText(mContext.getString(R.string.price_sign) + mDecimalFormat.format(mOffer.getActualPrice()));
					}

					if (mOffer.getOriginalPrice() == -1) {
						holder.oldPrice.setVisibility(View.INVISIBLE);
					} else {
						holder.oldPrice.setVisibility(View.VISIBLE);
						holder.oldPrice.setText(mContext.getString(R.string.price_sign) + mDecimalFormat.format(mOffer.getOriginalPrice()));

						// Relies on the actual-price visibility set just above, so this block must
						// stay after it.
						if (holder.price.getVisibility() == View.VISIBLE) {
							holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
						}
					}
				}
			}
		}
	}

	/**
	 * Caches the Title page's child lookups in the view tag so rebinding skips findViewById.
	 */
	private static class ViewOfferHolder {
		TextView title;
		TextView description;
		LoadingImageSwitcher image;
		LoadingImageSwitcher retailer;
		TextView price;
		TextView oldPrice;
		ImageView like;
		ImageView dislike;
		View likeClickArea;
		View dislikeClickArea;
	}

	/**
	 * Cached in the Dislike page's tag and holds the countdown text.
	 */
	private static class ViewDislikeHolder {
		TextView time;
	}

	/**
	 * Looks up the holder on the calling thread but reads the rating inside the posted runnable,
	 * so the icons show the rating at the moment the runnable runs. Nothing changes if the Title
	 * page was never filled.
	 */
	private void updateLikeView() {
		if (mOffer != null) {
			View view = getView(OfferPagerEnum.Title);

			if (view != null) {
				ViewOfferHolder holder = null;

				if (view.getTag() != null && view.getTag() instanceof ViewOfferHolder) {
					holder = (ViewOfferHolder) view.getTag();
				}

				final ViewOfferHolder copyHolder = holder;

				mHandler.post(new Runnable() {
					public void run() {
						if (copyHolder != null) {
							if (mOffer.getRating() == 1) {
								copyHolder.like.setImageResource(R.drawable.ic_like_active);
							} else {
								copyHolder.like.setImageResource(R.drawable.ic_like);
							}

							if (mOffer.getRating() == -1) {
								copyHolder.dislike.setImageResource(R.drawable.ic_dislike_active);
							} else {
								copyHolder.dislike.setImageResource(R.drawable.ic_dislike);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Can run on the Timer thread; only the text change is posted to the Handler.
	 */
	private void updateDislikeView(int aSecond) {
		if (mOffer != null) {
			View view = getView(OfferPagerEnum.Dislike);

			if (view != null) {
				ViewDislikeHolder holder;

				if (view.getTag() != null && view.getTag() instanceof ViewDislikeHolder) {
					holder = (ViewDislikeHolder) view.getTag();
				} else {
					holder = new ViewDislikeHolder();

					holder.time = (TextView) view.findViewById(R.id.dislike_time);

					view.setTag(holder);
				}

				final ViewDislikeHolder copyHolder = holder;

				final String lTime;

				// 3 and 2 use the timer_second string, while 1 and 0 use timer_seconds.
				if (aSecond > 1) {
					lTime = String.format(mContext.getString(R.string.timer_second), aSecond);
				} else {
					lTime = String.format(mContext.getString(R.string.timer_seconds), aSecond);
				}

				mHandler.post(new Runnable() {
					public void run() {
						if (copyHolder != null) {
							copyHolder.time.setText(lTime);
						}
					}
				});
			}
		}
	}

	/**
	 * Assigned as the adapter is constructed, so it is non-null when updateOfferView registers it.
	 * It dispatches only on the two click-area ids and ignores any other id.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v != null && mListener != null) {
				switch (v.getId()) {
				case R.id.like_click_area:
					mListener.onLikeClick(OfferPageAdapter.this, mOffer);
					break;
				case R.id.dislike_click_area:
					mListener.onDislikeClick(OfferPageAdapter.this, mOffer);
					break;
				default:
				}
			}
		}
	};
}
