/*
 * Builds and runs the member settings screen: profile picture, birthday, nickname, member number,
 * optional attribute pickers and favorites, a notification section and a menu of links. onCreate
 * reads the feature flags and turns the loading indicator on. onCreateView inflates the root
 * layout once and starts this object as a thread, and run waits 400 ms before posting buildContent
 * to the main thread, which then turns the indicator off. buildContent places most views in one
 * FrameLayout using top margins scaled by baseScale times scaleFactor, stacking each optional
 * section below the last through a running height offset. User edits are written into
 * RootActivityImpl.userData and reported through the inherited dispatcher under this screen's
 * name. The inner row and cell classes read the fragment's host, res and metrics, so they only
 * work after onCreate.
 */
package app.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.base.BaseFragment;
import app.config.AppConfig;
import app.config.ShopItem;
import app.pallet.image.ImageLoader;
import app.ui.FavoriteListView;
import app.ui.SettingsSpinner;
import app.util.BitmapUtils;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Plays three roles that share the view fields filled in by buildContent: it receives results from
 * its ImageLoader, it is the Runnable behind the delayed build thread, and it receives favorite
 * changes from FavoriteListView.
 */
public class SettingFragment extends BaseFragment implements ImageLoader.ImageLoadListener, Runnable, FavoriteListView.OnFavoriteChangeListener{

    /**
     * Activity cast in onCreate. Every builder in this class reads scale factors, screen size, the
     * loading indicator and the header and footer bars from it.
     */
    RootActivityImpl host;
    /**
     * Activity resources cached in onCreate; every drawable and string the builders decode comes
     * from here.
     */
    Resources res;
    /**
     * Inflated only on the first onCreateView and kept across view re-creation. onDestroy sets it
     * back to null, which also makes a build that is still posted skip its work.
     */
    RelativeLayout rootLayout;

    /**
     * Loads the stored profile picture. Its listener is this fragment, so results come back
     * through onBitmapLoaded.
     */
    ImageLoader presenter;
    /**
     * Photo inside the tappable profile frame, filled either by the loader result or by
     * onProfileImageSelected.
     */
    ImageView profileView;
    /**
     * Birthday display created in buildContent. setBirthdayText restyles it, so buildContent must
     * have run before that call.
     */
    public TextView birthdayText;
    EditText nameInput;
    TextView genderText;
    TextView ageText;
    TextView attr1Text;
    TextView attr2Text;

    /**
     * Spinners that hold the choice lists and stay invisible; the matching text views open them
     * with performClick.
     */
    SettingsSpinner genderPicker;
    SettingsSpinner agePicker;
    SettingsSpinner attr1Picker;
    SettingsSpinner attr2Picker;

    /**
     * Chevron beside the birthday row, hidden once a birthday is shown because the row then stops
     * taking taps.
     */
    ImageView arrowView;

    /**
     * Last index passed to setSelectedIndex; the same value is also written into userData.
     */
    int selectedIndex;
    /**
     * Uri of the picture passed to onProfileImageSelected; null until a picture has been chosen.
     */
    Uri profileUri;
    /**
     * Display metrics from onCreate, used to convert dip to pixels in the notification section and
     * the setting cells.
     */
    private DisplayMetrics metrics;

    private final int defaultIndex = -1;
    private final int defaultPosition = -1;

    /**
     * Feature flags that onCreate reads; they decide which optional sections buildContent adds.
     */
    boolean showAttributes = false;
    boolean showFavorites = false;
    boolean showExtra = false;

    int pendingCount = 0;

    /**
     * Set when buildContent finds no stored birthday and leaves the birthday row open to taps.
     */
    boolean birthdayEmpty = false;
    String genderValue = "";
    String ageValue = "";
    String attr1Value = "";
    /**
     * Only a tap on the matching text view sets one of these flags. The spinner listener acts only
     * while its flag is set and clears it first, so a selection callback the spinner fires without
     * a tap, or a second callback for the same pick, changes nothing.
     */
    boolean genderPicking = false;
    boolean agePicking = false;
    boolean attr1Picking = false;
    boolean attr2Picking = false;
    /**
     * Optional menu rows. onCreate sets them from app settings and AppConfig, and buildContent
     * adds rows 2, 4 and 5 only when they are true.
     */
    boolean showGuideRow = false;
    boolean showRulesRow = false;
    boolean showPrivacyRow = false;
    AlertDialog dialog = null;

    /**
     * Chooses how the favorites section is built: the table made here, or a FavoriteListView.
     */
    boolean favoriteTableEnabled = false;
    /**
     * Holds one FavoriteItemRow for each match between a favorite id and a shop.
     */
    TableLayout favoriteTable;
    /**
     * Running pixel height of the table-mode favorites block, added to the offset that pushes the
     * footer below it.
     */
    int favoriteHeight = 0;


    /**
     * Public no-argument constructor, which fragments need so the framework can re-create them.
     * The flags reset here are replaced by the real settings in onCreate.
     */
    public SettingFragment()
    {
        showAttributes = false;
        showFavorites = false;
        showExtra = false;
        pendingCount = 0;
        birthdayEmpty = false;
    }

