package com.mivorio.dev403604.app1024675;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1596471068_7580e7d847
{

	public void runIntent(Context app) {
		Resources res = app.getApplicationContext().getResources();
		String subLink = res.getString(R.string.Googleplay_1596471068_7580e7d847_sublink);

		if (StoreLauncher.isAmazonStore())
		{
			String appid = StoreLauncher.extractAppId(subLink);
			// An empty id means the link could not be turned into an Amazon app id.
			if (appid.length() > 0)
			{
				StoreLauncher.openStore(app, "amzn://apps/" + appid, "http://www.amazon.com/gp/mas/dl/" + appid);
			}
			else
			{
				Toast.makeText(app, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (StoreLauncher.isAlternateStore())
		{
			String windowsPhoneUrl = StoreLauncher.getAlternateStoreUrl(app, subLink);
			if (windowsPhoneUrl != null && !windowsPhoneUrl.equals(""))
				StoreLauncher.openStore(app, windowsPhoneUrl, windowsPhoneUrl);
		}
		else
		{
			String market = "market://" + subLink;
			String browser;
			if (subLink.startsWith("details?")
				|| subLink.startsWith("developer?"))
			{
				browser = "http://play.google.com/store/apps/" + subLink;
			}
			else if (subLink.startsWith("dev?"))
			{
				browser = "https://play.google.com/store/apps/" + subLink;
			}
			else
			{
				browser = "http://play.google.com/store/" + subLink;
			}
			StoreLauncher.openStore(app, market, browser);
		}

	}

}
