/*
 * Shows a scrollable list of shops, filtered by category, by favorites or not at all, and lets
 * each row toggle a favorite star. onCreate reads the arguments and turns on the activity's
 * progress indicator. onCreateView inflates the layout once and starts a thread that waits 400 ms
 * before buildContent runs on the UI thread, filtering shopManager's shops into shownShops for
 * ItemAdapter; later calls reuse the retained view and only refilter. Each ShopItemRow rebuilds
 * its views on every bind, while the favorite click listeners read and write the flags
 * favoriteDone, favoritesFiltered and categoryFiltered.
 */
package app.news;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.BaseFragment;
import app.config.ShopItem;
import app.pallet.image.ImageLoader;
import app.storage.ServerClock;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Runnable is implemented for the delayed first build started from onCreateView.
 */
public class ShopFragment extends BaseFragment implements Runnable {
	/**
	 * Cached in onCreate and used by rows, click listeners and the delayed posts.
	 */
	RootActivityImpl activity = null;
	Resources resources = null;
	/**
	 * Survives view destruction because only onDestroy clears it, so onCreateView can hand back
	 * the same hierarchy.
	 */
	View rootView = null;
	RecyclerView recyclerView;
	LinearLayout shopInfoLayout;
	TextView shopNameView;

	private final int unsetId = -1;
	private final int unsetIndex = -1;
	/**
	 * Stays 0 until buildContent reads CATEGORY_ID; search_map lists never set it, so they take
	 * the non-negative branch and list every shop.
	 */
	int categoryId;
	String categoryName;
	/**
	 * True from onPause until the next onResume or onStart; while it is set, onImageLoaded drops
	 * bitmaps that arrive late.
	 */
	boolean paused = false;
	/**
	 * True once the list was filtered by favoriteManager ids; UnfavoriteProgressTask then rebuilds
	 * the list through refreshFavorites instead of only swapping stars.
	 */
	public boolean favoritesFiltered = false;
	/**
	 * Set when buildContent filters by the ServerClock favorites string; UnfavoriteClickListener
	 * then removes the row with removeShopById.
	 */
	boolean categoryFiltered = false;
	/**
	 * Completion flag shared with the favorite click listeners and their polling tasks: cleared
	 * before a task starts and set on the UI thread when the change shows up in favoriteManager,
	 * or when a removal rebuilds a filtered list.
	 */
	boolean favoriteDone = false;
	/**
	 * From the CategoryToShop argument: true keeps favorites in ServerClock's comma-separated
	 * string and changes them at once; false goes through favoriteManager with a progress dialog,
	 * and also gets the right header button, the footer and row clicks.
	 */
	boolean categoryToShop;
	/**
	 * "search_map" lists all shops with a distance label and a taller photo area; any other value
	 * filters by category or favorites.
	 */
	String searchType = "";
	/**
	 * allShops is the shop snapshot used for filtering, shownShops the rows after filtering; the
	 * adapter keeps its own copy, so changes reach the screen only through setItems.
	 */
	ArrayList<ShopItem> allShops = new ArrayList<>();
	List<ShopItem> shownShops = new ArrayList<>();
	ItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.screenName = "ShopFragment";

		// Arguments are required: without them getArguments returns null and the next line throws.
		Bundle bundle = this.getArguments();
		this.categoryToShop = bundle.getBoolean("CategoryToShop");
		this.searchType = bundle.getString("TYPE_SEARCH", "");

