/*
 * Serializable record for one exit entry: name, icon link, store link, optional local icon path
 * and version number. It is filled either by the JSON parser or by the built-in fallback list.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015.exitads.model;

import java.io.Serializable;

public class ExitAdItem implements Serializable {

	String name,iconLink,playStoreLink,localIconPath;
	int versionNumber;
	/**
	 * A null path tells the grid adapter to use its built-in icon for that position.
	 */
	public String getLocalIconPath() {
		return localIconPath;
	}
	/**
	 * Ignores the receiver's own fields and builds a new item from the argument's fields. The
	 * strings are shared rather than duplicated. A null argument throws NullPointerException.
	 */
	public ExitAdItem copy(ExitAdItem incomingAd) {
		
		ExitAdItem outgoingAd=new ExitAdItem();
		outgoingAd.setName(incomingAd.name);
		outgoingAd.setIconLink(incomingAd.iconLink);
		outgoingAd.setPlayStoreLink(incomingAd.playStoreLink);
		outgoingAd.setLocalIconPath(incomingAd.localIconPath);
		outgoingAd.setVersionNumber(incomingAd.versionNumber);
		return outgoingAd;
	}
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}
	public void setLocalIconPath(String localIconPath) {
		this.localIconPath = localIconPath;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconLink() {
		return iconLink;
	}
	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}
	public String getPlayStoreLink() {
		return playStoreLink;
	}
	public void setPlayStoreLink(String playStoreLink) {
		this.playStoreLink = playStoreLink;
	}
	public int getVersionNumber() {
		return versionNumber;
	}
	

}
