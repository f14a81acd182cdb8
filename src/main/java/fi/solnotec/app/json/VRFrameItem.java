package fi.solnotec.app.json;

import android.content.Context;
import android.net.Uri;

import fi.solnotec.app.R;
import fi.solnotec.content.JSONObjectSerializable;
import fi.solnotec.content.JSONUtil;
import fi.solnotec.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VR Frame item data.
 * <p>
 * A VR Frame item contains all the information about a specific VR Frame
 * product, such as model, product code, manufacturer information, etc.
 * </p>
 * <p>
 * A VR Frame item is constructed from a JSON object. A VR Frame item list
 * parses the JSON object and constructs a list of VR Frames.
 * </p>
 * 
 * @see VRFrameItemList
 */
public class VRFrameItem implements JSONObjectSerializable
{
    /** Product info tag in JSON file */
    protected static final String JSON_TAG_PRODUCT_INFO = "productInfo";

    /** Product code tag in JSON file */
    protected static final String JSON_TAG_PRODUCT_CODE = "productCode";

    /** Manufacturer name tag in JSON file */
    protected static final String JSON_TAG_MANUFACTURER = "manufacturer";

    /** Model name tag in JSON file */
    protected static final String JSON_TAG_MODEL = "model";

    /** Type name tag in JSON file */
    protected static final String JSON_TAG_TYPE = "type";

    /** Material name tag in JSON file */
    protected static final String JSON_TAG_MATERIAL = "material";

    /** Model version tag in JSON file */
    protected static final String JSON_TAG_VERSION = "version";

    /** Product name tag in JSON file */
    protected static final String JSON_TAG_LONG_NAME = "longName";

    /** Alternate product name tag in JSON file */
    protected static final String JSON_TAG_AKA = "aka";

    /** Product rating tag in JSON file */
    protected static final String JSON_TAG_RATING = "rating";

    /** External links tag in JSON file */
    protected static final String JSON_TAG_EXTERNAL_LINKS = "externalLinks";

    /** Manufacturer website link tag in JSON file */
    protected static final String JSON_TAG_LINK_MANUFACTURER = "linkManufacturer";

    /** Product website link tag in JSON file */
    protected static final String JSON_TAG_LINK_PRODUCT = "linkProduct";

    /** Links to product review tag in JSON file */
    protected static final String JSON_TAG_LINK_REVIEW = "linkReview";

    /** App maker's website link tag in JSON file */
    protected static final String JSON_TAG_LINK_SOLNOTEC = "linkSolnotec";

    /** Product purchase website link tag in JSON file */
    protected static final String JSON_TAG_LINK_BUY = "linkBuy";

    /** Product images tag in JSON file */
    protected static final String JSON_TAG_IMAGE_URIS = "imageUris";

    /** High resolution product image link tag in JSON file */
    protected static final String JSON_TAG_IMAGE_HIGHRES = "imageHighRes";

    /** Medium resolution product image link tag in JSON file */
    protected static final String JSON_TAG_IMAGE_MEDIUMRES = "imageMediumRes";

    /** Low resolution product image link tag in JSON file */
    protected static final String JSON_TAG_IMAGE_LOWRES = "imageLowRes";

    /** Configuration tag in JSON file */
    protected static final String JSON_TAG_CONFIGURATION = "configuration";

    /** Barrel distortion configuration tag in JSON file */
    protected static final String JSON_TAG_BARREL = "barrel";

    /** Barrel distortion factor A tag in JSON file */
    protected static final String JSON_TAG_DIST_FACTOR_A = "distortionFactorA";

    /** Barrel distortion factor B tag in JSON file */
    protected static final String JSON_TAG_DIST_FACTOR_B = "distortionFactorB";

    /** Barrel distortion factor C tag in JSON file */
    protected static final String JSON_TAG_DIST_FACTOR_C = "distortionFactorC";

    /** Barrel distortion factor D tag in JSON file */
    protected static final String JSON_TAG_DIST_FACTOR_D = "distortionFactorD";

    /** Barrel distortion lens center X offset factor tag in JSON file */
    protected static final String JSON_TAG_DIST_OFFSET_X = "distortionOffsetX";

    /** Barrel distortion lens center Y offset factor tag in JSON file */
    protected static final String JSON_TAG_DIST_OFFSET_Y = "distortionOffsetY";

    /** Product ID of the VR Frame */
    public String productId;

    /** Product code of the VR Frame */
    public String productCode;

