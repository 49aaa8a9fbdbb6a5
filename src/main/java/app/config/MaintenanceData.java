/*
 * Holds the maintenance flag and message read from "root" fields of the parser callbacks; reset
 * restores the defaults of no maintenance and empty text.
 */
package app.config;

import app.base.PalletXmlParser;

public class MaintenanceData extends PalletXmlParser{
	private String name = "MaintenanceData";
	private boolean maintenanceFlag = false;
	private String maintenanceText = "";
	public MaintenanceData() {
		
	}
	public boolean isMaintenance(){
		return maintenanceFlag;
	}
	public String getMaintenanceText(){
		return maintenanceText;
	}
	@Override
	protected void onText(String tag, String key, String value) {
		try{
			if(tag.equals("root")){
				if(key.equals("maintenance_flg")){
					// Only the exact text "1" turns maintenance on, and any other value turns it
					// off; an exception, such as one from a null value, is printed and ignored.
					if(value.equals("1")) {
						maintenanceFlag = true;
					}else{
						maintenanceFlag = false;
					}
				}else if(key.equals("maintenance_text")){
					maintenanceText = value;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onResourceOpened(String tag) {
	}

	public void reset() {
		maintenanceFlag = false;
		maintenanceText = "";
	}
}
