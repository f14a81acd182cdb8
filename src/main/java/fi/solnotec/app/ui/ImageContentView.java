package fi.solnotec.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fi.solnotec.app.SolnotecBaseApplication;
import fi.solnotec.app.R;
import fi.solnotec.content.ImageContent;
import fi.solnotec.content.ImageContentManager;
import fi.solnotec.log.Logger;

/**
 * The purpose of ImageContentView is to display downloadable images by using
 * ImageContentManager API. ImageContentView can be used as an ordinary
 * ImageView although additional functionality is provided:
 *
 * 	setImageContentPriority() allows easy control over image content
 * 	resource management. ImageContentView handles all low-level requesting
 * 	of images and also displays a progress bar when image download starts.
 *
 *  setLayoutRequest() can be used to specify desired layout width and height
 *  values.
 */
public class ImageContentView extends FrameLayout implements ImageContent.UpdateListener {

	/**
	 * The priority values are ordered and compared with >=, so every value from PRIORITY_PRELOAD
	 * upward shows the image. New levels must keep this ordering.
	 */
	public static final int PRIORITY_DELETE			= 0;
	public static final int PRIORITY_RELEASE		= 1;
	public static final int PRIORITY_DOWNLOAD		= 2;
	public static final int PRIORITY_PRELOAD		= 3;
	public static final int PRIORITY_NEAR_ACTIVE	= 4;
	public static final int PRIORITY_ACTIVE			= 5;

	private static final String TAG = "ImageContentView";

	/** Number of currently requested images. For logging/debugging only. */
	private static volatile int requestedImages = 0;

	protected Context mContext = null;

	private String mUri = "";
    private RelativeLayout mLayout = null;

	private ImageContent mImageContent = null;
	/**
	 * -1 means no priority has been set yet, so setImageContentURI() does not reapply one until
	 * setImageContentPriority() has been called.
	 */
	private int mPriority = -1;

	private boolean mImageVisible = false;
	private boolean mImageRequested = false;
	private boolean mImageMarkedForRelease = false;

	private Integer mLayoutWidthRequest = null;
	private Integer mLayoutHeightRequest = null;
	private int mLayoutHeight = 0;
	private int mLayoutWidth = 0;

	/**
	 * Visibility view is used when setting image visibility. In default case
	 * this view is the ImageContentView itself. If another view is defined
	 * using setVisibilityView() method visibility related calls such as
	 * showImage() are set to this view as well.
	 */
	private View mVisibilityView = this;

	private ImageView mImageView = null;
    private View mProgressBarLayout = null;

	private UpdateListener mImageContentUpdateListener = null;
	
	private boolean mCrossfade = true;
	private int mCrossfadeLength = 200;

	/** Callback interface implemented by listener classes. */
	public interface UpdateListener {

		public void onImageDownloadProgress(ImageContentView v, ImageContent ic, int loaded, int total);

		public void onImageDownloadRedirected(ImageContentView v, ImageContent ic, String newURI);

		public void onImageReady(ImageContentView v, ImageContent ic);

		public void onImageRetrievalError(ImageContentView v, ImageContent ic);

	}

	public ImageContentView(Context context) {
		super(context);
		Logger.logF();

		init(context);
	}

	public ImageContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger.logF();

