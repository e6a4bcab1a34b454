/*
 * Builds the field maps a template needs to render a card, keyed by the template's field names.
 * Most getters read the first value of one list on the first company and return null when the
 * companies or that list are missing or empty. toFullFieldMap and toShortFieldMap collect those
 * values in a fixed insertion order and leave out empty ones. getTemplatePath picks a template
 * file under the current CardFileUtil base directory, and countFilledFields counts how many kinds
 * of contact data are present.
 */
package com.telnero.ecard.view.editor.render;

import android.text.TextUtils;

import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.view.editor.constant.CardJsonUtil;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 将 CardInfo 字段按模板构建输出渲染所需的 fieldMap
 * key 对应模板 VALUE.FIELD 名: Name, Title, Company, Department,
 *                              MobilePhone, OfficePhone, Email, Address, Web, Fax
 */
public class CardFieldMapper {

    /**
     * 模板文件路径：按类型 1/2/其他
     */
    public static String getTemplatePath(int templateIndex) {
        // Type 1 maps to template0.dat, 2 to template1.dat, and any other value, including 0, to
        // template2.dat. The path follows CardFileUtil.getBaseDir, so it changes once
        // CardFileUtil.init has run.
        switch (templateIndex) {
            case 1:  return CardFileUtil.getBaseDir() + "/" + CardJsonUtil.TEMPLATE_FILE_0;
            case 2:  return CardFileUtil.getBaseDir() + "/" + CardJsonUtil.TEMPLATE_FILE_1;
            default: return CardFileUtil.getBaseDir() + "/" + CardJsonUtil.TEMPLATE_FILE_2;
        }
    }

