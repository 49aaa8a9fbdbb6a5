/*
 * Records the rank-up result, the stamp rank and the rank-up count from the parser callbacks,
 * matching keys whatever the tag.
 */
package app.config;

import app.base.PalletXmlParser;

public class RankUpData extends PalletXmlParser {
    private String name = "RankUpData";
    private boolean rankUp;
    private String stampRank;
    private String rankupCount;

    public RankUpData(){
    }

    public String getStampRank(){
        return stampRank;
    }

    public boolean isRankUp(){
        return rankUp;
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if(key.equals("rankup")){
            // True only for exactly "1".
            if(value.equals("1")) {
                rankUp = true;
            }else{
                rankUp = false;
            }
        }else if(key.equals("stamp_rank")){
            // An empty rank becomes "regular", the same name CouponData uses for unranked stamp
            // coupons.
            if(value == null ||
               value.length() == 0){
                stampRank = "regular";
            }else{
                stampRank = value;
            }
        }else if(key.equals("rankup_count")){
            rankupCount = value;
        }
    }

    @Override
    protected void onResourceOpened(String tag) {

    }

    /**
     * After reset, stampRank is "" rather than "regular" until a value is parsed.
     */
    public void reset() {
        rankUp = false;
        stampRank = "";
        rankupCount = "0";
    }
}
