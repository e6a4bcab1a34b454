/*
 * Holds one business card's data as a bean, and builds a new card from a CardProfile by turning
 * each profile value into a CardItem tagged with an input type and a label. createItems walks a
 * value list and an optional parallel label list. createItem drops blank values, picks the type's
 * default caption from the resources, and marks an item primary only when it carries a different,
 * non-blank label. Contact values land in card-level lists (primaryItems, emails, urls) and in the
 * lists of one Company. The getAll…, getFirst… and collect methods read them back by walking
 * companies in order and skipping null or empty values. Many differently named accessors read or
 * write the same field, so a write through one name changes what each of its aliases returns.
 */
package com.telnero.ecard.model.card;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.cards.group.CardProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides BaseBean's id, serverId, state and modifyTime accessors, so those values are kept in
 * this class's own fields.
 */
public class CardInfo extends BaseBean {
    /**
     * Also read and written as the owner id through getOwnerId and setOwnerId, and tested by
     * isContactCard.
     */
    private String title;

    private String name; //名字

    private String photoUrl;

    /**
     * Shared with getEnglishName and setEnglishName, and checked by isEmpty, so an English name
     * alone makes a card non-empty.
     */
    private String phone;

    private String email;

    private String mobile;

    private long createTime; //创建时间

    private String qrCode; //二维码

    /**
     * Returned as the back image by getBackImageUrl.
     */
    private String backgroundUrl; //名片背景

    private int cardType; //卡片类型

    private int layout;
    /**
     * Also read and written as the signature through getSignature and setSignature.
     */
    private String theme;
	/**
	 * Also serves as the longitude through getLongitude and setLongitude.
	 */
	private String zipCode;// 邮政编码

    /**
     * Shared by getCreateType, setCreateType, getTemplateType and setTemplateType, so setting any
     * one of them changes what all of them and getDepartment return.
     */
    private String department; //部门

    private String job; //职务

    private String note; //备注

    private String wechat; //微信

    private String qq;

    private String weibo; //微博

	/**
	 * Also written by setDisplayName, and returned by getDisplayNickname and by the front image
	 * and picture URL getters.
	 */
	private String nickname;// 显示的名字
    
    /**
     * Holds the name items (input type 8) built by the CardProfile constructor; returned by
     * getNameItems and counted by isEmpty.
     */
    private List<CardItem> primaryItems;
	/**
	 * Read by getPrimaryEmail, getPrimaryContact, getCallNumber and the getMobile… aliases, all of
	 * which see the same list object.
	 */
	private List<CardItem> emails;


    /**
     * Every getAll…, getFirst… and collect method walks this list in order; the CardProfile
     * constructor puts at most one Company in it.
     */
    private List<Company> companies;

    private String cardStyle;

    private String website;

    private String shareUrl;

    private String tel;


    /**
     * Card-level items whose values getAllWebsites lists ahead of the companies' websites values;
     * counted by isEmpty.
     */
    private List<CardItem> addresses;
    /**
     * Filled with input type 10 items, for which createItem has no default caption.
     */
    private List<CardItem> urls;
    private double score;
    private long viewCount;
    private long lastViewTime;
    /**
     * Also the service-card flag through isServiceCard and setServiceCard.
     */
    private boolean favorite;
    private long sortTime;
    /**
     * A string of single-quoted tokens built by addTag; getUpdateFields and setUpdateFields use
     * the same field, so either can overwrite what the other wrote.
     */
    private String tags;
    private int rank;
    private int level;
    private String city;
    private String province;
    private String country;
    private String source;
    private int priority;
    /**
     * Also the default-card flag through isDefault and setDefault.
     */
    private boolean hidden;
    private String remark;

	/**
	 * Marks the user's own card: isSelf, isMine and setOwnCard use it, and isContactCard needs it
	 * false.
	 */
	private boolean primary;

    private int flag;
    private String extra;
    private boolean shared;
    private int position;
    private int category;

    /**
     * Compared with the literals "needhandle", "handling" and "fail" by the recognition checks; a
     * null status makes each of them false.
     */
    private String status;
    private String ocrPhone;
    private String ocrTitle;
    private String ocrCompany;
    private String ocrName;
    private String ocrAddress;
    private String ocrEmail;
    /**
     * Also the mark point through getMarkPoint and setMarkPoint.
     */
    private String ocrWebsite;
    private String ocrRemark;
    /**
     * Also the latitude through getLatitude and setLatitude.
     */
    private String groupName;
    private long expireTime; //过期时间
    /**
     * Also the private set value through getPrivateSet and setPrivateSet.
     */
    private String pdfUrl;
    private String videoUrl;
    private String fullPinyin;

    private int gender;

