/*
 * Declares three no-argument notifications that an implementer receives: loaded, clicked and
 * closed.
 */
package bramevia.diwali_fireworks_live_wallpaper_2015.exitads.listener;

public  interface AdCallback
{
	void onAdLoaded();

	void onAdClicked();

	void onAdClosed();
}
