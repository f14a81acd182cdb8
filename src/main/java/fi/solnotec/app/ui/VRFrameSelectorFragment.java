/*
 * Shows a swipeable pager of VR frames, one page per item in a shared VRFrameItemList, with arrow
 * buttons, an animated title and buttons that pass the selected item to the host activity.
 * onAttach creates the list and registers this fragment as its listener, and onCreateView then
 * wires the views and calls initializeSelectorList. That method adds two built-in items, asks
 * VRFrameJSONContentManager for more and builds the first pages. Server items are merged into the
 * list, and each list update notification rebuilds every page through updateSelectorList. Swiping
 * sets the list's selection from the page's tag, and that selection is what the Test and Select
 * buttons report.
 */
package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.solnotec.app.R;
import fi.solnotec.app.json.VRFrameItem;
import fi.solnotec.app.json.VRFrameItemList;
import fi.solnotec.app.json.VRFrameJSONContent;
import fi.solnotec.app.json.VRFrameJSONContentManager;
import fi.solnotec.app.json.VRFrameJSONUpdateListenerBase;
import fi.solnotec.log.Logger;

import java.util.Vector;

/**
 * A simple fragment for selecting a VR frame to either test or select as default
 */
public class VRFrameSelectorFragment extends Fragment implements VRFrameItemList.VRFrameItemListListener {
    protected static final String TAG = VRFrameSelectorFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = VRFrameSelectorFragment.class.getSimpleName();

    /**
     * The attaching activity; it is also the context for the item list, the animations and the
     * pager adapter.
     */
    protected Context mContext;
    protected View mRootView;

    protected View mLeftButton;
    protected View mRightButton;
    protected View mCloseButton;
    protected View mLinkButton;
    protected Button mTestButton;
    protected Button mSelectButton;
    protected TextView mTitle;

    protected ViewPager mSelectorPager;
    protected SelectorPagerAdapter mPagerAdapter;
    /**
     * Page shown before the latest onPageSelected call, used there to tell whether an arrow is
     * leaving an end page.
     */
    protected int mCurrentPageIndex = 0;

    // All the different VR frame items
    protected VRFrameItemList mVRFrames;

    // Animations
    protected Animation mAnimButtonIn;
    protected Animation mAnimButtonOut;
    protected Animation mAnimTitleIn;
    protected Animation mAnimTitleOut;

    // Fonts
    protected Typeface mTypeTitle;
    protected Typeface mTypeSpecsLabel;
    protected Typeface mTypeSpecsValue;

    // JSON
    protected VRFrameJSONContentManager mJsonCM;

    // Listener for our owner
    protected VRFrameSelectorListener mListener;

    /**
     * User of this fragment should implement this interface to receive events from this fragment
     */
    public interface VRFrameSelectorListener {
        public void onLinkButtonClicked();
        public void onCloseButtonClicked();
        public void onVRFrameSelected(VRFrameItem VRFrame);
        public void onVRFrameTestRequested(VRFrameItem VRFrame);
    }

    /**
     * Default constructor
     */
    public VRFrameSelectorFragment() {
        Logger.logF();
    }