    private int type;
    private String industry; // 行业
    private long uploadTime;
    private long downloadTime;
    private int sortOrder;

    /**
     * Also written by setAvatarPath and returned by getAvatarUrl.
     */
    private String avatar;
    /**
     * Returned by getPicturePath, getThumbnailPath and getThumbImageLocalPath alike.
     */
    private String lastName;
    private String docId;

    /**
     * Created on demand by setLinkedCardNickname; only its nickname is read in this class.
     */
    private CardInfo linkedCard;

    private String serverId;
    private int state;
    /**
     * Returned by getTemplateImagePath, apart from the front image kept in nickname.
     */
    private String path;
    /**
     * Single storage behind getId, getLocalId and getCardId, which is why toString prints it
     * twice.
     */
    private long id;

	/**
	 * The value 1 makes isOcrTypeOne and isPreciseRecognize true.
	 */
	private int ocrType;
    private boolean ready = false;
    private boolean modified = false;
    private long modifyTime;
    private long length;
    /**
     * Also the friend flag through isFriend and setFriend, so isDeleted and isFriend return the
     * same value.
     */
    private boolean deleted;

    private long syncTime;

    private String placeholder;

    private int version;

    /**
     * Written by setCardCode, setCardId and setUuid alike and read by getCardCode and getUuid;
     * getCardId does not read it.
     */
    private String cardCode; //名片编号

    private boolean edited;

    private String imageUrl;
    private String authStatus;
    private int extendCount;
    /**
     * Starts as the empty string, and this class has no setter for it.
     */
    private String friendIdentity = "";
    /**
     * Null until setCustomItems is called; getCustomItems hides the null from callers.
     */
    private List<CardItem> customItems;
    private String privateTarget;
    /**
     * Shared by getWeight, getRecordCount and their setters; hasHistoryRecords is true only for
     * values above zero.
     */
    private int weight;
    private String scannerId;
    private String pinyin;
    private int recommendFlag;
    private boolean uploaded;
    private boolean synced;
    private boolean fromServer;
    private boolean exchanged;
    private String avatarType;
    private String frontCode;
    private String ocrFax;
    private String ocrText;

	public CardInfo() {
	}

	/**
	 * Create some initial values for CardInfo from the CardProfile.
	 */
	public CardInfo(Context ctx, CardProfile profile) {
        // 先确定显示的名字
        setName(profile.getName());

        // Stores the localized name caption itself, not a value from the profile, in mobile, for
        // every profile.
        setMobile(ctx.getResources().getString(R.string.card_edit_bottom_menu_name));

        // Wraps the single name in a list so createItems can treat it like the multi-valued
        // fields; a blank name yields no item and an empty primaryItems.
        List<String> list = new ArrayList<String>();
        list.add(profile.getName());

        List<String> listLabel = new ArrayList<String>();
        // The name caption equals createItem's default for type 8, so the name item keeps that
        // caption as its label with primary false.
        listLabel.add(ctx.getResources().getString(R.string.card_edit_bottom_menu_name));
        setPrimaryItems(createItems(ctx, list, listLabel, 8));

        // Mobile numbers and their labels become type 0 items; the labels list must be null, empty
        // or at least as long as the numbers.
        setEmails(createItems(ctx, profile.getMobileNumbers(), profile.getMobileLabels(), 0));

        // An account without a label of its own gets the empty-string label and primary false,
        // because type 10 has no default caption; any non-blank label differs from that and sets
        // primary true.
        setUrls(createItems(ctx, profile.getImAccounts(), profile.getImLabels(), 10));

        // add a company
        if (!profile.isEmptyProfile(false)) {
            // A company is built only when isEmptyProfile(false) is false; otherwise companies
            // stays null, which the readers below treat like an empty list.
            Company company = new Company();
            // Each profile list goes to one Company list with a fixed input type: work numbers as
            // type 1 into departments, organizations type 9 into emails, extras type 2 into
            // phones, departments type 3 into faxes and addresses type 7 into names.
            company.setDepartments(createItems(ctx, profile.getWorkNumbers(), profile.getWorkLabels(), 1));
            // A null labels argument gives each item its type's default caption and primary false.
            company.setEmails(createItems(ctx, profile.getOrganizations(), null, 9));
            company.setPhones(createItems(ctx, profile.getExtras(), null, 2));
            company.setFaxes(createItems(ctx, profile.getDepartments(), null, 3));
            company.setNames(createItems(ctx, profile.getAddresses(), null, 7));
            // Fax numbers as type 4 go into addresses, profile emails as type 5 into websites and
            // profile websites as type 6 into jobs; collect and the getCompany…/getJobs… aliases
            // read the lists in this same arrangement.
            company.setAddresses(createItems(ctx, profile.getFaxNumbers(), profile.getFaxLabels(), 4));

            company.setWebsites(createItems(ctx, profile.getEmails(), profile.getEmailLabels(), 5));
            company.setJobs(createItems(ctx, profile.getWebsites(), null, 6));

            // The company is added even when all its lists came out empty after blank values were
            // dropped.
            List<Company> companies = new ArrayList<Company>();
            companies.add(company);
            setCompanies(companies);
        }

    }

