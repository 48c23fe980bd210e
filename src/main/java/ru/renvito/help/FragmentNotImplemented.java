/*
 * Shows a placeholder screen by inflating the fragment_not_implemented layout, with no state or
 * behaviour of its own.
 */
package ru.renvito.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentNotImplemented extends Fragment
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_not_implemented, null, false);
	}
}
