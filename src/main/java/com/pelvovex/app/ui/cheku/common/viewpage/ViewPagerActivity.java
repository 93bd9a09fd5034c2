/*
 * Shows the first-install guide as swipeable pages. The pager shows one fixed picture per entry in
 * GUIDES, then a final Fragment4 page. Picture pages are GuideFragments that carry their drawable
 * in their arguments.
 */
package com.pelvovex.app.ui.cheku.common.viewpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvovex.app.ui.BaseFragmentActivity;
import com.pelvovex.chekoo.R;

/**
 * The guide shown on first install: three pictures, then Fragment4, whose button enters the app.
 */
public class ViewPagerActivity extends BaseFragmentActivity {

	private static final int[] GUIDES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		// The guide runs full screen without the title bar.
		getSupportActionBar().hide();
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Positions 0 to 2 are pictures and position 3 is Fragment4.
				return position < GUIDES.length ? GuideFragment.newInstance(GUIDES[position]) : new Fragment4();
			}

			@Override
			public int getCount() {
				// One more page than there are pictures, for the closing Fragment4 page.
				return GUIDES.length + 1;
			}
		});
	}

	/** One guide picture. */
	public static class GuideFragment extends Fragment {
		/**
		 * The drawable travels in the arguments Bundle because the fragment manager keeps
		 * arguments when it recreates a fragment.
		 */
		static GuideFragment newInstance(int drawable) {
			GuideFragment f = new GuideFragment();
			Bundle b = new Bundle();
			b.putInt("drawable", drawable);
			f.setArguments(b);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ImageView image = new ImageView(getActivity());
			// FIT_XY stretches the picture to fill the page, ignoring its aspect ratio.
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageResource(getArguments().getInt("drawable"));
			return image;
		}
	}
}