    /**
     * Layout parameters that make a favorite row fill the table in both directions.
     */
    private TableLayout.LayoutParams fullSizeParams(int width, int height) {
        return new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds the vertical block that opens the footer: a bold heading, one switch cell bound with
     * type 1, then two arrow cells bound with type 0 that dispatch navigation actions when tapped.
     * Row height is 50 dip converted with the fragment's metrics, for example 100 px on a density
     * 2.0 screen.
     */
    private LinearLayout buildNotifSection() {
        int rowH;
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        rowH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics);
        String notifTag = getResources().getString(R.string.setting_notif_tag);
        TextView tagText = new TextView(getContext());
        tagText.setTypeface(null, Typeface.BOLD);
        tagText.setTextColor(Color.rgb(63, 63, 63));
        // Heading size grows with the host scale factor; a factor of 1.5 gives 30 sp.
        tagText.setTextSize(host.getScaleFactor() * 20f);
        tagText.setText(notifTag);
        int leftPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics);
        int bottomPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics);
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagParams.leftMargin = leftPad;
        tagParams.bottomMargin = bottomPad;
        tagText.setLayoutParams(tagParams);
        layout.addView(tagText);
        String placeholder = getResources().getString(R.string.setting_notif_placeholder);
        // Type 1 gives this cell the news-publish switch instead of an arrow. The grey label and
        // the 40 dip bottom margin set it apart from the link cells below.
        SettingCell cell = new SettingCell(getActivity());
        cell.bindCell(placeholder, 1);
        cell.label.setTextColor(Color.rgb(187, 187, 187));
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics);
        LinearLayout.LayoutParams cellParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH);
        cellParams1.bottomMargin = bottomMargin;
        cell.setLayoutParams(cellParams1);
        layout.addView(cell);
        String transChangeLabel = getResources().getString(R.string.setting_transcode_change_tag);
        SettingCell cell2 = new SettingCell(getActivity());
        cell2.bindCell(transChangeLabel, 0);
        cell2.label.setTextColor(Color.rgb(62, 62, 62));
        // Each link cell hands only an action name to the dispatcher, with no payload. What the
        // action does is left to the dispatcher.
        cell2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatcher.dispatchAction(screenName, "move_settingtrans", null);
            }
        });
        LinearLayout.LayoutParams cellParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH);
        cell2.setLayoutParams(cellParams2);
        layout.addView(cell2);
        String transLabel = getResources().getString(R.string.setting_transcode_tag);
        SettingCell cell3 = new SettingCell(getActivity());
        cell3.bindCell(transLabel, 0);
        cell3.label.setTextColor(Color.rgb(62, 62, 62));
        cell3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatcher.dispatchAction(screenName, "move_transfer", null);
            }
        });
        LinearLayout.LayoutParams cellParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH);
        cell3.setLayoutParams(cellParams3);
        layout.addView(cell3);
        return layout;
    }

    /**
     * Returns the source bitmap unchanged when the scale factor is exactly 1.0. Otherwise it
     * returns what BitmapUtils.scale gives for both sides multiplied by the factor; for example
     * 200x80 at 1.5 becomes 300x120.
     */
    private Bitmap scaleToDensity(Bitmap src) {
        if (host.getScaleFactor() != 1.0f) {
            return BitmapUtils.scale(src, src.getWidth() * host.getScaleFactor(), src.getHeight() * host.getScaleFactor());
        }
        return src;
    }

    /**
     * Creates every view on the screen and adds it to the setting frame inside scrollView1. It
     * must run on the main thread after onCreate, and run posts it there once the root layout
     * exists. Positions are top margins in design units times density; at density 2.0 the first
     * section starts 1060 px down. Favorites and the footer sit at that margin plus the section
     * height plus a 55 unit gap plus height2, which sums the height of each optional section
     * already added.
     */
    private void buildContent() {
        // Combined layout scale. Design units in this method are multiplied by it, so 17 units
        // become 34 px at 2.0.
        float density = host.getBaseScale() * host.getScaleFactor();
        // The scroll view and frame come from fragment_setting. Every position below is measured
        // from the frame's top left.
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout rootFrame = (FrameLayout) scrollView.findViewById(R.id.setting_frame);
        // The header bitmap is decoded and scaled so its ImageView can be sized to the scaled
        // dimensions.
        Bitmap bgBmp = BitmapFactory.decodeResource(res, R.drawable.setting_header_img);
        if (host.getScaleFactor() != 1.0f) {
            bgBmp = BitmapUtils.scale(bgBmp, bgBmp.getWidth() * host.getScaleFactor(), bgBmp.getHeight() * host.getScaleFactor());
        }
        ImageView bgImg = new ImageView(getActivity());
        bgImg.setImageBitmap(bgBmp);
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(bgBmp.getWidth(), bgBmp.getHeight());
        bgImg.setLayoutParams(bgParams);
        rootFrame.addView(bgImg);
        // Decoded only to size the picture frame. The frame draws the same drawable as its
        // background.
        Bitmap iconBmp = BitmapFactory.decodeResource(res, R.drawable.setting_profile_icon);
        if (host.getScaleFactor() != 1.0f) {
            iconBmp = BitmapUtils.scale(iconBmp, iconBmp.getWidth() * host.getScaleFactor(), iconBmp.getHeight() * host.getScaleFactor());
        }
        FrameLayout iconFrame = new FrameLayout(getActivity());
        iconFrame.setBackgroundResource(R.drawable.setting_profile_icon);
        // Tapping the picture frame only reports setting_img_get to the dispatcher. This class
        // handles a chosen image in onProfileImageSelected.
        iconFrame.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                dispatcher.dispatch(screenName, "setting_img_get", null);
            }
        });
        FrameLayout.LayoutParams iconAreaParams = new FrameLayout.LayoutParams(iconBmp.getWidth(), iconBmp.getHeight());
        iconAreaParams.gravity = Gravity.TOP;
        iconAreaParams.topMargin = (int) (320.0f * density);
        iconAreaParams.leftMargin = (int) (17.0f * density);
        iconFrame.setLayoutParams(iconAreaParams);
        rootFrame.addView(iconFrame);
        profileView = new ImageView(getActivity());
        // A 2 unit inset on every side leaves the frame's background showing around the photo.
        profileView.setPadding((int) (2.0f * density), (int) (2.0f * density), (int) (2.0f * density), (int) (2.0f * density));
        profileView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Only a positive stored image id starts a load. The request key is "id=" plus the id and
        // the tag is the id itself; for id 57 the loader gets "id=57" with tag "57", and the
        // result comes back through onBitmapLoaded.
        if (RootActivityImpl.userData.getProfileImageId() > 0) {
            String pid = String.valueOf(RootActivityImpl.userData.getProfileImageId());
            presenter.load(getActivity(), "id=" + pid, pid);
        }
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(-1, -1);
        profileView.setLayoutParams(imgParams);
        iconFrame.addView(profileView);
        // Explanation text size is ten times the scale factor, cut to an int, so a factor of 1.25
        // gives 12.
        int infoSize = (int) (host.getScaleFactor() * 10.0f);
        String explain = res.getString(R.string.birthday_explain);
        TextView explainText = new TextView(getActivity());
        explainText.setTextSize(infoSize);
        explainText.setLineSpacing(1.2f, 1.2f);
        explainText.setTextColor(Color.parseColor("#767573"));
        explainText.setTypeface(null, 1);
        // This 25 unit padding is reused as the right margin of the name, member number and
        // attribute value rows, and as the top margin of the favorites edit button, so those rows
        // share one right edge.
        int padding = (int) (25.0f * density);
        explainText.setPadding(padding, (int) (10.0f * density), padding, 0);
        explainText.setText(explain);
        // The explanation is 70 percent of the screen wide and starts 200 units from the left,
        // beside the picture frame.
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams((int) (host.getScreenWidth() * 0.7d), -2);
        infoParams.gravity = Gravity.TOP;
        infoParams.topMargin = (int) (380.0f * density);
        infoParams.leftMargin = (int) (200.0f * density);
        explainText.setLayoutParams(infoParams);
        rootFrame.addView(explainText);
        // The section image depends on meacaMode. Its scaled height becomes height, which every
        // later section offset adds.
        Bitmap sectionBmp = BitmapFactory.decodeResource(res, R.drawable.section_1);
        if (host.meacaMode) {
            sectionBmp = BitmapFactory.decodeResource(res, R.drawable.section_1_meaca);
        }
        if (host.getScaleFactor() != 1.0f) {
            sectionBmp = BitmapUtils.scale(sectionBmp, sectionBmp.getWidth() * host.getScaleFactor(), sectionBmp.getHeight() * host.getScaleFactor());
        }
        int height = sectionBmp.getHeight();
        ImageView sectionView = new ImageView(getActivity());
        sectionView.setBackgroundResource(host.meacaMode ? R.drawable.section_1_meaca : R.drawable.section_1);
        FrameLayout.LayoutParams sectionViewParams = new FrameLayout.LayoutParams(sectionBmp.getWidth(), sectionBmp.getHeight());
        sectionViewParams.gravity = Gravity.TOP;
        // Top of the first section, 530 units down. The birthday row, the attribute block, the
        // favorites and the footer are all measured from here.
        int margin = (int) (530.0f * density);
        sectionViewParams.topMargin = margin;
        sectionView.setLayoutParams(sectionViewParams);
        rootFrame.addView(sectionView);
        Bitmap arrowBmp = BitmapFactory.decodeResource(res, R.drawable.setting_icon_arrow);
        if (host.getScaleFactor() != 1.0f) {
            arrowBmp = BitmapUtils.scale(arrowBmp, arrowBmp.getWidth() * host.getScaleFactor(), arrowBmp.getHeight() * host.getScaleFactor());
        }
        arrowView = new ImageView(getActivity());
        arrowView.setImageBitmap(arrowBmp);
        FrameLayout.LayoutParams arrowViewParams = new FrameLayout.LayoutParams(arrowBmp.getWidth(), arrowBmp.getHeight());
        // The arrow sits 30 units below the section top, pinned to the right edge next to the
        // birthday row.
        arrowViewParams.topMargin = (int) (560.0f * density);
        arrowViewParams.rightMargin = (int) (40.0f * density);
        arrowViewParams.gravity = Gravity.RIGHT;
        arrowView.setLayoutParams(arrowViewParams);
        rootFrame.addView(arrowView);
        String hint = res.getString(R.string.birthday_hint);
        birthdayText = new TextView(getActivity());
        birthdayText.setLines(1);
        birthdayText.setMaxLines(1);
        birthdayText.setHint(hint);
        // setBackground needs API 16 (JELLY_BEAN), so older versions fall back to the deprecated
        // setBackgroundDrawable. In both cases the platform background is cleared, so the text
        // sits directly on the section image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            birthdayText.setBackgroundDrawable(null);
        } else {
            birthdayText.setBackground(null);
        }
        birthdayText.setTextSize((int) (host.getScaleFactor() * 12.0f));
        birthdayText.setGravity(Gravity.RIGHT);
        // This second call replaces the first, so the text ends up right-aligned and vertically
        // centered.
        birthdayText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // A stored, non-empty birthday is shown in large bold text. The row is disabled and the
        // arrow hidden, so the birthday cannot be changed again from this screen.
        if (RootActivityImpl.userData.getBirthday() != null && !RootActivityImpl.userData.getBirthday().equals("")) {
            birthdayText.setText(RootActivityImpl.userData.getBirthday());
            birthdayText.setTextColor(-16777216);
            birthdayText.setTypeface(null, 1);
            birthdayText.setTextSize(1, 35.0f);
            birthdayText.setEnabled(false);
            arrowView.setVisibility(View.INVISIBLE);
            int w = 320;
            BitmapUtils.prepare(getActivity(), w);
            FrameLayout.LayoutParams birthdayTextParams = new FrameLayout.LayoutParams((int) (400.0f * density), (int) (90.0f * density));
            birthdayTextParams.gravity = Gravity.RIGHT;
            // In this branch the top margin is 82.5 percent of the screen width rather than the
            // section margin, for example 891 px on a 1080 px wide screen.
            birthdayTextParams.topMargin = (int) (host.getScreenWidth() * 0.825d);
            birthdayTextParams.rightMargin = (int) (45.0f * density);
            birthdayText.setLayoutParams(birthdayTextParams);
        } else {
            // With no stored birthday the row sits at the section top, 75 units from the right,
            // and a tap opens the date picker dialog.
            birthdayEmpty = true;
            FrameLayout.LayoutParams birthdayTextParams2 = new FrameLayout.LayoutParams((int) (400.0f * density),(int)(90.0f * density));
            birthdayTextParams2.gravity = Gravity.RIGHT;
            birthdayTextParams2.topMargin = margin;
            birthdayTextParams2.rightMargin = (int) (75.0f * density);
            birthdayText.setLayoutParams(birthdayTextParams2);
            birthdayText.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // The picker is shown as a dialog through a new support fragment transaction,
                    // under the tag "Tag".
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    BirthdayPickerFragment.newInstance().show(ft, "Tag");
                }
            });
        }
        rootFrame.addView(birthdayText);
        String nameStr = res.getString(R.string.username_not_selected);
        nameInput = new EditText(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            nameInput.setBackgroundDrawable(null);
        } else {
            nameInput.setBackground(null);
        }
        // Input type 1 is the plain text class, so the standard text keyboard appears.
        nameInput.setInputType(1);
        nameInput.setTextSize((int) (host.getScaleFactor() * 16.0f));
        nameInput.setHint(nameStr);
        nameInput.setGravity(Gravity.RIGHT);
        nameInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        nameInput.setLines(1);
        // A stored name fills the field; otherwise the hint shows.
        if (RootActivityImpl.userData.getUserName() != null && !RootActivityImpl.userData.getUserName().equals("")) {
            nameInput.setText(RootActivityImpl.userData.getUserName());
        }
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams((int) (400.0f * density), (int) (90.0f * density));
        nameParams.gravity = Gravity.RIGHT;
        // Name row at 645 units and member number at 735 units, both using the shared right
        // margin.
        nameParams.topMargin = (int) (645.0f * density);
        nameParams.rightMargin = padding;
        nameInput.setLayoutParams(nameParams);
        // Only an Enter key press commits the name. Every other key returns false, so the EditText
        // handles it as normal typing.
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override // android.view.View.OnKeyListener
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking ACTION_DOWN stops a single Enter press from committing twice, once on
                // key down and once on key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String reFiltStr = ((SpannableStringBuilder) nameInput.getText()).toString();
                    String reFiltStr2 = nameInput.getText().toString();
                    // The text is read back and set again, stored in userData, and sent as NAME
                    // with update_name. An empty field is committed as an empty string.
                    nameInput.setText(reFiltStr2);
                    RootActivityImpl.userData.setUserName(reFiltStr2);
                    Bundle data = new Bundle();
                    data.putString("NAME", reFiltStr2);
                    dispatcher.dispatch(screenName, "update_name", data);
                    return true;
                }
                return false;
            }
        });
        rootFrame.addView(nameInput);
        TextView idText = new TextView(getActivity());
        idText.setInputType(1);
        // The member number uses the font at fonts/OSP-DIN.ttf in the app's assets.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        idText.setTypeface(typeFace);
        idText.setTextSize(host.getScaleFactor() * 36.0f);
        idText.setTextColor(-16777216);
        idText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // %1$07d pads with zeros to at least seven digits: member number 4213 shows as 0004213,
        // and an eight-digit number prints in full.
        idText.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.userData.getMemberNumber())));
        FrameLayout.LayoutParams idParams = new FrameLayout.LayoutParams(-2, -2);
        idParams.gravity = Gravity.RIGHT | Gravity.TOP;
        idParams.topMargin = (int) (735.0f * density);
        idParams.rightMargin = padding;
        idText.setLayoutParams(idParams);
        rootFrame.addView(idText);
        // Extra height from optional sections. It stays 0 when attributes and favorites are both
        // off, so the footer then sits right below the first section.
        int height2 = 0;
        // Holds the arrow bitmap unless the attribute section replaces it; when attributes are shown its size also lays out the favorite list
        Bitmap attributeBitmap = arrowBmp;
        // Attribute block: a background image with four rows at fixed fractions of its height.
        // Each row pairs an invisible spinner with a visible text view that opens it.
        if (showAttributes) {
            attributeBitmap = BitmapFactory.decodeResource(res, R.drawable.attribute);
            String attributeString = res.getString(R.string.attribute_setting_selected);
            if (host.getScaleFactor() != 1.0f) {
                attributeBitmap = BitmapUtils.scale(attributeBitmap, attributeBitmap.getWidth() * host.getScaleFactor(), attributeBitmap.getHeight() * host.getScaleFactor());
            }
            ImageView attributeImageView = new ImageView(getActivity());
            attributeImageView.setBackgroundResource(R.drawable.attribute);
            FrameLayout.LayoutParams attributeImageViewParams = new FrameLayout.LayoutParams(attributeBitmap.getWidth(), attributeBitmap.getHeight());
            attributeImageViewParams.gravity = Gravity.TOP;
            // The attribute image starts 55 units below the bottom of the first section.
            attributeImageViewParams.topMargin = margin + height + ((int) (55.0f * density));
            attributeImageView.setLayoutParams(attributeImageViewParams);
            rootFrame.addView(attributeImageView);
            String dialogTitleString = res.getString(R.string.dialog_attribute_title);
            // The gender spinner is built from appSettings.genderList, and its listener indexes
            // the same list, so the spinner position is the list index.
            genderPicker = BitmapUtils.createSpinner(getActivity(), RootActivityImpl.appSettings.genderList);
            //gender_list
            genderPicker.set_title(dialogTitleString);
            genderPicker.set_cancelable(true);
            // A real pick updates the text, then userData, then the dispatcher, in that order,
            // with the selected position as the index.
            AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!genderPicking) {
                        return;
                    }
                    genderPicking = false;
                    String selectedValue = RootActivityImpl.appSettings.genderList.get(position);
                    genderText.setText(selectedValue);
                    RootActivityImpl.userData.setGender(selectedValue);
                    Bundle data = new Bundle();
                    data.putString("GENDER", selectedValue);
                    dispatcher.dispatch(screenName, "update_gender", data);
                }
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            genderPicker.setOnItemSelectedListener(selectedListener);
            // The listener is registered a second time through the spinner's own hook. The flag
            // guard lets only the first of any duplicate calls act.
            genderPicker.setOnItemSelectedEvenIfUnchangedListener(selectedListener);
            genderText = new TextView(getActivity());
            genderText.setTextSize((int) (host.getScaleFactor() * 16.0f));
            genderText.setTextColor(-16777216);
            genderText.setHint(attributeString);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // This padding is in raw pixels and does not follow the density scale.
            genderText.setPadding(20, 0, 0, 0);
            String gender = RootActivityImpl.userData.getGender();
            // A stored value is shown only if it is non-empty and contains none of the three
            // unselected markers. Otherwise the text stays empty and the hint shows.
            if (gender != null && !gender.equals("") &&
                    !gender.contains("UnSelected") &&
                    !gender.contains("\u0e44\u0e21\u0e48\u0e23\u0e30\u0e1a\u0e38") &&
                    !gender.contains("\u672a\u9078\u629e")) {
                genderText.setText(gender);
            }
            // Setting the flag before performClick marks the next selection as made by the user.
            genderText.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    genderPicking = true;
                    genderPicker.performClick();
                }
            });
            // Each value row is 54.7 percent of screen width and 22 percent of the attribute image
            // high. Gender starts 10.4 percent down, so on a 400 px image it begins 41 px below
            // the image top and is 88 px tall.
            FrameLayout.LayoutParams genderTextParams = new FrameLayout.LayoutParams((int) (host.getScreenWidth() * 0.547d), (int) (attributeBitmap.getHeight() * 0.22d));
            genderTextParams.gravity = Gravity.RIGHT;
            genderTextParams.rightMargin = padding;
            genderTextParams.topMargin = attributeImageViewParams.topMargin + (int) (attributeBitmap.getHeight() * 0.104d);
            // The spinners are added to the frame but stay invisible; they are there only to show
            // the choice dialog opened from the text views.
            genderPicker.setVisibility(View.INVISIBLE);
            rootFrame.addView(genderPicker);
            genderText.setLayoutParams(genderTextParams);
            rootFrame.addView(genderText);
            agePicker = BitmapUtils.createSpinner(getActivity(), RootActivityImpl.appSettings.ageList);
            //age_list
            agePicker.set_title(dialogTitleString);
            agePicker.set_cancelable(true);
            AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!agePicking) {
                        return;
                    }
                    agePicking = false;
                    String selectedValue = RootActivityImpl.appSettings.ageList.get(position);
                    ageText.setText(selectedValue);
                    RootActivityImpl.userData.setAge(selectedValue);
                    Bundle data = new Bundle();
                    data.putString("AGE", selectedValue);
                    dispatcher.dispatch(screenName, "update_age", data);
                }
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            agePicker.setOnItemSelectedListener(ageListener);
            agePicker.setOnItemSelectedEvenIfUnchangedListener(ageListener);
            ageText = new TextView(getActivity());
            ageText.setTextColor(-16777216);
            ageText.setTextSize((int) (host.getScaleFactor() * 16.0f));
            ageText.setHint(attributeString);
            ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ageText.setPadding(20, 0, 0, 0);
            String age = RootActivityImpl.userData.getAge();
            if (age != null && !age.equals("") &&
                    !age.contains("UnSelected") &&
                    !age.contains("\u0e44\u0e21\u0e48\u0e23\u0e30\u0e1a\u0e38") &&
                    !age.contains("\u672a\u9078\u629e")) {
                ageText.setText(age);
            }
            ageText.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    agePicking = true;
                    agePicker.performClick();
                }
            });
            FrameLayout.LayoutParams ageTextParams = new FrameLayout.LayoutParams((int) (host.getScreenWidth() * 0.547d), (int) (attributeBitmap.getHeight() * 0.22d));
            ageTextParams.gravity = Gravity.RIGHT;
            ageTextParams.rightMargin = padding;
            // Rows start at these fractions of the image height: age 32.7, attribute one 55.24 and
            // attribute two 76.72 percent. On a 400 px image that is 130, 220 and 306 px.
            ageTextParams.topMargin = attributeImageViewParams.topMargin + ((int) (attributeBitmap.getHeight() * 0.327d));
            agePicker.setVisibility(View.INVISIBLE);
            rootFrame.addView(agePicker);
            ageText.setLayoutParams(ageTextParams);
            rootFrame.addView(ageText);
            // Attribute one gets a grey bold label on the left, taken from appSettings, at the
            // same height as its value row.
            TextView attr1Label = new TextView(getActivity());
            attr1Label.setTextColor(Color.rgb(187, 187, 187));
            attr1Label.setTypeface(null, Typeface.BOLD);
            attr1Label.setTextSize((int) (host.getScaleFactor() * 14.0f));
            // Gravity 16 is CENTER_VERTICAL.
            attr1Label.setGravity(16);
            attr1Label.setLines(1);
            attr1Label.setText(RootActivityImpl.appSettings.getAttr1Label());
            FrameLayout.LayoutParams attr1LabelParams = new FrameLayout.LayoutParams((int) (host.getScreenWidth() * 0.5), (int) (attributeBitmap.getHeight() * 0.22));
            attr1LabelParams.gravity = Gravity.LEFT;
            attr1LabelParams.leftMargin = (int) (host.getScreenWidth() * 0.039);
            attr1LabelParams.topMargin = attributeImageViewParams.topMargin + ((int) (attributeBitmap.getHeight() * 0.5524d));
            attr1Label.setLayoutParams(attr1LabelParams);
            rootFrame.addView(attr1Label);
            FragmentActivity activity = getActivity();

            // If no list is configured, the spinner gets an empty list, so it has no item to pick.
            if(RootActivityImpl.appSettings.getAttr1List() != null) {
                activity = getActivity();
                attr1Picker = BitmapUtils.createSpinner(activity, RootActivityImpl.appSettings.getAttr1List());   //attr1_list
            }else{
                attr1Picker = BitmapUtils.createSpinner(activity, new ArrayList<String>());
            }
            attr1Picker.set_title(dialogTitleString);
            attr1Picker.set_cancelable(true);
            AdapterView.OnItemSelectedListener attr1Listener = new AdapterView.OnItemSelectedListener() {
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr1Picking) {
                        return;
                    }
                    attr1Picking = false;
                    // At pick time the value is read from getAttr1List again, the same list the
                    // spinner was built from.
                    String selectedValue = RootActivityImpl.appSettings.getAttr1List().get(position);
                    attr1Text.setText(selectedValue);
                    RootActivityImpl.userData.setAttr1(selectedValue);
                    Bundle data = new Bundle();
                    data.putString("ATTR1", selectedValue);
                    dispatcher.dispatch(screenName, "update_attr1", data);
                }
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr1Picker.setOnItemSelectedListener(attr1Listener);
            attr1Picker.setOnItemSelectedEvenIfUnchangedListener(attr1Listener);
            attr1Text = new TextView(getActivity());
            attr1Text.setTextColor(-16777216);
            attr1Text.setTextSize((int) (host.getScaleFactor() * 16.0f));
            attr1Text.setHint(attributeString);
            attr1Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr1Text.setPadding(20, 0, 0, 0);
            String attr1 = RootActivityImpl.userData.getAttr1();

            if (attr1 != null && !attr1.equals("") &&
                    !attr1.contains("UnSelected") &&
                    !attr1.contains("\u0e44\u0e21\u0e48\u0e23\u0e30\u0e1a\u0e38") &&
                    !attr1.contains("\u672a\u9078\u629e")) {
                attr1Text.setText(attr1);
            }
            attr1Text.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    attr1Picking = true;
                    attr1Picker.performClick();
                }
            });
            FrameLayout.LayoutParams attr1TextParams = new FrameLayout.LayoutParams((int) (host.getScreenWidth() * 0.547d), (int) (attributeBitmap.getHeight() * 0.22d));
            attr1TextParams.gravity = Gravity.RIGHT;
            attr1TextParams.rightMargin = padding;
            attr1TextParams.topMargin = attributeImageViewParams.topMargin + ((int) (attributeBitmap.getHeight() * 0.5524d));
            attr1Picker.setVisibility(View.INVISIBLE);
            rootFrame.addView(attr1Picker);
            attr1Text.setLayoutParams(attr1TextParams);
            rootFrame.addView(attr1Text);
            TextView attr2Label = new TextView(getActivity());
            attr2Label.setTextColor(Color.rgb(187, 187, 187));
            attr2Label.setTypeface(null, Typeface.BOLD);
            attr2Label.setTextSize((int) (host.getScaleFactor() * 14.0f));
            attr2Label.setGravity(16);
            attr2Label.setLines(1);
            attr2Label.setText(RootActivityImpl.appSettings.getAttr2Label());
            FrameLayout.LayoutParams attr2LabelParams = new FrameLayout.LayoutParams((int) (host.getScreenWidth() * 0.5), (int) (attributeBitmap.getHeight() * 0.22));
            attr2LabelParams.gravity = Gravity.LEFT;
            attr2LabelParams.leftMargin = (int) (host.getScreenWidth() * 0.039);
            attr2LabelParams.topMargin = attributeImageViewParams.topMargin + ((int) (attributeBitmap.getHeight() * 0.7672d));
            attr2Label.setLayoutParams(attr2LabelParams);
            rootFrame.addView(attr2Label);

            // Same fallback as attribute one: a null list gives an empty spinner.
            if(RootActivityImpl.appSettings.getAttr2List() != null)
            {
                activity = getActivity();
                attr2Picker = BitmapUtils.createSpinner(activity, RootActivityImpl.appSettings.getAttr2List());   //attr2_list
            }else{
                attr2Picker = BitmapUtils.createSpinner(activity, new ArrayList<String>());
            }
            attr2Picker.set_title(dialogTitleString);
            attr2Picker.set_cancelable(true);
            AdapterView.OnItemSelectedListener attr2Listener = new AdapterView.OnItemSelectedListener() {
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr2Picking) {
                        return;
                    }
                    attr2Picking = false;
                    String selectedValue = RootActivityImpl.appSettings.getAttr2List().get(position);
                    attr2Text.setText(selectedValue);
                    RootActivityImpl.userData.setAttr2(selectedValue);
                    Bundle data = new Bundle();
                    data.putString("ATTR2", selectedValue);
                    dispatcher.dispatch(screenName, "update_attr2", data);
                }
                @Override // android.widget.AdapterView.OnItemSelectedListener
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr2Picker.setOnItemSelectedListener(attr2Listener);
            attr2Picker.setOnItemSelectedEvenIfUnchangedListener(attr2Listener);
            attr2Text = new TextView(getActivity());
            attr2Text.setTextSize((int) (host.getScaleFactor() * 16.0f));
            attr2Text.setTextColor(-16777216);
            attr2Text.setHint(attributeString);
            attr2Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr2Text.setPadding(20, 0, 0, 0);
            String attr2 = RootActivityImpl.userData.getAttr2();

            if (attr2 != null && !attr2.equals("") && !attr2.contains("UnSelected") &&
                    !attr2.contains("\u0e44\u0e21\u0e48\u0e23\u0e30\u0e1a\u0e38") &&
                    !attr2.contains("\u672a\u9078\u629e")) {
                attr2Text.setText(attr2);
            }
            attr2Text.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    attr2Picking = true;
                    attr2Picker.performClick();
                }
            });
            FrameLayout.LayoutParams attr2TextParams = new FrameLayout.LayoutParams((int) (host.getScreenWidth() * 0.547d), (int) (attributeBitmap.getHeight() * 0.22d));
            attr2TextParams.gravity = Gravity.RIGHT;
            attr2TextParams.rightMargin = padding;
            attr2TextParams.topMargin = attributeImageViewParams.topMargin + ((int) (attributeBitmap.getHeight() * 0.7672d));
            attr2Picker.setVisibility(View.INVISIBLE);
            rootFrame.addView(attr2Picker);
            attr2Text.setLayoutParams(attr2TextParams);
            rootFrame.addView(attr2Text);
            // The attribute block's height plus its 55 unit gap moves the favorites and footer
            // down; a 400 px image at density 2.0 adds 510 px.
            height2 = attributeBitmap.getHeight() + ((int) (55.0f * density));
        }
        // Favorites are built in one of two forms, chosen by favoriteTableEnabled. Both add their
        // own height plus a 55 unit gap to height2.
        if (showFavorites) {
            if (favoriteTableEnabled) {
                int numrows;
                LinearLayout favList = new LinearLayout(getActivity());
                favList.setOrientation(LinearLayout.VERTICAL);
                FrameLayout.LayoutParams favListParams = new FrameLayout.LayoutParams(-1, -2);
                favListParams.gravity = Gravity.TOP;
                // Table mode starts after the first section, its gap and any attribute block.
                favListParams.topMargin = margin + height + ((int) (55.0f * density)) + height2;
                favList.setLayoutParams(favListParams);
                ImageView favIconBmp = new ImageView(getActivity());
                Bitmap favBmp = BitmapFactory.decodeResource(res, R.drawable.install_attribute_favtitle);
                Bitmap favBitmap = scaleToDensity(favBmp);
                favIconBmp.setImageBitmap(favBitmap);
                // favoriteHeight is rebuilt from scratch here. It adds the title height, then the
                // edit button height plus 15 units, then one edit button height for each favorite
                // id, then the caption height plus 15 units.
                favoriteHeight = favBitmap.getHeight();
                LinearLayout.LayoutParams favIconLp = new LinearLayout.LayoutParams(-2, -2);
                favIconLp.gravity = Gravity.START;
                int margin2 = (int) (15.0f * density);
                favIconLp.topMargin = margin2;
                favIconBmp.setLayoutParams(favIconLp);
                favList.addView(favIconBmp);
                ImageView favIconBmpModify = new ImageView(getActivity());
                Bitmap modifyBmp = BitmapFactory.decodeResource(res, R.drawable.multi_setting);
                Bitmap modifyBmp2 = scaleToDensity(modifyBmp);
                favIconBmpModify.setImageBitmap(modifyBmp2);
                favoriteHeight += modifyBmp2.getHeight() + margin2;
                LinearLayout.LayoutParams modifyIconLp = new LinearLayout.LayoutParams(-2, -2);
                modifyIconLp.topMargin = padding;
                favIconBmpModify.setLayoutParams(modifyIconLp);
                favList.addView(favIconBmpModify);
                // The edit button dispatches move_category through the host directly, with
                // memberToShop set to false.
                favIconBmpModify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("memberToShop", false);
                        host.dispatchAction(screenName, "move_category", bundle);
                    }
                });
            ArrayList<ShopItem> shoplist = RootActivityImpl.shopData.getShopList();
            favoriteTable = new TableLayout(getActivity());
            // A null or empty id list gives zero rows, and only the title, button and caption
            // remain.
            if (RootActivityImpl.favoriteData.getFavoriteIds() == null || RootActivityImpl.favoriteData.getFavoriteIds().size() == 0) {
                numrows = 0;
            } else {
                numrows = RootActivityImpl.favoriteData.getFavoriteIds().size();
                ArrayList<Integer> favlist = RootActivityImpl.favoriteData.getFavoriteIds();
                // Favorite ids are walked from last to first, so the last stored id is shown at
                // the top. For each id every shop is checked: a shop id that appears twice adds
                // two rows, and a favorite id with no matching shop adds none.
                for (int i = favlist.size() - 1; i >= 0; i--) {
                    for (int shopindex = 0; shopindex < shoplist.size(); shopindex++) {
                        int itemId = shoplist.get(shopindex).getId();
                        int favId = favlist.get(i);
                        if (itemId == favId) {
                            FavoriteItemRow row = new FavoriteItemRow(getActivity());
                            // Passes the shop's position in the shop list; buildFavoriteItem reads
                            // the name from that position.
                            TableRow irow = row.buildFavoriteItem(shopindex);
                            favoriteTable.addView(irow, fullSizeParams(-1, -1));
                        }
                    }
                }
            }
            LinearLayout.LayoutParams tableLp = new LinearLayout.LayoutParams(-2, -2);
            tableLp.gravity = Gravity.TOP;
            favoriteTable.setLayoutParams(tableLp);
            favList.addView(favoriteTable);
            // The height grows by one edit button height for each favorite id, whether or not a
            // row was added for it. For example, 3 ids with 90 px buttons add 270 px.
            favoriteHeight += modifyBmp2.getHeight() * numrows;
            ImageView favTxtBmp = new ImageView(getActivity());
            Bitmap txtBmp = BitmapFactory.decodeResource(res, R.drawable.setting_attribute_favtxt);
            Bitmap txtBitmap = scaleToDensity(txtBmp);
            favTxtBmp.setImageBitmap(txtBitmap);
            LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams(-2, -2);
            txtLp.topMargin = margin2;
            favTxtBmp.setLayoutParams(txtLp);
            favList.addView(favTxtBmp);
            rootFrame.addView(favList);
            favoriteHeight += txtBitmap.getHeight() + margin2;
            height2 += favoriteHeight + ((int) (55.0f * density));
            } else {
                // List mode: FavoriteListView builds itself from the host and reports changes back
                // through onFavoriteChanged. Its listBottom is used both as its height and as the
                // amount added to height2.
                FavoriteListView favoriteView = new FavoriteListView(getActivity());
                favoriteView.populate(host);
                favoriteView.setOnFavoriteChangeFrameCallbackListener(this);
                int topMargin = margin + height + ((int) (55.0f * density)) + height2;
                FrameLayout.LayoutParams favoriteViewParams = new FrameLayout.LayoutParams(showAttributes ? attributeBitmap.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT,favoriteView.listBottom);
                favoriteViewParams.gravity = Gravity.TOP;
                favoriteViewParams.topMargin = topMargin;
                favoriteView.setLayoutParams(favoriteViewParams);
                rootFrame.addView(favoriteView);
              height2 += favoriteView.listBottom + ((int) (55.0f * density));
            }
        }
        // The footer holds the notification section with the menu table added inside it, and it is
        // placed after every optional section.
        LinearLayout footer = buildNotifSection();
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.gravity = Gravity.TOP;
        footerParams.topMargin = margin + height + ((int) (55.0f * density)) + height2;
        footer.setLayoutParams(footerParams);
        // Rows 0 and 1 always come first and row 3 always comes last. Rows 2, 4, 5 and 6 go in
        // between, in that order, only when enabled.
        TableLayout menuTable = new TableLayout(getActivity());
        menuTable.addView(new MenuRow(getActivity()).buildMenuItem(0));
        menuTable.addView(new MenuRow(getActivity()).buildMenuItem(1));
        if (showGuideRow) {
            TableRow guideRow = new MenuRow(getActivity()).buildMenuItem(2);
            menuTable.addView(guideRow);
        }
        if (showRulesRow) {
            TableRow rulesRow = new MenuRow(getActivity()).buildMenuItem(4);
            menuTable.addView(rulesRow);
        }
        if (showPrivacyRow) {
            TableRow privacyRow = new MenuRow(getActivity()).buildMenuItem(5);
            menuTable.addView(privacyRow);
        }
        // The contact row depends on AppConfig.isInquiry read at build time, not on a flag stored
        // in onCreate.
        if (AppConfig.getInstance().isInquiry()) {
            TableRow inquiryRow = new MenuRow(getActivity()).buildMenuItem(6);
            menuTable.addView(inquiryRow);
        }
        menuTable.addView(new MenuRow(getActivity()).buildMenuItem(3));
        int menuTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics);
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableParams.topMargin = menuTopMargin;
        // A 150 unit bottom margin leaves empty space under the last row at the end of the scroll.
        tableParams.bottomMargin = (int) (150.0f * density);
        menuTable.setLayoutParams(tableParams);
        footer.addView(menuTable);
        rootFrame.addView(footer);
    }



    /**
     * The tag "maintenance" only dispatches the maintenance action and leaves the picture alone.
     * Any other tag is treated as the profile picture.
     */
    @Override  //ImageLoadListener
    public void onBitmapLoaded(Bitmap bitmap, String tag) {

        if(tag.equals("maintenance"))
        {
            dispatcher.dispatch(screenName, "maintenance", null);
        }
        else {
            // The loaded image is applied on the UI thread
            final Bitmap docoBitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * host.getScaleFactor(), bitmap.getHeight() * host.getScaleFactor());
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (profileView != null) {
                        profileView.setImageBitmap(docoBitmap);
                    }
                }
            });


        }

    }


    /**
     * Shows a newly picked birthday in bold 30 dip text, disables the row and hides the arrow. The
     * row is placed at the section top (530 units) with a 75 unit right margin. buildContent must
     * have run first, because birthdayText and arrowView are created there.
     */
    public void setBirthdayText(String birthday) {
        birthdayText.setText(birthday);
        birthdayText.setTextColor(-16777216);
        birthdayText.setTypeface(null, 1);
        birthdayText.setTextSize(1, 30.0f);
        birthdayText.setEnabled(false);
        arrowView.setVisibility(View.INVISIBLE);
        float density = host.getBaseScale() * host.getScaleFactor();
        int w = 320;
        BitmapUtils.prepare(getActivity(), w);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (400.0f * density), (int) (90.0f * density));
        params.gravity = Gravity.RIGHT;
        int margin = (int) (530.0f * density);
        params.topMargin = margin;
        params.rightMargin = (int) (75.0f * density);
        birthdayText.setLayoutParams(params);
    }

    /**
     * Fits a picked image to the screen. If it is wider than the screen, both sides are multiplied
     * by screen width over image width; then, if it is still taller, both sides are multiplied by
     * screen height over image height. The result replaces the picture at once, the Uri is kept
     * for getProfileUri, and setting_img_regist is dispatched with no data.
     */
    public void onProfileImageSelected(Bitmap bitmap,Uri imgUri) {
        if (bitmap.getWidth() > host.getScreenWidth()) {
            float scale = host.getScreenWidth() / bitmap.getWidth();
            bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        }
        if (bitmap.getHeight() > host.getScreenHeight()) {
            float scale2 = host.getScreenHeight() / bitmap.getHeight();
            bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * scale2, bitmap.getHeight() * scale2);
        }

        profileView.setImageBitmap(bitmap);
        profileView.invalidate();

        this.profileUri =imgUri;

        dispatcher.dispatch(screenName, "setting_img_regist", null);
    }

    /**
     * Stores the index in userData and in selectedIndex.
     */
    public void setSelectedIndex(int index) {
        RootActivityImpl.userData.setProfileImageIndex(index);
        this.selectedIndex = index;
    }

    /**
     * Returns the Uri stored by onProfileImageSelected, or null before any image has been picked.
     */
    public Uri getProfileUri()
    {
        return this.profileUri!=null ? profileUri:null;
    }

    /**
     * Forwards the bundle from FavoriteListView unchanged as FAVORITE_CHANGE.
     */
    @Override
    public void onFavoriteChanged(Bundle bundle) {
        dispatcher.dispatch(screenName, "FAVORITE_CHANGE", bundle);
    }

    @Override //フラグメント作成時
    public void onCreate(Bundle savedInstanceState) {
        // Before any view exists, this caches the host, resources and metrics the builders rely on
        // and reads every feature flag, then turns the loading indicator on. The posted build
        // turns it off.
        super.onCreate(savedInstanceState);

        screenName = "SettingFragment";
        host = (RootActivityImpl) getActivity();
        res = getActivity().getResources();
        metrics = getActivity().getResources().getDisplayMetrics();

        // Get configuration
        showAttributes = RootActivityImpl.appSettings.isAttributeEnabled();
        showFavorites = RootActivityImpl.appSettings.isFavoriteEnabled();
        showGuideRow = RootActivityImpl.appSettings.isGuideEnabled();
        showRulesRow = AppConfig.getInstance().isRule();
        showPrivacyRow = AppConfig.getInstance().isPrivacy();
        favoriteTableEnabled = RootActivityImpl.appSettings.isFavoriteTableMode();
        host.showLoading(true);

    }

    @Override // ビュー作成時
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Already Create View
        if(rootLayout != null) {
            // Reuse the existing view instead of re-inflating.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if(parent != null) {
                parent.removeView(rootLayout);
            }
        }
        else {  //view not created yet


            // Inflated with no parent and returned below; the fragment framework attaches it.
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_setting,null);
            rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));


            presenter = new ImageLoader(getActivity());
            presenter.setListener(this);

            // Content is built after a short delay on a secondary thread
            Thread thread = new Thread(this);
            // onCreateView returns before this thread posts anything, so the layout starts empty
            // and its content appears later on the main thread.
            thread.start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        //Release this Fragment's view.
        if(rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;

        }

        host.settingClosed = true;
        super.onDestroy();
    }

    @Override //フラグメント再開時
    public void onResume() {
        super.onResume();

        if(host != null) {
            host.refreshHeader();
            host.currentFragmentId = 10;


            if (null != host.headerBar) {
                host.headerBar.setLeftButton(0);
                host.headerBar.setLeftSubButton(0);
                host.headerBar.setRightButton(2);
                host.headerBar.setRightSubButton(2);
            }
            if (null != host.footerBar) {
                host.footerBar.setFooterMode(4);
                host.updateFooter(true);
            }
        }
    }

    @Override
    public void run() {


        try {
            Thread.sleep(400);

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootLayout == null || getActivity() == null) {
                        return;
                    }
                    buildContent();
                    host.showLoading(false);

                    host.trackScreen(getActivity().getString(R.string.ga_setting));
                }
            });



        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A table row for one menu entry. buildMenuItem fills this same row and returns it, so each
     * instance holds one index.
     */
    private class MenuRow extends TableRow {
        public MenuRow(Context context) {
            super(context);
        }

        /**
         * The index picks the icon, the background slice and the title. Index 0 uses the top
         * slice, 3 the bottom slice and every other index the center slice, and buildContent adds
         * 0 first and 3 last. Titles for 0 to 3 are fixed in code, while 4 to 6 come from string
         * resources.
         */
        private TableRow buildMenuItem(final int index) {
            String title = "";
            final float density = host.getBaseScale() * host.getScaleFactor();
            // An index outside 0 to 6 leaves the icon id at 0 and the title empty.
            int iconResourceId = 0;
            switch (index) {
                case 0:
                    iconResourceId = R.drawable.setting_icon_faq;
                    setBackgroundResource(R.drawable.stting_cell_bg_top);
                    title = "よくある質問";
                    break;
                case 1:
                    iconResourceId = R.drawable.setting_icon_howto;
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    title = "アプリの使い方";
                    break;
                case 2:
                    title = "アプリガイド";
                    iconResourceId = R.drawable.setting_icon_guide;
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    break;
                case 3:
                    title = "License";
                    iconResourceId = R.drawable.setting_icon_license;
                    setBackgroundResource(R.drawable.stting_cell_bg_bottom);
                    break;
                case 4:
                    iconResourceId = R.drawable.setting_icon_rules;
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    title = res.getString(R.string.setting_rule);
                    break;
                case 5:
                    iconResourceId = R.drawable.setting_icon_privacy;
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    title = res.getString(R.string.setting_privacy);
                    break;
                case 6:
                    iconResourceId = R.drawable.setting_icon_contact;
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    title = res.getString(R.string.setting_contact);
                    break;
            }
        // Icon padding is 15 times the scale factor, in raw pixels.
        int iconPadding = (int) (host.getScaleFactor() * 15.0f);
        ImageView iconImage = new ImageView(getActivity());
        iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap icon = BitmapFactory.decodeResource(res, iconResourceId);
        if (host.getScaleFactor() != 1.0f) {
            icon = BitmapUtils.scale(icon, icon.getWidth() * host.getScaleFactor(), icon.getHeight() * host.getScaleFactor());
        }
        iconImage.setImageBitmap(icon);
        iconImage.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        TextView titleText = new TextView(getActivity());
        titleText.setTextSize((int) (host.getScaleFactor() * 15.0f));
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(16);
        titleText.setTextColor(Color.parseColor("#5b5b5a"));
        titleText.setMaxLines(1);
        titleText.setText(title);
        TableRow.LayoutParams iconParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        addView(iconImage, iconParams);
        TableRow.LayoutParams titleParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.leftMargin = (int) (30.0f * density);
        addView(titleText, titleParams);
        // Clicks map through the same indexes. Index 3 and any index not listed fall through to
        // move_license.
        setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                if (index == 0) {
                    dispatcher.dispatchAction(screenName, "move_faq", null);
                } else if (index == 1) {
                    dispatcher.dispatchAction(screenName, "move_howto", null);
                } else if (index == 2) {
                    dispatcher.dispatchAction(screenName, "move_guide", null);
                } else if (index == 4) {
                    dispatcher.dispatchAction(screenName, "move_rule", null);
                } else if (index == 5) {
                    dispatcher.dispatchAction(screenName, "move_privacy", null);
                } else if (index == 6) {
                    dispatcher.dispatchAction(screenName, "move_contact", null);
                } else {
                    dispatcher.dispatchAction(screenName, "move_license", null);
                }
            }
        });
        return this;
    }
}


