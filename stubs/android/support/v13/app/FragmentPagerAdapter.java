// Stand-in for android.support.v13.app.FragmentPagerAdapter (support-v13, not served): a PagerAdapter over platform android.app.Fragment pages.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps one fragment per page in the given FragmentManager. A page is created once by getItem,
 * detached when it leaves the pager and attached again when it comes back. Changes are collected in
 * one transaction that finishUpdate commits.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter
{
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;

	public FragmentPagerAdapter( FragmentManager fm ) {
		mFragmentManager = fm;
	}

	/**
	 * Returns the fragment for a page. Called once per position; later the same fragment is found
	 * again by its tag.
	 */
	public abstract Fragment getItem( int position );

	@Override
	public Object instantiateItem( ViewGroup container, int position ) {
		if( mCurTransaction == null ) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		// The position serves as the item id.
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = mFragmentManager.findFragmentByTag( tag );
		if( fragment != null ) {
			mCurTransaction.attach( fragment );
		} else {
			fragment = getItem( position );
			mCurTransaction.add( container.getId(), fragment, tag );
		}
		return fragment;
	}

	@Override
	public void destroyItem( ViewGroup container, int position, Object object ) {
		if( mCurTransaction == null ) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		mCurTransaction.detach( (Fragment)object );
	}

	@Override
	public void finishUpdate( ViewGroup container ) {
		if( mCurTransaction != null ) {
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject( View view, Object object ) {
		return ((Fragment)object).getView() == view;
	}
}