    /**
     * Returns null for a blank value, which createItems skips; otherwise a new item carrying the
     * value, the input type and ocrType 3.
     */
    private CardItem createItem(Context ctx, String val, String label, int type) {
        CardItem item = null;
        if (StringUtils2.isBlank(val))
            return item;

        // default label for the input type
        String labelTemp = "";
        // Maps the input type to its default caption; types outside 0 to 9, such as the 10 used
        // for IM accounts, keep the empty string.
        switch(type) {
        case 0:
            labelTemp = ctx.getResources().getString(R.string.card_edit_bottom_menu_mobilephone);
            break;
        case 1:
            labelTemp = ctx.getResources().getString(R.string.card_edit_bottom_menu_telephone);
            break;
        case 2:
            labelTemp = ctx.getResources().getString(R.string.card_info_department);
            break;
        case 3:
            labelTemp = ctx.getResources().getString(R.string.card_info_job);
            break;
        case 4:
            labelTemp = ctx.getResources().getString(R.string.card_edit_bottom_menu_fax);
            break;
        case 5:
            labelTemp = ctx.getResources().getString(R.string.card_edit_bottom_menu_email);
            break;
        case 6:
            labelTemp = ctx.getResources().getString(R.string.card_info_website);
            break;
        case 7:
            labelTemp = ctx.getResources().getString(R.string.card_info_address);
            break;
        case 8:
            labelTemp = ctx.getResources().getString(R.string.card_edit_bottom_menu_name);
            break;
        case 9:
            labelTemp = ctx.getResources().getString(R.string.card_info_company);
            break;
        }

        item = new CardItem();
        item.setInputType(type);
        item.setValue(val);
        item.setOcrType(3);
        // A label counts as custom only when non-blank and different from the default: for type 0,
        // a label equal to the mobile caption is stored with primary false, while any other
        // non-blank label is stored with primary true.
        if (!StringUtils2.isBlank(label) && !labelTemp.equals(label)) {
            item.setLabel(label);
            item.setPrimary(true);
        } else {
            item.setLabel(labelTemp);
            item.setPrimary(false);
        }
        return item;
    }

