package com.quadevik.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadevik.R;

/**
 * Page 2 of the how-to sequence; a plain picture page without buttons.
 */
public class Fragment_ShowHow_2 extends Fragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Not attached to the container here, because the fragment manager adds the returned view
		// itself.
		return inflater.inflate(R.layout.frag_showhow_2, container, false);
	}
}
