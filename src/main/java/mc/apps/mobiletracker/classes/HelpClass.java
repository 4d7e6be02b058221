/*
 * Plain holder pairing a main icon value and a supplementary icon value with a description, filled
 * by the three-argument constructor or by the setters.
 */
package mc.apps.mobiletracker.classes;

public class HelpClass {
	private int mMainIcon;
	private int mSuppIcon;
	private String mDescription;
	
	public HelpClass() {};
	
	public HelpClass(int mainIcon, int suppIcon, String description) {
		setMainIcon(mainIcon);
		setSuppIcon(suppIcon);
		setDescription(description);
	}
	
	public int getMainIcon() {
		return mMainIcon;
	}
	
	public void setMainIcon(int mIcon) {
		this.mMainIcon = mIcon;
	}
	
	public int getSuppIcon() {
		return mSuppIcon;
	}
	
	public void setSuppIcon(int mIcon) {
		this.mSuppIcon = mIcon;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
}