		// The host activity must be a RootActivityImpl or this cast throws ClassCastException.
		activity = (RootActivityImpl) this.getActivity();
		activity.homeScreen = false;
		activity.subScreen = true;
		activity.updateHeader();
		resources = this.getActivity().getResources();
		// Stays on until run() posts showProgress(false) after the first build.
		activity.showProgress(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A non-null rootView means onCreateView ran before with no onDestroy since, so the old
		// hierarchy and its adapter are reused.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			// A view can have only one parent; without detaching it, attaching the returned view
			// to the new container would throw IllegalStateException.
			if (parent != null) {
				parent.removeView(rootView);
			}

			// Recomputes the shown shops after the same 400 ms delay, on the main thread. It
			// clears shownShops first and hands the result to the adapter.
			new Thread(new
					Runnable() {
						public void run() {
							try {
								Thread.sleep(400);
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										// Rereads shopManager's list rather than reusing the
										// snapshot taken in buildContent.
										allShops = RootActivityImpl.shopManager.getShops();
										shownShops.clear();
										if (categoryId < 0) {
											if (categoryToShop) {
												ServerClock aServerClockObj = ServerClock.getInstance(activity.getApplicationContext());
												String favItem = aServerClockObj.getFavorites();
												// Same exact-string match against the ServerClock
												// favorites as in buildContent; categoryFiltered
												// keeps whatever value buildContent set.
												List items = new ArrayList(Arrays.asList(favItem.split(",")));
												for (int i = 0; i < allShops.size(); i++) {
													if ((items.contains(String.valueOf(RootActivityImpl.shopManager.getShops().get(i).getId())) == true)) {
														shownShops.add(allShops.get(i));
													}
												}
											} else {
												// A null or empty favoriteManager list leaves
												// shownShops empty.
												if (RootActivityImpl.favoriteManager.getFavoriteIds() != null && RootActivityImpl.favoriteManager.getFavoriteIds().size() != 0) {
													favoritesFiltered = true;
													for (int j = RootActivityImpl.favoriteManager.getFavoriteIds().size() - 1; j >= 0; j--) {
														for (int i = 0; i < allShops.size(); i++) {
															if (allShops.get(i).getId() == RootActivityImpl.favoriteManager.getFavoriteIds().get(j)) {
																shownShops.add(allShops.get(i));
															}
														}
													}
												}
											}
										} else {
											if (searchType.equals("search_map")) {
												for (int i = 0; i < allShops.size(); i++) {
													shownShops.add(allShops.get(i));
												}
											} else {
												for (int i = 0; i < allShops.size(); i++) {
													if (allShops.get(i).getCategoryId() == categoryId) {
														shownShops.add(allShops.get(i));
													}
												}
											}
										}
										// The adapter copies the list and redraws every row.
										adapter.setItems(shownShops);
									}
								});
							} catch (Exception e) {
							}
						}
					}).start();
		} else {

			// レイアウトを設定
			if (rootView == null) {
				// Without a retained view the layout is inflated, with or without saved state.
				rootView = inflater.inflate(R.layout.fragment_shop, container, false);
				// Same color as the spacer placed between rows in buildRow.
				rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

				// run() sleeps on this worker thread and posts buildContent back to the UI thread.
				new Thread(this).start();
			}
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		// With rootView cleared, a later onCreateView inflates a new layout instead of reusing the
		// old one.
		if (rootView != null) {
			rootView = null;
		}

		// ガベージコレクション
		System.gc();

		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Resets the shared header and footer each time the screen resumes: left button mode 1 always,
	 * right button mode 2 only for favoriteManager lists.
	 */
	public void onResume() {
		super.onResume();
		paused = false;
		if (activity != null) {
			activity.updateHeader();
			if (activity.headerBar != null) {
				activity.headerBar.updateLeftButton(1);
				activity.headerBar.bindLeftClick(1);
				if (!categoryToShop) {
					activity.headerBar.updateRightButton(2);
					activity.headerBar.bindRightClick(2);
				}
			}
			if (this.categoryToShop) {
				activity.setFooterVisible(false);
			} else {
				// Without a footer bar the method returns before asking to show it; categoryToShop
				// lists always hide the footer.
				if (activity.footerBar == null) {
					return;
				}
				activity.setFooterVisible(true);
			}
		}
	}

	public void onStart() {
		super.onStart();
		paused = false;
	}

	/**
	 * Waits 400 ms off the UI thread, then builds on the UI thread; an interrupted sleep skips the
	 * post, and every exception is swallowed.
	 */
	public void run() {
		try {
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {

					// 画面構築
					if (getActivity() != null) {
						buildContent();
					}
					activity.showProgress(false);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the title, creates the RecyclerView and its adapter, filters shops into shownShops and
	 * adds the list to news_frame. It runs on the UI thread from run(), and the refilter path in
	 * onCreateView relies on the adapter made here.
	 */
	private void buildContent() {
// Scale factor for layout sizes
		float screen_ratio = activity.getWidthRatio() * activity.getScale();

		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout layout = (FrameLayout) scrollView.findViewById(R.id.news_frame);

		Bundle bundle = this.getArguments();

		TextView titleview = (TextView) rootView.findViewById(R.id.titlecate);

		// search_map gets a fixed title and leaves categoryId at 0.
		if (!searchType.equals("search_map")) {
			this.categoryId = bundle.getInt("CATEGORY_ID");
			categoryName = bundle.getString("CATEGORY_SHOP");
		} else {
			categoryName = "現在地から探す";
		}

		LinearLayout.LayoutParams title_layout_params =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (80 * screen_ratio));
		title_layout_params.topMargin = (int) (5 * screen_ratio);

		titleview.setLayoutParams(title_layout_params);
		titleview.setText(this.categoryName);
		titleview.setBackgroundColor(Color.WHITE);
		titleview.setGravity(Gravity.CENTER_VERTICAL);
		titleview.setPadding(
				(int) (10 * screen_ratio),
				(int) (10 * screen_ratio),
				(int) (15 * screen_ratio),
				(int) (15 * screen_ratio)
		);
		titleview.setSingleLine();
		titleview.setTextColor(Color.rgb(64, 64, 64));
		titleview.setTextSize(14 * activity.getScale());

		// This snapshot is also what refreshFavorites filters later.
		allShops = RootActivityImpl.shopManager.getShops();
		recyclerView = new RecyclerView(getActivity());
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);

		adapter = new ItemAdapter();
		recyclerView.setAdapter(adapter);

		// A fresh list; the adapter copies it in setItems, so later edits appear only when
		// removeShopById or refreshFavorites call setItems again.
		shownShops = new ArrayList<>();
		// A negative CATEGORY_ID selects a favorites list instead of a category: the ServerClock
		// string when categoryToShop, favoriteManager ids otherwise.
		if (categoryId < 0) {
			if (this.categoryToShop) {
				ServerClock aServerClockObj = ServerClock.getInstance(activity.getApplicationContext());
				String favItem = aServerClockObj.getFavorites();
				// Favorites are stored as, for example, "3,15,": split drops the trailing empty
				// string, giving ["3","15"], and ids are compared as whole strings, so shop 1 does
				// not match "15". An empty string gives [""], which matches no shop.
				List items = new ArrayList(Arrays.asList(favItem.split(",")));
				categoryFiltered = true;
				for (int i = 0; i < allShops.size(); i++) {
					if ((items.contains(String.valueOf(RootActivityImpl.shopManager.getShops().get(i).getId())) == true)) {
						shownShops.add(allShops.get(i));
					}
				}
			} else {
				// With no favoriteManager ids the list stays empty and favoritesFiltered stays
				// false.
				if (RootActivityImpl.favoriteManager.getFavoriteIds() != null && RootActivityImpl.favoriteManager.getFavoriteIds().size() != 0) {
					favoritesFiltered = true;
					// Walking the ids from last to first puts rows in reverse of favoriteManager's
					// order: ids [4, 9] give shop 9 then shop 4. An id with no shop in allShops
					// adds nothing.
					for (int j = RootActivityImpl.favoriteManager.getFavoriteIds().size() - 1; j >= 0; j--) {
						for (int i = 0; i < allShops.size(); i++) {
							if (allShops.get(i).getId() == RootActivityImpl.favoriteManager.getFavoriteIds().get(j)) {
								shownShops.add(allShops.get(i));
							}
						}
					}
				}
			}
		} else {
			// search_map shows every shop in shopManager's order.
			if (searchType.equals("search_map")) {
				for (int i = 0; i < allShops.size(); i++) {
					shownShops.add(allShops.get(i));
				}
			} else {
				// Category lists keep shops whose category id equals CATEGORY_ID, in shopManager's
				// order.
				for (int i = 0; i < allShops.size(); i++) {
					if (allShops.get(i).getCategoryId() == categoryId) {
						shownShops.add(allShops.get(i));
					}
				}
			}
		}

		adapter.setItems(shownShops);

		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT
				);
		layoutParams.gravity = Gravity.TOP;
		int bottomMargin = 0;
		// The 108-unit bottom margin is used only when onResume shows the footer, e.g. 108 px at
		// ratio 1.0; categoryToShop lists hide the footer and get no margin.
		if (!this.categoryToShop) bottomMargin = (int) (screen_ratio * 108);
		layoutParams.bottomMargin = bottomMargin;
		recyclerView.setLayoutParams(layoutParams);

		layout.addView(recyclerView);
	}

	/**
	 * Drops every row with this id; shownShops is copied first because it is cleared and refilled
	 * in place, so [3, 5, 3] without 3 becomes [5]. Called for lists filtered by the ServerClock
	 * favorites.
	 */
	final void removeShopById(int id) {
		List<ShopItem> items = new ArrayList<>(shownShops);
		shownShops.clear();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (items.get(i).getId() != id) {
				shownShops.add(items.get(i));
			}
		}
		adapter.setItems(shownShops);
	}

	/**
	 * Rebuilds shownShops from favoriteManager's ids in the same reverse order as buildContent but
	 * leaves out id even while it is still listed, e.g. ids [4, 9] without 9 give only shop 4.
	 * Uses the allShops snapshot; called by UnfavoriteProgressTask once the id has left
	 * favoriteManager.
	 */
	public void refreshFavorites(int id) {
		shownShops.clear();
		for (int j = RootActivityImpl.favoriteManager.getFavoriteIds().size() - 1; j >= 0; j--) {
			for (int i = 0; i < allShops.size(); i++) {
				if (allShops.get(i).getId() == RootActivityImpl.favoriteManager.getFavoriteIds().get(j)
						&& allShops.get(i).getId() != id) {
					shownShops.add(allShops.get(i));
				}
			}
		}
		adapter.setItems(shownShops);
	}

	/**
	 * One list row, used as the RecyclerView item view. buildRow replaces its content on every
	 * bind; its own ImageLoader calls onBitmapLoaded, and shopIdText holds the image id of the
	 * current binding so a reply for an earlier binding is dropped. loadedBitmap carries the image
	 * from that callback to the UI-thread post in run().
	 */
	class ShopItemRow extends TableRow implements ImageLoader.ImageLoadListener, Runnable {

		/**
		 * Handle to the enclosing fragment for the click listener classes, which read its flags
		 * and call its methods.
		 */
		final ShopFragment fragment = ShopFragment.this;
		ImageLoader imageLoader;
		ImageView thumbnailView;
		private String shopIdText = "";
		private Bitmap loadedBitmap;

		public ShopItemRow(Context context) {
			super(context);
			// One loader per row view, kept across binds.
			imageLoader = new ImageLoader(getActivity());
			imageLoader.setListener(this);
		}

		/**
		 * Builds the whole row in code: top divider, shop name, photo frame with thumbnail, two
		 * overlapping star images and an optional distance, a text block with description,
		 * address, phone and holiday, then a bottom divider and a spacer. Every bitmap is decoded
		 * again on each bind.
		 */
		private TableRow buildRow(ShopItem shopItem) {
			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

			// 10 dp in pixels, e.g. 20 px at density 2.0; the photo frame gets half of it as right
			// margin and all of it as bottom margin.
			int left_shift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

// Scale factor for layout sizes
			float screen_ratio = activity.getWidthRatio() * activity.getScale();

// Initialize ImageView
			thumbnailView = new ImageView(getActivity());
			thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// ----------------------------------------------------------------------------
// Create layout for one shop
// ----------------------------------------------------------------------------
			FrameLayout layout = new FrameLayout(getActivity());

			// Get background image
			Bitmap background_image =
					BitmapFactory.decodeResource(resources, R.drawable.common_line);

			// Resize background_image
			if (activity.getScale() != 1.0) {
				// Stretched to the screen width with its height scaled; at scale 1.0 the raw
				// resource is used as is.
				background_image = BitmapUtils.resize(
						background_image,
						activity.getScreenWidth(),
						(background_image.getHeight()) * activity.getScale()
				);
			}

			// Initialize background_ImageView
			ImageView background_ImageView = new ImageView(getActivity());
			background_ImageView.setImageBitmap(background_image);
			background_ImageView.setScaleType(ImageView.ScaleType.FIT_XY);

			// Assign layout params
			FrameLayout.LayoutParams backgroundImageParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					(int) (1 * screen_ratio)
			);
			backgroundImageParams.gravity = Gravity.TOP | Gravity.LEFT;

			background_ImageView.setLayoutParams(backgroundImageParams);

			// Add background_ImageView to layout
			layout.addView(background_ImageView);

			// ----------------------------------------------------------------------------
// Initialize shop_name_TextView
// ----------------------------------------------------------------------------
			// Initialize TextView
			TextView shop_name_TextView = new TextView(getActivity());

			// Assign layout params
			FrameLayout.LayoutParams shop_name_TextViewParams = new FrameLayout.LayoutParams(
					(int) (activity.getScreenWidth()),
					LayoutParams.WRAP_CONTENT
			);
			shop_name_TextViewParams.gravity = Gravity.LEFT;
			shop_name_TextViewParams.topMargin = (int) (15 * screen_ratio);

			// Set properties of TextView
			shop_name_TextView.setEllipsize(TextUtils.TruncateAt.END);
			shop_name_TextView.setLayoutParams(shop_name_TextViewParams);
			shop_name_TextView.setSingleLine();
			shop_name_TextView.setPadding(
					(int) (15 * screen_ratio),
					(int) (2 * screen_ratio),
					(int) (15 * screen_ratio),
					(int) (2 * screen_ratio)
			);
			shop_name_TextView.setTypeface(null, Typeface.BOLD);
			shop_name_TextView.setTextColor(Color.parseColor("#646464"));
			shop_name_TextView.setTextSize(13 * activity.getScale());

			// Assign shop name
			shop_name_TextView.setText(shopItem.getName());

			// Add shop_name_TextView to layout
			layout.addView(shop_name_TextView);

			// ----------------------------------------------------------------------------
// Initialize photo layout (photo, plus button, minus button)
// ----------------------------------------------------------------------------
			// Initialize layout
			FrameLayout photo_layout = new FrameLayout(getActivity());

			// Assign layout params
			FrameLayout.LayoutParams photo_layout_params;
			// search_map makes the photo frame 230 units tall instead of 214 so the distance row,
			// 190 units from its top, fits inside it.
			if (searchType.equals("search_map")) {
				photo_layout_params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						(int) (230 * screen_ratio)
				);
			} else {
				photo_layout_params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						(int) (214 * screen_ratio)
				);
			}

			photo_layout_params.gravity = Gravity.LEFT;
			// 70 units down places the photo below the name, which sits 15 units down.
			photo_layout_params.setMargins(
					(int) (16 * screen_ratio),
					(int) (70 * screen_ratio),
					left_shift / 2,
					left_shift
			);
			photo_layout.setLayoutParams(photo_layout_params);

			// ----------------------------------------------------------------------------
