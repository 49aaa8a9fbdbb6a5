/*
 * Reads a stamp-status response. onText collects id, users_id, name, value, created and modified
 * from root elements. Each end tag the base parser reports then turns the collected values into
 * map entries and resets id, users id, name and value; created and modified carry over. Call load
 * rather than parse, so that replaceExisting is set before parsing starts. load does not clear
 * results from earlier calls.
 */
package app.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.base.PalletXmlParser;
import app.util.BitmapUtils;

import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>スタンプ状況取得のレスポンスを読み込み、スタンプ状況の変数に結果をセットするクラス
 */
public class StampResultParser extends PalletXmlParser {

	private String lastId;
	private String result ="";
	private HashMap<String, HashMap<String,String>> valuesById = new HashMap<String, HashMap<String,String>>();
	private HashMap<String, String> usersIdById = new HashMap<String,String>();
	private ArrayList<String> usersIds =new ArrayList<String>();
	private String currentId="";
	private String currentUsersId="";
	private String currentName="";
	private String currentValue="";
	private Date created=null;
	private Date modified=null;

	private Date lastCreated=null;
	private Date lastModified=null;
	
	private boolean replaceExisting=false;
	
	@Override
	protected void onEndTag(String fullPath)
	{

		// A name/value pair is stored under its id only when all three are non-empty. With
		// replaceExisting on, the first stored entry's created and modified times become the
		// baseline, and later entries do not change it. An entry created up to 30 whole seconds
		// after the baseline, for example 20 s later, clears valuesById and is then stored. An
		// equal or earlier created time clears and stores when modified is newer, and skips when
		// modified is equal. It also skips when created is earlier and modified older. Entries
		// outside the 30 s window are simply added.
		if(!currentId.isEmpty() && !currentId.equals("")
				&& !currentName.isEmpty() && !currentName.equals("")
				&& !currentValue.isEmpty() && !currentValue.equals("")
				){
			HashMap<String, String> map=new HashMap<String,String>();
			map.put(currentName, currentValue);
			boolean checkedOk=true;
			if(replaceExisting) {
				if (lastCreated == null) {
					lastCreated = created;
					lastModified = modified;
				}else if(lastCreated !=null && created !=null){
					int cAdiff = created.compareTo(lastCreated);
					// 30秒以内の差は同時刻とみなす
					boolean sameTime=(cAdiff==0 || Math.abs(created.getTime()/1000 -lastCreated.getTime()/1000) <=30)?true:false;
					if(sameTime){
						if (cAdiff <= 0) {
							int cMdiff = modified.compareTo(lastModified);
							if (cMdiff == 0) {
								checkedOk=false;
							}else if(cMdiff>0){
								valuesById.clear();
							}else if (cAdiff <0) {
								checkedOk=false;
							}
						} else {
							valuesById.clear();
						}
					}
				}
			}

			if(checkedOk){
				valuesById.put(currentId, map);
			}
		}
		if(!currentId.isEmpty() && !currentId.equals("")
				&& !currentUsersId.isEmpty() && !currentUsersId.equals("") ){
				usersIdById.put(currentId, currentUsersId);
		}
		// Every end tag that has a users id appends it, so usersIds can hold the same id more than
		// once.
		if(!currentUsersId.isEmpty() && !currentUsersId.equals("")){
			usersIds.add(currentUsersId);
		}
		if(!currentId.isEmpty() && !currentId.equals("")){
			lastId = currentId;
		}
		currentId="";
		currentUsersId="";
		currentName="";
		currentValue="";
		
		
		
	}
	
	@Override
	protected void onText(String fullPath, String elementName, String value)
	{
		try {
			if(fullPath.equals("root")) {
				if(elementName.equals("id")){
					currentId=value;
				}else if(elementName.equals("users_id")){
					// Pads the number to seven digits: 42 becomes "0000042". Non-numeric text
					// throws, is printed below and leaves currentUsersId unchanged.
					currentUsersId=String.format("%1$07d",Integer.valueOf(value));
				}else if(elementName.equals("name")){
					currentName=value;
				}else if(elementName.equals("value")){
					currentValue=value;
				}else if(elementName.equals("result")){
					// Any result element marks success whatever its text, while an error element
					// stores its text as the result, so whichever of the two comes last wins.
					result="ok";
				}else if(elementName.equals("created")){
					created =BitmapUtils.parseDate(value,"yyyy-MM-dd HH:mm:ss");
				}else if(elementName.equals("modified")){
					modified =BitmapUtils.parseDate(value,"yyyy-MM-dd HH:mm:ss");
				}else if(elementName.equals("error")){
					result = value;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void load(String xmlString,boolean replaceExisting) throws IOException, XmlPullParserException
	{
		this.replaceExisting=replaceExisting;
		parse(xmlString);
	}

	public String getLastId() {
		return lastId;
	}
	public String getResult() {
		return result;
	}
	public ArrayList<String> getUsersIds() {
		return usersIds;
	}

	public HashMap<String, HashMap<String, String>> getValuesById() {
		return valuesById;
	}

	public HashMap<String, String> getUsersIdById() {
		return usersIdById;
	}

}
