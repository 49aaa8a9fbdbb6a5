/*
 * Collects a QR stamp lookup response from values that the AppSettings base reports through
 * onText, each with its enclosing path and element name. The elements result and result_code are
 * read at any path. Stamp properties are read only under the qr_stamp path, into one QrStamp that
 * the constructor creates. The constructor also starts the result code at NONE, so a caller sees
 * NONE and an empty stamp for anything the response omits.
 */
package app.barcode;

import android.util.Log;

import app.config.AppSettings;
import app.util.BitmapUtils;

import java.util.Locale;

public class QrCodeResult extends AppSettings {
	private String logTag = "QRCodeResult";
	private boolean success;
	private ResultCode resultCode;
	private QrStamp stamp;

	@Override
	protected void onResourceOpened(String resourceUri) {
		
	}
	
	@Override
	protected void onText(String path, String name, String value) {
		// The element name is used as the log tag and the path is prefixed to the value.
		Log.d(name, path + ":" + value);
		
		try {
			if(name.equals("result")) {
				if(value.equals("OK")) {
					success = true;
				} else {
					success = false;
				}
			} else if(name.equals("result_code")) {
				// "1" maps to NOT_EXIST, "2" to ALREADY_USED and "3" to EXPIRED. Any other value,
				// such as "0" or an empty string, maps to SUCCESS.
				ResultCode resultCode = ResultCode.SUCCESS;
				if(value.equals("1"))
					resultCode = ResultCode.NOT_EXIST;
				else if(value.equals("2"))
					resultCode = ResultCode.ALREADY_USED;
				else if(value.equals("3"))
					resultCode = ResultCode.EXPIRED;

				this.resultCode = resultCode;
				
			}
			
			if(path.equals("root")) {
				
			} else if(path.equals("qr_stamp")) {
				if(name.equals("id")) {
					// Integer.valueOf throws NumberFormatException on non-numeric text; the outer
					// catch prints it and the stamp keeps its previous value.
					stamp.setId(Integer.valueOf(value));
				} else if(name.equals("apps_id")) {
					stamp.setAppsId(Integer.valueOf(value));
				} else if(name.equals("title")) {
					stamp.setTitle(value);
				} else if(name.equals("quantity")) {
					stamp.setQuantity(value);
				} else if(name.equals("onetime_flag")) {
					if(value.equals("1"))
						stamp.setOnetime(true);
					else
						stamp.setOnetime(false);
				} else if(name.equals("expiration_date_from")) {
					// The date pattern follows the default locale string. Anything containing
					// "ja", or exactly "zh_TW", uses year-month-day, and anything containing "th"
					// or "vi" uses day-month-year. Every other locale uses month-day-year, so
					// "zh_CN" falls to the last branch even though "zh_TW" does not.
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
						stamp.setExpirationDateFrom(BitmapUtils.parseDate(value, "yyyy-MM-dd"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						stamp.setExpirationDateFrom(BitmapUtils.parseDate(value, "dd-MM-yyyy"));
					}else{
						stamp.setExpirationDateFrom(BitmapUtils.parseDate(value, "MM-dd-yyyy"));
					}
				} else if(name.equals("expiration_date_to")) {
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
						stamp.setExpirationDateTo(BitmapUtils.parseDate(value, "yyyy-MM-dd"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						stamp.setExpirationDateTo(BitmapUtils.parseDate(value, "dd-MM-yyyy"));
					}else{
						stamp.setExpirationDateTo(BitmapUtils.parseDate(value, "MM-dd-yyyy"));
					}
				} else if(name.equals("image_id")) {
					stamp.setImageId(Integer.valueOf(value));
				} else if(name.equals("enabled")) {
					if(value.equals("1"))
						stamp.setEnabled(true);
					else
						stamp.setEnabled(false);
				} else if(name.equals("created")) {
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
						// The timestamps use the same locale split as the dates, with hours,
						// minutes and seconds appended to each pattern.
						stamp.setCreated(BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						stamp.setCreated(BitmapUtils.parseDate(value, "dd-MM-yyyy HH:mm:ss"));
					}else{
						stamp.setCreated(BitmapUtils.parseDate(value, "MM-dd-yyyy HH:mm:ss"));
					}
				} else if(name.equals("modified")) {
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")){
						stamp.setModified(BitmapUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss"));
					}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						stamp.setModified(BitmapUtils.parseDate(value, "dd-MM-yyyy HH:mm:ss"));
					}else{
						stamp.setModified(BitmapUtils.parseDate(value, "MM-dd-yyyy HH:mm:ss"));
					}
				} else if(name.equals("expiration_date_from_year")) {
					// The separate year, month and day fields are stored as raw strings without
					// any parsing.
					stamp.setExpirationDateFromYear(value);
				} else if(name.equals("expiration_date_from_month")) {
					stamp.setExpirationDateFromMonth(value);
				} else if(name.equals("expiration_date_from_day")) {
					stamp.setExpirationDateFromDay(value);
				} else if(name.equals("expiration_date_to_year")) {
					stamp.setExpirationDateToYear(value);
				} else if(name.equals("expiration_date_to_month")) {
					stamp.setExpirationDateToMonth(value);
				} else if(name.equals("expiration_date_to_day")) {
					stamp.setExpirationDateToDay(value);
				}

			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public QrStamp getStamp() {
		return stamp;
	}
	
	public ResultCode getResultCode() {
		return resultCode;
	}
	
	/**
	 * NONE remains only when no result_code element was reported.
	 */
	public enum ResultCode {NONE, SUCCESS, NOT_EXIST, ALREADY_USED, EXPIRED};
	
	/**
	 * The stamp is created up front, so the onText branches can call its setters without a null
	 * check.
	 */
	public QrCodeResult() {
		this.success = false;
		this.resultCode = ResultCode.NONE;
		this.stamp = new QrStamp();
	}
}