// Initialize store photo
// ----------------------------------------------------------------------------
			// Get store photo
			Bitmap store_photo = BitmapFactory.decodeResource(resources, R.drawable.no_img);

			// Resize store_photo
			if (activity.getScale() != 1.0) {
				store_photo = BitmapUtils.resize(
						store_photo,
						store_photo.getWidth() * activity.getScale(),
						store_photo.getHeight() * activity.getScale()
				);
			}

			// Get size of store_photo
			int store_photo_height = store_photo.getHeight();
			int store_photo_width = store_photo.getWidth();
			shopIdText = shopItem.getImageId();
			// A null or empty image id becomes 0 and keeps the placeholder; a non-numeric id makes
			// Integer.valueOf throw NumberFormatException.
			int imageId = (shopIdText == null || shopIdText.equals("")) ? 0 : Integer.valueOf(shopIdText);

			if (imageId > 0) {
				//load image
				imageLoader.load(getActivity(), "id=" + shopIdText, shopIdText
				);
			} else {
				thumbnailView.setImageBitmap(store_photo);
			}
			// The placeholder is always set here; a loaded image replaces it only through
			// onBitmapLoaded, whose UI-thread post runs after this bind returns even if the loader
			// answers at once.
			thumbnailView.setImageBitmap(store_photo);

			// Create FrameLayout.LayoutParams
			FrameLayout.LayoutParams store_photo_layout_params = new FrameLayout.LayoutParams(
					store_photo_width,
					store_photo_height
			);

			// Assign params to thumbnailView
			thumbnailView.setLayoutParams(store_photo_layout_params);

			// Add thumbnailView to photo_layout
			photo_layout.addView(thumbnailView);

			// ----------------------------------------------------------------------------