		init(context);
	}

	public ImageContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Logger.logF();

		init(context);
	}

	private void init(Context context) {
		Logger.logF();

		mContext = context;

		// Inflate layout XML.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = (RelativeLayout) inflater.inflate(R.layout.image_content_view, this, false);
		mImageView = (ImageView) mLayout.findViewById(R.id.image_content_view_image);

		// Add the inflated component view to this view.
		addView(mLayout);

	}

	/**
	 * The image is released when the view leaves the window. This is skipped in edit mode, where
	 * layout tools render the view without the running application.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Logger.logF();

		if (!isInEditMode()) {
			releaseImage();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Logger.logF();
	}

	public int getLayoutWidth() {
		return mLayoutWidth;
	}

	public int getLayoutHeight() {
		return mLayoutHeight;
	}

	/**
	 * A different non-empty URI releases the previous image first. A null or empty URI only
	 * releases, and is then stored as the current URI.
	 */
	public void setImageContentURI(String uri) {
		if (uri != null && uri.length() > 0) {
			if (!uri.equals(mUri)) {
				if (mUri != null && mUri.length() > 0) {
					releaseImage();
					// The old image is given back at once, so that the reapplied priority below
					// asks for the new URI instead of showing the old image again.
					if (mImageRequested) {
						mImageRequested = false;
						requestedImages--;
						SolnotecBaseApplication.getImageContentManager().release(mUri, this, mImageContent);
						mImageContent = null;
					}
				}
			}
			mUri = uri;

			// Reapplies the last priority so the view keeps the same show, hide or release state.
			if (mPriority != -1)
				setImageContentPriority(mPriority);
		} else {
			releaseImage();
			mUri = uri;
		}
	}

	/**
	 * Sets layout parameters to ImageContentView. These are
	 * indicative only and the used values may be different from
	 * requested ones depending on image width and height and
	 * specified layout parameters.
	 */
	public void setLayoutRequest(int w, int h) {
		mLayoutWidth = w;
		mLayoutWidthRequest = w;
		mLayoutHeight = h;
		mLayoutHeightRequest = h;

		// Requires layout params to already exist, i.e. the view is in a parent or has had params
		// set; getLayoutParams() returns null otherwise.
		ViewGroup.LayoutParams p = this.getLayoutParams();
		p.width = mLayoutWidth;
		p.height = mLayoutHeight;
		this.setLayoutParams(p);
	}

	public void setLayoutRequestWidth(int w) {
		mLayoutWidth = w;
		mLayoutWidthRequest = w;

		ViewGroup.LayoutParams p = this.getLayoutParams();
		p.width = mLayoutWidth;
		this.setLayoutParams(p);
	}

	public void setLayoutRequestHeight(int h) {
		mLayoutHeight = h;
		mLayoutHeightRequest = h;

		ViewGroup.LayoutParams p = this.getLayoutParams();
		p.height = mLayoutHeight;
		this.setLayoutParams(p);		
	}

	public void setLayoutParams(int width, int height) {
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.width = width;
		lp.height = height;
		this.setLayoutParams(lp);
	}

	public void setImageContentUpdateListener(UpdateListener listener) {
		mImageContentUpdateListener = listener;
	}

	public int getImageContentPriority() {
		return mPriority;
	}

	public void setImageContentPriority(int priority) {
		mPriority = priority;

		if (mPriority == PRIORITY_DELETE) {
			releaseImage();
		} else if (mPriority == PRIORITY_RELEASE) {
			releaseImage();
		} else if (mPriority == PRIORITY_DOWNLOAD) {
			hideImage();
		} else if (mPriority >= PRIORITY_PRELOAD) {
			showImage();
		}
	}
	
	public void setVisibilityView(View v) {
		if (v != null) {
			mVisibilityView = v;
		}
	}

	@Override
	public void onImageDownloadProgress(ImageContent ic, int loaded, int total) {
		
		// Display the progress bar if no download progress has been reported yet.
		if (loaded == 0 && mVisibilityView != null && mProgressBarLayout == null) {
			View v = mLayout.findViewById(R.id.image_content_view_progressbar_layout_stub);
		
			if (v != null) {
				// Enable the ProgressBar view.
				v.setVisibility(View.VISIBLE);

				// Get the ProgressBar view.
			    mProgressBarLayout = mLayout.findViewById(R.id.image_content_view_progressbar_layout);				
			}
		} else if (loaded == 0 && mVisibilityView != null) {
			mProgressBarLayout.setVisibility(View.VISIBLE);
		}
		
		// Signal the download progress event to the listener.
		if (mImageContentUpdateListener != null) {
			mImageContentUpdateListener.onImageDownloadProgress(this, ic, loaded, total);
		}
	}

	@Override
	public boolean onImageDownloadReady(ImageContent ic) {
		return false;
	}

	@Override
	public void onImageDownloadRedirected(ImageContent ic, String newURI) {
	}

	@Override
	public boolean onImageReady(ImageContent ic) {
		Logger.logF();

		// Sizing and the listener callback run only for the first ready image. Later calls with
		// content already set only retry showImage().
		if (mImageContent == null) {
			Logger.logD(TAG, "Image ready, URI = " + ic.getURI());
			mImageContent = ic;

			if (mProgressBarLayout != null) {
				mProgressBarLayout.setVisibility(View.GONE);
			}

			// Calculate and set layout width and height dimensions if needed.
			float imageAspectRatio = (float) ic.getBitmap().getWidth() / ic.getBitmap().getHeight();
			int w, h;
			boolean resize = false;

			// Check if either width or height request has been made.
			if (mLayoutWidthRequest != null && mLayoutHeightRequest != null) {
				// Check if both width and height request has been made.
				w = mLayoutWidthRequest;
				h = mLayoutHeightRequest;
				resize = true;
			} else if (mLayoutWidthRequest != null) {
				// Only width request has been made.
				w = mLayoutWidthRequest;
				h = (int) ((float) mLayoutWidthRequest / imageAspectRatio);
				resize = true;
			} else if (mLayoutHeightRequest != null) {
				// Only height request has been made.
				h = mLayoutHeightRequest;
				w = (int) ((float) mLayoutHeightRequest * imageAspectRatio);
				resize = true;
			} else {
				// No need to calculate dimensions. Use actual image dimensions.
				w = ic.getBitmap().getWidth();
				h = ic.getBitmap().getHeight();
			}

			// Resize if needed.
			if (resize && (mLayoutWidth != w || mLayoutHeight != h)) {
				mLayoutWidth = w;
				mLayoutHeight = h;
				
				setLayoutParams(mLayoutWidth, mLayoutHeight);
			}

			// Notify listener about the image availability.
			if (mImageContentUpdateListener != null) {
				mImageContentUpdateListener.onImageReady(this, ic);
			}
		}

		// Show the image if needed.
		if (mPriority >= PRIORITY_PRELOAD) {
			showImage();
		}

		return false;
	}

	@Override
	public boolean onImageRetrievalError(ImageContent ic) {
		Logger.logD(TAG, "Image retrieval error, URI = " + ic.getURI().toString());

		// Clearing the flag lets the next showImage() request the image again.
		mImageRequested = false;
		
		// Stop displaying the progress bar on the image.
		if (mProgressBarLayout != null) {
			mProgressBarLayout.setVisibility(View.GONE);
		}

		// Notify listener about the error.
		if (mImageContentUpdateListener != null) {
			mImageContentUpdateListener.onImageRetrievalError(this, ic);
		}

		return true;
	}

	/**
	 * The first call with a URI only sends the request and returns. The bitmap is drawn when
	 * onImageReady() calls back into this method, with mImageRequested set and content present.
	 */
	protected void showImage() {
		// Cancels any release still queued by releaseImage(), so a quick release-then-show keeps
		// the image.
		mImageMarkedForRelease = false;

		if (mImageVisible) {
			return;
		} else if (!mImageRequested && mUri != null && mUri.length() > 0) {
			mImageRequested = true;
			requestedImages++;
			Logger.logV(TAG, "Requesting image, requested images = " + requestedImages + ", uri = " + mUri);
			SolnotecBaseApplication.getImageContentManager().request(mUri, this);
			return;
		} else if (mImageContent == null) {
			return;
		}

		mImageVisible = true;
		Drawable[] layers;

		// Crossfade needs an existing drawable, such as a placeholder or previous image, to fade
		// from. Otherwise the bitmap is set directly.
		if (mCrossfade == true && mImageView.getDrawable() != null) {
			// Setup and start the image crossfade transition animation.
			layers = new Drawable[2];
			layers[0] = mImageView.getDrawable();
			layers[1] = new BitmapDrawable(mContext.getResources(), getBitmap(mImageContent));
			TransitionDrawable transition = new TransitionDrawable(layers);
			transition.setCrossFadeEnabled(true);
			mImageView.setImageDrawable(transition);
			transition.startTransition(mCrossfadeLength);
		} else {
			// Simply set the bitmap.
			mImageView.setImageBitmap(getBitmap(mImageContent));
		}

		mImageView.setVisibility(View.VISIBLE);
		mVisibilityView.setVisibility(View.VISIBLE);		
	}
	
	/** Retrieves a bitmap from an image content object. Subclasses may override this method to implement filtering. */
	protected Bitmap getBitmap(ImageContent ic) {
		return ic.getBitmap();
	}

	private void hideImage() {
		Logger.logF();

		// A no-op when nothing is shown, so repeated hides are harmless.
		if (mImageVisible) {
			mImageVisible = false;
			mImageView.setImageDrawable(null);
			mImageView.setVisibility(View.INVISIBLE);
			mVisibilityView.setVisibility(View.INVISIBLE);
		}
	}

	private void releaseImage() {
		Logger.logF();

		hideImage();
		mImageMarkedForRelease = true;
		// The URI of the image now held, as setImageContentURI() may change mUri before the release runs.
		final String uri = mUri;

		// Use UI thread handler to delay releasing of the image ensuring that
		// priority is not changing meanwhile.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (mImageRequested && mImageMarkedForRelease) {
					mImageRequested = false;
					requestedImages--;
					Logger.logV(TAG, "Releasing image, requested images = " + requestedImages + ", uri = " + uri);
					ImageContentManager imageContentManager = SolnotecBaseApplication.getImageContentManager();
					imageContentManager.release(uri, ImageContentView.this, mImageContent);
					mImageContent = null;
				}
			}
		});
	}
	
	/** Sets a place holder to the image view. */
	public void setImagePlaceholderResource(int resource) {
		mImageView.setImageResource(resource);
	}
	
	/** Sets an image scale type to the image view. */
	public void setImageScaleType(ImageView.ScaleType scaleType) {
		mImageView.setScaleType(scaleType);
	}
	
	/** Sets an image adjust view bounds state to the image view. */
	public void setImageAdjustViewBounds(boolean adjustViewBounds) {
		mImageView.setAdjustViewBounds(adjustViewBounds);
	}
	
	/** Enables or disables an image crossfade animation. */
	public void setCrossfade(boolean enable) {
		mCrossfade = enable;
	}
}
