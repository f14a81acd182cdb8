package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Shows a set of slides to the user, with navigation arrows and a close button on the last slide.
 *
 */
public class SlidesFragmentBase extends Fragment
{
	// PUBLIC INTERFACES

	public static final String TAG_FRAGMENT = "SlidesFragmentBase";

	/**
	 * Interface to communicate with the attached activity
	 *
	 */
	public interface SlidesListener
	{
		/**
		 * Called when some slide is selected to be visible (i.e. it is shown to the user)
		 */
		public void onSlideChange(int slide_index);

		/**
		 * Called when the 'Close' button is pressed on the last slide
		 */
		public void onSlidesClose();
	}

	/**
	 * The arguments bundle starts empty; nothing in this class reads it back.
	 */
	public static SlidesFragmentBase newInstance()
	{
		Logger.logF();
		SlidesFragmentBase fragment = new SlidesFragmentBase();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public SlidesFragmentBase() {
		Logger.logF();
	}

	// INTERFACE Fragment

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Logger.logF();
		try
		{
			// If the activity does not implement SlidesListener, mListener stays null and every
			// listener call below is skipped.
			mListener = (SlidesListener) activity;
		}
		catch (ClassCastException e)
		{
			Logger.logW(TAG, activity.toString() + " does not implement interface SlidesListener!");
		}
		// onCreateView uses mContext to load animations and build the adapter, so it must be set
		// here first.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logF();
		mRootView = inflater.inflate(R.layout.fragment_slides, null);
		mSlidesPager = (ViewPager)mRootView.findViewById(R.id.slides_pager);
		// This listener reads the buttons and animations assigned further down, so it must not
		// fire before onCreateView has finished.
		mSlidesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				Logger.logF();

				// Both arrows are made visible first so an arrow that updateArrows left INVISIBLE
				// can still play its in or out animation.
				mLeftButton.setVisibility(View.VISIBLE);
				mRightButton.setVisibility(View.VISIBLE);


				// Animate navigation buttons visibility change. This method (onPageSelected)
				// does not tell which page we came from, so mCurrentPageIndex is used for that.
				if(position == 0)
				{
					// Only the first-page boundary animates the left arrow. Arriving at page 0
					// plays out, and leaving page 0 plays in, even when jumping, for example, from
					// 0 to 2. Moves between middle pages play nothing.
					mLeftButton.startAnimation(mAnimLeftButtonOut);
				} else if(mCurrentPageIndex == 0)
				{
					mLeftButton.startAnimation(mAnimLeftButtonIn);
				}

				// With a single slide, position 0 is both first and last, so both out animations
				// play.
				if(position == mPagerAdapter.getCount() - 1)
				{
					mRightButton.startAnimation(mAnimRightButtonOut);
					mCloseButton.setVisibility(View.VISIBLE);
					mCloseButton.startAnimation(mAnimCloseButtonIn);
				} else if(mCurrentPageIndex == mPagerAdapter.getCount() - 1)
				{
					mRightButton.startAnimation(mAnimRightButtonIn);
					// The close button is made visible so its out animation can be seen. It is then
					// hidden, so it cannot be tapped on this slide; the running animation still shows.
					mCloseButton.setVisibility(View.VISIBLE);
					mCloseButton.startAnimation(mAnimCloseButtonOut);
					mCloseButton.setVisibility(View.INVISIBLE);
				}

				// This must stay after the checks above, because they compare against the
				// previously selected page.
				mCurrentPageIndex = position;

				if(mListener != null)
				{
					mListener.onSlideChange(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		mLeftButton = mRootView.findViewById(R.id.slide_left_arrow);

		mLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Logger.logF();
				previousSlide();
			}
		});