// Initialize plus button
// ----------------------------------------------------------------------------
			// Create ImageView
			ImageView favorite_plus = new ImageView(getActivity());

			// Get plus button image
			Bitmap favorite_plus_image =
					BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_off);

			// Resize favorite_plus_image
			if (activity.getScale() != 1.0) {
				favorite_plus_image = BitmapUtils.resize(
						favorite_plus_image,
						favorite_plus_image.getWidth() * activity.getScale(),
						favorite_plus_image.getHeight() * activity.getScale()
				);
			}

			// Assign layout params
			FrameLayout.LayoutParams plus_button_params =
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Both stars share this 136-unit top margin and overlap, so the visibility set below
			// shows one of them.
			plus_button_params.topMargin = (int) (136 * screen_ratio);

			favorite_plus.setLayoutParams(plus_button_params);
			favorite_plus.setImageBitmap(favorite_plus_image);

			// Add favorite_plus to photo_layout
			photo_layout.addView(favorite_plus);

			// ----------------------------------------------------------------------------
// Initialize minus button
// ----------------------------------------------------------------------------
			// Create ImageView
			ImageView favorite_minus = new ImageView(getActivity());

			// Get minus button image
			Bitmap favorite_minus_image =
					BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_on);

			// Resize favorite_minus_image
			if (activity.getScale() != 1.0) {
				favorite_minus_image = BitmapUtils.resize(
						favorite_minus_image,
						favorite_minus_image.getWidth() * activity.getScale(),
						favorite_minus_image.getHeight() * activity.getScale()
				);
			}

			// Assign layout params
			FrameLayout.LayoutParams minus_button_params =
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			minus_button_params.topMargin = plus_button_params.topMargin;

			favorite_minus.setLayoutParams(minus_button_params);
			favorite_minus.setImageBitmap(favorite_minus_image);

			// Add favorite_minus to photo_layout
			photo_layout.addView(favorite_minus);

			// Check if current shop is my favorite shop, if YES, set invisible for plus button, otherwise for minus button.
			favorite_minus.setVisibility(View.GONE);
			favorite_plus.setVisibility(View.VISIBLE);
			if (categoryToShop) {
				ServerClock aServerClockObj = ServerClock.getInstance(activity.getApplicationContext());
				String favItem = aServerClockObj.getFavorites();
				List items = new ArrayList(Arrays.asList(favItem.split(",")));
				// Same whole-string match against the ServerClock favorites as buildContent uses.
				if ((items.contains(String.valueOf(shopItem.getId())) == false)) {
					favorite_minus.setVisibility(View.GONE);
					favorite_plus.setVisibility(View.VISIBLE);
				} else {
					favorite_minus.setVisibility(View.VISIBLE);
					favorite_plus.setVisibility(View.GONE);
				}
			} else if (!(RootActivityImpl.favoriteManager.getFavoriteIds() == null || RootActivityImpl.favoriteManager.getFavoriteIds().size() == 0)) {
				if (!RootActivityImpl.favoriteManager.getFavoriteIds().contains(shopItem.getId())) {
					favorite_minus.setVisibility(View.GONE);
					favorite_plus.setVisibility(View.VISIBLE);
				} else {
					favorite_minus.setVisibility(View.VISIBLE);
					favorite_plus.setVisibility(View.GONE);
				}
			}

			// ----------------------------------------------------------------------------
