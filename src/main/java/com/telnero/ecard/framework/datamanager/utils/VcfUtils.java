/*
 * Parses a vCard string with the cardme VCardEngine and copies its fields into a CardInfo, which
 * is changed in place. Most fields are written into the first Company of the card, and one is
 * created when the list is missing or empty. Each field found in the vCard replaces the target
 * list with a new one, so earlier entries of that kind are dropped, and each item is tagged with a
 * numeric type and a label from the app's string resources. Any exception stops parsing partway
 * through; it is logged and printed, and the fields already copied stay on the card.
 */
package com.telnero.ecard.framework.datamanager.utils;

import android.content.Context;
import android.text.TextUtils;

import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.params.TelParamType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.ExtendedType;
import net.sourceforge.cardme.vcard.types.OrgType;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;

import java.util.ArrayList;
import java.util.List;

public class VcfUtils {

	/**
	 * The context is used only to look up the item labels; the card may already hold data, which
	 * is kept for every field the vCard does not contain.
	 */
	public static void parseVcf(Context context, String vcfString, CardInfo card){
		Logger.info("VcfUtils", "parseVcfString vcardString=" + vcfString);

		net.sourceforge.cardme.engine.VCardEngine reader = new net.sourceforge.cardme.engine.VCardEngine();
		try {
			net.sourceforge.cardme.vcard.VCard vcard = reader.parse(vcfString);

			List<ExtendedType> extendedList = vcard.getExtendedTypes();
			String extendedName ="";
			String extendedValue ="";
			if(extendedList != null){
				for(ExtendedType tmp:extendedList){
					extendedName = tmp.getExtendedName();
					extendedValue = tmp.getExtendedValue();
					Logger.debug("VcfUtils", "------- extendedName = " + extendedName + " extendedValue = " + extendedValue);
					// Only the first X-ENGLISHNAME extension is used, and its value goes into
					// setPhone; the loop stops at that match.
					if("X-ENGLISHNAME".equals(extendedName)){
						card.setPhone(extendedValue);
						break;
					}
				}
			}

			// The first non-null of getFN(), getN() and getName() supplies the name. If all three are null, the
			// card's name is left unchanged.
			if(vcard.getFN() != null){
				card.setName(vcard.getFN().getFormattedName());
			} else if(vcard.getN() != null){
				card.setName(vcard.getN().getFamilyName());
			} else if(vcard.getName() != null){
				card.setName(vcard.getName().getName());
			}
			
			if(card.getCompanies() == null){
				card.setCompanies(new ArrayList<Company>());
			}
			// From here on, getCompanies().get(0) always exists, and every field below depends on
			// that.
			if(card.getCompanies().size() == 0){
				card.getCompanies().add(new Company());
			}

			//签名
			if(vcard.hasTitle()){
				String noteVal = vcard.getTitle().getTitle();
				String signature = context.getResources().getString(R.string.myself_title);
				// The title list is replaced, so it ends up holding only this one item, of type 3.
				card.getCompanies().get(0).setTitles(new ArrayList<CardItem>());
				CardItem signatureItem = new CardItem(signature, noteVal);
				signatureItem.setType(3);
				card.getCompanies().get(0).getTitles().add(signatureItem);
			}
			
			//部门
			if(vcard.hasRole()){
				String note = vcard.getRole().getRole();
				String department =  context.getResources().getString(R.string.card_info_department);
				// The role is stored in the company's phones list as a department item of type 2;
				// this is a different list from the telephones written below.
				card.getCompanies().get(0).setPhones(new ArrayList<CardItem>());
				CardItem departmentItem = new CardItem(department, note);
				departmentItem.setType(2);
				card.getCompanies().get(0).getPhones().add(departmentItem);
			}

			//电话
			if(vcard.hasTels()){
				List<String> mobilePhoneList = new ArrayList<String>();
				List<String> phoneList = new ArrayList<String>();
				// Each branch follows the same rule: a non-empty number becomes the mobile number
				// if none is set yet, and otherwise goes to phoneList. For example, A with CELL,
				// then B with WORK, then C with no params gives mobile [A] and phoneList [B, C].
				for(TelType tel :vcard.getTels()){
					Logger.debug("VcfUtils", "----" + tel.getTelephone());
					Logger.debug("VcfUtils", "---- telType.hasParams() = " + tel.hasParams());
					if(tel.hasParams()){
						if(tel.containsParam(TelParamType.CELL) && mobilePhoneList.size() < 1){
							Logger.debug("VcfUtils", "----TelParamType.CELL=" + tel.getTelephone());
							if(!TextUtils.isEmpty(tel.getTelephone())){
								if(mobilePhoneList.size() < 1){
									mobilePhoneList.add(tel.getTelephone());
								}else{
									phoneList.add(tel.getTelephone());
								}
							}
						}else if((tel.containsParam(TelParamType.CELL) || tel.containsParam(TelParamType.WORK)) && phoneList.size() < 100){
							Logger.debug("VcfUtils", "----TelParamType.WORK=" + tel.getTelephone());
							if(!TextUtils.isEmpty(tel.getTelephone())){
								if(mobilePhoneList.size() < 1){
									mobilePhoneList.add(tel.getTelephone());
								}else{
									phoneList.add(tel.getTelephone());
								}
							}
						}else{
							if(!TextUtils.isEmpty(tel.getTelephone())){
								if(mobilePhoneList.size() < 1){
									mobilePhoneList.add(tel.getTelephone());
								}else{
									phoneList.add(tel.getTelephone());
								}
							}
						}
					}else{
						if(!TextUtils.isEmpty(tel.getTelephone())){
							if(mobilePhoneList.size() < 1){
								mobilePhoneList.add(tel.getTelephone());
							}else{
								phoneList.add(tel.getTelephone());
							}
						}
					}
					// Extended parameters are matched by the text of TelParamType.CELL or WORK
					// followed by ",PREF". When the mobile slot is already filled, the second
					// branch adds the number to phoneList as well, so the same number can be added
					// a second time.
					if(tel.hasExtendedParams()){
						List<net.sourceforge.cardme.vcard.types.params.ExtendedParamType> list = tel.getExtendedParams();
						for(net.sourceforge.cardme.vcard.types.params.ExtendedParamType tmp : list){
							String name = tmp.getTypeName();
							String value = tmp.getTypeValue();
							Logger.debug("VcfUtils", "----name" + name + " value=" + value);
							if((TelParamType.CELL + ",PREF").equals(name) && mobilePhoneList.size() < 1){
								//手机号
								Logger.debug("VcfUtils", "----" + TelParamType.CELL + ",PREF=" + tel.getTelephone());
								if(!TextUtils.isEmpty(tel.getTelephone())){
									if(mobilePhoneList.size() < 1){
										mobilePhoneList.add(tel.getTelephone());
									}else{
										phoneList.add(tel.getTelephone());
									}
								}
							}else if(((TelParamType.CELL + ",PREF").equals(name) || (TelParamType.WORK + ",PREF").equals(name))
									&& phoneList.size() < 100){
								//工作号码或者电话号码
								Logger.debug("VcfUtils", "----" + TelParamType.WORK + ",PREF=" + tel.getTelephone());
								if(!TextUtils.isEmpty(tel.getTelephone())){
									phoneList.add(tel.getTelephone());
								}
							}
						}
					}
				}

				// Only the first collected mobile number is stored, as a type 0 item in a new
				// list.
				if(mobilePhoneList.size() > 0){
					card.setMobilePhones(new ArrayList<CardItem>());
					String phone = context.getResources().getString(R.string.myself_mobilephone);
					CardItem phoneItem = new CardItem(phone, mobilePhoneList.get(0));
					phoneItem.setType(0);
					card.getMobilePhones().add(phoneItem);
				}

				// The company's telephone list is replaced whenever the vCard has any telephone,
				// even when phoneList is empty, so that case clears earlier telephones.
				card.getCompanies().get(0).setTelephones(new ArrayList<CardItem>());
				if(phoneList != null){
					String phone = context.getResources().getString(R.string.myself_telephone);
					String phoneStr;
					for(int i = 0; i < phoneList.size(); i++){
						phoneStr = phoneList.get(i);
						CardItem phoneItem = new CardItem(phone, phoneStr);
						phoneItem.setType(1);
						card.getCompanies().get(0).getTelephones().add(phoneItem);
					}
				}
			}
			
			//邮箱
			if(vcard.hasEmails()){
				List<EmailType> emailList = vcard.getEmails();
				String emailStr = "";
				String email = context.getResources().getString(R.string.myself_email);
				// Only the first non-empty address is stored, as a type 5 item in the company's
				// websites list, and that list is replaced only when such an address exists.
				for(EmailType em :emailList){
					emailStr = em.getEmail();
					if(!TextUtils.isEmpty(emailStr)){
						card.getCompanies().get(0).setWebsites(new ArrayList<CardItem>());
						CardItem emailItem = new CardItem(email, emailStr);
						emailItem.setType(5);
						card.getCompanies().get(0).getWebsites().add(emailItem);
						break;
					}
				}
			}
			
			//公司
			if(vcard.hasOrg()){
				OrgType companyVal = vcard.getOrg();
				// The company name is written only when companyVal.hasOrgName() is true. Otherwise any
				// earlier value stays.
				if(companyVal.hasOrgName()){
					String companyValStr = companyVal.getOrgName();
					String company = context.getResources().getString(R.string.myself_company);
					card.getCompanies().get(0).setCompanyNames(new ArrayList<CardItem>());
					CardItem companyItem = new CardItem(company, companyValStr);
					// Type 9 marks the company name; the list is replaced so it holds this single
					// entry.
					companyItem.setType(9);
					card.getCompanies().get(0).getCompanyNames().add(companyItem);
				}
			}
			
			//地址
			if(vcard.hasAdrs()){
				List<net.sourceforge.cardme.vcard.types.AdrType> addressList = vcard.getAdrs();
				StringBuilder addressStr = new StringBuilder();
				String addressTmp = "";
				// The company's names list is replaced before the loop, so it ends up holding one
				// type 7 item for each non-empty address.
				card.getCompanies().get(0).setNames(new ArrayList<CardItem>());
				String address = context.getResources().getString(R.string.myself_address);
				for(net.sourceforge.cardme.vcard.types.AdrType device: addressList){
					// Parts are joined with no separator in the order post office box, extended address, street, locality, region, country, postal code. Entries
					// that produce an empty string are skipped.
					addressStr.delete(0, addressStr.length());
					if(device.hasPostOfficebox()) addressStr.append(device.getPostOfficeBox());
					if(device.hasExtendedAddress()) addressStr.append(device.getExtendedAddress());
					if(device.hasStreetAddress()) addressStr.append(device.getStreetAddress());
					if(device.hasLocality()) addressStr.append(device.getLocality());
					if(device.hasRegion()) addressStr.append(device.getRegion());
					if(device.hasCountryName()) addressStr.append(device.getCountryName());
					if(device.hasPostalCode()) addressStr.append(device.getPostalCode());
					// With street "Main St" and locality "Springfield", for example, addressTmp is
					// "Main StSpringfield".
					addressTmp = addressStr.toString();
					if(!TextUtils.isEmpty(addressTmp)){
						// Both branches store the same forward-order string addressTmp under the
						// same label and type.
						if(StringUtils2.containsChinese(addressTmp)){
							CardItem addressItem = new CardItem(address, addressTmp);
							addressItem.setType(7);
							card.getCompanies().get(0).getNames().add(addressItem);
						}else{
							//倒序拼接，结果未使用
							addressStr.delete(0, addressStr.length());
							if(device.hasCountryName()) addressStr.append(device.getCountryName());
							if(device.hasRegion()) addressStr.append(device.getRegion());
							if(device.hasLocality()) addressStr.append(device.getLocality());
							if(device.hasStreetAddress()) addressStr.append(device.getStreetAddress());
							if(device.hasExtendedAddress()) addressStr.append(device.getExtendedAddress());
							if(device.hasPostOfficebox()) addressStr.append(device.getPostOfficeBox());
							if(device.hasPostalCode()) addressStr.append(device.getPostalCode());
							addressStr.toString();
							CardItem addressItem = new CardItem(address, addressTmp);
							addressItem.setType(7);
							card.getCompanies().get(0).getNames().add(addressItem);
						}
					}
				}
			}
			
		
			//网站
			if(vcard.hasUrls()){
				List<UrlType> originWebSiteList = vcard.getUrls();
				List<String> webSiteList = new ArrayList<String>();
				String webStr;
				String webSite = context.getResources().getString(R.string.myself_website);
				for(UrlType web : originWebSiteList){
					webStr = web.getRawUrl();
					// At most 100 URLs are collected, kept in vCard order as raw URL text.
					if(webSiteList.size() >= 100){
						break;
					}
					webSiteList.add(webStr);
				}
				// The URLs replace the company's jobs list as type 6 items, one for each collected
				// URL.
				card.getCompanies().get(0).setJobs(new ArrayList<CardItem>());
				for(String webi: webSiteList){
					CardItem webItem = new CardItem(webSite, webi);
					webItem.setType(6);
					card.getCompanies().get(0).getJobs().add(webItem);
				}
			}
			
			Logger.debug("VcfUtils", "--------- card = " + card.toString());
		} catch(Exception e){
			Logger.debug("VcfUtils", "--------- Exception = ");
			e.printStackTrace();
		}
	}

}
