package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.base.PalletXmlParser;
import jp.gartador.briocaffe.R;

/**
 * The user's stamp card: the card of each rank (grid layout key, explanation) and the user's rank
 * from the stamp_quantity answer, and the stamps on the card from the stamp status answer
 * (StampResultParser: each record's name is the stamp key, its value the label drawn on it).
 */
public class StampData extends PalletXmlParser {

    public class StampInfo {
        private final String key;
        private final String label;

        StampInfo(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /** The QR stamp id of a "qr.N" or "qr,N" stamp, else 0. */
        public int getQrId() {
            String[] parts = key.replace(",", ".").split("\\.");
            try {
                return parts.length > 1 && parts[0].equals("qr") ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getLabel() {
            return label;
        }
    }

    private final HashMap<String, String[]> cards = new HashMap<String, String[]>();
    private String[] openCard;
    private String stampType = "";
    private final ArrayList<StampInfo> stamps = new ArrayList<StampInfo>();
    private int cardNumber;
    private int seenCount;

    @Override
    protected void onResourceOpened(String tag) {
        if (tag.equals("cards")) {
            openCard = new String[3];
        }
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if (tag.equals("root") && key.equals("stamp_rank")) {
            stampType = value;
        } else if (tag.equals("cards") && openCard != null) {
            if (key.equals("rank")) {
                cards.put(value, openCard);
            } else if (key.equals("layout")) {
                openCard[0] = value;
            } else if (key.equals("explain")) {
                openCard[1] = value;
            }
        }
    }

    /** The stamps of a stamp status answer, in id order; the card number is the answer's users_id. */
    public void setStamps(StampResultParser result) {
        stamps.clear();
        TreeMap<Integer, Map<String, String>> byId = new TreeMap<Integer, Map<String, String>>();
        for (Map.Entry<String, HashMap<String, String>> e : result.getValuesById().entrySet()) {
            byId.put(Integer.valueOf(e.getKey()), e.getValue());
        }
        for (Map<String, String> pair : byId.values()) {
            Map.Entry<String, String> stamp = pair.entrySet().iterator().next();
            stamps.add(new StampInfo(stamp.getKey(), stamp.getValue()));
        }
        if (!result.getUsersIds().isEmpty()) {
            cardNumber = Integer.parseInt(result.getUsersIds().get(0));
        }
        seenCount = Math.min(seenCount, stamps.size());
    }

    public void setSeenCount(int count) {
        seenCount = count;
    }

    public int getStampResId(String stampType) {
        if ("bronze".equals(stampType)) {
            return R.drawable.stamp_card_bronze;
        } else if ("silver".equals(stampType)) {
            return R.drawable.stamp_card_silver;
        } else if ("gold".equals(stampType)) {
            return R.drawable.stamp_card_gold;
        } else if ("platinum".equals(stampType)) {
            return R.drawable.stamp_card_platinum;
        }
        return R.drawable.stamp_card_regular;
    }

    private String[] card(String stampType) {
        String[] card = cards.get(stampType == null || stampType.isEmpty() ? "regular" : stampType);
        return card != null ? card : new String[3];
    }

    public String getLayoutKey(String stampType) {
        return card(stampType)[0];
    }

    public String getExplainText(String stampType) {
        return card(stampType)[1];
    }

    public int getStampTotal() {
        return stamps.size();
    }

    public String getStampKey(int index) {
        return stamps.get(index).key;
    }

    public StampInfo getStampInfo(int index) {
        return stamps.get(index);
    }

    /** The rank of the user's card: regular, bronze, silver, gold or platinum. */
    public String getStampType() {
        return stampType;
    }

    public void setStampType(String stampType) {
        this.stampType = stampType;
    }

    /** The number printed on the card: the user's id. */
    public int getStampCount() {
        return cardNumber;
    }

    /** How many of the stamps the user has already seen pressed. */
    public int getUnreadCount() {
        return seenCount;
    }

    public String getCountText() {
        return String.valueOf(stamps.size());
    }
}