    /**
     * Always returns a new non-null list; a null or empty values list gives an empty one.
     */
    private List<CardItem> createItems(Context ctx, List<String> values, List<String> labels, int inputType) {
        List<CardItem> items = new ArrayList<CardItem>();
        if (values != null && values.size() > 0) {
            // Stays null through the loop when labels is null or empty, so each item then gets its
            // default caption.
            String label = null;
            for (int i = 0; i < values.size(); i++) {
                // Labels are read by the same index as values, so a non-empty labels list shorter
                // than values throws IndexOutOfBoundsException, and a dropped blank value still
                // uses up its label.
                if (labels != null && labels.size() > 0) {
                    label = labels.get(i);
                }

                CardItem item = createItem(ctx, values.get(i), label, inputType);
                // Blank values produce null and are left out, so the result can be shorter than
                // the input: values [a, "", b] give two items.
                if (item != null)
                items.add(item);
            }
        }
        return items;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getOcrType() {
        return ocrType;
    }

    public void setOcrType(int ocrType) {
        this.ocrType = ocrType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
    
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getWeibo() {
        return weibo;
    }

    public void setWeibo(String weibo) {
        this.weibo = weibo;
    }

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public List<CardItem> getPrimaryItems() {
		return primaryItems;
	}

	public void setPrimaryItems(List<CardItem> primaryItems) {
		this.primaryItems = primaryItems;
	}

	public List<CardItem> getEmails() {
		return emails;
	}

	public void setEmails(List<CardItem> emails) {
		this.emails = emails;
	}


	public List<Company> getCompanies() {
        return companies;
    }

    public void setCompanies(List<Company> companies) {
        this.companies = companies;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getOcrCompany() {
        return ocrCompany;
    }

    public void setOcrCompany(String ocrCompany) {
        this.ocrCompany = ocrCompany;
    }

    public String getOcrName() {
        return ocrName;
    }

    public void setOcrName(String ocrName) {
        this.ocrName = ocrName;
    }

    public String getOcrTitle() {
        return ocrTitle;
    }

    public void setOcrTitle(String ocrTitle) {
        this.ocrTitle = ocrTitle;
    }

    public String getOcrPhone() {
        return ocrPhone;
    }

    public void setOcrPhone(String ocrPhone) {
        this.ocrPhone = ocrPhone;
    }

    public String getOcrAddress() {
        return ocrAddress;
    }

    public void setOcrAddress(String ocrAddress) {
        this.ocrAddress = ocrAddress;
    }

    public String getOcrEmail() {
        return ocrEmail;
    }

    public void setOcrEmail(String ocrEmail) {
        this.ocrEmail = ocrEmail;
    }

    public String getOcrWebsite() {
        return ocrWebsite;
    }

    public void setOcrWebsite(String ocrWebsite) {
        this.ocrWebsite = ocrWebsite;
    }

    public String getCardStyle() {
        return cardStyle;
    }

    public void setCardStyle(String cardStyle) {
        this.cardStyle = cardStyle;
    }

    public String getOcrRemark() {
        return ocrRemark;
    }

    public void setOcrRemark(String ocrRemark) {
        this.ocrRemark = ocrRemark;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<CardItem> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<CardItem> addresses) {
        this.addresses = addresses;
    }

    public List<CardItem> getUrls() {
        return urls;
    }

    public void setUrls(List<CardItem> urls) {
        this.urls = urls;
    }

    public CardInfo getLinkedCard() {
        return linkedCard;
    }

    public void setLinkedCard(CardInfo linkedCard) {
        this.linkedCard = linkedCard;
    }

    public void setLinkedCardNickname(String nickname) {
        // Creates an empty linked CardInfo on first use so the nickname has somewhere to go; later
        // calls reuse it.
        if (this.linkedCard == null) {
            this.linkedCard = new CardInfo();
        }
        this.linkedCard.setNickname(nickname);
    }

    public String getLinkedCardNickname() {
        // Returns null when no linked card exists rather than creating one.
        return this.linkedCard != null ? this.linkedCard.getNickname() : null;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getModifyTime() {
        return modifyTime;
    }

    @Override
    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public double getScore() {
        return score;
    }

    public long getViewCount() {
        return viewCount;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setViewCount(long count) {
        viewCount = count;
    }

    public void setLastViewTime(long viewTime) {
        lastViewTime = viewTime;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public long getSortTime() {
        return sortTime;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * get the first email from emails list
     */
    public String getPrimaryEmail() {
        // Reads the first entry without filtering, so a null or blank first value is returned as
        // is; a null or empty list gives null.
        if (null != emails && emails.size() > 0) {
            return emails.get(0).getValue();
        }
        return null;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
    public String getRemark() {
        return remark;
    }
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * 获取所有邮箱
     */
    public List<String> getAllEmails() {
        // Collects, company by company in list order, every value of each company's emails list;
        // the result is never null and is empty when companies is null or empty.
        List<String> list = new ArrayList<String>();

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getEmails() != null && company.getEmails().size() > 0) {
					for (CardItem item: company.getEmails()) {
						// Skips null items and null or empty values; a value of spaces passes
						// because only equality with the empty string is tested.
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}

        return list;
    }

    /**
     * 获取所有电话
     */
    public List<String> getAllPhones() {
        // Same walk and filter as getAllEmails, over each company's phones list.
        List<String> list = new ArrayList<String>();

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getPhones() != null && company.getPhones().size() > 0) {
					for (CardItem item: company.getPhones()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}

        return list;
    }

    /**
     * 获取所有传真
     */
    public List<String> getAllFaxes() {
        // Same walk and filter as getAllEmails, over each company's faxes list.
        List<String> list = new ArrayList<String>();

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getFaxes() != null && company.getFaxes().size() > 0) {
					for (CardItem item: company.getFaxes()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}

        return list;
    }

    /**
     * 获取所有职务
     */
    public List<String> getAllJobs() {
        // Same walk and filter as getAllEmails, over each company's jobs list.
        List<String> list = new ArrayList<String>();

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getJobs() != null && company.getJobs().size() > 0) {
					for (CardItem item: company.getJobs()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}
        return list;
    }

    /**
     * Same walk and filter as getAllEmails, over each company's departments list.
     */
    public List<String> getAllDepartments() {
        List<String> list = new ArrayList<String>();

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getDepartments() != null && company.getDepartments().size() > 0) {
					for (CardItem item: company.getDepartments()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}
        return list;
    }

    /**
     * 获取所有名字
     */
    public List<String> getAllNames() {
        // Same walk and filter as getAllEmails, over each company's names list.
        List<String> list = new ArrayList<String>();

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getNames() != null && company.getNames().size() > 0) {
					for (CardItem item: company.getNames()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}
        return list;
    }

    public List<String> getAllWebsites() {
        List<String> list = new ArrayList<String>();

        // Card-level addresses come first, so their values come before every company website value
        // in the result.
        if(getAddresses() != null)
        {
            for (CardItem item: getAddresses()) {
                if (item != null && item.getValue() != null && !item.getValue().equals("")) {
                    list.add(item.getValue());
                }
            }
        }

		// Then each company's websites list, in company order, with the same null and empty
		// filter.
		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getWebsites() != null && company.getWebsites().size() > 0) {
					for (CardItem item: company.getWebsites()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}
        return list;
    }

    /**
     * 获取所有地址
     */
    public List<String> getAllAddresses() {
        // Same walk and filter as getAllEmails, over each company's addresses list.
        List<String> list = new ArrayList<String>();

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getAddresses() != null && company.getAddresses().size() > 0) {
					for (CardItem item: company.getAddresses()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							list.add(item.getValue());
						}
					}
				}
			}
		}
        return list;
    }

    /**
     * Returns the first non-empty value in the companies' names lists, scanning companies in
     * order, or null when there is none; the name field is not consulted.
     */
    public String getFirstName() {

		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getNames() != null && company.getNames().size() > 0) {
					for (CardItem item: company.getNames()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							return item.getValue();
						}
					}
				}
			}
		}
        return null;
    }

