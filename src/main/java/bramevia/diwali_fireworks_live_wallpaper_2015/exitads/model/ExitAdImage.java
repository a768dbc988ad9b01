/*
 * Holds a single URL string through a getter and setter, and can be serialized.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015.exitads.model;

import java.io.Serializable;

public class ExitAdImage implements Serializable{

	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	
}
