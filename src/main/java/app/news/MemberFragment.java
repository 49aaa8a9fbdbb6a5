/*
 * Builds the membership screen inside a fragment, picking one of four layouts from the integer
 * "MEMBER_ID" argument read in onCreate. onCreateView inflates the root layout once and starts a
 * background thread; run sleeps 400 ms and then posts the chosen build method to the main thread,
 * which adds bitmaps, text fields and hidden spinners into the frame with id member_frame, sized
 * and placed by fractions of the screen width. Each attribute row is a visible TextView over an
 * invisible spinner: tapping the text sets a pending flag and opens the spinner, and the spinner's
 * listener copies the chosen option back into the text. The start buttons validate the form, allow
 * a single submission through the submitting flag, write the values into the shared
 * RootActivityImpl.memberValues and send a "member_regist" event. onFavoriteChanged keeps
 * selectedIds and removedIds in step with the stored favourites so both lists can be sent with
 * that event.
 */
package app.news;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.base.BaseFragment;
import app.ui.FavoriteListView;
import app.ui.SettingsSpinner;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * The fragment is itself the TextWatcher added to inviteField (all three callbacks are empty), the
 * Runnable started in onCreateView for the delayed build, and the listener a FavoriteListView
 * reports tick changes to.
 */
public class MemberFragment extends BaseFragment implements TextWatcher, Runnable, FavoriteListView.OnFavoriteChangeListener{

	/**
	 * Set in onCreate and set again at the start of each build method except buildMemberCard,
	 * which relies on the value from onCreate.
	 */
	RootActivityImpl activity;
	Resources resources;
	RelativeLayout rootLayout;

	/**
	 * Values compared with memberType: run sends 0 and 2 to buildTransferLayout, 3 to
	 * buildUserCardLayout on a tablet or buildAttributeLayout otherwise, and every other value, 1
	 * included, to buildMemberCard.
	 */
	private static final int STEP_TRANSFER = 0;
	private static final int STEP_MEMBER_CARD = 1;
	private static final int STEP_ATTRIBUTE = 2;
	private static final int STEP_USER_CARD = 3;

	/**
	 * transferField comes from the inflated XML; inviteField and cardNumberField are created in
	 * code, and cardNumberField is set only by buildUserCardLayout, so it stays null on every
	 * other layout.
	 */
	EditText transferField;
	EditText inviteField;
	EditText cardNumberField;

	/**
	 * Holds the "MEMBER_ID" argument; Bundle.getInt returns 0 for a missing key, which selects the
	 * transfer step.
	 */
	int memberType;

	/**
	 * Each spinner is added invisible and only opened through performClick from its text row; the
	 * TextView beside it holds the value that hasAllFieldsFilled checks and storeValues saves.
	 */
	SettingsSpinner attributeSpinner1;
	TextView attributeText1;

	SettingsSpinner attributeSpinner2;
	TextView attributeText2;

	SettingsSpinner attributeSpinner3;
	TextView attributeText3;

	SettingsSpinner attributeSpinner4;
	TextView attributeText4;

	/**
	 * These three flags are copied from memberOptions in onCreate; isMemberOpen only chooses the
	 * root background colour.
	 */
	boolean isMemberOpen = false;
	boolean requiresValidation = false;
	/**
	 * Each flag is set by a tap on its text row just before the spinner opens and cleared by the
	 * first selection callback, so a callback that arrives without a tap changes no text.
	 */
	boolean spinner1Pending = false;
	boolean spinner2Pending = false;
	boolean spinner3Pending = false;
	boolean spinner4Pending = false;

	/**
	 * selectedIds starts with the stored favourite ids when the favourite list is shown and then
	 * follows every tick and untick; removedIds holds stored favourites that were unticked. Both
	 * are sent as "FAVORITE_IDS" and "REMOVED_IDS".
	 */
	ArrayList<Integer> selectedIds = new ArrayList<>();
	ArrayList<Integer> removedIds = new ArrayList<>();

	/**
	 * When validation is on, this also demands at least one entry in selectedIds before the start
	 * button submits.
	 */
	boolean requiresAttributes = false;

	/**
	 * Set true by the first tap that passes validation and never reset in this class, so each
	 * later tap on the same start button returns early.
	 */
	private boolean submitting = false;

	/**
	 * False for a null list and for an empty one, true as soon as one id is present.
	 */
	private boolean hasSelectedIds() {
		return !(selectedIds == null || selectedIds.size() == 0);
	}

	/**
	 * A row is checked only if its view exists, so on layouts without cardNumberField only the
	 * four attribute rows count; one empty row, for example row 3, makes the result false.
	 */
	private boolean hasAllFieldsFilled() {
		if (cardNumberField != null) {
			String cardNumber = ((SpannableStringBuilder) cardNumberField.getText()).toString();
			if (cardNumber == null || cardNumber.equals("")) return false;
		}
		if (attributeText1 != null) {
			String numAttr1 = attributeText1.getText().toString();
			if (numAttr1 == null || numAttr1.equals("")) return false;
		}
		if (attributeText2 != null) {
			String numAttr2 = attributeText2.getText().toString();
			if (numAttr2 == null || numAttr2.equals("")) return false;
		}
		if (attributeText3 != null) {
			String numAttr3 = attributeText3.getText().toString();
			if (numAttr3 == null || numAttr3.equals("")) return false;
		}
		if (attributeText4 != null) {
			String numAttr4 = attributeText4.getText().toString();
			if (numAttr4 == null || numAttr4.equals("")) return false;
		}

		return true;
	}

	/**
	 * Builds the phone form for the user-card step: a title image, a list background image, four
	 * attribute rows (rows 3 and 4 with a grey label on their left), an optional favourite list
	 * and a start button. Any exception is printed and ends the build, leaving whatever views were
	 * already added in the frame.
	 */
	public void buildAttributeLayout(){
		try{

			// Read again here because the build runs in a posted task after the delay, not during
			// onCreate.
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
			FrameLayout mainFrame = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			mainFrame.setBackgroundColor(Color.rgb(241,240,235));
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_title);
			// Every bitmap below is scaled by this ratio of screen width to the title image width
			// so the images line up edge to edge; a 1080-wide screen and a 540-wide title give 2.
			float scale = activity.getScreenWidth() / bitmap.getWidth();
			if(scale != 1.0f){
				bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight()* scale);
			}
			// Margins given in design units (35, 48, 55) are multiplied by this value, so they
			// grow with the same scale as the images.
			float uiUnit = BitmapUtils.getUnitSize(getActivity()) * scale;