		mAnimLeftButtonIn =  AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_in);
		mAnimLeftButtonOut =  AnimationUtils.loadAnimation(mContext, R.anim.slides_left_arrow_out);

		mRightButton = mRootView.findViewById(R.id.slide_right_arrow);

		mRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Logger.logF();
				nextSlide();
			}
		});

		mAnimRightButtonIn =  AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_in);
		mAnimRightButtonOut =  AnimationUtils.loadAnimation(mContext, R.anim.slides_right_arrow_out);

		mCloseButton = (Button)mRootView.findViewById(R.id.slide_button_close);
		mCloseButton.setVisibility(View.GONE);
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Logger.logF();
				onCloseButton();
			}
		});

		mAnimCloseButtonIn =  AnimationUtils.loadAnimation(mContext, R.anim.slides_close_button_in);
		mAnimCloseButtonOut =  AnimationUtils.loadAnimation(mContext, R.anim.slides_close_button_out);


		// initializeSlides ends in updateArrows and updateCloseButton, which use the pager and
		// buttons, so it must run after they are all assigned.
		initializeSlides();

		return mRootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Logger.logF();

	} // onResume


	@Override
	public void onDetach()
	{
		Logger.logF();
		mListener = null;
		super.onDetach();
	} // onDetach

	// INTERFACE

	/**
	 * Return the count of slides in this page
	 */
	public int getSlideCount()
	{
		Logger.logF();
		// This counts slides, not pages. A slide whose view failed to build is counted but has no
		// page.
		return mSlides.size();
	} // getSlideCount

	/**
	 * Get the index of the selected slide in this page
	 */
	public int getIndex()
	{
		Logger.logF();
		return mSlidesPager.getCurrentItem();
	} // getIndex

	/**
	 * Try to show the next slide.
	 */
	public void nextSlide()
	{
		Logger.logF();
		int nextPageIndex = mSlidesPager.getCurrentItem() + 1;
		// There is no wrap-around. On the last slide, or with no pages, this does nothing.
		if(nextPageIndex < mPagerAdapter.getCount())
		{
			mSlidesPager.setCurrentItem(nextPageIndex);
		}
	}

	/**
	 * Try to show the previous slide
	 */
	public void previousSlide()
	{
		Logger.logF();
		int previousPageIndex = mSlidesPager.getCurrentItem() - 1;
		// On the first slide this does nothing.
		if(previousPageIndex >= 0)
		{
			mSlidesPager.setCurrentItem(previousPageIndex);
		}
	}

	// INTERNAL

	/**
	 * Initialize the slides to be shown
	 */
	protected void initializeSlides()
	{
		// Subclasses override this to supply their own slides. mSlides is cleared first, because
		// this runs again whenever the view is created again.
		Logger.logF();

		// Example slides
		mSlides.clear();
		mSlides.add(new Slide("first", R.drawable.splash_logo_solnotec));
		mSlides.add(new Slide("second", R.drawable.splash_logo_solnotec));
		mSlides.add(new Slide("third", R.drawable.splash_logo_solnotec));

		updateSlideViews();
	} // initializeSlides

	/**
	 * Update the slide views held by the page adapter
	 */
	protected void updateSlideViews()
	{
		Logger.logF();
		Vector<View> slideViews = new Vector<View>();
		View slideView;
		for(Slide curSlide : mSlides)
		{
			slideView = createSlideView(curSlide);
			// Skipped slides shift page indices. If the second of three fails, page 1 shows the
			// third slide.
			if(slideView != null)
			{
				// The tag links each page view back to its Slide.
				slideView.setTag(curSlide);
				slideViews.add(slideView);
			} else
			{
				Logger.logW(TAG, "Failed to add slide: view = null");
			}
		} // for all slides

		// The adapter is created once. Later calls swap in the new page list and notify the pager.
		if(mPagerAdapter == null)
		{
			mPagerAdapter = new SlidesPagerAdapter(mContext, slideViews);
		} else
		{
			mPagerAdapter.setPages(slideViews);
			mPagerAdapter.notifyDataSetChanged();
		}

		// The adapter is attached only once. Later updates go through notifyDataSetChanged.
		if(mSlidesPager != null && mSlidesPager.getAdapter() == null)
		{
			mSlidesPager.setAdapter(mPagerAdapter);
		}

		// Remember to update any arrows if there is a change
		updateArrows();
		updateCloseButton();
	} // updateSlideViews

	protected View createSlideView(Slide slide)
	{
		Logger.logF();
		View slideView = null;
		Activity activity = getActivity();
		if(activity == null)
		{
			Logger.logW(TAG, "Cannot create slide view: activity = null");
			return slideView;
		}

		LayoutInflater inflater = activity.getLayoutInflater();
		// The pager is passed only for layout params. The view is not attached here because
		// instantiateItem adds it.
		slideView = inflater.inflate(R.layout.item_slide, mSlidesPager, false);

		((ImageView)slideView.findViewById(R.id.slide_image)).setImageResource(slide.imageResId);
		((TextView)slideView.findViewById(R.id.slide_title)).setText(slide.name);

		return slideView;
	}

	/**
	 * Hide and show navigation arrows based on the current page index
	 */
	protected void updateArrows()
	{
		Logger.logF();

		// Example: with 3 pages at index 2, the left arrow shows and the right arrow is hidden.
		int currentIndex = mSlidesPager.getCurrentItem();

		// hide left arrow if on first slide
		mLeftButton.setVisibility(currentIndex > 0 ? View.VISIBLE : View.INVISIBLE);

		// hide right arrow if we are on last slide
		mRightButton.setVisibility(currentIndex < (mPagerAdapter.getCount() - 1) ? View.VISIBLE : View.INVISIBLE);
	}


	/**
	 * Handle any visibility changes for the close button
	 */
	protected void updateCloseButton()
	{
		Logger.logF();

		// With no pages, count - 1 is -1, which never matches, so the close button stays
		// invisible.
		int currentIndex = mSlidesPager.getCurrentItem();

		// note: currently the close button is depicted as invisible but still takes up the layout
		// space.
		mCloseButton.setVisibility(currentIndex == (mPagerAdapter.getCount() - 1) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Called when the close (usually final slide) button is pressed
	 */
	protected void onCloseButton()
	{
		Logger.logF();
		if(mListener != null)
		{
			mListener.onSlidesClose();
		}
	}

	// SLIDES INTERNAL CLASSES

	protected class Slide
	{
		public String name;
		public int imageResId;

		public Slide(String name, int imageResId)
		{
			Logger.logF();
			this.name = name;
			this.imageResId = imageResId;
		}
	}

	// SLIDES ADAPTER

	protected class SlidesPagerAdapter extends PagerAdapter
	{
		private Context mContext;
		private Vector<View> mPages;

		public SlidesPagerAdapter(Context context, Vector<View> pages)
		{
			Logger.logF();
			mContext = context;
			mPages = pages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Logger.logF();
			// Pages are prebuilt views. destroyItem only detaches them, so the same view is
			// re-added when the user scrolls back.
			View view = mPages.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public int getCount()
		{
			Logger.logF();
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			Logger.logF();
			// instantiateItem returns the view itself as the key, so identity equality is enough.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			Logger.logF();
			container.removeView((View) view);
		}

		/**
		 * Set the pages to be managed by this adapter
		 */
		public void setPages(Vector<View> pages)
		{
			Logger.logF();
			// This only replaces the list. The caller must call notifyDataSetChanged, as
			// updateSlideViews does.
			mPages = pages;
		}

		/**
		 * Get the page at the given index, or null if out of range
		 */
		public View getPage(int index)
		{
			Logger.logF();
			if(index >= 0 && index < getCount())
			{
				return mPages.get(index);
			}
			return null;
		}
	} // class SlidesPagerAdapter


	// INTERNAL MEMBERS

	protected static final String TAG = SlidesFragmentBase.class.getSimpleName();

	protected Animation mAnimLeftButtonIn;
	protected Animation mAnimLeftButtonOut;
	protected Animation mAnimRightButtonIn;
	protected Animation mAnimRightButtonOut;
	protected Animation mAnimCloseButtonIn;
	protected Animation mAnimCloseButtonOut;

	protected View mRootView = null;
	protected Context mContext;

	protected View mLeftButton;
	protected View mRightButton;
	protected Button mCloseButton;

	/**
	 * This remembers the previous page for onPageSelected. It starts at 0, matching the pager's
	 * initial item.
	 */
	protected int mCurrentPageIndex = 0;

	protected ArrayList<Slide> mSlides = new ArrayList<Slide>();

	protected ViewPager mSlidesPager;
	protected SlidesPagerAdapter mPagerAdapter;
	protected SlidesListener mListener;
}
