/*
 * A Spinner whose click opens a SettingsDialogFragment instead of the usual dropdown. It passes
 * its title both as a "title" argument and through setTitle, along with its cancel flag and itself
 * so the dialog can act on it. The context must be a FragmentActivity, because performClick casts
 * it to reach the fragment manager. setSelection notifies an optional listener on every call, even
 * when the position is unchanged.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

public class SettingsSpinner extends Spinner{
	
	private Context context;
	private String title = "メニュー設定";
	private boolean cancelable = true;
    SettingsDialogFragment dialogFragment;
    AdapterView.OnItemSelectedListener onItemSelectedListener;

	public SettingsSpinner(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * ダイアログ表示
     */
    @Override
    public boolean performClick() {
        
    	// argument.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);

        // create.
        dialogFragment = new SettingsDialogFragment();

        // show.
        dialogFragment.setArguments(bundle);
        dialogFragment.setTitle(title);
        dialogFragment.setSpinner(this);
        dialogFragment.setCancelable(cancelable);
        dialogFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "spinner");
        
        // Returning true reports the click as handled without calling the super implementation, so
        // the standard dropdown never opens.
        return true; 
    }
    
    /**
     * 同じ選択肢を選択した場合のリスナー設定
     * @param listener
     */
    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener){
        this.onItemSelectedListener = listener;
    }
    
    /**
     * 選択肢設定
     * リスナーが設定されていれば実行
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (this.onItemSelectedListener != null) {
            // The listener receives a null parent and view and an id of 0, so it can rely only on
            // the position.
            this.onItemSelectedListener.onItemSelected(null,null,position,0L);
        } 
    }

    /**
     * タイトル設定
     * @param title
     */
    public void set_title(String title){
    	// Takes effect on the next performClick, since each click builds a new dialog from these
    	// fields.
    	this.title = title;
    }
    
    /**
     * キャンセル設定
     * @param cancelable
     */
	public void set_cancelable(boolean cancelable) {
		// Like the title, this is read only when the next dialog is created.
		this.cancelable = cancelable;
	}
}
