/*
 * Holds a record that pairs a user with a group, along with its status, name, admin flag, image,
 * status id, domain and join, leave and creation times. It converts that record to and from
 * ContentValues keyed by the FIELD_ names. The ContentValues constructor and getContentValues use
 * the same eleven keys, so a row read from the database can be rebuilt into an object and written
 * back. getGroupNameContentValues gives a one-column set that changes only the name.
 */
package com.belvafen.circle.app.db;

import android.content.ContentValues;

public class Groups {

    public static final int MAX_ROW_NUMBER = 2000;

    public static String FIELD_ID            = "id";
    public static String FIELD_USER          = "user";           // belvafen ID
    public static String FIELD_GROUP         = "groupid";        // groupid
    public static String FIELD_STATUS        = "status";         // Status
    public static String FIELD_JOIN_DATE     = "jDate";          // Joining Date
    public static String FIELD_LEAVE_DATE    = "lDate";          // Leaving Date
    public static String FIELD_CREATE_DATE   = "cDate";          // Creation Date
    public static String FIELD_NAME          = "name";           // Group Name
    public static String FIELD_ADMIN         = "admin";          // Admin Status
    public static String FIELD_IMAGE         = "image";
    public static String FIELD_STATUS_ID     = "statusId";
    public static String fIELD_DOMAIN        = "domain";

    /**
     * Selection for all rows of one group. THREAD_DELETE_PARTICIPANT takes two arguments in order,
     * user then group id, for example {userId, groupId}.
     */
    public final static String THREAD_FIRSTROW = "(" + FIELD_GROUP + "=?)";
    public final static String THREAD_DELETE_PARTICIPANT = "(" + FIELD_USER + "=? AND " + FIELD_GROUP + " =?)";
    
    public final static String THIS_FILE = "GROUP";
    
    
	private String user;           // belvafen ID
    private String groupid;        // groupid
    /**
     * The times are primitive longs, so an unset time reads as 0 rather than null, and
     * getContentValues always writes a number for each of them.
     */
    private long jDate;          // Joining Date
    private long lDate;          // Leaving Date
    private long cDate; 		 // Creation Date
    
    private String name; 		 // Group Name
    private String status;       // Status
    private String status_id;
    private String domain;
    
    private String image;
    private Boolean admin;         // Admin Status
    
	public Groups() {
	}
	

	
	/**
	 * The dates arrive as boxed Longs. Passing null for any of them throws NullPointerException
	 * when it is unboxed into the long fields.
	 */
	public Groups(String user, String groupid, String status, Long joinDate,
			Long leaveDate, Long createDate, String name, Boolean admin, String image, String status_id, String domain) {
		this.user = user;
		this.groupid = groupid;
		this.status = status;
		jDate = joinDate;
		lDate = leaveDate;
		cDate = createDate;
		this.name = name;
		this.admin = admin;
		this.image = image;
		this.status_id = status_id;
		this.domain = domain;
	}
	
	/**
	 * The three date keys must be present and convertible to long. Otherwise getAsLong yields
	 * null, and unboxing that null into a long field throws NullPointerException. Missing string
	 * keys simply leave their fields null.
	 */
	public Groups(ContentValues content){
		this.user = content.getAsString(FIELD_USER);
		this.groupid = content.getAsString(FIELD_GROUP);
		this.status = content.getAsString(FIELD_STATUS);
		this.jDate = content.getAsLong(FIELD_JOIN_DATE);
		this.lDate = content.getAsLong(FIELD_LEAVE_DATE);
		this.cDate = content.getAsLong(FIELD_CREATE_DATE);
		this.name = content.getAsString(FIELD_NAME);
		this.admin =content.getAsBoolean(FIELD_ADMIN);
		this.image = content.getAsString(FIELD_IMAGE);
		this.status_id = content.getAsString(FIELD_STATUS_ID);
		this.domain = content.getAsString(fIELD_DOMAIN);
	}
	
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
	
		values.put(FIELD_USER, user);
		values.put(FIELD_GROUP, groupid);
		values.put(FIELD_STATUS, status);
		values.put(FIELD_JOIN_DATE, jDate);
		values.put(FIELD_LEAVE_DATE, lDate);
		values.put(FIELD_CREATE_DATE, cDate);
		values.put(FIELD_NAME, name);
		// admin is a boxed Boolean, so a null admin is written as SQL NULL rather than false.
		values.put(FIELD_ADMIN, admin);
		values.put(FIELD_IMAGE, image);
		values.put(FIELD_STATUS_ID, status_id);
		values.put(fIELD_DOMAIN, domain);

		return values;
	}

	public ContentValues getGroupNameContentValues() {
		ContentValues values = new ContentValues();
	
		values.put(FIELD_NAME, name);
	
		return values;
	}
		
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getGroupid() {
		return groupid;
	}
	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getjDate() {
		return jDate;
	}
	public void setjDate(long jDate) {
		this.jDate = jDate;
	}
	public long getlDate() {
		return lDate;
	}
	public void setlDate(long lDate) {
		this.lDate = lDate;
	}
	public long getcDate() {
		return cDate;
	}
	public void setcDate(long cDate) {
		this.cDate = cDate;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getAdmin() {
		return admin;
	}
	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}
	public String getImage() {
		return image;
	}



	public void setImage(String image) {
		this.image = image;
	}



	public String getStatus_id() {
		return status_id;
	}

	public void setStatus_id(String status_id) {
		this.status_id = status_id;
	}



	public String getDomain() {
		return domain;
	}



	public void setDomain(String domain) {
		this.domain = domain;
	}


	
	
	
}
