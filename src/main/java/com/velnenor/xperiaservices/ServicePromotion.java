package com.velnenor.xperiaservices;

/**
 * Holds only the string keys of the promotion contract: a permission, an activation intent action
 * with its extras, and the meta-data keys a promoted service declares. Both sides must use
 * identical strings, so renaming any value changes the contract rather than just this code.
 */
public final class ServicePromotion {

    /** Permission that is required in order for the application to request account details.  */
    public static final String PROMOTE_XPERIA_SERVICES =
            "com.velnenor.xperiaservices.PROMOTE_XPERIA_SERVICES";

    /**
     * All keys built from this prefix are compile-time constants, so other code that reads them
     * gets the string itself compiled in; changing the prefix needs every such caller rebuilt. The
     * permission string above repeats the prefix as a literal and will not follow a change here.
     * The account and opt-in extra keys carry no prefix at all.
     */
    private static final String API_PREFIX = "com.velnenor.xperiaservices";

    /** Intent action used by Xperia Services in order to activate a service. */
    public static final String ACTION_ACTIVATE_SERVICE =
            API_PREFIX + ".intent.action.ACTION_ACTIVATE_SERVICE";

    /**
     * Intent extra used as part of activating a service. it contains the account type to
     * associate the service with.
     */
    public static final String EXTRA_ACCOUNT_TYPE = "account-type";

    /**
     * Intent extra used as part of activating a service. it contains the account name to
     * associate the service with.
     */
    public static final String EXTRA_ACCOUNT_NAME = "account-name";

    /**
     * Intent extra used as part of activating a service. When this extra is present, a dialog
     * should be shown to the user, asking in if he/she wants to receive marketing communication.
     */
    public static final String EXTRA_MARKETING_COMM_OPTIN = "marketing-comm-optin";

    /**
     * Meta data item for defining the icon that should be used for presenting a
     * {@link com.velnenor.xperiaservices.service.PromotedService PromotedService} to the user.
     */
    public static final String META_DATA_ICON = API_PREFIX + ".icon";

    /**
     * Meta data item for defining the tag line that should be used for presenting a
     * {@link com.velnenor.xperiaservices.service.PromotedService PromotedService} to the user.
     * The tag line should be defined as a string resource.
     */
    public static final String META_DATA_TAGLINE = API_PREFIX + ".tagline";

    /**
     * Meta data item for defining from which authentication scopes Xperia Services tries to
     * authenticate with. This is used for tracking which scopes the user has accepted granting
     * access to.
     */
    public static final String META_DATA_AUTH_SCOPES = API_PREFIX + ".auth_scopes";

    /**
     * Meta data item for defining from which account types Xperia Services can fetch accounts
     * for the service.
     */
    public static final String META_DATA_ACCOUNT_TYPES = API_PREFIX + ".account_types";

    /**
     * Meta data item defining priority of a service for presenting to the user. Higher number
     * means higher priority and this value should be defined in an int resource.
     */
    public static final String META_DATA_DECLARE_PRIO = API_PREFIX + ".declare_prio";

    /**
     * Meta data item defining when service should no longer be presented to the user. E.g. promotion
     * has been shown too many times. Note that a service may still have a record mapped to it in
     * the {@link com.velnenor.xperiaservices.provider.ServiceDatabase ServiceDatabase} if the
     * user explicitly activates it, even when this value has been met.
     *
     * This value should be defined in an int resource.
     */
    public static final String META_DATA_DISMISS_PRIO = API_PREFIX + ".dismiss_prio";

    /**
     * Meta data item for defining the message to present to the user when deciding to dismiss, i.e.
     * not present the service to the user. This value should be defined in a string resource.
     */
    public static final String META_DATA_DISMISS_MESSAGE = API_PREFIX + ".dismiss_message";

    /**
     * Meta data item for defining the title to present to the user when deciding to dismiss, i.e.
     * not present the service to the user. This value should be defined in a string resource.
     */
    public static final String META_DATA_DISMISS_TITLE = API_PREFIX + ".dismiss_title";

    /**
     * Meta data item for defining what type of personal data Xperia Services is using when anyone
     * activates this service. This is used for tracking purposes.
     */
    public static final String META_DATA_PERSONAL_DATA_USED =
            API_PREFIX + ".personal_data_used";

    /**
     * Meta data item for defining user readable labels for the personal data that Xperia Services
     * uses when activating this service. See META_DATA_PERSONAL_DATA_USED.
     */
    public static final String META_DATA_PERSONAL_DATA_LABELS =
            API_PREFIX + ".personal_data_labels";

    /**
     * Helper class for defining Strings representing the various types of personal data in use when
     * activating a service.
     * @see com.velnenor.xperiaservices.ServicePromotion#META_DATA_PERSONAL_DATA_USED
     */
    public interface PersonalData {

        /** The user details provided from the service provider. */
        String ACCOUNT_DETAILS = "account-details";

        /** The e-mail address provided by the user upon activation. */
        String EMAIL_ADDRESS = "email-address";

        /** The device id. */
        String DEVICE_ID = "device-id";
    }

    /**
     * Private so the class can never be instantiated; it exists only as a namespace for constants.
     */
    private ServicePromotion() {
    }
}
