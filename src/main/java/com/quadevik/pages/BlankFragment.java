package com.quadevik.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadevik.R;

/**
 * Empty, transparent placeholder of Scene_Main's only tab; it sits over the home page until the
 * first page switch removes it by its "blank" tag.
 */
public class BlankFragment extends Fragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.page_blank, container, false);
	}
}
