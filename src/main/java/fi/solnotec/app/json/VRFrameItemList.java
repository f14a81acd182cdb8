package fi.solnotec.app.json;

import android.content.Context;

import fi.solnotec.app.R;
import fi.solnotec.content.JSONObjectSerializable;
import fi.solnotec.content.JSONUtil;
import fi.solnotec.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VR Frame item list.
 * <p>
 * A list of VR Frame items where each item contains all the information about a
 * specific VR Frame product, such as model, product code, manufacturer
 * information, etc.
 * </p>
 * <p>
 * A list of VR Frame items are constructed from a JSON object. A VR Frame item
 * list parses the JSON object and constructs a list of VR Frames.
 * </p>
 * 
 * @see VRFrameItem
 */
public class VRFrameItemList implements JSONObjectSerializable
{
    /** List of VR Frame items */
    private ArrayList<VRFrameItem> mVRFrames = new ArrayList<VRFrameItem>();

    /** Selected VR Frame item */
    private VRFrameItem mSelectedVRFrame = null;

    /** Listeners */
    protected ArrayList<VRFrameItemListListener> mListeners = new ArrayList<VRFrameItemListListener>();

    /** Android context */
    private Context mContext;

    /** Version tag in JSON file */
    private static final String JSON_TAG_VERSION = "version";

    /** Products tag in JSON file */
    private static final String JSON_TAG_PRODUCTS = "products";

    /**
     * Logger tag for logging {@hide}
     */
    protected final static String TAG = VRFrameItemList.class.getSimpleName();

    /**
     * Listener for VR Frame item list updates.
     * <p>
     * Listeners are notified when the list of items have been updated.
     * </p>
     */
    public interface VRFrameItemListListener
    {
        /**
         * Called when the VR Frame item list has been updated.
         */
        public void onVRFrameItemListUpdated();
    }

    /**
     * Constructs a VRFrameItemList instance.
     * 
     * @param context
     *            Android context.
     */
    public VRFrameItemList(Context context)
    {
        Logger.logF();

        // Store context
        mContext = context;
    }

    /**
     * Constructs a VRFrameItemList instance from a JSON object.
     * 
     * @param context
     *            Android context.
     * @param json
     *            JSON object containing the VR Frame items.
     */
    public VRFrameItemList(Context context, JSONObject json)
    {
        Logger.logF();

        // Store context
        mContext = context;

        // Parse JSON object
        try
        {
            // This runs before any listener can be registered, so the update notification sent
            // during construction reaches nobody. Only JSONException is caught here; other
            // exceptions propagate to the caller.
            parseJSON(json);
        } catch (JSONException e)
        {
            Logger.logE(TAG, "Failed to parse JSON object", e);
        }
    }

    /**
     * Items are appended to the current list. Nothing is cleared, and no check is made for an
     * existing product ID, so parsing the same JSON again adds every entry a second time.
     */
    @Override
    public void parseJSON(JSONObject root) throws JSONException
    {
        Logger.logF();

        if (root == null)
        {
            Logger.logE(TAG, "JSON root = NULL!");
            return;
        }

        // Get version
        String version = JSONUtil.parseString(root, JSON_TAG_VERSION, null);
        if (version == null)
        {
            Logger.logE(TAG, "JSON version = NULL!");
            return;
        }

        // The same version string is handed to each VRFrameItem, which reads fields only for the
        // 1.0.0 layout. A version accepted here that is not 1.0.0 gives items with no parsed data.
        if (checkJSONVersion(version))
        {
            Logger.logI(TAG, "JSON version " + version + " is supported.");

            // === VR Frames ===
            JSONObject frameListItem = root.optJSONObject(JSON_TAG_PRODUCTS);
            if (frameListItem == null)
            {
                Logger.logE(TAG, "No products tag in VR Frame list JSON!");
                return;
            }

            // org.json returns null from names() when products is an empty object, which is the
            // case logged in the else branch.
            JSONArray productList = frameListItem.names();
            if (productList != null)
            {
                String productId;
                VRFrameItem item;

                boolean addedItems = false;

                // Go through the items one by one
                for (int k = 0; k < productList.length(); k++)
                {
                    // Get product ID
                    productId = productList.getString(k);

                    // Parse the JSON object
                    item = new VRFrameItem(mContext, version, frameListItem.optJSONObject(productId));
                    // A product value that is not an object makes optJSONObject return null, and
                    // the item is then built with no parsed fields. The JSON key becomes the
                    // product ID, since the item's own parser never sets it.
                    if (item.isValid())
                    {
                        // Store the product ID
                        item.productId = productId;

                        // Store item in the list
                        mVRFrames.add(item);

                        addedItems = true;
                    }
                }

                // Notify listeners if anything was added
                if (addedItems)
                {
                    // Listeners get one notification for the whole batch, not one per item.
                    notifyVRFrameItemListUpdated();
                }
            } else
            {
                Logger.logE(TAG, "No products found from VR Frame list JSON!");
            }
        } else
        {
            Logger.logE(TAG, "JSON version " + version + " is not supported!");
        }
    }