    /** Manufacturer name */
    public String manufacturer;

    /** Name of the VR Frame model */
    public String model;

    /** Type of the VR Frame */
    public String type;

    /** Material made of */
    public String material;

    /** Model version */
    public String version;

    /** Product name */
    public String longName;

    /** Also Known As - alternate product name */
    public String aka;

    /** Rating of the frame (null = not rated) */
    public Float rating;

    /** Link to the manufacturer website */
    public Uri linkManufacturer;

    /** Link to the product website */
    public Uri linkProduct;

    /** Link to to review website */
    public Uri linkReview;

    /** Link to the app maker's website */
    public Uri linkSolnotec;

    /** Link to product purchase website */
    public Uri linkBuy;

    /** Link to high resolution product image */
    public Uri imageHighRes;

    /** Link to medium resolution product image */
    public Uri imageMediumRes;

    /** Link to low resolution product image */
    public Uri imageLowRes;

    /** Barrel distortion factor A */
    public float barrelDistortionCoeffA = 1.0f;

    /** Barrel distortion factor B */
    public float barrelDistortionCoeffB;

    /** Barrel distortion factor C */
    public float barrelDistortionCoeffC;

    /** Barrel distortion factor D */
    public float barrelDistortionCoeffD;

    /** Barrel distortion lens center offset X */
    public float barrelLensCenterOffsetX;

    /** Barrel distortion lens center offset Y */
    public float barrelLensCenterOffsetY;

    /** Android context */
    protected Context mContext;

    /** JSON file version */
    protected String mJSONVersion;

    /**
     * Logger tag for logging {@hide}
     */
    protected final static String TAG = VRFrameItem.class.getSimpleName();

    /**
     * Constructs a VRFrameItem instance.
     * 
     * @param context
     *            Android context.
     */
    public VRFrameItem(Context context)
    {
        // mJSONVersion stays null with this constructor, and parseJSON compares against it, so
        // fields are filled by assignment rather than by parsing.
        Logger.logF();

        // Store context
        mContext = context;
    }

    /**
     * Constructs a VRFrameItem instance from a JSON object.
     * 
     * @param context
     *            Android context.
     * @param JSONVersion
     *            Version of the JSON file.
     * @param json
     *            JSON object containing the VR Frame item information.
     */
    public VRFrameItem(Context context, String JSONVersion, JSONObject json)
    {
        Logger.logF();

        // Store the context and JSON file version
        mContext = context;
        // Must be set before parseJSON runs, because parsing only reads fields when this matches
        // the supported 1.0.0 version resource.
        mJSONVersion = JSONVersion;

        // Parse JSON object
        try
        {
            // Any exception is logged and dropped. The item then keeps the fields parsed before
            // the failure and defaults for the rest.
            parseJSON(json);
        } catch (Exception e)
        {
            Logger.logE(TAG, "Failed to parse JSON object", e);
        }
    }