// Initialize location distance breadcrumb
// ----------------------------------------------------------------------------
			if (searchType.equals("search_map")) {
				// TableRow
				LinearLayout table_row = new LinearLayout(getActivity());
				table_row.setOrientation(LinearLayout.HORIZONTAL);

				FrameLayout.LayoutParams table_row_params = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);
				table_row_params.gravity = Gravity.CENTER_HORIZONTAL;
				// The distance row sits 190 units down inside the photo frame, centred
				// horizontally.
				table_row_params.topMargin = (int) (190 * screen_ratio);

				table_row.setLayoutParams(table_row_params);

				// Two decimals in the default locale, e.g. 1.234 gives "1.23", shown before a
				// separate "km" label.
				String distance = String.format("%.2f", shopItem.getDistance());

				// Distance TextView
				final TextView distanceTextView = new TextView(getActivity());

				distanceTextView.setTextSize(14 * activity.getScale());

				// Set distance to TextView
				distanceTextView.setText(distance);

				distanceTextView.setTypeface(Typeface.DEFAULT_BOLD);
				distanceTextView.setTextColor(Color.rgb(7, 140, 216));

				FrameLayout.LayoutParams textView_params =
						new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				table_row.addView(distanceTextView);

				// Unit TextView
				final TextView distanceTextView1 = new TextView(getActivity());

				distanceTextView1.setTextSize(11 * activity.getScale());

				// Set unit to TextView
				distanceTextView1.setText("km");

				distanceTextView1.setTextColor(Color.rgb(7, 140, 216));

				FrameLayout.LayoutParams textView_params1 =
						new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				table_row.addView(distanceTextView1);

				// Add table_row to photo_layout
				photo_layout.addView(table_row);
			}

			// Add photo_layout to layout
			layout.addView(photo_layout);

			// ----------------------------------------------------------------------------