    @Override
    public JSONObject serializeJSON() throws JSONException
    {
        // Currently not used
        return new JSONObject();
    }

    /**
     * Checks that the JSON file version is supported.
     * 
     * @param version
     *            Version string.
     * @return True if supported, otherwise false.
     */
    private boolean checkJSONVersion(String version)
    {
        Logger.logF();

        // Get supported versions from resources
        String[] versions = mContext.getResources().getStringArray(R.array.vr_frame_selector_supported_api_versions);

        // Go through the list and find any match
        boolean matchFound = false;
        for (String v : versions)
        {
            // The match ignores case, so version strings differing only in letter case are treated
            // as the same version.
            if (v.equalsIgnoreCase(version))
            {
                // Version is supported
                matchFound = true;
                break;
            }
        }

        return matchFound;
    }

    /**
     * Merges another VR Frame item list to this list.
     * 
     * @param VRFrameList
     *            The list to be merged.
     */
    public void merge(VRFrameItemList VRFrameList)
    {
        Logger.logF();

        // Each merged item goes through addReplaceVRFrameItem. Existing IDs are replaced in place,
        // new ones are appended, and listeners are notified once per item.
        for (VRFrameItem f : VRFrameList.getVRFrameItems())
        {
            addReplaceVRFrameItem(f.productId, f);
        }
    }

    /**
     * Adds a VR frame item to this list.
     * 
     * @param frame
     *            The VR frame item to be added.
     */
    public void addVRFrameItem(VRFrameItem frame)
    {
        Logger.logF();

        if (frame != null)
        {
            if (frame.isValid())
            {
                // Add and notify listeners
                mVRFrames.add(frame);
                notifyVRFrameItemListUpdated();
            } else
            {
                Logger.logW(TAG, "Cannot add VR Frame item: invalid");
            }
        } else
        {
            Logger.logW(TAG, "Cannot add VR Frame item: null");
        }
    }

    /**
     * Adds a VR frame item to this list or replaces an existing with same
     * product ID.
     * 
     * @param productID
     *            Product ID of the item, stored in it.
     * @param frame
     *            The VR frame item to be added.
     */
    public void addReplaceVRFrameItem(String productID, VRFrameItem frame)
    {
        Logger.logF();

        if (frame != null)
        {
            if (frame.isValid())
            {
                // Store the product ID, which items built from JSON do not carry
                frame.productId = productID;

                // Get frame to be replaced
                VRFrameItem oldFrame = getVRFrameItem(productID);
                // The lookup uses productID, matched ignoring case. The replacement takes the old
                // item's index, so list order is kept, and a selected old item stays selected.
                if (oldFrame != null)
                {
                    Logger.logD(TAG, "Replacing VR Frame item: " + frame.productId);

                    int index = mVRFrames.indexOf(oldFrame);
                    if (index >= 0)
                    {
                        // Remove the old
                        mVRFrames.remove(index);

                        // Add new
                        mVRFrames.add(index, frame);

                        if (mSelectedVRFrame == oldFrame)
                        {
                            mSelectedVRFrame = frame;
                        }
                    } else
                    {
                        Logger.logW(TAG, "Cannot replace VR Frame item: not found");
                        // Add to the end
                        mVRFrames.add(frame);
                    }
                } else
                {
                    // Add to the end
                    mVRFrames.add(frame);
                }

                // Notify listeners
                notifyVRFrameItemListUpdated();
            } else
            {
                Logger.logW(TAG, "Cannot add VR Frame item: invalid");
            }
        } else
        {
            Logger.logW(TAG, "Cannot add VR Frame item: null");
        }
    }

