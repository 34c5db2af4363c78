/*
 * Stand-in for the support library's android.support.v4.app.FragmentTabHost, which the served support-v4 r7
 * lacks (written from Scene_Main's use). A TabHost whose tabs are support fragments: on a tab change the
 * previous tab's fragment is detached and the new tab's fragment is added (first time, under the tab's tag)
 * or attached again in the container given to setup. The layout must hold android:id/tabs and
 * android:id/tabcontent; the tab content proper is an empty view.
 */
package android.support.v4.app;

import java.util.ArrayList;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	private static class Tab {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		Tab(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	private final ArrayList<Tab> tabs = new ArrayList<Tab>();
	private Context context;
	private FragmentManager manager;
	private int containerId;
	private Tab lastTab;

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		this.context = context;
		this.manager = manager;
		this.containerId = containerId;
		// Unlike the support library, setOnTabChangedListener is not overridden here, so a
		// caller's own listener replaces this one and tabs stop switching fragments.
		setOnTabChangedListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		final Context c = context;
		tabSpec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(c);
			}
		});
		tabs.add(new Tab(tabSpec.getTag(), clss, args));
		addTab(tabSpec);
		// the first tab becomes current here; show its fragment even where the host reports no change
		onTabChanged(getCurrentTabTag());
	}

	public void onTabChanged(String tabId) {
		Tab newTab = null;
		for (Tab t : tabs) {
			if (t.tag.equals(tabId)) {
				newTab = t;
			}
		}
		if (newTab == null || newTab == lastTab) {
			return;
		}
		FragmentTransaction ft = manager.beginTransaction();
		if (lastTab != null && lastTab.fragment != null) {
			ft.detach(lastTab.fragment);
		}
		if (newTab.fragment == null) {
			// a fragment the manager restored after the activity was re-created is used again
			newTab.fragment = manager.findFragmentByTag(newTab.tag);
		}
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
			ft.add(containerId, newTab.fragment, newTab.tag);
		} else {
			ft.attach(newTab.fragment);
		}
		lastTab = newTab;
		ft.commit();
	}
}
