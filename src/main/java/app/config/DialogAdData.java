/*
 * Collects dialog ads from the parser callbacks and decides whether the ad dialog may appear. Each
 * opening "root" element appends a NewsItem, and the fields that follow fill that latest item.
 * shouldShowDialog can return true at most once per instance until reset, and it also checks a
 * stored DIALOG_AD_DATE preference.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.base.PalletXmlParser;
import app.common.DateUtils;

import java.util.ArrayList;

public class DialogAdData extends PalletXmlParser {
    private String listName = "DialogAdList";
    private ArrayList<NewsItem> ads = null;
    boolean shown = false;

    public DialogAdData(){
        ads = new ArrayList<NewsItem>();
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if(tag.equals("root")){
            // Text that arrives before any root has opened is ignored.
            if(ads.size()<=0) return;
            NewsItem ad = ads.get(ads.size()-1);
            if(key.equals("id")){
                ad.setId(value);
            }else if(key.equals("ad_name")){
                ad.setAdName(value);
            }else if(key.equals("title")){
                ad.setTitle(value);
            }else if(key.equals("content")){
                ad.setContent(value);
            }else if(key.equals("link_title")){
                ad.setLinkTitle(value);
            }else if(key.equals("link_url")){
                ad.setLinkUrl(value);
            }else if(key.equals("image_files_id")){
                ad.setImageFilesId(value);
            }else if(key.equals("always_display_flag")){
                ad.setAlwaysDisplayFlag(value);
            }else if(key.equals("message_flag")){
                ad.setMessageFlag(value);
            }else if(key.equals("message")){
                ad.setMessage(value);
            }
        }
    }

    @Override
    protected void onResourceOpened(String tag) {
        if(tag.equals("root")){
            ads.add(new NewsItem());
        }
    }

    /**
     * The first call sets shown before any check, so even a false result uses up the one chance.
     * Preferences come from a file named by the prefix key, "_" and the app id, opened with mode 0
     * (MODE_PRIVATE). A missing key, an empty value, "-1" or text without "/" all mean show; only
     * a value containing "/" that DateUtils.isValidDate rejects hides the dialog.
     */
    public boolean shouldShowDialog(Context context){
        if(shown){
            return false;
        }else{
            shown = true;
        }
        String prefId = AppConfig.getInstance().getPrefKey();
        prefId = prefId + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences pref = context.getSharedPreferences(prefId, 0);
        String value = "";
        if(pref.contains("DIALOG_AD_DATE")){
            value = pref.getString("DIALOG_AD_DATE", "-1");
        }
        boolean showIt = true;
        if(value != null && value.length() != 0 && !value.equals("-1") &&
                value.indexOf("/") != -1 && !DateUtils.isValidDate(value)){
            showIt = false;
        }
        return showIt;
    }

    public ArrayList<NewsItem> getAds() {
        return ads;
    }
    
    /**
     * Also clears shown, so the next shouldShowDialog call can return true again.
     */
    public void reset() {
    	if(ads != null && ads.size() != 0){
    		ads.clear();
    	}
    	ads = new ArrayList<NewsItem>();
    	shown = false;
    }

    @Override
    protected void onEndTag(String tag) {

    }
}