    /**
     * Copies the item references of every company's departments list into a new list, keeping null
     * items and blank values; adding to or removing from the result leaves the companies
     * unchanged, while edits to an item show in both.
     */
    public List<CardItem> getAllDepartmentItems() {
        List<CardItem> list = new ArrayList<CardItem>();

		// A null companies list gives an empty result; an empty one needs no check because the
		// loop does not run.
		if( getCompanies() != null ) {
			for (Company company: getCompanies()) {
				if (company.getDepartments() != null) {
					list.addAll(company.getDepartments());
				}
			}
		}

        return list;
    }

    public void setFullPinyin(String fullPinyin) {
        this.fullPinyin = fullPinyin;
    }

    public String getFullPinyin() {
        return fullPinyin;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getFirstEmail() {
        // Stays null, so null is returned when no company has a non-empty emails value; the loop
        // returns the first match directly.
        String email = null;
		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getEmails() != null && company.getEmails().size() > 0) {
					for (CardItem item: company.getEmails()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							return item.getValue();
						}
					}
				}
			}
		}
        return email;
    }

    public String getFirstFax() {
        // Same scan as getFirstEmail, over the companies' faxes lists.
        String fax = null;
		if( getCompanies() != null && getCompanies().size() > 0 ) {
			for (Company company: getCompanies()) {
				if (company.getFaxes() != null && company.getFaxes().size() > 0) {
					for (CardItem item: company.getFaxes()) {
						if (item != null && item.getValue() != null && !item.getValue().equals("")) {
							return item.getValue();
						}
					}
				}
			}
		}
        return fax;
    }

    /**
     * Prefers the card-level emails list, then falls back to the first non-empty value in the
     * companies' departments lists.
     */
    public String getPrimaryContact() {
        String contact = null;
        // Any non-empty emails list ends the search here, even when its first value is null or
        // blank, so the fallback runs only for a null or empty list.
        if (null != emails && emails.size() > 0) {
            return emails.get(0).getValue();
        } else {
			if( getCompanies() != null && getCompanies().size() > 0 ) {
				for (Company company: getCompanies()) {
					if (company.getDepartments() != null && company.getDepartments().size() > 0) {
						for (CardItem item: company.getDepartments()) {
							if (item != null && item.getValue() != null && !item.getValue().equals("")) {
								return item.getValue();
							}
						}
					}
				}
            }
        }

        return contact;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWebsite() {
        return website;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * True only when name and phone are null or empty and all five lists are null or empty; a list
     * holding even one blank item, or one Company with no items, makes it false, and nickname and
     * the OCR strings are not checked.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(name) && TextUtils.isEmpty(phone)
                && (null==primaryItems || primaryItems.size()<=0)
                && (null==emails || emails.size()<=0)
                && (null==addresses || addresses.size()<=0)
                && (null==urls || urls.size()<=0)
                && (null==companies || companies.size()<=0);
    }

    /**
     * Local id and id are the same field, so setLocalId also changes getId and getCardId.
     */
    public long getLocalId() {
        return id;
    }

    public void setLocalId(long localId) {
        id = localId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isNeedHandle()
    {
        // Null-safe because the literals call equals; accepts both states that isRecognizePending
        // and isRecognizing test one at a time.
        return "needhandle".equals(status) || "handling".equals(status);
    }

    public boolean isOcrTypeOne( )
    {
        return getOcrType() == 1;
    }

    public boolean isFailed() {
        // Null-safe; only the exact lowercase "fail" counts.
        return "fail".equals(status);
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * Returns null whatever the card holds; company name values are read through getCompany and
     * getCompanyNames.
     */
    public String getCompanyName() {
        return null;
    }

    /**
     * Writes nickname, the same field the front image and picture URL getters return.
     */
    public void setDisplayName(String name) {
        this.nickname = name;
    }

    public String getDisplayNickname() {
        return this.nickname;
    }

    public void setLastName(String name) {
        this.lastName = name;
    }

    public void setDocId(String docid) {
        this.docId = docid;
    }

    public String getDocId() {
        return this.docId;
    }

    public String getCardCode() {
        return cardCode;
    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    /**
     * Appends the tag wrapped in single quotes unless that quoted form is already present,
     * starting from an empty string when tags is null; a null tag is ignored.
     */
    public void addTag(String tag) {
        if (tag != null) {
            if (tags == null) {
                tags = "";
            }
            // Matching the quoted form keeps prefixes apart: with tags "'vip'", adding "vi" looks
            // for "'vi'", finds none and gives "'vip''vi'", while adding "vip" again changes
            // nothing.
            if (!tags.contains("'" + tag + "'")) {
                tags += "'" + tag + "'";
            }
        }
    }


    /**
     * Items are filed by their input type (see createItem and CardDao): a company's emails list
     * holds its names (type 9), websites its emails (5), jobs its websites (6), names its
     * addresses (7), faxes its job titles (3), addresses its faxes (4), phones its departments
     * (2) and departments its telephones (1). The getters below read by meaning.
     */
    public String findFirstEmail() {
        // Takes the first entry of collect's already filtered list, or null when it is empty.
        List<String> values = collect(5);
        return values.isEmpty() ? null : values.get(0);
    }

    public String findFirstFax() {
        List<String> values = collect(4);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Only type 4 (each company's addresses list) and type 5 (its websites list) select a list;
     * any other type leaves items null for every company and returns an empty list.
     */
    private List<String> collect(int type) {
        List<String> list = new ArrayList<String>();
        if (getCompanies() == null) {
            return list;
        }
        for (Company company : getCompanies()) {
            List<CardItem> items = null;
            switch (type) {
            case 4:
                items = company.getAddresses();
                break;
            case 5:
                items = company.getWebsites();
                break;
            }
            if (items != null) {
                // extractValues keeps null values, so they are removed after the loop.
                list.addAll(CardItem.extractValues(items));
            }
        }
        // Removes every null and then every empty string while keeping order: [null, "", "x", "y"]
        // becomes [x, y].
        list.removeAll(java.util.Collections.singleton((String) null));
        list.removeAll(java.util.Collections.singleton(""));
        return list;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Reads the numeric id, while setCardId writes the string cardCode, so a value set through
     * setCardId is not what getCardId returns.
     */
    public long getCardId() {
        return id;
    }

    public void setCardId(String cardId) {
        this.cardCode = cardId;
    }

    public String getVcardId() {
        return serverId;
    }

    /**
     * First non-empty value in the companies' emails lists, which the CardProfile constructor
     * fills with organization items of type 9.
     */
    public String getCompany() {
        return getFirstEmail();
    }

    /**
     * Every non-empty value in the companies' emails lists (type 9 items).
     */
    public List<String> getCompanyNames() {
        return getAllEmails();
    }

    /**
     * Values from the companies' departments lists, which hold the type 1 work numbers.
     */
    public List<String> getCompanyPhones() {
        return getAllDepartments();
    }

    /**
     * Values from the companies' phones lists, which hold type 2 items.
     */
    public List<String> getDepartments() {
        return getAllPhones();
    }

    /**
     * Values from the companies' addresses lists, which hold the type 4 fax numbers.
     */
    public List<String> getFaxes() {
        return getAllAddresses();
    }

    /**
     * Values from the companies' faxes lists, which hold type 3 items.
     */
    public List<String> getJobs() {
        return getAllFaxes();
    }

    /**
     * Values from the companies' jobs lists, which hold the type 6 websites.
     */
    public List<String> getWebsites() {
        return getAllJobs();
    }

    /**
     * First non-empty value in the companies' faxes lists (type 3).
     */
    public String getJobTitle() {
        return getFirstFax();
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * The sort key (CardModel.getSortKey of the name) is kept in website, the name_pinyin column.
     */
    public String getSortKey() {
        return website;
    }

    /**
     * The first letter of the sort key, or "#" when it is not a letter.
     */
    public String getSortLetters() {
        // A null or empty key returns "#" before substring, which would otherwise throw on it.
        if (TextUtils.isEmpty(website)) {
            return "#";
        }
        // Upper-cases only the first character, using the default locale: "zhang" gives "Z".
        String letter = website.substring(0, 1).toUpperCase();
        // Only ASCII A to Z pass, so a digit or any other character, as in "9abc", maps to "#".
        return letter.matches("[A-Z]") ? letter : "#";
    }

    /**
     * The identity line of the card is its note.
     */
    public String getIdentity() {
        return note;
    }

    /**
     * The card's images: the front image in nickname (image_url, see CardModel.prepareCardFiles),
     * its thumbnail in lastName (thumbnail_url), the linked back card's front image in the linked
     * card's nickname.
     */
    public String getPicturePath() {
        return lastName;
    }

    public String getThumbnailPath() {
        return lastName;
    }

    public String getThumbImageLocalPath() {
        return lastName;
    }

    public String getFrontImagePath() {
        return nickname;
    }

    public String getTemplateImagePath() {
        return path;
    }

    public String getPictureUrl() {
        return nickname;
    }

    public String getFrontImageUrl() {
        return nickname;
    }

    public String getFallbackImageUrl() {
        return nickname;
    }

    public String getLinkedImageUrl() {
        // Null when no linked card exists; unlike setLinkedCardNickname it does not create one.
        return linkedCard == null ? null : linkedCard.getNickname();
    }

    /**
     * Reads this card's backgroundUrl, not the linked card.
     */
    public String getBackImageUrl() {
        return backgroundUrl;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatar = avatarPath;
    }

    public String getQrParam() {
        return qrCode;
    }

    /**
     * The first mobile number (the mobile field holds the name caption, see CardDao).
     */
    public String getCallNumber() {
        // extractValues turns a null list into an empty one, so there is no null check here; the
        // first value is returned even when null or blank, unlike collect.
        List<String> mobiles = CardItem.extractValues(emails);
        return mobiles.isEmpty() ? null : mobiles.get(0);
    }

    /**
     * The card's mobile numbers are kept in its emails list (see the CardProfile constructor),
     * its names in primaryItems, its instant-messaging accounts in urls.
     */
    public List<CardItem> getMobiles() {
        // Returns the stored list itself, the same object as getMobileItems, getMobilePhones and
        // getEmails return, so changes through any of them show in all.
        return emails;
    }

    public List<CardItem> getMobileItems() {
        return emails;
    }

    public List<CardItem> getMobilePhones() {
        return emails;
    }

    public void setMobilePhones(List<CardItem> mobilePhones) {
        this.emails = mobilePhones;
    }

    public List<CardItem> getNameItems() {
        return primaryItems;
    }

    public List<CardItem> getIms() {
        return urls;
    }

    /**
     * The telephones (type 1) are kept in the companies' departments lists.
     */
    public List<CardItem> getPhones() {
        // Builds a fresh list on each call, so adding telephones to the result does not store them
        // on the card.
        return getAllDepartmentItems();
    }

    public List<CardItem> getPhoneItems() {
        return getAllDepartmentItems();
    }

    public String getScanStatus() {
        return status;
    }

    /**
     * With isRecognizePending, these split the two states that isNeedHandle accepts.
     */
    public boolean isRecognizing() {
        return "handling".equals(status);
    }

    public boolean isRecognizePending() {
        return "needhandle".equals(status);
    }

    public boolean isPreciseRecognize() {
        return isOcrTypeOne();
    }

    /**
     * isSelf, isMine and isPrimary all read primary, which setPrimary and setOwnCard write.
     */
    public boolean isSelf() {
        return primary;
    }

    public boolean isMine() {
        return primary;
    }

    public void setOwnCard(boolean ownCard) {
        this.primary = ownCard;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean hasHistoryRecords() {
        // Uses weight, the same field as getRecordCount; zero or a negative count gives false.
        return weight > 0;
    }

    /**
     * phone doubles as the English name, so setEnglishName also changes getPhone and isEmpty.
     */
    public String getEnglishName() {
        return phone;
    }

    public void setEnglishName(String englishName) {
        this.phone = englishName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(String authStatus) {
        this.authStatus = authStatus;
    }

    /**
     * department is shared with getTemplateType, getDepartment and their setters, so setting a
     * create type replaces the template type.
     */
    public String getCreateType() {
        return department;
    }

    public void setCreateType(String createType) {
        this.department = createType;
    }

    public int getExtendCount() {
        return extendCount;
    }

    public void setExtendCount(int extendCount) {
        this.extendCount = extendCount;
    }

    public String getFriendIdentity() {
        return friendIdentity;
    }

    /**
     * The latitude is kept as a string in groupName, and the longitude below in zipCode.
     */
    public String getLatitude() {
        return groupName;
    }

    public void setLatitude(String latitude) {
        this.groupName = latitude;
    }

    public String getLongitude() {
        return zipCode;
    }

    public void setLongitude(String longitude) {
        this.zipCode = longitude;
    }

    public List<CardItem> getCustomItems() {
        // The empty list is new on each call and is not stored, so items added to it are lost
        // unless passed to setCustomItems.
        return customItems == null ? new ArrayList<CardItem>() : customItems; // a card with none has an empty list
    }

    public void setCustomItems(List<CardItem> customItems) {
        this.customItems = customItems;
    }

    /**
     * The owner id lives in title; a non-empty one on a card whose primary flag is false makes
     * isContactCard and isOnline true.
     */
    public String getOwnerId() {
        return title;
    }

    public void setOwnerId(String ownerId) {
        this.title = ownerId;
    }

    public String getPrivateSet() {
        return pdfUrl;
    }

    public void setPrivateSet(String privateSet) {
        this.pdfUrl = privateSet;
    }

    public String getPrivateTarget() {
        return privateTarget;
    }

    public void setPrivateTarget(String privateTarget) {
        this.privateTarget = privateTarget;
    }

    public int getRecordCount() {
        return weight;
    }

    public void setRecordCount(int recordCount) {
        this.weight = recordCount;
    }

    public String getSignature() {
        return theme;
    }

    public void setSignature(String signature) {
        this.theme = signature;
    }

    /**
     * Shares tags with addTag, so an update-fields string and quoted tags overwrite or extend each
     * other.
     */
    public String getUpdateFields() {
        return tags;
    }

    public void setUpdateFields(String updateFields) {
        this.tags = updateFields;
    }

    /**
     * cardCode is shared with getCardCode, setCardCode and setCardId.
     */
    public String getUuid() {
        return cardCode;
    }

    public void setUuid(String uuid) {
        this.cardCode = uuid;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getScannerId() {
        return scannerId;
    }

    public void setScannerId(String scannerId) {
        this.scannerId = scannerId;
    }

    public int getRecommendFlag() {
        return recommendFlag;
    }

    public void setRecommendFlag(int recommendFlag) {
        this.recommendFlag = recommendFlag;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }

    /** Another user's card: the sync keeps its owner's client id under title (CardDownloadTask). */
    public boolean isContactCard() {
        // Both conditions are needed: a card with primary true never counts, whatever its title.
        return !primary && !TextUtils.isEmpty(title);
    }

    public boolean isExchanged() {
        return exchanged;
    }

    public void setExchanged(boolean exchanged) {
        this.exchanged = exchanged;
    }

    public boolean isFriend() {
        return deleted;
    }

    public void setFriend(boolean friend) {
        this.deleted = friend;
    }

    public boolean isOnline() {
        // Gives the same result as isContactCard.
        return isContactCard();
    }

    public boolean isServiceCard() {
        return favorite;
    }

    public void setServiceCard(boolean serviceCard) {
        this.favorite = serviceCard;
    }

    public boolean isDefault() {
        return hidden;
    }

    public void setDefault(boolean defaultCard) {
        this.hidden = defaultCard;
    }

    public String getTemplateType() {
        return department;
    }

    public void setTemplateType(String templateType) {
        this.department = templateType;
    }

    public String getAvatarType() {
        return avatarType;
    }

    public void setAvatarType(String avatarType) {
        this.avatarType = avatarType;
    }

    public String getFrontCode() {
        return frontCode;
    }

    public void setFrontCode(String frontCode) {
        this.frontCode = frontCode;
    }

    public String getMarkPoint() {
        return ocrWebsite;
    }

    public void setMarkPoint(String markPoint) {
        this.ocrWebsite = markPoint;
    }

    public String getOcrFax() {
        return ocrFax;
    }

    public void setOcrFax(String ocrFax) {
        this.ocrFax = ocrFax;
    }

    public String getOcrText() {
        return ocrText;
    }

    public void setOcrText(String ocrText) {
        this.ocrText = ocrText;
    }

	@Override
    public String toString() {
        // Builds a one-line debug string: for id 5, serverId null, modifyTime 0, name "A", no
        // companies and state 2 the result is "BaseBean [id=5, localId=5, serverId=null,
        // modifyTime=0, name=Acompanies count:0, state2]".
        StringBuilder sb = new StringBuilder();
        sb.append("BaseBean [");
        sb.append("id=");
        sb.append(id);
        sb.append(", ");
        sb.append("localId=");
        sb.append(id);

        sb.append(", ");
        sb.append("serverId=");
        sb.append(serverId);

        sb.append(", ");
        sb.append("modifyTime=");
        sb.append(modifyTime);
        sb.append(", ");
        sb.append("name=");
        sb.append(name);

        sb.append("companies count:");
        // A null companies list prints as a count of 0.
        sb.append(null==companies ? 0 : companies.size());
        sb.append(", ");
        sb.append("state");
        sb.append(state);
        sb.append("]");
        return sb.toString();
    }
}