/**
 * A settings row on the favorite-table background: a bold label plus either an arrow (type 0) or
 * the news-publish switch (any other type).
 */
public class SettingCell extends FrameLayout {
    private TextView label;
    private SeekBar toggle;
    private Drawable onBackground;
    private Drawable offBackground;

    public SettingCell(Context context) {
        super(context);
    }

    /**
     * Must be called once after construction. It adds the label, then either the arrow or the
     * switch, and reads the fragment's host and metrics to do so.
     */
    public void bindCell(String text, int cellType) {
        float density = host.getBaseScale() * host.getScaleFactor();
        setBackgroundResource(R.drawable.favorite_table_bg);
        label = new TextView(getContext());
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(Color.rgb(239, 59, 50));
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setTextSize(host.getScaleFactor() * 14.0f);
        label.setText(text);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        labelParams.leftMargin = (int) (host.getScreenWidth() * 0.039);
        label.setLayoutParams(labelParams);
        addView(label);
        // Type 0 returns after adding the arrow, so it creates no switch and no switch drawables.
        if (cellType == 0) {
            Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.info_icon_arrow);
            ImageView arrowImage = new ImageView(getActivity());
            arrowImage.setImageBitmap(arrow);
            int textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, metrics);
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            arrowParams.rightMargin = (int) (25.0f * density);
            arrowImage.setLayoutParams(arrowParams);
            addView(arrowImage);
            return;
        }
        Bitmap switchBg = BitmapFactory.decodeResource(getResources(), R.drawable.setting_switch_bg);
        if (host.getScaleFactor() != 1.0f) {
            switchBg = BitmapUtils.scale(switchBg, switchBg.getWidth() * host.getScaleFactor(), switchBg.getHeight() * host.getScaleFactor());
        }
        // The on background uses the scaled switch bitmap; the off background below is decoded
        // without scaling.
        onBackground = new BitmapDrawable(getResources(), switchBg);
        toggle = new SeekBar(getActivity());
        // The thumb is a square 11.5 percent of the screen width on each side, for example 124 px
        // on a 1080 px screen.
        int imgHeight = (int) (host.getScreenWidth() * 0.115d);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.setting_switch_thumb);
        Bitmap thumbScaled = BitmapUtils.scale(thumb, imgHeight, imgHeight);
        offBackground = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.setting_switch_bg_off));
        toggle.setThumb(new BitmapDrawable(getResources(), thumbScaled));
        toggle.setBackground(onBackground);
        // Remove progress drawable
        toggle.setProgressDrawable(null);
        toggle.setPadding(5, 2, 5, 6);
        toggle.setThumbOffset(10);
        // The starting position follows userData's news flag: full progress with the on
        // background, or 0 with the off background.
        if (RootActivityImpl.userData.isNewsPublish()) {
            toggle.setProgress(toggle.getMax());
            toggle.setBackground(onBackground);
        } else {
            toggle.setProgress(0);
            toggle.setBackground(offBackground);
        }
        toggle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar) {
                Bundle data = new Bundle();
                if (toggle.getProgress() < toggle.getMax() / 2.0d) {
                    RootActivityImpl.userData.setNewsPublish(false);
                    toggle.setProgress(0);
                    data.putInt("NEWS_PUBLISH", 0);
                    toggle.setBackground(offBackground);
                } else {
                    RootActivityImpl.userData.setNewsPublish(true);
                    toggle.setProgress(toggle.getMax());
                    data.putInt("NEWS_PUBLISH", 1);
                    toggle.setBackground(onBackground);
                }
                dispatcher.dispatch(screenName, "PUBLISH_UPDATE", data);
            }
        });
        // The switch is sized to the scaled background bitmap and pinned to the right edge,
        // centered vertically.
        FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(switchBg.getWidth(), switchBg.getHeight());
        toggleParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        toggleParams.leftMargin = (int) (450.0f * density);
        toggleParams.rightMargin = (int) (25.0f * density);
        toggle.setLayoutParams(toggleParams);
        addView(toggle);
    }
}