// Initialize shop info
// ----------------------------------------------------------------------------
			LinearLayout text_content = new LinearLayout(getActivity());

			FrameLayout.LayoutParams table_params = new FrameLayout.LayoutParams(
					(int) (415 * screen_ratio),
					(int) (240 * screen_ratio)
			);
			table_params.topMargin = (int) (61 * screen_ratio);
			// The text block starts 35 units right of the photo: at ratio 1.0 with a 200 px photo
			// the left margin is 235 px.
			table_params.leftMargin = (int) ((35 * screen_ratio) + (float) store_photo_width);

			text_content.setLayoutParams(table_params);

			text_content.setOrientation(LinearLayout.VERTICAL);

			// shopInfoLayout and shopNameView are fragment fields overwritten by each row built,
			// so they refer to the last bound row.
			shopInfoLayout = new LinearLayout(getActivity());

			LinearLayout.LayoutParams shop_name_layout_params =
					new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			shopInfoLayout.setLayoutParams(shop_name_layout_params);

			// Initialize Textview
			shopNameView = new TextView(getActivity());

			// Set layout
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT
			);
			tvParams.gravity = Gravity.TOP;

			shopNameView.setLayoutParams(tvParams);

			shopNameView.setEllipsize(TextUtils.TruncateAt.END);
			shopNameView.setMaxLines(2);
			shopNameView.setTextColor(Color.parseColor("#9b9b9b"));
			shopNameView.setTextSize(11 * activity.getScale());
			// Assign text
			shopNameView.setText(shopItem.getDescription());
			// Add textview to layout
			shopInfoLayout.addView(shopNameView);

			// Add layout to text_content
			text_content.addView(shopInfoLayout);

			// ----------------------------------------------------------------------------
// Initialize address info
// ----------------------------------------------------------------------------
			// Initialize layout
			LinearLayout address_layout = new LinearLayout(getActivity());

			// Set layout
			LinearLayout.LayoutParams address_layout_params =
					new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			address_layout_params.topMargin = (int) (12 * screen_ratio);

			address_layout.setLayoutParams(address_layout_params);

			address_layout.setOrientation(LinearLayout.HORIZONTAL);

			// Initialize ImageView
			ImageView address_image = new ImageView(getActivity());

			// Get image
			Bitmap address_bitmap =
					BitmapFactory.decodeResource(resources, R.drawable.multi_list_address);

			// Resize image
			if (activity.getScale() != 1.0) {
				address_bitmap = BitmapUtils.resize(
						address_bitmap,
						address_bitmap.getWidth() * activity.getScale(),
						address_bitmap.getHeight() * activity.getScale()
				);
			}

			// Set layout
			FrameLayout.LayoutParams address_image_params = new FrameLayout.LayoutParams(
					address_bitmap.getWidth(),
					address_bitmap.getHeight()
			);

			address_image.setLayoutParams(address_image_params);
			address_image.setImageBitmap(address_bitmap);

			// Add address_image to address_layout
			address_layout.addView(address_image);

			// Initialize Textview
			TextView address_textview = new TextView(getActivity());

			// Set layout
			FrameLayout.LayoutParams address_textview_params =
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			address_textview.setLayoutParams(address_textview_params);

			address_textview.setEllipsize(TextUtils.TruncateAt.END);
			address_textview.setMaxLines(2);
			address_textview.setPadding((int) (10 * screen_ratio), 0, 0, 0);
			address_textview.setTextColor(Color.parseColor("#9b9b9b"));
			address_textview.setTextSize(10 * activity.getScale());
			// Adds 0.1 px plus 1.2 times spacing between the two address lines.
			address_textview.setLineSpacing(0.1f, 1.2f);
			// Assign text
			address_textview.setText(shopItem.getAddress());
			// Add text_view to address_layout
			address_layout.addView(address_textview);

			// Add address_layout to text_content
			text_content.addView(address_layout);

			// ----------------------------------------------------------------------------
