package com.telnero.ecard.framework.datamanager.utils;

import android.content.Context;
import android.text.TextUtils;

import b.b.a.d.e.ae;
import b.b.a.d.e.ai;
import b.b.a.d.e.b.g;
import b.b.a.d.e.h;
import b.b.a.d.e.j;
import b.b.a.d.e.v;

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
	 * Fills the given card in place from a vCard string. Any exception is logged and swallowed, so
	 * fields set before the failure stay on the card and later fields are left as they were.
	 */
	public static void parseVcf(Context context, String vcfString, CardInfo card){
		Logger.info("VcfUtils", "parseVcfString vcardString=" + vcfString);

		b.b.a.a.b_2 reader = new b.b.a.a.b_2();
		try {
			b.b.a.d.a_2 vcard = reader.a(vcfString);

			List<j> extendedList = vcard.r();
			String extendedName ="";
			String extendedValue ="";
			if(extendedList != null){
				// Only the first X-ENGLISHNAME entry is used; the break skips any later ones.
				for(j tmp:extendedList){
					extendedName = tmp.m();
					extendedValue = tmp.n();
					Logger.debug("VcfUtils", "------- extendedName = " + extendedName + " extendedValue = " + extendedValue);
					if("X-ENGLISHNAME".equals(extendedName)){
						card.setPhone(extendedValue);
						break;
					}
				}
			}

			// The first non-null of b(), c() and a() supplies the name. If all three are null, the
			// card's name is left unchanged.
			if(vcard.b() != null){
				card.setName(vcard.b().m());
			} else if(vcard.c() != null){
				card.setName(vcard.c().m());
			} else if(vcard.a() != null){
				card.setName(vcard.a().m());
			}
			
			// Guarantees a first company entry, so every get(0) below has an element to write
			// into.
			if(card.getCompanies() == null){
				card.setCompanies(new ArrayList<Company>());
			}
			if(card.getCompanies().size() == 0){
				card.getCompanies().add(new Company());
			}

			//签名
			if(vcard.k()){
				String noteVal = vcard.j().m();
				String signature = context.getResources().getString(R.string.myself_title);
				card.getCompanies().get(0).setTitles(new ArrayList<CardItem>());
				CardItem signatureItem = new CardItem(signature, noteVal);
				signatureItem.setType(3);
				card.getCompanies().get(0).getTitles().add(signatureItem);
			}
			
			//部门
			if(vcard.m()){
				String note = vcard.l().m();
				String department =  context.getResources().getString(R.string.card_info_department);
				card.getCompanies().get(0).setDepartments(new ArrayList<CardItem>());
				CardItem departmentItem = new CardItem(department, note);
				departmentItem.setType(2);
				card.getCompanies().get(0).getDepartments().add(departmentItem);
			}

			//电话
			if(vcard.g()){
				// The first non-empty number of any type becomes the mobile number, and every
				// later non-empty number goes to phoneList. Empty numbers are dropped.
				List<String> mobilePhoneList = new ArrayList<String>();
				List<String> phoneList = new ArrayList<String>();
				for(ae tel :vcard.f()){
					Logger.debug("VcfUtils", "----" + tel.m());
					Logger.debug("VcfUtils", "---- telType.hasParams() = " + tel.n());
					if(tel.n()){
						if(tel.b(g.CELL) && mobilePhoneList.size() < 1){
							Logger.debug("VcfUtils", "----TelParamType.CELL=" + tel.m());
							if(!TextUtils.isEmpty(tel.m())){
								if(mobilePhoneList.size() < 1){
									mobilePhoneList.add(tel.m());
								}else{
									phoneList.add(tel.m());
								}
							}
						}else if((tel.b(g.CELL) || tel.b(g.WORK)) && phoneList.size() < 100){
							Logger.debug("VcfUtils", "----TelParamType.WORK=" + tel.m());
							if(!TextUtils.isEmpty(tel.m())){
								if(mobilePhoneList.size() < 1){
									mobilePhoneList.add(tel.m());
								}else{
									phoneList.add(tel.m());
								}
							}
						}else{
							if(!TextUtils.isEmpty(tel.m())){
								if(mobilePhoneList.size() < 1){
									mobilePhoneList.add(tel.m());
								}else{
									phoneList.add(tel.m());
								}
							}
						}
					}else{
						if(!TextUtils.isEmpty(tel.m())){
							if(mobilePhoneList.size() < 1){
								mobilePhoneList.add(tel.m());
							}else{
								phoneList.add(tel.m());
							}
						}
					}
					// This pass runs separately from the branches above, so a number already
					// collected there can be added a second time when it carries CELL,PREF or
					// WORK,PREF.
					if(tel.k()){
						List<b.b.a.d.e.b.d_2> list = tel.i();
						for(b.b.a.d.e.b.d_2 tmp : list){
							String name = tmp.a();
							String value = tmp.b();
							Logger.debug("VcfUtils", "----name" + name + " value=" + value);
							if((g.CELL + ",PREF").equals(name) && mobilePhoneList.size() < 1){
								//手机号
								Logger.debug("VcfUtils", "----" + g.CELL + ",PREF=" + tel.m());
								if(!TextUtils.isEmpty(tel.m())){
									if(mobilePhoneList.size() < 1){
										mobilePhoneList.add(tel.m());
									}else{
										phoneList.add(tel.m());
									}
								}
							}else if(((g.CELL + ",PREF").equals(name) || (g.WORK + ",PREF").equals(name))
									&& phoneList.size() < 100){
								//工作号码或者电话号码
								Logger.debug("VcfUtils", "----" + g.WORK + ",PREF=" + tel.m());
								if(!TextUtils.isEmpty(tel.m())){
									phoneList.add(tel.m());
								}
							}
						}
					}
				}

				// Only the first collected mobile number is stored, and it replaces the card's
				// mobile list rather than appending to it.
				if(mobilePhoneList.size() > 0){
					card.setMobilePhones(new ArrayList<CardItem>());
					String phone = context.getResources().getString(R.string.myself_mobilephone);
					CardItem phoneItem = new CardItem(phone, mobilePhoneList.get(0));
					phoneItem.setType(0);
					card.getMobilePhones().add(phoneItem);
				}

				// Telephones are reset whenever the vCard has phone data, even if phoneList ends
				// up empty.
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
			if(vcard.i()){
				List<h> emailList = vcard.h();
				String emailStr = "";
				String email = context.getResources().getString(R.string.myself_email);
				// Only the first non-empty address is kept. Existing emails are replaced only when
				// one is found.
				for(h em :emailList){
					emailStr = em.m();
					if(!TextUtils.isEmpty(emailStr)){
						card.getCompanies().get(0).setEmails(new ArrayList<CardItem>());
						CardItem emailItem = new CardItem(email, emailStr);
						emailItem.setType(5);
						card.getCompanies().get(0).getEmails().add(emailItem);
						break;
					}
				}
			}
			
			//公司
			if(vcard.o()){
				v companyVal = vcard.n();
				// The company name is written only when companyVal.n() is true. Otherwise any
				// earlier value stays.
				if(companyVal.n()){
					String companyValStr = companyVal.m();
					String company = context.getResources().getString(R.string.myself_company);
					card.getCompanies().get(0).setCompanyNames(new ArrayList<CardItem>());
					CardItem companyItem = new CardItem(company, companyValStr);
					companyItem.setType(9);
					card.getCompanies().get(0).getCompanyNames().add(companyItem);
				}
			}
			
			//地址
			if(vcard.e()){
				List<b.b.a.d.e.b_2> addressList = vcard.d();
				StringBuilder addressStr = new StringBuilder();
				String addressTmp = "";
				// Existing addresses are cleared as soon as the vCard carries address data, even
				// if every entry later turns out empty.
				card.getCompanies().get(0).setAddresses(new ArrayList<CardItem>());
				String address = context.getResources().getString(R.string.myself_address);
				for(b.b.a.d.e.b_2 device: addressList){
					// Parts are joined with no separator in the order m, o, q, s, u, y, w. Entries
					// that produce an empty string are skipped.
					addressStr.delete(0, addressStr.length());
					if(device.n()) addressStr.append(device.m());
					if(device.p()) addressStr.append(device.o());
					if(device.r()) addressStr.append(device.q());
					if(device.t()) addressStr.append(device.s());
					if(device.v()) addressStr.append(device.u());
					if(device.z()) addressStr.append(device.y());
					if(device.x()) addressStr.append(device.w());
					addressTmp = addressStr.toString();
					if(!TextUtils.isEmpty(addressTmp)){
						// Both branches store the same forward-joined text.
						if(StringUtils2.containsChinese(addressTmp)){
							CardItem addressItem = new CardItem(address, addressTmp);
							addressItem.setType(7);
							card.getCompanies().get(0).getAddresses().add(addressItem);
						}else{
							//倒序拼接，结果未使用
							addressStr.delete(0, addressStr.length());
							if(device.z()) addressStr.append(device.y());
							if(device.v()) addressStr.append(device.u());
							if(device.t()) addressStr.append(device.s());
							if(device.r()) addressStr.append(device.q());
							if(device.p()) addressStr.append(device.o());
							if(device.n()) addressStr.append(device.m());
							if(device.x()) addressStr.append(device.w());
							addressStr.toString();
							CardItem addressItem = new CardItem(address, addressTmp);
							addressItem.setType(7);
							card.getCompanies().get(0).getAddresses().add(addressItem);
						}
					}
				}
			}
			
		
			//网站
			if(vcard.q()){
				List<ai> originWebSiteList = vcard.p();
				List<String> webSiteList = new ArrayList<String>();
				String webStr;
				String webSite = context.getResources().getString(R.string.myself_website);
				for(ai web : originWebSiteList){
					webStr = web.m();
					// At most 100 websites are kept, and the values are not checked for emptiness.
					if(webSiteList.size() >= 100){
						break;
					}
					webSiteList.add(webStr);
				}
				// The website list is replaced, not merged with existing entries.
				card.getCompanies().get(0).setWebsites(new ArrayList<CardItem>());
				for(String webi: webSiteList){
					CardItem webItem = new CardItem(webSite, webi);
					webItem.setType(6);
					card.getCompanies().get(0).getWebsites().add(webItem);
				}
			}
			
			Logger.debug("VcfUtils", "--------- card = " + card.toString());
		} catch(Exception e){
			Logger.debug("VcfUtils", "--------- Exception = ");
			e.printStackTrace();
		}
	}

}