/**
 * A table row that shows one favorite shop's name above a full-width divider.
 */
private class FavoriteItemRow extends TableRow {
    Bitmap mBitmapCenter;

    public FavoriteItemRow(Context context) {
        super(context);
    }

    /**
     * Row height comes from the scaled center background bitmap. The name spans the screen width
     * on one line with an end ellipsis, and a divider 2 units tall sits right below it at that
     * height.
     */
    private TableRow buildFavoriteItem(int favIndex) {
        float density = host.getBaseScale() * host.getScaleFactor();
        FrameLayout favFrame = new FrameLayout(getActivity());
        Bitmap bgBmp = BitmapFactory.decodeResource(res, R.drawable.stting_cell_bg_center);
        if (host.getScaleFactor() != 1.0f) {
            bgBmp = BitmapUtils.scale(bgBmp, bgBmp.getWidth() * host.getScaleFactor(), bgBmp.getHeight() * host.getScaleFactor());
        }
        int mHeight  = bgBmp.getHeight();
        TextView nameText = new TextView(getActivity());
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams((int) host.getScreenWidth(), mHeight);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setLayoutParams(nameParams);
        nameText.setSingleLine();
        nameText.setBackgroundColor(Color.parseColor("#FFFFFF"));
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        int xPad1 = (int) (host.getScreenWidth() * 0.045d);
        int yPad = (int) (10.0f * density);
        int rightPad = (int) (15.0f * density);
        nameText.setPadding(xPad1, yPad, rightPad, yPad);
        nameText.setTextColor(Color.rgb(187, 187, 187));
        nameText.setTextSize((int) (host.getScaleFactor() * 14.0f));

        // favIndex must be a valid index into the current shop list; buildContent passes the
        // position where it found the match.
        String name = RootActivityImpl.shopData.getShopList().get(favIndex).getName();
        nameText.setText(name);
        favFrame.addView(nameText);

        // Create divider w/ screen width
        mBitmapCenter = BitmapFactory.decodeResource(res, R.drawable.common_line);
        // When the scale factor is not 1.0, the divider bitmap is scaled to exactly the screen
        // width, and FIT_XY then stretches it to fill the ImageView.
        if (host.getScaleFactor() != 1.0f) {
            mBitmapCenter = BitmapUtils.scale(mBitmapCenter, host.getScreenWidth(), mBitmapCenter.getHeight() * host.getScaleFactor());
        }

        ImageView lineImg = new ImageView(getActivity());
        lineImg.setImageBitmap(mBitmapCenter);
        lineImg.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * density));
        lineParams.gravity =  Gravity.LEFT | Gravity.TOP;
        lineParams.topMargin = mHeight;
        lineImg.setLayoutParams(lineParams);
        favFrame.addView(lineImg);
        addView(favFrame);
        return this;
    }
}


}
