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

    /** 0: no left button; else the back button. */
    public void updateLeftButton(int mode) {
        if (headerLayout != null) {
            ((ImageView) headerLayout.findViewById(R.id.header_left)).setImageResource(mode == 0 ? 0 : R.drawable.header_back);
        }
    }

    /** A back button goes back one screen. */
    public void bindLeftClick(int mode) {
        if (headerLayout != null) {
            headerLayout.findViewById(R.id.header_left).setOnClickListener(mode == 0 ? null
                    : v -> navigator.onAction("NavigationFragment", "page_back", null));
        }
    }

    /** 2: no right button. */
    public void updateRightButton(int mode) {
        setRightButtonVisibility(mode == 2 ? View.INVISIBLE : View.VISIBLE);
    }

    public void bindRightClick(int mode) {
        if (headerLayout != null && mode == 2) {
            headerLayout.findViewById(R.id.header_right).setOnClickListener(null);
        }
    }
}