// Initialize tel info
// ----------------------------------------------------------------------------
			// Initialize layout
			LinearLayout tel_layout = new LinearLayout(getActivity());

			// Set layout
			LinearLayout.LayoutParams tel_layout_params =
					new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tel_layout_params.topMargin = (int) (8 * screen_ratio);

			tel_layout.setLayoutParams(tel_layout_params);

			tel_layout.setOrientation(LinearLayout.HORIZONTAL);

			// Initialize ImageView
			ImageView tel_image = new ImageView(getActivity());

			// Get image
			Bitmap tel_bitmap =
					BitmapFactory.decodeResource(resources, R.drawable.multi_list_tel);

			// Resize image
			if (activity.getScale() != 1.0) {
				tel_bitmap = BitmapUtils.resize(
						tel_bitmap,
						tel_bitmap.getWidth() * activity.getScale(),
						tel_bitmap.getHeight() * activity.getScale()
				);
			}

			// Set layout
			FrameLayout.LayoutParams tel_image_params = new FrameLayout.LayoutParams(
					tel_bitmap.getWidth(),
					tel_bitmap.getHeight()
			);

			tel_image.setLayoutParams(tel_image_params);
			tel_image.setImageBitmap(tel_bitmap);

			// Add tel_image to tel_layout
			tel_layout.addView(tel_image);

			// Initialize Textview
			TextView tel_textview = new TextView(getActivity());

			// Set layout
			FrameLayout.LayoutParams tel_textview_params =
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tel_textview.setLayoutParams(tel_textview_params);

			tel_textview.setEllipsize(TextUtils.TruncateAt.END);
      /* 自動改行を抑止 */
			tel_textview.setSingleLine();
			tel_textview.setPadding((int) (10 * screen_ratio), 0, 0, 0);
			tel_textview.setTextColor(Color.parseColor("#9b9b9b"));
			tel_textview.setTextSize(10 * activity.getScale());
			// Assign text
			tel_textview.setText(shopItem.getTel());

			// Add text_view to tel_layout
			tel_layout.addView(tel_textview);

			// Add tel_layout to text_content
			text_content.addView(tel_layout);

			// ----------------------------------------------------------------------------
// Initialize holiday info
// ----------------------------------------------------------------------------
			// Get holiday info
			String holiday = shopItem.getHoliday();

			// Initialize layout
			LinearLayout holiday_layout = new LinearLayout(getActivity());

			// Set layout
			LinearLayout.LayoutParams holiday_layout_params =
					new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			holiday_layout_params.topMargin = (int) (5 * screen_ratio);

			holiday_layout.setLayoutParams(holiday_layout_params);

			holiday_layout.setOrientation(LinearLayout.HORIZONTAL);

			// Initialize ImageView
			ImageView holiday_image = new ImageView(getActivity());

			// Get image
			Bitmap holiday_bitmap =
					BitmapFactory.decodeResource(resources, R.drawable.multi_list_holiday);

			// Resize image
			if (activity.getScale() != 1.0) {
				holiday_bitmap = BitmapUtils.resize(
						holiday_bitmap,
						holiday_bitmap.getWidth() * activity.getScale(),
						holiday_bitmap.getHeight() * activity.getScale()
				);
			}

			// Set layout
			FrameLayout.LayoutParams holiday_image_params = new FrameLayout.LayoutParams(
					holiday_bitmap.getWidth(),
					holiday_bitmap.getHeight()
			);

			holiday_image.setLayoutParams(holiday_image_params);
			holiday_image.setImageBitmap(holiday_bitmap);

			// Add holiday_image to holiday_layout
			holiday_layout.addView(holiday_image);

			// Initialize Textview
			TextView holiday_textview = new TextView(getActivity());

			// Set layout
			FrameLayout.LayoutParams holiday_textview_params =
					new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			holiday_textview.setLayoutParams(holiday_textview_params);

			holiday_textview.setEllipsize(TextUtils.TruncateAt.END);
			holiday_textview.setSingleLine();
			holiday_textview.setPadding((int) (10 * screen_ratio), 0, 0, 0);
			holiday_textview.setTextColor(Color.parseColor("#9b9b9b"));
			holiday_textview.setTextSize(10 * activity.getScale());
			// Assign text
			holiday_textview.setText(holiday);

			// Add text_view to holiday_layout
			holiday_layout.addView(holiday_textview);

			// Add holiday_layout to text_content
			text_content.addView(holiday_layout);

			// Add text_content to layout
			layout.addView(text_content);

			// ----------------------------------------------------------------------------
