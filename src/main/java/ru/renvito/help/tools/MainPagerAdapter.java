/*
 * Supplies the main screen's ViewPager with four pages, building a new fragment for each position
 * the pager asks for and mapping each position to a fixed fragment in tab order.
 */
package ru.renvito.help.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.renvito.help.FragmentHelp;
import ru.renvito.help.FragmentNews;
import ru.renvito.help.FragmentNotImplemented;
import ru.renvito.help.FragmentRadio;

/**
 * Pages of the main screen in the order of its tabs: help, news, calendar, radio.
 */
public class MainPagerAdapter extends FragmentPagerAdapter
{
	public MainPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		switch (position)
		{
			case 0: return new FragmentHelp();
			case 1: return new FragmentNews();
			case 2: return new FragmentNotImplemented();
			// Position 3, and any other value outside 0 to 2, yields the radio page.
			default: return new FragmentRadio();
		}
	}

	@Override
	public int getCount()
	{
		return 4;
	}
}