    /**
     * 显示用姓名（name 为空时回退到 phone）
     */
    public static String getDisplayName(CardInfo model) {
        String name = model.getName();
        String phone = model.getPhone();
        // When both name and phone are empty, the result is null, never an empty string.
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(phone) ? null : phone;
        }
        return name;
    }

    /**
     * 职位：取 companies[0].faxes[0].value
     */
    public static String getTitle(CardInfo model) {
        // Returns null when there are no companies or the first company's fax list is empty.
        List<Company> companies = model.getCompanies();
        if (companies != null && companies.size() > 0) {
            List<CardItem> faxes = companies.get(0).getFaxes();
            if (faxes != null && faxes.size() > 0) {
                return faxes.get(0).getValue();
            }
        }
        return null;
    }

    /**
     * 部门：取 companies[0].phones[0].value
     */
    public static String getDepartment(CardInfo model) {
        // Returns null when there are no companies or the first company's phone list is empty.
        List<Company> companies = model.getCompanies();
        if (companies != null && companies.size() > 0) {
            List<CardItem> phones = companies.get(0).getPhones();
            if (phones != null && phones.size() > 0) {
                return phones.get(0).getValue();
            }
        }
        return null;
    }

    /**
     * The value comes from getPrimaryEmail; an empty string is turned into null, so the result is
     * either null or non-empty text.
     */
    public static String getMobile(CardInfo model) {
        String mail = model.getPrimaryEmail();
        String ret = "";
        if (TextUtils.isEmpty(mail)) {
            ret = null;
        } else {
            ret = mail;
        }

        return ret;
    }

    public static String getEmail(CardInfo model) {
        // Reads the first entry of the model's address list, not the email list.
        List<CardItem> emails = model.getAddresses();
        return (emails != null && emails.size() > 0) ? emails.get(0).getValue() : null;
    }

    public static String getAddress(CardInfo model) {
        List<Company> companies = model.getCompanies();
        if (companies != null && companies.size() > 0) {
            // Reads the first company's names list.
            List<CardItem> addrs = companies.get(0).getNames();
            if (addrs != null && addrs.size() > 0) {
                return addrs.get(0).getValue();
            }
        }
        return null;
    }

    public static String getCompany(CardInfo model) {
        List<Company> companies = model.getCompanies();
        if (companies != null && companies.size() > 0) {
            // Reads the first company's emails list.
            List<CardItem> emails = companies.get(0).getEmails();
            if (emails != null && emails.size() > 0) {
                return emails.get(0).getValue();
            }
        }
        return null;
    }

    public static String getOfficePhone(CardInfo model) {
        List<Company> companies = model.getCompanies();
        if (companies != null && companies.size() > 0) {
            // Reads the first company's departments list.
            List<CardItem> phones = companies.get(0).getDepartments();
            if (phones != null && phones.size() > 0) {
                return phones.get(0).getValue();
            }
        }
        return null;
    }

    public static String getFax(CardInfo model) {
        List<Company> companies = model.getCompanies();
        if (companies != null && companies.size() > 0) {
            // Reads the first company's addresses list.
            List<CardItem> addrs = companies.get(0).getAddresses();
            if (addrs != null && addrs.size() > 0) {
                return addrs.get(0).getValue();
            }
        }
        return null;
    }

    public static String getWeb(CardInfo model) {
        List<Company> companies = model.getCompanies();
        if (companies != null && companies.size() > 0) {
            // Reads the first company's jobs list.
            List<CardItem> jobs = companies.get(0).getJobs();
            if (jobs != null && jobs.size() > 0) {
                return jobs.get(0).getValue();
            }
        }
        return null;
    }

    /**
     * Build field map — order: Name, Title, Company, Department,
     * MobilePhone, OfficePhone, Email, Address, Web, Fax
     */
    public static LinkedHashMap<String, String> toFullFieldMap(CardInfo model) {
        // LinkedHashMap iterates in put order, and an empty field is left out rather than mapped
        // to null, so later fields move up. For example, with no Title, Company comes right after
        // Name.
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>();

        String name = getDisplayName(model);
        String mobile = getMobile(model);
        String title = getTitle(model);
        String company = getCompany(model);
        String department = getDepartment(model);
        String officePhone = getOfficePhone(model);
        String email = getEmail(model);
        String address = getAddress(model);
        String web = getWeb(model);
        String fax = getFax(model);

        if (!TextUtils.isEmpty(name)) dataMap.put("Name", name);
        if (!TextUtils.isEmpty(title)) dataMap.put("Title", title);
        if (!TextUtils.isEmpty(company)) dataMap.put("Company", company);
        if (!TextUtils.isEmpty(department)) dataMap.put("Department", department);
        if (!TextUtils.isEmpty(mobile)) dataMap.put("MobilePhone", mobile);
        if (!TextUtils.isEmpty(officePhone)) dataMap.put("OfficePhone", officePhone);
        if (!TextUtils.isEmpty(email)) dataMap.put("Email", email);
        if (!TextUtils.isEmpty(address)) dataMap.put("Address", address);
        if (!TextUtils.isEmpty(web)) dataMap.put("Web", web);
        if (!TextUtils.isEmpty(fax)) dataMap.put("Fax", fax);

        return dataMap;
    }

    /**
     * Build field map — order: Address, Web, Email, OfficePhone, MobilePhone
     */
    public static LinkedHashMap<String, String> toShortFieldMap(CardInfo model) {
        // Holds only these five contact keys, with Address first and MobilePhone last, whatever
        // order the values were read in.
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>();

        String mobile = getMobile(model);
        String officePhone = getOfficePhone(model);
        String email = getEmail(model);
        String address = getAddress(model);
        String web = getWeb(model);

        if (!TextUtils.isEmpty(address)) dataMap.put("Address", address);
        if (!TextUtils.isEmpty(web)) dataMap.put("Web", web);
        if (!TextUtils.isEmpty(email)) dataMap.put("Email", email);
        if (!TextUtils.isEmpty(officePhone)) dataMap.put("OfficePhone", officePhone);
        if (!TextUtils.isEmpty(mobile)) dataMap.put("MobilePhone", mobile);

        return dataMap;
    }

    /**
     * 统计 CardInfo 中非空的有效联系方式字段数量。
     */
    public static int countFilledFields(CardInfo model) {
        // Counts kinds of data, not entries. Name or phone together count as one, the top-level
        // emails and addresses count one each, and each company adds up to seven more. For
        // example, a name, two emails and one company with only a fax list give 3. A null model
        // gives 0.
        if (model == null) {
            return 0;
        }
        int count = 0;

        if (!TextUtils.isEmpty(model.getName()) || !TextUtils.isEmpty(model.getPhone())) {
            count++;
        }
        List<CardItem> emails = model.getEmails();
        if (emails != null && emails.size() > 0) {
            count++;
        }
        List<CardItem> addresses = model.getAddresses();
        if (addresses != null && addresses.size() > 0) {
            count++;
        }

        List<Company> companies = model.getCompanies();
        if (companies != null) {
            for (Company c : companies) {
                List<CardItem> comPhones = c.getPhones();
                if (comPhones != null && comPhones.size() > 0) {
                    count++;
                }
                List<CardItem> fax = c.getFaxes();
                if (fax != null && fax.size() > 0) {
                    count++;
                }
                List<CardItem> emails2 =c.getEmails();
                if (emails2 != null && emails2.size() > 0) {
                    count++;
                }
                List<CardItem> names = c.getAddresses();
                if (names != null && names.size() > 0) {
                    count++;
                }
                List<CardItem> jobs = c.getJobs();
                if (jobs != null && jobs.size() > 0) {
                    count++;
                }
                List<CardItem> cName = c.getNames();
                if (cName != null && cName.size() > 0) {
                    count++;
                }

                List<CardItem> depart = c.getDepartments();
                if (depart != null && depart.size() > 0) {
                    count++;
                }
            }

        }

        return count;
    }
}
