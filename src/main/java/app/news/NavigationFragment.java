/*
 * Controls the header bar's views once onCreateView has inflated the layout. Each setter looks up
 * a child view by id and changes its image, visibility, text or click handler, and does nothing
 * while the layout is absent. The many set...Mode and set...State methods are aliases that route
 * to four calls. updateLeftButton and updateRightButton choose the image and visibility, and
 * bindLeftClick and bindRightClick choose what a tap sends to navigator. A screen needs both the
 * update and the bind call of a side, or setLeftButtonMode or setRightButtonMode, to get a button
 * that both shows and responds.
 */
package app.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import jp.gartador.briocaffe.R;

/**
 * The header bar: a left and a right button, the logo and the screen title.
 */
public class NavigationFragment extends BaseFragment implements ToolbarController {
    /**
     * Set in onCreateView and null before it, which is why the setters check it.
     */
    private View headerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        headerLayout = inflater.inflate(R.layout.fragment_header, container, false);
        return headerLayout;
    }

    public void setTitle(String title) {
        if (headerLayout != null) {
            ((TextView) headerLayout.findViewById(R.id.header_title)).setText(title);
        }
    }

    public void setLeftButtonVisibility(int visibility) {
        setVisibility(R.id.header_left, visibility);
    }

    public void setRightButtonVisibility(int visibility) {
        setVisibility(R.id.header_right, visibility);
    }

    public void setTitleVisibility(int visibility) {
        setVisibility(R.id.header_title, visibility);
    }

    public void setLogoVisibility(int visibility) {
        setVisibility(R.id.header_logo, visibility);
    }

    /**
     * Shared by the four visibility setters, so each gets the null check on the header.
     */
    private void setVisibility(int id, int visibility) {
        if (headerLayout != null) {
            headerLayout.findViewById(id).setVisibility(visibility);
        }
    }

    /** Left modes 1 and 2 show the back button; any other mode hides it. */
    public void updateLeftButton(int mode) {
        // Mode 0 or 3 gives back = false. Image resource 0 clears the picture, and INVISIBLE keeps
        // the button's space in the layout.
        boolean back = mode == 1 || mode == 2;
        if (headerLayout != null) {
            ((ImageView) headerLayout.findViewById(R.id.header_left)).setImageResource(back ? R.drawable.header_back : 0);
        }
        setLeftButtonVisibility(back ? View.VISIBLE : View.INVISIBLE);
    }

    /** Left modes 1 and 2: a tap goes back to the previous screen. */
    public void bindLeftClick(int mode) {
        if (headerLayout != null) {
            // Passing null removes any earlier listener, so rebinding with mode 0 stops taps from
            // sending page_back.
            headerLayout.findViewById(R.id.header_left).setOnClickListener(mode != 1 && mode != 2 ? null
                    : v -> navigator.onAction("NavigationFragment", "page_back", null));
        }
    }

    /** Right button image: mode 1 writes in the calendar day's timeline, mode 2 opens the member card, mode 3 saves the post; the others show none. */
    public void updateRightButton(int mode) {
        // Mode 3 picks header_save and makes the button visible. Mode 0 or 4 picks 0, which clears
        // the image and hides the button.
        int art = mode == 1 ? R.drawable.header_timeline : mode == 2 ? R.drawable.header_card : mode == 3 ? R.drawable.header_save : 0;
        if (headerLayout != null) {
            ((ImageView) headerLayout.findViewById(R.id.header_right)).setImageResource(art);
        }
        setRightButtonVisibility(art != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /** Right modes 1 and 3: a tap sends header_right with the mode; mode 2 opens the member card. */
    public void bindRightClick(int mode) {
        if (headerLayout != null) {
            // Mode 2 sends move_member_card_new with no payload. Modes 1 and 3 send header_right
            // with the mode as payload, so the receiver can tell them apart. Any other mode clears
            // the listener.
            headerLayout.findViewById(R.id.header_right).setOnClickListener(mode == 2
                    ? v -> navigator.onAction("NavigationFragment", "move_member_card_new", null)
                    : mode != 1 && mode != 3 ? null
                    : v -> navigator.onAction("NavigationFragment", "header_right", mode));
        }
    }

    /** The unread news count on the header; hidden at 0. */
    public void setBadgeCount(int count) {
        if (headerLayout != null) {
            TextView badge = headerLayout.findViewById(R.id.header_badge);
            badge.setText(String.valueOf(count));
            // GONE rather than INVISIBLE, so a zero count takes no room. The text is set even
            // while the badge is hidden.
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setFirstButtonState(int mode) {
        updateLeftButton(mode);
    }

    public void setSecondButtonState(int mode) {
        bindLeftClick(mode);
    }

    public void setThirdButtonState(int mode) {
        updateRightButton(mode);
    }

    public void setFourthButtonState(int mode) {
        bindRightClick(mode);
    }

    public void setMode(int mode) {
        updateLeftButton(mode);
    }

    public void setStyle(int mode) {
        bindLeftClick(mode);
    }

    public void setButtonMode(int mode) {
        updateRightButton(mode);
    }

    public void setButtonStyle(int mode) {
        bindRightClick(mode);
    }

    /**
     * Sets the image and the click together, where the single-call aliases set only one of the
     * two.
     */
    public void setLeftButtonMode(int mode) {
        updateLeftButton(mode);
        bindLeftClick(mode);
    }

    public void setLeftIconMode(int mode) {
        bindLeftClick(mode);
    }

    public void setRightButtonMode(int mode) {
        updateRightButton(mode);
        bindRightClick(mode);
    }

    public void setRightIconMode(int mode) {
        bindRightClick(mode);
    }

    /** The title stays in the centre. */
    public void setCenterMode(int mode) {
        // The mode is ignored; the title is only made visible.
        setTitleVisibility(View.VISIBLE);
    }

    public void setBackButtonMode(int mode) {
        updateLeftButton(mode);
    }

    public void setTopImageMode(int mode) {
        bindLeftClick(mode);
    }

    public void setDropDownMode(int mode) {
        updateRightButton(mode);
    }

    public void setScheduleButtonMode(int mode) {
        bindRightClick(mode);
    }

    public void setLeftButtonState(int mode) {
        updateLeftButton(mode);
    }

    public void setRightButtonState(int mode) {
        updateRightButton(mode);
    }

    public void setLeftButton(int mode) {
        updateLeftButton(mode);
    }

    public void setLeftSubButton(int mode) {
        bindLeftClick(mode);
    }

    public void setRightButton(int mode) {
        updateRightButton(mode);
    }

    public void setRightSubButton(int mode) {
        bindRightClick(mode);
    }
}