    /**
     * Only the 1.0.0 layout is read. For any other version every field keeps its default and
     * no error is raised. A missing productInfo, externalLinks, imageUris, configuration or barrel
     * section leaves only its own fields unset, and the other sections are still read.
     */
    @Override
    public void parseJSON(JSONObject json) throws JSONException
    {
        Logger.logF();

        // Make sure the JSON object is valid
        if (json == null)
        {
            // A null object leaves every field unset, and the caller still gets a usable instance.
            return;
        }

        // Check what version this object is
        if (mJSONVersion.equalsIgnoreCase(mContext.getResources().getString(R.string.vr_frame_selector_api_version_1_0_0)))
        {
            JSONObject productItem;

            // === Product Info ===
            productItem = json.optJSONObject(JSON_TAG_PRODUCT_INFO);
            if (productItem != null)
            {
                // Parse product data and store it
                productCode = JSONUtil.parseString(productItem, JSON_TAG_PRODUCT_CODE, null);
                manufacturer = JSONUtil.parseString(productItem, JSON_TAG_MANUFACTURER, null);
                model = JSONUtil.parseString(productItem, JSON_TAG_MODEL, null);
                type = JSONUtil.parseString(productItem, JSON_TAG_TYPE, null);
                material = JSONUtil.parseString(productItem, JSON_TAG_MATERIAL, null);
                version = JSONUtil.parseString(productItem, JSON_TAG_VERSION, null);
                longName = JSONUtil.parseString(productItem, JSON_TAG_LONG_NAME, null);
                aka = JSONUtil.parseString(productItem, JSON_TAG_AKA, null);
                // -1.0f is the fallback passed in. Any negative result, including that fallback,
                // is stored as null, so 0.0 stays a real rating. Example: no rating key gives
                // -1.0, stored as null; 3.5 stays 3.5.
                rating = JSONUtil.parseFloat(productItem, JSON_TAG_RATING, -1.0f);
                if (rating < 0.0f)
                {
                    // Set to null if not rated
                    rating = null;
                }
            }

            // === External links ===
            JSONObject linksItem = json.optJSONObject(JSON_TAG_EXTERNAL_LINKS);
            if (linksItem != null)
            {
                // Each link stands alone. A missing or unparseable entry gives null for that link
                // only, so callers must check each one.
                linkManufacturer = parseUri(JSONUtil.parseString(linksItem, JSON_TAG_LINK_MANUFACTURER, null));
                linkProduct = parseUri(JSONUtil.parseString(linksItem, JSON_TAG_LINK_PRODUCT, null));
                linkReview = parseUri(JSONUtil.parseString(linksItem, JSON_TAG_LINK_REVIEW, null));
                linkSolnotec = parseUri(JSONUtil.parseString(linksItem, JSON_TAG_LINK_SOLNOTEC, null));
                linkBuy = parseUri(JSONUtil.parseString(linksItem, JSON_TAG_LINK_BUY, null));
            }

            // === Image URIs ===
            JSONObject imageItem = json.optJSONObject(JSON_TAG_IMAGE_URIS);
            if (imageItem != null)
            {
                // Any of the three image resolutions may be null independently of the others.
                imageHighRes = parseUri(JSONUtil.parseString(imageItem, JSON_TAG_IMAGE_HIGHRES, null));
                imageMediumRes = parseUri(JSONUtil.parseString(imageItem, JSON_TAG_IMAGE_MEDIUMRES, null));
                imageLowRes = parseUri(JSONUtil.parseString(imageItem, JSON_TAG_IMAGE_LOWRES, null));
            }

            // === Configuration ===
            JSONObject configItem = json.optJSONObject(JSON_TAG_CONFIGURATION);
            if (configItem != null)
            {
                // Get barrel distortion coefficients
                JSONObject barrelItem = configItem.optJSONObject(JSON_TAG_BARREL);
                if (barrelItem != null)
                {
                    // When a key is absent, factor A falls back to 1.0 and the rest to 0.0. If the
                    // barrel block is missing, all six fields keep their defaults, 1.0 for A.
                    barrelDistortionCoeffA = JSONUtil.parseFloat(barrelItem, JSON_TAG_DIST_FACTOR_A, 1.0f);
                    barrelDistortionCoeffB = JSONUtil.parseFloat(barrelItem, JSON_TAG_DIST_FACTOR_B, 0.0f);
                    barrelDistortionCoeffC = JSONUtil.parseFloat(barrelItem, JSON_TAG_DIST_FACTOR_C, 0.0f);
                    barrelDistortionCoeffD = JSONUtil.parseFloat(barrelItem, JSON_TAG_DIST_FACTOR_D, 0.0f);
                    barrelLensCenterOffsetX = JSONUtil.parseFloat(barrelItem, JSON_TAG_DIST_OFFSET_X, 0.0f);
                    barrelLensCenterOffsetY = JSONUtil.parseFloat(barrelItem, JSON_TAG_DIST_OFFSET_Y, 0.0f);
                }
            }
        }
    }

    @Override
    public JSONObject serializeJSON() throws JSONException
    {
        // Currently not used
        return new JSONObject();
    }

    /**
     * Parses a given URI string and returns it.
     * 
     * @param uriString
     *            The URI as a string.
     * @return The URI object or null if the string was incorrect or null.
     */
    private Uri parseUri(String uriString)
    {
        Logger.logF();

        if (uriString != null)
        {
            try
            {
                // A parse exception is logged and becomes null, so one bad link does not abort the
                // rest of parseJSON.
                return Uri.parse(uriString);
            } catch (Exception e)
            {
                // Unparseable URI => ignore it
                Logger.logW(TAG, "Failed to parse URI: " + uriString);
            }
        }

        return null;
    }

    /**
     * Checks if this VR Frame item is valid and returns true if it is.
     * 
     * @return
     *         True if this VR Frame item is valid, false otherwise.
     */
    public boolean isValid()
    {
        Logger.logF();

        return true;
    }
}
