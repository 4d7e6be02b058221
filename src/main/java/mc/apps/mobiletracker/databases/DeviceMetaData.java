/*
 * Holds one device record as strings, alongside the table name and column-name constants used to
 * read and write the DEVICES table. Each value, coordinates and dates included, is kept as text.
 */
package mc.apps.mobiletracker.databases;

public class DeviceMetaData
{
	/**
	 * Fields are package-private, so classes in this package can read them without the accessors.
	 */
	String	fID;
	String	fName;
	String	fDeviceCode;
	String	fPhoneNumber;
	String	fLatitude;
	String	fLongitude;
	String	fAltitude;
	String	fDirection;
	String	fSpeed;
	String	fPositionDate;
	String	fDeviceDate;
	String	fContent;
	String	fActive;
	String	fImported;
	String	fFramed;
	String	fImportedId;

	/**
	 * These constants are public and not final; changing one at run time would not alter COLUMNS,
	 * which copies the values when the class is initialised.
	 */
	public static String	ID							= "_id";
	public static String	NAME						= "name";
	public static String	DEVICECODE					= "code";
	public static String	PHONENUMBER					= "phonenumber";
	public static String	LATITUDE					= "latitude";
	public static String	LONGITUDE					= "longitude";
	public static String	ALTITUDE					= "altitude";
	public static String	DIRECTION					= "direction";
	public static String	SPEED								= "speed";
	public static String	POSITION_DATE	    = "position_date";
	public static String	DEVICE_DATE				= "device_date";
	public static String	CONTENT	    		= "content";
	public static String	ACTIVE					= "active";
	public static String	IMPORTED					= "imported";
	public static String	FRAMED						= "framed";
	public static String	IMPORTED_ID				= "imported_id";

	public static String	TABLE_NAME			= "DEVICES";

	/**
	 * Lists all 16 columns in a fixed order starting with the "_id" key; code that reads a cursor
	 * by index depends on this order.
	 */
	public static String[]	COLUMNS	= new String[] { ID, NAME, DEVICECODE, PHONENUMBER, LATITUDE, LONGITUDE, ALTITUDE, DIRECTION, SPEED, POSITION_DATE, DEVICE_DATE, CONTENT, ACTIVE, IMPORTED, FRAMED, IMPORTED_ID };

	public String getLatitude()
	{
		return fLatitude;
	}
	/**
	 * Setters store the value as given, with no parsing or null check.
	 */
	public void setLatitude(String pFLatitude)
	{
		this.fLatitude = pFLatitude;
	}
	public String getLongitude()
	{
		return fLongitude;
	}
	public void setLongitude(String pFLongitude)
	{
		this.fLongitude = pFLongitude;
	}
	public String getAltitude()
	{
		return fAltitude;
	}
	public void setAltitude(String pFAltitude)
	{
		this.fAltitude = pFAltitude;
	}
	public String getDirection()
	{
		return fDirection;
	}
	public void setDirection(String pFDirection)
	{
		this.fDirection = pFDirection;
	}
	public String getSpeed()
	{
		return fSpeed;
	}
	public void setSpeed(String pFSpeed)
	{
		this.fSpeed = pFSpeed;
	}
	public String getPositionDate()
	{
		return fPositionDate;
	}
	public void setPositionDate(String pFPositionDate)
	{
		this.fPositionDate = pFPositionDate;
	}
	public String getDeviceDate()
	{
		return fDeviceDate;
	}
	public void setDeviceDate(String pFDeviceDate)
	{
		this.fDeviceDate = pFDeviceDate;
	}
	public String getContent()
	{
		return fContent;
	}
	public void setContent(String pFContent)
	{
		this.fContent = pFContent;
	}
	public String getID()
	{
		return fID;
	}
	public void setID(String pFID)
	{
		this.fID = pFID;
	}
	public String getName()
	{
		return fName;
	}
	public void setName(String pFName)
	{
		this.fName = pFName;
	}
	public String getDeviceCode()
	{
		return fDeviceCode;
	}
	public void setDeviceCode(String pFDeviceCode)
	{
		this.fDeviceCode = pFDeviceCode;
	}

	public String getPhoneNumber()
	{
		return fPhoneNumber;
	}
	public void setPhoneNumber(String pFPhoneNumber)
	{
		this.fPhoneNumber = pFPhoneNumber;
	}

	public String getActive()
	{
		return fActive;
	}
	public void setActive(String pFActive)
	{
		this.fActive = pFActive;
	}
	public String getImportedId()
	{
		return fImportedId;
	}
	public void setImportedId(String pFImportedId)
	{
		this.fImportedId = pFImportedId;
	}

}
