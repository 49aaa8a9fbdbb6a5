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

    /** Left button image: 1 shows the back button, 0 none. */
    public void updateLeftButton(int mode) {
        if (headerLayout != null) {
            ImageView left = headerLayout.findViewById(R.id.header_left);
            left.setImageResource(R.drawable.header_back);
            left.setVisibility(mode == 1 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Left button action: 1 goes back to the previous screen, 0 none. */
    public void bindLeftClick(int mode) {
        if (headerLayout != null) {
            headerLayout.findViewById(R.id.header_left).setOnClickListener(mode != 1 ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParentFragmentManager().popBackStack();
                }
            });
        }
    }

    /** Right button image: the screens' mode 2 (and 0) show none. */
    public void updateRightButton(int mode) {
        setRightButtonVisibility(View.INVISIBLE);
    }

    public void bindRightClick(int mode) {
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

    public void setLeftButtonMode(int mode) {
        updateLeftButton(mode);
    }

    public void setLeftIconMode(int mode) {
        bindLeftClick(mode);
    }

    public void setRightButtonMode(int mode) {
        updateRightButton(mode);
    }

    public void setRightIconMode(int mode) {
        bindRightClick(mode);
    }
}
