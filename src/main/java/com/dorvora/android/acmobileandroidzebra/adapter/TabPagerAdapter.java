/*
 * Backs a two-page pager. Page 0 is a WebPortalFragment for secondArg and page 1 a PortalFragment
 * rooted at a UrlEntry whose URL is firstArg. Both also get orgKey, extraArg and a portal domain
 * read from default SharedPreferences on every getItem call. Built fragments go into a
 * position-keyed cache that destroyItem empties, so getCachedFragment finds a page only between
 * its getItem and its destroyItem.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dorvora.android.acmobileandroidzebra.fragment.PortalFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.WebPortalFragment;
import com.dorvora.android.acmobileandroidzebra.item.UrlEntry;

import java.util.HashMap;
import java.util.Map;

public class TabPagerAdapter extends FragmentPagerAdapter
{
	private String firstArg;
    private String secondArg;
	private String orgKey;
	private String extraArg;
	private Map<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();
	private Context context;
	private Fragment currentFragment;

	public TabPagerAdapter(FragmentManager fm, Context context, String firstArg,
            String secondArg, String orgKey, String extraArg)
	{
		super(fm);
        this.firstArg = "";
        this.secondArg = "";
		this.context = context;
		this.orgKey = orgKey;
		this.extraArg = extraArg;
        // These assignments override the empty strings set above, so the fields hold the arguments
        // exactly as passed, null included.
        this.firstArg = firstArg;
        this.secondArg = secondArg;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        // After super.destroyItem runs for a position, its cache entry is dropped. getCachedFragment then
        // returns null until getItem runs again.
        fragmentCache.remove(Integer.valueOf(position));
    }

	@Override
	public int getCount()
	{
		// Fixed at two, matching the two cases handled in getItem.
		return 2;
	}

	@Override
	public Fragment getItem(int position)
	{
		// Cleared first because the field outlives calls: without this, a position outside 0..1
		// would return and cache the previous call's fragment.
		currentFragment = null;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The id stored under orgKey + "_push_org" is tried first, and the one under orgKey +
		// "_org" only if that yields an empty domain. With orgKey "k" and no "k_push_org" entry,
		// the id is -1 and the key read is "portalDomain_-1". If both lookups fail, the domain
		// passed on is "".
		Integer orderId = sp.getInt(orgKey + "_push_org", -1);
		String portalDomainName = sp.getString("portalDomain_" + orderId, "");

		if (portalDomainName.equals(""))
		{
			orderId = sp.getInt(orgKey + "_org", -1);
			portalDomainName = sp.getString("portalDomain_" + orderId, "");
		}

		switch (position) {
			case 0:
				currentFragment = WebPortalFragment.newInstance(secondArg, portalDomainName, orgKey, extraArg);
				break;
			case 1:
				UrlEntry root = new UrlEntry();
                root.setUrl(firstArg);
				currentFragment = PortalFragment.newInstance(root, portalDomainName, orgKey, extraArg);
				break;
			// Any other position leaves currentFragment null, so null is returned and nothing is
			// cached.
			default:
				break;
		}

		if (currentFragment != null)
		{
			fragmentCache.put(position, currentFragment);	
		}

		return currentFragment;
	}

	public Fragment getCachedFragment(int position)
	{
		return fragmentCache.get(position);
	}
}