// Add background image to layout once more to the buttom
// ----------------------------------------------------------------------------
			// Get background image
			background_image =
					BitmapFactory.decodeResource(resources, R.drawable.common_line);

			// Resize background_image
			if (activity.getScale() != 1.0) {
				background_image = BitmapUtils.resize(
						background_image,
						activity.getScreenWidth(),
						(background_image.getHeight()) * activity.getScale()
				);
			}

			// Initialize background_ImageView
			background_ImageView = new ImageView(getActivity());
			background_ImageView.setImageBitmap(background_image);
			background_ImageView.setScaleType(ImageView.ScaleType.FIT_XY);

			// Assign layout params
			backgroundImageParams = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					(int) (1 * screen_ratio)
			);
			backgroundImageParams.gravity = Gravity.TOP | Gravity.LEFT;
			if (searchType.equals("search_map")) {
				// Bottom divider at photo height plus 190 units, or 170 otherwise, e.g. 200 + 170
				// = 370 px at ratio 1.0.
				backgroundImageParams.topMargin = (int) (store_photo_height + (190 * screen_ratio));
			} else {
				backgroundImageParams.topMargin = (int) (store_photo_height + (170 * screen_ratio));
			}

			background_ImageView.setLayoutParams(backgroundImageParams);

			// Add background_ImageView to layout
			layout.addView(background_ImageView);

			// Spacer between rows
			int splitbar_height = (int) (10 * screen_ratio);
			View splitHeightViewLayout = new View(getActivity());

			FrameLayout.LayoutParams splitHeightViewLayout_params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					splitbar_height
			);
			// Set top margin
			if (searchType.equals("search_map")) {
				// The spacer starts one unit under the divider, 371 px in that example, and is 10
				// units tall, making it the lowest child of the row layout.
				splitHeightViewLayout_params.topMargin = (int) ((191 * screen_ratio) + (store_photo_height));
			} else {
				splitHeightViewLayout_params.topMargin = (int) ((171 * screen_ratio) + (store_photo_height));
			}
			splitHeightViewLayout.setLayoutParams(splitHeightViewLayout_params);

			// Set background color
			splitHeightViewLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
			layout.addView(splitHeightViewLayout);

			this.addView(layout);

			// The empty star's FavoriteClickListener hides it and shows the filled star; the
			// filled star's UnfavoriteClickListener does the reverse.
			final ImageView offStarButton = favorite_plus;
			favorite_plus.setOnClickListener(
					new FavoriteClickListener(
							this,
							shopItem,
							offStarButton,
							favorite_minus
					)
			);

			final ImageView onStarButton = favorite_minus;
			favorite_minus.setOnClickListener(
					new UnfavoriteClickListener(
							this,
							shopItem,
							onStarButton,
							offStarButton
					)
			);

			// Tapping the row body only calls analytics.moveTo with move_access_shop and the shop
			// id, and only for favoriteManager lists.
			this.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("shop_id", shopItem.getId());
					if (!categoryToShop) {
						analytics.moveTo(screenName, "move_access_shop", bundle);
					}
				}
			});

			this.setBackgroundColor(Color.WHITE);
			// Returns the row itself; bindItem ignores the value.
			return this;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, String id) {
			if (id.equals("maintenance")) {
				analytics.sendAction(screenName, "maintenance", null);
				return;
			}
			//refresh image only for this cell with id
			if (!shopIdText.equals(id)) return;
			if (bitmap == null) return;
			if (paused) return;

			this.loadedBitmap = bitmap;
			new Thread(ShopItemRow.this).start();
		}

		/**
		 * Posts the stored bitmap to the UI thread, where view changes must happen. The post reads
		 * loadedBitmap when it runs, so a later reply can replace the image before it is shown.
		 */
		public void run() {
			try {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (thumbnailView != null) {
							thumbnailView.setImageBitmap(loadedBitmap);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Keeps its own copy of the shop list; setItems replaces it and redraws all rows. Each view
	 * holder wraps an empty ShopItemRow that bindItem clears and rebuilds.
	 */
	private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

		private List<ShopItem> shopItems = new ArrayList<>();

		@Override
		public int getItemCount() {
			return shopItems.size();
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			holder.bindItem(position);
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			ShopItemRow ShopItemRow = new ShopItemRow(context);
			return new ItemViewHolder(ShopItemRow);
		}

		public void refresh() {
			notifyDataSetChanged();
		}

		public void setItems(List<ShopItem> items) {
			shopItems.clear();
			// Copying means clearing or refilling the fragment's list changes nothing on screen
			// until setItems is called again.
			shopItems.addAll(items);
			notifyDataSetChanged();
		}

		private class ItemViewHolder extends RecyclerView.ViewHolder {

			public ItemViewHolder(View view) {
				super(view);
			}

			public void bindItem(int position) {
				ShopItemRow orderItemRow = (ShopItemRow) itemView;
				// Clearing first stops a recycled row from keeping content from an earlier bind.
				orderItemRow.removeAllViews();
				orderItemRow.buildRow(shopItems.get(position));
			}
		}
	}
}