    /**
     * Removes a VR frame item to this list.
     * 
     * @param frame
     *            The VR frame item to be removed.
     */
    public void removeVRFrameItem(VRFrameItem frame)
    {
        Logger.logF();

        if (frame != null)
        {
            // contains and remove compare with equals, which VRFrameItem does not override. Only
            // the same instance is removed, not another item with equal data.
            if (mVRFrames.contains(frame))
            {
                // Remove and notify listeners
                mVRFrames.remove(frame);
                if (mSelectedVRFrame == frame)
                {
                    mSelectedVRFrame = null;
                }
                notifyVRFrameItemListUpdated();
            } else
            {
                Logger.logW(TAG, "Cannot remove VR Frame item: not found");
            }
        } else
        {
            Logger.logW(TAG, "Cannot remove VR Frame item: null");
        }
    }

    /**
     * Finds and returns the VR frame item with a matching product ID.
     * 
     * @param productID
     *            Product ID to search for.
     * @return The VR Frame item or null if not found.
     */
    public VRFrameItem getVRFrameItem(String productID)
    {
        Logger.logF();

        for (VRFrameItem item : mVRFrames)
        {
            // The first match wins and case is ignored. A null productID never matches, so the
            // result is null.
            if (item.productId.equalsIgnoreCase(productID))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the list of VR Frame items.
     * 
     * @return The list of VR Frame items.
     */
    public ArrayList<VRFrameItem> getVRFrameItems()
    {
        Logger.logF();

        // The live list is returned. Changes made through it skip the validity check and listener
        // notification.
        return mVRFrames;
    }

    /**
     * Sets a VR Frame item as selected.
     * 
     * @param frame
     *            VR Frame item to be set as selected.
     */
    public void setSelected(VRFrameItem frame)
    {
        Logger.logF();

        // null is accepted and clears the selection. A non-null item must be the very instance
        // held in the list.
        if ((frame != null) && (!mVRFrames.contains(frame)))
        {
            Logger.logW(TAG, "Attempt to select an item that does not exist!");
        } else
        {
            // Set selected item
            mSelectedVRFrame = frame;
        }
    }

    /**
     * Returns the selected VR Frame item.
     * 
     * @return The selected VR Frame item or null if none selected.
     */
    public VRFrameItem getSelected()
    {
        Logger.logF();

        return mSelectedVRFrame;
    }

    /**
     * Adds a list listener.
     * 
     * @param listener
     *            List listener to be added.
     */
    public void addListener(VRFrameItemListListener listener)
    {
        Logger.logF();

        if (listener != null)
        {
            // Duplicates are not rejected. A listener added twice is called twice per update, and
            // each removeListener call drops only one registration.
            mListeners.add(listener);
        } else
        {
            Logger.logW(TAG, "Cannot add list listener: null");
        }
    }

    /**
     * Removes a list listener from the list.
     * 
     * @param listener
     *            List listener to be removed.
     */
    public void removeListener(VRFrameItemListListener listener)
    {
        Logger.logF();

        if (listener != null)
        {
            if (mListeners.contains(listener))
            {
                mListeners.remove(listener);
            } else
            {
                Logger.logW(TAG, "Cannot remove list listener: not added");
            }
        } else
        {
            Logger.logW(TAG, "Cannot remove list listener: null");
        }
    }

    /**
     * Notifies all registered listeners that the VR Frame item list has been
     * updated.
     */
    protected void notifyVRFrameItemListUpdated()
    {
        Logger.logF();

        // Call the listeners
        for (VRFrameItemListListener listener : mListeners)
        {
            // Callbacks run synchronously while mListeners is being iterated. A callback that adds
            // or removes a listener therefore causes a ConcurrentModificationException.
            listener.onVRFrameItemListUpdated();
        }
    }
}
