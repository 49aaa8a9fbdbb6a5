/*
 * Parses coupon definitions and issued-coupon records from the parser callbacks into two lists,
 * then post-processes them for display. An opening "coupons" or "root" element appends a new
 * Coupon or CouponIssue, and onText fills whichever was appended last, so each record's opening
 * must come before its fields. When an issue's root element ends, the issue gets a copy of the
 * coupon whose id equals its couponId, an expiry built from that coupon's term, and an expired
 * flag. Callers then choose among the sort, dedupe, filter and birthday-update methods, which
 * reorder or rebuild the two lists.
 */
package app.config;

import app.base.PalletXmlParser;
import app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CouponData extends PalletXmlParser{

	private ArrayList<Coupon> coupons = null;
	private ArrayList<CouponIssue> issues = null;
	private String listName = "CouponDataList";
	/**
	 * Becomes 1 after a coupons element opens and 2 after a root element opens, and any end tag
	 * resets it to 0; onEndTag only does issue work when it is 2.
	 */
	private int parseDepth;
	/**
	 * Set by findBirthCouponId only when a lookup with -1 finds a birthday issue; reset to false
	 * at the start of each lookup.
	 */
	private boolean birthdayFound = false;
	
	public enum CouponCategory{
		COUPON_NORMAL,
		COUPON_PROMOTION,
		COUPON_BIRTH,
		COUPON_STAMP,
		COUPON_INSTALL,
		COUPON_INTRODUCE,
	}

	public CouponData(){
		coupons = new ArrayList<Coupon>();
		issues = new ArrayList<CouponIssue>();
	}

	/**
	 * Scans issues in list order and looks only at issues whose coupon is a birthday coupon. With
	 * -1 it returns the first such issue's id; otherwise it returns issueId itself when a birthday
	 * issue has that id, and -1 when none matches. It reads ci.coupon, so issues must already
	 * carry their coupon.
	 */
	public int findBirthCouponId(int issueId) {
		birthdayFound = false;
        for(CouponIssue ci : issues){
            if(ci.coupon.category == CouponCategory.COUPON_BIRTH){
				if(issueId == -1){
					birthdayFound = true;
					return ci.id;
				}else{
					if(ci.id == issueId) return ci.id;
				}
            }
        }
		return -1;
	}

	@Override
	protected void onText(String tag, String key, String value) {
		// Text that arrives before any record has opened is ignored by the size checks below.
		if(tag.equals("coupons")){
			if(coupons.size()<=0) return;
			Coupon coupon = coupons.get(coupons.size()-1);
			// Maps server category words onto the enum, e.g. "expiry" becomes COUPON_STAMP and
			// "download" becomes COUPON_INSTALL; an unknown word leaves category unchanged, which
			// is null on a fresh Coupon.
			if(key.equals("category")){
				if(value.equals("normal")){
					coupon.category = CouponCategory.COUPON_NORMAL;
				}else if(value.equals("birthday")){
					coupon.category = CouponCategory.COUPON_BIRTH;
				}else if(value.equals("sales")){
					coupon.category = CouponCategory.COUPON_PROMOTION;
				}else if(value.equals("expiry")){
					coupon.category = CouponCategory.COUPON_STAMP;
				}else if(value.equals("download")){
					coupon.category = CouponCategory.COUPON_INSTALL;
				}else if(value.equals("introduce")){
					coupon.category = CouponCategory.COUPON_INTRODUCE;
				}else{
					return;
				}
			}else if(key.equals("stamp_rank")){
				// An empty rank is stored as "regular" so dedupeCoupons puts unranked stamp
				// coupons in one slot.
				if(value == null || 
					value.length() == 0 ||
					value.equals("")){
						coupon.stampRank = "regular";
				}else{
					coupon.stampRank = value;
				}
			}else if(key.equals("id")){
				// Integer.valueOf throws NumberFormatException on non-numeric text, and nothing
				// here catches it.
				coupon.id = Integer.valueOf(value);
			}else if(key.equals("reserve_date")){
				Date d = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
				coupon.reserveDate = d;
			}else if(key.equals("expiration_date_start")){
                // An empty start leaves the previous value, null on a new Coupon; filterIssues and
                // markExpired treat a non-null start as an open-ended coupon.
                if(!value.isEmpty() && !value.equals("")){
                    Date d = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                    coupon.expirationStart = d;
                }
			}else if(key.equals("expiration_date_end")){
                // Unlike the start date, an empty end clears expirationEnd to null, which lets
                // markExpired fall through to the start-date check.
                Date d = null;
                if(!value.isEmpty() && !value.equals("")) {
                    d = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                }
                coupon.expirationEnd = d;
			}else if(key.equals("expiration_term")){
				coupon.expirationTerm = value;
			}else if(key.equals("title")){
				coupon.title = value;
            }else if(key.equals("image_id")) {
                // An empty image_id keeps the default 0.
                if(value != null && !value.equals("")) {
                    coupon.imageId = Integer.valueOf(value);
                }
			}else if(key.equals("content")){
				coupon.content = value;
			}else if(key.equals("requirement")){
				coupon.requirement = value;
			}else if(key.equals("attention")){
				coupon.attention = value;
            } else if(key.equals("created")){
                Date d = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                coupon.created = d;
            }
		}else if(tag.equals("root")){
			if(issues.size()<=0) return;
			CouponIssue ci = issues.get(issues.size()-1);
			if(key.equals("id")){
				ci.id = Integer.valueOf(value);
			}
            if(key.equals("coupons_id")){
				ci.couponId = Integer.valueOf(value);
			}else if(key.equals("created")){
				// baseDate starts as the creation time and is what the expiry term is added to;
				// updateBirthdayIssues may overwrite it later, while createdDate and createdText
				// keep the original value.
				ci.baseDate = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                ci.createdDate = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                ci.createdText = value;
			}else if(key.equals("scratched_flag")){
                // Any non-zero flag counts as true, so "2" marks the issue scratched just as "1"
                // does; the same rule applies to used_flag.
                int flg = Integer.valueOf(value);
                ci.scratched = (flg == 0) ? false:true;
            }else if(key.equals("used_flag")){
                int flg = Integer.valueOf(value);
                ci.used = (flg == 0) ? false:true;
            }else if(key.equals("current_time")){
                // current_time is the reference "now" that markExpired compares against, so it
                // must appear in the record before the root element ends.
                if(!value.isEmpty() && !value.equals("")){
                    Date d = BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss");
                    ci.currentTime = d;
                }
			}
		}
	}

	@Override
	protected void onEndTag(String tag) {
		// Because any end tag resets parseDepth below, this block runs only when the root end tag
		// is the first end tag after a root opened.
		if(tag.equals("root") && parseDepth == 2){
			if(issues.size()<=0) return;
			CouponIssue ci = issues.get(issues.size()-1);
			// attach a copy of the coupon this issue refers to
			for(Coupon c : coupons){
				// Only coupons parsed before this point can match, so coupon definitions must come
				// before the issues that refer to them; the first coupon with a matching id wins.
				if(c.getId() != ci.getCouponId()) continue;
				// Each issue gets its own Coupon object, so setting fields on it leaves the entry
				// in coupons unchanged; created is not copied.
				ci.coupon = new Coupon();
				ci.coupon.category = c.category;
				ci.coupon.stampRank = c.stampRank;
				ci.coupon.id = c.id;
				ci.coupon.expirationTerm = c.expirationTerm;
				ci.coupon.note = c.note;
				ci.coupon.title = c.title;
				ci.coupon.imageId = c.imageId;
				ci.coupon.content = c.content;
				ci.coupon.requirement = c.requirement;
				ci.coupon.attention = c.attention;
				ci.coupon.reserveDate = c.reserveDate;
				ci.coupon.expirationStart = c.expirationStart;
				ci.coupon.expirationEnd = c.expirationEnd;
				break;
			}
			// Without a matching coupon the issue keeps a null coupon, no expiry and expired
			// false; removeHiddenIssues later drops it.
			if(ci.coupon == null) return;
			if(ci.coupon.expirationTerm == null) return;
			if(!ci.coupon.expirationTerm.isEmpty() && !ci.coupon.expirationTerm.equals("") && ci.baseDate != null){
				// expiry is the base date plus the term in months
				Calendar c = Calendar.getInstance();
				c.setTime(ci.baseDate);
				// A non-numeric term throws here. Example: a term of "3" on a base in month 1
				// gives month 4, while a term of "0" gives an expiry equal to baseDate, which
				// markExpired treats as no expiry for the four special categories.
				c.add(Calendar.MONTH, Integer.valueOf(ci.coupon.expirationTerm));
				ci.expiryDate = c.getTime();
			}
			markExpired(ci);
		}
		// Reset after every end tag, including the end tags of nested elements.
		parseDepth = 0;
	}

	/**
	 * Only non-empty lists are set to null, and empty ones are kept; after nulling, resetCoupons
	 * and resetIssues must run before the next parse or list method.
	 */
	public void clearAll() {
		if(coupons != null && coupons.size() != 0){
			coupons.clear();
			coupons = null;
		}
		if(issues != null && issues.size() != 0){
			issues.clear();
			issues = null;
		}
	}

	/**
	 * Orders issues by id descending: compare returns o2.id - o1.id, so ids 5 and 9 give 9 - 5 = 4
	 * > 0 and 9 comes first. The stored list is not used by compare.
	 */
	class CouponIdComparator implements Comparator<CouponIssue> {
        ArrayList<CouponIssue> issues;
        public CouponIdComparator(ArrayList<CouponIssue> issues) {
            this.issues = issues;
        }

        @Override
        public int compare(CouponIssue o1, CouponIssue o2) {
            return o2.id - o1.id;
        }
    }

    public void sortIssuesById(){
        if(issues.size() > 1) {
            CouponIdComparator comp = new CouponIdComparator(issues);
            Collections.sort(issues,comp);
        }
    }

    /**
     * Newest created first, because Long.compare gets its arguments reversed; every coupon must
     * have a parsed created date.
     */
    class CouponCreatedComparator implements Comparator<Coupon> {
        ArrayList<Coupon> coupons;
        public CouponCreatedComparator(ArrayList<Coupon> coupons) {
            this.coupons = coupons;
        }

        @Override
        public int compare(Coupon o1, Coupon o2) {
            return Long.compare(o2.created.getTime(), o1.created.getTime());
        }
    }

	@Override
	protected void onResourceOpened(String tag) {
		if(tag.equals("coupons")){
			parseDepth = 1;
			coupons.add(new Coupon());
		}else if(tag.equals("root")){
			parseDepth = 2;
			issues.add(new CouponIssue());
		}
	}

	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}
	
	public ArrayList<CouponIssue> getIssues(){
		return issues;
	}
	
	/**
	 * Always ends with a new empty list, so it is also the way to recover after clearAll.
	 */
	public void resetCoupons(){
		if(coupons != null && coupons.size() != 0){
			coupons.clear();
			coupons = null;
		}
		coupons = new ArrayList<Coupon>();
	}
	
	/**
	 * Always installs a new empty list; unlike resetCoupons, the old list is cleared but not
	 * nulled first.
	 */
	public void resetIssues(){
		if(issues != null && issues.size() != 0){
			issues.clear();
		}
		issues = new ArrayList<CouponIssue>();
	}

    /**
     * Drops an issue when it has the same createdText as the issue kept just before it and its
     * coupon is birthday, stamp, install or introduce. Only neighbours are compared, so the result
     * depends on list order. Example: A(normal) then A(stamp) drops the stamp issue, but A(stamp)
     * then A(normal) keeps both. Each issue must have a coupon.
     */
    public void removeRepeatedIssues(){
		ArrayList<CouponIssue> temp = new ArrayList<CouponIssue>();
        String lastCreated = "";
        for(CouponIssue cp : issues){
            if(!lastCreated.equals("")){
                if(lastCreated.equals(cp.createdText)){
                    if(cp.coupon.category == CouponCategory.COUPON_BIRTH ||
                       cp.coupon.category == CouponCategory.COUPON_STAMP ||
                       cp.coupon.category == CouponCategory.COUPON_INSTALL ||
                       cp.coupon.category == CouponCategory.COUPON_INTRODUCE){
                        lastCreated = cp.createdText;
                        continue;
                    }
                }
            }
			// A null createdText resets lastCreated to "", so the next issue is never treated as a
			// repeat.
			lastCreated = cp.createdText != null ? cp.createdText : "";
			temp.add(cp);
        }
		// The old list object is emptied and the field is replaced, so a list obtained earlier
		// from getIssues ends up empty.
		issues.clear();
		issues = temp;
	}

    /**
     * Sorts so the latest created comes first, then keeps only the first stamp coupon per rank.
     * Null, empty and "regular" ranks share one slot. Non-stamp coupons and unlisted ranks are all
     * kept.
     */
    public void dedupeCoupons(){
        if(coupons.size() > 1) {
            CouponCreatedComparator comp = new CouponCreatedComparator(coupons);
            Collections.sort(coupons,comp);
        }
        ArrayList<Coupon> temp = new ArrayList<>();
        boolean regularFound = false;
        boolean bronzeFound = false;
        boolean silverFound = false;
        boolean goldFound = false;
        boolean plainFound = false;
        // Since the list is sorted newest first, the stamp coupon kept for each rank is the latest
        // created; e.g. of two "gold" coupons, only the newer stays.
        for(Coupon c : coupons){
            if(c.category == CouponCategory.COUPON_STAMP){
                if(c.stampRank == null ||
                   c.stampRank.equals("") ||
                   c.stampRank.equals("regular") ||
                   c.stampRank.length() == 0){
                    if(regularFound) continue;
                    regularFound = true;
                }else if(c.stampRank.equals("bronze")){
                    if(bronzeFound) continue;
                    bronzeFound = true;
                }else if(c.stampRank.equals("silver")){
                    if(silverFound) continue;
                    silverFound = true;
                }else if(c.stampRank.equals("gold")){
                    if(goldFound) continue;
                    goldFound = true;
                }else if(c.stampRank.equals("platinum")){
                    if(plainFound) continue;
                    plainFound = true;
                }
            }
            temp.add(c);
        }
        // The old list object is emptied and the field is replaced, so a list obtained earlier
        // from getCoupons ends up empty.
        coupons.clear();
        coupons = temp;
    }

    /**
     * Keeps issues of the four special categories whatever their dates, and other issues only when
     * their coupon has an expiration start; e.g. a normal coupon with only an end date is dropped.
     */
    public void filterIssues(){
        ArrayList<CouponIssue> temp = new ArrayList<>();
        for(CouponIssue cp : issues){
            if(cp.coupon.category == CouponCategory.COUPON_BIRTH ||
               cp.coupon.category == CouponCategory.COUPON_STAMP ||
               cp.coupon.category == CouponCategory.COUPON_INSTALL ||
               cp.coupon.category == CouponCategory.COUPON_INTRODUCE ||
               cp.coupon.expirationStart != null){
                temp.add(cp);
            }
        }
        issues.clear();
        issues = temp;
    }

    /**
     * Drops issues with no coupon, used ones and expired ones; scratched issues stay.
     */
    public void removeHiddenIssues(){
       ArrayList<CouponIssue> temp = new ArrayList<>();
       for(CouponIssue cp : issues){
           if(cp.coupon == null){
               continue;
           }else if(cp.used){
               continue;
           }else if(cp.expired){
               continue;
           }else{
               temp.add(cp);
           }
       }
       issues.clear();
       issues = temp;
    }

    /**
     * Only ever sets expired to true, never back to false. The four special categories use the
     * issue's own expiryDate, and other coupons use the coupon's expirationEnd; both are compared
     * with the server-sent currentTime rather than the device clock.
     */
    private void markExpired(CouponIssue issue){
        if((issue.coupon.category == CouponCategory.COUPON_BIRTH ||
                issue.coupon.category == CouponCategory.COUPON_STAMP ||
                issue.coupon.category == CouponCategory.COUPON_INSTALL ||
                issue.coupon.category == CouponCategory.COUPON_INTRODUCE)) {
            if(issue.expiryDate != null) {
                // An expiry equal to baseDate, as produced by a term of "0", counts as no expiry.
                if (issue.baseDate.compareTo(issue.expiryDate) != 0) {
                    Date time = new Date();
                    long current = issue.getCurrentTime().getTime();
                    // An expiry equal to the current time still counts as valid; getCurrentTime
                    // must be non-null here.
                    if(issue.expiryDate.getTime() >= current){
                        return;
                    }else{
                        issue.expired = true;
                    }
                }
            }
        }else if(issue.coupon.expirationEnd != null) {
            Date time = new Date();
            long current = issue.getCurrentTime().getTime();
            if(issue.coupon.expirationEnd.getTime() >= current){
                return;
            }else{
                issue.expired = true;
            }
        }
        else if(issue.coupon.expirationStart != null){
            return;
        }else{
            issue.expired = true;
        }
    }

    /**
     * birthday is split on "/", with the second part as a 1-based month and the third as the day;
     * the first part is not used. Each birthday issue moves to that month within its baseDate's
     * year at midnight, landing on the birthday itself only for the issue whose id equals id and
     * on the 1st for the others.
     */
    public void updateBirthdayIssues(String birthday, int id){
        for(CouponIssue cp : issues){
            if(cp.coupon.category == CouponCategory.COUPON_BIRTH){
               long m = cp.baseDate.getTime();
               String parts[] = birthday.split("/");
               Calendar c = Calendar.getInstance();
               c.setTimeInMillis(m);
               c.set(Calendar.MONTH, Integer.valueOf(parts[1])-1);
               if(cp.id != id){
                   c.set(Calendar.DATE, 1);
               }else{
                   c.set(Calendar.DATE, Integer.valueOf(parts[2]));
               }
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
                c.set(Calendar.SECOND,0);
                cp.baseDate = c.getTime();
                if(cp.coupon.expirationTerm != null && !cp.coupon.expirationTerm.isEmpty()){
                    // On the lenient default Calendar, a MONTH past 11 rolls into the next year:
                    // birthday month 11 with term "2" gives index 10 + 2 = 12, which is month 0 of
                    // the following year. An empty term keeps the previous expiryDate.
                    c.set(Calendar.MONTH, (Integer.valueOf(parts[1])-1)+
                            Integer.valueOf(cp.coupon.expirationTerm));
                    cp.expiryDate = c.getTime();
                }
                // Cleared first because markExpired can only set the flag, so a moved date can
                // make the issue valid again.
                cp.expired = false;
				markExpired(cp);
            }
        }
    }

    /**
     * One issued coupon. baseDate may be moved by updateBirthdayIssues, while createdDate and
     * createdText keep the value from "created".
     */
    public class CouponIssue{
        private int id;
        private int couponId;
		private Date baseDate;
        
        private boolean scratched;
        private boolean used;
        private boolean expired;
        private Date expiryDate;
        /**
         * Server time from the record, used by markExpired as the current moment.
         */
        private Date currentTime;
        private String createdText;
        private Date createdDate;
        /**
         * Copy of the matching definition, attached when the root element ends; null if no coupon
         * matched.
         */
        private Coupon coupon;

		public int getId() {
            return id;
        }

        public int getCouponId() {
            return couponId;
        }

        public Date getBaseDate() {
            return baseDate;
        }

        public boolean isScratched() {
            return scratched;
        }

        public boolean isUsed() {
            return used;
        }

        public boolean isExpired() {
            return expired;
        }

        public Date getExpiryDate() {
            return expiryDate;
        }

        public Date getCreatedDate() {
            return createdDate;
        }

        public Coupon getCoupon() {
            return coupon;
        }

        public Date getCurrentTime() {
            return currentTime;
        }
    }

	/**
	 * One coupon definition; expirationTerm holds a month count as text, and "" means no term.
	 */
	public class Coupon{
        private int id;
        private Date reserveDate;

        private CouponCategory category;
        private String stampRank = "";
		private String expirationTerm = "";

        private int imageId = 0;
        private String content = "";
        private String note = "";
        private String title = "";
        private String requirement = "";
        private String attention = "";

		private Date expirationEnd;
        private Date expirationStart;
		private Date created;

		public int getId() {
            return id;
        }

        public CouponCategory getCategory() {
            return category;
        }

        public Date getExpirationStart() {
            return expirationStart;
        }

        public Date getExpirationEnd() {
            return expirationEnd;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public int getImageId() {
            return imageId;
        }

        public String getRequirement() {
            return requirement;
        }

        public String getAttention() {
            return attention;
        }
    }
}
