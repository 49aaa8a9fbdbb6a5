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
public class NavigationFragment extends BaseFragment {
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

    private void setVisibility(int id, int visibility) {
        if (headerLayout != null) {
            headerLayout.findViewById(id).setVisibility(visibility);
        }
    }

    // The screens set each button's look (state, 0 = none) and what a tap on it does (mode); a tap
    // sends header_left / header_right with the mode to the activity.
    private static final int[] LEFT_ART = {0, R.drawable.header_back, R.drawable.header_back};
    private static final int[] RIGHT_ART = {0, R.drawable.header_timeline, 0, R.drawable.header_save};

    public void setLeftButtonState(int state) {
        showButton(R.id.header_left, state < LEFT_ART.length ? LEFT_ART[state] : 0);
    }

    public void setRightButtonState(int state) {
        showButton(R.id.header_right, state < RIGHT_ART.length ? RIGHT_ART[state] : 0);
    }

    public void setLeftButtonMode(int mode) {
        bindButton(R.id.header_left, "header_left", mode);
    }

    public void setRightButtonMode(int mode) {
        bindButton(R.id.header_right, "header_right", mode);
    }

    public void updateLeftButton(int state) {
        setLeftButtonState(state);
    }

    public void updateRightButton(int state) {
        setRightButtonState(state);
    }

    public void bindLeftClick(int mode) {
        setLeftButtonMode(mode);
    }

    public void bindRightClick(int mode) {
        setRightButtonMode(mode);
    }

    public void setLeftButton(int state) {
        setLeftButtonState(state);
    }

    public void setRightButton(int state) {
        setRightButtonState(state);
    }

    public void setLeftSubButton(int mode) {
        setLeftButtonMode(mode);
    }

    public void setRightSubButton(int mode) {
        setRightButtonMode(mode);
    }

    private void showButton(int id, int art) {
        if (headerLayout != null) {
            ImageView button = headerLayout.findViewById(id);
            button.setImageResource(art);
            button.setVisibility(art == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void bindButton(int id, String action, int mode) {
        if (headerLayout != null) {
            headerLayout.findViewById(id).setOnClickListener(
                    mode == 0 ? null : v -> navigator.onAction("NavigationFragment", action, mode));
        }
    }
}