			ImageView tmpImage = new ImageView(getActivity());
			tmpImage.setImageBitmap(bitmap);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	flp.gravity = Gravity.TOP;
	    	tmpImage.setLayoutParams(flp);
	    	mainFrame.addView(tmpImage);

			// The list image starts below the title plus 30 density-scaled pixels; a 400-pixel
			// title at density 3 gives 490.
			int topMargin = (int) (bitmap.getHeight() + 30 * activity.getScreenDensity());
			Bitmap listBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_list);
			if(scale != 1.0f){
				listBitmap = BitmapUtils.scaleBitmap(listBitmap, listBitmap.getWidth() * scale, listBitmap.getHeight()* scale);
			}
	    	ImageView tmpListImage = new ImageView(getActivity());
	    	tmpListImage.setImageBitmap(listBitmap);
			flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			flp.topMargin = topMargin;
			tmpListImage.setLayoutParams(flp);
			mainFrame.addView(tmpListImage);

			String dialogTitle = resources.getString(R.string.dialog_attribute_title);
			// The spinner shows the static attributeOptions1 list, and the listener reads the same
			// static field through activity, so index i maps back to the item the user picked.
			attributeSpinner1 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.attributeOptions1);
			attributeSpinner1.set_title(dialogTitle);

			// The flag is cleared before the text is set, so when this one listener is called
			// twice for a single pick (it is registered on two hooks below), the second call
			// returns at the first line.
			AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner1Pending) return;
					spinner1Pending = false;
					String selectedItem = activity.memberOptions.attributeOptions1.get(i);
					attributeText1.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner1.setOnItemSelectedListener(selectListener);
			attributeSpinner1.setOnItemSelectedEvenIfUnchangedListener(selectListener);

			String hint = resources.getString(R.string.member_attribute_hint);
			attributeText1 = new TextView(getActivity());
			attributeText1.setTextColor(Color.rgb(61,49,28));
			attributeText1.setHint(hint);
			attributeText1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText1.setPadding(20,0,0,0);
			// An empty stored value leaves the hint showing; the two tests check the same thing,
			// and a null value would throw here and end the build through the catch below.
			String selectedVal = RootActivityImpl.memberValues.getAttributeValue1();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText1.setText(selectedVal);
			}
			// The tap arms the pending flag first so the selection that the spinner dialog reports
			// is accepted.
			attributeText1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner1Pending = true;
					attributeSpinner1.performClick();
				}
			});

			// Row 1 spans the full width at a height of 0.1375 width and a top of 0.354 width; on
			// a 1080-wide screen that is 148 pixels tall at 382 from the top.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.354);
			// INVISIBLE keeps the spinner in the frame without drawing it, and performClick still
			// opens its choice dialog.
			attributeSpinner1.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner1);
			attributeText1.setLayoutParams(layoutParams);
			// This call replaces the 20-pixel left padding set earlier with only right padding of
			// 0.046 width, about 49 pixels on a 1080-wide screen, so the right-aligned text clears
			// the row's edge.
			attributeText1.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText1);

			attributeSpinner2 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.attributeOptions2);
			attributeSpinner2.set_title(dialogTitle);
			AdapterView.OnItemSelectedListener selectListener2 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner2Pending) return;
					spinner2Pending = false;
					String selectedItem = activity.memberOptions.attributeOptions2.get(i);
					attributeText2.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner2.setOnItemSelectedListener(selectListener2);
			attributeSpinner2.setOnItemSelectedEvenIfUnchangedListener(selectListener2);

			attributeText2 = new TextView(getActivity());
			attributeText2.setTextColor(Color.rgb(61,49,28));
			attributeText2.setHint(hint);
			attributeText2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText2.setPadding(20,0,0,0);
			selectedVal = RootActivityImpl.memberValues.getAttributeValue2();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText2.setText(selectedVal);
			}
			attributeText2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner2Pending = true;
					attributeSpinner2.performClick();
				}
			});

			layoutParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			// Row 2 sits 0.1365 width below row 1 (0.4905 against 0.354), one row height plus a
			// small gap.
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.4905);
			attributeSpinner2.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner2);
			attributeText2.setLayoutParams(layoutParams);
			attributeText2.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText2);

			// The label shares row 3's top of 0.62 width and takes the left 0.2303 width; row 3's
			// text is full width and right-aligned, so the label and value do not overlap.
			TextView label = new TextView(getActivity());
			label.setTextColor(Color.rgb(187,187,187));
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			label.setLines(2);
			label.setText(RootActivityImpl.memberOptions.getTransferLabel());
			layoutParams = new FrameLayout.LayoutParams(
					(int)(activity.getScreenWidth() * 0.2303),
					(int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.62);
			label.setLayoutParams(layoutParams);
			mainFrame.addView(label);

			// A null option list is swapped for an empty one so the spinner can still be created;
			// with no items it offers nothing to select and the row keeps its stored value or
			// hint.
			if (RootActivityImpl.memberOptions.getAttributeOptions3() != null) {
				attributeSpinner3 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.getAttributeOptions3());
			} else {
				attributeSpinner3 = BitmapUtils.createSettingsSpinner(getActivity(), new ArrayList<String>());
			}
			attributeSpinner3.set_title(dialogTitle);
			AdapterView.OnItemSelectedListener selectListener3 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner3Pending) return;
					spinner3Pending = false;
					String selectedItem = (String) activity.memberOptions.getAttributeOptions3().get(i);
					attributeText3.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner3.setOnItemSelectedListener(selectListener3);
			attributeSpinner3.setOnItemSelectedEvenIfUnchangedListener(selectListener3);

			attributeText3 = new TextView(getActivity());
			attributeText3.setTextColor(Color.rgb(61,49,28));
			attributeText3.setHint(hint);
			attributeText3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText3.setPadding(20,0,0,0);
			selectedVal = RootActivityImpl.memberValues.getAttributeValue3();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText3.setText(selectedVal);
			}
			attributeText3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner3Pending = true;
					attributeSpinner3.performClick();
				}
			});

			layoutParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.62);
			attributeSpinner3.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner3);
			attributeText3.setLayoutParams(layoutParams);
			attributeText3.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText3);

			label = new TextView(getActivity());
			label.setTextColor(Color.rgb(187,187,187));
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			label.setLines(2);
			label.setText(RootActivityImpl.memberOptions.getInviteLabel());
			layoutParams = new FrameLayout.LayoutParams(
					(int)(activity.getScreenWidth() * 0.2303),
					(int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.7575);
			label.setLayoutParams(layoutParams);
			mainFrame.addView(label);

			// Row 4 is built like row 3 but is only 0.547 width wide with a right margin, leaving
			// room for the invite label at its left.
			if (RootActivityImpl.memberOptions.getAttributeOptions4() != null) {
				attributeSpinner4 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.getAttributeOptions4());
			} else {
				attributeSpinner4 = BitmapUtils.createSettingsSpinner(getActivity(), new ArrayList<String>());
			}
			attributeSpinner4.set_title(dialogTitle);
			AdapterView.OnItemSelectedListener selectListener4 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner4Pending) return;
					spinner4Pending = false;
					String selectedItem = (String) activity.memberOptions.getAttributeOptions4().get(i);
					attributeText4.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner4.setOnItemSelectedListener(selectListener4);
			attributeSpinner4.setOnItemSelectedEvenIfUnchangedListener(selectListener4);

			attributeText4 = new TextView(getActivity());
			attributeText4.setTextColor(Color.rgb(61,49,28));
			attributeText4.setHint(hint);
			attributeText4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText4.setPadding(20,0,0,0);
			selectedVal = RootActivityImpl.memberValues.getAttributeValue4();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText4.setText(selectedVal);
			}
			attributeText4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner4Pending = true;
					attributeSpinner4.performClick();
				}
			});

			// Unlike the other rows, row 4's text view also gets a right margin of 0.046 width in
			// addition to its right padding.
			layoutParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.547), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.rightMargin = (int) (activity.getScreenWidth() * 0.046);
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.7575);
			attributeSpinner4.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner4);
			attributeText4.setLayoutParams(layoutParams);
			attributeText4.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText4);

			// The content above ends near 0.895 width; yPos adds 35 units of margin, so a
			// 1080-wide screen with a uiUnit of 2 places the button at 966 + 70 = 1036 when no
			// favourite list is shown.
			int yPos = 0;
			yPos =  (int) (activity.getScreenWidth() * 0.895);
			int margin = (int)(35.0f * uiUnit);
			yPos += margin;

			// The favourite list appears only when attributes are required; it is placed 55 units
			// below 0.895 width, and the button moves down by the list height plus another 35-unit
			// margin.
			if(RootActivityImpl.memberOptions.isAttributeRequired()) {
				FavoriteListView favListView = new FavoriteListView(getActivity());
				favListView.populate(activity, true);
				// Tick changes on this list reach onFavoriteChanged.
				favListView.setOnFavoriteChangeFrameCallbackListener(this);
				flp = new FrameLayout.LayoutParams(
						(int)activity.getScreenWidth(), favListView.listBottom);
				flp.topMargin = (int) (activity.getScreenWidth() * 0.895) + (int)(55.0f * uiUnit);
				favListView.setLayoutParams(flp);
				mainFrame.addView(favListView);

				yPos +=  favListView.listBottom;
				yPos += margin;

				// The stored ids are copied in so that favourites saved earlier already satisfy
				// hasSelectedIds without the user ticking them again.
				if (RootActivityImpl.favoriteStore.getFavoriteIds() != null && RootActivityImpl.favoriteStore.getFavoriteIds().size() != 0) {
					selectedIds.addAll(RootActivityImpl.favoriteStore.getFavoriteIds());
				}
			}

			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap startBmp = BitmapFactory.decodeResource(resources, R.drawable.member_btn_start);
			if(scale != 1.0f){
				startBmp = BitmapUtils.scaleBitmap(startBmp, startBmp.getWidth() * scale, startBmp.getHeight() * scale);
			}
			startButton.setImageBitmap(startBmp);
			// setBackground exists only from API 16; older systems take the older
			// setBackgroundDrawable, and both calls clear the button's default background.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
			startButton.setBackgroundDrawable(null);
			else
			startButton.setBackground(null);
			flp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.LEFT|Gravity.TOP;
			flp.leftMargin = 0;
			// The button's top is the yPos worked out above; its bottom margin of 48 units leaves
			// scroll space under it.
			flp.topMargin = yPos;
			flp.bottomMargin = (int) (48.0f * uiUnit);
			startButton.setLayoutParams(flp);
			mainFrame.addView(startButton);

			// Validation runs before the submitting check, so a rejected tap sends "ATTR_ALERT"
			// and still leaves the one submission available for a later, complete tap.
			startButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// validate if user filled all fields.
					if (requiresValidation) {
						if (!hasAllFieldsFilled()) {
							sendEvent(screenName, "ATTR_ALERT", null);
							return;
						}

						if (requiresAttributes) {
							if (!hasSelectedIds()) {
								sendEvent(screenName, "ATTR_ALERT", null);
								return;
							}
						}
					}
					if (submitting) {
						return;
					} else {
						submitting = true;
					}

					Bundle params = new Bundle();
					// "ATTR_REGIST" is true only when memberValues already holds a non-empty user
					// id.
					if (RootActivityImpl.memberValues.getUserId() != null && !RootActivityImpl.memberValues.getUserId().equals("")) {
						params.putBoolean("ATTR_REGIST", true);
					} else {
						params.putBoolean("ATTR_REGIST", false);
					}
					// storeValues runs before sendEvent so memberValues is updated and params
					// holds both id lists when the event is sent.
					storeValues(params);
					sendEvent(screenName, "member_regist", params);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 

	/**
	 * Tablet form for the user-card step: the same title, rows, favourite list and button as
	 * buildAttributeLayout, with a user-card image and a numeric card-number field inserted
	 * between the title and the list, which pushes everything below it down.
	 */
	public void buildUserCardLayout(){
		try{

			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
			FrameLayout mainFrame = (FrameLayout)scrollView.findViewById(R.id.member_frame);
			mainFrame.setBackgroundColor(Color.rgb(241,240,235));
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_title);
			float scale = activity.getScreenWidth() / bitmap.getWidth();
			if(scale != 1.0f){
				bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight()* scale);
			}
			float uiUnit = BitmapUtils.getUnitSize(getActivity()) * scale;

			ImageView tmpImage = new ImageView(getActivity());
			tmpImage.setImageBitmap(bitmap);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.TOP;
			tmpImage.setLayoutParams(flp);
	    	mainFrame.addView(tmpImage);

			// The card image starts below the title plus 30 density-scaled pixels, the same
			// spacing the list image gets in buildAttributeLayout.
			int topMargin = (int) (bitmap.getHeight() + 30 * activity.getScreenDensity());
			// User Card
			Bitmap userCardBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_user_card);
			if(scale != 1.0f){
				userCardBitmap = BitmapUtils.scaleBitmap(userCardBitmap, userCardBitmap.getWidth() * scale, userCardBitmap.getHeight()* scale);
			}
			// The card's scaled height sets where the list image starts and is used by the card
			// field's text listener.
			int cardHeight = userCardBitmap.getHeight();
			tmpImage = new ImageView(getActivity());
			tmpImage.setImageBitmap(userCardBitmap);
			flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			flp.topMargin = topMargin;
			tmpImage.setLayoutParams(flp);
			mainFrame.addView(tmpImage);

			// Card Number
			String placeHolder = resources.getString(R.string.member_cardnumber_hint);
			// Only this layout creates cardNumberField, which makes hasAllFieldsFilled require a
			// card number and storeValues save one.
			cardNumberField = new EditText(getActivity());
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				cardNumberField.setBackgroundDrawable(null);
			else
				cardNumberField.setBackground(null);
			cardNumberField.bringToFront();
			// Numeric input with a 20-character limit; the hint colour matches the dark brown used
			// for attribute text.
			cardNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
			cardNumberField.setTextSize((int)(13 * activity.getScreenDensity()));
			cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cardNumberField.setHint(placeHolder);
			cardNumberField.setEllipsize(TextUtils.TruncateAt.END);
			cardNumberField.setSingleLine();
			cardNumberField.setHintTextColor(Color.rgb(61,49,28));
			cardNumberField.setEnabled(true);
			cardNumberField.setMaxLines(1);
			InputFilter[] cardFilters = new InputFilter[1];
			cardFilters[0] = new InputFilter.LengthFilter(20);
			cardNumberField.setFilters(cardFilters);
			cardNumberField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
			// A stored card number is shown at the large 32-pixel-per-density text size, the same
			// size the text listener uses for non-empty input.
			if (RootActivityImpl.memberValues.getCardNumber() != null && RootActivityImpl.memberValues.getCardNumber().length() > 0) {
				cardNumberField.setText(RootActivityImpl.memberValues.getCardNumber());
				cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberField.setTextSize((int)(32 * activity.getScreenDensity()));
			}
			// After each edit the text size follows the content: 32 times density while there is
			// text, 13 times density when the field is cleared, so the hint stays small and an
			// entered number reads large.
			cardNumberField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String inputText = ((SpannableStringBuilder) cardNumberField.getText()).toString();
					FrameLayout.LayoutParams flp;

					if (inputText != null && !inputText.equals("")) {
						cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						cardNumberField.setTextSize((int)(32 * activity.getScreenDensity()));
						flp = new FrameLayout.LayoutParams((int) (538.0f * uiUnit), LayoutParams.WRAP_CONTENT);
						flp.gravity = Gravity.TOP;
						flp.leftMargin = (int) (52.0 * uiUnit);
						flp.topMargin = (int)(cardHeight * 0.495);
					} else {
						cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						cardNumberField.setTextSize((int)(13 * activity.getScreenDensity()));
						flp = new FrameLayout.LayoutParams((int) (538.0f * uiUnit), (int)(cardHeight * 0.0857));
						flp.gravity = Gravity.TOP;
						flp.leftMargin = (int) (52.0 * uiUnit);
						flp.topMargin = (int)(cardHeight * 0.5);
					}
				}
			});

			// The card field lies at 0.354 width, the same row position row 1 takes in
			// buildAttributeLayout, with the same right padding.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth()), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.354);
			cardNumberField.setLayoutParams(layoutParams);
			cardNumberField.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(cardNumberField);

			// The list image moves below the card by the card's height plus 30 density-scaled
			// pixels.
			topMargin += (int) (cardHeight + 30 * activity.getScreenDensity());
			Bitmap listBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_list);
			// On a tablet the second list drawable replaces the first before scaling.
			if (activity.isTablet) {
				listBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_list_2);
			}
			if(scale != 1.0f){
				listBitmap = BitmapUtils.scaleBitmap(listBitmap, listBitmap.getWidth() * scale, listBitmap.getHeight()* scale);
			}
			ImageView tmpListImage = new ImageView(getActivity());
			tmpListImage.setImageBitmap(listBitmap);
			flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			flp.topMargin = topMargin;
			tmpListImage.setLayoutParams(flp);
			mainFrame.addView(tmpListImage);

			String dialogTitle = resources.getString(R.string.dialog_attribute_title);
			attributeSpinner1 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.attributeOptions1);
			attributeSpinner1.set_title(dialogTitle);

			AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner1Pending) return;
					spinner1Pending = false;
					String selectedItem = activity.memberOptions.attributeOptions1.get(i);
					attributeText1.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner1.setOnItemSelectedListener(selectListener);
			attributeSpinner1.setOnItemSelectedEvenIfUnchangedListener(selectListener);

			String hint = resources.getString(R.string.member_attribute_hint);
			attributeText1 = new TextView(getActivity());
			attributeText1.setTextColor(Color.rgb(61,49,28));
			attributeText1.setHint(hint);
			attributeText1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText1.setPadding(20,0,0,0);
			String selectedVal = RootActivityImpl.memberValues.getAttributeValue1();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText1.setText(selectedVal);
			}
			attributeText1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner1Pending = true;
					attributeSpinner1.performClick();
				}
			});

			layoutParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			// Each row here is 0.3075 width lower than in buildAttributeLayout (0.6615 against
			// 0.354, 0.798 against 0.4905, and so on), keeping the same spacing between rows.
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.6615);
			attributeSpinner1.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner1);
			attributeText1.setLayoutParams(layoutParams);
			attributeText1.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText1);

			attributeSpinner2 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.attributeOptions2);
			attributeSpinner2.set_title(dialogTitle);
			AdapterView.OnItemSelectedListener selectListener2 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner2Pending) return;
					spinner2Pending = false;
					String selectedItem = activity.memberOptions.attributeOptions2.get(i);
					attributeText2.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner2.setOnItemSelectedListener(selectListener2);
			attributeSpinner2.setOnItemSelectedEvenIfUnchangedListener(selectListener2);

			attributeText2 = new TextView(getActivity());
			attributeText2.setTextColor(Color.rgb(61,49,28));
			attributeText2.setHint(hint);
			attributeText2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText2.setPadding(20,0,0,0);
			selectedVal = RootActivityImpl.memberValues.getAttributeValue2();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText2.setText(selectedVal);
			}
			attributeText2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner2Pending = true;
					attributeSpinner2.performClick();
				}
			});

			layoutParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.798);
			attributeSpinner2.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner2);
			attributeText2.setLayoutParams(layoutParams);
			attributeText2.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText2);

			TextView label = new TextView(getActivity());
			label.setTextColor(Color.rgb(187,187,187));
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			label.setLines(2);
			label.setText(RootActivityImpl.memberOptions.getTransferLabel());
			layoutParams = new FrameLayout.LayoutParams(
					(int)(activity.getScreenWidth() * 0.2303),
					(int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
			// The transfer label keeps row 3's top, now 0.9275 width.
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.9275);
			label.setLayoutParams(layoutParams);
			mainFrame.addView(label);

			if (RootActivityImpl.memberOptions.getAttributeOptions3() != null) {
				attributeSpinner3 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.getAttributeOptions3());
			} else {
				attributeSpinner3 = BitmapUtils.createSettingsSpinner(getActivity(), new ArrayList<String>());
			}
			attributeSpinner3.set_title(dialogTitle);
			AdapterView.OnItemSelectedListener selectListener3 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner3Pending) return;
					spinner3Pending = false;
					String selectedItem = (String) activity.memberOptions.getAttributeOptions3().get(i);
					attributeText3.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner3.setOnItemSelectedListener(selectListener3);
			attributeSpinner3.setOnItemSelectedEvenIfUnchangedListener(selectListener3);

			attributeText3 = new TextView(getActivity());
			attributeText3.setTextColor(Color.rgb(61,49,28));
			attributeText3.setHint(hint);
			attributeText3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText3.setPadding(20,0,0,0);
			selectedVal = RootActivityImpl.memberValues.getAttributeValue3();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText3.setText(selectedVal);
			}
			attributeText3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner3Pending = true;
					attributeSpinner3.performClick();
				}
			});

			layoutParams = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.9275);
			attributeSpinner3.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner3);
			attributeText3.setLayoutParams(layoutParams);
			attributeText3.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText3);

			label = new TextView(getActivity());
			label.setTextColor(Color.rgb(187,187,187));
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			label.setLines(2);
			label.setText(RootActivityImpl.memberOptions.getInviteLabel());
			layoutParams = new FrameLayout.LayoutParams(
					(int)(activity.getScreenWidth() * 0.2303),
					(int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
			// The invite label keeps row 4's top, now 1.065 width.
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 1.065);
			label.setLayoutParams(layoutParams);
			mainFrame.addView(label);

			if (RootActivityImpl.memberOptions.getAttributeOptions4() != null) {
				attributeSpinner4 = BitmapUtils.createSettingsSpinner(getActivity(), RootActivityImpl.memberOptions.getAttributeOptions4());
			} else {
				attributeSpinner4 = BitmapUtils.createSettingsSpinner(getActivity(), new ArrayList<String>());
			}
			attributeSpinner4.set_title(dialogTitle);
			AdapterView.OnItemSelectedListener selectListener4 = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (!spinner4Pending) return;
					spinner4Pending = false;
					String selectedItem = (String) activity.memberOptions.getAttributeOptions4().get(i);
					attributeText4.setText(selectedItem);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			};
			attributeSpinner4.setOnItemSelectedListener(selectListener4);
			attributeSpinner4.setOnItemSelectedEvenIfUnchangedListener(selectListener4);

			attributeText4 = new TextView(getActivity());
			attributeText4.setTextColor(Color.rgb(61,49,28));
			attributeText4.setHint(hint);
			attributeText4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			attributeText4.setPadding(20,0,0,0);
			selectedVal = RootActivityImpl.memberValues.getAttributeValue4();
			if(!selectedVal.isEmpty() && !selectedVal.equals("")) { //default value
				attributeText4.setText(selectedVal);
			}
			attributeText4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					spinner4Pending = true;
					attributeSpinner4.performClick();
				}
			});

			layoutParams = new FrameLayout.LayoutParams((int)(activity.getScreenWidth() * 0.547), (int)(activity.getScreenWidth() * 0.1375));
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.rightMargin = (int) (activity.getScreenWidth() * 0.046);
			layoutParams.topMargin = (int) (activity.getScreenWidth() * 1.065);
			attributeSpinner4.setVisibility(View.INVISIBLE); // hide spinner
			mainFrame.addView(attributeSpinner4);
			attributeText4.setLayoutParams(layoutParams);
			attributeText4.setPadding(0,0,(int) (activity.getScreenWidth() * 0.046),0);
			mainFrame.addView(attributeText4);

			// Unlike buildAttributeLayout, the start position is measured from the list image
			// itself: its top plus its height plus 30 density-scaled pixels.
			int yPos = 0;
			yPos += topMargin + (int) (listBitmap.getHeight() + 30 * activity.getScreenDensity());

			if(RootActivityImpl.memberOptions.isAttributeRequired()) {
				FavoriteListView favListView = new FavoriteListView(getActivity());
				favListView.populate(activity, true);
				favListView.setOnFavoriteChangeFrameCallbackListener(this);
				flp = new FrameLayout.LayoutParams(
						(int)activity.getScreenWidth(), favListView.listBottom);
				// The favourite list starts right at yPos, and only afterwards is yPos advanced by
				// the list height and a 35-unit margin for the button.
				flp.topMargin = (int)yPos;
				favListView.setLayoutParams(flp);
				mainFrame.addView(favListView);
				int margin = (int)(35.0f * uiUnit);
				yPos +=  favListView.listBottom;
				yPos += margin;

				// Seeds selectedIds with the stored favourites, as in buildAttributeLayout, so the
				// requiresAttributes check can pass without new ticks.
				if (RootActivityImpl.favoriteStore.getFavoriteIds() != null && RootActivityImpl.favoriteStore.getFavoriteIds().size() != 0) {
					selectedIds.addAll(RootActivityImpl.favoriteStore.getFavoriteIds());
				}
			}

			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap startBmp = BitmapFactory.decodeResource(resources, R.drawable.member_btn_start);
			if(scale != 1.0f){
				startBmp = BitmapUtils.scaleBitmap(startBmp, startBmp.getWidth() * scale, startBmp.getHeight() * scale);
			}
			startButton.setImageBitmap(startBmp);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				startButton.setBackgroundDrawable(null);
			else
				startButton.setBackground(null);
			flp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.LEFT|Gravity.TOP;
			flp.leftMargin = 0;
			flp.topMargin = (int)yPos;
			flp.bottomMargin = (int) (48.0f * uiUnit);
			startButton.setLayoutParams(flp);
			mainFrame.addView(startButton);

			// Same order as the phone button: validate, then take the single submission, then
			// store and send.
			startButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// validate if user filled all fields.
					if (requiresValidation) {
						if (!hasAllFieldsFilled()) {
							sendEvent(screenName, "ATTR_ALERT", null);
							return;
						}

						if (requiresAttributes) {
							if (!hasSelectedIds()) {
								sendEvent(screenName, "ATTR_ALERT", null);
								return;
							}
						}
					}
					if (submitting) {
						return;
					} else {
						submitting = true;
					}

					Bundle params = new Bundle();
					if (RootActivityImpl.memberValues.getUserId() != null && !RootActivityImpl.memberValues.getUserId().equals("")) {
						params.putBoolean("ATTR_REGIST", true);
					} else {
						params.putBoolean("ATTR_REGIST", false);
					}
					storeValues(params);
					sendEvent(screenName, "member_regist", params);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the transfer step and, with another background and a "next" button, the attribute
	 * step: the background image, the transfer field taken from the inflated XML, an invite field
	 * created here, and a start button fixed to the bottom of the frame. Both fields move and
	 * resize as they fill or empty, using the background height for their positions.
	 */
	public void buildTransferLayout(){
		try{

			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
			FrameLayout mainFrame = (FrameLayout)scrollView.findViewById(R.id.member_frame);

			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_install);
			// The attribute step swaps in another background before scaling, so the scale and
			// every position below follow that image's width and height.
			if(memberType == STEP_ATTRIBUTE){
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_install_attr_0);
			}
			float scale = activity.getScreenWidth() / bitmap.getWidth();
			if(scale != 1.0f){
				bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight()* scale);
			}

			float uiUnit = BitmapUtils.getUnitSize(getActivity()) * scale;

			ImageView tmpImage = new ImageView(getActivity());
			tmpImage.setImageBitmap(bitmap);
	    	mainFrame.addView(tmpImage);

			// Captured for the text listeners below, which place the fields by fractions of this
			// height.
			int imageHeight = bitmap.getHeight();

			String placeHolder = resources.getString(R.string.member_transfer_placeholder);
			// The transfer field already exists in the XML and is only configured here; a limit of
			// 6 characters applies.
			transferField = (EditText)mainFrame.findViewById(R.id.member_move_text);

			InputFilter[] FilterArray = new InputFilter[1];
		    FilterArray[0] = new InputFilter.LengthFilter(6);
		    transferField.setFilters(FilterArray);
		    transferField.setVisibility(View.VISIBLE);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				transferField.setBackgroundDrawable(null);
			else
				transferField.setBackground(null);
			transferField.bringToFront();
			transferField.setInputType(InputType.TYPE_CLASS_TEXT);
			transferField.setTextSize((int)(13 * activity.getScreenDensity()));
			transferField.setGravity(Gravity.CENTER);
			transferField.setHint(placeHolder);
			transferField.setEllipsize(TextUtils.TruncateAt.END);
			transferField.setSingleLine();
			transferField.setHintTextColor(Color.rgb(187,187,187));
			transferField.setEnabled(true);
			transferField.setMaxLines(1);
			transferField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));

			// With text, the field moves to 0.485 of the image height, grows to 32 pixels per
			// density and takes its content's height; when empty it returns to 0.5 with a fixed
			// height of 0.0857, 500 and 86 pixels for a 1000-pixel image.
			transferField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String inputText = ((SpannableStringBuilder) transferField.getText()).toString();
					FrameLayout.LayoutParams flp;

					if (inputText != null && !inputText.equals("")) {
						transferField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						transferField.setTextSize((int)(32 * activity.getScreenDensity()));
						flp = new FrameLayout.LayoutParams((int) (538.0f * uiUnit), LayoutParams.WRAP_CONTENT);
						flp.gravity = Gravity.TOP;
						flp.leftMargin = (int) (52.0 * uiUnit);
						flp.topMargin = (int)(imageHeight * 0.485);
					} else {
						transferField.setGravity(Gravity.CENTER);
						transferField.setTextSize((int)(13 * activity.getScreenDensity()));
						flp = new FrameLayout.LayoutParams((int) (538.0f * uiUnit), (int) (imageHeight * 0.0857));
						flp.gravity = Gravity.TOP;
						flp.leftMargin = (int) (52.0 * uiUnit);
						flp.topMargin = (int)(imageHeight * 0.5);
					}
					transferField.setLayoutParams(flp);
				}
			});
			// The starting placement matches the empty case of the listener above, so the first
			// keystroke only moves the field up slightly.
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int)(538.0f * uiUnit), (int)(bitmap.getHeight()* 0.0857));
			flp.gravity = Gravity.TOP;
			flp.leftMargin = (int) (52.0 * uiUnit);
			flp.topMargin = (int)(bitmap.getHeight()* 0.5);
			transferField.setLayoutParams(flp);


			placeHolder = resources.getString(R.string.member_invite_placeholder);
			inviteField = new EditText(getActivity());
			InputFilter[] InviteFilterArray = new InputFilter[1];
		    // The invite field accepts up to 7 characters.
		    InviteFilterArray[0] = new InputFilter.LengthFilter(7);
		    inviteField.setFilters(InviteFilterArray);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				inviteField.setBackgroundDrawable(null);
			else
				inviteField.setBackground(null);
			inviteField.setTextSize((int)(12 * activity.getScreenDensity()));
		    inviteField.setInputType(InputType.TYPE_CLASS_TEXT);
		    inviteField.setGravity(Gravity.CENTER);
		    inviteField.setHint(placeHolder);
		    inviteField.setEllipsize(TextUtils.TruncateAt.END);
		    inviteField.setSingleLine();
		    inviteField.setHintTextColor(Color.rgb(187,187,187));
		    // The fragment's own watcher methods are empty; the anonymous watcher added next does
		    // the resizing.
		    inviteField.addTextChangedListener(this);
		    inviteField.setMaxLines(1);
		    inviteField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

		    inviteField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String inputText = ((SpannableStringBuilder) inviteField.getText()).toString();
					FrameLayout.LayoutParams flp;

					// With text the invite field grows to 35 pixels per density and moves up to
					// 0.715 of the image height; when empty it goes back to 13 and 0.73.
					if (inputText != null && !inputText.equals("")) {
						inviteField.setTextSize((int) (35 * activity.getScreenDensity()));
						flp = new FrameLayout.LayoutParams((int) (538.0f * uiUnit), LayoutParams.WRAP_CONTENT);
						inviteField.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						flp.gravity = Gravity.TOP;
						flp.leftMargin = (int) (52.0 * uiUnit);
						flp.topMargin = (int)(imageHeight * 0.715);
					} else {
						inviteField.setGravity(Gravity.CENTER);
						inviteField.setTextSize((int)(13 * activity.getScreenDensity()));
						flp = new FrameLayout.LayoutParams((int) (538.0f * uiUnit), (int) (imageHeight * 0.0857));
						flp.gravity = Gravity.TOP;
						flp.leftMargin = (int) (52.0 * uiUnit);
						flp.topMargin = (int)(imageHeight * 0.73);
					}
					inviteField.setLayoutParams(flp);
				}
			});

			// At first the field is 86 units tall, while the listener's empty case uses 0.0857 of
			// the image height instead.
			flp = new FrameLayout.LayoutParams((int)(538.0f * uiUnit), (int)(86.0f * uiUnit));
			flp.gravity = Gravity.TOP;
			flp.leftMargin = (int) (52.0 * uiUnit);
			flp.topMargin = (int)(bitmap.getHeight()* 0.73);
			inviteField.setLayoutParams(flp);

			mainFrame.addView(inviteField);

	    	ImageButton startButton = new ImageButton(getActivity());
	    	startButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	Bitmap startBmp = null;
			if (memberType == STEP_ATTRIBUTE) {
				startBmp = BitmapFactory.decodeResource(resources, R.drawable.member_btn_next);
			} else {
				startBmp = BitmapFactory.decodeResource(resources, R.drawable.member_btn_start);
			}
			if(scale != 1.0f){
				startBmp = BitmapUtils.scaleBitmap(startBmp, startBmp.getWidth() * scale, startBmp.getHeight() * scale);
			}
			startButton.setImageBitmap(startBmp);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
				startButton.setBackgroundDrawable(null);
			else
				startButton.setBackground(null);
			flp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// This button is pinned to the bottom of the frame with a 48-unit margin rather than
			// placed by a computed top.
			flp.gravity = Gravity.LEFT|Gravity.BOTTOM;
			flp.leftMargin = 0;
			flp.bottomMargin = (int) (48.0f * uiUnit);
			startButton.setLayoutParams(flp);
			mainFrame.addView(startButton);

			startButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle params = new Bundle();
					// An empty transfer code becomes a single space and an empty invite code
					// becomes "-", so both keys always carry a non-empty string.
					String transfer = ((SpannableStringBuilder)transferField.getText()).toString();
					if (transfer == null || transfer.equals("")) {
						transfer = " ";
					}
					params.putString("TRANSFER", transfer);

					String invite = ((SpannableStringBuilder)inviteField.getText()).toString();
					if (invite == null || invite.equals("")) {
						invite = "-";
					}
					params.putString("INVITE", invite);

					// On the attribute step "ATTR_SET" is true and no submitting check applies, so
					// each tap sends the event again; the plain transfer step lets only the first
					// tap through.
					if (memberType == STEP_ATTRIBUTE) {
						params.putBoolean("ATTR_SET", true);
					} else {
						if (submitting) {
							return;
						} else {
							submitting = true;
						}
						params.putBoolean("ATTR_SET", false);
					}

					sendEvent(screenName, "member_regist", params);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

 	/**
 	 * Shows the member card: an image chosen by the stored member type and device kind, with the
 	 * user id drawn over it as a seven-digit number. It has no try block and uses activity and
 	 * resources as left by onCreate.
 	 */
 	public void buildMemberCard(){
		// Used only for the text's left margin of 90 times this value.
		float scale = activity.getContentScale() * activity.getScreenDensity();
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		FrameLayout mainFrame = (FrameLayout)scrollView.findViewById(R.id.member_frame);

		// This local String hides the int field memberType inside this method; it must not be
		// null, since equals is called on it.
		String memberType = RootActivityImpl.memberValues.getMemberType();
		int index = 0;
		// Tablets and phones each have their own image for bronze, silver, gold and platinum, and
		// any other type falls back to a plain card image.
		if (activity.isTablet) {
			if (memberType.equals("bronze")) {
				index = R.drawable.member_card_bronze;
			} else if (memberType.equals("silver")) {
				index = R.drawable.member_card_silver;
			} else if (memberType.equals("gold")) {
				index = R.drawable.member_card_gold;
			} else if (memberType.equals("platinum")) {
				index = R.drawable.member_card_platinum;
			} else {
				index = R.drawable.member_card;
			}
		} else {
			if (memberType.equals("bronze")) {
				index = R.drawable.member_member_bronze;
			} else if (memberType.equals("silver")) {
				index = R.drawable.member_member_silver;
			} else if (memberType.equals("gold")) {
				index = R.drawable.member_member_gold;
			} else if (memberType.equals("platinum")) {
				index = R.drawable.member_member_platinum;
			} else {
				index = R.drawable.member_user_id;
			}
		}
		Bitmap bitmap = BitmapFactory.decodeResource(resources, index);
		// This image is scaled by screen density alone, not by the screen-width ratio the other
		// layouts use.
		if(activity.getScreenDensity() != 1.0){
			bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScreenDensity(), bitmap.getHeight()* activity.getScreenDensity());
		}

		ImageView tmpImage = new ImageView(getActivity());
		tmpImage.setImageBitmap(bitmap);
    	mainFrame.addView(tmpImage);

		TextView text = new TextView(getActivity());
		text.setInputType(InputType.TYPE_CLASS_TEXT);
		text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
		text.setTextSize((int)(70 * activity.getScreenDensity()));
		text.setTextColor(Color.BLACK);
		text.setGravity(Gravity.CENTER);
		// The id is zero-padded to seven digits, so 123 shows as "0000123"; an id that is not a
		// decimal integer makes Integer.valueOf throw, and nothing in this method catches it.
		text.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberValues.getUserId())));
		@SuppressWarnings("unused")
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 340, getActivity().getResources().getDisplayMetrics());

		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		// The text sits centred at the bottom of the frame, lifted by 0.225 of the card image
		// height.
		flp.bottomMargin = (int) (bitmap.getHeight() * 0.225);
		flp.leftMargin = (int)(90 * scale);
		text.setLayoutParams(flp);
    	mainFrame.addView(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// screenName is the first argument of every sendEvent call in this class.
		screenName = "MemberFragment";
		// Fields are filled on a fresh creation, and on a restore into an instance that has none
		// yet.
		if(savedInstanceState == null || activity == null){
			activity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();
			// Loading is switched on here and switched off by the task that run posts, whether or
			// not that task builds anything.
			activity.setLoading(true);
			isMemberOpen = activity.memberOptions.isMemberOpen();
			requiresValidation = activity.memberOptions.isValidationRequired();
			requiresAttributes = activity.memberOptions.isAttributeRequired();
		   Bundle args = getArguments();
		   memberType = args.getInt("MEMBER_ID");
		}
	}
    
    /**
     * The root layout is built only when the fragment has none yet; when it already has one, that
     * same view tree is returned without starting another build.
     */
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState){

    	if(savedInstanceState == null || rootLayout == null)
    	{
    		LayoutInflater lInflater = getActivity().getLayoutInflater();
			rootLayout = (RelativeLayout)lInflater.inflate(R.layout.fragment_member, null);
			// An int colour of -1 is opaque white; when membership is not open the root turns the
			// fixed red.
			rootLayout.setBackgroundColor((isMemberOpen)?-1:Color.rgb(198,21,11));
			
			// The layout is filled by run on a background thread, which after its delay posts the
			// build to the main thread.
			Thread t = new Thread(this);
			t.start();
			

    	}
    	return rootLayout;
    }
    
    /**
     * Clearing rootLayout lets a build still waiting in run see null, skip building and only
     * switch loading off.
     */
    @Override  
    public void onDestroy(){
    	if(rootLayout != null)
    	{
    		rootLayout.removeAllViews();
    		rootLayout = null;
    	}
    	super.onDestroy();
    }
    
    
    /**
     * Each visit sets the activity's current page to 1 and binds the toolbar: the member-card step
     * gets left button 1 on a tablet or 0 on a phone with right button 2, and every other step
     * gets 3 and 4.
     */
    @Override
	public void onResume() {
    	super.onResume();
		
		if(activity != null){
			activity.refreshState();
			activity.currentPage = 1;
			if(activity.toolbarController != null)
			{
				if(memberType == STEP_MEMBER_CARD){
					if (activity.isTablet) {
						activity.toolbarController.updateLeftButton(1);
						activity.toolbarController.bindLeftClick(1);
					} else {
						activity.toolbarController.updateLeftButton(0);
						activity.toolbarController.bindLeftClick(0);
					}
					activity.toolbarController.updateRightButton(2);
					activity.toolbarController.bindRightClick(2);
				} else {
					activity.toolbarController.updateLeftButton(3);
					activity.toolbarController.bindLeftClick(3);
					activity.toolbarController.updateRightButton(4);
					activity.toolbarController.bindRightClick(4);
				}
			}
			// Any selected progress item is cleared and the progress view is hidden on each
			// resume.
			if(activity.progressIndicator != null)
			{	activity.progressIndicator.clearSelection();
				activity.setProgressVisible(false);
			}
		}
		
    }
    
    

	/**
	 * These three callbacks are empty; they only satisfy the TextWatcher the fragment registers on
	 * inviteField.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		 
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		 
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		 
		
	}

	/**
	 * Runs on the thread started in onCreateView; the 400 ms sleep delays the build, and an
	 * interrupted sleep is printed and posts nothing, so loading is not switched off.
	 */
	@Override
	public void run() {
    	try{
    		Thread.sleep(400);
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// By the time the posted task runs the fragment may be destroyed or detached;
					// then it only switches loading off and builds nothing.
					if (rootLayout == null || getActivity() == null) {
						activity.setLoading(false);
						return;
					}
					// The step picks the layout: transfer and attribute steps share
					// buildTransferLayout, the user-card step depends on the tablet flag, and all
					// other values set the action bar title and show the card.
					if(memberType == STEP_TRANSFER ||
							memberType == STEP_ATTRIBUTE) {
						buildTransferLayout();
					} else if(memberType == STEP_USER_CARD) {
						if (activity.isTablet) {
							buildUserCardLayout();
						} else {
							buildAttributeLayout();
						}
					} else {
						activity.setActionBarTitle(getActivity().getString(R.string.ga_member));
						buildMemberCard();
					}

					activity.setLoading(false);
				}
			});
    	}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Trace with stored favourites {5, 7}, both seeded into selectedIds: unticking 5 gives
	 * removedIds {5} and selectedIds {7}; ticking 5 again empties removedIds and restores
	 * selectedIds {7, 5}; ticking 9, which is not stored, appends it once.
	 */
	@Override
	public void onFavoriteChanged(Bundle extras) {
		boolean favoriteChanged = extras.getBoolean("FAVORITE_REGIST");
		int favoriteId = extras.getInt("FAVORITE_ID");
		if(favoriteChanged){
		   // indexOf is needed because remove with an int argument removes by position, not by
		   // value.
		   if(removedIds.contains(favoriteId)){
			   int index = removedIds.indexOf(favoriteId);
			   removedIds.remove(index);
		   }
		   
		   // An id that is already a stored favourite is only put back if it was unticked earlier.
		   // The build methods seed selectedIds with the stored ids.
		   if(RootActivityImpl.favoriteStore.getFavoriteIds() != null && RootActivityImpl.favoriteStore.getFavoriteIds().size() != 0){
			    if(RootActivityImpl.favoriteStore.getFavoriteIds().contains(favoriteId)){
			    	if(!selectedIds.contains(favoriteId)){
			    		selectedIds.add(favoriteId);
			    	}
			    	return;
			    }
		   }
		   
		   // Both halves amount to "not yet present", so each id appears in selectedIds at most
		   // once.
		   if((selectedIds.size() != 0 && !selectedIds.contains(favoriteId)) ||
			  selectedIds.size() == 0){
			   selectedIds.add(favoriteId);
		   }
		}else{
			// Stored favourites that get unticked are recorded in removedIds without duplicates.
			// Any unticked id is dropped from selectedIds.
			if(RootActivityImpl.favoriteStore.getFavoriteIds() != null && RootActivityImpl.favoriteStore.getFavoriteIds().size() != 0){
			   if(RootActivityImpl.favoriteStore.getFavoriteIds().contains(favoriteId)){
					if((removedIds.size() != 0 && !removedIds.contains(favoriteId)) ||
					   removedIds.size() == 0){
						removedIds.add(favoriteId);
					}
			   }

			}
			// Removal goes through the index for the same reason as above; an id that was never
			// selected is left alone.
			if(selectedIds.contains(favoriteId)){
			   int index = selectedIds.indexOf(favoriteId);
			   selectedIds.remove(index);
			}
		}
		
	}

	/**
	 * Hands the form to the activity: the rows and the card number go to the user record, the
	 * favourites chosen and removed here into params.
	 */
	private void storeValues(Bundle params) {
		// The four rows are saved in order as gender, age, attr1 and attr2; the only callers are
		// the two start buttons that appear after all four rows are built, so none of the text
		// views is null here.
		RootActivityImpl.memberValues.setGender(attributeText1.getText().toString());
		RootActivityImpl.memberValues.setAge(attributeText2.getText().toString());
		RootActivityImpl.memberValues.setAttr1(attributeText3.getText().toString());
		RootActivityImpl.memberValues.setAttr2(attributeText4.getText().toString());
		// The card number is saved only on the tablet layout that created the field.
		if (cardNumberField != null) {
			RootActivityImpl.memberValues.setCardNumber(cardNumberField.getText().toString());
		}
		// The favourite lists go in the event params, not in memberValues.
		params.putIntegerArrayList("FAVORITE_IDS", selectedIds);
		params.putIntegerArrayList("REMOVED_IDS", removedIds);
	}
}
