/*
 * Turns a JSON semantic-recognition response into a SemanticResult. It reads the top-level rc and
 * text, then, only when rc is 0, service, operation and a fixed set of keys under semantic.slots.
 * Any JSONException is caught and printed, and the partly filled result is still returned, so
 * fields read before the failing key keep their values and later ones stay null.
 */
package com.telnero.ecard.framework.ifly;

import com.telnero.ecard.framework.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SemanticJsonParser {

	/**
	 * Never returns null; callers tell outcomes apart by getReturnCode and by which fields are
	 * null. If json is malformed or lacks rc, the exception fires before setReturnCode, so
	 * returnCode stays at the int default 0 and text stays null.
	 */
	public static SemanticResult parse(String json){
		
		SemanticResult ret = new SemanticResult();
		
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject joResult = new JSONObject(tokener);
			ret.setReturnCode(joResult.getInt("rc"));
			ret.setText(joResult.getString("text"));
			
			Logger.error("IflyJsonparser", "IflyJsonparser:" +ret.getReturnCode());

			// A non-zero rc ends parsing with only returnCode and text set.
			if(ret.getReturnCode() == 0){
				// 获取从服务端返回的内容
				ret.setService(joResult.getString("service"));
				ret.setOperation(joResult.getString("operation"));
				
				// isNull is true for both a missing key and a JSON null, so either one skips every
				// slot; if semantic itself is missing, getJSONObject throws and the result comes
				// back with service and operation already set.
				if(!joResult.getJSONObject("semantic").isNull("slots")){
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("groupName")){
						ret.setGroupName(joResult.getJSONObject("semantic").getJSONObject("slots").getString("groupName"));
					}
					
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("name")){
						ret.setName(joResult.getJSONObject("semantic").getJSONObject("slots").getString("name"));
					}
					
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("place")){
						ret.setPlace(joResult.getJSONObject("semantic").getJSONObject("slots").getString("place"));
					}
					
					// Builds an ordered list from the keys that are present, with cityAddr taking
					// the place of city; for example {country:A, city:C, cityAddr:D, area:E} gives
					// [A, D, E].
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("location")){
						List<String> location = new ArrayList<String>();
						JSONObject joLocation = joResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("location");
						if(joLocation.has("country")){
							location.add(joLocation.getString("country"));
						}
						if(joLocation.has("province")){
							location.add(joLocation.getString("province"));
						}
						if(joLocation.has("cityAddr")){
							location.add(joLocation.getString("cityAddr"));
						}else if(joLocation.has("city")){
							location.add(joLocation.getString("city"));
						}
						if(joLocation.has("area")){
							location.add(joLocation.getString("area"));
						}
						ret.setLocation(location);
					}
					
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("queried")){
						ret.setQueried(joResult.getJSONObject("semantic").getJSONObject("slots").getString("queried"));
					}
					
					// The datetime slot is stored twice, as the whole value and as its date, type,
					// time and dateOrig members; if any of those four is missing, getString throws
					// and keyword, content, vocation, cardType and company are left unset.
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("datetime")){
						ret.setDatetime(joResult.getJSONObject("semantic").getJSONObject("slots").getString("datetime"));
						ret.setDate(joResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("datetime").getString("date"));
						ret.setType(joResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("datetime").getString("type"));
						ret.setTime(joResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("datetime").getString("time"));
						ret.setDateOrig(joResult.getJSONObject("semantic").getJSONObject("slots").getJSONObject("datetime").getString("dateOrig"));
					}
					
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("keyword")){
						ret.setKeyword(joResult.getJSONObject("semantic").getJSONObject("slots").getString("keyword"));
					}
					
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("content")){
						ret.setContent(joResult.getJSONObject("semantic").getJSONObject("slots").getString("content"));
					}
					
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("vocation")){
						ret.setVocation(joResult.getJSONObject("semantic").getJSONObject("slots").getString("vocation"));
					}
					
					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("cardType")){
						ret.setCardType(joResult.getJSONObject("semantic").getJSONObject("slots").getString("cardType"));
					}

					if(!joResult.getJSONObject("semantic").getJSONObject("slots").isNull("company")){
						ret.setCompany(joResult.getJSONObject("semantic").getJSONObject("slots").getString("company"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return ret;
	}
}