    public static VRFrameSelectorFragment newInstance() {
        Logger.logF();
        VRFrameSelectorFragment fragment = new VRFrameSelectorFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();
        try {
            // A host that does not implement the interface only gets a warning, so mListener stays
            // null and every click handler below checks for null before calling it.
            mListener = (VRFrameSelectorListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString()+" does not implement interface VRFrameSelectorListener!");
        }
        mContext = activity;

        // The list is created here rather than in onCreateView, so onCreateView and
        // initializeSelectorList rely on onAttach having run first.
        mVRFrames = new VRFrameItemList(mContext);
        mVRFrames.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        // Load fonts
        String fontStr = getActivity().getResources().getString(R.string.vr_frame_selector_title_font);
        // A value that starts with "fonts" is taken as a path inside the app assets; any other
        // value is passed to Typeface.create as a family name with the given style.
        if (fontStr.startsWith("fonts")) {
            mTypeTitle = Typeface.createFromAsset(getActivity().getAssets(), fontStr);
        } else {
            mTypeTitle = Typeface.create(fontStr, Typeface.NORMAL);
        }
        fontStr = getActivity().getResources().getString(R.string.vr_frame_selector_specs_label_font);
        if (fontStr.startsWith("fonts")) {
            mTypeSpecsLabel = Typeface.createFromAsset(getActivity().getAssets(), fontStr);
        } else {
            // Spec labels fall back to bold and the title and spec values to normal, so labels
            // stand out when no asset font is set.
            mTypeSpecsLabel = Typeface.create(fontStr, Typeface.BOLD);
        }
        fontStr = getActivity().getResources().getString(R.string.vr_frame_selector_specs_value_font);
        if (fontStr.startsWith("fonts")) {
            mTypeSpecsValue = Typeface.createFromAsset(getActivity().getAssets(), fontStr);
        } else {
            mTypeSpecsValue = Typeface.create(fontStr, Typeface.NORMAL);
        }

        mRootView = inflater.inflate(R.layout.fragment_vr_frame_selector, container, false);

        mLinkButton = mRootView.findViewById(R.id.link_button);
        mLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                if (mListener != null) {
                    mListener.onLinkButtonClicked();
                }
            }
        });

        mCloseButton = mRootView.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                if (mListener != null) {
                    mListener.onCloseButtonClicked();
                }
            }
        });

        mLeftButton = mRootView.findViewById(R.id.left_button);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                // Steps back one page and does nothing on the first page, where the new index
                // would be -1.
                int currentPageIndex = mSelectorPager.getCurrentItem();
                int newPageIndex = currentPageIndex - 1;
                if (newPageIndex >= 0) {
                    mSelectorPager.setCurrentItem(newPageIndex);
                }
            }
        });

        mRightButton = mRootView.findViewById(R.id.right_button);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                int currentPageIndex = mSelectorPager.getCurrentItem();
                int newPageIndex = currentPageIndex + 1;
                // The upper bound is the adapter's page count, which can differ from the item
                // count when a page failed to build.
                if (newPageIndex < mPagerAdapter.getCount()) {
                    mSelectorPager.setCurrentItem(newPageIndex);
                }
            }
        });

        // Common button fade in and fade out animations
        mAnimButtonIn = AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_button_in);
        mAnimButtonOut = AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_button_out);

        mTestButton = (Button) mRootView.findViewById(R.id.button_test);
        mTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                if (mListener != null) {
                    // getSelected is the item that onPageSelected last stored, or the first
                    // built-in item if the user has not swiped yet.
                    mListener.onVRFrameTestRequested(mVRFrames.getSelected());
                }
            }
        });

        mSelectButton = (Button) mRootView.findViewById(R.id.button_select);
        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                if (mListener != null) {
                    mListener.onVRFrameSelected(mVRFrames.getSelected());
                }
            }
        });

        // Have custom font for title
        mTitle = (TextView) mRootView.findViewById(R.id.title);
        mTitle.setTypeface(mTypeTitle);

        // Create title animations
        mAnimTitleIn = AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_title_text_in);
        mAnimTitleOut = AnimationUtils.loadAnimation(mContext, R.anim.vr_frame_selector_title_text_out);
        // The title text is swapped only when the fade-out ends and is then faded back in, so the
        // new name never appears at full opacity mid-fade.
        mAnimTitleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateTitle();
                mTitle.startAnimation(mAnimTitleIn);
            }
        });

        mSelectorPager = (ViewPager) mRootView.findViewById(R.id.selector_pager);
        mSelectorPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.logF();

                // Each page view carries its VRFrameItem as a tag (set in updateSelectorList),
                // which is how a page position maps back to a list item.
                View newPage = mPagerAdapter.getPage(position);
                mVRFrames.setSelected((VRFrameItem) newPage.getTag());

                mTitle.startAnimation(mAnimTitleOut);

                // Both arrows are made visible first, and then only the arrow whose state changes
                // gets an animation.
                mLeftButton.setVisibility(View.VISIBLE);
                mRightButton.setVisibility(View.VISIBLE);
                // First page? Then hide the left arrow
                if (position == 0) {
                    mLeftButton.startAnimation(mAnimButtonOut);
                } else if (mCurrentPageIndex == 0) {
                    mLeftButton.startAnimation(mAnimButtonIn);
                }
                // Last page? Then hide the right arrow
                if (position == mPagerAdapter.getCount() - 1) {
                    mRightButton.startAnimation(mAnimButtonOut);
                } else if (mCurrentPageIndex == mPagerAdapter.getCount() - 1) {
                    mRightButton.startAnimation(mAnimButtonIn);
                }
                // Recorded last so both checks above compare the new position with the page that
                // was shown before.
                mCurrentPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initializeSelectorList();

        return mRootView;
    }

    @Override
    public void onDetach() {
        Logger.logF();
        // Stops list notifications once the activity is gone; the list object itself is rebuilt on
        // the next onAttach.
        mVRFrames.removeListener(this);
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onVRFrameItemListUpdated() {
        Logger.logF();
        // Every list change rebuilds all pages, which is how merged server items reach the pager.
        updateSelectorList();
    }

    // protected methods

    /**
     * Initializes the VR Frame selector list with built-in items and requests more from the server
     */
    protected void initializeSelectorList() {
        Logger.logF();

        // First add some hard coded items as examples
        VRFrameItem cardboard = new VRFrameItem(mContext);
        cardboard.productId = "google_cardboard_original";
        cardboard.manufacturer = "Google";
        cardboard.model = "Cardboard";
        cardboard.type = "passive";
        cardboard.material = "cardboard";
        cardboard.version = "original";
        cardboard.longName = cardboard.manufacturer+" "+cardboard.model+" (original)";
        cardboard.linkManufacturer = Uri.parse("http://www.google.com");
        cardboard.linkProduct = Uri.parse("http://www.google.com/get/cardboard");
        // The image is a resource URI from the host activity, so createSelectorItem takes its
        // local ImageView branch for this item.
        cardboard.imageHighRes = ((SolnotecBaseActivity)getActivity()).getUriForDrawable(R.drawable.google_cardboard);
        cardboard.barrelDistortionCoeffA = 1.0f;
        cardboard.barrelDistortionCoeffB = 0.0f;
        cardboard.barrelDistortionCoeffC = 0.0f;
        cardboard.barrelDistortionCoeffD = 0.0f;
        cardboard.barrelLensCenterOffsetX = 0.0f;
        cardboard.barrelLensCenterOffsetY = 0.0f;
        mVRFrames.addVRFrameItem(cardboard);
        mVRFrames.setSelected(cardboard);

        VRFrameItem durovisDive = new VRFrameItem(mContext);
        durovisDive.productId = "durovis_dive_original";
        durovisDive.manufacturer = "Durovis";
        durovisDive.model = "Dive (original)";
        durovisDive.type = "passive";
        durovisDive.material = "plastic";
        durovisDive.version = "1.0";
        durovisDive.longName = durovisDive.manufacturer+" "+durovisDive.model;
        durovisDive.linkManufacturer = Uri.parse("http://www.durovis.com");
        durovisDive.linkBuy = Uri.parse("http://www.amazon.com/Shoogee-GmbH-Co-KG-DIVE-V1/dp/B00IAU8ORS/ref=sr_1_1?ie=UTF8&qid=1426699592&sr=8-1&keywords=durovis+dive");
        durovisDive.imageHighRes = ((SolnotecBaseActivity)getActivity()).getUriForDrawable(R.drawable.durovis_dive);
        durovisDive.barrelDistortionCoeffA = 1.0f;
        durovisDive.barrelDistortionCoeffB = 0.0f;
        durovisDive.barrelDistortionCoeffC = 0.0f;
        durovisDive.barrelDistortionCoeffD = 0.0f;
        durovisDive.barrelLensCenterOffsetX = 0.0f;
        durovisDive.barrelLensCenterOffsetY = 0.0f;
        mVRFrames.addVRFrameItem(durovisDive);

        // The content manager is given the local path prefix from resources, and the server
        // address is built from a base plus the list path.
        mJsonCM = new VRFrameJSONContentManager(mContext, getResources().getString(R.string.vr_frame_selector_local_path_prefix));
        // A system property named vr_frame_selector_server_uri_base overrides the base from
        // resources; the JSON list path is appended in both cases.
        mJsonCM.addServerAddress(System.getProperty("vr_frame_selector_server_uri_base", getResources().getString(R.string.vr_frame_selector_server_uri_base))+
                getResources().getString(R.string.vr_frame_selector_json_vrframes_list));
        // The request returns asynchronously through mVRFrameItemListListener, which merges the
        // response into mVRFrames.
        mJsonCM.requestVRFrameItemList(mVRFrameItemListListener);

        // Builds the pages now so the two built-in items are shown without waiting for the server.
        updateSelectorList();
    }

    /**
     * Updates the selector view pages
     */
    protected void updateSelectorList() {
        Logger.logF();

        // A fresh view is inflated for every item on each call; skipped items leave no page, so
        // page indexes can be lower than list indexes.
        Vector<View> pages = new Vector<>();
        for (VRFrameItem item : mVRFrames.getVRFrameItems()) {
            View selectorItem = createSelectorItem(item);
            if (selectorItem != null) {
                selectorItem.setTag(item);
                pages.add(selectorItem);
            } else {
                Logger.logW(TAG, "Failed to add item to selector list: item = null");
            }
        }

        // The adapter is created once and later only given new pages; notifyDataSetChanged
        // together with POSITION_NONE in getItemPosition makes the pager rebuild its views.
        if (mPagerAdapter == null) {
            mPagerAdapter = new SelectorPagerAdapter(mContext, pages);
        } else {
            mPagerAdapter.setPages(pages);
            mPagerAdapter.notifyDataSetChanged();
        }
        if (mSelectorPager != null) {
            // The adapter is attached only once, and later calls refresh it in place.
            if (mSelectorPager.getAdapter() == null) {
                mSelectorPager.setAdapter(mPagerAdapter);
            }
        }

        // updateArrows reads mSelectorPager and mPagerAdapter without checks, so this method needs
        // onCreateView to have set up the pager.
        updateTitle();
        updateArrows();
    }

    /**
     * Sets the title to the selected item's long name at once, without animation; with no
     * selection the previous text is kept.
     */
    protected void updateTitle() {
        Logger.logF();
        VRFrameItem item = mVRFrames.getSelected();
        if (item != null) {
            mTitle.setText(item.longName);
        }
    }

    /**
     * Sets arrow visibility directly from the pager position; for example at position 0 with 2
     * pages the left arrow is hidden and the right one shown, and with 0 pages both are hidden.
     */
    protected void updateArrows() {
        Logger.logF();

        int currentPos = mSelectorPager.getCurrentItem();
        mLeftButton.setVisibility(currentPos > 0 ? View.VISIBLE : View.INVISIBLE);
        mRightButton.setVisibility(currentPos < mPagerAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Serves page views that are built up front, adding and removing them from the pager's
     * container as the pager asks.
     */
    private class SelectorPagerAdapter extends PagerAdapter {
        private Context mContext;
        private Vector<View> mPages;

        public SelectorPagerAdapter(Context context, Vector<View> pages) {
            Logger.logF();
            mContext = context;
            mPages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.logF();
            // The view itself is returned as the page key, which is why isViewFromObject only
            // compares the view with that key.
            View selectorItem = mPages.get(position);
            container.addView(selectorItem);
            return selectorItem;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            Logger.logF();
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            Logger.logF();
            // Every list update builds new pages, so the pager drops the page views it shows.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.logF();
            container.removeView((View) object);
        }

        /**
         * Replaces the pages without notifying; the caller must call notifyDataSetChanged
         * afterwards.
         */
        public void setPages(Vector<View> pages) {
            Logger.logF();
            mPages = pages;
        }

        /**
         * Returns null for a position outside 0 to getCount() - 1.
         */
        public View getPage(int position) {
            Logger.logF();
            View page = null;
            if (position >= 0 && position < getCount()) {
                page = mPages.get(position);
            }
            return page;
        }
    }

    /**
     * Builds one page for an item, or returns null when the fragment has no activity or the item
     * has no image URI, in which case the item gets no page.
     */
    private View createSelectorItem(VRFrameItem item) {
        Logger.logF();
        Activity activity = getActivity();
        if (activity == null) {
            Logger.logW(TAG, "Cannot create selector item: activity = null");
            return null;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        // The pager is passed only to supply layout parameters; the page is added to it later by
        // instantiateItem.
        View selectorItem = inflater.inflate(R.layout.item_vr_frame_selector, mSelectorPager, false);

        // Does the item have a high res image?
        if (item.imageHighRes == null) {
            Logger.logE(TAG, "VR Frame item does not have image URI!");
            return null;
        }

        // android.resource URIs are shown directly in an ImageView. Any other scheme goes to
        // ImageContentView, which is given the URI string and the active priority.
        if (item.imageHighRes.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
            Logger.logD(TAG, "Using LOCAL image uri: "+item.imageHighRes.toString());
            ImageView localImage = (ImageView) selectorItem.findViewById(R.id.vr_frame_model_local_image);
            localImage.setImageURI(item.imageHighRes);
            localImage.setVisibility(View.VISIBLE);
            // The click handlers on both image views only log the item held in this tag.
            localImage.setTag(item);
            localImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logD(TAG, "VR Frame selector item clicked, view: " + v);
                    ImageView image = (ImageView) v.findViewById(R.id.vr_frame_model_local_image);
                    Logger.logD(TAG, "Item was: " + image.getTag());
                }
            });
        } else {
            Logger.logD(TAG, "Using REMOTE image uri: "+item.imageHighRes.toString());
            ImageContentView remoteImage = (ImageContentView) selectorItem.findViewById(R.id.vr_frame_model_remote_image);
            remoteImage.setImageContentURI(item.imageHighRes.toString());
            remoteImage.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
            remoteImage.setVisibility(View.VISIBLE);
            remoteImage.setTag(item);
            remoteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logD(TAG, "VR Frame selector item clicked, view: " + v);
                    ImageContentView image = (ImageContentView) v.findViewById(R.id.vr_frame_model_remote_image);
                    Logger.logD(TAG, "Item was: " + image.getTag());
                }
            });
        }

        // Rows are added in this fixed order; addSpecsItem drops any row whose value text ends up
        // empty, so missing fields leave no row.
        LinearLayout specsList = (LinearLayout) selectorItem.findViewById(R.id.specs_list);
        addSpecsItem(inflater, specsList, "Manufacturer", item.manufacturer, item.linkManufacturer);
        addSpecsItem(inflater, specsList, "Model", item.model, item.linkProduct);
        addSpecsItem(inflater, specsList, "Product code", item.productCode, null);
        addSpecsItem(inflater, specsList, "Version", item.version, null);
        addSpecsItem(inflater, specsList, "Also known as", item.aka, null);
        addSpecsItem(inflater, specsList, "Type", item.type, null);
        addSpecsItem(inflater, specsList, "Material", item.material, null);
        // Rating is turned into text only when set; Review, Solnotec and Buy rows show the word
        // "Link" only when their URI exists.
        addSpecsItem(inflater, specsList, "Rating", item.rating != null ? Float.toString(item.rating) : null, null);
        addSpecsItem(inflater, specsList, "Review", item.linkReview != null ? "Link" : null, item.linkReview);
        addSpecsItem(inflater, specsList, "Solnotec", item.linkSolnotec != null ? "Link" : null, item.linkSolnotec);
        addSpecsItem(inflater, specsList, "Buy", item.linkBuy != null ? "Link" : null, item.linkBuy);

        return selectorItem;
    }


    /**
     * Adds a label/value row to specsList and returns it, or returns null without adding it when
     * the value text is empty.
     */
    private View addSpecsItem(LayoutInflater inflater, LinearLayout specsList, String label, String value, Uri link) {
        Logger.logF();
        // Add new item
        View specsItem = inflater.inflate(R.layout.item_vr_frame_specs, specsList, false);
        TextView textLabel = (TextView) specsItem.findViewById(R.id.specs_label);
        textLabel.setTypeface(mTypeSpecsLabel);
        // Label "Model" is shown as "Model:".
        textLabel.setText(label + ":");
        TextView textValue = (TextView) specsItem.findViewById(R.id.specs_value);
        textValue.setTypeface(mTypeSpecsValue);
        if (link != null) {
            // With a link, the value is wrapped in an HTML anchor to that URI, and
            // LinkMovementMethod makes the link clickable inside the TextView.
            textValue.setText(Html.fromHtml("<a href=\"" + link.toString() + "\">" + value + "</a>"));
            textValue.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textValue.setText(value);
        }

        // Do we actually have value to show?
        if (textValue.length() == 0) {
            // Nope... don't add this item
            specsItem = null;
        } else {
            // Yes... show a value for this item
            specsList.addView(specsItem);
        }
        return specsItem;
    }

    /**
     * Receives the server's list response and merges it into mVRFrames; pages are rebuilt only
     * through the list's update callback, not here.
     */
    private VRFrameJSONUpdateListenerBase mVRFrameItemListListener = new VRFrameJSONUpdateListenerBase() {
        @Override
        protected boolean onJSONVRFrameItemListResponse(VRFrameJSONContent json, VRFrameItemList itemList) {
            Logger.logF();

            // Update the list
            mVRFrames.merge(itemList);

            return true;
        }
    };

}
